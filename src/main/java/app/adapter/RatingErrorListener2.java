/*
 * Handles a failed rating upload by showing a long toast in the recommendation adapter's context
 * and logging a warning; the holder serves only to reach that adapter.
 */
package app.adapter;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class RatingErrorListener2 implements Response.ErrorListener {
    public final RecommendationAdapter.RecommendationViewHolder holder;

    public RatingErrorListener2(RecommendationAdapter.RecommendationViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Toast.makeText(this.holder.getAdapter().context, "failed to send rating volley : "+ error.getStackTrace(), Toast.LENGTH_LONG).show();
        Log.w("abcd upd recommendation", String.valueOf(error.getStackTrace()));
    }
}
