/*
 * Handles the server's reply to a rating upload. Only a reply whose success flag is true stores
 * the rating locally through UserDataHelper. Any other reply, or an exception while storing, is
 * shown as a failure toast. Both outcomes cancel the dialog the adapter last opened.
 */
package app.adapter;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;

import app.database.UserDataHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class RatingSaveListener2 implements Response.Listener {
    public final RecommendationAdapter2 adapter;
    public final String poiName;
    public final String category;
    public final float rating;

    public RatingSaveListener2(RecommendationAdapter2 adapter, String poiName, String category, float rating) {
            this.adapter = adapter;
            this.poiName = poiName;
            this.category = category;
            this.rating = rating;
        }

    @Override
    public void onResponse(Object response) {

        // The cast holds because the request was built as a JsonObjectRequest.
        JSONObject jsonResponse = (JSONObject) response;

        try{
            // Throws if the response has no boolean "success" flag, or it is false
            if (!jsonResponse.getBoolean("success")) throw new JSONException("the server did not save it");
            Log.w("abcd send rating", jsonResponse.toString());
            Toast.makeText(this.adapter.context, "Rating saved", Toast.LENGTH_LONG).show();
            UserDataHelper userDataHelper = new UserDataHelper(this.adapter.context);
            // The cast truncates, so 4.5 is stored as 4, and the next bind of this row reads that
            // value back.
            userDataHelper.setRecommendationRating((int) this.rating, this.poiName, this.category);
            this.adapter.dialog.cancel();
        }
        catch (Exception e)
        {
            Log.w("abcd send rating fail:", String.valueOf(e.getStackTrace()));
            Toast.makeText(this.adapter.context, "failed to send rating :"+e.getMessage(), Toast.LENGTH_LONG).show();
            this.adapter.dialog.cancel();
        }


    }


}
