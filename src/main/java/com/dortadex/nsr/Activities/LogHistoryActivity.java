/*
 * Reads the whole visit history from UserDataHelper's database synchronously in onCreate, copies
 * each row into a PoiRecord and hands the list to HistoryAdapter2. onBackPressed raises
 * LogActivity.navigationFlag, which the new HomeActivity reads and clears.
 */
package com.dortadex.nsr.Activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortadex.nsr.R;

import java.util.ArrayList;

import app.adapter.HistoryAdapter2;
import app.database.UserDataHelper;
import app.model.PoiRecord;

/**
 * Shows every POIHistoryall row, with its entry and exit times, in HistoryAdapter2. Back returns
 * to the settings page.
 */
public class LogHistoryActivity extends AppCompatActivity {

    /**
     * getColumnIndex can return -1, which lint flags; every name looked up is in the query's
     * projection, so each index is found.
     */
    @SuppressLint("Range")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_history);

        RecyclerView recyclerView = findViewById(R.id.history_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        ArrayList<PoiRecord> list = new ArrayList<PoiRecord>();
        SQLiteDatabase db = new UserDataHelper(this).getReadableDatabase();
        // With no selection or sort order, every row is read, in whatever order the query returns
        // them.
        Cursor cr = db.query("POIHistoryall", new String[]{"Name", "Category", "DateTime", "StayTime", "ExitT", "IsRecommended"}, null, null, null, null, null);
        while (cr.moveToNext()) {
            String dateTime = cr.getString(cr.getColumnIndex("DateTime"));
            // The stay is shown as "N mins", the form HistoryAdapter2 parses; the entry time is
            // the visit's DateTime.
            list.add(new PoiRecord(cr.getString(cr.getColumnIndex("Name")),
                    cr.getString(cr.getColumnIndex("Category")),
                    dateTime,
                    cr.getInt(cr.getColumnIndex("StayTime")) + " mins",
                    dateTime,
                    cr.getString(cr.getColumnIndex("ExitT")),
                    cr.getInt(cr.getColumnIndex("IsRecommended")) == 1));
        }
        // The cursor and database close before the adapter is set, since the list already holds
        // the copied values.
        cr.close();
        db.close();

        recyclerView.setAdapter(new HistoryAdapter2(list, this));
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        // The flag must be set before HomeActivity starts, because its onCreate reads it once and
        // resets it to 0.
        LogActivity.navigationFlag = 1;
        startActivity(new Intent(this, HomeActivity.class));
    }
}
