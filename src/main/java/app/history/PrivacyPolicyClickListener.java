package app.history;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.preference.Preference;

import com.dortadex.nsr.Activities.privacy_policy;

/**
 * Click handler for show_privacy. Each click builds a new Intent for privacy_policy and passes it
 * to the fragment's startActivity.
 */
public final class PrivacyPolicyClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;

    public PrivacyPolicyClickListener(SettingsFragment fragment) {
        this.fragment=fragment;
    }

    @Override
    public boolean onPreferenceClick(@NonNull Preference preference) {
        fragment.startActivity(new Intent(fragment.getActivity(), privacy_policy.class));
        return true;
    }
}
