package app.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.history.HistoryFragment;
import app.offlinemap.DeviceUtils;

import com.dortadex.nsr.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.JsonObjectRequest;

import app.model.FavouritePoi;

public final class PoiDatabaseHelper extends SQLiteOpenHelper {
    public PoiDatabaseHelper(Context context) {
        // Raising the version from 1 runs onUpgrade, which drops the POI table.
        super(context, "POIData.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        // At most one row per coordinate pair; coordinates are stored as text, so "1.0" and "1"
        // count as different.
        database.execSQL("CREATE TABLE IF NOT EXISTS POI(name TEXT  , category TEXT,  latitude TEXT ,longitude Text, hashed_name Text, hashed_category Text, CONSTRAINT unq UNIQUE(latitude,longitude))");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("drop Table if exists POI");
        database.close();
    }

    public final void insertPoi(String name, String category, String latitude, String longitude, String hashedName, String hashedCategory) {
        Log.d("abcd", name + "+" + category + "+" + longitude + "+" + latitude);
        SQLiteDatabase db = this.getWritableDatabase();

        // Checks first so that a repeated coordinate keeps its first row; the early return below
        // leaves the database open.
        String checkQuery = "SELECT * FROM POI WHERE latitude = ? AND longitude = ?";
        Cursor cursor = db.rawQuery(checkQuery, new String[]{latitude, longitude});
        int count = cursor.getCount();
        cursor.close();

        if (count > 0) {
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("category", category);
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        cv.put("hashed_name", hashedName);
        cv.put("hashed_category", hashedCategory);
        db.insert("POI", null, cv);

        db.close();
    }

    @SuppressLint("Range")
    public final String[] getHashedValues(String name, String category) {
        String[] hashedValues = new String[2];
        try {
            String selectQuery = "SELECT hashed_name, hashed_category FROM POI WHERE name = ? AND category = ?";
            Cursor c = getWritableDatabase().rawQuery(selectQuery, new String[]{name, category});

            if (c != null && c.moveToFirst()) {
                name = c.getString(c.getColumnIndex("hashed_name"));
                category = c.getString(c.getColumnIndex("hashed_category"));
                Log.w("abcd", "id" + name + category);
            } else {
                Log.w("abcd", "id:" + name + category);
            }
            c.close();
        } catch (Exception e) {
            Log.w("abcd", "hashed_values:" + e.getMessage());
        }
        // Falls back to the plain values when no hashed row was read
        hashedValues[0] = name;
        hashedValues[1] = category;
        return hashedValues;
    }

    public final String[] getLatLngByNameCategory(String name, String category) {
        SQLiteDatabase db = this.getWritableDatabase();

        // SQLite column names are case-insensitive, so Latitude and Name match the lower-case
        // schema; returns null when no row matches.
        String selectQuery = "SELECT Distinct Latitude,Longitude FROM POI WHERE Name=? AND Category=?;";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{name, category});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String[] latlng = {"",""};
                latlng[0] = cursor.getString(0);
                latlng[1] = cursor.getString(1);
                cursor.close();
                return latlng;
            }
            cursor.close();
        }

