/*
 * Handles the server's reply to a rating sent by RatingClickListenerAlt. A reply whose "success"
 * field is true triggers a toast and a local copy of the rating, truncated to a whole number and
 * keyed by the POI's name and category; any other reply or parse problem shows the failure
 * message. Either way the adapter's dialog is cancelled.
 */
package app.adapter;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;

import app.database.UserDataHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class RatingSaveListenerAlt implements Response.Listener {

    public final HistoryAdapter2 adapter;
    public final String poiName;
    public final String category;
    /**
     * Kept as the dialog's float and truncated only when stored, so 3.5 is saved as 3.
     */
    public final float rating;

    public RatingSaveListenerAlt(float rating, HistoryAdapter2 adapter, String poiName, String category) {
        this.adapter = adapter;
        this.poiName = poiName;
        this.category = category;
        this.rating = rating;
    }

    @Override
    public void onResponse(Object result) {
        // The JsonObjectRequest built in RatingClickListenerAlt delivers a JSONObject, which this
        // cast relies on.
        JSONObject response = (JSONObject) result;
        try {
            // A false, missing or non-boolean "success" key throws here, which skips the local save
            // and goes to the catch.
            if (!response.getBoolean("success")) throw new JSONException("the server did not save it");
            Log.w("abcd send rating", response.toString());
            Toast.makeText(adapter.context, "Rating saved", Toast.LENGTH_LONG).show();
            //save to local
            UserDataHelper mUserDbHelper = new UserDataHelper(adapter.context);
            // Saved under the plain name and category, not the hashed values sent to the server.
            mUserDbHelper.setRecommendationRating((int) rating, poiName, category);
            adapter.dialog.cancel();
        } catch (Exception e) {
            Log.w("abcd send rating fail:", String.valueOf(e.getStackTrace()));
            Toast.makeText(adapter.context,"failed to send rating :" + e.getMessage(), Toast.LENGTH_LONG).show();
            // Both branches cancel the dialog, so it closes on every server reply.
            adapter.dialog.cancel();
        }
    }
}
