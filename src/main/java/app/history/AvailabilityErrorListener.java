package app.history;

import android.util.Log;

import http.HttpError;
import http.Reply;

/**
 * On a failed request the message is logged, and the settings progress dialog is closed if one
 * exists.
 */
public class AvailabilityErrorListener implements Reply.ErrorListener {
    public AvailabilityErrorListener() {
    }

    @Override
    public void onError(HttpError error) {
        Log.w("_DEBUG_ location", String.valueOf(error.getMessage()));
        try{
            SettingsFragment.progressDialog.dismiss();
        }catch (Exception ignored){}
    }
}
