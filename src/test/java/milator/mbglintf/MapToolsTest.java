/*
 * Exercises the map screen's own controls against a running server. It covers zoom buttons,
 * dragging with the lat/lon readout, the compass, a long-press Object Query over chart features
 * added to the map, the download grid's quad picking and key refusal, and the Help/About page.
 * Touches are dispatched with explicit event times, and the main looper's clock is moved so the
 * map's gesture timers fire. Preferences switched on for a test are switched off again after each
 * test.
 */
package milator.mbglintf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ZoomControls;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.mapbox.mapboxgl.views.MapView;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;
import com.mapbox.services.commons.geojson.Point;
import com.mapbox.services.commons.models.Position;

import backend.BackendRule;
import milator.AppDriver;
import milator.UiSteps;
import milator.storage.TrackStorePreferences;
import milator.util.ProjectionUtil;
import milator.view.R;

/** The map screen's own tools: zoom, compass, lat/lon readout, Object Query, download grid, Help/About. */
@RunWith(RobolectricTestRunner.class)
public class MapToolsTest {

	/**
	 * JUnit starts a server for each test and stops it afterwards; the key check and Object Query
	 * run against it.
	 */
	@Rule
	public BackendRule backend = new BackendRule();

	/**
	 * The preferences singleton outlives a test, so both options are turned off again to leave
	 * later tests without zoom controls or readout.
	 */
	@After
	public void settingsBack() {
		TrackStorePreferences.getInstance().setZoomControls(false);
		TrackStorePreferences.getInstance().setShowLatLon(false);
	}

	@Test
	public void zoomButtonsCompassAndLatLonReadout() throws Exception {
		// what Settings keeps for "Show zoom controls" and "Show Lat/Lon"
		TrackStorePreferences.getInstance().setZoomControls(true);
		// Both options are set before launch, so the map screen is built with the controls and the
		// readout.
		TrackStorePreferences.getInstance().setShowLatLon(true);
		Activity activity = AppDriver.launch();
		MapView map = UiSteps.find(activity, MapView.class);
		assertTrue(texts(activity).toString(), texts(activity).contains("37.812,-122.480003"));

		ZoomControls zoom = UiSteps.find(activity, ZoomControls.class);
		double z = map.getZoomLevel();
		// Child 1 zooms in and child 0 zooms out. Two ins and one out give a net +1, and the exact
		// 1e-9 check requires each click to be one whole zoom level.
		zoom.getChildAt(1).performClick(); // zoom in
		zoom.getChildAt(1).performClick();
		zoom.getChildAt(0).performClick(); // zoom out
		assertEquals(z + 1, map.getZoomLevel(), 1e-9);

		// A 100-pixel drag left moves the readout's longitude from -122.48 to about -121.69 at the
		// launch zoom, while the latitude stays 37.812.
		drag(map, 160, 200, 60, 200); // the finger moves left: the map shows what lay east
		assertTrue(texts(activity).toString(), texts(activity).get(0).startsWith("37.812,-121.69"));

		// The compass is a sibling of the map inside the map's parent. byDrawable only searches
		// those direct children.
		ImageView compass = (ImageView) byDrawable(map.getParent(), R.drawable.compass_icon);
		// The compass is hidden while the map points north, shows once the direction is nonzero,
		// and clicking it turns the map back to 0 and hides it again.
		assertEquals(View.INVISIBLE, compass.getVisibility());
		map.setDirection(40); // the map turned by a two-finger twist
		assertEquals(View.VISIBLE, compass.getVisibility());
		compass.performClick();
		assertEquals(0, map.getDirection(), 1e-9);
		assertEquals(View.INVISIBLE, compass.getVisibility());
	}

	@Test
	public void longPressObjectQueryListsTheChartFeaturesThereWithTheirS57Names() throws Exception {
		Activity activity = AppDriver.launch();
		MapView map = UiSteps.find(activity, MapView.class);
		// two chart features under the centre, as the renderer has them from the chart tiles
		Position here = Position.fromCoordinates(map.getCenterCoordinate().getLongitude(), map.getCenterCoordinate().getLatitude());
		Feature light = Feature.fromGeometry(Point.fromCoordinates(here));
		light.addStringProperty("objtype", "LIGHTS");
		light.addStringProperty("t", "Fl G 4s");
		Feature buoy = Feature.fromGeometry(Point.fromCoordinates(here));
		buoy.addStringProperty("objtype", "BOYLAT");
		// Both the source and a layer drawing it are added, so the query at that point finds the
		// two features.
		map.getMapboxMap().addSource(new GeoJsonSource("chart", FeatureCollection.fromFeatures(new Feature[] {light, buoy})));
		map.getMapboxMap().addLayer(new SymbolLayer("chart-points", "chart"));

		// A 1500 ms hold makes this a long press; touch then idles a further 500 ms for the sheet
		// to open.
		touch(map, map.getWidth() / 2, map.getHeight() / 2, 1500);
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertEquals("[Object Query, Object Query, Cancel]", texts(sheet).toString());
		pick(sheet, 0);
		// Picking row 0 opens the result list; waitFor blocks until the buoy's line has been
		// drawn, before both lines are checked.
		UiSteps.waitFor(activity, "BOYLAT [Buoy, lateral]");
		assertTrue(texts(activity).toString(), texts(activity).containsAll(List.of("LIGHTS (Fl G 4s) [Light]", "BOYLAT [Buoy, lateral]")));
	}

