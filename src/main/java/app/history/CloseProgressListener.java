/*
 * Close button handler that cancels the shared SettingsFragment progress dialog, whichever dialog
 * reports the click.
 */
package app.history;

import android.content.DialogInterface;

public class CloseProgressListener implements DialogInterface.OnClickListener {


    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingsFragment.progressDialog.cancel();
    }
}
