/*
 * Runs the same rating flow as RatingClickListener, but against a HistoryAdapter2 and its view
 * holder, with replies going to RatingSaveListenerAlt and RatingErrorListenerAlt. The submit
 * handler posts the user uuid, hashed POI id and category, rating and local timestamp as JSON with
 * Volley, then sets the row's bar to the rating truncated to whole stars without waiting for the
 * reply. The adapter keeps the open dialog so the save listener can cancel it.
 */
package app.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import app.database.PoiDatabaseHelper;
import app.database.UserDataHelper;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dortadex.nsr.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class RatingClickListenerAlt implements View.OnClickListener {

    public final HistoryAdapter2 adapter;
    /**
     * Position captured when the listener was created; all entry lookups below use it.
     */
    public final int position;
    public final HistoryAdapter2.HistoryViewHolder viewHolder;

    public RatingClickListenerAlt(HistoryAdapter2 adapter, int position, HistoryAdapter2.HistoryViewHolder viewHolder) {
        this.adapter = adapter;
        this.position = position;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(View view) {

        UserDataHelper mRecommendationDbHelper = new UserDataHelper(adapter.context);
        mRecommendationDbHelper.checkRecommendationRating(adapter.items.get(position).poiName, adapter.items.get(position).category);

        //dialog which takes input from user for rating
        adapter.dialog = new Dialog(adapter.context);
        // Replaces any dialog the adapter held, since RatingSaveListenerAlt cancels the adapter's
        // current one.
        adapter.dialog.setContentView(R.layout.rating_dialog);
        TextView poi_rating = adapter.dialog.findViewById(R.id.poi_rating);
        poi_rating.setText("Name : " + adapter.items.get(position).poiName);
        RatingBar ratingBar = adapter.dialog.findViewById(R.id.ratingBar);
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(adapter.context.getResources().getColor(R.color.purple_200), PorterDuff.Mode.SRC_ATOP);
        Button submit_btn = adapter.dialog.findViewById(R.id.submit_button);

        //when submit is clicked, send recommendation rating to server and save to local db
        submit_btn.setOnClickListener(view1 -> {
            // Taken when submit is pressed, so the value the user last set, including half stars,
            // is what is sent.
            float ratingValue = ratingBar.getRating();
            String category = adapter.items.get(position).category;
            String poi_name = adapter.items.get(position).poiName;

            //server stuff
            Context context = adapter.context;
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
            // Null when no uuid has been stored under "uuid".
            String UUID = prefs.getString("uuid", null); //getting user UUID
            prefs.getString("signature", null);
            Log.w("_DEBUG_ location", "sending request to download");

            //getting the time right now
            Calendar c = Calendar.getInstance();
            // Local time in the device's default time zone, formatted with ASCII digits.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String formattedDate = df.format(c.getTime());

            // Slot 0 goes out as the visited POI id and slot 1 as the category, in place of the
            // plain values.
            String[] hashedValues = new PoiDatabaseHelper(context).getHashedValues(poi_name, category);
            Map<String, Object> params = new HashMap<>();
            params.put("uuid", UUID);
            params.put("visited_poi_id", hashedValues[0]);
            params.put("category", hashedValues[1]);
            // The rating goes out as its string form, for example "3.5" rather than the number
            // 3.5.
            params.put("rating", String.valueOf(ratingValue));
            params.put("rating_timestamp",formattedDate);
            Log.w("abcd:", hashedValues[0] +"aaa"+hashedValues[1]+"aaa");
            JSONObject parameters = new JSONObject(params);

            // A non-null body makes this Volley request a POST to the SERVER_URL resource plus the
            // script path.
            JsonObjectRequest request = new JsonObjectRequest(context.getResources().getString(R.string.SERVER_URL) + "/App_Scripts/save_rating_poi_history.php",
                    parameters,
                    new RatingSaveListenerAlt(ratingValue,this.adapter,poi_name,category),
                    new RatingErrorListenerAlt(adapter));

            // Each submit creates its own request queue.
            Volley.newRequestQueue(context).add(request);

            //converting float to int
            adapter.lastRating = (int) ratingBar.getRating();
            // Updated immediately, independent of the server's answer.
            viewHolder.ratingBar.setRating(adapter.lastRating);

        });

        // Closed by RatingSaveListenerAlt on any server reply; a network error leaves it open.
        adapter.dialog.show();

    }


}
