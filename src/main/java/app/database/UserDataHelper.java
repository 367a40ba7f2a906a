package app.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import app.history.HistoryFragment;
import app.model.FavouritePoi;
import app.model.HistoryEntry;
import app.offlinemap.DeviceUtils;

import com.dortadex.nsr.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

/**
 * Opens the database file UserData.db at schema version 1; onCreate builds all seven tables the
 * first time the file is created.
 */
public final class UserDataHelper extends SQLiteOpenHelper {
    public UserDataHelper(Context context){
        // With version 1 passed here, onUpgrade runs only when a higher number is passed on a
        // device that already has this file.
        super(context,"UserData.db",null,1);
    }

    @Override
    public void onCreate(SQLiteDatabase DB) {
        // Registration data; getUserDetails reads only the first row the query returns.
        DB.execSQL("Create Table IF NOT EXISTS UserDetails(uid TEXT, signature TEXT)");
        // Per-category stay thresholds, read one category at a time by getTresholdStayTime and
        // hashed as a whole by getCategoryHash.
        DB.execSQL("Create Table IF NOT EXISTS category_csv(category TEXT , treshold_staytime INT)");
        // The UNIQUE pair makes a second insert of the same name and category fail, so
        // addRecommendation keeps at most one local row per pair.
        DB.execSQL("Create Table IF NOT EXISTS recommendation(name TEXT , category INT,CONSTRAINT unq UNIQUE(name,category))");
        // One row per addRecommendationHistory call; recordPoiVisit increments visited when the
        // POI is visited, and algorithm holds the source number passed in.
        DB.execSQL("Create Table IF NOT EXISTS RecommendationHistory(name TEXT , category TEXT, timestamp TEXT,visited INT,algorithm INT)");
        // No key on this table, so nothing here stops several rows for the same name and category.
        DB.execSQL("Create Table IF NOT EXISTS RecommendationRating(name TEXT , category TEXT, rating INT)");
        // ID is INTEGER PRIMARY KEY, so it is the row id and each value may occur only once per
        // table; recordPoiVisit supplies it explicitly rather than letting SQLite choose.
        String POIHistory = "CREATE TABLE IF NOT EXISTS POIHistory (ID INTEGER PRIMARY KEY, Name TEXT, Category TEXT, DateTime TEXT, StayTime INTEGER, ExitT TEXT, Exit INTEGER, IsRecommended INTEGER DEFAULT 0);";
        DB.execSQL(POIHistory);
        // Same columns as POIHistory; updatePoiExit and deletePoiHistory with a time change both
        // tables with the same Name, Category and DateTime match, while markPoiRecommended and
        // deletePoiHistory without a time touch only POIHistory.
        String POIHistoryall = "CREATE TABLE IF NOT EXISTS POIHistoryall (ID INTEGER PRIMARY KEY, Name TEXT, Category TEXT, DateTime TEXT, StayTime INTEGER, ExitT TEXT, Exit INTEGER, IsRecommended INTEGER DEFAULT 0);";
        DB.execSQL(POIHistoryall);
    }

