/*
 * Click handler that cancels the shared download progress UI. It dismisses and clears the dialog,
 * then stops the animation, which must already be set.
 */
package app.offlinemap;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

public final class CancelDownloadListener implements View.OnClickListener{
    public final DownloadProgressState state;
    public CancelDownloadListener(DownloadProgressState state, FragmentActivity activity) {
        this.state = state;
    }
    @Override public final void onClick(View view) {
        if (state.dialog != null) {
            state.dialog.dismiss();
            // Clearing the field lets ProgressUpdater skip its own dismiss when its loop ends.
            state.dialog = null;
        }
        state.animation.stop();
    }
}
