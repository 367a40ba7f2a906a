package com.dortadex.nsr.Services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.TimeUnit;

import app.database.PoiDatabaseHelper;
import app.history.CenterMarkerOnceRunnable;
import app.history.MapFragment;

/**
 * Background tracking: takes the last location, updates the visit history, shows the fix on the
 * map page and moves the pin, then queues its own next run 5 minutes later as unique work.
 * WorkManager's cancelAllWork (the settings' location switch) ends the chain.
 */
public class LocationService extends Worker {

    public LocationService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context ctx = getApplicationContext();
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location = null;
            try {
                // doWork runs on a worker thread, so the task may be awaited here.
                location = Tasks.await(LocationServices.getFusedLocationProviderClient(ctx).getLastLocation());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (location != null) {
                final double lat = location.getLatitude();
                final double lng = location.getLongitude();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The History page's rows open dialogs on the context handed on, so the
                        // live home screen is preferred to the application context.
                        Context ui = MapFragment.homeActivity != null ? MapFragment.homeActivity : ctx;
                        new PoiDatabaseHelper(ctx).updateVisitHistory(lat, lng, ui);
                        if (MapFragment.hostActivity != null) {
                            MapFragment.setStatus("Latitude: " + lat + " Longitude: " + lng);
                        }
                    }
                });
                handler.post(new CenterMarkerOnceRunnable(lat, lng));
            }
        }
        OneTimeWorkRequest next = new OneTimeWorkRequest.Builder(LocationService.class)
                .setInitialDelay(5, TimeUnit.MINUTES).build();
        WorkManager.getInstance(ctx).enqueueUniqueWork("location_service", ExistingWorkPolicy.REPLACE, next);
        return Result.success();
    }
}
