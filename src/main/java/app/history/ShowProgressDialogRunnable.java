/*
 * Creates a new shared progress dialog on MapFragment's host activity, replacing any earlier
 * reference, and shows it with a Close button that cancels it.
 */
package app.history;

import android.app.ProgressDialog;
import android.content.DialogInterface;

public class ShowProgressDialogRunnable implements Runnable{

    @Override
    public void run() {
        SettingsFragment.progressDialog = new ProgressDialog(MapFragment.hostActivity);
        SettingsFragment.progressDialog.setMessage("Please Wait....");
        SettingsFragment.progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Close", new CloseProgressListener());
        SettingsFragment.progressDialog.show();
    }
}
