package app.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import app.offlinemap.DeviceUtils;

/**
 * Form-encoded request that identifies the device by uuid plus a SHA-1 check value built from the
 * stored signature.
 */
public final class DeleteUserDataRequest extends v1.k_2 {
    public final Context appContext;

    public DeleteUserDataRequest(androidx.fragment.app.d_2
                                         listner, androidx.fragment.app.d_2 errorListener, Context context) {
        super("https://api.example/App_Scripts/delete_user_data.php",
                listner, errorListener);
        // Preferences are read each time i() runs, not here, so values stored after construction
        // are still sent.
        appContext = context;
    }

    @Override
    public Map<String, String> h() {
        Map<String, String> headers = new HashMap<String, String>();
        // Declares form encoding to match the plain key/value map built in i().
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
    }

    @Override
    public Map<String, String> i() {
        Map<String, String> params = new HashMap<String, String>();
        SharedPreferences pref = appContext.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String uuid = pref.getString("uuid", null);
        String signature = pref.getString("signature", null);
        // crc is sha1(uuid + signature). Java string concatenation turns a missing uuid or
        // signature into the text null before hashing.
        String crc = DeviceUtils.sha1(uuid + signature);
        Log.w("_DEBUG_details_location", uuid);
        params.put("uuid", uuid);
        params.put("crc", crc);
        return params;
    }
}
