/*
 * Starts a MapDownloadTask for the URL of the prompt behind the given YesClickListener, using the
 * context held by that prompt's availability listener.
 */
package app.history;

import app.offlinemap.MapDownloadTask;

public class StartDownloadRunnable implements Runnable {
    public final YesClickListener yesClickListener;

    public StartDownloadRunnable(YesClickListener yesClickListener) {
        this.yesClickListener = yesClickListener;
    }

    @Override
    public void run() {
        new MapDownloadTask(yesClickListener.prompt.availabilityListener.context).execute(yesClickListener.prompt.url);

    }
}
