/*
 * Volley POST to the server's delete_user_data.php script that sends the stored uuid, plus a crc
 * derived from uuid and signature, as form fields. Volley calls getHeaders and getParams when it
 * builds the request, and the given listeners receive the string response or the error.
 */
package app.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.dortadex.nsr.R;

import java.util.HashMap;
import java.util.Map;

import app.offlinemap.DeviceUtils;

public final class DeleteUserDataRequest extends StringRequest {
    public final Context appContext;

    public DeleteUserDataRequest(Response.Listener<String>
                                         listner, Response.ErrorListener errorListener, Context context) {
        super(Request.Method.POST, context.getString(R.string.SERVER_URL) + "/App_Scripts/delete_user_data.php",
                listner, errorListener);
        // Preferences are read each time getParams() runs, not here, so values stored after
        // construction are still sent.
        appContext = context;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // Declares form encoding to match the plain key/value map built in getParams().
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        SharedPreferences pref = appContext.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String uuid = pref.getString("uuid", null);
        String signature = pref.getString("signature", null);
        // crc is the SHA-1 of uuid and signature joined as strings; if either is missing from the
        // file, Java concatenation inserts the text "null" in its place.
        String crc = DeviceUtils.sha1(uuid + signature);
        Log.w("_DEBUG_details_location", String.valueOf(uuid));
        // Only uuid and crc are sent; the signature itself never leaves the device in this
        // request.
        params.put("uuid", uuid);
        params.put("crc", crc);
        return params;
    }
}
