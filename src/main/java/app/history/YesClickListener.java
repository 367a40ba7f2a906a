/*
 * Handles Yes on the offline-map prompt. It posts a StartDownloadRunnable to the main looper, sets
 * offline_pref to 0 so checkOfflineMap does not ask again, and closes the dialog.
 */
package app.history;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class YesClickListener implements DialogInterface.OnClickListener {
    public final OfflinePromptRunnable prompt;

    public YesClickListener(OfflinePromptRunnable prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //Starting offline download
        Handler handle = new Handler(Looper.getMainLooper());
        handle.post(new StartDownloadRunnable(this));

        prompt.availabilityListener.editor.putInt("offline_pref", 0);
        prompt.availabilityListener.editor.apply();
        dialog.cancel();
    }
}
