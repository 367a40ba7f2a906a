/*
 * Static helpers for device checks: requesting location permission, hashing text to SHA-1 hex,
 * pinging a host with the system ping command, and reading whether location is turned on. The
 * methods share no state and can be called in any order.
 */
package app.offlinemap;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.security.MessageDigest;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

public final class DeviceUtils {

    public static void requestLocationPermission(FragmentActivity activity) {
        int permissionCheck = ContextCompat.checkSelfPermission(activity,
                "android.permission.ACCESS_FINE_LOCATION");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, only fine location is requested. Otherwise storage read and
            // write are requested alongside it, and both paths use request code 1.
            if (activity.shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{"android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 1);
            }
        }
    }

    public static String sha1(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(text.getBytes("UTF-8"));
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 to
                // keep zero padding. Byte 0x0a gives 266, then "10a", then "0a", so the result is
                // 40 lowercase characters.
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public static boolean pingServer()
            throws IOException, InterruptedException {
        String command = "ping -c 1 server.example";
        Process process = Runtime.getRuntime().exec(command);
        try {
            // waitFor blocks until ping exits, so this must not run on the main thread. Exit code
            // 0 means a reply arrived.
            return (process.waitFor() == 0);
        } finally {
            // Closes the process's pipes.
            process.destroy();
        }
    }

    public static Boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager lm = (LocationManager)
            context.getSystemService(Context.LOCATION_SERVICE);
            return lm.isLocationEnabled();
        } else {
            // Before API 28, the secure LOCATION_MODE setting is read instead, defaulting to off
            // when it is absent.
            int mode = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
            return (mode != Settings.Secure.LOCATION_MODE_OFF);
    }
}


}
