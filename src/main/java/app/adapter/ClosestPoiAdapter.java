/*
 * Binds each closest point of interest to a row showing its name and area, its category, the
 * threshold stay time stored for that category, and how long the user spent there. Each bind makes
 * a fresh UserDataHelper for the threshold and the visit history. A missing history row means not
 * visited, and such a row is always labelled Not Recommended. formatDuration turns the stored
 * minutes into readable text and is static, so it needs no adapter instance.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.database.UserDataHelper;
import app.model.ClosestPoi;

import com.dortadex.nsr.R;

import java.util.ArrayList;

public final class ClosestPoiAdapter extends RecyclerView.Adapter<ClosestPoiAdapter.ClosestPoiViewHolder> {

    /**
     * Held by reference from the constructor; getItemCount reads its size on every layout pass.
     */
    public final ArrayList<ClosestPoi> items;
    public final Context context;

    public ClosestPoiAdapter(ArrayList<ClosestPoi> items, Context context) {
        this.items=items;
        this.context=context;
    }

    @NonNull
    @Override
    public ClosestPoiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_closest_poi_layout, parent, false);
        return new ClosestPoiViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ClosestPoiViewHolder holder, int position) {
        // A new helper is built on every bind, using the adapter's context rather than the parent
        // view's.
        UserDataHelper userDataHelper=new UserDataHelper(this.context);
        ClosestPoi poiItems=this.items.get(position);
        try {
            String currCategory=poiItems.category;
            String tresholdString=String.valueOf(userDataHelper.getTresholdStayTime(currCategory));

            holder.durationText.setText(tresholdString+" mins");


            String currPoiName  =poiItems.poiName;
            // Returns null when there is no history for this name and category. Otherwise indexes
            // 0 to 5 are read below, and 0, 2 and 4 are parsed as integers.
            String current_poi_history[]=userDataHelper.getPoiHistory(currPoiName,currCategory);

            if(current_poi_history!=null) {
                // Any non-numeric value here throws NumberFormatException, which the catch below
                // logs and rethrows, so one bad history row stops the bind.
                int gid = Integer.parseInt(current_poi_history[0]);
                String poi_name_h = current_poi_history[1];
                int dest_entry_time = Integer.parseInt(current_poi_history[2]);
                String isSequential = current_poi_history[3];
                int isRecommended = Integer.parseInt(current_poi_history[4]);

                // Index 2 holds minutes, so a stored 135 shows as 2 hr 15 mins.
                String visited = formatDuration(dest_entry_time);
                holder.timeSpentText.setText(visited);

                // The label follows index 5: any text other than "0", such as "1" or "2", counts
                // as recommended.
                if(!current_poi_history[5].equals(String.valueOf(0))){
                    holder.nameText.setText(currPoiName+" , "+ poiItems.area + "\n(Recommended)");
                }else{
                    holder.nameText.setText(currPoiName+" , "+ poiItems.area + "\n(Not Recommended)");

                }

            }
            else{
                holder.timeSpentText.setText("Not Visted");
                holder.nameText.setText(currPoiName+" , "+ poiItems.area + "\n(Not Recommended)");
            }



            holder.categoryText.setText(currCategory);



        } catch (Exception e) {
            Log.w("abcd ::", e.getMessage());
            // Rethrowing as unchecked sends the failure to the caller of onBindViewHolder instead
            // of leaving a half-filled row.
            throw new RuntimeException(e);
        }




    }

    /**
     * Takes minutes and converts them to seconds. Whole minutes always leave zero seconds. So 45
     * gives "45 mins", 60 gives "1 hr", 135 gives "2 hr 15 mins" and 0 gives "0 secs". Inputs
     * above 35791394 overflow when multiplied by 60.
     */
    public static String formatDuration(int totalMinutes) {
        int totalSeconds = totalMinutes * 60;

        // Calculate hours, minutes, and remaining seconds
        if (totalSeconds < 60) {
            // If less than 60 seconds, display only seconds
            return totalSeconds + " secs";
        } else {
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;

            if (minutes < 60) {
                // If minutes are less than 60, display minutes and seconds
                if (seconds == 0) {
                    // If seconds are 0, display only minutes
                    return minutes + " mins";
                } else {
                    // Display minutes and seconds
                    return minutes + " mins " + seconds + " secs";
                }
            } else {
                // If minutes reach 60, display hours, minutes, and seconds
                int hours = minutes / 60;
                minutes = minutes % 60;

                // Minutes are tested before seconds, so 120 minutes gives 2 hr and never 2 hr 0
                // mins.
                if (minutes == 0) {
                    // If minutes are 0, display only hours
                    return hours + " hr";
                } else if (seconds == 0) {
                    // If seconds are 0, display hours and minutes
                    return hours + " hr " + minutes + " mins";
                } else {
                    // Display hours, minutes, and seconds
                    return hours + " hr " + minutes + " mins " + seconds + " secs";
                }
            }
        }
    }


    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Looks up the four text views once per inflated row, so binding only has to set text.
     */
    public final class ClosestPoiViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public final TextView categoryText;
        public final TextView durationText;

        public final TextView timeSpentText;

        public ClosestPoiViewHolder(@NonNull View itemView) {
            super(itemView);

            this.nameText = itemView.findViewById(R.id.name_poi);
            this.categoryText = itemView.findViewById(R.id.category_poi);
            // The stay-time threshold is shown in the view with id longitude_poi.
            this.durationText = itemView.findViewById(R.id.longitude_poi);

            this.timeSpentText = itemView.findViewById(R.id.timespend);
        }
    }


}
