/*
 * Worker-thread loop that simulates progress by adding 1 every 60 ms, about 6 seconds from 0 to
 * 100, and posts each value to the progress bar through the shared handler. At 85 it triggers a
 * recommendations sync. At 100 it dismisses the dialog, unless a cancel has already cleared it.
 */
package app.offlinemap;

import android.content.Context;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import app.history.HistoryFragment;

import java.io.IOException;

public final class ProgressUpdater implements Runnable {
    public final DownloadProgressState state;
    public final Context context;
    public final ProgressBar progressBar;

    public ProgressUpdater(DownloadProgressState state, FragmentActivity activity, ProgressBar progressBar) {
        this.state = state;
        this.context = activity;
        this.progressBar = progressBar;
    }

    @Override
    public final void run() {
        while (state.progress < 100) {
            try {
                Thread.sleep(60);
                state.progress++;
                if(state.progress == 85){
                    HistoryFragment.syncRecommendations(context);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            state.handler.post(new Runnable() {
                public void run() {
                    progressBar.setProgress(state.progress);
                }
            });
        }
        // Dismiss dialog once progress reaches 100%
        if (state.dialog != null) {
            state.dialog.dismiss();
            state.dialog = null;
        }
    }
}
