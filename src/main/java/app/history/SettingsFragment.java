package app.history;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertController;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import app.database.PoiDatabaseHelper;

import com.dortadex.nsr.Activities.HomeActivity;
import com.dortadex.nsr.Activities.LogActivity;
import com.dortadex.nsr.Activities.LogHistoryActivity;
import com.dortadex.nsr.Activities.Recommendations_Activity;
import com.dortadex.nsr.R;
import com.dortadex.nsr.Services.SynchronizerService;

import java.io.File;
import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Settings screen. lifecycleState gates the POI-count poll started in y: at 0 the poll rewrites
 * the count summary, at any other value it leaves the summary alone. This fragment's callbacks and
 * LocationSwitchListener both write it.
 */
public class SettingsFragment extends androidx.preference.b {
    public int lifecycleState=0;
    /**
     * Static, so one flag is shared by every instance. While it is true the poll shows a fetching
     * message instead of the count.
     */
    public static boolean syncInProgress = false;
    public static ProgressDialog progressDialog;
    public Runnable pollTask;
    public Handler pollHandler;
    /**
     * Inflates R.xml.preferences against U, installs the result as U.g when it differs from the
     * current screen, then attaches the change and click handlers. Throws when U is still null.
     */
    @Override
    public void Y() {
        androidx.preference.e_2 preferenceManager = U;
        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final Context context = n();
        PreferenceScreen rootScreen = U.g;
        // Inflate the preferences from XML
        preferenceManager.e = true;
        r0.e_2 inflater = new r0.e_2(context, preferenceManager);
        XmlResourceParser xmlResourceParser = context.getResources().getXml(R.xml.preferences);
        PreferenceGroup inflatedGroup;
        try {
            inflatedGroup = inflater.c(xmlResourceParser, rootScreen);
        } finally {
            // Closed in finally so the parser is released even when inflation throws.
            xmlResourceParser.close();
        }
        // The XML root must be a PreferenceScreen, otherwise this cast throws ClassCastException.
        PreferenceScreen preferenceScreen = (PreferenceScreen) inflatedGroup;
        preferenceScreen.k(preferenceManager);
        SharedPreferences.Editor pendingEditor = preferenceManager.d;
        // Pending edits are applied only when an editor exists. apply() writes asynchronously and
        // does not block here.
        if (pendingEditor != null) {
            pendingEditor.apply();
        }
        boolean itemsUpdated = false;
        // Cleared only after pending edits are applied. It was raised just before the inflater was
        // built, so keep the two assignments around the inflation.
        preferenceManager.e = false;

        androidx.preference.e_2 currentManager = this.U;
        PreferenceScreen currentScreen = currentManager.g;
        // Only a different screen instance is swapped in. The old screen gets n() before it is
        // replaced, and re-installing the same instance changes nothing.
        if (preferenceScreen != currentScreen) {
            if (currentScreen != null) {
                currentScreen.n();
            }
            currentManager.g = preferenceScreen;

            itemsUpdated = true;
        }
        if (itemsUpdated) {
            this.W = true;
            // The hasMessages check keeps at most one message 1 queued, so repeated installs
            // collapse into one.
            if (this.X && !this.Z.hasMessages(1)) {
                this.Z.obtainMessage(1).sendToTarget();
            }
        }
        final CheckBoxPreference checkBox = (CheckBoxPreference) a("checkbox");
        final SwitchPreference locationSwitch = (SwitchPreference) a("switch");

        final Preference poiCountPreference = a("poi_count");
        // Set once from the database here. The ten-second poll in y refreshes it afterwards.
        poiCountPreference.w(String.valueOf(new PoiDatabaseHelper(l()).getPoiCount()));

        final ListPreference syncInterval = (ListPreference) a("frequency");
        syncInterval.f = new SyncIntervalListener(this);

        final Preference showPrivacy = a("show_privacy");

        showPrivacy.g=new PrivacyPolicyClickListener(this);

        locationSwitch.f=new LocationSwitchListener(this,locationSwitch);


    }


