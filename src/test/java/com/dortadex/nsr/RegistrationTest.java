package com.dortadex.nsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import app.database.UserDataHelper;

import com.dortadex.nsr.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTestSupport {

    @Test
    public void firstStartRegistersAndAsksForLocation() {
        // A stored "light" choice: dark mode (the default) would recreate the activity, and each
        // onCreate registers again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dark_mode_preference", false).commit();
        int before = server.getDeviceCount();
        Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences prefs = app.getSharedPreferences("preferences", 0);
        waitFor("registration", () -> prefs.getString("uuid", null) != null);
        assertEquals(before + 1, server.getDeviceCount());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        UserDataHelper db = new UserDataHelper(app);
        try (Cursor c = db.getReadableDatabase().rawQuery("select uid from UserDetails", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(prefs.getString("uuid", null), c.getString(0));
        }
        assertEquals(20, db.getTresholdStayTime("cafe"));
        assertNotNull(ShadowAlertDialog.getLatestDialog());
    }
}
