/*
 * Shows the offline-map question on the UI thread, using the context and preferences editor of the
 * AvailabilityResponseListener that created it. Yes starts the download through YesClickListener,
 * No only closes the dialog, and Never Ask stores offline_pref 0 so checkOfflineMap stops querying
 * the server.
 */
package app.history;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class OfflinePromptRunnable implements Runnable {
    public final AvailabilityResponseListener availabilityListener;
    public final String url;

    public OfflinePromptRunnable(AvailabilityResponseListener availabilityListener, String url) {
        this.availabilityListener = availabilityListener;
        this.url = url;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(availabilityListener.context);
        builder.setMessage("Offline Map is available for your city, Do you want to download?");
        builder.setCancelable(true);
        builder.setPositiveButton("Yes", new YesClickListener(this));
        builder.setNegativeButton("No", new NoClickListener());
        // Never Ask writes the same flag as Yes but starts no download.
        DialogInterface.OnClickListener onNeverAskClick = (dialog, which) -> {
            availabilityListener.editor.putInt("offline_pref", 0);
            availabilityListener.editor.apply();
            dialog.cancel();
        };
        builder.setNeutralButton("Never Ask", onNeverAskClick);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
