/*
 * OK-button handler for the background location dialog: asks the system, through the fragment's
 * activity, for ACCESS_BACKGROUND_LOCATION.
 */
package app.history;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

public final class BackgroundLocationPermissionListener implements DialogInterface.OnClickListener {
    public final SettingsFragment settingsFragment;

    public BackgroundLocationPermissionListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The fragment must be attached, since getActivity() is passed straight in; the result
        // reaches the activity's permission callback under request code 101.
        ActivityCompat.requestPermissions(settingsFragment.getActivity(),
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 101);
    }
}
