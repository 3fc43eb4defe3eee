/*
 * Drives the launcher under Robolectric the way a user and the GPS would. launch enables the GPS
 * provider, registers TrackManager and TrackExportService instances to answer the app's binds,
 * starts the activity and empties the track folder. The returned driver then feeds fixes through
 * the shadow location manager and taps texts, menus, list rows and dialog buttons, letting posted
 * work run after each. Read-back helpers walk the view tree for texts, lists, the map and its
 * my-location button. They also gather line vertices from the map's GeoJSON sources, so a recorded
 * track can be checked against the fixes point() produced.
 */
package milator.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import com.mapbox.mapboxgl.views.MapView;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.LineString;
import com.mapbox.services.commons.models.Position;

import milator.AppDriver;
import milator.network.TrackExportService;
import milator.storage.MapDb;
import milator.util.FileUtil;

/**
 * For the track jobs: the launcher with GPS on, the services it starts and binds (TrackManager,
 * TrackExportService) built by Robolectric, fixes fed through the location manager, list rows and
 * dialogs tapped as a user would, and the lines the map holds.
 */
public class TrackDriver {
	/** Fixes of a recorded track: i-th point at lat0 + i * LAT_STEP, LON0 + i * LON_STEP, 10 s apart, 3 m/s. */
	public static final double LAT_STEP = 0.0003, LON0 = -122.3, LON_STEP = 0.0001;
	/**
	 * Base time in ms for fed fixes; fix i of a track is fed at its start time + i × 10000.
	 */
	public static final long T0 = 1700000000000L;

	public final Activity activity;
	/**
	 * Shadow of the app's location manager, with GPS enabled by launch; feed delivers every fix
	 * through it.
	 */
	private final ShadowLocationManager _gps;

	private TrackDriver(Activity a, ShadowLocationManager gps) {
		activity = a;
		_gps = gps;
	}

