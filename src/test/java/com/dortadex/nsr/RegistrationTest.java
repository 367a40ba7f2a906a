/*
 * Checks the first-start path: registering adds exactly one device on the test server, leaves
 * night mode off, stores the returned uuid as the first uid row of UserDetails, sets the cafe stay
 * threshold to 20 and leaves a latest dialog in place.
 */
package com.dortadex.nsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import androidx.appcompat.app.AppCompatDelegate;

import app.database.UserDataHelper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTestSupport {

    @Test
    public void firstStartRegistersAndAsksForLocation() {
        // Counting before registering makes the check relative, so it holds whatever device count
        // the server starts from.
        int before = server.getDeviceCount();
        String uuid = register(app);
        assertEquals(before + 1, server.getDeviceCount());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        UserDataHelper db = new UserDataHelper(app);
        try (Cursor c = db.getReadableDatabase().rawQuery("select uid from UserDetails", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(uuid, c.getString(0));
        }
        assertEquals(20, db.getTresholdStayTime("cafe"));
        assertNotNull(ShadowAlertDialog.getLatestDialog());
    }
}
