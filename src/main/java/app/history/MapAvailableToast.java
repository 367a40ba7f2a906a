/*
 * Runnable that shows a long toast saying a map is available on the device, for posting to a
 * UI-thread handler.
 */
package app.history;

import android.content.Context;
import android.widget.Toast;

public final class MapAvailableToast implements Runnable {
    public final Context context;

    public MapAvailableToast(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        Toast.makeText(this.context, "Edmonton Map available in the device", Toast.LENGTH_LONG).show();
    }
}
