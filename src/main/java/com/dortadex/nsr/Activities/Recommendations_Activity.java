/*
 * Lists the stored recommendation history. onCreate makes sure the RecommendationHistory table and
 * its visited and algorithm columns exist, reads every row into Recommendation objects, drops
 * duplicates and shows the result in a vertical RecyclerView through RecommendationAdapter2.
 * Pressing back returns to HomeActivity after setting a flag on LogActivity.
 */
package com.dortadex.nsr.Activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortadex.nsr.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import app.adapter.RecommendationAdapter2;

import app.database.UserDataHelper;

import app.model.Recommendation;

public class Recommendations_Activity extends AppCompatActivity {

    /**
     * Public static, so the view and list built in onCreate can be reached from other classes;
     * both are replaced on each onCreate.
     */
    public static RecyclerView recyclerView;
    public static ArrayList<Recommendation> recommendations;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommendations);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView = findViewById(R.id.recommendations_recycler);
        recyclerView.setLayoutManager(layoutManager);

        String name,category,timestamp;
        int visited,algorithm;
        UserDataHelper userDataHelper=new UserDataHelper(this);
        ArrayList<Recommendation> list=new ArrayList<Recommendation>();
        SQLiteDatabase db= userDataHelper.getReadableDatabase();
        // The table is created on first use. On an older table the ALTERs add the two columns.
        // Each ALTER is tried on its own, so a column that exists already skips only itself.
        db.execSQL("Create Table IF NOT EXISTS RecommendationHistory(name TEXT , category TEXT, timestamp TEXT,visited INT,algorithm INT)");
        UserDataHelper.addColumns(db, "ALTER TABLE RecommendationHistory ADD COLUMN visited INT;",
                "ALTER TABLE RecommendationHistory ADD COLUMN algorithm INT;");
        // All rows are read with no selection or ordering, so items appear in the order SQLite
        // returns them.
        Cursor cr=db.query("RecommendationHistory",new String[]{"name","category","timestamp","visited","algorithm"},null, null,null,null,null);
        if(cr!=null){
            while(cr.moveToNext()){
                name=cr.getString(cr.getColumnIndex("name"));
                category=cr.getString(cr.getColumnIndex("category"));
                timestamp=cr.getString(cr.getColumnIndex("timestamp"));
                // A NULL visited or algorithm, as in rows from before the column was added, reads
                // as 0.
                visited=cr.getInt(cr.getColumnIndex("visited"));
                algorithm=cr.getInt(cr.getColumnIndex("algorithm"));
                Recommendation recommendation=new Recommendation(name,category,timestamp,visited,algorithm);
                list.add(recommendation);
            }
            cr.close();
            db.close();
        }
        recommendations=list;

        // Logged before duplicates are removed, so the log shows every row read.
        Log.d("abcd",list.toString());
        // Passing the list through a LinkedHashSet keeps the first of any equal items, as judged
        // by Recommendation's equals and hashCode, and keeps their order: rows A, B, A become A,
        // B.
        recommendations = new ArrayList<>(new LinkedHashSet<>(recommendations));
        RecommendationAdapter2 recommendationAdapter2 = new RecommendationAdapter2(recommendations, this);
        recyclerView.setAdapter(recommendationAdapter2);


    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        // Sets LogActivity.navigationFlag to 1 before starting HomeActivity; super.onBackPressed
        // has already begun closing this screen.
        LogActivity.navigationFlag = 1;
        startActivity(new Intent(this, HomeActivity.class));
    }
}
