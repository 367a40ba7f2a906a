/*
 * Builds and shows a horizontal 0–100 progress dialog for a download and stores it in the owner,
 * where ProgressUpdateTask and DismissProgressDialogTask later use it. It must run on the main
 * thread.
 */
package app.offlinemap;

import android.app.ProgressDialog;

public final class ShowProgressDialogTask implements Runnable {
    public final MapDownloadTask owner;

    public ShowProgressDialogTask(MapDownloadTask owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.progressDialog = new ProgressDialog(owner.context);
        owner.progressDialog.setMessage("Downloading Offline Maps");
        owner.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        owner.progressDialog.setMax(100);
        owner.progressDialog.setProgress(0);
        owner.progressDialog.show();
    }
}
