package app.adapter;

import android.util.Log;
import android.widget.Toast;

/**
 * Runs when the rating request itself fails. Unlike the success listener, it stores nothing and
 * leaves the rating dialog open.
 */
public final class RatingErrorListener3 implements u1.o.a_2 {
    public final RecommendationAdapter2 adapter;

    public RatingErrorListener3(RecommendationAdapter2 adapter) {
        this.adapter = adapter;
    }

    @Override
    public void b(u1.q_2 error) {

        Toast.makeText(this.adapter.context, "failed to send rating volley : "+error.getStackTrace(), Toast.LENGTH_LONG).show();
        Log.w("abcd upd recommendation", String.valueOf(error.getStackTrace()));
    }
}
