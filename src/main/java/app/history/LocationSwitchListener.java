/*
 * Decides whether the location switch may change and does the side work for each direction.
 * Turning off cancels all WorkManager work. Turning on first requires exemption from battery
 * optimization, then fine location, and from Android 10 also background location; when one is
 * missing it shows a dialog or toast and refuses the change. Both directions write
 * SettingsFragment.lifecycleState, which gates the fragment's POI-count poll.
 */
package app.history;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.work.WorkManager;

import app.offlinemap.DeviceUtils;

/**
 * Change handler for the location switch. It branches on switchPreference.isChecked(), not on
 * newValue, and the true branch is the turn-off path. Returning false refuses the change, and every
 * missing prerequisite returns false.
 */
public final class LocationSwitchListener implements Preference.OnPreferenceChangeListener {
    /**
     * Owning fragment; it must be attached whenever a change arrives, because every branch calls
     * getActivity().
     */
    public final SettingsFragment fragment;
    /**
     * The switch itself; while this listener runs it still reports the value from before the
     * change.
     */
    public final SwitchPreference switchPreference;

    public LocationSwitchListener(SettingsFragment fragment, SwitchPreference switchPreference) {
        this.fragment=fragment;
        this.switchPreference=switchPreference;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (switchPreference.isChecked()) {
            // Turn off the location updates
            fragment.lifecycleState = 0;
            Log.w("_DEBUG_ Location_update", "check" + fragment.lifecycleState);
            // Cancel all work; WorkManager runs this on its background executor
            WorkManager.getInstance(fragment.getActivity()).cancelAllWork();
            // Accepts the change at once, even though WorkManager finishes the cancellation
            // asynchronously.
            return true;
        } else {
            int currentAPIVersion = Build.VERSION.SDK_INT;

            final String packageName = fragment.getActivity().getPackageName();
            final PowerManager pm = (PowerManager) fragment.getActivity().getSystemService(Context.POWER_SERVICE);

            // Checked before any permission, so a user missing both sees the battery dialog first,
            // and the switch stays off until it is toggled again after returning from settings.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                // Ask the user to open Application Settings and toggle battery optimization settings

                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle("Disable Battery Optimization");
                builder.setMessage("Go to Advanced Options, Click on Battery and select \"Do Not Optimize\" option ");
                builder.setCancelable(true);
                builder.setPositiveButton("OK", new BatteryOptimizationSettingsListener(fragment));
                builder.setNegativeButton("Cancel", new BatteryOptimizationCancelListener());
                builder.create().show();
                return false;
            } else {
                // Background location is a separate permission from API 29 (Q) onward, so only
                // those versions check it.
                if (currentAPIVersion >= android.os.Build.VERSION_CODES.Q) {

                    if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        //android 10 permission check
                        if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // Turn on the location updates
                            fragment.lifecycleState = 1;
                            // removeCallbacksAndMessages(null) drops any pollTask that was posted
                            // but has not run yet. The catch covers pollHandler still being null
                            // when onCreate never ran.
                            try {
                                fragment.pollHandler.removeCallbacksAndMessages(null);
                            } catch (Exception e) {

                            }
                            // The state is 1 on this path, so the poll leaves the summary alone
                            // while updates are on.
                            fragment.lifecycleState = 1;

                            Log.w("_DEBUG_ Location_update", "check" + fragment.lifecycleState);

                            return true;
                        } else {
                            // Ask the user to open Application Settings and enable background location.
                            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                            builder.setTitle("Enable Background Location");
                            builder.setMessage("Next-Stop Recommender collects location data to enable Point Of Interest tracking even when the app is closed or not in use"
                                    + "\n\n"
                                    + "Select \"All the time\" to enable Background Location updates");


                            builder.setCancelable(true);
                            // OK only requests the permission; this change is still refused, so
                            // the user toggles again once it is granted.
                            builder.setPositiveButton("OK", new BackgroundLocationPermissionListener(fragment));
                            builder.setNegativeButton("Cancel", new BackgroundLocationCancelListener());
                            builder.create().show();
                            return false;
                        }
                    } else {
                        // Fine location is missing: the toast gives the reason,
                        // DeviceUtils.requestLocationPermission is called, and the switch stays
                        // off.
                        Toast.makeText(fragment.getActivity(), "Enable Location to fetch recommendations", Toast.LENGTH_LONG).show();
                        DeviceUtils.requestLocationPermission(fragment.getActivity());
                        return false;

                    }
                } else {
                    // Below Android 10, fine location alone is required to turn updates on.
                    if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        //pre android 10 permission check
                        fragment.lifecycleState = 1;
                        // As in the Q branch, queued pollTask posts are dropped and a null handler
                        // is ignored.
                        try {
                            fragment.pollHandler.removeCallbacksAndMessages(null);
                        } catch (Exception e) {

                        }
                        Log.w("_DEBUG_ Location_update", "check" + fragment.lifecycleState);

                        return true;
                    } else {
                        Toast.makeText(fragment.getActivity(), "Enable Location to fetch recommendations", Toast.LENGTH_LONG).show();
                        DeviceUtils.requestLocationPermission(fragment.getActivity());
                        return false;

                    }
                }
            }
        }
    }
}
