/*
 * Overlay layer that writes the map centre's latitude and longitude, formatted by
 * TrackStorePreferences, into the layout's lat/lon text view on each draw; it draws nothing on the
 * map and ignores taps.
 */
package milator.view;

import android.view.View;
import android.widget.TextView;

import milator.grid.WGS84Position;
import milator.map.MapDrawContext;
import milator.storage.TrackStorePreferences;

public class LatLonLayer implements OverlayLayer
{
  private TextView _latLonTextView ;
  private String _stringDrawn ;

  public LatLonLayer(MapViewLayout mlv)
  {
    _latLonTextView = mlv.getLatLonView() ;
    _stringDrawn = "" ;
  }

  public  void drawLayer(MapDrawContext mdc)
  {
    WGS84Position mapCenter = mdc.getMapCenter().getAsWGS84Position() ;
    float clon = (float)mapCenter.longitude ;
    float clat = (float)mapCenter.latitude ;
    TrackStorePreferences prefs = TrackStorePreferences.getInstance() ;
    String latLonString = prefs.getLatitude(clat) + "," + prefs.getLongitude(clon) ;
    // The text is set only when the formatted string changes, so redraws at the same centre leave
    // the view untouched.
    if (!_stringDrawn.equals(latLonString)) {
      _latLonTextView.setText(latLonString) ;
      _stringDrawn = latLonString ;
    }
  }

  public boolean handleTap(MapDrawContext mdc, int xclick, int yclick)
  {
    return false ; // we did not handle the tap.
  }

  public void clear()
  {
  }

  /**
   * Registers the layer once, then only toggles the text view's visibility; a hidden layer stays
   * registered.
   */
  public void showLatLonLayer(MapViewLayout mlv, boolean showLayer)
  {
    boolean alreadyAdded = mlv.containsOverlayLayer(this) ;
    if (!alreadyAdded) {
      mlv.addOverlayLayer(this) ;
    }
    if  (showLayer) {
      _latLonTextView.setVisibility(View.VISIBLE) ;
    } else {
      _latLonTextView.setVisibility(View.GONE) ;
    }
    mlv.redrawLayer(this) ;
  }
    

}
