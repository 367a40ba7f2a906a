package app.database;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class RecommendDeleteErrorListener implements Response.ErrorListener {

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        // The full trace goes to standard error; the log line below carries only the trace array's
        // identity string.
        volleyError.printStackTrace();
        Log.w("_DEBUG_ RecommendDelete", String.valueOf(volleyError.getStackTrace()));
    }
}
