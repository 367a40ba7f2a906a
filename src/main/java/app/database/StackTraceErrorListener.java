package app.database;

import app.response.ResponseCallbacks;
import app.response.ResponseError;

/**
 * Error listener that only prints the stack trace, with no logging or retry.
 */
public final class StackTraceErrorListener implements ResponseCallbacks.ErrorListener {
    public StackTraceErrorListener() {
    }

    @Override
    public final void onErrorResponse(ResponseError error) {
        error.printStackTrace();
    }
}
