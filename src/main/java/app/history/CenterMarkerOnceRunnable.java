package app.history;

import api.MapControllerApi;
import geo.GeoPosition;
import overlay.PinMarker;

/**
 * Moves the pin on every fix but zooms and centres only on the first, using
 * MapFragment.centerCount. Later fixes leave the user's view alone.
 */
public class CenterMarkerOnceRunnable implements Runnable {
    public final Double latitude;
    public final Double longitude;

    public CenterMarkerOnceRunnable(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void run() {

        // Any exception, such as a null mapView before the view exists, is swallowed.
        try {
            MapFragment.mapView.getOverlays().clear();
            GeoPosition point = new GeoPosition(latitude, longitude);
            PinMarker marker = new PinMarker(MapFragment.mapView);
            marker.setPosition(point);
            marker.anchorU = 0.5f;
            marker.anchorV = 1f;
            MapFragment.mapView.getOverlays().add(marker);
            MapControllerApi controller = MapFragment.mapView.getController();
            // Set to 1 only after centring succeeds.
            if (MapFragment.centerCount == 0) {
                org.osmdroid.views.b myController = (org.osmdroid.views.b) controller;
                myController.a.c(18);
                myController.d(point);
                MapFragment.centerCount = 1;
            }
        } catch (Exception ignored) {}

    }
}
