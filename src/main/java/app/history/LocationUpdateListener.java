/*
 * Receives the last known location from the fused location provider and, when one exists, posts a
 * CenterMarkerRunnable to mark and centre it. A null location, which the provider returns when it
 * has no cached fix, is ignored.
 */
package app.history;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnSuccessListener;

public class LocationUpdateListener implements OnSuccessListener {
    public final Context context;
    public LocationUpdateListener(FragmentActivity context) {
        this.context = context;
    }

    @Override
    public void onSuccess(Object found) {
        Location location = (Location) found;
        if (location != null) {
            String result = "Latitude: " + location.getLatitude()
                    + " Longitude:" + location.getLongitude();
            Log.w("Your Coordinates are", result);
            Double latitude = location.getLatitude();
            Double longitude = location.getLongitude();
            // Posting to the main looper keeps map changes on the UI thread, whatever thread
            // delivers this callback.
            Handler handle = new Handler(Looper.getMainLooper());
            handle.post(new CenterMarkerRunnable(latitude, longitude));
        }
    }
}
