/*
 * No button handler for the offline-map prompt; it cancels the dialog and leaves offline_pref
 * unchanged, so the question can come again.
 */
package app.history;

import android.content.DialogInterface;

public class NoClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
