/*
 * Runnable that shows a long toast saying no recommendations were found, for posting to a
 * main-looper handler.
 */
package app.history;

import android.content.Context;
import android.widget.Toast;

public final class NoRecommendationsToast implements Runnable {
    public final Context context;

    public NoRecommendationsToast(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        Toast.makeText(context, "No Recommendations found, Try again later", Toast.LENGTH_LONG).show();
    }
}
