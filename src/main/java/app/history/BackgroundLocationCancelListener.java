/*
 * Empty click handler used as the background location dialog's Cancel button.
 */
package app.history;

import android.content.DialogInterface;

public final class BackgroundLocationCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
