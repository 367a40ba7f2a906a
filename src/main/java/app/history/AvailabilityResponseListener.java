/*
 * Volley success callback for the availability request. It parses the JSON reply, closes the
 * progress dialog on the UI thread, and then either tells the user no offline map exists or hands
 * the download URL to an OfflinePromptRunnable. The context and preferences editor kept here are
 * read later by that prompt and by its buttons.
 */
package app.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.dortadex.nsr.Activities.HomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;

public class AvailabilityResponseListener implements Response.Listener {
    public final Context context;
    public final SharedPreferences.Editor editor;

    public AvailabilityResponseListener(Context context, SharedPreferences.Editor editor) {
        this.context = context;
        this.editor = editor;
    }

    @Override
    public void onResponse(Object result) {
        final String response = (String) result;
        Log.w("location_of_response", response);
        try {
            HomeActivity homeActivity = MapFragment.homeActivity;
            // Dismissal is queued before parsing, so the dialog closes even when the JSON is
            // malformed or a key is missing.
            homeActivity.runOnUiThread(new DismissProgressRunnable());
            JSONObject jsonObject = new JSONObject(response);
            int available = jsonObject.getInt("available");
            // An available value of 0 means there is no map; any other number, such as 1, reads
            // the url key and shows the prompt.
            if (available == 0) {
                //Offline Map not available, let user know about it
                Toast.makeText(context, "Offline Map not available", Toast.LENGTH_LONG).show();
            } else {
                final String url;//url of file we are downloading
                url = jsonObject.getString("url");
                homeActivity.runOnUiThread(new OfflinePromptRunnable(this, url));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
