/*
 * Tests recommendations. A recommendation row click centres the map; its popup menu offers
 * navigate, rate and exclude; the fetch button and syncRecommendations add POI matches (type 1)
 * and category draws (type 2) toward the "noOfRecommendation" quota; and the local
 * RecommendationRating table is checked on its own. The helpers come from HistoryPageTest, and the
 * server replacement records recommendations and ratings per uuid. registerAgain gives a second
 * device, so the visits uploaded under the first uuid sit on the server beside the new device's
 * own.
 */
package com.dortadex.nsr;

import static com.dortadex.nsr.HistoryPageTest.count;
import static com.dortadex.nsr.HistoryPageTest.home;
import static com.dortadex.nsr.HistoryPageTest.poi;
import static com.dortadex.nsr.HistoryPageTest.upload;
import static com.dortadex.nsr.HistoryPageTest.visit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.PopupMenu;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.adapter.RecommendationAdapter;
import app.database.UserDataHelper;
import app.history.HistoryFragment;
import app.history.MapFragment;
import app.model.FavouritePoi;
import app.offlinemap.DeviceUtils;

import com.dortadex.nsr.Activities.HomeActivity;
import com.dortadex.nsr.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecommendationTest extends AppTestSupport {

    /**
     * Long-presses the first recommendation row and invokes the menu item by id through the
     * shadow's listener, then idles so that the choice takes effect.
     */
    private static void choose(HomeActivity home, int item) {
        row(HistoryFragment.recommendationRecycler, 0).itemView.performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recommendationRowCentresNavigatesRatesAndExcludes() {
        String uuid = register(app);
        poi(app, "Nice Park", "park", "53.55", "-113.5");
        // Stored locally and reported to the server; the wait below holds until the server has it.
        new UserDataHelper(app).addRecommendation(1, app, "Nice Park", "park");
        waitFor("recommendation stored", () -> server.getRecommendations(uuid).size() == 1);
        HomeActivity home = home();
        home.viewPager.setCurrentItem(0, false);
        row(HistoryFragment.recommendationRecycler, 0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, home.viewPager.getCurrentItem());
        assertEquals(53.55, ((org.osmdroid.views.overlay.Marker) MapFragment.mapView.getOverlays().get(0)).getPosition().getLatitude(), 1e-6);

        // With no handler for the navigation intent the app shows a toast. Once a handler for
        // google.navigation:q=53.55,-113.5 in the maps package is registered, the same choice
        // starts that intent with the POI's stored coordinate strings.
        choose(home, R.id.navigate);
        assertTrue(ShadowToast.showedToast("Google Maps is not installed."));
        Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=53.55,-113.5")).setPackage("com.google.android.apps.maps");
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.google.android.apps.maps";
        ri.activityInfo.name = "Nav";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(maps, ri);
        choose(home, R.id.navigate);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(maps.getData(), started.getData());
        assertEquals("com.google.android.apps.maps", started.getPackage());

        // Baseline taken because the shared server may already hold ratings from earlier tests.
        int rated = server.getRatings("save_rating.php").size();
        choose(home, R.id.rate_us);
        RecommendationAdapter adapter = HistoryFragment.recommendationAdapter;
        ((RatingBar) adapter.dialog.findViewById(R.id.ratingBar)).setRating(4.5f);
        adapter.dialog.findViewById(R.id.submit_button).performClick();
        waitFor("rating", () -> server.getRatings("save_rating.php").size() == rated + 1);
        Map<String, String> sent = server.getRatings("save_rating.php").get(rated);
        // The recommendation rating is sent as "4.5" with algorithm "poi_recommendation" and the
        // sha1 of the POI name; locally it is expected to read 4.
        assertEquals("4.5", sent.get("rating"));
        assertEquals("poi_recommendation", sent.get("algorithm"));
        assertEquals(DeviceUtils.sha1("Nice Park"), sent.get("recommended_poi_id"));
        waitFor("local rating", () -> new UserDataHelper(app).getRecommendationRating("Nice Park", "park") == 4);
        assertEquals(4f, ((RatingBar) row(HistoryFragment.recommendationRecycler, 0).itemView.findViewById(R.id.ratingBar)).getRating(), 0);
        // A refused rating leaves the local value at 4.
        rateRefused(() -> {
            choose(home, R.id.rate_us);
            ((RatingBar) adapter.dialog.findViewById(R.id.ratingBar)).setRating(1);
            adapter.dialog.findViewById(R.id.submit_button).performClick();
        });
        assertEquals(4, new UserDataHelper(app).getRecommendationRating("Nice Park", "park"));

        // The menu id is used as spelled in the resources. Confirming the exclude removes the
        // recommendation from the server, from the local table and from the list.
        choose(home, R.id.exclue);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("recommendation dropped", () -> server.getRecommendations(uuid).isEmpty());
        assertEquals(0, count(app, "recommendation"));
        assertEquals(0, HistoryFragment.recommendationRecycler.getAdapter().getItemCount());
    }

    /** Registers a second device through MainActivity.registerDevice; returns its uuid. */
    private String registerAgain() {
        // The first uuid stays stored until the new registration replaces it, and the wait holds
        // until it has changed.
        SharedPreferences prefs = app.getSharedPreferences("preferences", 0);
        String first = prefs.getString("uuid", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup alone does not yield a new uuid here, so registerDevice is called directly.
        main.registerDevice(new UserDataHelper(main));
        waitFor("second registration", () -> !first.equals(prefs.getString("uuid", null)));
        return prefs.getString("uuid", null);
    }

    @Test
    public void fetchButtonAddsPoiAndCategoryRecommendationsUpToQuota() throws Exception {
        register(app);
        poi(app, "F Park", "park", "53.55", "-113.5");
        poi(app, "F Cafe", "cafe", "53.56", "-113.5");
        poi(app, "F Small Library", "library", "53.57", "-113.5");
        upload(app, "F Park", "park", "20240101_100000");
        upload(app, "F Cafe", "cafe", "20240101_120000");
        String uuid = registerAgain();
        // F Library is visited and uploaded by the second device but is not in POI.db; only F
        // Small Library is.
        visit(app, 1, "F Library", "library", "20240102_100000", 30);
        upload(app, "F Library", "library", "20240102_100000");
        waitFor("upload", () -> server.getVisits(uuid).size() == 1);
        // The quota is stored as a string preference.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("noOfRecommendation", "3").commit();
        HomeActivity home = home();
        home.findViewById(R.id.button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // With a quota of 3, two type 1 recommendations are expected first and then one type 2
        // recommendation for the library category. All three are stored in both recommendation and
        // RecommendationHistory, and the progress dialog closes once they are done.
        waitFor("recommendations reported", () -> server.getRecommendations(uuid).size() == 3);
        List<FavouritePoi> recs = HistoryFragment.recommendations;
        assertEquals(3, recs.size());
        assertEquals(1, recs.get(0).recommendationType);
        assertEquals(1, recs.get(1).recommendationType);
        assertEquals(2, recs.get(2).recommendationType);
        assertEquals("library", recs.get(2).category);
        assertEquals(3, HistoryFragment.recommendationAdapter.getItemCount());
        assertEquals(3, count(app, "recommendation"));
        assertEquals(3, count(app, "RecommendationHistory"));
        waitFor("progress closed", () -> !progress.isShowing());
    }

    @Test
    public void categoryDrawsStopOnceNoUnseenPoiIsLeft() throws Exception {
        String uuid = register(app);
        // The device visited five libraries, all in POI; the one unseen library POI is drawn each time.
        for (int i = 1; i <= 5; i++) {
            // Visit times end in the loop index, so i = 3 gives "20240102_100003".
            visit(app, i, "C Visited Library " + i, "library", "20240102_10000" + i, 30);
            poi(app, "C Visited Library " + i, "library", "53.5" + i, "-113.5");
        }
        // One upload is enough to put a visit for this device on the server.
        upload(app, "C Visited Library 1", "library", "20240102_100001");
        waitFor("upload", () -> server.getVisits(uuid).size() == 1);
        poi(app, "C Library", "library", "53.57", "-113.5");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("noOfRecommendation", "3").commit();
        HistoryFragment.syncRecommendations(home());
        // Although the quota is 3, only one recommendation is expected, because once C Library has
        // been drawn no unseen library POI is left.
        waitFor("recommendation reported", () -> server.getRecommendations(uuid).size() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, HistoryFragment.recommendations.size());
        assertEquals("C Library", HistoryFragment.recommendations.get(0).poiName);
        assertEquals(1, count(app, "RecommendationHistory"));
    }

    @Test
    public void everyPoiMatchCountsAgainstQuotaAndNoneFoundToasts() throws Exception {
        register(app);
        poi(app, "Q Park", "park", "53.55", "-113.5");
        poi(app, "Q Cafe", "cafe", "53.56", "-113.5");
        HomeActivity home = home();
        HistoryFragment.syncRecommendations(home);
        // Without any uploaded visits nothing matches, so the toast shows and the list stays
        // empty.
        waitFor("none toast", () -> ShadowToast.showedToast("No Recommendations found, Try again later"));
        assertEquals(0, HistoryFragment.recommendations.size());

        upload(app, "Q Park", "park", "20240101_100000");
        upload(app, "Q Cafe", "cafe", "20240101_120000");
        String uuid = registerAgain();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("noOfRecommendation", "1").commit();
        HistoryFragment.syncRecommendations(home);
        // With a quota of 1, both POI matches are still kept as type 1, and no category draw
        // follows.
        waitFor("recommendations reported", () -> server.getRecommendations(uuid).size() == 2);
        assertEquals(2, HistoryFragment.recommendations.size());
        for (FavouritePoi p : HistoryFragment.recommendations) assertEquals(1, p.recommendationType);
    }

    @Test
    public void ratingIsStoredOncePerPoiAndReadBackAsZeroWhenUnrated() {
        UserDataHelper db = new UserDataHelper(app);
        // An unrated POI reads as 0. A second set replaces the first, so the table holds one row,
        // and the rating is keyed by name and category, so "cafe" reads 0.
        assertEquals(0, db.getRecommendationRating("Nice Park", "park"));
        db.setRecommendationRating(2, "Nice Park", "park");
        db.setRecommendationRating(5, "Nice Park", "park");
        assertEquals(5, db.getRecommendationRating("Nice Park", "park"));
        assertEquals(0, db.getRecommendationRating("Nice Park", "cafe"));
        assertEquals(1, count(app, "RecommendationRating"));
    }
}
