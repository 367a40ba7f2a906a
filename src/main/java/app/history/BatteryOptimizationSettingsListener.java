/*
 * Opens this app's system details page so the user can change its battery optimization setting,
 * and falls back to the general application list when that page cannot be opened.
 */
package app.history;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class BatteryOptimizationSettingsListener implements DialogInterface.OnClickListener {
    public final SettingsFragment settingsFragment;

    public BatteryOptimizationSettingsListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String packageName = settingsFragment.getActivity().getPackageName();
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + packageName));
            settingsFragment.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            settingsFragment.startActivity(intent);
        }
    }
}
