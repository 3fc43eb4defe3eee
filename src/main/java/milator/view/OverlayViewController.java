/*
 * Callbacks a map view sends its controller on rotation, movement, zoom and layout.
 */
package milator.view;

public interface OverlayViewController {
    void mapRotated(MyMapView mapView);

    void mapMoved(MyMapView mapView, boolean userTriggered);

    void changeZoom(MyMapView mapView);

    void reposition_children(boolean changed, int l, int t, int r, int b);
}
