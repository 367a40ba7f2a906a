/*
 * Lists recommended places as FavouritePoi rows with their stored rating and lets the user act on
 * each one. A tap centres the map on the place, and a long press opens a menu to exclude the
 * recommendation after a confirm dialog, start Google Maps navigation to it, or rate it. Rating
 * opens a dialog whose submit button posts the rating with the device's uuid and the place's
 * hashed values to the server, after which RatingResponseListener stores it locally and closes the
 * dialog. The adapter's dialog and rating fields carry state between the menu, the submit listener
 * and the response listener.
 */
package app.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dortadex.nsr.R;

import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.database.PoiDatabaseHelper;
import app.database.UserDataHelper;
import app.history.MapFragment;
import app.model.FavouritePoi;

public final class RecommendationAdapter extends RecyclerView.Adapter<RecommendationAdapter.RecommendationViewHolder> {

    /**
     * Backing list held by reference; the handlers index it by the row's current adapter position.
     */
    public final ArrayList<FavouritePoi> items;
    /**
     * The rating dialog opened last; RatingResponseListener cancels whatever this holds when the
     * reply arrives, so opening a second dialog first replaces the one it will close.
     */
    public Dialog dialog;
    /**
     * Last submitted rating as a whole number, shared by all rows and set by the submit listener.
     */
    public int rating = 0;

    public final Context context;