        db.close();
        return null;
    }

    /**
     * Returns the name and category of the first row with this hashed name, or null when none
     * exists.
     */
    public final String[] getPoiByHashedName(String hashedName) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT name,category FROM POI WHERE hashed_name=?;";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{hashedName});

        if (cursor != null && cursor.moveToFirst()) {
            String[] poi = {"", ""};
            poi[0] = cursor.getString(0);
            poi[1] = cursor.getString(1);
            cursor.close();
            return poi;
        }

        cursor.close();
        db.close();

        return null;
    }


    public final int getPoiCount() {
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "Select* from POI";
        Cursor cursor = db.rawQuery(selectQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        db.close();
        return cnt;
    }

    /**
     * category must be the hashed category. Returns a random row of the category that no list
     * entry matches in both name and category, and null only when every row of the category is in
     * the list. With [["A","c1"]] and rows A and B in c1, ["B","c1"] is returned; with rows A only,
     * null. An empty list never rules a row out.
     */
    public final String[] getRandomRecommendation(String category, ArrayList<String[]> stringArrayList, Context context) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT name,category FROM POI WHERE hashed_category=? AND name!='(unnamed)' ORDER BY RANDOM();";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{category});

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String[] poi = {"", ""};
                poi[0] = cursor.getString(0);
                poi[1] = cursor.getString(1);

                boolean known = false;
                for (String[] existing : stringArrayList) {
                    if (existing[0].equals(poi[0]) && existing[1].equals(poi[1])) {
                        known = true;
                    }
                }
                if (!known) {
                    cursor.close();
                    return poi;
                }
            } while (cursor.moveToNext());
        }

        db.close();
        cursor.close();

        return null;
    }

    /**
     * poiName and poiCategory are SHA-1 hashes. A stored recommendation whose hashed pair matches
     * is deleted and flagged as isRecommendation in the request.
     */
    public static void uploadPoi(Context context, String uuid, String crc, String poiName, String poiCategory, String dateTime) throws IOException, InterruptedException, ParseException {
        ArrayList<FavouritePoi> databaseFavouritePoiList = new UserDataHelper(context).getRecommendations();
        String url = context.getResources().getString(R.string.SERVER_URL) + "/App_Scripts/addPOI.php";
        HashMap<String, String> params = new HashMap<>();
        for (FavouritePoi fpoi : databaseFavouritePoiList) {
            if (DeviceUtils.sha1(fpoi.poiName).equals(poiName) && DeviceUtils.sha1(fpoi.category).equals(poiCategory)) {
                new UserDataHelper(context).deleteRecommendation(2, context, fpoi.poiName, fpoi.category);
                params.put("isRecommendation", "true");
            }
        }
        params.put("uuid", uuid);
        params.put("POI_name", poiName);
        params.put("POI_Category", poiCategory);
        params.put("DateTime", dateTime);
        params.put("crc", crc);
        JSONObject jsObj = new JSONObject(params);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url,
                jsObj,
                response -> {
                    try {
                        response.getInt("done");
                        Log.w("_DEBUG_ location", response.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                (volleyError) -> {
                    volleyError.printStackTrace();
                }
        );
        Volley.newRequestQueue(context).add(jsonRequest);
    }




    /**
     * distance is squared degrees, so under 0.0001 means within 0.01 degrees. Offsets of 0.006 and
     * 0.007 give 0.000085 and qualify; the nearest POI wins.
     */
    public final void updateVisitHistory(double latitude, double longitude, Context context) {
        String[] currentPoi = {"", ""};
        // Any exception in here, including a non-numeric stay time, ends the update silently.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String queryLocation = "SELECT Distinct Name,Category,Latitude,Longitude,( ((POI.Latitude-" + latitude + ")*(POI.Latitude-" + latitude + ")) + ((POI.Longitude - " + longitude + ")*(POI.Longitude - " + longitude + "))) AS distance FROM POI WHERE distance<0.0001 ORDER BY distance LIMIT 1;";
            Cursor cursor = db.rawQuery(queryLocation, null);
            if (cursor == null || cursor.getCount() <= 0) {
                Log.d("abcd", "cursor is null");
                if (cursor != null) cursor.close();
            } else {
                Log.d("abcd", " cursor is not null  -----------Poidbhelper");
                if (cursor.moveToFirst()) {
                    currentPoi[0] = cursor.getString(0);
                    currentPoi[1] = cursor.getString(1);

                    try {
                        Log.d("abcd", currentPoi[0] + "," + currentPoi[1] + " moving to first cursor  -----------Poidbhelper");
                    } catch (Exception e) {
                        Log.d("abcd", "Exception");
                    }

                    Log.w("_DEBUG_location", currentPoi[0] + "," + currentPoi[1]);

                    UserDataHelper userData = new UserDataHelper(context);

                    String[] lastpoi = userData.getLastPoiHistory();
                    String currentTimestamp = null;

                    // A null name means there is no history yet. Same POI with flag "0" only
                    // extends the last visit's exit; anything else closes it and starts a new
                    // record.
                    if (lastpoi[0] != null) {
                        if (!lastpoi[0].equals(currentPoi[0]) || !lastpoi[1].equals(currentPoi[1]) || !lastpoi[5].equals("0")) {
                            int tresholdStayTime = userData.getTresholdStayTime(lastpoi[1]);

                            Log.w("abcd", "last record in not null and staytime :" + tresholdStayTime);
                            // A visit longer than the category threshold is uploaded; a shorter
                            // one has its history row deleted.
                            if (Integer.parseInt(lastpoi[3]) > (tresholdStayTime)) {

                                SharedPreferences pref = context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                                String uuid = pref.getString("uuid", null);
                                String signature = pref.getString("signature", null);
                                // A missing uuid or signature joins in as the text "null", since
                                // Java concatenates null that way.
                                String crc = DeviceUtils.sha1(uuid + DeviceUtils.sha1(lastpoi[0]) + DeviceUtils.sha1(lastpoi[1]) + signature);
                                // Same pattern as the stored timestamps; parsed in the default
                                // time zone to epoch milliseconds.
                                long historytime = new SimpleDateFormat("yyyyMMdd_HHmmss").parse(lastpoi[2]).getTime();
                                Log.d("abcd" , "sending poi data to server from poidbhelper");
                                uploadPoi(context, uuid, crc, DeviceUtils.sha1(lastpoi[0]), DeviceUtils.sha1(lastpoi[1]), String.valueOf(historytime));

                            } else {
                                try {
                                    userData.getWritableDatabase().delete("POIHistory", "Name=? and Category=? and DateTime=? and StayTime=?", new String[]{lastpoi[0], lastpoi[1], lastpoi[2], lastpoi[3]});
                                } catch (Exception e) {}
                            }
                            currentTimestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                            Log.d("abcd", "added new record" + lastpoi[0] + lastpoi[1] + lastpoi[2] + "-------" + lastpoi[5]);
                            String queryCount = "Select MAX(ID) from POIHistory";
                            Cursor myCursor = userData.getWritableDatabase().rawQuery(queryCount, null);
                            myCursor.moveToFirst();
                            int cnt = myCursor.getInt(0);
                            myCursor.close();
                             // The id is the largest id in POIHistory plus one.
                             userData.recordPoiVisit(context,cnt+1, currentPoi[0], currentPoi[1],currentTimestamp,currentTimestamp);
                            HistoryFragment history = new HistoryFragment();
                            history.showHistory(context);
                        } else {
                            userData.updatePoiExit(lastpoi[0], lastpoi[1], lastpoi[2], lastpoi[4]);
                            Log.d("abcd", "updated last record" + lastpoi[0] + lastpoi[1] + lastpoi[2] + "nnn" + lastpoi[5]);
                            HistoryFragment history = new HistoryFragment();
                            history.showHistory(context);
                        }
                    } else {
                        Log.d("abcd", "last record null so added new record");


                        currentTimestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new java.util.Date());
                        String queryCount = "Select* from POIHistory";
                        Cursor myCursor = userData.getWritableDatabase().rawQuery(queryCount, null);
                        int cnt = myCursor.getCount();
                        myCursor.close();

                        // Entry and exit start at the same timestamp.
                        userData.recordPoiVisit(context,cnt+1, currentPoi[0], currentPoi[1], currentTimestamp, currentTimestamp);

                        String CREATE_RECOMMENDATIONHISTORY_TABLE = "Create Table IF NOT EXISTS RecommendationHistory(name TEXT , category TEXT, timestamp TEXT,visited INT,algorithm INT)";

                        db.execSQL(CREATE_RECOMMENDATIONHISTORY_TABLE);

                        // Adds the columns to tables created without them.
                        UserDataHelper.addColumns(db, "ALTER TABLE RecommendationHistory ADD COLUMN visited INT;",
                                "ALTER TABLE RecommendationHistory ADD COLUMN algorithm INT;");

                        // Rows with a NULL visited stay NULL, since NULL + 1 is NULL in SQL.
                        final String query = "UPDATE RecommendationHistory SET visited = visited + 1 WHERE name = ? AND category = ? " + "AND EXISTS (SELECT 1 FROM RecommendationHistory WHERE name = ? AND category = ?)";
                        db.execSQL(query, new String[]{currentPoi[0], currentPoi[1], currentPoi[0], currentPoi[1]});

                        HistoryFragment history = new HistoryFragment();
                        history.showHistory(context);
                    }
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
        }
    }
    /**
     * An inner class, so each instance needs an enclosing PoiDatabaseHelper. Its fields never
     * change after construction.
     */
    public final class PoiLocation {
        public final double latitude;
        public final double longitude;
        public final String name;
        public final String category;

        public PoiLocation(double lat, double lng, String name, String category) {
            this.latitude = lat;
            this.longitude = lng;
            this.name = name;
            this.category = category;
        }
    }

}
