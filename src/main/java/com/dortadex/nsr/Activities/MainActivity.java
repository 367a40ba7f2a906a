/*
 * Decides at launch whether the device is already registered, then routes the user to the home
 * screen. onCreate applies the saved night-mode choice and then looks for any row in the local
 * UserDetails table. With a row it goes straight to checkLocationPermission; without one it calls
 * registerDevice. registerDevice posts hashed build and network values to the server, and once the
 * returned crc checks out, saveUserAndCategories stores the user and the default categories and
 * itself calls checkLocationPermission. That check either shows a consent dialog or opens
 * HomeActivity after a delay, and onRequestPermissionsResult opens HomeActivity for request code
 * 1.
 */
package com.dortadex.nsr.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dortadex.nsr.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import app.database.UserDataHelper;

import app.offlinemap.DeviceUtils;

import dialog.DialogClickListener;

public class MainActivity extends AppCompatActivity {


    public final static int REQUEST_CODE_LOCATION = 0;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final SharedPreferences nightModePrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key means first launch: dark mode is applied and true is saved, so later
        // launches take the else branch. When the key is present, the stored flag picks dark or
        // light, and the default true only backs up getBoolean.
        if (!nightModePrefs.contains("dark_mode_preference"))
        {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            SharedPreferences.Editor editor = nightModePrefs.edit();
            editor.putBoolean("dark_mode_preference", true);
            editor.apply();

        }
        else
        if(nightModePrefs.getBoolean("dark_mode_preference", true))
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Registered means at least one row exists in UserDetails. Any exception while opening or
        // querying, such as a missing table, counts the same as no row, so the device registers
        // again.
        boolean isUserLogged=false;
        UserDataHelper userDataHelper=new UserDataHelper(MainActivity.this);
        try {
            SQLiteDatabase db=userDataHelper.getWritableDatabase();
            Cursor cr=db.rawQuery("Select* from UserDetails",null);
            if(cr.getCount()==0) isUserLogged=false;
            else isUserLogged=true;
            cr.close();
        } catch (Exception e) {
            isUserLogged=false;
        }

