/*
 * Robolectric tests that drive the recommendations, full-history, nearest-places and
 * privacy-policy screens, plus the duration and date formatters. Each screen test seeds
 * UserDataHelper or PoiDatabaseHelper, builds the activity and reads its RecyclerView adapter and
 * rows. Where a row can be rated, the test opens the dialog through rate, waits for the server to
 * record the posted fields and for the local rating to change, then checks that a second rating is
 * refused. assertBackToSettings ends the screen tests by checking that back returns to
 * HomeActivity.
 */
package com.dortadex.nsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ClosestPoiAdapter;
import app.adapter.HistoryAdapter;
import app.adapter.HistoryAdapter2;
import app.adapter.RecommendationAdapter2;
import app.database.PoiDatabaseHelper;
import app.database.UserDataHelper;

import com.dortadex.nsr.Activities.HomeActivity;
import com.dortadex.nsr.Activities.LogActivity;
import com.dortadex.nsr.Activities.LogHistoryActivity;
import com.dortadex.nsr.Activities.PolicyWebViewClient;
import com.dortadex.nsr.Activities.Recommendations_Activity;
import com.dortadex.nsr.Activities.privacy_policy;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestSupport {

    /** Sets the rating in the open rating dialog and submits it. */
    private static void rate(int stars) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((RatingBar) d.findViewById(R.id.ratingBar)).setRating(stars);
        d.findViewById(R.id.submit_button).performClick();
    }

    private static void assertBackToSettings(Activity a) {
        // Reset to 0 first so the assert on 1 proves that this back press set the flag, not an
        // earlier test or screen.
        LogActivity.navigationFlag = 0;
        a.onBackPressed();
        assertEquals(1, LogActivity.navigationFlag);
        // Back must also start HomeActivity; getNextStartedActivity takes the oldest start not yet
        // consumed, so an earlier unread start from this activity would be read here instead.
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recommendationsScreenListsOnceAndRates() {
        register(app);
        UserDataHelper db = new UserDataHelper(app);
        // Library is recorded twice and Cafe once; the count of 2 below shows that repeated
        // entries for a place share one row.
        db.addRecommendationHistory("Library", "library", "20240101_100000", 1);
        db.addRecommendationHistory("Library", "library", "20240102_100000", 1);
        db.addRecommendationHistory("Cafe", "cafe", "20240103_100000", 2);
        // This POI row gives Library the id hLib, which the rating upload must send as
        // recommended_poi_id.
        new PoiDatabaseHelper(app).insertPoi("Library", "library", "53.54", "-113.49", "hLib", "hLibCat");
        Recommendations_Activity a = Robolectric.buildActivity(Recommendations_Activity.class).setup().get();
        // recyclerView is a static field of the activity, so it is read through the class rather
        // than the instance.
        RecommendationAdapter2 adapter = (RecommendationAdapter2) Recommendations_Activity.recyclerView.getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals("Cafe", adapter.items.get(1).poiName);

        RecommendationAdapter2.HistoryViewHolder h = (RecommendationAdapter2.HistoryViewHolder) row(Recommendations_Activity.recyclerView, 0);
        assertEquals("Library", h.poiText.getText().toString());
        // Counting posts before the click lets the wait target exactly one new entry, which is
        // then read at index before.
        int before = server.getRatings("save_rating.php").size();
        h.rateButton.performClick();
        rate(4);
        // The post is not complete when the click returns, so the server's count is polled instead
        // of checked at once.
        waitFor("save_rating.php", () -> server.getRatings("save_rating.php").size() == before + 1);
        Map<String, String> sent = server.getRatings("save_rating.php").get(before);
        assertEquals("hLib", sent.get("recommended_poi_id"));
        assertEquals("poi_recommendation", sent.get("algorithm"));
        // The rating goes out as the float text of the bar value, so 4 stars arrives as 4.0.
        assertEquals("4.0", sent.get("rating"));
        waitFor("local rating", () -> db.getRecommendationRating("Library", "library") == 4);
        assertEquals(4, (int) h.ratingBar.getRating());
        rateRefused(() -> {
            h.rateButton.performClick();
            rate(1);
        });
        // The refused second rating must leave the stored 4 unchanged.
        assertEquals(4, db.getRecommendationRating("Library", "library"));
        assertBackToSettings(a);
    }

    @Test
    public void recommendationsScreenReadsRowsFromBeforeItsCountColumns() {
        // Builds RecommendationHistory without the count columns; the screen must still load the
        // row, with visitedCount reading as 0.
        olderUserData("CREATE TABLE RecommendationHistory(name TEXT, category TEXT, timestamp TEXT)",
                "INSERT INTO RecommendationHistory VALUES('Old Park', 'park', '20230101_100000')");
        Robolectric.buildActivity(Recommendations_Activity.class).setup();
        // recommendations is a static list on the activity, filled during setup.
        assertEquals(1, Recommendations_Activity.recommendations.size());
        assertEquals("Old Park", Recommendations_Activity.recommendations.get(0).poiName);
        assertEquals(0, Recommendations_Activity.recommendations.get(0).visitedCount);
    }

    @Test
    public void fullHistoryScreenShowsEveryVisitExcludesAndRates() {
        register(app);
        UserDataHelper db = new UserDataHelper(app);
        // Two visits to different places, each with entry and exit stamps in yyyyMMdd_HHmmss form.
        db.recordPoiVisit(app, 1, "Library", "library", "20240101_100000", "20240101_110000");
        db.recordPoiVisit(app, 2, "Cafe", "cafe", "20240102_080000", "20240102_090000");
        // reached from the settings page, so HomeActivity's history page exists
        LogActivity.navigationFlag = 1;
        Robolectric.buildActivity(HomeActivity.class).setup();
        LogHistoryActivity a = Robolectric.buildActivity(LogHistoryActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.history_recycler);
        HistoryAdapter2 adapter = (HistoryAdapter2) rv.getAdapter();
        assertEquals(2, adapter.getItemCount());
        HistoryAdapter2.HistoryViewHolder h = (HistoryAdapter2.HistoryViewHolder) row(rv, 0);
        assertEquals("Library", h.poi.getText().toString());
        // Times are shown to the minute; the seconds digits of the stored stamp are dropped.
        assertEquals("01, Jan 2024 at 10:00", h.entryTime.getText().toString());
        assertEquals("01, Jan 2024 at 11:00", h.exitTime.getText().toString());

        int before = server.getRatings("save_rating_poi_history.php").size();
        h.rateImage.performClick();
        rate(3);
        waitFor("save_rating_poi_history.php", () -> server.getRatings("save_rating_poi_history.php").size() == before + 1);
        assertEquals("3.0", server.getRatings("save_rating_poi_history.php").get(before).get("rating"));
        // Rating from history updates the same local rating that getRecommendationRating reads for
        // the recommendations screen.
        waitFor("local rating", () -> db.getRecommendationRating("Library", "library") == 3);
        rateRefused(() -> {
            h.rateImage.performClick();
            rate(1);
        });
        assertEquals(3, db.getRecommendationRating("Library", "library"));

        // exclude just this visit, then all visits of the other place
        HistoryPageTest.longPressChoose(h, AlertDialog.BUTTON_POSITIVE);
        HistoryPageTest.longPressChoose(row(rv, 1), AlertDialog.BUTTON_NEGATIVE);
        // After both exclusions, POIHistoryall keeps one row while POIHistory is left with none.
        try (Cursor all = db.getReadableDatabase().rawQuery("select Name from POIHistoryall", null);
             Cursor visits = db.getReadableDatabase().rawQuery("select Name from POIHistory", null)) {
            assertEquals(1, all.getCount());
            assertEquals(0, visits.getCount());
        }
        assertBackToSettings(a);
    }

    @Test
    public void logsScreenListsTenNearestPois() {
        PoiDatabaseHelper pois = new PoiDatabaseHelper(app);
        // Insertion order is shuffled and poi i sits 0.001 times (i+1) degrees north, so the
        // expected ten nearest are poi0 to poi9 in distance order, with poi10 and poi11 left out.
        for (int i : new int[]{7, 2, 11, 0, 5, 9, 1, 3, 10, 4, 8, 6})
            pois.insertPoi("poi" + i, "cafe", String.valueOf(LAT + 0.001 * (i + 1)), String.valueOf(LNG), "h" + i, "hc");
        grantLocation();
        setLocation(LAT, LNG);
        LogActivity a = Robolectric.buildActivity(LogActivity.class).setup().get();
        // The adapter is attached after setup returns, so the test waits for it before reading.
        waitFor("closest POIs", () -> a.recyclerView.getAdapter() != null);
        ClosestPoiAdapter adapter = (ClosestPoiAdapter) a.recyclerView.getAdapter();
        assertEquals(10, adapter.getItemCount());
        for (int i = 0; i < 10; i++) {
            assertEquals("poi" + i, adapter.items.get(i).poiName);
            float[] d = new float[1];
            android.location.Location.distanceBetween(LAT, LNG, LAT + 0.001 * (i + 1), LNG, d);
            // Distance text is the rounded metre value from distanceBetween followed by " m"; for
            // poi0, 0.001 degrees of latitude comes to roughly 111 m.
            assertEquals(Math.round(d[0]) + " m", adapter.items.get(i).area);
        }
        ClosestPoiAdapter.ClosestPoiViewHolder h = (ClosestPoiAdapter.ClosestPoiViewHolder) row(a.recyclerView, 0);
        // The row title joins the name and distance with " , " and adds a second line saying the
        // place is not recommended.
        assertEquals("poi0 , " + adapter.items.get(0).area + "\n(Not Recommended)", h.nameText.getText().toString());
        assertBackToSettings(a);
    }

    @Test
    public void privacyPolicyLoadsInItsWebView() {
        privacy_policy a = Robolectric.buildActivity(privacy_policy.class).setup().get();
        WebView web = a.findViewById(R.id.webView);
        assertEquals("https://policy-site.example/privacy_policy.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient() instanceof PolicyWebViewClient);
        // The policy page is loaded on start with JavaScript enabled and handled by
        // PolicyWebViewClient.
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The client returns false for a followed link, yet the last loaded URL changes, so the
        // link loads inside this same WebView.
        assertEquals(false, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://policy-site.example/more.html"));
        assertEquals("https://policy-site.example/more.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void durationAndDateFormats() {
        // formatDuration takes minutes: 0 gives "0 secs", under 60 stays in mins, 60 is "1 hr",
        // and 135 splits into "2 hr 15 mins".
        assertEquals("0 secs", ClosestPoiAdapter.formatDuration(0));
        assertEquals("45 mins", ClosestPoiAdapter.formatDuration(45));
        assertEquals("1 hr", ClosestPoiAdapter.formatDuration(60));
        assertEquals("2 hr 15 mins", ClosestPoiAdapter.formatDuration(135));
        assertEquals("05, Mar 2024 at 14:15", HistoryAdapter.formatDateTime("20240305_141530"));
        assertEquals("05, Mar 2024 at 14:15", HistoryAdapter2.formatVisitTime("20240305_141530"));
        // A stamp not in yyyyMMdd_HHmmss form yields null from both formatters rather than an
        // exception.
        assertNull(HistoryAdapter.formatDateTime("2024-03-05"));
        assertNull(HistoryAdapter2.formatVisitTime("2024-03-05"));
    }
}
