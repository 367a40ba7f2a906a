/*
 * Main-thread task that sets the download dialog's bar to the first published value, a percent
 * from 0 to 100.
 */
package app.offlinemap;

public final class ProgressUpdateTask implements Runnable {
    public final MapDownloadTask owner;
    public final Integer[] values;

    public ProgressUpdateTask(MapDownloadTask owner, Integer[] values) {
        this.owner = owner;
        this.values = values;
    }

    @Override
    public final void run() {
        owner.progressDialog.setProgress(values[0]);
    }
}
