/*
 * Main-thread task that clears every map overlay, places a marker at the given point, and always
 * zooms to 18 and centres there.
 */
package app.history;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

public class CenterMarkerRunnable implements Runnable {
    public final Double latitude;
    public final Double longitude;

    public CenterMarkerRunnable(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void run() {
        MapFragment.mapView.getOverlays().clear();
        GeoPoint point = new GeoPoint(latitude, longitude);
        Marker marker = new Marker(MapFragment.mapView);
        marker.setPosition(point);
        marker.setAnchor(0.5f, 1f);
        MapFragment.mapView.getOverlays().add(marker);
        IMapController controller = MapFragment.mapView.getController();
        controller.setZoom(18.0);
        controller.setCenter(point);
    }
}
