package com.dortadex.nsr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import org.robolectric.RuntimeEnvironment;

import app.history.MapFragment;

import com.dortadex.nsr.Activities.LogActivity;
import com.dortadex.nsr.Activities.MainActivity;
import com.dortadex.nsr.stubs.ServerReplacement;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * What the host does for the app here: the server replacement on 127.0.0.1 at the port of
 * R.string.SERVER_URL (one per test JVM), WorkManager started through its startup provider as on a
 * phone, and a device location.
 * All tests share one Robolectric configuration, so they share one sandbox and one server.
 */
public abstract class AppTestSupport {
    /** Edmonton, near the Stanley A. Milner Library of the bundled POI database. */
    public static final double LAT = 53.5429, LNG = -113.4893;

    protected static ServerReplacement server;
    protected Application app;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        if (server == null) server = ServerReplacement.start(Uri.parse(app.getString(R.string.SERVER_URL)).getPort());
        Robolectric.setupContentProvider(InitializationProvider.class, "com.dortadex.nsr.androidx-startup");
    }

    @After
    public void resetStatics() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        LogActivity.navigationFlag = 0;
        MapFragment.homeActivity = null;
        MapFragment.hostActivity = null;
        // Statics outlive a test in the shared sandbox, as they would not outlive the app's process.
        clear("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", "sDefaultInstance");
        clear("androidx.startup.AppInitializer", "sInstance");
    }

    private static void clear(String className, String... fields) {
        try {
            Class<?> c = Class.forName(className);
            for (String name : fields) {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot reset " + className, e);
        }
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    protected void setLocation(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** Registers the device through MainActivity's own flow; returns its uuid. */
    public static String register(Application app) {
        // A stored "light" choice: dark mode (the default) recreates MainActivity, which registers again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dark_mode_preference", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences prefs = app.getSharedPreferences("preferences", 0);
        waitFor("registration", () -> prefs.getString("uuid", null) != null);
        return prefs.getString("uuid", null);
    }

    /** Lays down UserData.db as an older version of the app left it, before the app opens it. */
    protected void olderUserData(String... sql) {
        java.io.File file = app.getDatabasePath("UserData.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String s : sql) db.execSQL(s);
        db.close();
    }

    /** Submits a rating as an unregistered device, which the server refuses, and waits for the failure toast. */
    protected void rateRefused(Runnable submit) {
        SharedPreferences prefs = app.getSharedPreferences("preferences", 0);
        String uuid = prefs.getString("uuid", null);
        prefs.edit().putString("uuid", "unregistered").commit();
        submit.run();
        waitFor("refused rating", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("failed to send rating"));
        prefs.edit().putString("uuid", uuid).commit();
    }

    /** Lays the list out and returns the holder of one row. */
    public static RecyclerView.ViewHolder row(RecyclerView rv, int pos) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 5000);
        return rv.findViewHolderForAdapterPosition(pos);
    }

    /** Runs the main looper until the condition holds (Volley answers arrive there); 15 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
