package com.dortadex.nsr.Services;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;

import app.database.PoiDatabaseHelper;
import app.database.UserDataHelper;
import app.history.MapFragment;
import app.offlinemap.DeviceUtils;

/**
 * Periodic sync: uploads every visit of getPoiHistoryForUpload through uploadPoi, with the crc
 * that PoiDatabaseHelper.updateVisitHistory builds. An empty history sends nothing.
 */
public class SynchronizerService extends Worker {

    public SynchronizerService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        SharedPreferences pref = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String uuid = pref.getString("uuid", null);
        String signature = pref.getString("signature", null);
        try {
            // Each entry is {SHA-1 of name, SHA-1 of category, epoch milliseconds}.
            for (String[] poi : new UserDataHelper(ctx).getPoiHistoryForUpload()) {
                String crc = DeviceUtils.sha1(uuid + poi[0] + poi[1] + signature);
                // A recommendation it deletes rebuilds the list on this context: the live home
                // screen when there is one.
                PoiDatabaseHelper.uploadPoi(MapFragment.homeActivity != null ? MapFragment.homeActivity : ctx,
                        uuid, crc, poi[0], poi[1], poi[2]);
            }
        } catch (IOException e) {
            // An empty history throws IOException: nothing to send.
        } catch (Exception e) {
            return Result.failure();
        }
        return Result.success();
    }
}
