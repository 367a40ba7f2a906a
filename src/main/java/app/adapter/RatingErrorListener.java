package app.adapter;

import android.util.Log;
import android.widget.Toast;

/**
 * Error callback for the rating request. It shows and logs the failure, and the rating dialog
 * stays open.
 */
public final class RatingErrorListener implements u1.o.a_2 {

    public final HistoryAdapter adapter;

    public RatingErrorListener(HistoryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void b(u1.q_2 error) {
        Toast.makeText(adapter.context,"failed to send rating volley : " + error.getStackTrace(), Toast.LENGTH_LONG).show();
        Log.w("abcd upd recommendation", String.valueOf(error.getStackTrace()));
    }
}
