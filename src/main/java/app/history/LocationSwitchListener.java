package app.history;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertController;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import java.io.Serializable;

import app.offlinemap.DeviceUtils;

/**
 * Change handler for the location switch. It branches on switchPreference.O, not on newValue, and
 * the true branch is the turn-off path. Returning false refuses the change, and every missing
 * prerequisite returns false.
 */
public final class LocationSwitchListener implements Preference.d_2 {
    public final SettingsFragment fragment;
    public final SwitchPreference switchPreference;

    public LocationSwitchListener(SettingsFragment fragment, SwitchPreference switchPreference) {
        this.fragment=fragment;
        this.switchPreference=switchPreference;
    }

    @Override
    public boolean a(Serializable newValue) {

        // The turn-off path always returns true. Setting lifecycleState to 0 lets the POI poll
        // update the summary again.
        if (switchPreference.O) {
            // Turn off the location updates
            fragment.lifecycleState = 0;
            Log.w("_DEBUG_ Location_update", "check" + fragment.lifecycleState);
            // Run the work manager task on its background executor
            h1.z_2 workManager = h1.z_2.e(fragment.l());
            q1.c_2 cancelAllRunnable = new q1.c_2(workManager);
            ((s1.b) workManager.d).a(cancelAllRunnable);
            return true;
        } else {
            int currentAPIVersion = Build.VERSION.SDK_INT;

            final String packageName = fragment.l().getPackageName();
            final PowerManager pm = (PowerManager) fragment.l().getSystemService(Context.POWER_SERVICE);

            // Battery optimization is checked first on every SDK level. Until the app is exempt
            // the switch stays off and the user is pointed to its settings.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                // Ask the user to open Application Settings and toggle battery optimization settings

                androidx.appcompat.app.d_2.a_2 builder = new androidx.appcompat.app.d_2.a_2(fragment.l());
                AlertController.b params = builder.a;
                params.e = "Disable Battery Optimization";
                params.g = "Go to Advanced Options, Click on Battery and select \"Do Not Optimize\" option ";
                params.n = true;
                builder.c("OK", new BatteryOptimizationSettingsListener(fragment));
                builder.b("Cancel", new BatteryOptimizationCancelListener());
                builder.a().show();
                return false;
            } else {
                // From Android 10 background location is a separate permission, so both fine and
                // background location must be granted before the switch turns on.
                if (currentAPIVersion >= android.os.Build.VERSION_CODES.Q) {

                    if (x.a_2.a(fragment.l(), Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        //android 10 permission check
                        if (x.a_2.a(fragment.l(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // Turn on the location updates
                            fragment.lifecycleState = 1;
                            // removeCallbacksAndMessages(null) drops any pollTask that was posted
                            // but has not run yet. The catch covers pollHandler still being null
                            // when y never ran.
                            try {
                                fragment.pollHandler.removeCallbacksAndMessages(null);
                            } catch (Exception e) {

                            }
                            fragment.lifecycleState = 1;

                            Log.w("_DEBUG_ Location_update", "check" + fragment.lifecycleState);

                            return true;
                        } else {
                            // Ask the user to open Application Settings and enable background location.
                            AlertController.b params;
                            androidx.appcompat.app.d_2.a_2 builder = new androidx.appcompat.app.d_2.a_2(fragment.l());
                            params = builder.a;
                            params.e = "Enable Background Location";
                            params.g = "Next-Stop Recommender collects location data to enable Point Of Interest tracking even when the app is closed or not in use"
                                    + "\n\n"
                                    + "Select \"All the time\" to enable Background Location updates";


                            params.n = true;
                            // OK asks for background location. The switch has already been
                            // refused, so the user must toggle it again after granting.
                            builder.c("OK", new BackgroundLocationPermissionListener(fragment));
                            builder.b("Cancel", new BackgroundLocationCancelListener());
                            builder.a().show();
                            return false;
                        }
                    } else {
                        // Without fine location the switch stays off and the permission is
                        // requested. The user toggles again after granting it.
                        Toast.makeText(fragment.l(), "Enable Location to fetch recommendations", Toast.LENGTH_LONG).show();
                        DeviceUtils.requestLocationPermission(fragment.l());
                        return false;

                    }
                } else {
                    if (x.a_2.a(fragment.l(), Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        //pre android 10 permission check
                        fragment.lifecycleState = 1;
                        try {
                            fragment.pollHandler.removeCallbacksAndMessages(null);
                        } catch (Exception e) {

                        }
                        Log.w("_DEBUG_ Location_update", "check" + fragment.lifecycleState);

                        return true;
                    } else {
                        Toast.makeText(fragment.l(), "Enable Location to fetch recommendations", Toast.LENGTH_LONG).show();
                        DeviceUtils.requestLocationPermission(fragment.l());
                        return false;

                    }
                }
            }
        }
    }
}
