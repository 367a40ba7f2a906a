/*
 * Reports a failed rating upload with a long toast and a warning log. Unlike RatingSaveListener2,
 * it leaves the adapter's rating dialog open, so its submit button can be pressed again.
 */
package app.adapter;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class RatingErrorListener3 implements Response.ErrorListener {
    public final RecommendationAdapter2 adapter;

    public RatingErrorListener3(RecommendationAdapter2 adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        Toast.makeText(this.adapter.context, "failed to send rating volley : "+error.getStackTrace(), Toast.LENGTH_LONG).show();
        Log.w("abcd upd recommendation", String.valueOf(error.getStackTrace()));
    }
}
