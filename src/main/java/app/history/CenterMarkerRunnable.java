package app.history;

import geo.GeoPosition;
import overlay.PinMarker;

/**
 * Unlike the once variant, this recentres on every run. There is no try, so a null mapView throws.
 */
public class CenterMarkerRunnable implements Runnable {
    public final Double latitude;
    public final Double longitude;

    public CenterMarkerRunnable(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void run() {
        // Clearing removes the tile layers as well as any earlier pin.
        MapFragment.mapView.getOverlays().clear();
        GeoPosition point = new GeoPosition(latitude, longitude);
        PinMarker marker = new PinMarker(MapFragment.mapView);
        marker.setPosition(point);
        marker.anchorU = 0.5f;
        marker.anchorV = 1f;
        MapFragment.mapView.getOverlays().add(marker);
        org.osmdroid.views.b controller = (org.osmdroid.views.b) MapFragment.mapView.getController();
        controller.a.c(18);
        controller.d(point);
    }
}
