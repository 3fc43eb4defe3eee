/*
 * Shows the map centre's latitude and longitude in a text view owned by the MapViewLayout. It does
 * this as an overlay controller whose mapViewUpdated callback refreshes the text. Formatting comes
 * from TrackStorePreferences. The view is only written when the formatted string changes.
 */
package milator.mbglintf;

import android.view.View;
import android.widget.TextView;

import com.mapbox.mapboxgl.geometry.LatLng;
import com.mapbox.mapboxgl.views.MapView;

import milator.storage.TrackStorePreferences;

public class LatLonLayer extends OverlayViewControllerDefaultImpl
{
    private MapViewLayout _mlv;
    private TextView _latLonTextView;
    /**
     * Caches the last text written. Starting as "" means the first update writes unless the
     * formatted string is itself empty.
     */
    private String _stringDrawn;

    public LatLonLayer(MapViewLayout mlv)
    {
        _mlv = mlv;
        _latLonTextView = mlv.getLatLonView();
        _stringDrawn = "";
    }

    private void updateLatLonText()
    {
        MapView mapView = _mlv._mapView;
        LatLng latlng = mapView.getCenterCoordinate();

        // The coordinates are narrowed to float before formatting.
        float clon =(float)latlng.getLongitude();
        float clat =(float)latlng.getLatitude();
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String str = prefs.getLatitude(clat) + "," + prefs.getLongitude(clon);
        if(!(_stringDrawn.equals(str))) {
            _latLonTextView.setText(str);
            _stringDrawn = str;
        }
    }

    public void showLatLonLayer(MapViewLayout mlv, boolean showLayer) {
        // This check keeps the controller from being registered twice, or removed when it was
        // never added.
        boolean alreadyAdded = mlv.containsOverlayViewController(this);
        if(showLayer) {
            if(!alreadyAdded) mlv.addOverlayViewController(this, null);
            _latLonTextView.setVisibility(View.VISIBLE);
            updateLatLonText();
        } else {
            if(alreadyAdded) mlv.removeOverlayViewController(this);
            _latLonTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The text view is laid out by MapViewLayout, so there are no children to place here.
     */
    @Override
    public void reposition_children(boolean changed, int left, int top, int right, int bottom) {
        // do nothing
    }
    @Override
    public void mapViewUpdated()
    {
        updateLatLonText();
    }
}
