package app.history;

import androidx.annotation.NonNull;
import androidx.preference.Preference;

import com.dortadex.nsr.Services.SynchronizerService;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * Turns the "frequency" list value into a periodic SynchronizerService request and enqueues it
 * under "synchronizer_service".
 */
public final class SyncIntervalListener implements Preference.d_2 {
    public final SettingsFragment settingsFragment;

    public SyncIntervalListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean a(@NonNull Serializable newValue) {

        g1.m_2.a_2<g1.j_2.a_2, g1.j_2> builder;
        // The value must be a numeric String. Anything else throws, either NumberFormatException
        // or ClassCastException.
        switch (Integer.parseInt((String) newValue)) {
            case (0): // 15 minutes
                builder = new g1.j_2.a_2(
                        SynchronizerService.class, 15, TimeUnit.MINUTES);
                break;
            case (1): //1 hour
                builder = new g1.j_2.a_2(
                        SynchronizerService.class, 1, TimeUnit.HOURS);
                break;
            case (2): //12 hours
                builder = new g1.j_2.a_2(
                        SynchronizerService.class, 12, TimeUnit.HOURS);
                break;
            case (3): //1 day
                builder = new g1.j_2.a_2(
                        SynchronizerService.class, 1, TimeUnit.DAYS);
                break;
            case (4):// 1 week
                builder = new g1.j_2.a_2(
                        SynchronizerService.class, 7, TimeUnit.DAYS);
                break;
            // Other indices are accepted but enqueue nothing new.
            default:
                //Other intervals
                return true;
        }
        g1.j_2 request = builder.a();
        // Enqueue the periodic synchronization work
        h1.z_2.e(settingsFragment.l()).c("synchronizer_service",
                request);
        return true;
    }
}