    /**
     * Fills the version and UUID summaries, hides the offline-map and sync rows, and attaches
     * handlers. It also starts a timer that refreshes the POI count every ten seconds.
     */
    @Override
    public void y(@Nullable Bundle bundle) {
        super.y(bundle);

        try {
            PackageInfo pInfo = l().getPackageManager().getPackageInfo(l().getPackageName(), 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;
            Preference version = a("version");
            // For example, versionName "2.3" with versionCode 14 gives "Version:2.3.14".
            version.w("Version:" + versionName +"."+ versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Failures here are only logged, so setting the UUID row cannot stop the remaining setup.
        try{
            SharedPreferences userSettings = l().getSharedPreferences(
                    "preferences", 0);
            // uuid is null when it was never stored, and that null goes into the summary as it is.
            String uuid = userSettings.getString("uuid", null);

            Preference version = a("UUID");
            version.w(uuid);
        }
        catch (Exception e){
            Log.w("_DEBUG_ error",e.getMessage());
        }


        // The offline map counts as downloaded only when this file exists under the app's files
        // directory.
        final File mapDatabaseFile = new File(l().getFilesDir() + "/osmdroid/map.sqlite");
        if (mapDatabaseFile.exists()) {
            // Both branches hide this row. removeCallbacks before post keeps at most one copy of
            // the adapter runnable queued.
            Preference preference_download_map = a("offline_maps");
            // Hide the preference and notify the adapter
            if (preference_download_map.x) {
                preference_download_map.x = false;
                Preference.c_2 hierarchyListener = preference_download_map.H;
                if (hierarchyListener != null) {
                    androidx.preference.c_2 adapter = (androidx.preference.c_2) hierarchyListener;
                    Handler adapterHandler = adapter.g;
                    Runnable syncRunnable = adapter.h;
                    adapterHandler.removeCallbacks(syncRunnable);
                    adapterHandler.post(syncRunnable);
                }
            }

        } else {
            Preference offlineMapPreference = a("offline_maps");
            // Hide the preference and notify the adapter
            if (offlineMapPreference.x) {
                offlineMapPreference.x = false;
                Preference.c_2 hierarchyListener = offlineMapPreference.H;
                if (hierarchyListener != null) {
                    androidx.preference.c_2 adapter = (androidx.preference.c_2) hierarchyListener;
                    Handler adapterHandler = adapter.g;
                    Runnable syncRunnable = adapter.h;
                    adapterHandler.removeCallbacks(syncRunnable);
                    adapterHandler.post(syncRunnable);
                }
            }
            offlineMapPreference.g = new Preference.e_2() {
                @Override
                public void a(@NonNull Preference preference) {

                    // The file is checked again on click because it may have appeared after the
                    // screen was built.
                    if(mapDatabaseFile.exists()){
                        Toast.makeText(n(), "Map already downloaded", Toast.LENGTH_LONG).show();
                    }
                    else {
                        SharedPreferences.Editor mapEditor = l().getSharedPreferences("preferences", 0).edit();
                        // offline_pref is set to 1 before any loading starts.
                        mapEditor.putInt("offline_pref",1);
                        mapEditor.apply();
                        MapFragment.loadCityData(n());
                        MapFragment.homeActivity.runOnUiThread(new ShowProgressDialogRunnable());
                        progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextAlignment(View.TEXT_ALIGNMENT_INHERIT);
                        MapFragment.loadCityData(l());
                    }
                }
            };


        }


        Preference preference_delete_data = a("delete_data");
        preference_delete_data.g = new Preference.e_2() {
            @Override
            public void a(@NonNull Preference preference_delete_data) {
                final androidx.fragment.app.g_2 context = l();
                // Ask for confirmation before wiping user data
                androidx.appcompat.app.d_2.a_2 builder = new androidx.appcompat.app.d_2.a_2(context);
                AlertController.b params = builder.a;
                params.g = "Do you want to wipe user data?";
                params.n = true;
                // Data is wiped only from the Yes button. No does nothing beyond closing the
                // dialog.
                builder.c("Yes", new WipeDataClickListener(SettingsFragment.this, context));
                builder.b("No", new CancelClickListener());
                builder.a().show();
            }
        };

        Preference preference_recommendation = a("show_recommendations");

        preference_recommendation.g = new Preference.e_2() {
            @Override
            public void a(@NonNull Preference preference_recommendation) {
                // Any exception, including a ClassCastException when the host is not a
                // HomeActivity, becomes a long toast instead of a crash.
                try {

                    X(new Intent(l(), Recommendations_Activity.class));
                    ((HomeActivity) l()).overridePendingTransition(0, 0);
                } catch (Exception ex) {
                    String name = String.valueOf(ex);
                    Toast.makeText(l(), name, Toast.LENGTH_LONG).show();
                }
                return;
            }
        };
        Preference preference_history = a("show_history");
        preference_history.g = new Preference.e_2() {
            @Override
            public void a(@NonNull Preference preference_delete_data) {
                try {

                    X(new Intent(l(), LogHistoryActivity.class));
                    ((HomeActivity) l()).overridePendingTransition(0, 0);
                } catch (Exception ex) {
                    String name = String.valueOf(ex);
                    Toast.makeText(l(), name, Toast.LENGTH_LONG).show();
                }

            }
        };

        Preference preference_rateus = a("rate_us");
        preference_rateus.g = new Preference.e_2() {
            @Override
            public void a(@NonNull Preference preference_rateus) {
                // The market: URI is tried first. When no activity can handle it, the web store
                // page for the same package id is opened instead.
                try {
                    Context context = l();

                    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    X(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Context context = l();
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    X(intent);
                }
            }
        };

        Preference preference_logs = a("show_logs");

        preference_logs.g = new Preference.e_2() {
            @Override
            public void a(@NonNull Preference preference_logs) {
                try {
                    X(new Intent(l(), LogActivity.class));
                    ((HomeActivity) l()).overridePendingTransition(0, 0);
                } catch (Exception ex) {
                    String name = String.valueOf(ex);
                    Toast.makeText(l(), name, Toast.LENGTH_LONG).show();
                }
            }
        };
        // This row is hidden but still gets a click handler below.
        Preference updateAll = a("Synchronize Everything");
        // Hide the preference and notify the adapter
        if (updateAll.x) {
            updateAll.x = false;
            Preference.c_2 hierarchyListener = updateAll.H;
            if (hierarchyListener != null) {
                androidx.preference.c_2 adapter = (androidx.preference.c_2) hierarchyListener;
                Handler adapterHandler = adapter.g;
                Runnable syncRunnable = adapter.h;
                adapterHandler.removeCallbacks(syncRunnable);
                adapterHandler.post(syncRunnable);
            }
        }

        // Enqueues a 15-minute periodic SynchronizerService request whose only settings are two
        // false flags. Its work name differs from the one SyncIntervalListener uses, so the two
        // names never refer to the same work.
        updateAll.g = new Preference.e_2() {
            @Override
            public void a(@NonNull Preference updateAll) {
                g1.b.a_2 builder2 = new g1.b.a_2();
                builder2.a = false;
                builder2.b = false;
                final g1.b contraints = builder2.a();
                g1.m_2.a_2 builder3 = new g1.j_2.a_2(
                        SynchronizerService.class, 15, TimeUnit.MINUTES);
                builder3.b_3.j = contraints;
                g1.j_2 request2 = (g1.j_2) builder3.a();
                h1.z_2.e(n()).c("syncronization_service", request2);
            }
        };

        SeekBarPreference seekBarPreference = (SeekBarPreference) a("radius");
        seekBarPreference.f = new Preference.d_2() {
            @Override
            public boolean a(@NonNull Serializable newValue) {
                // An Integer of 10 or more is stored under "radius" and accepted. A smaller
                // Integer is rejected, so the bar keeps its old value. A value that is not an
                // Integer is accepted without being stored.
                if (newValue instanceof Integer) {
                    try {
                        final Integer newInteger = (Integer) newValue;
                        if (newInteger >= 10) {
                            SharedPreferences.Editor editor = l().getSharedPreferences("preferences", 0).edit();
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
        };

        final SwitchPreference locationSwitch = (SwitchPreference) a("switch");
        // The starting lifecycleState follows locationSwitch.O: false gives 0, so the poll runs,
        // and true gives 1.
        if (!locationSwitch.O) {
            lifecycleState = 0;
        } else {
            lifecycleState = 1;
        }
       SwitchPreference darkModePreferenceSwitch = (SwitchPreference) a("switch_dark");
        Context context = l();
        SharedPreferences sharedPreferences = context.getSharedPreferences(androidx.preference.e_2.a(context), Context.MODE_PRIVATE);
        // Defaults to true when nothing was saved. The switch is set from this stored value, not
        // from its own state.
        boolean isDarkmode= sharedPreferences.getBoolean("dark_mode_preference",true);
        SwitchPreferenceCompat dark_mode_pref = (SwitchPreferenceCompat) a("dark_mode_key");
darkModePreferenceSwitch.z(isDarkmode);
        // Shows the dialog, passes 2 to c.d_2.u when enabling and 1 otherwise, then saves the
        // choice in the default preferences file. Always accepts the change.
        darkModePreferenceSwitch.f = new Preference.d_2() {
        @Override
        public boolean a(@NonNull Serializable newValue) {
                androidx.appcompat.app.d_2.a_2 alertDialogBuider = new androidx.appcompat.app.d_2.a_2(l());
                View dialogView = o().inflate(R.layout.dialog_dark_mode_change, null);

                alertDialogBuider.a.s = dialogView;

                final androidx.appcompat.app.d_2 alert= alertDialogBuider.a();
           alert.show();
                Handler dialogDelayHandler = new Handler();
                dialogDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 5000);
                Boolean enableDarkTheme = (Boolean) newValue;
                if (enableDarkTheme) {
                    c.d_2.u(2);
                } else {
                    try {
                        c.d_2.u(1);

                    } catch (Exception e) {
                        Toast.makeText(l(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                Context context = l();
                SharedPreferences.Editor editor = context.getSharedPreferences(androidx.preference.e_2.a(context), 0).edit();
                editor.putBoolean("dark_mode_preference",enableDarkTheme);
                editor.apply();

            return true;

        }
        };
        final Preference poiCountPreference = a("poi_count");
        Log.w("_DEBUG_ Location_update", "check" + lifecycleState);

        // The handler is bound to the thread running y. The Timer thread only posts pollTask to
        // it, so summary updates run on that thread and not on the timer.
        pollHandler = new Handler();
        final Timer timer= new Timer();
        pollTask = new Runnable() {
            @Override
            public void run() {
                if (lifecycleState == 0) {
                    // Each tick opens a new PoiDatabaseHelper to read the count.
                    poiCountPreference.w((syncInProgress == false ? String.valueOf(new PoiDatabaseHelper(l()).getPoiCount()) : "Trying to fetch POI data of current location"));
                    Log.w("_DEBUG_ Location_update", "handlertask" + lifecycleState);

                }

            }
        };
        // First run is immediate, then every 10000 ms.
        timer.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               pollHandler.post(pollTask);
                           }
                       }, 0, 10000);
        }



    @Override
    public void E() {
        super.E();
    }


    /**
     * Sets lifecycleState to 0 so the poll starts updating the count again.
     */
    @Override
    public void F() {
        super.F();
        lifecycleState = 0;
        Log.w("_DEBUG_ LOCATIONSERVICE", "onResume");


    }

    /**
     * Sets lifecycleState to 0 so the poll starts updating the count again.
     */
    @Override
    public void H() {
        super.H();
        lifecycleState = 0;
        Log.w("_DEBUG_ LOCATIONSERVICE", "onStart");

    }


    /**
     * Sets lifecycleState to 1, so later poll ticks leave the summary unchanged.
     */
    @Override
    public void I() {
        super.I();
        Log.w("_DEBUG_ LOCATIONSERVICE", "onStop");
        lifecycleState = 1;


    }

    /**
     * Sets lifecycleState to 1, so later poll ticks leave the summary unchanged.
     */
    @Override
    public void A() {
        super.A();
        lifecycleState = 1;
        Log.w("_DEBUG_ LOCATIONSERVICE", "onDestroy");


    }
    @Override
    public void w(int requestCode, int resultCode, Intent data) {
        super.w(requestCode, resultCode, data);
        // Only request code 115 triggers the battery-optimization query.
        if (requestCode == 115) {
            PowerManager pm = (PowerManager) l().getSystemService(Context.POWER_SERVICE);
            pm.isIgnoringBatteryOptimizations(l().getPackageName());
        }

    }



}