	@Test
	public void downloadGridPicksQuadsAndAsksThenTheKeyCheckRefuses() throws Exception {
		Activity activity = AppDriver.launch();
		MapView map = UiSteps.find(activity, MapView.class);
		View gridButton = byDrawable(map.getParent(), R.drawable.download_arrow);

		// without a network the grid tells so and stays closed
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored after the offline check.
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network makes the app see no connectivity when the button is clicked.
		shadowOf(cm).setActiveNetworkInfo(null);
		gridButton.performClick();
		assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Network Connectivity Issue"));
		shadowOf(cm).setActiveNetworkInfo(network);
		// The issue dialog is dismissed so the later dialog lookups do not find it.
		ShadowDialog.getLatestDialog().dismiss();

		gridButton.performClick();
		assertTrue(texts(activity).contains("Tap grid squares to select charts to download"));
		tapAt(map, 37.81, -122.45);  // San Francisco Bay
		tapAt(map, 36.80, -121.90);  // Monterey Bay
		// The quads are listed in the order they were tapped.
		assertEquals("[CH-SFBAY-1, CH-MONT-1]", map.getSelectedQuads().toString());
		AppDriver.tap(activity, "Download");
		Dialog key = UiSteps.waitForDialog("Activation key");
		((EditText) key.findViewById(R.id.inputKey)).setText("ABCD-1234");
		// button1 is pressed through its id in the key dialog, not by its text.
		key.findViewById(R.id.button1).performClick();
		// The key check runs off the UI thread, so this waits up to about two seconds, 100 × 20
		// ms, for its toast.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(20);
			AppDriver.idle();
		}
		assertEquals("Key ABCD-1234 is invalid or is in use on a different device.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpAboutShowsItsPage() throws Exception {
		Activity activity = AppDriver.launch();
		AppDriver.clickMenu(activity, "Help / About Us");
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// The first text must begin with the app's name followed by " (v1.0)".
		assertTrue(texts(about).get(0).startsWith(milator.storage.AppType.getAppName() + " (v1.0)"));
		// The page body is read from the WebView shadow's last loadData call.
		String page = shadowOf(UiSteps.find(about.getWindow().getDecorView(), WebView.class)).getLastLoadData().data;
		assertTrue(page, page.contains("Help/Tips") && page.contains("support AT mapsite dot example"));
	}

	//////////////// helpers //////////////////////////////

	static List<String> texts(Activity activity) {
		return AppDriver.texts(activity.getWindow().getDecorView());
	}

	static List<String> texts(Dialog dialog) {
		return AppDriver.texts(dialog.getWindow().getDecorView());
	}

	/** The map control showing this drawable. */
	public static View byDrawable(Object parent, int drawable) {
		// Only the direct children of parent are searched, unlike a recursive lookup, and a
		// missing control throws instead of returning null.
		ViewGroup group = (ViewGroup) parent;
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
					&& shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) {
				return v;
			}
		}
		throw new AssertionError("no control with drawable " + drawable);
	}

	static void pick(Dialog dialog, int row) {
		ListView list = UiSteps.find(dialog.getWindow().getDecorView(), ListView.class);
		// getChildAt(row) picks the visible child. It matches the list position only while the
		// list is scrolled to the top.
		list.performItemClick(list.getChildAt(row), row, row);
		AppDriver.idle();
	}

	/** A finger on the map for holdMs, then lifted. */
	static void touch(View map, float x, float y, long holdMs) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0));
		// The further 500 ms lets the work the map posts after the release run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static void drag(View map, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// A single move carries the whole distance, at 50 ms, and the up follows at 100 ms in the
		// same place.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x2, y2, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
		AppDriver.idle();
	}

	/** A short tap where the map shows this place. */
	static void tapAt(MapView map, double lat, double lon) {
		int[] merc = new int[2];
		// The place is projected to integer Mercator coordinates at zoom 12, and those are turned
		// into screen pixels at the same zoom 12. The two zooms must match for the tap to land on
		// the place.
		ProjectionUtil.toMercXYCoords(lat, lon, 12, merc);
		int[] xy = new int[2];
		map.getScreenCoordinates(merc[0], merc[1], 12, xy);
		touch(map, xy[0], xy[1], 50);
	}
}
