/*
 * Tests MapFragment inside HomeActivity, using Robolectric shadows for connectivity, location,
 * dialogs and toasts. The first test covers the offline dialog and its retry button, and the
 * recentre button moving the pin, zoom and centre while LocationService reports a fix. The second
 * test covers loadCityData: it imports the bundled Edmonton data and map once; elsewhere it offers
 * an offline map download with No and Never Ask choices; it reports when no map exists for a
 * place, and it reports a download that cannot be written.
 */
package com.dortadex.nsr;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.database.PoiDatabaseHelper;
import app.history.MapFragment;

import com.dortadex.nsr.Activities.HomeActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTestSupport {

    /** The pin MapFragment's runnables put on the map, or null. */
    static Marker pin(MapView map) {
        // Returns the first Marker among the overlays, whatever its position in the list.
        for (Overlay o : map.getOverlays()) if (o instanceof Marker) return (Marker) o;
        return null;
    }

    @Test
    public void mapOfflineDialogAndRecentre() {
        grantLocation();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app is expected to show the offline dialog checked below.
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, home.viewPager.getCurrentItem());
        MapView map = MapFragment.mapView;
        // The map view's context is expected to be the activity itself.
        assertSame(home, map.getContext());
        // ping reaches server.example, so only the online Mapnik layer is added.
        assertEquals(1, map.getOverlays().size());
        assertEquals(0, ((TilesOverlay) map.getOverlays().get(0)).getLoadingBackgroundColor());

        Dialog offline = ShadowDialog.getLatestDialog();
        Button retry = offline.findViewById(R.id.try_again_2);
        assertNotNull(retry);
        // Pressed while still offline, retry only shows a toast; once a connected network is set
        // (below), the same button must finish the activity and start a new HomeActivity.
        retry.performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());

        // The fragment's own LocationService run (no fix yet) has queued the next one.
        waitFor("first LocationService run", () -> MapFragment.statusView != null
                && !uniqueWork("location_service").isEmpty());
        assertNotNull(MapFragment.statusView);
        // The location is set only now, so the fix the recentre button reads is this one.
        setLocation(LAT, LNG);
        home.findViewById(R.id.recenter).performClick();
        // Waits for both the pin and a status line beginning with the latitude, which
        // LocationService writes once it has a fix.
        waitFor("recentred pin and a LocationService fix", () -> pin(map) != null
                && MapFragment.statusView.getText().toString().startsWith("Latitude: " + LAT));
        assertEquals(LAT, pin(map).getPosition().getLatitude(), 1e-9);
        assertEquals(LNG, pin(map).getPosition().getLongitude(), 1e-9);
        // Recentring is expected to zoom to 18. The centre is checked with a looser tolerance than
        // the pin.
        assertEquals(18.0, map.getZoomLevelDouble(), 1e-9);
        assertEquals(LAT, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(LNG, map.getMapCenter().getLongitude(), 1e-4);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        retry.performClick();
        assertTrue(home.isFinishing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cityDataEdmontonOnceElsewhereOfflineMapOffer() throws Exception {
        grantLocation();
        setLocation(LAT, LNG);
        SharedPreferences prefs = app.getSharedPreferences("preferences", 0);
        File map = new File(app.getFilesDir(), "osmdroid/map.sqlite");
        // Deleted first so that the file's appearance marks the first import attempt.
        File poiDb = new File(app.getFilesDir().getPath() + "POI.db");
        poiDb.delete();
        // The map page starts the import itself. A map copy that fails (a folder in the map file's
        // place) leaves the import to a later run.
        assertTrue(map.mkdirs());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor("first import try", poiDb::exists);
        shadowOf(getMainLooper()).idle();
        // The failed attempt leaves default_map at 0 and imports no POIs.
        assertEquals(0, prefs.getInt("default_map", 0));
        assertEquals(0, new PoiDatabaseHelper(app).getPoiCount());
        assertTrue(map.delete());
        // With the folder removed, loadCityData imports again: default_map becomes 1, POI.db holds
        // 9 POIs, and the map file equals the bundled R.raw.map byte for byte.
        MapFragment.loadCityData(home);
        waitFor("Edmonton import", () -> prefs.getInt("default_map", 0) == 1);
        assertEquals(9, new PoiDatabaseHelper(app).getPoiCount());
        assertArrayEquals(raw(R.raw.map), Files.readAllBytes(map.toPath()));
        assertEquals("Edmonton Map available in the device", ShadowToast.getTextOfLatestToast());
        assertTrue(map.delete());
        // default_map is already 1, so this call must not copy the map again.
        MapFragment.loadCityData(home);
        shadowOf(getMainLooper()).idle();
        assertFalse(map.exists());

        // Away from Edmonton an offline map is offered. default_map is expected to read 0
        // afterwards, and the 1 used as the read default shows it was stored as 0.
        setLocation(51.0447, -114.0719);
        AlertDialog prompt = prompt(null, home);
        assertEquals(0, prefs.getInt("default_map", 1));
        assertEquals("No", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Never Ask", prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // Never Ask stores offline_pref as 0. After that, loadCityData shows no new dialog, so the
        // latest dialog is still this prompt.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, prefs.getInt("offline_pref", 1));
        MapFragment.loadCityData(home);
        shadowOf(getMainLooper()).idle();
        assertSame(prompt, ShadowDialog.getLatestDialog());

        prefs.edit().putInt("offline_pref", 1).commit();
        // A place with no offline map: with offline_pref back at 1, loadCityData is expected to
        // report that no map is available.
        setLocation(52.2690, -113.8116);
        MapFragment.loadCityData(home);
        shadowOf(getMainLooper()).idle();
        waitFor("not-available toast", () -> "Offline Map not available".equals(ShadowToast.getTextOfLatestToast()));
        setLocation(51.0447, -114.0719);
        // A download that cannot be written is reported.
        assertTrue(map.mkdirs());
        // The folder in the map file's place makes the download fail to write, and the failure is
        // reported by toast.
        prompt = prompt(prompt, home);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("download failure toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Map download failed"));
        assertTrue(map.delete());
        // offline_pref is set back to 1 so the prompt shows again. After the successful download
        // below it is expected to read 0.
        prefs.edit().putInt("offline_pref", 1).commit();
        prompt = prompt(prompt, home);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected bytes are read from a path relative to the test's working directory.
        byte[] calgary = Files.readAllBytes(new File("stubs/maps/Calgary.sqlite").toPath());
        waitFor("Calgary map download", () -> {
            try {
                // A missing, folder-shaped or partly written file throws IOException here or does
                // not match; either way the wait goes on.
                return Arrays.equals(calgary, Files.readAllBytes(map.toPath()));
            } catch (IOException e) {
                return false;
            }
        });
        assertEquals(0, prefs.getInt("offline_pref", 1));
    }

    /**
     * The prompt can appear after background work, so this waits for a showing AlertDialog that
     * differs from the one passed in.
     */
    private static AlertDialog prompt(Dialog before, HomeActivity home) {
        MapFragment.loadCityData(home);
        waitFor("offline map prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private byte[] raw(int id) throws Exception {
        try (InputStream in = app.getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    static List<WorkInfo> uniqueWork(String name) {
        try {
            // Blocks on the returned future; any failure while getting it fails the test.
            return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
