package com.dortadex.nsr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.database.PoiDatabaseHelper;

import com.dortadex.nsr.Activities.HomeActivity;
import com.dortadex.nsr.Activities.LogActivity;
import com.dortadex.nsr.Activities.LogHistoryActivity;
import com.dortadex.nsr.Activities.MainActivity;
import com.dortadex.nsr.Activities.Recommendations_Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: hosts the app as a phone would (README: "Start"). It starts the server replacement,
 * puts the device in Edmonton, launches MainActivity as the launcher does, answers the location
 * prompt, opens HomeActivity and saves a PNG of each page and screen into target/screens/. Not a
 * test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {

    @Test
    public void start() throws IOException {
        System.out.println("server replacement on " + app.getString(R.string.SERVER_URL));
        setLocation(LAT, LNG);
        System.out.println("device location: " + LAT + ", " + LNG + " (Edmonton)");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dark_mode_preference", false).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        System.out.println("launched MainActivity; registering the device");
        waitFor("registration", () -> app.getSharedPreferences("preferences", 0).getString("uuid", null) != null);
        System.out.println("registered, uuid " + app.getSharedPreferences("preferences", 0).getString("uuid", null));

        waitFor("the location prompt", () -> ShadowDialog.getLatestDialog() != null);
        android.app.AlertDialog prompt = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("location prompt shown; answering Yes");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        grantLocation();
        main.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent home = shadowOf(main).getNextStartedActivity();
        System.out.println("location granted; MainActivity opens " + home.getComponent().getShortClassName());

        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        waitFor("the Edmonton POIs", () -> new PoiDatabaseHelper(app).getPoiCount() > 0);
        System.out.println("in Edmonton: imported " + new PoiDatabaseHelper(app).getPoiCount() + " bundled POIs");
        String[] pages = {"history", "map", "settings"};
        for (int page = 0; page < 3; page++) {
            homeActivity.viewPager.setCurrentItem(page, false);
            idle();
            save(homeActivity, "home-" + page + "-" + pages[page]);
        }
        save(Robolectric.buildActivity(Recommendations_Activity.class).setup().get(), "recommendations");
        save(Robolectric.buildActivity(LogHistoryActivity.class).setup().get(), "log-history");
        save(Robolectric.buildActivity(LogActivity.class).setup().get(), "logs");
    }

    private static void idle() {
        for (int i = 0; i < 10; i++) shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void save(Activity activity, String name) throws IOException {
        idle();
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("saved " + out + " (" + activity.getClass().getSimpleName() + ")");
    }
}