         if(isUserLogged){
             // Only the IOException declared by getUserDetails is caught here; when it is thrown,
             // checkLocationPermission is not reached and the activity stays on its layout.
             try {
                 String uid="";String signature="";
                 String userDetails=userDataHelper.getUserDetails();
                 uid=userDetails.split(",")[0];
                 signature=userDetails.split(",")[1];
                 checkLocationPermission();
             } catch (IOException e) {
                 e.printStackTrace();
             }
         }
        else {
            //if user not registered
            registerDevice(userDataHelper);
        }


    }

    /**
     * Builds a registration request in which each device value is hashed with DeviceUtils.sha1
     * before it is sent. The listener captures the same hash strings, so the reply is checked
     * against exactly what was posted. The request runs asynchronously on a new Volley queue, and
     * this method returns before any reply.
     */
    public final void registerDevice(UserDataHelper userDataHelper) {


        final String PRODUCT=DeviceUtils.sha1(Build.PRODUCT);
        final String ID=DeviceUtils.sha1(Build.ID);
        final String DISPLAY=DeviceUtils.sha1(Build.DISPLAY);
        String ip="";
        try {
            List<NetworkInterface> networkInterfaceList= Collections.list(NetworkInterface.getNetworkInterfaces());
            // first non-loopback IPv4 address
            search:
            for(NetworkInterface intf:networkInterfaceList){
                List<InetAddress> inetAddressList=Collections.list(intf.getInetAddresses());
                for(InetAddress addr:inetAddressList){
                    if(!addr.isLoopbackAddress()){
                        String sAddress =addr.getHostAddress();
                        boolean isIPv4 =sAddress.indexOf(':')<0;
                        if(isIPv4){
                            ip=sAddress;
                            break search;
                        }

                    }
                }
            }


        }catch (Exception ex){
            // no address available, keep it empty
        }
        final String IP=DeviceUtils.sha1(ip);
        // The current time in milliseconds is hashed, so each call, including each retry, sends a
        // different epoch_time and needs a different crc.
        final String EPOCH_TIME=DeviceUtils.sha1(String.valueOf(System.currentTimeMillis()));
        // The script path is appended to the SERVER_URL string resource.
        String url=getResources().getString(R.string.SERVER_URL)+"/App_Scripts//register.php";
        RequestQueue requestQueue = Volley.newRequestQueue(MainActivity.this);
        JSONObject params=new JSONObject();
        try {
            params.put("product",PRODUCT);
            params.put("build_id",ID);
            params.put("build_display",DISPLAY);
            params.put("ip_address",IP);
            params.put("epoch_time",EPOCH_TIME);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With a non-null JSON body, this Volley constructor sends a POST whose body is params.
        JsonObjectRequest request = new JsonObjectRequest(url,params,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String uuid="";
                String signature="";
                String crc="";
                try {
                    // getString throws JSONException when uuid or crc is absent; the catch below
                    // then shows its message in a toast and nothing is stored.
                    uuid=response.getString("uuid");
                    crc=response.getString("crc");
                    // Order matters: uuid, then product, id, display, ip and time hashes. Any
                    // other order gives a different expectedCrc.
                    String crcInput = uuid+PRODUCT+ID+DISPLAY+IP+EPOCH_TIME;
                    String expectedCrc=DeviceUtils.sha1(crcInput);
                    Log.w("_DEBUG_ crc",crc);
                    Log.w("_DEBUG_ crc2",expectedCrc);
                    // The signature hashes the same five values as the crc input but leaves out
                    // the uuid, so it does not depend on what the server returns.
                    String signatureInput =PRODUCT+ID+DISPLAY+IP+EPOCH_TIME;
                    signature=DeviceUtils.sha1(signatureInput);
                    // Only a matching crc stores anything, and the UserDetails row it adds is what
                    // later launches read as registered. On a mismatch a fresh request is sent
                    // with a new time hash, and this repeats for as long as the crc does not
                    // match.
                    if(expectedCrc.equals(crc)){

                        saveUserAndCategories(MainActivity.this,uuid,signature,userDataHelper);
                        // uuid and signature are also kept in the private preferences file,
                        // written after saveUserAndCategories has inserted its rows and started
                        // the permission check.
                        SharedPreferences.Editor editor=getApplicationContext().getSharedPreferences("preferences",Context.MODE_PRIVATE).edit();
                        editor.putString("uuid",uuid);
                        editor.putString("signature",signature);
                        editor.apply();
                    }
                    else {
                        registerDevice(userDataHelper);
                    }
                }  catch (Exception ex){
                    Toast.makeText(MainActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }
        },new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures only show a toast; no new request is made and the
                // activity stays on its layout.
                String errorresponse  = error.toString();
                Toast.makeText(MainActivity.this, errorresponse, Toast.LENGTH_LONG).show();

            }
        }
        );
        requestQueue.add(request);
    }
    /**
     * Static, so it takes the activity explicitly in order to continue the flow. It inserts one
     * UserDetails row with uid and signature, then one category_csv row per name below, and
     * finally hands over to checkLocationPermission.
     */
    public static void saveUserAndCategories(MainActivity mainActivity, String uid, String signature, UserDataHelper userDataHelper) {
        final SQLiteDatabase db=userDataHelper.getWritableDatabase();
        final ContentValues contentValues=new ContentValues();
        contentValues.put("uid",uid);
        contentValues.put("signature",signature);
        db.insert("UserDetails",null,contentValues);
        final String categoryCSV[]={
            "bar",
                "bbq",
                "biergarten",
                "cafe",
                "drinking_water",
                "fast_food",
                "food_court",
                "ice_cream",
                "pub",
                "restaurant",
                "college",
                "kindergarten",
                "library",
                "public_bookcase",
                "school",
                "music_school",
                "driving_school",
                "language_school",
                "university",
                "research_institute",
                "bicycle_parking",
                "bicycle_rental",
                "bicycle_repair",
                "boat_sharing",
                "bus_station",
                "car_rental",
                "car_sharing",
                "car_wash",
                "charging_station",
                "ferry_terminal",
                "fuel",
                "grit_bin",
                "motorcycle_parking",
                "parking",
                "parking_entrance",
                "parking_space",
                "taxi",
                "atm",
                "bank",
                "bureau_de_change",
                "baby_hatch",
                "clinic",
                "dentist",
                "doctors",
                "hospital",
                "nursing_home",
                "pharmacy",
                "social_facility",
                "veterinary",
                "blood_donation",

            "arts_centre",
                "events_venue",
                "brothel",
                "casino",
                "cinema",
                "community_centre",
                "fountain",
                "gambling",
                "nightclub",
                "planetarium",
                "social_center",
                "stripclub",
                "studio",
                "swingerclub",
                "theatre",
            "courthouse",
                "embassy",
                "fire_station",
                "police",
                "post_box",
                "post_office",
                "prison",
                "ranger_station",
                "rescue_station",
                "townhall",
            "recycling",
                "waste_basket",
                "waste_disposal",
                "waste_transfer_station",
            "crematorium",
            "grave_yard",
            "place_of_worship",
            "animal_boarding",
                "animal_shelter",

            "bench",
                "clock",
                "dive_centre",
                "dojo",
                "firepit",
                "hunting_stand",
                "marketplace",
                "photo_booth",
                "shelter",
                "shower",
                "telephone",
                "toilets",
                "vending_machine",
                "watering_place",
                "water_point"
    };
        for(String category:categoryCSV) {
            // Each category starts with the same treshold_staytime value of 20.
            final ContentValues categoryValues = new ContentValues();
            categoryValues.put("category", category);
            categoryValues.put("treshold_staytime",20);
            db.insert("category_csv",null,categoryValues);
        }

        // Called last, so navigation starts only after every insert above has run on this thread.
        mainActivity.checkLocationPermission();

    }



    /**
     * Only request code 1 leads anywhere; any other code returns without navigating. For code 1,
     * HomeActivity opens when the result is empty or denied, and also when a fresh check confirms
     * the grant. The only case that stays here is a granted first result while
     * ACCESS_FINE_LOCATION still reads as not granted.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Intent intent=new Intent(MainActivity.this, HomeActivity.class);
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                }
                break;

            default:
                return;
        }
        // CLEAR_TOP removes activities above an existing HomeActivity in the task; this activity
        // is finished first, so back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        MainActivity.this.finish();

        startActivity(intent);


    }


    /**
     * Checks if user location permission given+2 s delay
     */
    public final void checkLocationPermission() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        // With ACCESS_FINE_LOCATION missing, the data-use notice is shown and the choice is left
        // to DialogClickListener, given 0 for Yes and 1 for No; nothing here navigates in that
        // case. With it granted, HomeActivity opens 2000 ms later and this activity finishes.
        if (permission != PackageManager.PERMISSION_GRANTED) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final String message = "This app collects location data to enable nearest POI recommendation,tracking your POI history, and giving you best suggestions even when the app is closed or not in use.";
            builder.setMessage(message)
                    .setTitle("Alert !");

            // Not cancelable, so back or a tap outside cannot dismiss it without an answer.
            builder.setCancelable(false);
            builder.setPositiveButton("Yes", new DialogClickListener(this, 0));
            builder.setNegativeButton("No", new DialogClickListener(this, 1));
            final AlertDialog dialog = builder.create();
            dialog.show();
        } else {

            // The Handler is bound to the looper of the calling thread, and the runnable finishes
            // this activity so back from HomeActivity does not land here.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = MainActivity.this;
                    Intent intent = new Intent(activity, HomeActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }, 2000);
        }
    }


}
