/*
 * Handles the server reply to a rating upload: a reply whose success field is true leads to a
 * "Rating saved" toast and stores the rating locally for the place. A failure, whether in the
 * reply or while saving, shows an error toast, and each path cancels the adapter's rating dialog.
 */
package app.adapter;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.database.UserDataHelper;

public final class RatingResponseListener implements Response.Listener {

    public final RecommendationAdapter.RecommendationViewHolder holder;
    /**
     * The rating as read from the dialog's bar; it is stored locally cut to a whole number, so 3.5
     * becomes 3.
     */
    public final float rating;
    public final String poiName;
    public final String categoryName;

    public RatingResponseListener(RecommendationAdapter.RecommendationViewHolder holder, String poiName, String categoryName, float rating) {
        this.holder = holder;
        this.rating = rating;
        this.poiName = poiName;
        this.categoryName = categoryName;
    }

    @Override
    public void onResponse(Object result) {
        // The request that uses this listener is a JsonObjectRequest, so the reply arrives as a
        // JSONObject.
        JSONObject response = (JSONObject) result;
        try {
            // Only a reply whose boolean "success" field is true goes on to the save step. A false,
            // missing or non-boolean field goes to the failure branch.
            if (!response.getBoolean("success")) throw new JSONException("the server did not save it");
            Log.w("abcd send rating", response.toString());
        } catch (Exception e) {
            Log.w("abcd send rating fail:", String.valueOf(e.getStackTrace()));
            Toast.makeText(this.holder.getAdapter().context, "failed to send rating :"+ e.getMessage(), Toast.LENGTH_LONG).show();
            // The adapter's dialog field has to hold the rating dialog already, which the rate
            // menu choice sets before the request is sent.
            this.holder.getAdapter().dialog.cancel();
            return;
        }
        try{
            Toast.makeText(this.holder.getAdapter().context, "Rating saved", Toast.LENGTH_LONG).show();
            UserDataHelper userDataHelper = new UserDataHelper(this.holder.getAdapter().context);
            userDataHelper.setRecommendationRating((int)rating, poiName, categoryName);
            this.holder.getAdapter().dialog.cancel();
        }
        catch (Exception e){
            Log.w("abcd send rating fail:", String.valueOf(e.getStackTrace()));
            Toast.makeText(this.holder.getAdapter().context, "failed to send rating :"+ e.getMessage(), Toast.LENGTH_LONG).show();
            this.holder.getAdapter().dialog.cancel();
        }
    }
}
