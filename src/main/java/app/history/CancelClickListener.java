/*
 * Dialog button handler that just cancels the dialog it was pressed on.
 */
package app.history;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener{

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
