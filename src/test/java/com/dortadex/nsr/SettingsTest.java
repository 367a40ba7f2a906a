/*
 * Robolectric tests for the settings page hosted by HomeActivity. openSettings builds HomeActivity
 * with LogActivity.navigationFlag set to 1, checks that the pager lands on index 2, and returns
 * the SettingsFragment, keeping the activity and its controller in fields for later intent and
 * lifecycle checks. Tests then call preference listeners directly and check summaries, started
 * intents, dialogs, saved preferences, the test server, local databases and the period stored for
 * the synchronizer_service work. Each openSettings call replaces both fields, so
 * clickAndGetStarted always reads intents from the latest HomeActivity.
 */
package com.dortadex.nsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import app.database.PoiDatabaseHelper;
import app.database.UserDataHelper;
import app.history.SettingsFragment;

import com.dortadex.nsr.Activities.HomeActivity;
import com.dortadex.nsr.Activities.LogActivity;
import com.dortadex.nsr.Activities.LogHistoryActivity;
import com.dortadex.nsr.Activities.Recommendations_Activity;
import com.dortadex.nsr.Activities.privacy_policy;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.offlinemap.DeviceUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    /**
     * Set by openSettings, which must run before clickAndGetStarted or any lifecycle step uses
     * these fields.
     */
    private HomeActivity home;
    private ActivityController<HomeActivity> controller;

    private SettingsFragment openSettings() {
        LogActivity.navigationFlag = 1;
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // With flag 1 the pager must open on index 2, the settings page.
        assertEquals(2, home.viewPager.getCurrentItem());
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof SettingsFragment) return (SettingsFragment) f;
        throw new AssertionError("no SettingsFragment");
    }

    private Intent clickAndGetStarted(SettingsFragment s, String key) {
        // The listener must report the click as handled by returning true; the intent it started
        // is then taken from the activity's started list.
        assertTrue(s.findPreference(key).getOnPreferenceClickListener().onPreferenceClick(s.findPreference(key)));
        return shadowOf(home).getNextStartedActivity();
    }

    private static String component(Intent i) {
        return i.getComponent().getClassName();
    }

    @Test
    public void settingsSummariesLinksAndRateUs() throws Exception {
        // The uuid saved here is what the UUID preference summary must show.
        app.getSharedPreferences("preferences", 0).edit().putString("uuid", "my-uuid").commit();
        PoiDatabaseHelper pois = new PoiDatabaseHelper(app);
        for (int i = 0; i < 3; i++) pois.insertPoi("p" + i, "cafe", "53.5" + i, "-113.4", "h" + i, "hc");
        // Threads named Timer- are listed before and after opening, so exactly one new timer is
        // identified and can later be joined to show it ends with the screen.
        Set<Thread> earlier = timerThreads();
        SettingsFragment s = openSettings();
        Set<Thread> timers = timerThreads();
        timers.removeAll(earlier);
        assertEquals(1, timers.size());
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals("Version:" + info.versionName + "." + info.versionCode, s.findPreference("version").getSummary());
        assertEquals("my-uuid", s.findPreference("UUID").getSummary());
        assertEquals("3", s.findPreference("poi_count").getSummary());
        pois.insertPoi("p3", "cafe", "53.53", "-113.4", "h3", "hc");
        // With lifecycleState at 1 the poll leaves the summary at 3 even though a fourth POI now
        // exists; at 0 the same poll refreshes it to 4.
        s.lifecycleState = 1;
        s.pollTask.run();
        assertEquals("3", s.findPreference("poi_count").getSummary());
        s.lifecycleState = 0;
        s.pollTask.run();
        assertEquals("4", s.findPreference("poi_count").getSummary());
        // offline_maps must be hidden in this setup.
        assertFalse(s.findPreference("offline_maps").isVisible());

        assertEquals(Recommendations_Activity.class.getName(), component(clickAndGetStarted(s, "show_recommendations")));
        assertEquals(LogHistoryActivity.class.getName(), component(clickAndGetStarted(s, "show_history")));
        assertEquals(LogActivity.class.getName(), component(clickAndGetStarted(s, "show_logs")));
        assertEquals(privacy_policy.class.getName(), component(clickAndGetStarted(s, "show_privacy")));
        // rate_us first targets the store app's details URI for this package.
        assertEquals(Uri.parse("market://details?id=com.dortadex.nsr"), clickAndGetStarted(s, "rate_us").getData());

        // no market app: the web store page opens instead
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.dortadex.nsr");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        // Only the web URI resolves to an activity, and with checkActivities on, a start that
        // nothing resolves fails, so rate_us must fall back to the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(app).checkActivities(true);
        try {
            assertEquals(web, clickAndGetStarted(s, "rate_us").getData());
        } finally {
            // Reset in finally so a failed assert does not leave activity checks on.
            shadowOf(app).checkActivities(false);
        }

        // The count's poll ends with the screen.
        controller.pause().stop().destroy();
        // Each join is capped at 5 seconds so the test cannot hang if a timer outlives the
        // destroyed screen.
        for (Thread t : timers) {
            t.join(5000);
            assertFalse(t.isAlive());
        }
    }

    private static Set<Thread> timerThreads() {
        Set<Thread> out = new HashSet<>();
        // java.util.Timer gives its threads default names starting with Timer-, which is how the
        // poll timer is found.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Timer-")) out.add(t);
        return out;
    }

    @Test
    public void darkModeSwitchShowsDialogSetsAndSavesNightMode() {
        SettingsFragment s = openSettings();
        SwitchPreference dark = s.findPreference("switch_dark");
        // The switch starts checked; turning it off shows a dialog, sets night mode to no and
        // saves false under dark_mode_preference.
        assertTrue(dark.isChecked());
        assertTrue(dark.getOnPreferenceChangeListener().onPreferenceChange(dark, false));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(prefs.getBoolean("dark_mode_preference", true));
        // Turning it back on sets night mode to yes and saves true.
        assertTrue(dark.getOnPreferenceChangeListener().onPreferenceChange(dark, true));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(prefs.getBoolean("dark_mode_preference", false));
    }

    @Test
    public void wipeUserDataDeletesOnServerAndLocally() throws Exception {
        // register returns the uuid; the signature stored during registration feeds the upload
        // hash.
        String uuid = register(app), sig = app.getSharedPreferences("preferences", 0).getString("signature", null);
        String n = DeviceUtils.sha1("Library"), c = DeviceUtils.sha1("library");
        // The hash is sha1 of the uuid, the hashed name, the hashed category and the signature
        // joined in that order; one server visit must exist before the wipe.
        PoiDatabaseHelper.uploadPoi(app, uuid, DeviceUtils.sha1(uuid + n + c + sig), n, c, "1700000000000");
        waitFor("upload", () -> server.getVisits(uuid).size() == 1);
        // A local visit row as well, so the wipe can be checked on both the server and the device.
        new UserDataHelper(app).recordPoiVisit(app, 1, "Library", "library", "20240101_100000", "20240101_110000");

        SettingsFragment s = openSettings();
        s.findPreference("delete_data").performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming must empty the server visits for this uuid and local POIHistory, then show
        // the wiped toast.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("delete_user_data.php", () -> server.getVisits(uuid).isEmpty());
        try (Cursor cur = new UserDataHelper(app).getReadableDatabase().rawQuery("select * from POIHistory", null)) {
            assertEquals(0, cur.getCount());
        }
        assertEquals("User-Data Wiped!", ShadowToast.getTextOfLatestToast());
    }

    /** Period of the live work queued under the unique name, read from WorkManager's own store. */
    private long period(String name) throws Exception {
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        // The DAO is queried on a fresh thread through FutureTask because Room rejects database
        // access on the main thread; the 10 second cap prevents a hang.
        FutureTask<Long> task = new FutureTask<>(() -> {
            // Only an unfinished spec counts, so cancelled or finished work under the same name is
            // skipped; -1 means no live work.
            for (WorkSpec.IdAndState s : wm.getWorkDatabase().workSpecDao().getWorkSpecIdAndStatesForName(name))
                if (!s.state.isFinished()) return wm.getWorkDatabase().workSpecDao().getWorkSpec(s.id).intervalDuration;
            return -1L;
        });
        new Thread(task).start();
        return task.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void frequencyRadiusAndLocationSwitchRules() throws Exception {
        SettingsFragment s = openSettings();
        Preference freq = s.findPreference("frequency");
        Preference.OnPreferenceChangeListener fl = freq.getOnPreferenceChangeListener();
        // Frequency choices 0 to 4 map to 15 minutes, 1 hour, 12 hours, 1 day and 7 days.
        long[] minutes = {15, 60, 12 * 60, 24 * 60, 7 * 24 * 60};
        for (int i = 0; i < 5; i++) {
            assertTrue(fl.onPreferenceChange(freq, String.valueOf(i)));
            assertEquals(TimeUnit.MINUTES.toMillis(minutes[i]), period("synchronizer_service"));
        }
        // Index 5, past the listed choices, is still accepted, and the period ends up at 7 days.
        assertTrue(fl.onPreferenceChange(freq, "5"));
        assertEquals(TimeUnit.DAYS.toMillis(7), period("synchronizer_service"));
        try {
            // A non-numeric value makes the listener throw NumberFormatException.
            fl.onPreferenceChange(freq, "x");
            throw new AssertionError("accepted a non-numeric frequency");
        } catch (NumberFormatException expected) {
        }

        Preference radius = s.findPreference("radius");
        Preference.OnPreferenceChangeListener rl = radius.getOnPreferenceChangeListener();
        SharedPreferences prefs = app.getSharedPreferences("preferences", 0);
        // A radius below 10 is refused and not saved, 10 is saved as an int, and a non-numeric
        // value returns true but leaves the stored 10 as is.
        assertFalse(rl.onPreferenceChange(radius, 9));
        assertFalse(prefs.contains("radius"));
        assertTrue(rl.onPreferenceChange(radius, 10));
        assertEquals(10, prefs.getInt("radius", 0));
        assertTrue(rl.onPreferenceChange(radius, "x"));
        assertEquals(10, prefs.getInt("radius", 0));

        SwitchPreference sw = s.findPreference("switch");
        Preference.OnPreferenceChangeListener ll = sw.getOnPreferenceChangeListener();
        // battery optimisation on: refused, dialog whose OK opens the app's settings page
        assertFalse(ll.onPreferenceChange(sw, true));
        AlertDialog battery = (AlertDialog) ShadowDialog.getLatestDialog();
        battery.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the button, so the settings intent has
        // been started before it is read.
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The details page targets this app's package URI.
        assertEquals(Uri.parse("package:com.dortadex.nsr"), settings.getData());

        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Battery optimisation is ignored for the app from here on, so the next refusal must come
        // from the missing location permission.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // no location permission: refused, permission asked
        assertFalse(ll.onPreferenceChange(sw, true));
        // The first requested permission name must contain LOCATION.
        assertTrue(shadowOf(home).getLastRequestedPermission().requestedPermissions[0].contains("LOCATION"));

        grantLocation();
        // no background location: refused, dialog whose OK asks for it (101)
        assertFalse(ll.onPreferenceChange(sw, true));
        AlertDialog bg = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog text must mention the All the time option.
        assertTrue(((android.widget.TextView) bg.findViewById(android.R.id.message)).getText().toString().contains("All the time"));
        bg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(101, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // With battery and both location permissions in place, turning on succeeds and
        // lifecycleState becomes 1.
        assertTrue(ll.onPreferenceChange(sw, true));
        assertEquals(1, s.lifecycleState);

        // turning off cancels all work
        sw.setChecked(true);
        assertTrue(ll.onPreferenceChange(sw, false));
        assertEquals(0, s.lifecycleState);
        WorkManager wm = WorkManager.getInstance(app);
        // Captured before the wait and checked non-empty at the end, which proves there was work
        // to cancel.
        List<WorkInfo> infos = wm.getWorkInfosForUniqueWork("synchronizer_service").get();
        waitFor("cancelAllWork", () -> {
            try {
                // Every work info under the name must reach CANCELLED; any exception from get
                // becomes an assertion failure.
                return wm.getWorkInfosForUniqueWork("synchronizer_service").get().stream().allMatch(w -> w.getState() == WorkInfo.State.CANCELLED);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertFalse(infos.isEmpty());
    }
}
