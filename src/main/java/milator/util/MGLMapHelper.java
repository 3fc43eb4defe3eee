/*
 * Copies the user's stored map preferences (distance and depth units, depth offset, custom depth
 * shading) onto a map view, and offers two screen helpers: keeping an activity's screen awake and
 * turning points into whole pixels by the device density.
 */
package milator.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.mapbox.mapboxgl.views.MapView;

import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;

public class MGLMapHelper {

	public static void syncHDLUnits(MapView mapView) {

		/* Map the Internal measurement units to the setting used in the App.. */
		TrackStorePreferences tstore = TrackStorePreferences.getInstance();
		int distUnit = tstore.getMetric();

		// Setting codes 1 and 2 become view codes 4 and 5, and 0 becomes 3; any other value leaves
		// the view's length unit as it was.
		if (distUnit == 1 || distUnit == 2) {
			if (distUnit == 1)
				mapView.setLengthUnit(4);
			if (distUnit == 2)
				mapView.setLengthUnit(5);
		} else if (distUnit == 0) {
			mapView.setLengthUnit(3);
		}

		int depthUnit = tstore.getDepthUnit();

		// Depth and height share one setting and its code is passed on unchanged; a value outside
		// 0 to 2 changes neither.
		if (depthUnit == 0) {
			mapView.setDepthUnit(0);
			mapView.setHeightUnit(0);
		} else if (depthUnit == 1) {
			mapView.setDepthUnit(1);
			mapView.setHeightUnit(1);
		} else if (depthUnit == 2) {
			mapView.setDepthUnit(2);
			mapView.setHeightUnit(2);
		}

		double depthOffset = tstore.getDepthOffset();

		mapView.setDepthOffset(depthOffset);

		boolean customShading = tstore.getCustomDepthShadingEnabled();

		mapView.setCustomDepthShadingEnabled(customShading);

		double shallowShadingDepth = tstore.getShallowShadingDepth();
		double safetyShadingDepth = tstore.getSafetyShadingDepth();
		double deepShadingDepth = tstore.getDeepShadingDepth();

		mapView.setCustomShadingDepths(shallowShadingDepth, safetyShadingDepth, deepShadingDepth);
	}

	public static void keepScreenOn(boolean val, Activity a) {
		// Keeps the screen on (or lets it turn off again) for the given activity.

		if (a != null) {
			// A null activity or window makes the call do nothing.
			Window w = a.getWindow();
			if (w != null) {
				if (val) {
					w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		}
	}

	/**
	 * Converts device independent points to device pixels
	 */
	public static int PointsToPixels(float points) {

		float fpixels = 0;

		float mDensityScaleFactor = DeviceContext.getDensityScaleFactor();

		fpixels = points * mDensityScaleFactor;

		// Rounds up, so a fractional size never shrinks: 10 points at density 1.33 gives 13.3,
		// returned as 14.
		int pixels = (int) Math.ceil(fpixels);

		return pixels;
	}
}
