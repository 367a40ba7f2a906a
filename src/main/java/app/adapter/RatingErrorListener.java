/*
 * Reports a failed rating request from RatingClickListener with a long toast and a warning log; it
 * saves nothing locally and leaves the adapter's dialog open.
 */
package app.adapter;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class RatingErrorListener implements Response.ErrorListener {

    public final HistoryAdapter adapter;

    public RatingErrorListener(HistoryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Toast.makeText(adapter.context,"failed to send rating volley : " + error.getStackTrace(), Toast.LENGTH_LONG).show();
        Log.w("abcd upd recommendation", String.valueOf(error.getStackTrace()));
    }
}
