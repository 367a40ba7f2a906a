/*
 * Handles a failed rating request from RatingClickListenerAlt with a long toast and a warning log
 * only; nothing is saved locally and the adapter's rating dialog is left open.
 */
package app.adapter;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class RatingErrorListenerAlt implements Response.ErrorListener {

    public final HistoryAdapter2 adapter;

    public RatingErrorListenerAlt(HistoryAdapter2 adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Toast.makeText(adapter.context,"failed to send rating volley : " + error.getStackTrace(), Toast.LENGTH_LONG).show();
        Log.w("abcd upd recommendation", String.valueOf(error.getStackTrace()));
    }
}
