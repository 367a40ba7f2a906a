package com.dortadex.nsr.Activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortadex.nsr.R;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Collections;

import app.adapter.ClosestPoiAdapter;
import app.database.PoiDatabaseHelper;
import app.model.ClosestPoi;

/**
 * Lists the POIs of POIData.db nearest to the last known location, nearest first and 10 at most,
 * with the distance in whole metres as the area. Back returns to the settings page.
 */
public class LogActivity extends AppCompatActivity {

    /**
     * Set to 1 by the settings screens before they return, so HomeActivity opens on the settings
     * page; HomeActivity sets it back to 0.
     */
    public static int navigationFlag = 0;

    public RecyclerView recyclerView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        recyclerView = findViewById(R.id.log_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(this, this::showClosest);
    }

    /**
     * A null location leaves the list empty.
     */
    public final void showClosest(Location location) {
        if (location == null) {
            return;
        }
        final double lat = location.getLatitude();
        final double lng = location.getLongitude();

        PoiDatabaseHelper helper = new PoiDatabaseHelper(this);
        ArrayList<PoiDatabaseHelper.PoiLocation> pois = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cr = db.query("POI", new String[]{"name", "category", "latitude", "longitude"}, null, null, null, null, null);
        while (cr.moveToNext()) {
            pois.add(helper.new PoiLocation(Double.parseDouble(cr.getString(2)), Double.parseDouble(cr.getString(3)), cr.getString(0), cr.getString(1)));
        }
        cr.close();
        db.close();

        Collections.sort(pois, (a, b) -> Float.compare(distance(lat, lng, a), distance(lat, lng, b)));
        ArrayList<ClosestPoi> list = new ArrayList<>();
        for (int i = 0; i < Math.min(10, pois.size()); i++) {
            PoiDatabaseHelper.PoiLocation poi = pois.get(i);
            list.add(new ClosestPoi(poi.name, poi.category, Math.round(distance(lat, lng, poi)) + " m"));
        }
        recyclerView.setAdapter(new ClosestPoiAdapter(list, this));
    }

    /**
     * Metres from the given point to the POI.
     */
    public static float distance(double lat, double lng, PoiDatabaseHelper.PoiLocation poi) {
        float[] results = new float[1];
        Location.distanceBetween(lat, lng, poi.latitude, poi.longitude, results);
        return results[0];
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        LogActivity.navigationFlag = 1;
        startActivity(new Intent(this, HomeActivity.class));
    }
}
