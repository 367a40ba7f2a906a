/*
 * Mutable state shared by ProgressUpdater and CancelDownloadListener: a 0–100 progress counter,
 * the dialog and its animation, and a handler for posting UI updates.
 */
package app.offlinemap;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.widget.ImageView;

public final class DownloadProgressState {
    public int progress = 0;
    public Dialog dialog;
    public AnimationDrawable animation;
    public ImageView imageView;
    public Handler handler;
}
