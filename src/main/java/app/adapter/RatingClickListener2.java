/*
 * Opens a rating dialog for one recommendation and, on submit, uploads the rating and shows it on
 * the row at once. The dialog is stored on the adapter, so RatingSaveListener2 can close that same
 * dialog when the reply arrives; a later click replaces it. The upload carries the user's uuid
 * from shared preferences, hashed identifiers from PoiDatabaseHelper, the rating, a timestamp and
 * the algorithm name. The row's star bar is set without waiting for the reply.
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
import app.model.Recommendation;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dortadex.nsr.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public final class RatingClickListener2 implements View.OnClickListener {
    public final RecommendationAdapter2 adapter;
    public final Recommendation item;
    public final RecommendationAdapter2.HistoryViewHolder holder;

    public RatingClickListener2(RecommendationAdapter2 adapter, Recommendation item, RecommendationAdapter2.HistoryViewHolder holder) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        UserDataHelper userDataHelper = new UserDataHelper(this.adapter.context);
        userDataHelper.checkRecommendationRating(this.item.poiName,this.item.category);

        this.adapter.dialog = new Dialog(this.adapter.context);
        this.adapter.dialog.setContentView(R.layout.rating_dialog);
        TextView poiRatingTextView = this.adapter.dialog.findViewById(R.id.poi_rating);
        poiRatingTextView.setText("Name : " + this.item.poiName);
        RatingBar ratingBar = this.adapter.dialog.findViewById(R.id.ratingBar);

        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        // Layer 2 of a RatingBar's layer list draws the filled stars, so only the chosen stars are
        // tinted.
        stars.getDrawable(2).setColorFilter(this.adapter.context.getResources().getColor(R.color.purple_200), PorterDuff.Mode.SRC_ATOP);

        Button submitButton = this.adapter.dialog.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                float value = ratingBar.getRating();
                String category=item.category;
                Context context_local=adapter.context;
                SharedPreferences prefs = context_local.getApplicationContext().getSharedPreferences("preferences",Context.MODE_PRIVATE);
                // Stays null when the preference was never written.
                String uuid=prefs.getString("uuid",null);
                prefs.getString("signature",null);

                Log.w("_DEBUG_ location","sending request to download");
                String URL = context_local.getResources().getString(R.string.SERVER_URL);
                String path=URL+"/App_Scripts/save_rating.php";

                Calendar cal = Calendar.getInstance();
                // Locale.US keeps digits and separators fixed whatever the device locale is.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                String format = sdf.format(cal.getTime());

                PoiDatabaseHelper poiDatabaseHelper=new PoiDatabaseHelper(context_local);
                // Index 0 is sent as the point's id and index 1 as its category, in place of the
                // plain name and category.
                String[] hashedValues=poiDatabaseHelper.getHashedValues(item.poiName,category);
                String algorithm="category_recommendation";
                // Type 1 is reported as the point-based algorithm; any other type is reported as
                // category-based.
                if(item.type==1){
                    algorithm="poi_recommendation";
                }
                HashMap<String, String> jsonParams = new HashMap();
                jsonParams.put("uuid",uuid);
                jsonParams.put("recommended_poi_id",hashedValues[0]);
                jsonParams.put("category",hashedValues[1]);
                jsonParams.put("rating",String.valueOf(value));
                jsonParams.put("rating_timestamp",format);
                jsonParams.put("algorithm",algorithm);

                Log.w("abcd:",hashedValues[0]+"aaa"+hashedValues[1]+"aaa"+algorithm);

                final JSONObject jsonObject = new JSONObject(jsonParams);

                // Passing a body makes Volley send a POST. Both listeners get the adapter so they
                // can show toasts and reach its dialog.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                        path,
                        jsonObject,
                        new RatingSaveListener2(adapter,item.poiName,category, value),
                        new RatingErrorListener3(adapter)
                );

                // A new request queue is created on each submit.
                Volley.newRequestQueue(context_local).add(jsonObjectRequest);


                // The cast truncates, so a 3.5-star choice shows 3 stars on the row while the
                // server receives "3.5".
                int ratingValue = (int) ratingBar.getRating();
                adapter.currentRating = ratingValue;
                holder.ratingBar.setRating(adapter.currentRating);

            }
        });

        this.adapter.dialog.show();
    }

}
