package com.dortadex.nsr.stubs;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the phone's geocoding service (a Play services / network backend that does not
 * run here). getFromLocation answers with the known city (of the few the app and its tests use)
 * whose centre lies within 40 km of the point; elsewhere with no address.
 * Registered with shadows= in src/test/resources/robolectric.properties.
 */
@Implements(Geocoder.class)
public class ShadowCityGeocoder {
    private static final Object[][] CITIES = {
        {"Edmonton", 53.5461, -113.4938},
        {"Calgary", 51.0447, -114.0719},
        {"Red Deer", 52.2690, -113.8116},
    };

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        float[] metres = new float[1];
        for (Object[] city : CITIES) {
            Location.distanceBetween(latitude, longitude, (double) city[1], (double) city[2], metres);
            if (metres[0] < 40000 && found.size() < maxResults) {
                Address address = new Address(Locale.getDefault());
                address.setLocality((String) city[0]);
                address.setLatitude(latitude);
                address.setLongitude(longitude);
                found.add(address);
            }
        }
        return found;
    }
}
