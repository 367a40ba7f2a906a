package app.database;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;

public final class RecommendAddResponseListener implements Response.Listener {
    public RecommendAddResponseListener() {
    }

    @Override
    public final void onResponse(Object result) {
        JSONObject response = (JSONObject)result;

        try {
            // The value is ignored; getInt throws when "done" is missing or not numeric, which
            // skips the log line.
            response.getInt("done");
            Log.w("_DEBUG_ Recommend_add", response.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
