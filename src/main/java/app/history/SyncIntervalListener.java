/*
 * Maps the selected index of the frequency list to a periodic SynchronizerService job and enqueues
 * it under one unique name, so a new interval replaces the job scheduled under that name.
 */
package app.history;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.dortadex.nsr.Services.SynchronizerService;

import java.util.concurrent.TimeUnit;

public final class SyncIntervalListener implements Preference.OnPreferenceChangeListener {
    public final SettingsFragment settingsFragment;

    public SyncIntervalListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, @NonNull Object newValue) {

        PeriodicWorkRequest.Builder builder;
        // The list value arrives as a String index; for example "2" builds a 12-hour request. A
        // value that is not numeric throws NumberFormatException.
        switch (Integer.parseInt((String) newValue)) {
            case (0): // 15 minutes
                builder = new PeriodicWorkRequest.Builder(
                        SynchronizerService.class, 15, TimeUnit.MINUTES);
                break;
            case (1): //1 hour
                builder = new PeriodicWorkRequest.Builder(
                        SynchronizerService.class, 1, TimeUnit.HOURS);
                break;
            case (2): //12 hours
                builder = new PeriodicWorkRequest.Builder(
                        SynchronizerService.class, 12, TimeUnit.HOURS);
                break;
            case (3): //1 day
                builder = new PeriodicWorkRequest.Builder(
                        SynchronizerService.class, 1, TimeUnit.DAYS);
                break;
            case (4):// 1 week
                builder = new PeriodicWorkRequest.Builder(
                        SynchronizerService.class, 7, TimeUnit.DAYS);
                break;
            // Any other index is accepted without touching the scheduled work, so the previous
            // interval stays active.
            default:
                //Other intervals
                return true;
        }
        PeriodicWorkRequest request = builder.build();
        // Enqueue the periodic synchronization work
        WorkManager.getInstance(settingsFragment.getActivity()).enqueueUniquePeriodicWork("synchronizer_service",
                ExistingPeriodicWorkPolicy.REPLACE, request);
        return true;
    }
}