    public RecommendationAdapter(ArrayList<FavouritePoi> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecommendationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecommendationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recommendation_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecommendationViewHolder holder, int position) {
        FavouritePoi current_item = items.get(position);
        String poiName = current_item.poiName;
        holder.poi.setText(poiName);
        // This shared value is drawn first and then replaced by the place's stored rating further
        // down, so the stored rating is what the row ends up showing.
        holder.ratingBar.setRating(rating);
        holder.category.setText(current_item.category);
        String categoryName = current_item.category;
        UserDataHelper userDataHelper = new UserDataHelper(context);
        holder.ratingBar.setRating(userDataHelper.getRecommendationRating(poiName, categoryName));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Binds the row views and sets up the tap and long-press handlers once per created holder; the
     * nested listeners reach the adapter through getAdapter.
     */
    public final class RecommendationViewHolder extends RecyclerView.ViewHolder {
        public final TextView poi;
        public final TextView category;
        public final RatingBar ratingBar;

        public RecommendationViewHolder(@NonNull View itemView) {
            super(itemView);
            poi = itemView.findViewById(R.id.poi);
            category = itemView.findViewById(R.id.category);
            ratingBar = itemView.findViewById(R.id.ratingBar);

            // The list shows the rating read-only; it changes only through the rate dialog.
            ratingBar.setEnabled(false);
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(context.getResources().getColor(R.color.purple_200), PorterDuff.Mode.SRC_ATOP);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Get the data associated with the item's position.
                    RecommendationAdapter recommend = getAdapter();
                    // The record is looked up by the current adapter position when the tap
                    // happens; the coordinate array holds latitude at 0 and longitude at 1.
                    FavouritePoi currentItem = recommend.items.get(getAdapterPosition());

                    // Pass the latitude and longitude to the map method.
                    PoiDatabaseHelper databaseHelper = new PoiDatabaseHelper(recommend.context);
                    String[] latlng = databaseHelper.getLatLngByNameCategory(currentItem.poiName, currentItem.category);
                    MapFragment.centerOnPoint(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]));
                }
            });

            itemView.setOnLongClickListener(new RecommendationLongClickListener(itemView));
        }

        final RecommendationAdapter getAdapter() {
            return RecommendationAdapter.this;
        }

        public final class RecommendationLongClickListener implements View.OnLongClickListener {

            private final View itemView;

            public RecommendationLongClickListener(@NonNull View itemView) {
                this.itemView = itemView;
            }

            @Override
            public boolean onLongClick(View v) {
                RecommendationAdapter recommend = getAdapter();
                // The clicked recommendation is captured now and handed to the menu listener,
                // whose exclude, navigate and rate actions all use it.
                FavouritePoi clickedItem = recommend.items.get(getAdapterPosition());
                PopupMenu popupMenu = new PopupMenu(recommend.context, itemView);
                popupMenu.getMenuInflater().inflate(R.menu.popupnavigate, popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(new RecommendationMenuListener(clickedItem));

                popupMenu.show();

                // Returning true consumes the long press, so lifting the finger does not also
                // trigger the tap that centres the map.
                return true;
            }

            public final class RecommendationMenuListener implements PopupMenu.OnMenuItemClickListener {

                private final FavouritePoi favourite;

                public RecommendationMenuListener(FavouritePoi favouritePoi) {
                    this.favourite = favouritePoi;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    RecommendationAdapter recommend = getAdapter();
                    if (item.getItemId() == R.id.exclue) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(recommend.context);
                        builder.setMessage("Do you want to exclude this Recommendation");
                        builder.setCancelable(true);
                        // Only Yes deletes; No just closes the dialog.
                        builder.setPositiveButton("Yes", new RecommendationExcludeListener(this));
                        builder.setNegativeButton("No", new RecommendationCancelListener());
                        builder.create().show();
                        return true;
                    } else if (item.getItemId() == R.id.navigate) {
                        PoiDatabaseHelper databaseHelper = new PoiDatabaseHelper(recommend.context);
                        String[] latlng = databaseHelper.getLatLngByNameCategory(favourite.poiName, favourite.category);
                        // Builds a google.navigation URI from the stored coordinates, so latitude
                        // 1.5 and longitude 2.25 give q=1.5,2.25, and the next lines bind the
                        // intent to the Google Maps package.
                        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + Double.parseDouble(latlng[0]) + "," + Double.parseDouble(latlng[1]));
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        // resolveActivity returns null when no installed app handles this package
                        // and URI, and then a toast is shown instead of starting an activity.
                        if (mapIntent.resolveActivity(recommend.context.getPackageManager()) != null) {
                            recommend.context.startActivity(mapIntent);
                        } else {
                            Toast.makeText(context, "Google Maps is not installed.", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    } else{
                        if (item.getItemId() == R.id.rate_us){
                            UserDataHelper userDataHelper = new UserDataHelper(recommend.context);
                            userDataHelper.checkRecommendationRating(favourite.poiName,favourite.category);

                            // The new dialog is stored on the adapter so RatingResponseListener
                            // can cancel it once the server answers.
                            recommend.dialog = new Dialog(recommend.context);
                            recommend.dialog.setContentView(R.layout.rating_dialog);
                            //update the UI
                            TextView ratingName = recommend.dialog.findViewById(R.id.poi_rating);
                            ratingName.setText("Name : " + favourite.poiName);
                            //update the rating bar
                            RatingBar dialogRatingBar = recommend.dialog.findViewById(R.id.ratingBar);
                            LayerDrawable stars = (LayerDrawable) dialogRatingBar.getProgressDrawable();
                            // Tints the dialog's filled stars in the same colour as the list rows.
                            stars.getDrawable(2).setColorFilter(recommend.context.getResources().getColor(R.color.purple_200), PorterDuff.Mode.SRC_ATOP);
                            final Button submitButton = recommend.dialog.findViewById(R.id.submit_button);

                            // The submit listener gets this menu listener for the place and the
                            // dialog's bar for the chosen value.
                            submitButton.setOnClickListener(new RatingSubmitListener(this, dialogRatingBar));
                            recommend.dialog.show();
                        }
                    }
                    // Reached by the rate branch and by any other item id, telling the popup the
                    // click was not handled.
                    return false;
                }

                public final class RecommendationExcludeListener implements DialogInterface.OnClickListener {

                    private final RecommendationMenuListener menuListener;

                    public RecommendationExcludeListener(RecommendationMenuListener menuListener) {
                        this.menuListener = menuListener;
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes first, then the recommendation for this name and
                        // category is deleted; failures are only logged.
                        dialog.cancel();
                        UserDataHelper userDataHelper = new UserDataHelper(getAdapter().context);
                        try {
                            userDataHelper.deleteRecommendation( 1, getAdapter().context, menuListener.favourite.poiName, menuListener.favourite.category);
                        } catch (ParseException e) {
                            Log.w("_DEBUG_ location", String.valueOf(e.getStackTrace()));
                        } catch (InterruptedException | IOException e) {
                            e.printStackTrace();
                        }

                    }
                }


                public final class RecommendationCancelListener implements DialogInterface.OnClickListener {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }



                /**
                 * Sends the chosen rating to the server and updates the long-pressed row at once,
                 * before any reply.
                 */
                public final class RatingSubmitListener implements View.OnClickListener {

                    private final RecommendationMenuListener menuListener;
                    private final RatingBar ratingBar;

                    public RatingSubmitListener(RecommendationMenuListener menuListener, RatingBar ratingBar) {
                        this.menuListener = menuListener;
                        this.ratingBar = ratingBar;
                    }
                    @Override
                    public void onClick(View v) {
                        RecommendationViewHolder holder = RecommendationViewHolder.this;
                        // Until the local variable declared further down, ratingBar here is the
                        // field holding the dialog's bar.
                        float ratingValue = ratingBar.getRating();
                        String categoryName = menuListener.favourite.category;

                        RecommendationAdapter recommend = holder.getAdapter();

                        SharedPreferences sharedPreferences = recommend.context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                        // The uuid comes from the app-private preferences file named
                        // "preferences".
                        String uuid = sharedPreferences.getString("uuid", null);
                        sharedPreferences.getString("signature", null);

                        Log.w("_DEBUG_ location", "sending request to download");

                        // The endpoint is the SERVER_URL string resource followed by the script
                        // path.
                        String url = recommend.context.getResources().getString(R.string.SERVER_URL) + "/App_Scripts/save_rating.php";
                        Calendar calendar = Calendar.getInstance();
                        // The timestamp uses the device's time zone and a fixed US locale, so the
                        // digits do not vary with the user's language.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        String currentTimeStamp = dateFormat.format(calendar.getTime());

                        PoiDatabaseHelper databaseHelper = new PoiDatabaseHelper(recommend.context);
                        String recommended_poi_id = menuListener.favourite.poiName;

                        // Index 0 is sent as the place id and index 1 as the category, in place of
                        // the plain name and category.
                        String[] hashedValues = databaseHelper.getHashedValues(recommended_poi_id, categoryName);

                        // recommendationType 1 maps to poi_recommendation; any other value maps to
                        // category_recommendation.
                        String algorithm = menuListener.favourite.recommendationType == 1 ? "poi_recommendation" : "category_recommendation";


                        Map<String, String> data = new HashMap<>();
                        data.put("uuid", uuid);
                        data.put("recommended_poi_id", hashedValues[0]);
                        data.put("category", hashedValues[1]);
                        data.put("rating", String.valueOf(ratingValue));
                        data.put("rating_timestamp", currentTimeStamp);
                        data.put("algorithm", algorithm);

                        Log.w("abcd:", hashedValues[0] + "aaa" + hashedValues[1] + "aaa" + algorithm);

                        JSONObject jsonObject = new JSONObject(data);

                        // With a body and no method given, Volley sends this as a POST; the
                        // response listener gets the plain name, category and float rating to
                        // store on success.
                        JsonObjectRequest jsobjRequest = new JsonObjectRequest(url, jsonObject,
                                new RatingResponseListener(holder, recommended_poi_id, categoryName, ratingValue), new RatingErrorListener2(holder)
                        );

                        // A new request queue is created for each submit.
                        Volley.newRequestQueue(recommend.context).add(jsobjRequest);

                        // The row updates right after the request is queued, without waiting for
                        // the reply, so 4.5 stars in the dialog shows as 4 on the row; the local
                        // ratingBar found on the long-pressed row view shadows the field from here
                        // on.
                        recommend.rating = (int) ratingBar.getRating();
                        RatingBar ratingBar = RecommendationLongClickListener.this.itemView.findViewById(R.id.ratingBar);
                        ratingBar.setRating(recommend.rating);
                    }
                }
            }
        }
    }

}
