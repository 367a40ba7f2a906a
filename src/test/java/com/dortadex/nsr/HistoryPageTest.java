/*
 * Tests the History page of HomeActivity. Static helpers seed UserData.db visits and
 * recommendations and POI.db entries, then home() opens the activity, and the tests read
 * HistoryFragment's and MapFragment's static fields to check the history and recommendation lists,
 * a row click that centres the map, rating dialogs sent to the server replacement, and the
 * long-press delete choices. Any test that uploads or rates must call register first, because
 * upload and the rating requests use the uuid and signature that registration stores.
 * RecommendationTest imports visit, poi, home, upload and count from here.
 */
package com.dortadex.nsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import android.widget.PopupMenu;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.HistoryAdapter;
import app.database.PoiDatabaseHelper;
import app.database.UserDataHelper;
import app.history.HistoryFragment;
import app.history.MapFragment;
import app.model.HistoryEntry;
import app.offlinemap.DeviceUtils;

import com.dortadex.nsr.Activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HistoryPageTest extends AppTestSupport {

    /**
     * Writes the same row into POIHistory and POIHistoryall. The delete test relies on this: after
     * a delete of all visits, the history list is empty but POIHistoryall still holds a row. Every
     * seeded visit gets Exit 1 and an ExitT equal to its entry time; StayTime is in minutes.
     */
    static void visit(android.app.Application app, int id, String name, String cat, String time, int stay) {
        SQLiteDatabase db = new UserDataHelper(app).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("ID", id);
        v.put("Name", name);
        v.put("Category", cat);
        v.put("DateTime", time);
        v.put("StayTime", stay);
        v.put("ExitT", time);
        v.put("Exit", 1);
        db.insert("POIHistory", null, v);
        db.insert("POIHistoryall", null, v);
    }

    /**
     * Stores a POI with its coordinates as strings and the sha1 of its name and category as ids.
     * upload and the rating checks use the same sha1 values, so a name must match character for
     * character to link a visit, a rating and a POI.
     */
    static void poi(android.app.Application app, String name, String cat, String lat, String lng) {
        new PoiDatabaseHelper(app).insertPoi(name, cat, lat, lng, DeviceUtils.sha1(name), DeviceUtils.sha1(cat));
    }

    /**
     * Idles the main looper after setup so that work the activity posts there has run before a
     * test reads HistoryFragment's static lists.
     */
    static HomeActivity home() {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void historyListsLongVisitsNewestFirstWithRecommendedInRed() {
        // Stays are 21, 20 and 135 minutes. Only Big Library and Old Cafe are expected in
        // historyItems: Short Stop, at 20 minutes, is left out even though it is the newest. The
        // remaining two come newest first, 20240102 before 20240101.
        visit(app, 1, "Old Cafe", "cafe", "20240101_100000", 21);
        visit(app, 2, "Short Stop", "cafe", "20240103_100000", 20);
        visit(app, 3, "Big Library", "library", "20240102_100000", 135);
        // Big Library is both visited and recommended, so it appears in the history list marked
        // "(recommended)" in red, and only Nice Park is left in the recommendation list (count 1).
        SQLiteDatabase db = new UserDataHelper(app).getWritableDatabase();
        for (String[] r : new String[][]{{"Big Library", "library"}, {"Nice Park", "park"}}) {
            ContentValues v = new ContentValues();
            v.put("name", r[0]);
            v.put("category", r[1]);
            db.insert("recommendation", null, v);
        }
        // Cafe stays must pass 21 minutes, so the Old Cafe row is listed but hidden.
        db.execSQL("insert into category_csv values('cafe', 21)");
        home();
        ArrayList<HistoryEntry> items = HistoryFragment.historyItems;
        assertEquals(2, items.size());
        assertEquals("Big Library", items.get(0).poiName);
        assertEquals("Old Cafe", items.get(1).poiName);
        HistoryAdapter.HistoryViewHolder h = (HistoryAdapter.HistoryViewHolder) row(HistoryFragment.historyRecycler, 0);
        assertEquals("Big Library(recommended)", h.poiView.getText().toString());
        assertEquals(Color.parseColor("#b20000"), h.poiView.getCurrentTextColor());
        // 135 minutes is shown as 2 hrs 15 mins (135 = 2 × 60 + 15).
        assertEquals("2 hrs 15 mins", h.stayTimeView.getText().toString());
        HistoryAdapter.HistoryViewHolder h1 = (HistoryAdapter.HistoryViewHolder) row(HistoryFragment.historyRecycler, 1);
        assertEquals("Old Cafe", h1.poiView.getText().toString());
        assertTrue(Color.parseColor("#b20000") != h1.poiView.getCurrentTextColor());
        RecyclerView.ViewHolder r = row(HistoryFragment.recommendationRecycler, 0);
        assertEquals("Nice Park", ((TextView) r.itemView.findViewById(R.id.poi)).getText().toString());
        assertEquals(1, HistoryFragment.recommendationRecycler.getAdapter().getItemCount());

        // A recycled row shows its new entry: visible after a hidden one, plain after a red one.
        HistoryAdapter adapter = (HistoryAdapter) HistoryFragment.historyRecycler.getAdapter();
        // Captured before h1 is rebound to the red Big Library entry, because the rebind can
        // change h1's colours. h, which showed that red entry, must take this plain colour once it
        // is bound to Old Cafe.
        int plain = h1.stayTimeView.getCurrentTextColor();
        assertEquals(View.GONE, h1.mainContainer.getVisibility());
        // Calling bindViewHolder directly reuses an existing holder for another position, as
        // RecyclerView does when it recycles a row.
        adapter.bindViewHolder(h1, 0);
        assertEquals(View.VISIBLE, h1.mainContainer.getVisibility());
        adapter.bindViewHolder(h, 1);
        assertEquals(plain, h.stayTimeView.getCurrentTextColor());
    }

    /** Uploads a visit for the registered device through the app's uploadPoi, as its sync does. */
    static void upload(android.app.Application app, String name, String cat, String time) throws Exception {
        // The crc is sha1(uuid + sha1(name) + sha1(cat) + signature). The visit time
        // "yyyyMMdd_HHmmss" is parsed in the default time zone and sent as epoch milliseconds, so
        // "20240101_100000" becomes 10:00:00 local on that day.
        SharedPreferences p = app.getSharedPreferences("preferences", 0);
        String uuid = p.getString("uuid", null);
        String crc = DeviceUtils.sha1(uuid + DeviceUtils.sha1(name) + DeviceUtils.sha1(cat) + p.getString("signature", null));
        long ms = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").parse(time).getTime();
        PoiDatabaseHelper.uploadPoi(app, uuid, crc, DeviceUtils.sha1(name), DeviceUtils.sha1(cat), String.valueOf(ms));
    }

    static int count(android.app.Application app, String table) {
        // The table name is concatenated into the SQL, so pass only fixed table names.
        try (Cursor c = new UserDataHelper(app).getReadableDatabase().rawQuery("select * from " + table, null)) {
            return c.getCount();
        }
    }

    @Test
    public void historyRowCentresMapExcludesVisitsAndRates() throws Exception {
        // Registration comes first because upload and the rating requests need the stored uuid and
        // signature.
        String uuid = register(app);
        poi(app, "Big Library", "library", "53.5429", "-113.4893");
        visit(app, 1, "Big Library", "library", "20240101_100000", 30);
        visit(app, 2, "Big Library", "library", "20240102_100000", 40);
        upload(app, "Big Library", "library", "20240101_100000");
        upload(app, "Big Library", "library", "20240102_100000");
        // The server replacement keeps visits per uuid; this waits until both uploads have
        // arrived.
        waitFor("uploads", () -> server.getVisits(uuid).size() == 2);
        HomeActivity home = home();
        home.viewPager.setCurrentItem(0, false);
        // The expected effects of a history row click are: the pager moves to the map page (1),
        // swiping is disabled, and the first overlay is a marker at the POI's latitude.
        row(HistoryFragment.historyRecycler, 0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, home.viewPager.getCurrentItem());
        assertFalse(home.viewPager.isUserInputEnabled());
        org.osmdroid.views.overlay.Marker pin = (org.osmdroid.views.overlay.Marker) MapFragment.mapView.getOverlays().get(0);
        assertEquals(53.5429, pin.getPosition().getLatitude(), 1e-6);

        HistoryAdapter.HistoryViewHolder h = (HistoryAdapter.HistoryViewHolder) row(HistoryFragment.historyRecycler, 0);
        // The server is shared by every test in the JVM, so its rating list may already hold
        // earlier entries; this baseline is used to pick out the new one.
        int rated = server.getRatings("save_rating_poi_history.php").size();
        h.rateImage.performClick();
        HistoryAdapter adapter = (HistoryAdapter) HistoryFragment.historyRecycler.getAdapter();
        ((RatingBar) adapter.dialog.findViewById(R.id.ratingBar)).setRating(3.5f);
        adapter.dialog.findViewById(R.id.submit_button).performClick();
        // 3.5 is sent to the server as "3.5", while the local rating is expected to read 3 and the
        // row's bar to show 3.
        waitFor("rating", () -> server.getRatings("save_rating_poi_history.php").size() == rated + 1);
        Map<String, String> sent = server.getRatings("save_rating_poi_history.php").get(rated);
        assertEquals("3.5", sent.get("rating"));
        assertEquals(DeviceUtils.sha1("Big Library"), sent.get("visited_poi_id"));
        waitFor("local rating", () -> new UserDataHelper(app).getRecommendationRating("Big Library", "library") == 3);
        assertEquals(3f, h.ratingBar.getRating(), 0);
        // With a uuid the server refuses, the local rating must stay at 3: a refused rating is not
        // stored locally.
        rateRefused(() -> {
            h.rateImage.performClick();
            ((RatingBar) adapter.dialog.findViewById(R.id.ratingBar)).setRating(1);
            adapter.dialog.findViewById(R.id.submit_button).performClick();
        });
        assertEquals(3, new UserDataHelper(app).getRecommendationRating("Big Library", "library"));

        // POSITIVE deletes only this visit: the server goes from 2 visits to 1, the list and
        // POIHistoryall each keep one. NEGATIVE then deletes every remaining visit: the server and
        // the list become empty, but POIHistoryall keeps its row.
        longPressChoose(row(HistoryFragment.historyRecycler, 0), AlertDialog.BUTTON_POSITIVE);
        waitFor("one visit deleted", () -> server.getVisits(uuid).size() == 1);
        assertEquals(1, HistoryFragment.historyItems.size());
        assertEquals(1, count(app, "POIHistoryall"));
        longPressChoose(row(HistoryFragment.historyRecycler, 0), AlertDialog.BUTTON_NEGATIVE);
        waitFor("all visits deleted", () -> server.getVisits(uuid).isEmpty());
        assertEquals(0, HistoryFragment.historyItems.size());
        assertEquals(1, count(app, "POIHistoryall"));
    }

    /**
     * Picks the popup's first item through the shadow's listener, presses the given button of the
     * dialog that opens, then idles so that the results land on the main looper.
     */
    static void longPressChoose(RecyclerView.ViewHolder row, int button) {
        row.itemView.performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
