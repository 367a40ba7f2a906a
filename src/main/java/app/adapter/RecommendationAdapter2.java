/*
 * Lists past recommendations with their name, category, timestamp, visit count, algorithm letter
 * and the user's stored star rating. Each bind reads the rating through UserDataHelper and
 * attaches a RatingClickListener2. That listener opens a dialog kept in the dialog field and sets
 * currentRating on submit; RatingSaveListener2 later cancels that same dialog. Tapping a whole row
 * looks up the point's coordinates and centres MapFragment on them. Because dialog is a single
 * field, only the most recently opened rating dialog is tracked.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.database.PoiDatabaseHelper;
import app.database.UserDataHelper;
import app.history.MapFragment;
import app.model.Recommendation;

import com.dortadex.nsr.R;

import java.util.ArrayList;

public final class RecommendationAdapter2 extends RecyclerView.Adapter<RecommendationAdapter2.HistoryViewHolder> {

    public final ArrayList<Recommendation> items;
    public final Context context;
    /**
     * Written by RatingClickListener2 on submit; onBindViewHolder shows the locally stored rating
     * instead.
     */
    public int currentRating=0;
    public Dialog dialog;

    public RecommendationAdapter2(ArrayList<Recommendation> items, Context context) {
        this.items=items;
        this.context=context;
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recommendation_history, parent, false);
        return new HistoryViewHolder(itemView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {

        Recommendation recommendation_item=this.items.get(position);

        UserDataHelper userDataHelper=new UserDataHelper(this.context);

        int rating_value=userDataHelper.getRecommendationRating(recommendation_item.poiName,recommendation_item.category);

        holder.ratingBar.setRating(rating_value);

        holder.poiText.setText(recommendation_item.poiName);
        // Type 1 shows P and any other type shows C, matching the algorithm names sent with
        // ratings.
        String algo="Recomendation Algorithm : "+(recommendation_item.type == 1?"P":"C");
        holder.algorithmText.setText(algo);
        String category="Category : "+recommendation_item.category;
        holder.categoryText.setText(category);
        holder.timestampText.setText(recommendation_item.timestamp);

        // A new listener is made on every bind so it captures this row's item and holder; a
        // recycled holder has its listener replaced.
        RatingClickListener2 ratingClickListener=new RatingClickListener2(this,recommendation_item,holder);
        holder.rateButton.setOnClickListener(ratingClickListener);
        try{
            String count="visited :"+recommendation_item.visitedCount+" times";
            holder.visitedCountText.setText(count);
        }
        catch (Exception e){}

    }


    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public final class HistoryViewHolder extends RecyclerView.ViewHolder {
         public final TextView algorithmText;
         public final TextView poiText;
         public final TextView categoryText;
         public final TextView timestampText;
         public final TextView visitedCountText;

         public final ImageView rateButton;
         public final RatingBar ratingBar;

        public HistoryViewHolder(View view) {
            super(view);

            this.algorithmText = view.findViewById(R.id.recalgo);
            this.poiText = view.findViewById(R.id.poi);
            this.categoryText = view.findViewById(R.id.category);
            this.timestampText = view.findViewById(R.id.longitude_poi);
            this.visitedCountText = view.findViewById(R.id.visited_count);

            this.rateButton = view.findViewById(R.id.rate_img);
            this.ratingBar =  view.findViewById(R.id.ratingBar);

            // Disabled so the bar only displays a value; ratings change only through the dialog.
            this.ratingBar.setEnabled(false);

            LayerDrawable stars = (LayerDrawable) this.ratingBar.getProgressDrawable();
            // Reads the outer adapter's context, which this inner, non-static holder class can
            // reach.
            stars.getDrawable(2).setColorFilter(context.getResources().getColor(R.color.purple_200), PorterDuff.Mode.SRC_ATOP);

            // Tapping a row centres the map on that point of interest
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at click time rather than bind time, so it matches the row's current
                    // place in the list.
                    int position = getAdapterPosition();
                    Context mContext = getOuter().context;

                    Recommendation p = getOuter().items.get(position);

                    String name=p.poiName;
                    String category=p.category;

                    PoiDatabaseHelper poiDatabaseHelper = new PoiDatabaseHelper(mContext);
                    // Index 0 is parsed as the latitude and index 1 as the longitude.
                    String[] latlng = poiDatabaseHelper.getLatLngByNameCategory(name,category);

                    MapFragment.centerOnPoint(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]));
                }
            });
        }
        /**
         * Gives the anonymous click listener the adapter instance, since inside the listener this
         * refers to the listener itself.
         */
        private RecommendationAdapter2 getOuter(){
            return RecommendationAdapter2.this;
        }

    }
}
