/*
 * Volley error callback for the availability request: it logs the error message and dismisses the
 * shared settings progress dialog.
 */
package app.history;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class AvailabilityErrorListener implements Response.ErrorListener {
    public AvailabilityErrorListener() {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.w("_DEBUG_ location", String.valueOf(error.getMessage()));
        // A null dialog or any other failure while dismissing is ignored.
        try{
            SettingsFragment.progressDialog.dismiss();
        }catch (Exception ignored){}
    }
}
