/*
 * Shows the user's place history and saved recommendations in two lists, and fetches new
 * recommendations from a server. onCreate stores the host activity in a static field.
 * onViewCreated sets up both RecyclerViews and a download button that opens a progress dialog,
 * then fills the lists through showHistory and showRecommendations. syncRecommendations sends a
 * Volley POST. Its response first adds places the server names, then draws random places from the
 * returned categories until a count taken from preferences is met; each one is recorded through
 * UserDataHelper, appended to the static recommendations list, and the adapter is refreshed on the
 * UI thread. The static fields are shared state, so onCreate and showRecommendations must run
 * before syncRecommendations, which appends to recommendations and uses activity.
 */
package app.history;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.HistoryAdapter;
import app.adapter.RecommendationAdapter;
import app.database.PoiDatabaseHelper;
import app.database.UserDataHelper;
import app.model.FavouritePoi;
import app.model.HistoryEntry;
import app.offlinemap.CancelDownloadListener;
import app.offlinemap.DeviceUtils;
import app.offlinemap.DownloadProgressState;
import app.offlinemap.ProgressUpdater;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.dortadex.nsr.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment {

    /**
     * These static fields are reassigned each time the view is created, so the static methods and
     * AdapterRefresher always act on the latest view.
     */
    public static RecyclerView historyRecycler;
    public static ArrayList<HistoryEntry> historyItems;
    public static RecyclerView recommendationRecycler;
    /**
     * This is the same list object the adapter displays, so appending to it and then calling
     * notifyDataSetChanged shows the new items.
     */
    public static ArrayList<FavouritePoi> recommendations;
    public static RecommendationAdapter recommendationAdapter;
    /**
     * syncRecommendations needs this to post the adapter refresh through runOnUiThread.
     */
    public static FragmentActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        /*This display the recycler views of Points of Interests*/
        historyRecycler=view.findViewById(R.id.recyclerView);

        LinearLayoutManager hManager = new LinearLayoutManager(this.getActivity());

        historyRecycler.setLayoutManager(hManager);

        /*This display the recycler views of recommendation*/
        LinearLayoutManager rManager=new LinearLayoutManager(this.getActivity());
        recommendationRecycler = view.findViewById(R.id.Recommendation_Recycler);
        recommendationRecycler.setLayoutManager(rManager);
        historyRecycler.setLayoutManager(hManager);
        Button downloader = view.findViewById(R.id.button);
        // Each click builds a new non-cancelable dialog with its own DownloadProgressState shared
        // by the updater thread and the cancel listener.
        downloader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadProgressState dpg = new DownloadProgressState();
                FragmentActivity act=getActivity();
                dpg.dialog = new Dialog(act);
                dpg.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dpg.dialog.setContentView(R.layout.progress_loading);
                dpg.imageView = dpg.dialog.findViewById(R.id.iv_frame_loading);
                // Created on the UI thread inside the click handler, so it is bound to the main
                // looper.
                dpg.handler = new Handler();
                dpg.progress = 0;
                ProgressBar progressBar = dpg.dialog.findViewById(R.id.progressBar);
                progressBar.setScaleY(3f);
                // Progress updates run on their own thread and share dpg, the activity and the bar
                // with the cancel listener.
                new Thread(new ProgressUpdater(dpg,act,progressBar)).start();
                dpg.imageView.setBackgroundResource(R.drawable.frame_loading);
                // The cast only works if the frame_loading background is an AnimationDrawable; any
                // other drawable throws ClassCastException.
                dpg.animation = (AnimationDrawable) dpg.imageView.getBackground();
                dpg.imageView.setVisibility(View.VISIBLE);
                dpg.animation.start();
                Button cancelButton = dpg.dialog.findViewById(R.id.cancel);
                cancelButton.setOnClickListener(new CancelDownloadListener(dpg,act));
                // With both flags false, neither back nor an outside touch closes the dialog, so
                // it ends only through code such as the cancel listener.
                dpg.dialog.setCancelable(false);
                dpg.dialog.setCanceledOnTouchOutside(false);

                dpg.dialog.show();
            }
        });
        // Runs after both recyclers have their layout managers, because the static methods set
        // adapters on them.
        showHistory(this.getActivity());
        showRecommendations(this.getActivity());
    }

    public static void syncRecommendations(final Context context) throws IOException, InterruptedException {
        if (DeviceUtils.pingServer()) {
            Log.w("_DEBUG_ LocationUpdSync", "checking to see if sqlite needs to be downloaded");
            StringRequest request = new StringRequest(Request.Method.POST, context.getString(R.string.SERVER_URL) + "/App_Scripts/get_recommendation_2.php", new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    String sResponse = (String) response;
                    Log.w("message_local", "response" + sResponse);
                    try {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                        // Stored as a string with a default of "2"; a value of "3" gives a limit
                        // of 3.
                        String noOfRecom = sharedPref.getString("noOfRecommendation", "2");
                        int limit = Integer.parseInt(noOfRecom);
                        JSONObject jsonObject = new JSONObject(sResponse);
                        JSONArray jsonArray = jsonObject.getJSONArray("poi_recommendation");
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

                        Date currentDate = new Date();
                        Log.w("_DEBUG_ local_message", "1");
                        // Server-named places are added only when the local database knows the
                        // hashed name, and each hit lowers limit. Example: with limit 2 and three
                        // hits, limit ends at -1 and the random loop below never runs.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject poiObject = (JSONObject) jsonArray.get(i);
                            String name = poiObject.getString("poi");
                            String category = poiObject.getString("recommendability");
                            Log.w("_DEBUG_ message_local", "name"+name);
                            Log.w("_DEBUG_ message_local", "category"+category);
                            PoiDatabaseHelper myDb = new PoiDatabaseHelper(context);
                            String[] poi = myDb.getPoiByHashedName(name);
                            if(poi != null)
                            {
                                // Type 1 marks places the server named directly; type 2 below
                                // marks random draws by category.
                                recommendations.add(new FavouritePoi(1,poi[0],poi[1]));
                                UserDataHelper icdh = new UserDataHelper(context);
                                icdh.addRecommendation(1,context,poi[0],poi[1]);
                                icdh.addRecommendationHistory(poi[0],poi[1],currentDate.toString(),1);
                                icdh.initRecommendationRating(poi[0],poi[1]);
                                limit--;
                            }
                        }
                        Log.w("_DEBUG_ local_message", "2");
                        // The response is parsed again to read the category array.
                        JSONArray jCategory = new JSONObject(sResponse).getJSONArray("category_recommendation");

                        // This becomes true once a random draw succeeds in this call, so the
                        // empty-result toast appears only when the first draw already fails.
                        boolean toastShown = false;
                        ArrayList catList = new ArrayList();
                        Log.w("_DEBUG_ local_message", String.valueOf(jCategory.length()));
                        for (int i = 0; i < jCategory.length(); i++) {
                            JSONObject categoryObject = (JSONObject) jCategory.get(i);
                            String category = categoryObject.getString("category");
                            // Duplicates are kept, so a category listed twice is twice as likely
                            // to be drawn.
                            catList.add(category);
                            Log.w("_DEBUG_ message_local", "category"+category);
                        }



                        Log.w("_DEBUG_ local_message", "4");
                        // Holds the stored recommendations plus the visit history as name and
                        // category pairs, and is passed as the second argument of each random
                        // draw.
                        ArrayList<String[]> favouritePoi=new ArrayList<>();
                        UserDataHelper icdh = new UserDataHelper(context);
                        PoiDatabaseHelper myDb = new PoiDatabaseHelper(context);
                        for (FavouritePoi p: icdh.getRecommendations()
                        ) {
                            favouritePoi.add(new String[]{p.poiName,p.category});
                        }
                        for (HistoryEntry entry: icdh.getPoiHistoryList()
                        ) {
                            favouritePoi.add(new String[]{entry.poiName,entry.category});
                        }
                        // Keeps drawing random categories until enough recommendations are added,
                        // or until a draw finds none
                        while (limit > 0) {
                            Log.w("_DEBUG_ recommendation", "adding from category0");
                            // Returns null when catList is empty; then there is nothing to draw from.
                            String category = randomElement(catList);
                            String[] poi = category == null ? null : myDb.getRandomRecommendation(category, favouritePoi,context);
                            if(poi!=null)
                            {
                                recommendations.add(new FavouritePoi(2,poi[0],poi[1]));
                                icdh.addRecommendation(2,context,poi[0],poi[1]);
                                icdh.addRecommendationHistory(poi[0],poi[1],currentDate.toString(),2);
                                icdh.initRecommendationRating(poi[0],poi[1]);
                                // Counts as seen, so a later draw does not add it again.
                                favouritePoi.add(poi);
                                limit--;
                                toastShown=true;
                            }
                            else
                            {
                                // Posted through the main looper so the toast is created on the UI
                                // thread. A null draw ends the loop either way.
                                if (toastShown==false) {
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new NoRecommendationsToast(context));
                                }
                                break;
                            }
                        }
                        // Uses the static activity captured in onCreate; the adapter refresh has to
                        // run on the UI thread.
                        activity.runOnUiThread(new AdapterRefresher());
                    } catch (JSONException e) {
                        Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                        Log.w("_DEBUG_ message_local", e.getMessage());
                    }


                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Errors are ignored.
                        }
                    }
            ) {
                @Override
                public final Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }

                @Override
                public final Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    SharedPreferences appPreferences = context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    String uuid = appPreferences.getString("uuid", null);
                    String privateKey = appPreferences.getString("signature", null);

                    String hashedKey = DeviceUtils.sha1(uuid + privateKey);

                    params.put("uuid", uuid);
                    params.put("crc", hashedKey);

                    return params;
                }
            };
            // A new request queue is created for every call.
            Volley.newRequestQueue(context).add(request);

        }
        else
        {
            // Posted to the main looper because this method may be called off the UI thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Intenet is not available, Try again!", Toast.LENGTH_LONG).show();
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Loads the history, sorts it newest first and binds a new HistoryAdapter to the static
     * history recycler, which must already exist.
     */
    public static void showHistory(Context context){

        UserDataHelper udh=new UserDataHelper(context);
        historyItems = udh.getPoiHistoryList();

        // Newest entries first
        Comparator<HistoryEntry> poiHistoryComparator = new Comparator<HistoryEntry>() {
            @Override
            public int compare(HistoryEntry o1, HistoryEntry o2) {
                SimpleDateFormat simpleDateFormat  = null;
                Date d1 = null;
                Date d2 = null;
                // Used when either timestamp fails to parse.
                int sortResult = 1;
                try {
                    // Stored timeDate values must match this pattern to sort by time.
                    simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    d1 = simpleDateFormat.parse(o1.timeDate);
                    d2 = simpleDateFormat.parse(o2.timeDate);
                    // Comparing d2 to d1 reverses the natural order. An entry stamped at a later
                    // second gets a negative result, so it sorts first.
                    sortResult = d2.compareTo(d1);
                } catch (ParseException e) {
                    e.printStackTrace();
                    Log.w("_DEBUG_ location", e.getMessage());
                }


                return sortResult;
            }
        };

        Collections.sort(historyItems, poiHistoryComparator);
        HistoryAdapter adapter = new HistoryAdapter(historyItems, context);

        historyRecycler.setAdapter(adapter);
    }

    /**
     * Picks an index in the range 0 to size-1; for example, a size of 3 allows 0, 1 or 2. On an
     * empty list nextInt(0) throws IllegalArgumentException, which is caught and turned into null;
     * a null list ends the same way.
     */
    public static String randomElement(ArrayList<String> list){

        try {
            String element = null;
            Random rand=new Random();
            element = list.get( rand.nextInt(list.size()) );
            return element;
        }
        catch (Exception e)
        {
            return null;
        }
    }


    public static void showRecommendations(Context context){
        UserDataHelper icdh = new UserDataHelper(context);
        recommendations = icdh.getRecommendations();
        // Removes duplicates by FavouritePoi equality and keeps the first-seen order.
        recommendations = new ArrayList<>(new LinkedHashSet(recommendations));
        // The adapter wraps this list, which syncRecommendations later appends to.
        recommendationAdapter = new RecommendationAdapter(recommendations, context);
        recommendationRecycler.setAdapter(recommendationAdapter);
    }
}