    /**
     * Runs each ALTER on its own, so a column that exists already fails and skips only its own
     * ALTER; older tables gain every column they lack.
     */
    public static void addColumns(SQLiteDatabase db, String... alters) {
        for (String alter : alters) {
            try {
                db.execSQL(alter);
            } catch (Exception e) {
                Log.d("abcd", e.getMessage());
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase DB, int oldVersion, int newVersion) {
        // Only UserDetails is dropped, and this method creates nothing again; the other tables and
        // their rows survive an upgrade.
        DB.execSQL("drop Table if exists UserDetails");
        DB.close();
    }

    /**
     * Returns "uid,signature" from the first UserDetails row, so uid u1 and signature s1 give
     * "u1,s1". An empty table throws IOException instead of returning a value, so callers need a
     * catch for the case where nothing has been saved yet.
     */
    @SuppressLint("Range")
    public String getUserDetails() throws IOException {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("Select* from UserDetails",null);
        if (cursor.getCount()==0) {
            cursor.close();
            throw new IOException("data doesnt exist");
        }

        cursor.moveToFirst();
        String uid = cursor.getString(cursor.getColumnIndex("uid"));
        String signature = cursor.getString(cursor.getColumnIndex("signature"));
        cursor.close();
        return uid+","+signature;
    }

    /**
     * Returns the last row of an unordered SELECT as six strings: Name, Category, DateTime,
     * StayTime, ExitT, Exit. On an empty table it returns a two-element array of nulls, so callers
     * must check element 0 for null before reading elements 2 to 5, which that array does not
     * have.
     */
    @SuppressLint("Range")
    public String[] getLastPoiHistory() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("Select* from POIHistory", null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return new String[]{null, null};
        }

        cursor.moveToLast();
        String Name = cursor.getString(cursor.getColumnIndex("Name"));
        String Category = cursor.getString(cursor.getColumnIndex("Category"));
        String DateTime = cursor.getString(cursor.getColumnIndex("DateTime"));
        String StayTime = cursor.getString(cursor.getColumnIndex("StayTime"));
        String ExitT = cursor.getString(cursor.getColumnIndex("ExitT"));
        String Exit = cursor.getString(cursor.getColumnIndex("Exit"));
        Log.w("_DEBUG_ Location_update", Name + "," + Category);
        cursor.close();

        return new String[]{Name, Category, DateTime, StayTime, ExitT, Exit};
    }


    /**
     * Appends each category and its threshold with no separator, in the order the query returns
     * rows, and returns the SHA-1 of the result via DeviceUtils.sha1; rows ("cafe", 15) and
     * ("park", 30) give "cafe15park30". The digest therefore changes when any category, threshold
     * or row order changes. An empty table throws IOException instead of producing a digest.
     */
    @SuppressLint("Range")
    public String getCategoryHash() throws IOException {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("Select* from category_csv",null);
        if (cursor.getCount()==0) {
            cursor.close();
            throw new IOException("data doesnt exist");
        }

        // The empty case has already thrown, so the cursor holds at least one row here.
        cursor.moveToFirst();
        String str = "";
        while (!cursor.isAfterLast()) {
            String category = cursor.getString(cursor.getColumnIndex("category"));
            int stayTime = cursor.getInt(cursor.getColumnIndex("treshold_staytime"));
            str += category + stayTime;
            cursor.moveToNext();
        }
        cursor.close();
        Log.w("_DEBUG_ string_check", str);
        return DeviceUtils.sha1(str);
    }

    /**
     * Returns the threshold of the first row for the category, or 20 when no row matches.
     * String.valueOf turns a null category into the text "null", which matches only a row stored
     * with that text.
     */
    public int getTresholdStayTime(String category) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "Select* from category_csv WHERE category= ?;";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(category)});

        if (cursor.getCount() == 0) {
            cursor.close();
            return 20;
        }

        cursor.moveToFirst();
        int treshold = cursor.getInt(cursor.getColumnIndex("treshold_staytime"));
        cursor.close();
        return treshold;
    }

    /**
     * Saves the pair locally, then posts it to add_recommendation.php without waiting for the
     * reply. On a duplicate pair the UNIQUE constraint makes insert return -1 rather than throw,
     * and the request is still sent. The crc is SHA-1 of uuid + SHA-1(name) + SHA-1(category) +
     * signature.
     */
    public void addRecommendation(int algorithm, Context context, String poiName, String poiCategory){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name",poiName);
        values.put("category",poiCategory);
        db.insert("recommendation",null,values);

        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Null when the preference was never saved; StringBuilder then appends the text "null"
        // into the crc input and the request still goes out.
        String uuid = sharedPreferences.getString("uuid", null);
        String signature = sharedPreferences.getString("signature", null);
        String crc = DeviceUtils.sha1(new StringBuilder()
                .append(uuid)
                .append(DeviceUtils.sha1(poiName))
                .append(DeviceUtils.sha1(poiCategory))
                .append(signature)
                .toString());

        // The endpoint is the SERVER_URL string resource followed by the script path.
        final String POST_URL = context.getResources().getString(R.string.SERVER_URL) + "/App_Scripts/add_recommendation.php";
        final Map<String, String> params = new HashMap<>();
        params.put("uuid", uuid);
        // The server receives only hashes of the name and category, the same hashes that went into
        // the crc.
        params.put("name", DeviceUtils.sha1(poiName));
        params.put("category", DeviceUtils.sha1(poiCategory));
        params.put("crc", crc);
        // The algorithm number is sent as text under sourceOfRecommendation.
        params.put("sourceOfRecommendation", String.valueOf(algorithm));
        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(POST_URL, jsonObject,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object result) {
                        JSONObject response = (JSONObject) result;
                        try {
                            // Only a missing or non-boolean "success" key is noticed, and it is
                            // only logged; the local row stays either way.
                            response.getBoolean("success");
                        } catch (JSONException e) {
                            Log.w("abcd add recommendation",e.getMessage()+"");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w("abcd ad recommendation",error.getMessage()+"");
                    }
                }
        );
        // A new RequestQueue is created on every call and the request runs on Volley's own
        // threads; with a non-null JSON body this JsonObjectRequest constructor sends a POST.
        Volley.newRequestQueue(context).add(jsonObjectRequest);
    }

    /**
     * Sets IsRecommended to 1 on every POIHistory row with this name and category, that is on all
     * recorded visits of the POI; POIHistoryall rows keep their value.
     */
    public void markPoiRecommended(String name, String category) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("IsRecommended", 1); // Set the IsRecommended column to 1 for the specified POI
        String whereClause = "Name=? AND Category=?"; // Filter rows by Name and Category
        String[] whereArgs = {name, category}; // Values for the filters
        db.update("POIHistory", values, whereClause, whereArgs);
    }


    /**
     * Maps each recommendation row to FavouritePoi(1, name, category) in query order. Any
     * exception, such as a missing table, yields an empty list, so callers cannot tell a failure
     * from having no recommendations.
     */
    @SuppressLint("Range")
    public ArrayList<FavouritePoi> getRecommendations(){
        try {

        SQLiteDatabase db =this.getWritableDatabase();
        ArrayList<FavouritePoi> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("Select* from recommendation",null);
        // moveToFirst returns false on an empty table, so the loop is skipped and the empty list
        // is returned.
        if(cursor.moveToFirst()){
            while(!cursor.isAfterLast()){
                String Name = cursor.getString(cursor.getColumnIndex("name"));
                String Category = cursor.getString(cursor.getColumnIndex("category"));
                FavouritePoi fp = new FavouritePoi(1,Name,Category);
                list.add(fp);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
        }catch (Exception e){
            return new ArrayList<>();
        }
    }


    /**
     * Deletes a recommendation only when DeviceUtils.pingServer reports the server reachable;
     * otherwise a toast is shown and nothing changes locally or remotely. For algorithm 1 the
     * server is also told through delete_recommendation.php, using the same hashed fields and crc
     * recipe as addRecommendation; any other algorithm value skips the request. The local delete
     * runs right after the request is queued, without waiting for its outcome, and then a new
     * HistoryFragment reloads the recommendation list.
     */
    public void deleteRecommendation(int algorithm, Context context, String poiName, String poiCategory) throws InterruptedException, IOException, ParseException {
        // Check for internet connection before proceeding
        if(!DeviceUtils.pingServer()) {
            // If there is no internet, show a message to the user and return without making any changes
            Toast.makeText(context, "Please check your Interet connection!", Toast.LENGTH_LONG).show();
            return;
        }

        // If there is an internet connection, proceed with the deletion
        if (algorithm == 1) {
            // Get user details from shared preferences
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
            String uuid = sharedPreferences.getString("uuid", null);
            String signature = sharedPreferences.getString("signature", null);

            // Generate a CRC for the deletion request
            String crc = DeviceUtils.sha1(new StringBuilder()
                    .append(uuid)
                    .append(DeviceUtils.sha1(poiName))
                    .append(DeviceUtils.sha1(poiCategory))
                    .append(signature)
                    .toString());

            // Set up the API endpoint and request parameters
            final String POST_URL = context.getResources().getString(R.string.SERVER_URL) + "/App_Scripts/delete_recommendation.php";
            final Map<String, String> params = new HashMap<>();
            params.put("uuid", uuid);
            params.put("name", DeviceUtils.sha1(poiName));
            params.put("category", DeviceUtils.sha1(poiCategory));
            params.put("crc", crc);
            JSONObject jsonObject = new JSONObject(params);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(POST_URL, jsonObject,
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object result) {
                            // The response is not used
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Errors are ignored
                        }
                    }
            );

            // Add the request
            Volley.newRequestQueue(context).add(jsonObjectRequest);
        }

        // Finally, remove the recommendation from the local database
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes the rows matching the pair, which is at most one given the UNIQUE constraint on
        // recommendation.
        db.delete("recommendation", "name=? and category=? ", new String[]{
                poiName, poiCategory});

        // Update the UI to show the changes
        new HistoryFragment().showRecommendations(context);
    }


    /**
     * Builds the history list from POIHistory in query order, skipping visits whose StayTime is 20
     * or less, so a 20-minute stay is left out and a 21-minute stay appears as "21 mins".
     * recommended is true only for the stored value 1. Any exception returns an empty list.
     */
    @SuppressLint("Range")
    public ArrayList<HistoryEntry> getPoiHistoryList(){
        try {

        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<HistoryEntry> historylist = new ArrayList<>();

            try {
                // Adds IsRecommended to tables made before that column existed; when the column is
                // already there the ALTER throws and the empty catch ignores it, so this runs on
                // every call without effect.
                db.execSQL("ALTER TABLE POIHistory ADD COLUMN IsRecommended INTEGER DEFAULT 0;");
            } catch (Exception e) {
            }
            Cursor cursor = db.rawQuery("Select* from POIHistory",null);
        if(cursor.moveToFirst()){
            while(!cursor.isAfterLast()){
                String Name = cursor.getString(cursor.getColumnIndex("Name"));
                String Category = cursor.getString(cursor.getColumnIndex("Category"));
                String DateTime = cursor.getString(cursor.getColumnIndex("DateTime"));
                int StayTime = cursor.getInt(cursor.getColumnIndex("StayTime"));

                int IsRecommended = cursor.getInt(cursor.getColumnIndex("IsRecommended"));

                int id = cursor.getInt(cursor.getColumnIndex("ID"));
                boolean recommended;
                if (IsRecommended==1){
                    recommended = true;
                }else
                    recommended = false;


                // This cutoff is the fixed value 20, the same number getTresholdStayTime returns
                // for an unknown category, not a value read from category_csv.
                if(StayTime > 20) {
                    String stayTime = String.valueOf(StayTime)+" mins";
                    HistoryEntry entry = new HistoryEntry(Name, DateTime, Category, stayTime, recommended);
                    historylist.add(entry);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        // Closes the helper's connection; the next call on this helper opens it again.
        db.close();

        return historylist;
        }catch (Exception e){
            return new ArrayList<>();
        }
    }


    /**
     * Turns every POIHistory visit with StayTime over 20 into {SHA-1 of name, SHA-1 of category,
     * start time in epoch milliseconds} for upload. An empty table throws IOException, and a
     * single DateTime that does not match yyyyMMdd_HHmmss throws ParseException and aborts the
     * whole list.
     */
    @SuppressLint("Range")
    public ArrayList<String[]> getPoiHistoryForUpload() throws IOException, ParseException {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("Select* from POIHistory",null);
        String poi[];
        ArrayList<String[]> historyList = new ArrayList<String[]>();
        if (cursor.getCount()==0) {
            cursor.close();
            throw new IOException("data doesnt exist");
        }

        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            String Name = cursor.getString(cursor.getColumnIndex("Name"));
            String Category  = cursor.getString(cursor.getColumnIndex("Category"));
            String DateTime = cursor.getString(cursor.getColumnIndex("DateTime"));
            Integer StayTime = cursor.getInt(cursor.getColumnIndex("StayTime"));
            Log.w("_DEBUG_ location_date",DateTime);
            // The pattern has no zone, so the text is read in the device's default time zone and
            // the same stored text gives different milliseconds on devices set to different zones.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            // Parse the string into a Date object
            Date dateObject = dateFormat.parse(DateTime);

            // Get the timestamp in milliseconds
            long timestamp = dateObject.getTime();

            if(StayTime > 20) {
                poi = new String[]{DeviceUtils.sha1(Name), DeviceUtils.sha1(Category), String.valueOf(timestamp)};
                historyList.add(poi);
            }
            cursor.moveToNext();
        }
        cursor.close();
        Log.w("_DEBUG_ string_check",String.valueOf(historyList));
        return historyList;
    }

    /**
     * Appends a RecommendationHistory row with visited 0; rows are never merged, so two calls for
     * one pair leave two rows, and recordPoiVisit then counts both and increments both.
     */
    public void addRecommendationHistory(String name, String category, String timestamp, int algorithm){

        SQLiteDatabase db = this.getWritableDatabase();
        String RecommendationHistory = "Create Table IF NOT EXISTS RecommendationHistory(name TEXT , category TEXT, timestamp TEXT,visited INT,algorithm INT)";
        // The table and both columns are ensured first, so the insert also works on databases
        // whose table predates visited or algorithm.
        db.execSQL(RecommendationHistory);
        // The ALTERs upgrade older tables.
        addColumns(db, "ALTER TABLE RecommendationHistory ADD COLUMN visited INT;",
                "ALTER TABLE RecommendationHistory ADD COLUMN algorithm INT;");
        ContentValues values = new ContentValues();
        values.put("name",name);
        values.put("category",category);
        values.put("timestamp",timestamp);
        values.put("visited",0);
        values.put("algorithm",algorithm);
        db.insert("RecommendationHistory",null,values);
        db.close();
    }

    /**
     * Decides whether a visit is still in progress from two clocks, minutes since the visit
     * started (DateTime) and minutes since the last recorded exit time (ExitT), both parsed as
     * yyyyMMdd_HHmmss. If the last exit is more than 61 minutes old the visit is marked exited in
     * both tables and StayTime keeps its value; otherwise ExitT becomes now and StayTime becomes
     * the minutes since the start. A visit started 45 minutes ago with ExitT 5 minutes ago gets
     * StayTime 45 and a fresh ExitT; with ExitT 62 minutes ago it only gets Exit = 1.
     */
    @SuppressLint("Range")
    public void updatePoiExit(String Name, String Category, String DateTime, String ExitT) throws ParseException {
        // Convert DateTime (when the POI was added) to milliseconds
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Log.d("abcd", "updatecalldfffffff" + Name + Category + DateTime + ExitT);
        // A malformed DateTime or ExitT throws ParseException here or below, before any row is
        // written.
        long DateTimeMillis = dateFormat.parse(DateTime).getTime();
        // Calculate total time spent since the POI was added
        long totalTimeMillis = System.currentTimeMillis() - DateTimeMillis;
        // Convert totalTimeMillis to minutes
        long totalTimeMinutes = totalTimeMillis / (60 * 1000);
        // Minutes passed since the last exit time
        long exitTimeMillis = dateFormat.parse(ExitT).getTime() ;
        // Integer division truncates, so 61 minutes 59 seconds counts as 61 and does not pass the
        // over-61 test.
        long totalExitTimeMinutes = (System.currentTimeMillis() - exitTimeMillis) / (60 * 1000);
        SQLiteDatabase db = this.getWritableDatabase();
        Log.d("", Name + " " + Category + " " + DateTime + " " + ExitT);
        Log.d("abcd", "updatePOIHistory:  " + totalExitTimeMinutes);


        // Mark the visit as exited when the last exit time is more than 61 minutes ago
        if (totalExitTimeMinutes > 61) {
            // Matching on Name, Category and DateTime limits the change to this one visit.
            db.execSQL("UPDATE POIHistory SET Exit = 1 WHERE Name=? AND Category=? AND DateTime=?;", new Object[]{Name, Category, DateTime});
            db.execSQL("UPDATE POIHistoryall SET Exit = 1 WHERE Name=? AND Category=? AND DateTime=?;", new Object[]{Name, Category, DateTime});
        } else {

            Log.d("abcd", "\n\n----------------300 seconds added-------------------\n\n");
            // Query the POIHistory table to check if values exist
            String query = "SELECT ExitT, StayTime FROM POIHistory WHERE Name=? AND Category=? AND DateTime=?";
            // This lookup only decides whether to update; the ExitT and StayTime it reads are
            // logged, not used in the new values.
            Cursor cursor = db.rawQuery(query, new String[]{Name, Category, DateTime});

            // Check if the cursor has a result
            if (cursor.moveToFirst()) {
                // Values exist, retrieve them
                @SuppressLint("Range") String exitTime = cursor.getString(cursor.getColumnIndex("ExitT"));
                @SuppressLint("Range") int stayTime = cursor.getInt(cursor.getColumnIndex("StayTime"));

                Log.d("MyApp", "ExitTime: " + exitTime + ", StayTime: " + stayTime);

                // Get current time in the specified format
                String newExitTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

                // StayTime is recomputed from the start time on each call rather than added to, so
                // repeated calls do not double-count; a visit started 90 minutes ago stores 90
                // whatever its previous value.
                int newStayTime = (int)totalTimeMinutes;  // minutes since the start of the POI visit

                ContentValues newValues = new ContentValues();
                try{
                newValues.put("ExitT", newExitTime);
                newValues.put("StayTime", newStayTime);
                }catch (Exception e){
                    Log.d("abcd",e.getMessage());
                }
                Log.d("abcd","new Staytime:" +newStayTime +","+ "new exit time:" +newExitTime);

                // Update the POIHistory table
                int rowsUpdated = db.update("POIHistory", newValues, "Name=? AND Category=? AND DateTime=?",
                        new String[]{Name, Category, DateTime});
                // The same values go to POIHistoryall so both tables agree; rowsUpdatedAll is 0
                // when POIHistoryall lacks the row, for example when recordPoiVisit stopped after
                // its POIHistory insert.
                int rowsUpdatedAll = db.update("POIHistoryall", newValues, "Name=? AND Category=? AND DateTime=?",
                        new String[]{Name, Category, DateTime});
                if (rowsUpdated > 0) {

                    // Values updated successfully

                    Log.d("abcd", "Values updated successfully. New ExitTime: " + newExitTime + ", New StayTime: " + newStayTime);
                } else {
                    // No rows were updated
                    Log.d("abcd", "No rows were updated.");
                }

                if (rowsUpdatedAll > 0) {

                    // Values updated successfully
                    Log.d("abcd", "Values updated successfully in all history. New ExitTime: " + newExitTime + ", New StayTime: " + newStayTime);
                } else {
                    // No rows were updated
                    Log.d("abcd", "No rows were updated.");
                }

                String[] projection = {
                        "ExitT",
                        "StayTime"
                };


                try {
                    String selection = "Name=? AND Category=? AND DateTime=?";
                    String[] selectionArgs = {Name, Category, DateTime};

                    // Reads the row back only to log the stored values.
                    Cursor readBack = db.query("POIHistory", projection, selection, selectionArgs, null, null, null);

                    if (readBack.moveToFirst()) {
                        // Retrieve the values
                        String storedExitTime = readBack.getString(readBack.getColumnIndex("ExitT"));
                        int storedStayTime = readBack.getInt(readBack.getColumnIndex("StayTime"));
                        Log.d("abcd", "Exit Time in table : " + storedExitTime);
                        Log.d("abcd", "Stay Time in table : " + storedStayTime);
                    }
                    readBack.close();
                } catch (Exception e) {
                    Log.d("abcd", "Error fetching values: " + e.getMessage());
                }

            } else {
                // No matching row found
                Log.d("MyApp", "No matching row found.");
            }

            cursor.close();

        }
    }

    /**
     * Records the start of a visit: ensures the tables and columns exist, inserts a row with
     * StayTime 0, Exit 0, IsRecommended 0 and the given exit time into both visit tables, then, if
     * the pair has RecommendationHistory rows, increments their visited count and reports the
     * visit to the server. Every failure is caught and logged, so callers get no signal when the
     * insert did not happen.
     */
    public void recordPoiVisit( Context context, int ID, String name, String category, String dateTime, String exit) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String POIHistory = "CREATE TABLE IF NOT EXISTS POIHistory (ID INTEGER PRIMARY KEY, Name TEXT, Category TEXT, DateTime TEXT, StayTime INTEGER, ExitT TEXT, Exit INTEGER, IsRecommended INTEGER DEFAULT 0);";
            db.execSQL(POIHistory);
            String POIHistoryall = "CREATE TABLE IF NOT EXISTS POIHistoryall (ID INTEGER PRIMARY KEY, Name TEXT, Category TEXT, DateTime TEXT, StayTime INTEGER, ExitT TEXT, Exit INTEGER, IsRecommended INTEGER DEFAULT 0);";
            db.execSQL(POIHistoryall);
            String RecommendationHistory = "Create Table IF NOT EXISTS RecommendationHistory(name TEXT , category TEXT, timestamp TEXT,visited INT,algorithm INT)";
            db.execSQL(RecommendationHistory);
            addColumns(db, "ALTER TABLE POIHistory ADD COLUMN ExitT TEXT;",
                    "ALTER TABLE POIHistory ADD COLUMN Exit INTEGER;",
                    "ALTER TABLE POIHistory ADD COLUMN IsRecommended INTEGER DEFAULT 0;",
                    "ALTER TABLE RecommendationHistory ADD COLUMN algorithm INT;",
                    "ALTER TABLE RecommendationHistory ADD COLUMN visited INT;");

            // Generate the current time in the desired format if the device is Android 8.0 (API Level 26) or higher
            String time = "0";
            // LocalTime needs API 26; on older devices time stays "0" and POIHistoryall gets the
            // same ID as POIHistory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LocalTime currentTime = LocalTime.now();
                time = currentTime.format(TimeFormats.minuteSecondFormatter());
            }
            // Inserting an ID already present in POIHistory violates its primary key; the
            // exception reaches the outer catch and nothing after it runs.
            Log.d("abcd", "id in add new poi: " + ID);
            // Execute the INSERT statement to add the new row
            db.execSQL("INSERT INTO POIHistory(Name, ID, Category, DateTime, StayTime, ExitT, Exit, IsRecommended) VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{name, ID, category, dateTime, 0, exit, 0, 0});
            // The POIHistoryall ID is ID plus the integer value of the formatted time; if that
            // text is not a plain integer, parseInt throws after the POIHistory insert and the
            // outer catch skips this row and the rest.
            db.execSQL("INSERT INTO POIHistoryall(Name, ID, Category, DateTime, StayTime, ExitT, Exit, IsRecommended) VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{name, Integer.parseInt(time) + ID, category, dateTime, 0, exit, 0, 0});

            try {
                Log.w("abcd :", "trying to push value to server");
                // A count above zero means addRecommendationHistory was called for this pair
                // earlier.
                String query = "SELECT COUNT(*) FROM RecommendationHistory WHERE name = ? AND category = ?";
                Cursor cursor = db.rawQuery(query, new String[]{name, category});
                if (cursor != null && cursor.moveToFirst()) {
                    @SuppressLint("Range") int recordCount = cursor.getInt(0);
                    if (recordCount > 0) {
                        Log.w("abcd :", "in recommended :" + String.valueOf(recordCount));
                        Cursor visitedCursor = null;
                        try {
                            // visited is read from the first matching row only, even when several
                            // rows exist for the pair.
                            visitedCursor = db.rawQuery("SELECT visited FROM RecommendationHistory WHERE name = ? AND category = ?", new String[]{name, category}); // SQL query to retrieve the 'visited' column value

                        } catch (Exception e) {
                            Log.w("abcd :", "fetching visited :" + e.getMessage());
                        }
                        Log.w("abcd :", "fetching visited :");
                        if (visitedCursor != null && visitedCursor.moveToFirst()) {
                            Log.w("abcd :", "the cursor is not null");
                            @SuppressLint("Range") int visited = visitedCursor.getInt(visitedCursor.getColumnIndex("visited")); // Read the 'visited' column value

                            // Both branches run the same UPDATE and the same server call; only
                            // their log text differs. The value sent is the count read before the
                            // increment: a first visit reads 0, stores 1 and sends 0, and the next
                            // reads 1, stores 2 and sends 1.
                            if (visited > 1) {
                                Log.w("abcd :visited :", String.valueOf(visited)+" calling update data api");
                                // The EXISTS test repeats the outer WHERE condition, so every row
                                // of the pair gets visited + 1.
                                db.execSQL("UPDATE RecommendationHistory SET visited = visited + 1 WHERE name = ? AND category = ? AND EXISTS (SELECT 1 FROM RecommendationHistory WHERE name = ? AND category = ?)",
                                        new String[]{name, category, name, category});
                                // The visit's start text dateTime is sent as the activity
                                // timestamp.
                                UserDataHelper.sendRecommendationVisit(context,name,category,dateTime,visited);
                                Log.w("abcd :", "recommended poi updated to server");
                            } else {
                                Log.w("abcd :visited :", String.valueOf(visited)+" calling add  data api");
                                db.execSQL("UPDATE RecommendationHistory SET visited = visited + 1 WHERE name = ? AND category = ? AND EXISTS (SELECT 1 FROM RecommendationHistory WHERE name = ? AND category = ?)",
                                        new String[]{name, category, name, category});
                                UserDataHelper.sendRecommendationVisit(context,name,category,dateTime,visited);
                                Log.w("abcd :", "recommended poi incremented to server");
                            }
                            visitedCursor.close();
                        }else{
                            if (visitedCursor != null) visitedCursor.close();
                            Log.w("abcd :", "recommended poi incremented to server");
                        }
                    } else {
                        Log.w("abcd :", "na");
                    }
                } else {
                    Log.w("abcd :", "+++++++++++++++++++++++++++++the poi is not recommended");
                }
                if (cursor != null) cursor.close();
            } catch (Exception e) {
                Log.w("abcd", "abcd api call for adding recommendation :" + e.getMessage());
            }

            Log.d("", "abcddata added");
        } catch (Exception e) {
            Log.d("", "abcd :" + e.getMessage());
        }
    }

    /**
     * Removes a visit from local history, asks the server to delete it, then reloads the history
     * screen through a new HistoryFragment. With poiTime, only that visit is removed, from both
     * tables, and the server receives its start time as epoch milliseconds; with a null poiTime,
     * every visit of the pair is removed from POIHistory alone and the server receives an empty
     * DateTime. The crc covers the uuid, the name and category hashes and the signature, not the
     * time.
     */
    public void deletePoiHistory(Context context,String poiName, String poiCategory, String poiTime) throws ParseException {
        String uuid=null, signature=null, crc=null;
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        uuid = sharedPreferences.getString("uuid", null);
        signature = sharedPreferences.getString("signature", null);
        // Same crc recipe as addRecommendation and deleteRecommendation.
        crc = DeviceUtils.sha1(new StringBuilder()
                .append(uuid)
                .append(DeviceUtils.sha1(poiName))
                .append(DeviceUtils.sha1(poiCategory))
                .append(signature)
                .toString());
        Log.w("_DEBUG_ location",new StringBuilder()
                .append(uuid)
                .append(DeviceUtils.sha1(poiName))
                .append(DeviceUtils.sha1(poiCategory))
                .toString());

        try {
            if (poiTime != null) {
                SQLiteDatabase db = this.getWritableDatabase();
                db.delete("POIHistory", "Name=? and Category=? and DateTime=?", new String[]{
                        poiName, poiCategory, poiTime});
                String dateTimeString = poiTime;

                // Specify the format of the input datetime string
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

                // Parse the datetime string into a Date object
                Date date = inputFormat.parse(dateTimeString);

                // Get the timestamp in milliseconds
                long timestamp = date.getTime();
                // POIHistoryall is deleted only after poiTime parses, so an unparseable poiTime
                // removes the POIHistory row but leaves the POIHistoryall row and sends nothing.
                db.delete("POIHistoryall", "Name=? and Category=? and DateTime=?", new String[]{
                        poiName, poiCategory, poiTime});
                // Name and category are hashed here because sendPoiDeletion sends its arguments as
                // given.
                sendPoiDeletion(context, uuid, crc, DeviceUtils.sha1(poiName), DeviceUtils.sha1(poiCategory), String.valueOf(timestamp));
            }
            else {
                SQLiteDatabase db = this.getWritableDatabase();
                db.delete("POIHistory", "Name=? and Category=? ", new String[]{
                        poiName, poiCategory});

                sendPoiDeletion(context, uuid, crc, DeviceUtils.sha1(poiName), DeviceUtils.sha1(poiCategory), "");
            }

        } catch (Exception e) {
            Log.d("abcd",e.getMessage());
        }
            // Runs after the catch, so the history screen refreshes even when a step above failed.
            new HistoryFragment().showHistory(context);
    }

    /**
     * Returns the rating of the first RecommendationRating row for the pair, or 0 when there is
     * none or the query throws; 0 is also what initRecommendationRating stores, so the result
     * alone cannot tell an unrated row from no row.
     */
    @SuppressLint("Range")
    public int getRecommendationRating(String name, String category) {
        // getReadableDatabase normally returns the same writable connection as
        // getWritableDatabase, which the CREATE TABLE below needs.
        SQLiteDatabase db = this.getReadableDatabase();

        // Create the "RecommendationRating" table if it doesn't exist
        db.execSQL("CREATE TABLE IF NOT EXISTS RecommendationRating(name TEXT, category TEXT, rating INT)");

        String[] projection = {"rating"}; // Columns to retrieve
        String selection = "name = ? AND category = ?"; // WHERE clause to filter by name and category
        String[] selectionArgs = {name, category}; // Values for WHERE clause

        int rating = 0;

        try {
            Cursor cursor = db.query("RecommendationRating", projection, selection, selectionArgs, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    rating = cursor.getInt(cursor.getColumnIndex("rating"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            // The default rating of 0 is returned if the query fails
        }

        db.close();

        return rating;
    }

    /**
     * Returns the latest visit of the pair as {ID, DateTime, StayTime, ExitT, Exit, IsRecommended}
     * strings, or null when the POI has no visit. Latest comes from sorting the DateTime text
     * descending, which matches time order because yyyyMMdd_HHmmss is fixed-width with the largest
     * unit first.
     */
    @SuppressLint("Range")
    public String [] getPoiHistory(String poiName, String poiCategory){
        SQLiteDatabase db = this.getReadableDatabase();


        String POIHistory = "CREATE TABLE IF NOT EXISTS POIHistory (ID INTEGER PRIMARY KEY, Name TEXT, Category TEXT, DateTime TEXT, StayTime INTEGER, ExitT TEXT, Exit INTEGER, IsRecommended INTEGER);";
        db.execSQL(POIHistory);

        try {
            db.execSQL("ALTER TABLE POIHistory ADD COLUMN IsRecommended INTEGER DEFAULT 0;");
        }catch (Exception e){

        }

        // Query to select the latest history entry of the POI
        String select = "SELECT * FROM POIHistory "
                + "WHERE Name = ? AND Category = ? "
                +"ORDER BY DateTime DESC "
                +"LIMIT 1";

        // Parameters for the query
        String[] selectionArgs = {poiName, poiCategory};


        // Execute the query
        Cursor cursor = db.rawQuery(select, selectionArgs);
        if (cursor.moveToFirst()) {
            int ID = cursor.getInt(cursor.getColumnIndex("ID"));
            String DateTime = cursor.getString(cursor.getColumnIndex("DateTime"));
            int StayTime = cursor.getInt(cursor.getColumnIndex("StayTime"));
            String ExitTime = cursor.getString(cursor.getColumnIndex("ExitT"));
            int Exit = cursor.getInt(cursor.getColumnIndex("Exit"));
            int IsRecommended = cursor.getInt(cursor.getColumnIndex("IsRecommended"));

            String[] resultArray = {String.valueOf(ID), DateTime, String.valueOf(StayTime), ExitTime, String.valueOf(Exit), String.valueOf(IsRecommended)};
            cursor.close();
            db.close();
            return resultArray;
        }else {
            // No matching POI history found
            cursor.close();
            return null;
        }

    }

    /**
     * Stores rating 0 for the pair. RecommendationRating has no unique key, so replace never meets
     * a conflict and acts as an insert: two calls leave two rows, and getRecommendationRating
     * reads whichever the query returns first.
     */
    public void initRecommendationRating(String name, String category) {

        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL("CREATE TABLE IF NOT EXISTS RecommendationRating(name TEXT, category TEXT, rating INT)");

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("category", category);
        values.put("rating", 0);

        db.replace("RecommendationRating",null,values);

        db.close();
    }

    /**
     * Updates every existing row of the pair to the new rating and inserts a row only when none
     * matched, so repeated calls add at most one row per pair, and duplicate rows left by
     * initRecommendationRating all receive the same rating.
     */
    public void setRecommendationRating(int rating, String name, String category) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Create the "RecommendationRating" table if it doesn't exist
        db.execSQL("CREATE TABLE IF NOT EXISTS RecommendationRating(name TEXT, category TEXT, rating INT)");

        ContentValues values = new ContentValues();
        values.put("rating", rating);

        // Update the rating for the specified name and category
        int rowsUpdated = db.update("RecommendationRating", values, "name = ? AND category = ?", new String[]{name, category});

        // If the update didn't affect any rows, insert a new record
        if (rowsUpdated == 0) {
            // The ContentValues already hold the rating; name and category are added so the insert
            // creates a complete row.
            values.put("name", name);
            values.put("category", category);
            values.put("rating", rating);
            db.insert("RecommendationRating", null, values);
        }

        db.close();
    }

    /**
     * Creates RecommendationRating if it is absent and looks up the first rating row for the pair.
     */
    @SuppressLint("Range")
    public void checkRecommendationRating(String name, String category) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Create the "RecommendationRating" table if it doesn't exist
        db.execSQL("CREATE TABLE IF NOT EXISTS RecommendationRating(name TEXT, category TEXT, rating INT)");

        String[] projection = {"rating"}; // Columns to retrieve
        String selection = "name = ? AND category = ?"; // WHERE clause to filter by name and category
        String[] selectionArgs = {name, category}; // Values for WHERE clause

        Cursor cursor = db.query("RecommendationRating", projection, selection, selectionArgs, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int rating = cursor.getInt(cursor.getColumnIndex("rating"));
                cursor.close();
                return;
            }
            cursor.close();
        }

        db.close();
    }

    /**
     * Posts a deletion to deletePOI.php with the fields as given, so callers pass the name and
     * category already hashed and dateTime as epoch milliseconds or an empty string. dateTime must
     * not be null, because isEmpty is called on it. The reply's "done" value is read and the reply
     * logged; failures are only logged.
     */
    public static void sendPoiDeletion(Context context, String uuid, String crc, String poiName, String poiCategory, String dateTime) {

        Log.w("_DEBUG_ location", "sending request to download");
        final String POST_URL = context.getResources().getString(R.string.SERVER_URL) + "/App_Scripts/deletePOI.php";
        final Map<String, String> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("POI_name", poiName);
        params.put("POI_Category", poiCategory);
        params.put("crc", crc);
        if (dateTime.isEmpty()) {
            params.put("DateTime", "");
        } else {
            params.put("DateTime", dateTime);
        }
        JSONObject jResponse = new JSONObject(params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(POST_URL, jResponse,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object result) {
                        JSONObject response = (JSONObject) result;
                        try {
                            response.getInt("done");
                            Log.w("_DEBUG_ location", response.toString());
                        } catch (JSONException e) {
                            Log.w("_DEBUG_ location", String.valueOf(e.getStackTrace()));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w("_DEBUG_ location", String.valueOf(error.getStackTrace()));
                    }
                });
        Volley.newRequestQueue(context).add(jsonObjectRequest);
    }

    /**
     * Reports a visit to a recommended POI to recommendation_activity.php with activity_type
     * "visit", the given timestamp text and visitCount, which recordPoiVisit passes as the count
     * before its increment. Only the uuid identifies the user; no crc or signature is sent.
     */
    public static void sendRecommendationVisit(Context context, String name,String category,String timestamp,int visitCount) {
        PoiDatabaseHelper db = new PoiDatabaseHelper(context);
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String uuid = sharedPreferences.getString("uuid", null);
        Log.w("_DEBUG_ location", "sending request to download");
        final String POST_URL = context.getResources().getString(R.string.SERVER_URL) + "/App_Scripts/recommendation_activity.php";
        final Map<String, String> params = new HashMap<>();
        params.put("uuid", uuid);
        // recommended_poi_id is the first element PoiDatabaseHelper.getHashedValues returns for
        // the pair; this lookup runs outside the try below, so its exceptions reach the caller,
        // where recordPoiVisit's inner catch logs them.
        params.put("recommended_poi_id", db.getHashedValues(name,category)[0]);
        params.put("activity_type", "visit");
        params.put("activity_timestamp", timestamp);
        params.put("times_visited", String.valueOf(visitCount));
        JSONObject jResponse = new JSONObject(params);
        // The try covers building and queueing the request; network failures arrive later in
        // onErrorResponse.
        try {
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(POST_URL, jResponse,
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object result) {
                            JSONObject response = (JSONObject) result;
                            try {
                                // The success flag is read only before logging the whole reply;
                                // nothing local depends on it.
                                boolean success = response.getBoolean("success");
                                Log.w("abcd recommendation s:", response.toString() + "");

                            } catch (JSONException e) {
                                Log.w("abcd add recommendation", e.getMessage() + "");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.w("abcd ad recommendation", error.getMessage() + "");
                        }
                    }
            );
            Volley.newRequestQueue(context).add(jsonObjectRequest);
        } catch (Exception e) {
            Log.w("abcd :", e.getMessage());

        }

    }
}
