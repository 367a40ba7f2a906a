/*
 * Builds the settings screen from R.xml.preferences and wires each row to its handler: sync
 * interval, location switch, privacy policy, data wipe, recommendation, history and log screens,
 * store rating, search radius and dark mode. onCreate also fills the version and uuid summaries
 * and starts a Timer. Every ten seconds that Timer posts pollTask to a Handler created on
 * onCreate's thread, and pollTask refreshes the POI count. lifecycleState is set from the location
 * switch in onCreate, to 0 on start and resume, and to 1 on stop and destroy. onDestroy also
 * cancels the timer and the pending poll.
 */
package app.history;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.database.PoiDatabaseHelper;

import com.dortadex.nsr.Activities.LogActivity;
import com.dortadex.nsr.Activities.LogHistoryActivity;
import com.dortadex.nsr.Activities.Recommendations_Activity;
import com.dortadex.nsr.R;
import com.dortadex.nsr.Services.SynchronizerService;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Settings screen. lifecycleState gates the POI-count poll started in onCreate: at 0 the poll
 * rewrites the count summary, at any other value it leaves the summary alone. This fragment's
 * callbacks and LocationSwitchListener both write it.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    public int lifecycleState=0;
    /**
     * Static flag read by pollTask: while true, the summary shows a fetching message in place of
     * the stored count.
     */
    public static boolean syncInProgress = false;
    /**
     * Static, so the same dialog is seen by every fragment instance; the offline map handler
     * requires it to be non-null when it reads the neutral button.
     */
    public static ProgressDialog progressDialog;
    /**
     * Refreshes the POI count summary; posted every ten seconds and removed in onDestroy.
     */
    public Runnable pollTask;
    /**
     * Created in onCreate; LocationSwitchListener clears its queue and tolerates it still being
     * null.
     */
    public Handler pollHandler;
    /**
     * Background timer whose only task posts pollTask; cancelled in onDestroy.
     */
    public Timer timer;
    /**
     * Inflates R.xml.preferences, then attaches the change and click handlers.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflate the preferences from XML
        addPreferencesFromResource(R.xml.preferences);
        // Every key looked up here must exist in R.xml.preferences; a missing key returns null,
        // and the next call on it throws.
        final SwitchPreference locationSwitch = findPreference("switch");

        final Preference poiCountPreference = findPreference("poi_count");
        // Set once from the database here. The ten-second poll in onCreate refreshes it afterwards.
        poiCountPreference.setSummary(String.valueOf(new PoiDatabaseHelper(getActivity()).getPoiCount()));

        final ListPreference syncInterval = findPreference("frequency");
        // A frequency change re-enqueues the periodic synchronizer work through
        // SyncIntervalListener.
        syncInterval.setOnPreferenceChangeListener(new SyncIntervalListener(this));

        final Preference showPrivacy = findPreference("show_privacy");

        showPrivacy.setOnPreferenceClickListener(new PrivacyPolicyClickListener(this));

        // The listener receives the switch so it can read the state from before the change.
        locationSwitch.setOnPreferenceChangeListener(new LocationSwitchListener(this,locationSwitch));


    }


    @Override
    public void onCreate(@Nullable Bundle bundle) {
        // super.onCreate runs onCreatePreferences, so every findPreference call below sees the
        // inflated rows and the handlers set there.
        super.onCreate(bundle);

        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;
            Preference version = findPreference("version");
            // For versionName 1.2 and versionCode 5, the summary reads "Version:1.2.5".
            version.setSummary("Version:" + versionName +"."+ versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for this app's own package; on failure, the version row keeps whatever
            // summary it already had.
            e.printStackTrace();
        }
        try{
            SharedPreferences userSettings = getActivity().getSharedPreferences(
                    "preferences", Context.MODE_PRIVATE);
            // A missing uuid gives a null summary; any exception, such as a missing UUID row, is
            // only logged.
            String uuid = userSettings.getString("uuid", null);

            Preference version = findPreference("UUID");
            version.setSummary(uuid);
        }
        catch (Exception e){
            Log.w("_DEBUG_ error",e.getMessage());
        }


        // Path of the offline map database under the app's files directory; it is checked here and
        // again on each click.
        final File mapDatabaseFile = new File(getActivity().getFilesDir() + "/osmdroid/map.sqlite");
        if (mapDatabaseFile.exists()) {
            // Both branches hide this row.
            Preference preference_download_map = findPreference("offline_maps");
            // Hide the preference and notify the adapter
            preference_download_map.setVisible(false);

        } else {
            Preference offlineMapPreference = findPreference("offline_maps");
            // Hide the preference and notify the adapter
            offlineMapPreference.setVisible(false);
            // Attached only when no map file exists, and the row is hidden, so this handler fires
            // only after the row is made visible again.
            offlineMapPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(@NonNull Preference preference) {

                    // Rechecked at click time because the map may have been downloaded since
                    // onCreate ran.
                    if(mapDatabaseFile.exists()){
                        Toast.makeText(getContext(), "Map already downloaded", Toast.LENGTH_LONG).show();
                    }
                    else {
                        SharedPreferences.Editor mapEditor = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
                        mapEditor.putInt("offline_pref",1);
                        mapEditor.apply();
                        MapFragment.loadCityData(getContext());
                        MapFragment.homeActivity.runOnUiThread(new ShowProgressDialogRunnable());
                        // progressDialog must exist by this point; clicks run on the UI thread,
                        // where runOnUiThread runs the posted runnable immediately.
                        progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextAlignment(View.TEXT_ALIGNMENT_INHERIT);
                        MapFragment.loadCityData(getActivity());
                    }
                    return true;
                }
            });


        }


        Preference preference_delete_data = findPreference("delete_data");
        preference_delete_data.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(@NonNull Preference preference_delete_data) {
                final FragmentActivity context = getActivity();
                // Ask for confirmation before wiping user data
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Do you want to wipe user data?");
                builder.setCancelable(true);
                builder.setPositiveButton("Yes", new WipeDataClickListener(SettingsFragment.this, context));
                builder.setNegativeButton("No", new CancelClickListener());
                // This click wipes nothing; it only shows the Yes/No confirmation dialog.
                builder.create().show();
                return true;
            }
        });

        Preference preference_recommendation = findPreference("show_recommendations");

        preference_recommendation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(@NonNull Preference preference_recommendation) {
                // Any exception becomes a long toast instead of a crash.
                try {

                    startActivity(new Intent(getActivity(), Recommendations_Activity.class));
                    // overridePendingTransition(0, 0) turns off the transition animation for the
                    // opened screen.
                    getActivity().overridePendingTransition(0, 0);
                } catch (Exception ex) {
                    String name = String.valueOf(ex);
                    Toast.makeText(getActivity(), name, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
        Preference preference_history = findPreference("show_history");
        preference_history.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(@NonNull Preference preference_delete_data) {
                try {

                    // Same pattern as the recommendations row: no transition animation, and any
                    // failure is shown as a toast.
                    startActivity(new Intent(getActivity(), LogHistoryActivity.class));
                    getActivity().overridePendingTransition(0, 0);
                } catch (Exception ex) {
                    String name = String.valueOf(ex);
                    Toast.makeText(getActivity(), name, Toast.LENGTH_LONG).show();
                }

                return true;
            }
        });

        Preference preference_rateus = findPreference("rate_us");
        preference_rateus.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(@NonNull Preference preference_rateus) {
                try {
                    Context context = getActivity();

                    // The market: scheme needs a store app; if none is installed,
                    // ActivityNotFoundException sends the user to the web page instead.
                    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Context context = getActivity();
                    // If no browser handles this intent either, the exception is not caught.
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                return true;
            }
        });

        Preference preference_logs = findPreference("show_logs");

        preference_logs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(@NonNull Preference preference_logs) {
                try {
                    // Same launch pattern as the history row, for LogActivity.
                    startActivity(new Intent(getActivity(), LogActivity.class));
                    getActivity().overridePendingTransition(0, 0);
                } catch (Exception ex) {
                    String name = String.valueOf(ex);
                    Toast.makeText(getActivity(), name, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
        Preference updateAll = findPreference("Synchronize Everything");
        // Hide the preference and notify the adapter
        updateAll.setVisible(false);

        // Runs only if the hidden row is made visible again.
        updateAll.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(@NonNull Preference updateAll) {
                Constraints.Builder constraintsBuilder = new Constraints.Builder();
                constraintsBuilder.setRequiresCharging(false);
                constraintsBuilder.setRequiresDeviceIdle(false);
                final Constraints constraints = constraintsBuilder.build();
                // 15 minutes is WorkManager's minimum periodic interval.
                PeriodicWorkRequest.Builder requestBuilder = new PeriodicWorkRequest.Builder(
                        SynchronizerService.class, 15, TimeUnit.MINUTES);
                requestBuilder.setConstraints(constraints);
                PeriodicWorkRequest request = requestBuilder.build();
                // This unique name differs from SyncIntervalListener's "synchronizer_service", so
                // REPLACE swaps only a job under this name, and both periodic jobs can be
                // scheduled at once.
                WorkManager.getInstance(getContext()).enqueueUniquePeriodicWork("syncronization_service", ExistingPeriodicWorkPolicy.REPLACE, request);
                return true;
            }
        });

        SeekBarPreference seekBarPreference = findPreference("radius");
        seekBarPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, @NonNull Object newValue) {
                // Values that are not Integer are accepted without being stored.
                if (newValue instanceof Integer) {
                    try {
                        final Integer newInteger = (Integer) newValue;
                        // Values below 10 are refused, so the seek bar keeps its old value; for
                        // example 25 is saved as "radius" in the "preferences" file and accepted,
                        // while 5 is refused.
                        if (newInteger >= 10) {
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
                            editor.putInt("radius", newInteger);
                            editor.apply();
                            Log.w("_DEBUG_ LocationUpdSync", String.valueOf(newValue));
                            return true;
                        } else {
                            return false;
                        }
                    } catch (NumberFormatException nfe) {
                        return false;
                    }
                }
                return true;
            }
        });

        final SwitchPreference locationSwitch = findPreference("switch");
        // The starting lifecycleState follows locationSwitch.isChecked(): false gives 0, so the poll
        // runs, and true gives 1.
        if (!locationSwitch.isChecked()) {
            lifecycleState = 0;
        } else {
            lifecycleState = 1;
        }
       SwitchPreference darkModePreferenceSwitch = findPreference("switch_dark");
        Context context = getActivity();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when nothing has been saved, so a fresh install shows the switch on.
        boolean isDarkmode= sharedPreferences.getBoolean("dark_mode_preference",true);
// The switch is set from "dark_mode_preference", which is a different key from its own
// "switch_dark".
darkModePreferenceSwitch.setChecked(isDarkmode);
        // Shows the dialog, passes MODE_NIGHT_YES to AppCompatDelegate.setDefaultNightMode when
        // enabling and MODE_NIGHT_NO otherwise, then saves the choice in the default preferences
        // file. Always accepts the change.
        darkModePreferenceSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, @NonNull Object newValue) {
                AlertDialog.Builder alertDialogBuider = new AlertDialog.Builder(getActivity());
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_dark_mode_change, null);

                alertDialogBuider.setView(dialogView);

                final AlertDialog alert= alertDialogBuider.create();
           alert.show();
                Handler dialogDelayHandler = new Handler();
                dialogDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 5000);
                // A SwitchPreference passes its new state as a Boolean, which this cast and the
                // unboxing below rely on.
                Boolean enableDarkTheme = (Boolean) newValue;
                if (enableDarkTheme) {
                    // setDefaultNightMode applies to started activities, which may be recreated
                    // with the new theme.
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    try {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                Context context = getActivity();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("dark_mode_preference",enableDarkTheme);
                editor.apply();

            return true;

        }
        });
        // Looked up again so that pollTask can capture it as a final local.
        final Preference poiCountPreference = findPreference("poi_count");
        Log.w("_DEBUG_ Location_update", "check" + lifecycleState);

        // The handler is bound to the thread running onCreate. The Timer thread only posts pollTask
        // to it, so summary updates run on that thread and not on the timer.
        pollHandler = new Handler();
        timer= new Timer();
        pollTask = new Runnable() {
            @Override
            public void run() {
                if (lifecycleState == 0) {
                    // While syncInProgress is true, the fetching message is shown; otherwise the
                    // count from PoiDatabaseHelper is shown, so a count of 42 appears as "42".
                    poiCountPreference.setSummary((syncInProgress == false ? String.valueOf(new PoiDatabaseHelper(getActivity()).getPoiCount()) : "Trying to fetch POI data of current location"));
                    Log.w("_DEBUG_ Location_update", "handlertask" + lifecycleState);

                }

            }
        };
        // The first run is immediate (delay 0), then every 10000 ms.
        timer.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               pollHandler.post(pollTask);
                           }
                       }, 0, 10000);
        }



    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Resetting to 0 on start and resume lets the poll run while the screen is visible,
        // whatever the switch state.
        lifecycleState = 0;
        Log.w("_DEBUG_ LOCATIONSERVICE", "onResume");


    }

    @Override
    public void onStart() {
        super.onStart();
        // Same reset as onResume.
        lifecycleState = 0;
        Log.w("_DEBUG_ LOCATIONSERVICE", "onStart");

    }


    @Override
    public void onStop() {
        super.onStop();
        Log.w("_DEBUG_ LOCATIONSERVICE", "onStop");
        // 1 pauses summary updates while the screen is hidden; the timer keeps posting, but
        // pollTask does nothing.
        lifecycleState = 1;


    }

    /**
     * Sets lifecycleState to 1 and stops the poll.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleState = 1;
        // The poll ends with the fragment, so no timer thread outlives it.
        timer.cancel();
        // Drops a pollTask that is already posted but has not run yet, since cancel() only stops
        // future timer runs.
        pollHandler.removeCallbacks(pollTask);
        Log.w("_DEBUG_ LOCATIONSERVICE", "onDestroy");


    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 115 the battery optimization state is queried; no other request code
        // does anything here.
        if (requestCode == 115) {
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            pm.isIgnoringBatteryOptimizations(getActivity().getPackageName());
        }

    }



}
