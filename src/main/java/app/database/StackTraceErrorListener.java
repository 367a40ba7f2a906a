package app.database;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Error listener that only prints the stack trace, with no logging or retry.
 */
public final class StackTraceErrorListener implements Response.ErrorListener {
    public StackTraceErrorListener() {
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        error.printStackTrace();
    }
}
