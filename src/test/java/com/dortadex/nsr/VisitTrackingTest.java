package com.dortadex.nsr;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AlertDialog;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.database.PoiDatabaseHelper;
import app.database.UserDataHelper;
import app.history.HistoryFragment;
import app.history.MapFragment;
import app.offlinemap.DeviceUtils;

import com.dortadex.nsr.Activities.HomeActivity;
import com.dortadex.nsr.Services.LocationService;
import com.dortadex.nsr.Services.SynchronizerService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisitTrackingTest extends AppTestSupport {
    static final String LIBRARY = "Stanley A. Milner Library", HALL = "Edmonton City Hall";
    static final double HALL_LAT = 53.5444, HALL_LNG = -113.4904;

    static String ago(long seconds) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis() - seconds * 1000));
    }

    private void addPois() {
        PoiDatabaseHelper poi = new PoiDatabaseHelper(app);
        poi.insertPoi(LIBRARY, "library", "53.5429", "-113.4893", "549d9082caaab89d364c575bb6075b57f9c9ae48", DeviceUtils.sha1("library"));
        poi.insertPoi(HALL, "townhall", "53.5444", "-113.4904", DeviceUtils.sha1(HALL), DeviceUtils.sha1("townhall"));
    }

    /** Rows of a history table as "Name|StayTime|Exit|ExitT", oldest first. */
    private List<String> rows(String table) {
        List<String> out = new ArrayList<>();
        try (Cursor c = new UserDataHelper(app).getReadableDatabase()
                .rawQuery("select Name, StayTime, Exit, ExitT from " + table, null)) {
            while (c.moveToNext()) out.add(c.getString(0) + "|" + c.getInt(1) + "|" + c.getInt(2) + "|" + c.getString(3));
        }
        return out;
    }

    private static WorkInfo.State run(Class<? extends androidx.work.ListenableWorker> worker) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).build();
        WorkManager wm = WorkManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        wm.enqueue(request);
        WorkInfo[] info = new WorkInfo[1];
        waitFor(worker.getSimpleName(), () -> {
            try {
                info[0] = wm.getWorkInfoById(request.getId()).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return info[0] != null && info[0].getState().isFinished();
        });
        return info[0].getState();
    }

    /** The registered device with both POIs and the home screen open, its tracking queued; returns the uuid. */
    private String openHome() {
        grantLocation();
        String uuid = register(app);
        addPois();
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor("first LocationService run", () -> !MapTest.uniqueWork("location_service").isEmpty());
        return uuid;
    }

    /** Runs LocationService at the given place, then the main looper, where it records the visit. */
    private void track(double lat, double lng) {
        setLocation(lat, lng);
        assertEquals(WorkInfo.State.SUCCEEDED, run(LocationService.class));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void locationServiceRecordsVisitShowsFixAndRequeues() throws Exception {
        String uuid = openHome();
        new UserDataHelper(app).addRecommendationHistory(LIBRARY, "library", ago(3600), 1);
        track(LAT, LNG);

        assertEquals(1, rows("POIHistory").size());
        assertTrue(rows("POIHistory").get(0).startsWith(LIBRARY + "|0|0|"));
        assertEquals("Latitude: " + LAT + " Longitude: " + LNG, MapFragment.statusView.getText().toString());
        Marker pin = MapTest.pin(MapFragment.mapView);
        assertNotNull(pin);
        assertEquals(LAT, pin.getPosition().getLatitude(), 1e-9);
        waitFor("recommended visit report", () -> server.getActivities(uuid).size() == 1);
        assertEquals("549d9082caaab89d364c575bb6075b57f9c9ae48", server.getActivities(uuid).get(0).get("recommended_poi_id"));

        // A second run extends the visit to 30 minutes and rebuilds the History page on the home
        // screen, so a row's exclude dialog opens there.
        String start = ago(1800);
        new UserDataHelper(app).getWritableDatabase().execSQL("update POIHistory set DateTime = ?, ExitT = ?", new Object[]{start, ago(300)});
        track(LAT, LNG);
        HistoryPageTest.upload(app, LIBRARY, "library", start);
        waitFor("visit upload", () -> server.getVisits(uuid).size() == 1);
        HistoryPageTest.longPressChoose(row(HistoryFragment.historyRecycler, 0), AlertDialog.BUTTON_POSITIVE);
        waitFor("deletePOI.php", () -> server.getVisits(uuid).isEmpty());

        List<WorkInfo> next = MapTest.uniqueWork("location_service");
        WorkInfo queued = null;
        for (WorkInfo w : next) if (w.getState() == WorkInfo.State.ENQUEUED) queued = w;
        assertNotNull(queued);
        assertTrue(queued.getTags().contains(LocationService.class.getName()));
        String id = queued.getId().toString();
        assertEquals(TimeUnit.MINUTES.toMillis(5), (long) Executors.newSingleThreadExecutor().submit(() ->
                WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(id).initialDelay).get());
    }

    @Test
    public void visitAfterAnEarlierOneIsExcludedIsRecordedAndExtended() {
        openHome();
        // Half-hour visits to the library (id 1), then the hall (id 2); the library one is excluded.
        track(LAT, LNG);
        new UserDataHelper(app).getWritableDatabase().execSQL("update POIHistory set DateTime = ?, StayTime = 30", new Object[]{ago(3600)});
        track(HALL_LAT, HALL_LNG);
        new UserDataHelper(app).getWritableDatabase().execSQL("update POIHistory set StayTime = 30 where Name = ?", new Object[]{HALL});
        HistoryPageTest.longPressChoose(row(HistoryFragment.historyRecycler, 0), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, rows("POIHistory").size());

        track(LAT, LNG);
        new UserDataHelper(app).getWritableDatabase().execSQL("update POIHistory set DateTime = ?, ExitT = ? where Name = ?", new Object[]{ago(1800), ago(300), LIBRARY});
        track(LAT, LNG);
        List<String> rows = rows("POIHistory");
        assertEquals(2, rows.size());
        assertTrue(rows.get(1).startsWith(LIBRARY + "|30|0|"));
    }

    @Test
    public void synchronizerUploadsLongVisitsOnly() {
        String uuid = register(app);
        assertEquals(WorkInfo.State.SUCCEEDED, run(SynchronizerService.class));
        UserDataHelper user = new UserDataHelper(app);
        String start = ago(3600);
        user.recordPoiVisit(app, 1, LIBRARY, "library", start, ago(60));
        user.recordPoiVisit(app, 2, HALL, "townhall", ago(900), ago(60));
        user.getWritableDatabase().execSQL("update POIHistory set StayTime = case ID when 1 then 60 else 15 end");
        assertEquals(WorkInfo.State.SUCCEEDED, run(SynchronizerService.class));
        waitFor("upload", () -> !server.getVisits(uuid).isEmpty());
        shadowOf(getMainLooper()).idle();
        List<Map<String, String>> visits = server.getVisits(uuid);
        assertEquals(1, visits.size());
        assertEquals(DeviceUtils.sha1(LIBRARY), visits.get(0).get("POI_name"));
        assertEquals(DeviceUtils.sha1("library"), visits.get(0).get("POI_Category"));
    }

    @Test
    public void visitsStartExtendAndCloseByCategoryThreshold() {
        // An older POIHistory, which has ExitT but not IsRecommended, gains the column at the first visit.
        olderUserData("CREATE TABLE POIHistory (ID INTEGER PRIMARY KEY, Name TEXT, Category TEXT, DateTime TEXT, StayTime INTEGER, ExitT TEXT, Exit INTEGER)");
        String uuid = register(app);
        addPois();
        SQLiteDatabase user = new UserDataHelper(app).getWritableDatabase();
        user.execSQL("update category_csv set treshold_staytime = 45 where category = 'townhall'");
        PoiDatabaseHelper poi = new PoiDatabaseHelper(app);

        poi.updateVisitHistory(LAT - 0.006, LNG, app);
        assertEquals(1, rows("POIHistory").size());
        assertTrue(rows("POIHistory").get(0).startsWith(LIBRARY + "|0|0|"));

        user = new UserDataHelper(app).getWritableDatabase();
        user.execSQL("update POIHistory set DateTime = ?, ExitT = ?", new Object[]{ago(1800), ago(300)});
        poi.updateVisitHistory(LAT, LNG, app);
        assertEquals(1, rows("POIHistory").size());
        assertTrue(rows("POIHistory").get(0).startsWith(LIBRARY + "|30|0|"));

        // Library (30 min > its 20) closes and is uploaded; the hall visit starts.
        poi.updateVisitHistory(HALL_LAT, HALL_LNG, app);
        waitFor("addPOI upload", () -> server.getVisits(uuid).size() == 1);
        assertEquals(DeviceUtils.sha1(LIBRARY), server.getVisits(uuid).get(0).get("POI_name"));
        assertEquals(2, rows("POIHistory").size());
        assertTrue(rows("POIHistory").get(1).startsWith(HALL + "|0|0|"));

        // The hall (30 min < its 45) is dropped when the library visit starts again.
        user = new UserDataHelper(app).getWritableDatabase();
        user.execSQL("update POIHistory set StayTime = 30 where Name = ?", new Object[]{HALL});
        poi.updateVisitHistory(LAT, LNG, app);
        List<String> names = new ArrayList<>();
        for (String r : rows("POIHistory")) names.add(r.split("\\|")[0]);
        assertEquals(List.of(LIBRARY, LIBRARY), names);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, server.getVisits(uuid).size());
    }

    @Test
    public void updatePoiExitClosesAfter61WholeMinutes() throws Exception {
        UserDataHelper user = new UserDataHelper(app);
        String oldStart = ago(7200), oldExit = ago(62 * 60 + 5);
        String start = ago(45 * 60 + 10), exit = ago(61 * 60 + 30);
        user.recordPoiVisit(app, 1, LIBRARY, "library", oldStart, oldExit);
        user.recordPoiVisit(app, 2, HALL, "townhall", start, exit);

        user.updatePoiExit(LIBRARY, "library", oldStart, oldExit);
        user.updatePoiExit(HALL, "townhall", start, exit);
        for (String table : new String[]{"POIHistory", "POIHistoryall"}) {
            List<String> rows = rows(table);
            assertEquals(LIBRARY + "|0|1|" + oldExit, rows.get(0));
            String[] hall = rows.get(1).split("\\|");
            assertEquals("45", hall[1]);
            assertEquals("0", hall[2]);
            assertTrue(hall[3].compareTo(ago(5)) >= 0);
        }
    }
}
