package app.history;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.preference.Preference;

import com.dortadex.nsr.Activities.privacy_policy;

/**
 * Click handler for show_privacy. Each click builds a new Intent for privacy_policy and passes it
 * to the fragment's X.
 */
public final class PrivacyPolicyClickListener implements Preference.e_2 {
    public final SettingsFragment fragment;

    public PrivacyPolicyClickListener(SettingsFragment fragment) {
        this.fragment=fragment;
    }

    @Override
    public void a(@NonNull Preference arg0) {
        fragment.X(new Intent(fragment.l(), privacy_policy.class));

    }
}
