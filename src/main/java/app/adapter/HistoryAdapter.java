/*
 * Shows a visit history in a RecyclerView, one row per HistoryEntry, with name, category,
 * formatted visit time, stay length and the stored rating. Each bind reads the rating and the
 * recommendation list through UserDataHelper. Entries found among the recommendations are flagged,
 * drawn in red with a slide-in animation, and passed to deleteRecommendation. Rows whose stay is
 * at or under the category's threshold are hidden. A tap centres MapFragment on the POI, a long
 * press offers to delete one visit or all visits of that POI, and the star icon hands off to
 * RatingClickListener, which shares the adapter's list, context, dialog and lastRating.
 */
package app.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.database.PoiDatabaseHelper;
import app.database.UserDataHelper;
import app.history.MapFragment;
import app.model.FavouritePoi;
import app.model.HistoryEntry;
import com.dortadex.nsr.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied: the caller's list is the one displayed, and
     * RatingClickListener and the row click handlers read entries from it by position.
     */
    public final ArrayList<HistoryEntry> items;
    /**
     * Shared with the rating listeners, which build their dialog, database helpers and toasts from
     * it.
     */
    public final Context context;

    /**
     * Last submitted rating, truncated to whole stars by RatingClickListener, so 4.5 becomes 4;
     * starts at 0.
     */
    public int lastRating = 0;
    /**
     * The rating dialog most recently opened; RatingClickListener replaces it on each tap and
     * RatingSaveListener cancels it when the server replies.
     */
    public Dialog dialog;

    public HistoryAdapter(ArrayList<HistoryEntry> items, Context context) {
        this.items = items;
        this.context = context;
    }

    /**
     * Rewrites a compact timestamp of the form yyyyMMdd_HHmmss into "dd, MMM yyyy at HH:mm",
     * dropping the seconds. When the input does not parse, it prints the stack trace and returns
     * null, and that null is what the row's setText receives.
     */
    public static String formatDateTime(String timedate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        try {
                Date date = dateFormat.parse(timedate);
                // The quoted 'at' is literal text, and Locale.ENGLISH fixes the month abbreviation
                // whatever the device language; the parser above uses the default locale.
                SimpleDateFormat desiredFormat = new SimpleDateFormat("dd, MMM yyyy 'at' HH:mm", Locale.ENGLISH);
                return desiredFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every row uses the same layout and a single holder type, so the cast at the top of
     * onBindViewHolder always holds.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item_layout, parent, false);
        return new HistoryViewHolder(view);
    }

    /**
     * Rebinds a possibly recycled row from scratch: visibility, rate listener, stars, texts and
     * colours are all set on each bind, because a row keeps whatever an earlier entry left on it.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HistoryViewHolder viewHolder = (HistoryViewHolder) holder;
        // A recycled row may have been hidden for an earlier entry's short stay.
        viewHolder.mainContainer.setVisibility(View.VISIBLE);

        // The listener captures the position at bind time and is replaced on every bind, so a
        // recycled row opens the dialog for its current entry.
        RatingClickListener ratingListener = new RatingClickListener(HistoryAdapter.this, position, viewHolder);
        viewHolder.rateImage.setOnClickListener(ratingListener);

        HistoryEntry item = this.items.get(position);

        // A new helper is created on each bind and serves the rating lookup, the recommendation
        // check, the flagging and the threshold query below.
        UserDataHelper mUserDbHelper = new UserDataHelper(context);
        int rating = mUserDbHelper.getRecommendationRating(item.poiName, item.category); //check priorly if it was rated before
        // Set on every bind so a recycled row does not keep the previous entry's stars.
        viewHolder.ratingBar.setRating(rating);

        int isItRecommendation = 0;
        // A match needs both name and category, so the same name under another category does not
        // count.
        List<FavouritePoi> list = mUserDbHelper.getRecommendations();
        for (FavouritePoi recommendation : list) {
            if (recommendation.poiName.equals(item.poiName) && recommendation.category.equals(item.category)) {
                isItRecommendation = 1;
                break;  // Exit the loop early if the condition is met
            }
        }

        // The first time an entry is found among recommendations it is flagged both in the shared
        // list and in the database, so the flag outlasts this bind.
        if (!item.recommended && (isItRecommendation == 1)) {
            items.get(position).recommended = true;
            mUserDbHelper.markPoiRecommended(item.poiName, item.category);
        }

        if (item.recommended) {
            try {
                // Any of the three checked exceptions is rethrown unchecked, so it escapes
                // onBindViewHolder instead of being logged like the threshold errors below.
                mUserDbHelper.deleteRecommendation(1, context, item.poiName, item.category);
            } catch (ParseException | IOException | InterruptedException e) {
                throw new RuntimeException(e);
            }

            // Recommended rows show the name with a "(recommended)" suffix and all four texts in
            // the same red.
            String poi = item.poiName + "(recommended)";
            viewHolder.poiView.setTextColor(Color.parseColor("#b20000"));
            viewHolder.poiView.setText(poi);
            viewHolder.categoryView.setText(item.category);
            viewHolder.categoryView.setTextColor(Color.parseColor("#b20000"));
            String dateTimeText = formatDateTime(item.timeDate);
            viewHolder.timeDateView.setText(dateTimeText);
            viewHolder.timeDateView.setTextColor(Color.parseColor("#b20000"));

            // The stay must reduce to a plain whole number of minutes once "mins" and spaces are
            // stripped; a value that does not parse throws NumberFormatException here, outside any
            // try. For example "130 mins" gives 130, so hours 2 and minutes 10, shown as "2 hrs 10
            // mins", while "45 mins" stays "45 mins" with no hours part.
            String currentTime = item.stayTime.replace("mins", "").replace(" ", "");
            int hours = Integer.parseInt(currentTime) / 60;
            int minutes = Integer.parseInt(currentTime) % 60;
            StringBuilder sb = new StringBuilder();
            if (hours > 0) {
                sb.append(hours).append(" hrs ");
            }

            sb.append(minutes).append(" mins");
            viewHolder.stayTimeView.setText(sb.toString());
            // By Java's division rules this always equals the parsed total, for example 2 * 60 +
            // 10 = 130.
            int current_mins = (hours * 60) + minutes;
            try {
                // The threshold is turned into an int through its string form; any failure in the
                // lookup or the parse is only logged, and the row stays visible.
                String minute = String.valueOf(mUserDbHelper.getTresholdStayTime(item.category));
                int threshold = Integer.parseInt(minute);
                // A stay equal to the threshold is hidden too: with a threshold of 10, a 10-minute
                // stay is hidden.
                if (current_mins <= threshold) {
                    Log.d("abcd", "thrush :" + threshold + " ,currentn :" + current_mins);
                    viewHolder.mainContainer.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.d("abcd", "error while showing the card" + e.getMessage());
            }
            viewHolder.stayTimeView.setTextColor(Color.parseColor("#b20000"));
            // Only recommended rows slide in with left_in; plain rows bind without animation.
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.left_in);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            viewHolder.itemView.startAnimation(animation);

        } else {
            // A recycled row may still carry an earlier recommended entry's red.
            viewHolder.poiView.setTextColor(viewHolder.poiColors);
            viewHolder.categoryView.setTextColor(viewHolder.textColors);
            viewHolder.timeDateView.setTextColor(viewHolder.textColors);
            viewHolder.stayTimeView.setTextColor(viewHolder.textColors);
            viewHolder.poiView.setText(item.poiName);
            viewHolder.categoryView.setText(item.category);
            String dateTimeText = formatDateTime(item.timeDate);
            viewHolder.timeDateView.setText(dateTimeText);

            // Same stay parsing as the recommended branch, with the same requirement that the
            // stripped text be a whole number.
            String currentTime = item.stayTime.replace("mins", "").replace(" ", "");
            int hours = Integer.parseInt(currentTime) / 60;
            int minutes = Integer.parseInt(currentTime) % 60;
            int current_mins = (hours * 60) + minutes;
            StringBuilder sb = new StringBuilder();
            if (hours > 0) {
                sb.append(hours).append(" hrs ");
            }
            sb.append(minutes).append(" mins");
            viewHolder.stayTimeView.setText(sb.toString());

            // Same threshold rule as the recommended branch; a lookup or parse failure is logged
            // and leaves the row visible.
            try {
                String minute = String.valueOf(mUserDbHelper.getTresholdStayTime(item.category));
                int threshold = Integer.parseInt(minute);
                if (current_mins <= threshold) {
                    Log.d("abcd", "thrush :" + threshold + " ,currentn :" + current_mins);
                    viewHolder.mainContainer.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.d("abcd", "error while showing the card" + e.getMessage());
            }

        }

    }


    /**
     * Reads the shared list's current size, so it follows any change made to that list.
     */
    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Caches a row's views and wires its tap and long-press handlers once, at creation; those
     * handlers find their entry through getAdapterPosition when fired, while the rate listener is
     * set anew on each bind.
     */
    public final class HistoryViewHolder extends RecyclerView.ViewHolder {

        public final TextView poiView;
        public final TextView categoryView;
        public final TextView timeDateView;
        public final TextView stayTimeView;
        public final LinearLayout mainContainer;
        public final RatingBar ratingBar;
        public final ImageView rateImage;
        /**
         * Default colours taken from the freshly inflated layout before any red is applied; the
         * plain branch of onBindViewHolder restores them on recycled rows.
         */
        public final ColorStateList poiColors;
        public final ColorStateList textColors;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);

            this.poiView = itemView.findViewById(R.id.poi);
            this.categoryView = itemView.findViewById(R.id.category);
            this.timeDateView = itemView.findViewById(R.id.timedate);
            this.stayTimeView = itemView.findViewById(R.id.staytime);
            this.mainContainer = itemView.findViewById(R.id.main_cont);
            this.rateImage = itemView.findViewById(R.id.rate_img);
            this.ratingBar = itemView.findViewById(R.id.ratingBar);
            this.poiColors = this.poiView.getTextColors();
            this.textColors = this.categoryView.getTextColors();
            // The row's bar only displays the stored rating; ratings are entered through the rate
            // icon's dialog.
            this.ratingBar.setEnabled(false);
            // Tints the layer at index 2 of the star drawable with purple_200; the rating dialogs
            // apply the same tint.
            LayerDrawable stars = (LayerDrawable) this.ratingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(context.getResources().getColor(R.color.purple_200), PorterDuff.Mode.SRC_ATOP);

            // A tap looks up the POI's coordinates by name and category and centres the map on
            // them; the first two returned strings must parse as doubles.
            itemView.setOnClickListener(view -> {
                // get position
                int position = this.getAdapterPosition();

                // get history entry
                HistoryEntry entry = outerAdapter().items.get(position);
                PoiDatabaseHelper mPoiDbHelper = new PoiDatabaseHelper(this.outerAdapter().context);
                String geopoint[] = mPoiDbHelper.getLatLngByNameCategory(entry.poiName, entry.category);
                // centerOnPoint is called on the class, so the row holds no reference to a map
                // fragment.
                MapFragment.centerOnPoint(Double.parseDouble(geopoint[0]), Double.parseDouble(geopoint[1]));
            });

            // A long press shows a popup menu, and whichever menu item is chosen opens the same
            // delete dialog.
            itemView.setOnLongClickListener(view -> {
                // get position
                int position = this.getAdapterPosition();

                // get history entry
                HistoryEntry entry = outerAdapter().items.get(position);

                PopupMenu popup = new PopupMenu(outerAdapter().context, itemView);
                //inflating menu from xml resource
                popup.getMenuInflater().inflate(R.menu.popup, popup.getMenu());
                //adding click listener
                popup.setOnMenuItemClickListener(item -> {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.outerAdapter().context);
                    builder.setMessage("Do you want to exclude the Point of Interest visited at this particular time, or all the records of this Point of Interest");
                    builder.setCancelable(true);

                    // Deletes only the visit at this entry's timeDate; the dialog is closed before
                    // the database call.
                    builder.setPositiveButton("Just this one", (dialog, which) -> {
                        dialog.cancel();
                        UserDataHelper mUserDataHelper = new UserDataHelper(outerAdapter().context);
                        try {
                            mUserDataHelper.deletePoiHistory(this.outerAdapter().context, entry.poiName, entry.category, entry.timeDate);
                        } catch (ParseException e) {
                            Log.w("_DEBUG_ location", String.valueOf(e.getStackTrace()));
                        }


                    });

                    // Passes null in place of the visit time, which is all that separates the
                    // "All" choice from "Just this one".
                    builder.setNegativeButton("All", (dialog, which) -> {
                        dialog.cancel();
                        UserDataHelper mUserDataHelper = new UserDataHelper(outerAdapter().context);
                        try {
                            mUserDataHelper.deletePoiHistory(this.outerAdapter().context, entry.poiName, entry.category, null);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    });

                    androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    return true;
                });
                popup.show();

                // Returning true consumes the long press, so lifting the finger does not also tap.
                return true;
            });
        }

        /**
         * Gives the lambdas inside the holder an explicit handle on the enclosing adapter.
         */
        private HistoryAdapter outerAdapter() {
            return HistoryAdapter.this;
        }
    }


}