	public static TrackDriver launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Both services are registered before the launch, so any bind the screen makes while
		// starting is answered by these instances.
		bindable(app, Robolectric.buildService(TrackManager.class).create().get());
		bindable(app, Robolectric.buildService(TrackExportService.class).create().get());
		Activity activity = AppDriver.launch();
		// no recorded tracks yet (the app keeps its data folder for the life of the process)
		FileUtil.deleteFolderContents(MapDb.getInstance().getTrackDirectoryUrl(null, null, false));
		return new TrackDriver(activity, gps);
	}

	// the started service answers the app's bindService as on a device
	private static void bindable(Application app, Service service) {
		// Maps any intent for the service's class to its component and to the binder its onBind
		// returns, so every bind gets that same binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service.getClass()),
				new ComponentName(app, service.getClass()), service.onBind(null));
	}

	public static double[] point(double lat0, int i) {
		// Example: point(47.6, 2) is {47.6006, -122.2998}. Steps of 0.0003° of latitude (about 33
		// m) and 0.0001° of longitude (about 7.5 m at 47.6°) make legs of about 34 m.
		return new double[] {lat0 + i * LAT_STEP, LON0 + i * LON_STEP};
	}

	public void feed(double lat, double lon, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(time);
		// Elapsed-realtime nanos follow the same clock as the time: ms × 1,000,000.
		l.setElapsedRealtimeNanos(time * 1000000L);
		l.setAccuracy(5);
		// 3 m/s is the speed the stats screen reports as 5.83 knots.
		l.setSpeed(3);
		// The fix goes to the registered listeners; idle then lets the work they posted run.
		_gps.simulateLocation(l);
		AppDriver.idle();
	}

	/** Taps Record in a new second: tracks are named by their start time to the second. */
	public void tapRecord() throws Exception {
		// Sleeps to the next whole second. At ms 400 of a second it sleeps 600 ms, and exactly on
		// a second it sleeps a full 1000 ms, so two recordings never start in the same second.
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		AppDriver.tap(activity, "Record");
	}

	/** Record, n fixes from lat0 starting at time t0, Stop; gives the name the track is stored under. */
	public String record(double lat0, int n, long t0) throws Exception {
		tapRecord();
		for (int i = 0; i < n; i++) {
			double[] p = point(lat0, i);
			feed(p[0], p[1], t0 + i * 10000);
		}
		// Taken before Stop Record, while the track is still in progress.
		String name = TrackManager.getTrackEntryInProgress().getName();
		AppDriver.tap(activity, "Stop Record");
		return name;
	}

	/** Lets the posts of a tap run (and short background work). */
	public void settle() throws Exception {
		// Five rounds of a 20 ms sleep then idle, about 100 ms, so short background threads can
		// post and those posts can run.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(20);
			AppDriver.idle();
		}
	}

	/** Waits (up to 10 s) for what background work shows on screen, else fails with the screen. */
	public void await(String what, BooleanSupplier shown) throws Exception {
		// The check runs first, so a condition already met returns without waiting. Otherwise it
		// polls every 20 ms until the 10 s deadline.
		for (long end = System.currentTimeMillis() + 10000; !shown.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(what + " not shown: " + texts() + " " + dialog());
			}
			AppDriver.idle();
		}
	}

	public void awaitTexts(String... expected) throws Exception {
		// Order does not matter: it passes once every expected text is shown somewhere on screen.
		await(List.of(expected).toString(), () -> texts().containsAll(List.of(expected)));
	}

	public List<String> texts() {
		return AppDriver.texts(activity.getWindow().getDecorView());
	}

	public void tap(String text) throws Exception {
		AppDriver.tap(activity, text);
		settle();
	}

	public void menu(String title) throws Exception {
		AppDriver.clickMenu(activity, title);
		settle();
	}

	/** The rows of the lists on screen, each as the texts its row view shows (headers included). */
	public List<List<String>> rows() {
		List<List<String>> out = new ArrayList<List<String>>();
		for (AdapterView<?> list : shownLists(activity.getWindow().getDecorView(), new ArrayList<AdapterView<?>>())) {
			// getView with no convert view builds each row fresh, so rows not laid out on screen
			// are read too.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				out.add(AppDriver.texts(list.getAdapter().getView(i, null, list)));
			}
		}
		return out;
	}

	/** Taps the list row showing text (in a multiple-choice list this ticks or unticks it). */
	public void row(String text) throws Exception {
		for (AdapterView<?> list : shownLists(activity.getWindow().getDecorView(), new ArrayList<AdapterView<?>>())) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View v = list.getAdapter().getView(i, null, list);
				// Matches only a row whose whole text is this one string; rows that show more
				// texts are skipped.
				if (AppDriver.texts(v).equals(List.of(text))) {
					// Clicks through the list with the row's position and id, so the list's item
					// listener sees it as a user tap.
					list.performItemClick(v, i, list.getItemIdAtPosition(i));
					settle();
					return;
				}
			}
		}
		throw new AssertionError("no row " + text + " in " + rows());
	}

	private static List<AdapterView<?>> shownLists(View v, List<AdapterView<?>> out) {
		// Hidden or gone views are skipped with everything inside them. An AdapterView is
		// collected without looking into its children.
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof AdapterView) {
				out.add((AdapterView<?>) v);
			} else if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					shownLists(((ViewGroup) v).getChildAt(i), out);
				}
			}
		}
		return out;
	}

	public void back() throws Exception {
		// Key event action 0 is ACTION_DOWN.
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** Title, message and buttons of the dialog on screen. */
	public List<String> dialog() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// Empty when no dialog has been shown or the latest one is no longer showing.
		return d != null && d.isShowing() ? AppDriver.texts(d.getWindow().getDecorView()) : new ArrayList<String>();
	}

	public void press(String button) throws Exception {
		// The latest dialog must be an AlertDialog. Its buttons are tried positive, negative, then
		// neutral, each matched on its exact text.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
			if (d.getButton(which) != null && button.contentEquals(d.getButton(which).getText())) {
				d.getButton(which).performClick();
				settle();
				return;
			}
		}
		throw new AssertionError("no button " + button + " in " + dialog());
	}

	public MapView map() {
		// The first MapView in a depth-first walk, or null if the screen has none.
		return (MapView) find(activity.getWindow().getDecorView(), v -> v instanceof MapView);
	}

	/** The map's my-location button (an icon without text). */
	public View myLocationButton() {
		// Found by the drawable resource it was created from, since it has no text to match.
		return find(activity.getWindow().getDecorView(), v -> v instanceof ImageButton && ((ImageButton) v).getDrawable() != null
				&& shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId() == milator.view.R.drawable.mylocation);
	}

	private static View find(View v, Predicate<View> wanted) {
		// Pre-order walk: the root is tested first, then each child in order, and the first match
		// wins.
		if (wanted.test(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), wanted);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Every vertex ({lat, lon}) of the lines the map draws. */
	public List<double[]> lineVertices() {
		List<double[]> out = new ArrayList<double[]>();
		// Only LineString features of GeoJSON sources count; points, polygons and other kinds of
		// source are skipped.
		for (Source src : map().getMapboxMap().getSources()) {
			if (src instanceof GeoJsonSource) {
				for (Feature f : ((GeoJsonSource) src).querySourceFeatures()) {
					if (f.getGeometry() instanceof LineString) {
						for (Position p : ((LineString) f.getGeometry()).getCoordinates()) {
							out.add(new double[] {p.getLatitude(), p.getLongitude()});
						}
					}
				}
			}
		}
		return out;
	}

	public static boolean near(double[] a, double lat, double lon) {
		// The tolerance is 1e-4 degrees on each axis, a third of LAT_STEP, so two neighbouring
		// fixes can never both match one vertex.
		return Math.abs(a[0] - lat) < 1e-4 && Math.abs(a[1] - lon) < 1e-4;
	}

	/** True when the map draws a line through each of the n fixes from lat0. */
	public boolean mapShowsTrack(double lat0, int n) {
		// Each fix needs some vertex near it; vertex order and extra vertices don't matter, and n
		// = 0 gives true.
		List<double[]> vertices = lineVertices();
		for (int i = 0; i < n; i++) {
			double[] p = point(lat0, i);
			boolean found = false;
			for (double[] v : vertices) {
				found |= near(v, p[0], p[1]);
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}
}
