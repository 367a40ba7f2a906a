/*
 * Replaces all map overlays with a single bottom-anchored marker at the given point. It zooms to
 * 18 and centres there only while MapFragment.centerCount is still 0, so later position updates
 * move the marker without pulling the view away. Unlike CenterMarkerRunnable, it ignores any
 * exception.
 */
package app.history;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

public class CenterMarkerOnceRunnable implements Runnable {
    public final Double latitude;
    public final Double longitude;

    public CenterMarkerOnceRunnable(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void run() {

        try {
            MapFragment.mapView.getOverlays().clear();
            GeoPoint point = new GeoPoint(latitude, longitude);
            Marker marker = new Marker(MapFragment.mapView);
            marker.setPosition(point);
            // Anchor (0.5, 1) puts the marker's bottom centre on the point, so its tip marks the
            // location.
            marker.setAnchor(0.5f, 1f);
            MapFragment.mapView.getOverlays().add(marker);
            IMapController controller = MapFragment.mapView.getController();
            // Setting the counter to 1 makes this the only zoom and recentre until the counter is
            // reset.
            if (MapFragment.centerCount == 0) {
                controller.setZoom(18.0);
                controller.setCenter(point);
                MapFragment.centerCount = 1;
            }
        } catch (Exception ignored) {}

    }
}
