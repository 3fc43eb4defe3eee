/*
 * Turns pinch gestures into single zoom steps on the map view: a scale factor below 0.9 zooms out,
 * one above 1.1 zooms in, and anything in between is ignored.
 */
package milator.view;

import android.view.ScaleGestureDetector;

class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	 private MyMapView _mapView;
	 
	 public ScaleListener(MyMapView mapView) {
	      super();
	      _mapView = mapView;
	 }
	 
     @Override
     public boolean onScale(ScaleGestureDetector detector) {
  	   boolean handled = false;
     	   
    	   float sf = detector.getScaleFactor();
     	   if ( sf < 0.9)
     	   {
      		   _mapView.zoomOut();
      		   handled = true;
     	   }
     	   else 
     	   {
      		   if ( sf > 1.1)
      		   {
      			  _mapView.zoomIn();
      			  handled = true;
      		   }   		   
     	   }
  	     
          // Returning false for a small change makes the detector keep measuring from the last
          // handled event, so a slow pinch still crosses a threshold.
          return handled;
     }
}
