/*
 * Shows visit history records in a RecyclerView, one row per PoiRecord, with formatted entry, exit
 * and visit times, the stay time and the stored rating for the place. Binding checks each record
 * against the user's recommendation list, and records that match are flagged, persisted, drawn in
 * red and slid in with an animation. Each view holder sets up two gestures: a tap looks up the
 * place's coordinates and centres the map on them, and a long press opens a popup whose dialog
 * deletes either this one visit or every visit to the place. The nested listeners reach the
 * adapter's context and item list through the holder's getAdapter.
 */
package app.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dortadex.nsr.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.database.PoiDatabaseHelper;
import app.database.UserDataHelper;
import app.history.MapFragment;
import app.model.FavouritePoi;
import app.model.PoiRecord;

// ------------------------------------------- HISTORY ADAPTER CLASS ---------------------------------------------------

public final class HistoryAdapter2 extends RecyclerView.Adapter<HistoryAdapter2.HistoryViewHolder> {

    /**
     * Backing list held by reference from the caller; binding writes the recommended flag back
     * into its records, and the click handlers index it by adapter position.
     */
    public final ArrayList<PoiRecord> items;
    public Dialog dialog;
    public int lastRating=0;

    public final Context context;
    /**
     * Turns a stamp in the yyyyMMdd_HHmmss form into the form "dd, MMM yyyy 'at' HH:mm" with
     * English month names, and returns null when the text does not parse.
     */
    public static String formatVisitTime(String s) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = null;
        try {
            date = inputFormat.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return new SimpleDateFormat("dd, MMM yyyy 'at' HH:mm", Locale.ENGLISH).format(date);
    }
    /**
     * Keeps the given list and context; the context feeds resources, database helpers, popup menus
     * and dialogs.
     */
    public HistoryAdapter2(ArrayList<PoiRecord> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates each row without attaching it, because the RecyclerView attaches the row
        // itself.
        return new HistoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item_all_layout, parent, false));
    }

    /**
     * Holds one row's views and installs the tap and long-press handlers once per created holder;
     * the handlers look up their record when they fire, because the holder is reused for other
     * positions.
     */
    public final class HistoryViewHolder extends RecyclerView.ViewHolder {
        public final TextView poi;
        public final TextView category;
        public final TextView staytime;
        public final TextView timedate;
        public final TextView exitTime;
        public final TextView entryTime;
        public final RatingBar ratingBar;
        public final ImageView rateImage;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            entryTime = itemView.findViewById(R.id.entry_time);
            exitTime = itemView.findViewById(R.id.exit_time);
            poi = itemView.findViewById(R.id.poi);
            category = itemView.findViewById(R.id.category);
            timedate = itemView.findViewById(R.id.timedate);
            staytime = itemView.findViewById(R.id.staytime);
            LinearLayout main = itemView.findViewById(R.id.main_cont);
            rateImage = itemView.findViewById(R.id.rate_img);
            ratingBar = itemView.findViewById(R.id.ratingBar);

            // The bar only displays the stored rating; disabling it stops the user changing it
            // from the list.
            ratingBar.setEnabled(false);
            // The cast needs the bar's progress drawable to be a layer list with at least three
            // layers; layer 2, which in the standard rating bar drawable holds the filled stars,
            // gets the tint.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(context.getResources().getColor(R.color.purple_200), PorterDuff.Mode.SRC_ATOP);

            itemView.setOnClickListener(v -> {
                // Get the data associated with the item's position.
                HistoryAdapter2 hist = getAdapter();
                // getAdapterPosition gives the row's current position, so the record matches what
                // the row shows now rather than when the listener was set.
                PoiRecord currentItem = hist.items.get(getAdapterPosition());

                // Pass the latitude and longitude to the map method.
                PoiDatabaseHelper databaseHelper = new PoiDatabaseHelper(hist.context);
                // The helper returns latitude at index 0 and longitude at index 1 as strings; both
                // are parsed to doubles for the static map call.
                String[] latlng = databaseHelper.getLatLngByNameCategory(currentItem.poiName, currentItem.category);
                MapFragment.centerOnPoint(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]));
            });

            // The long-press listener keeps the row view so the popup menu can anchor to it.
            itemView.setOnLongClickListener(new HistoryLongClickListener(itemView));
        }

        /**
         * Lets the nested listener classes reach the outer adapter instance, whose items and
         * context they need.
         */
        final HistoryAdapter2 getAdapter() {
            return HistoryAdapter2.this;
        }

        public final class HistoryLongClickListener implements View.OnLongClickListener {

            private final View itemView;

            public HistoryLongClickListener(@NonNull View itemView) {
                this.itemView = itemView;
            }

            @Override
            public boolean onLongClick(View v) {
                HistoryAdapter2 hist = getAdapter();
                // The record is captured at long-press time and handed to the menu listener, so
                // the later dialog acts on that record even if the list shifts meanwhile.
                PoiRecord currentItem = hist.items.get(getAdapterPosition());

                PopupMenu popupMenu = new PopupMenu(hist.context, itemView);
                popupMenu.getMenuInflater().inflate(R.menu.popup, popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(new HistoryMenuListener(currentItem));
                popupMenu.show();


                // Returning true consumes the long press, so lifting the finger does not also fire
                // the row's tap listener.
                return true;
            }

            /**
             * Keeps the long-pressed record for the two dialog buttons, which read it through this
             * listener.
             */
            public final class HistoryMenuListener implements PopupMenu.OnMenuItemClickListener {

                private final PoiRecord record;

                public HistoryMenuListener(PoiRecord record) {
                    this.record = record;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The clicked item is not inspected, so every entry of the popup menu opens
                    // the same exclude dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getAdapter().context);
                    builder.setMessage("Do you want to exclude the Point of Interest visited at this particular time, or all the records of this Point of Interest");
                    builder.setCancelable(true);
                    // The positive button removes only the visit at this record's time, the
                    // negative one every visit to the place.
                    builder.setPositiveButton("Just this one", new HistoryExcludeOneListener(this));
                    builder.setNegativeButton("All", new HistoryExcludeAllListener(this));
                    builder.create().show();
                    return true;
                }

                public final class HistoryExcludeOneListener implements DialogInterface.OnClickListener {

                    private final HistoryMenuListener menuListener;

                    public HistoryExcludeOneListener(HistoryMenuListener menuListener) {
                        this.menuListener = menuListener;
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes before the delete runs, so it is gone even if the
                        // delete throws.
                        dialog.cancel();
                        UserDataHelper userDataHelper = new UserDataHelper(getAdapter().context);
                        try {
                            // Name, category and visit time together pick the single history entry
                            // to remove.
                            userDataHelper.deletePoiHistory(getAdapter().context, menuListener.record.poiName, menuListener.record.category, menuListener.record.timeDate);
                        } catch (ParseException e) {
                            Log.w("_DEBUG_ location", String.valueOf(e.getStackTrace()));
                        }
                    }
                }


                public final class HistoryExcludeAllListener implements DialogInterface.OnClickListener {

                    private final HistoryMenuListener menuListener;

                    public HistoryExcludeAllListener(HistoryMenuListener menuListener) {
                        this.menuListener = menuListener;
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                        UserDataHelper userDataHelper = new UserDataHelper(getAdapter().context);
                        try {
                            // Passing null for the visit time, unlike the single-entry listener,
                            // is how the "All" choice targets every record with this name and
                            // category.
                            userDataHelper.deletePoiHistory(getAdapter().context, menuListener.record.poiName, menuListener.record.category, null);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // ---------------------------------------------- CLICK LISTENERS ABOVE ------------------------------------


    }
    @Override
    public void onBindViewHolder(HistoryViewHolder holder,  int position) {
        // A fresh listener per bind captures this bind's position and holder, and tapping the
        // rating image hands both to it.
        RatingClickListenerAlt clickListener = new RatingClickListenerAlt(this, position, holder);
        holder.rateImage.setOnClickListener(clickListener);

        PoiRecord current_item = items.get(position);

        UserDataHelper userDataHelper = new UserDataHelper(context);
        // The stars come from stored user data keyed by name and category, not from the record, so
        // every visit to the same place shows the same rating.
        int ratingValue = userDataHelper.getRecommendationRating(current_item.poiName, current_item.category);
        holder.ratingBar.setRating(ratingValue);


        String exittime = formatVisitTime(current_item.exitTime);
        holder.exitTime.setText(exittime);
        String entryTime = formatVisitTime(current_item.entryTime);
        holder.entryTime.setText(entryTime);
        boolean ifRecommended = false;
        List<FavouritePoi> listRecommendations = userDataHelper.getRecommendations();

        // Linear scan of the recommendation list for an entry matching both name and category; the
        // first match ends the search.
        for(FavouritePoi object : listRecommendations) {
            if ((object.poiName.equals(current_item.poiName)) && (object.category.equals(current_item.category))){
                ifRecommended = true;
                break;
            }

        }

        // A record becomes recommended once its place appears in the list; the flag is set on the
        // list item and persisted, so later binds of that record skip this step.
        if ((!current_item.recommended) && (ifRecommended)){
            items.get(position).recommended = true;
            userDataHelper.markPoiRecommended(current_item.poiName, current_item.category);
        }

        if (current_item.recommended) {
            try {
                userDataHelper.deleteRecommendation(1, context, current_item.poiName, current_item.category);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // Recommended rows show the name with a suffix and in red, so a place named Park
            // appears as Park(recommended).
            String poiWithRecommend = current_item.poiName + "(recommended)";

            holder.poi.setTextColor(Color.parseColor("#b20000"));
            holder.poi.setText(poiWithRecommend);
            holder.category.setText(current_item.category);
            String visitTime = formatVisitTime(current_item.timeDate);
            holder.timedate.setText(visitTime);
            holder.entryTime.setText(visitTime);

            // Stay time arrives as text such as "135 mins"; stripping "mins" and spaces leaves
            // "135", which splits into 2 hrs 15 mins, while "45 mins" gives 0 hours and shows as
            // "45 mins". Text that is not a whole number after stripping throws
            // NumberFormatException out of the bind.
            String animstayTimeStr = current_item.stayTime;
            animstayTimeStr = animstayTimeStr.replace("mins", "");
            animstayTimeStr = animstayTimeStr.replace(" ", "");
            int hours = Integer.parseInt(animstayTimeStr) / 60;
            int minsonly = Integer.parseInt(animstayTimeStr) % 60;
            if(hours>0) {
                holder.staytime.setText(hours + " hrs " + minsonly + " mins");
            }else{
                holder.staytime.setText(minsonly + " mins");
            }

            try {
                Integer.parseInt(String.valueOf(userDataHelper.getTresholdStayTime(current_item.category)));
            } catch (Exception e) {
                Log.d("abcd", "error while showing the card" + e.getMessage());
            }

            holder.staytime.setTextColor(Color.parseColor("#b20000"));

            // The slide-in plays on every bind of a recommended row, including when a recycled
            // holder is rebound while scrolling.
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.left_in);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            holder.itemView.startAnimation(animation);
        } else {

            holder.poi.setText(current_item.poiName);
            holder.category.setText(current_item.category);
            String visitTime = formatVisitTime(current_item.timeDate);
            holder.timedate.setText(visitTime);

            // Same stay time conversion as the recommended branch, so "75 mins" becomes "1 hrs 15
            // mins".
            String animstayTimeStr = current_item.stayTime;
            animstayTimeStr = animstayTimeStr.replace("mins", "");
            animstayTimeStr = animstayTimeStr.replace(" ", "");

            int hours = Integer.parseInt(animstayTimeStr) / 60;
            int minsonly = Integer.parseInt(animstayTimeStr) % 60;
            if(hours>0) {
                holder.staytime.setText(hours + " hrs " + minsonly + " mins");
            }else{
                holder.staytime.setText(minsonly + " mins");
            }

            try {
                Integer.parseInt(String.valueOf(userDataHelper.getTresholdStayTime(current_item.category)));
            } catch (Exception e) {
                Log.d("abcd", "error while showing the card" + e.getMessage());
            }

        }
    }

    @Override
    public int getItemCount() {
        // Counts the shared list directly, so the caller has to notify the adapter after changing
        // that list.
        return items.size();
    }



}
