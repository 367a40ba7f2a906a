package app.database;

import android.util.Log;

import app.response.ResponseCallbacks;
import app.response.ResponseError;

public final class RecommendDeleteErrorListener implements ResponseCallbacks.ErrorListener {

    @Override
    public final void onErrorResponse(ResponseError volleyError) {
        // The full trace goes to standard error; the log line below carries only the trace array's
        // identity string.
        volleyError.printStackTrace();
        Log.w("_DEBUG_ RecommendDelete", String.valueOf(volleyError.getStackTrace()));
    }
}
