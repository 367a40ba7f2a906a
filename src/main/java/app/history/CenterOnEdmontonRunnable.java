/*
 * Works like CenterMarkerRunnable, but for a fixed point written into the code. It clears all
 * overlays, places a bottom-anchored marker on that point, and centres on it at zoom 18.
 */
package app.history;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

public class CenterOnEdmontonRunnable implements Runnable {
    public void run() {
        MapFragment.mapView.getOverlays().clear();
        GeoPoint point = new GeoPoint(53.5461, -113.4938);
        Marker marker = new Marker(MapFragment.mapView);
        marker.setPosition(point);
        marker.setAnchor(0.5f, 1f);
        MapFragment.mapView.getOverlays().add(marker);
        IMapController controller = MapFragment.mapView.getController();
        controller.setZoom(18.0);
        controller.setCenter(point);
    }
}
