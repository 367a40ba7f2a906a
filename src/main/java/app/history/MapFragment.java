/*
 * Hosts the osmdroid map screen and shares its state through static fields, so the runnables and
 * listeners in this package reach the map view, location client and host activity without holding
 * the fragment. onCreate must run before the static location helpers, since it sets
 * locationProvider and homeActivity. onViewCreated then sets the map view, status text and host
 * activity, adds the tile overlays, requests the last location and starts a thread that runs
 * loadCityData. That method geocodes the location: in Edmonton it imports the bundled map and POI
 * data once, and in any other city it asks a server whether an offline map exists.
 */
package app.history;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import com.dortadex.nsr.Activities.HomeActivity;
import com.dortadex.nsr.R;
import com.dortadex.nsr.Services.LocationService;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.TilesOverlay;

import app.database.PoiDatabaseHelper;
import app.offlinemap.DeviceUtils;

/** @noinspection ALL*/
public class MapFragment extends Fragment {
    /**
     * Declare a mapView object
     */
    public static MapView mapView;
    /**
     * Object of FusedLocationProviderClient class, it gets the device location
     */
    public static FusedLocationProviderClient locationProvider;
    /**
     * Set in onViewCreated; centerOnPoint, setStatus and ShowProgressDialogRunnable read it, so a
     * view must have been created before they run.
     */
    public static FragmentActivity hostActivity;
    /**
     * The same activity as hostActivity, cast in onCreate; AvailabilityResponseListener and
     * loadCityData post UI work through it.
     */
    public static HomeActivity homeActivity;
    /**
     * While this is null, setStatus queues the location worker instead of showing text.
     */
    public static TextView statusView;
    /**
     * Stays 0 until CenterMarkerOnceRunnable first zooms and centres, then becomes 1; being
     * static, the value outlives individual fragment instances for the life of the process.
     */
    public static int centerCount=0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // define fragment layout as interface for this class
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    /**
     * Function to extract map.sqlite and the POI database from raw into device memory for use in map
     *
     * @param context Context of application
     * @throws IOException when the map copy failed; the POI database is copied first all the same
     */
    public static void extractRawFiles(Context context) throws IOException {
        // The file lies inside the osmdroid base path that onViewCreated sets. FileOutputStream
        // truncates an existing file but creates no folders, so the osmdroid directory must
        // already exist, or a FileNotFoundException is recorded.
        String path = context.getFilesDir() + "/osmdroid/map.sqlite";
        // Only this first copy records its error; a failed POI copy below is logged and not passed
        // on.
        IOException mapError = null;
        try {
            FileOutputStream dest = new FileOutputStream(path);
            InputStream is = context.getResources().openRawResource(R.raw.map);
            byte[] buffer = new byte[35 * 1024 * 1024];

            Log.w("_DEBUG_ fileerro", new String(buffer));

            int count = 0;

            try {
                // read returns -1 at the end of the stream, which ends the loop. Each pass writes
                // only the count bytes actually read, because a read may fill the 35 MiB buffer
                // only in part.
                while ((count = is.read(buffer)) > 0) {
                    dest.write(buffer, 0, count);
                }
            } finally {
                // Both streams are closed even when a read or write throws, and the catch blocks
                // below then receive that exception.
                is.close();
                dest.close();
            }
        } catch (FileNotFoundException e) {
            mapError = e;
            String fileErrorString = String.valueOf(e.getStackTrace());
            Log.w("_DEBUG_ fileerro", fileErrorString);
        } catch (IOException io) {
            mapError = io;
            String fileErrorString = String.valueOf(io.getStackTrace());
            Log.w("_DEBUG_ fileerro", fileErrorString);
        }
        // loadCityData opens the POI database at this same concatenated path, so the two strings
        // must change together.
        String filePath = context.getFilesDir() + "POI.db";
        try {
            FileOutputStream dest = new FileOutputStream(filePath);
            InputStream is = context.getResources().openRawResource(R.raw.interpreter);
            byte[] buffer = new byte[4 * 1024 * 1024];

            Log.w("_DEBUG_ fileerro", new String(buffer));

            int count = 0;

            try {
                while ((count = is.read(buffer)) > 0) {
                    dest.write(buffer, 0, count);
                }
            } finally {
                is.close();
                dest.close();
            }
        } catch (FileNotFoundException e) {
            String fileErrorString = String.valueOf(e.getStackTrace());
            Log.w("_DEBUG_ fileerro", fileErrorString);
        } catch (IOException io) {
            String fileErrorString = String.valueOf(io.getStackTrace());
            Log.w("_DEBUG_ fileerro", fileErrorString);
        }
        // A failed map copy reaches the caller, so the import is not marked done without the map.
        if (mapError != null) throw mapError;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        //define status view where debug info to the user is updated
        statusView = view.findViewById(R.id.statusText);
        hostActivity = getActivity();
        statusView.setText("fetching the coordinates and trying to update you");
        //Making sure that the internet connection is active before loading map and POIs
        boolean isNetworkConnected = false;
        // A null activity or service throws a NullPointerException, which is caught here; the flag
        // then stays false and the offline dialog is shown.
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    hostActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                isNetworkConnected = activeNetwork.isConnected();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The dialog only informs the user, and the map setup below runs whether or not a network
        // is up.
        if (!isNetworkConnected) {
            Context context = getContext();
            Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.fragment_no_internet);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setCancelable(true);
            dialog.getWindow().getAttributes().windowAnimations = R.style.animation;

            Button tryAgain = dialog.findViewById(R.id.try_again_2);
            tryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry accepts only an active Wi-Fi or mobile network, a narrower test than
                    // isConnected above. On success it finishes the activity and starts it again
                    // with its own intent, which recreates this fragment and repeats the check.
                    // Otherwise it shows a toast and leaves the dialog open.
                    ConnectivityManager conMgr = (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    boolean onWifiOrMobile = false;
                    if (conMgr != null) {
                        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
                        if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                            onWifiOrMobile = true;
                        }
                    }

                    if (onWifiOrMobile) {
                        getActivity().finish();
                        startActivity(getActivity().getIntent());
                    } else {
                        Toast.makeText(requireContext(), "No internet connection", Toast.LENGTH_LONG).show();
                    }

                }
            });

            dialog.show();

        }

        // The base path set here is the osmdroid folder that extractRawFiles writes map.sqlite
        // into, and the tile cache sits beneath it. Any failure, such as a detached fragment, is
        // ignored and setup continues.
        try {
            Configuration.getInstance().setUserAgentValue(getActivity().getPackageName());

            //Organize the dirs of osmdroid, so tiles etc. area stored in a single location.
            File newFile = new File(getActivity().getFilesDir() + "/osmdroid");
            Configuration.getInstance().setOsmdroidBasePath(newFile);

            File tileFile = new File(getActivity().getFilesDir() + "/osmdroid/cache");
            Configuration.getInstance().setOsmdroidTileCache(tileFile);
        } catch (Exception ignored) {
        }
        // The thread is started only after mapView is assigned and the first last-location request
        // has been made below.
        Runnable runnable = () -> loadCityData(getActivity());

        Thread thread = new Thread(runnable);

        mapView = view.findViewById(R.id.map);
        mapView.setMultiTouchControls(true);
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);

        Button centerOnUser = view.findViewById(R.id.recenter);
        centerOnUser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each press queues another one-time LocationService run and requests the last
                // location again, which recentres the marker through LocationUpdateListener.
                OneTimeWorkRequest mywork =
                        new OneTimeWorkRequest.Builder(LocationService.class).build();
                WorkManager.getInstance(getContext()).enqueue(mywork);
                startLocationUpdates(getActivity());
            }
        });
        startLocationUpdates(getActivity());
        thread.start();

        //Getting current context
        FragmentActivity activity = getActivity();

        //string list containing the url of the tile which will be displayed as map on application
        String[] arrUrls = new String[]{"http://a.tile.openstreetmap.org/", "http://b.tile.openstreetmap.org/", "http://c.tile.openstreetmap.org/"};
        MapTileProviderBase onlineSource = new MapTileProviderBasic(activity);

        onlineSource.setTileSource(new XYTileSource("HttpMapnik", 0, 19, 256, ".png", arrUrls));
        Context ctx = getActivity().getBaseContext();

        //overlay manager class which handles the tile providers and applies them on map object
        TilesOverlay onlineOverlay = new TilesOverlay(onlineSource, ctx, true, true);

        onlineOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);

        //Getting current context
        FragmentActivity fourthActivity = getActivity();
        String[] fourthUrls = new String[]{};

        MapTileProviderBase fourthSource = new MapTileProviderBasic(fourthActivity);
        fourthSource.setTileSource(new XYTileSource("4uMaps", 0, 18, 256, "", fourthUrls));

        Context fourthCtx = getActivity().getBaseContext();

        //overlay manager class which handles the tile providers and applies them on map object
        TilesOverlay fourthOverlay = new TilesOverlay(fourthSource, fourthCtx, true, true);

        fourthOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);

        //Getting current context
        FragmentActivity thirdActivity = getActivity();
        String[] thirdUrls = new String[]{};

        MapTileProviderBase thirdSource = new MapTileProviderBasic(thirdActivity);
        thirdSource.setTileSource(new XYTileSource("CanadaToporama", 0, 18, 256, "", thirdUrls));
        Context thirdCtx = getActivity().getBaseContext();

        //overlay manager class which handles the tile providers and applies them on map object
        TilesOverlay thirdOverlay = new TilesOverlay(thirdSource, thirdCtx, true, true);

        thirdOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);

        //adding the tiles to overlay
        mapView.getOverlays().add(onlineOverlay);

        // The extra overlays are added only when pingServer returns false. Because they are added
        // after the online overlay, they are drawn over it, with the fourth on top. If the ping
        // throws, neither is added and only the online layer remains.
        try {
            if (!DeviceUtils.pingServer()) {
                mapView.getOverlays().add(thirdOverlay);
                mapView.getOverlays().add(fourthOverlay);
            }
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }

        //Starts the background location service
        OneTimeWorkRequest mywork =
                new OneTimeWorkRequest.Builder(LocationService.class).build();
        WorkManager.getInstance(getContext()).enqueue(mywork);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onViewCreated, so locationProvider exists when startLocationUpdates
        // is first called there. The HomeActivity cast throws a ClassCastException if the fragment
        // sits in any other activity.
        locationProvider = LocationServices.getFusedLocationProviderClient(getActivity());
        homeActivity = (HomeActivity) getActivity();
    }


    @Override
    public void onResume() {
        super.onResume();
        // osmdroid's Configuration is a process-wide singleton, so the user agent is set again on
        // every resume.
        Configuration.getInstance().setUserAgentValue(getActivity().getPackageName());
    }

    @Override
    public void onPause() {
        super.onPause();
        startLocationUpdates(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Function that fetches device-location and is called when user clicks the recentre button
     */
    public static void startLocationUpdates(FragmentActivity activity) {
        //Only proceeds when the location permissions are granted
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Both fine and coarse permission are needed; without them nothing happens and no
            // permission is requested. locationProvider must already be set by onCreate. A
            // listener registered with the activity is removed when that activity stops, so a late
            // result is dropped.
            locationProvider.getLastLocation().addOnSuccessListener(activity, new LocationUpdateListener(activity));
        }

    }

    /**
     * Registers for the last known location and geocodes it to a city. In Edmonton, while
     * default_map is 0, it copies the bundled files, copies every POI row into PoiDatabaseHelper
     * and sets default_map to 1. In any other city it resets default_map to 0 and calls
     * checkOfflineMap. Without both permissions it shows a toast and closes the progress dialog.
     * The context must be an Activity, because the listener is registered with it and the cast
     * fails otherwise.
     */
    @SuppressLint("Range")
    public static void loadCityData(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            locationProvider.getLastLocation().addOnSuccessListener((Activity) context, new OnSuccessListener() {
                @Override
                public void onSuccess(Object result) {
                    Location location = (Location) result;
                    if (location != null) {
                        // getFromLocation can throw IOException when the geocoding service is
                        // unavailable; the catch below then skips the whole step, so neither the
                        // preferences nor the files change.
                        Geocoder geocoder = new Geocoder(context,
                                Locale.getDefault());
                        try {
                            // Getting a maximum of 2 Addresses that match the location
                            List<Address> addresses = geocoder.getFromLocation(
                                    location.getLatitude(), location.getLongitude(), 2);

                            // Only the first of up to two matches is used, and an empty list
                            // changes nothing. A null locality ends in an exception caught below,
                            // which also leaves the preferences as they were.
                            if (addresses.size() > 0) {
                                Log.w("_DEBUG_ city", addresses.get(0).getLocality());
                                String city = addresses.get(0).getLocality();
                                SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
                                if (city.equalsIgnoreCase("Edmonton")) {
                                    int default_map = sharedPref.getInt("default_map", 0);
                                    // default_map is a once-only flag: 0 means the bundled data
                                    // has not been imported yet, and 1 means it has.
                                    if (default_map == 0) {
                                        // This throws if the map copy failed, jumping to the catch
                                        // before the flag is set, so the next call tries the
                                        // import again.
                                        extractRawFiles(context);
                                        homeActivity.runOnUiThread(new MapAvailableToast(context));
                                        SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(context.getFilesDir() + "POI.db", null);
                                        final String sql = "Select* from POI";
                                        Cursor cursor = myDB.rawQuery(sql, null);
                                        PoiDatabaseHelper poiDatabaseHelper = new PoiDatabaseHelper(context);
                                        // An empty POI table makes moveToFirst return false, so
                                        // nothing is inserted, but the flag below is still set to
                                        // 1.
                                        if (cursor.moveToFirst()) {
                                            while (!cursor.isAfterLast()) {

                                                // insertPoi gets one call per row; for example, 300
                                                // rows give 300 calls on each import. A column
                                                // missing from the bundled table makes
                                                // getColumnIndex return -1 and getString throw,
                                                // which stops the import before the flag is set.
                                                poiDatabaseHelper.insertPoi(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("category")), cursor.getString(cursor.getColumnIndex("latitude")), cursor.getString(cursor.getColumnIndex("longitude")), cursor.getString(cursor.getColumnIndex("hashed_name")), cursor.getString(cursor.getColumnIndex("hashed_category")));
                                                Log.w("_DEBUG_ adddata", "adding");
                                                cursor.moveToNext();
                                            }
                                        }
                                        cursor.close();
                                        myDB.close();
                                        editor.putInt("default_map", 1);
                                        editor.apply();
                                    }
                                } else {
                                    // Any other city resets the flag, so coming back to Edmonton
                                    // later repeats the import and calls insertPoi for every row
                                    // again.
                                    editor.putInt("default_map", 0);
                                    editor.apply();
                                    checkOfflineMap(context, city);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Log.w("_DEBUG_ error", "location is not fetched");
                    }
                }
            });
        } else {
            // The toast goes through homeActivity's UI thread because this branch can run on the
            // worker thread started in onViewCreated.
            homeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Location is not enabled, App will not be able to function without it!", Toast.LENGTH_LONG).show();
                }
            });

            try{
                SettingsFragment.progressDialog.dismiss();
            }catch (Exception ignored){ }
        }
    }

    /**
     * Asks the server, through an AvailabilityRequest, whether an offline map exists for the city,
     * unless offline_pref is 0. The flag defaults to 1. The prompt's Yes and Never Ask buttons set
     * it to 0 through the editor passed to the response listener, so the question stops after
     * either answer. Each call builds a new Volley queue.
     */
    public static void checkOfflineMap(Context context, String city) {
        SharedPreferences sharedPref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        int offline_pref = sharedPref.getInt("offline_pref", 1);
        if (offline_pref == 1) {
            Log.w("_DEBUG_ LocationUpdSync", "starting offline avail check");
            RequestQueue queue = Volley.newRequestQueue(context);
            AvailabilityResponseListener listener = new AvailabilityResponseListener(context, editor);
            AvailabilityErrorListener error = new AvailabilityErrorListener();
            AvailabilityRequest availabilityRequest = new AvailabilityRequest(error, listener, city);
            queue.add(availabilityRequest);
        }
    }

    /**
     * Shows page 1 of HomeActivity's pager and turns off swiping, then posts the marker placement
     * to the main looper. hostActivity must be a HomeActivity already set by onViewCreated. The
     * posted body ignores any exception, and nothing in this method turns swiping back on.
     */
    public static void centerOnPoint(final Double latitude, final Double longitude) {
        //android adapter swipe
        HomeActivity homeActivity = (HomeActivity) hostActivity;
        homeActivity.viewPager.setCurrentItem(1);
        homeActivity.viewPager.setUserInputEnabled(false);

        Handler handle = new Handler(Looper.getMainLooper());
        handle.post(new Runnable() {
            public void run() {
                try {
                    mapView.getOverlays().clear();
                    GeoPoint pointSub = new GeoPoint(latitude, longitude);
                    Marker mark = new Marker(mapView);
                    mark.setPosition(pointSub);
                    mark.setAnchor(0.5f, 1f);
                    mapView.getOverlays().add(mark);
                    IMapController mapController = mapView.getController();
                    mapController.setZoom(18.0);
                    mapController.setCenter(pointSub);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Writes the message to the status line on the host activity's UI thread, so it may be called
     * from any thread once onViewCreated has set hostActivity. When statusView is null, or setting
     * the text throws, the message is dropped and a LocationService run is queued with the map
     * view's context instead.
     */
    public static void setStatus(final String message) {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (statusView == null) {
                        //start the background service
                        OneTimeWorkRequest mywork =
                                new OneTimeWorkRequest.Builder(LocationService.class).build();
                        WorkManager.getInstance(mapView.getContext()).enqueue(mywork);
                    } else {
                        statusView.setText(message);
                    }


                } catch (Exception ex) {
                    //start the background service
                    Log.d("abcd", ex.getMessage());
                    OneTimeWorkRequest mywork =
                            new OneTimeWorkRequest.Builder(LocationService.class).build();
                    WorkManager.getInstance(mapView.getContext()).enqueue(mywork);
                }
            }
        });

    }
}
