/*
 * Main-thread task that dismisses the download's progress dialog. Any exception, such as the
 * dialog never having been created after a failed response, is logged.
 */
package app.offlinemap;

import android.util.Log;

public final class DismissProgressDialogTask implements Runnable {
    public final MapDownloadTask owner;

    public DismissProgressDialogTask(MapDownloadTask owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            owner.progressDialog.dismiss();
        } catch (Exception e) {
            Log.d("abcd", e.getMessage());
        }
    }
}
