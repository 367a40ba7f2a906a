package com.dortadex.nsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import app.database.UserDataHelper;
import app.offlinemap.DeviceUtils;

import com.dortadex.nsr.Activities.HomeActivity;
import com.dortadex.nsr.Activities.MainActivity;
import com.dortadex.nsr.stubs.ServerReplacement;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest extends AppTestSupport {

    private MainActivity startMain(boolean registered) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dark_mode_preference", false).commit();
        if (registered) {
            ContentValues v = new ContentValues();
            v.put("uid", "u1");
            v.put("signature", "s1");
            new UserDataHelper(app).getWritableDatabase().insert("UserDetails", null, v);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void assertOpensHome(MainActivity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void locationPromptYesAsksAndNoContinues() {
        MainActivity a = startMain(true);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(1, req.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, req.requestedPermissions[0]);
        shadowOf(a).clearNextStartedActivities();
        a.onRequestPermissionsResult(0, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(a).getNextStartedActivity());
        // A denied request still continues to HomeActivity.
        a.onRequestPermissionsResult(1, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertOpensHome(a);

        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(b).getLastRequestedPermission());
        assertOpensHome(b);
    }

    @Test
    public void laterStartOpensHomeAfterTwoSeconds() {
        grantLocation();
        int devices = server.getDeviceCount();
        MainActivity a = startMain(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertOpensHome(a);
        assertEquals(devices, server.getDeviceCount());
    }

    @Test
    public void registrationRetriesOnCrcMismatch() throws Exception {
        int port = Uri.parse(app.getString(R.string.SERVER_URL)).getPort();
        List<String> uuids = Collections.synchronizedList(new ArrayList<>());
        server.stop();
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        fake.createContext("/", ex -> {
            try {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                int n = uuids.size();
                String uuid = "uuid-" + n;
                String crc = DeviceUtils.sha1(uuid + body.getString("product") + body.getString("build_id")
                        + body.getString("build_display") + body.getString("ip_address") + body.getString("epoch_time"));
                uuids.add(uuid);
                byte[] out = new JSONObject().put("uuid", uuid).put("crc", n == 0 ? "x" + crc : crc)
                        .toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "application/json");
                ex.sendResponseHeaders(200, out.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(out); }
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        });
        fake.start();
        try {
            startMain(false);
            waitFor("registration", () -> app.getSharedPreferences("preferences", 0).getString("uuid", null) != null);
            assertEquals(2, uuids.size());
            assertEquals("uuid-1", app.getSharedPreferences("preferences", 0).getString("uuid", null));
            assertEquals("uuid-1", new UserDataHelper(app).getUserDetails().split(",")[0]);
        } finally {
            fake.stop(0);
            server = ServerReplacement.start(port);
        }
    }
}
