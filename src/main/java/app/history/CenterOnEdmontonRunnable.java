package app.history;

import geo.GeoPosition;
import overlay.PinMarker;

/**
 * Clears all overlays and centres the map on a fixed point at zoom level 18.
 */
public class CenterOnEdmontonRunnable implements Runnable {
    public void run() {
        MapFragment.mapView.getOverlays().clear();
        GeoPosition point = new GeoPosition(53.5461, -113.4938);
        PinMarker marker = new PinMarker(MapFragment.mapView);
        marker.setPosition(point);
        marker.anchorU = 0.5f;
        marker.anchorV = 1f;
        org.osmdroid.views.b controller = (org.osmdroid.views.b) MapFragment.mapView.getController();
        controller.a.c(18);
        controller.d(point);
    }
}
