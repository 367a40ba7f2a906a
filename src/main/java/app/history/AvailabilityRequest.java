package app.history;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.dortadex.nsr.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Form-encoded POST asking the server whether an offline map exists for the city. The reply and
 * the prompt that follows are AvailabilityResponseListener's.
 */
public final class AvailabilityRequest extends StringRequest {
    public final String city;

    public AvailabilityRequest(Response.ErrorListener errorListener, AvailabilityResponseListener listener, String city) {
        super(Request.Method.POST, listener.context.getString(R.string.SERVER_URL) + "/App_Scripts/offline_map.php",
                listener, errorListener);
        this.city = city;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("city", city);
        return params;
    }
}
