package app.database;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;

public final class RecommendDeleteResponseListener implements Response.Listener {
    public RecommendDeleteResponseListener() {
    }

    @Override
    public final void onResponse(Object result) {
        JSONObject response = (JSONObject)result;

        try {
            // The value is unused; reading it checks that "done" is an int, otherwise the
            // exception message is logged instead.
            response.getInt("done");
            Log.w("_DEBUG_ RecommendDelete", response.toString());
        } catch (JSONException e) {
            Log.w("_DEBUG_ RecommendDelete", e.getMessage());
        }

    }
}
