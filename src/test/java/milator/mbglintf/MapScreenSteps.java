/*
 * Shared steps for map-screen tests. It provides a JUnit rule that resets the app's static
 * singletons and restores them afterwards, and polling waits that idle the main looper. It also
 * has finders and clickers for dialogs and list rows, map centring and timed touches, flows for
 * new waypoints and routes, and fakes for bound services and GPS fixes. Dialog steps locate their
 * dialog by text it shows, so a flow is a chain of press and type calls keyed by titles. Most
 * steps end with AppDriver.idle, so the app's posted work has run before the next step reads the
 * screen.
 */
package milator.mbglintf;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.mapbox.mapboxgl.geometry.LatLng;
import com.mapbox.mapboxgl.views.MapView;

import milator.AppDriver;
import milator.UiSteps;
import milator.appirater.RatingParamsDb;
import milator.marineweather.WeatherDb;
import milator.pois.PoiDb;
import milator.routeimport.RouteDb;
import milator.storage.DeviceContext;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.subscriptions.SubscrDb;
import milator.view.R;

/** Steps a user takes on the map screen's dialogs, lists and map, for the waypoint and route jobs. */
public class MapScreenSteps {

	/**
	 * A fresh install for the test (use as a @Rule): the app keeps its folder, device id and storage
	 * objects in statics made once per JVM; the app makes them again when the test launches it, for
	 * this test's empty folders, and they are put back afterwards for the tests that follow.
	 */
	public static TestRule freshInstall() {
		// ExternalResource runs before ahead of the test and after once it ends, even when it
		// fails.
		return new ExternalResource() {
			// Holds every non-final static field of the listed classes with its value before the
			// test, keyed by field.
			private HashMap<Field, Object> _kept = new HashMap<Field, Object>();

			protected void before() throws Exception {
				for (Class<?> cls : new Class<?>[] {DeviceContext.class, RestUrls.class, TrackStorePreferences.class, MapDb.class,
						TrackStore.class, PoiDb.class, RouteDb.class, WeatherDb.class, SubscrDb.class, RatingParamsDb.class}) {
					for (Field f : cls.getDeclaredFields()) {
						// Only non-final statics are saved and restored. Of those, only the fields
						// named below are cleared; the rest keep their values but are still put
						// back afterwards.
						if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
							f.setAccessible(true);
							_kept.put(f, f.get(null));
							if (f.getName().startsWith("_contextPrepared") || f.getName().equals("_singleton") || f.getName().equals("_deviceId")) {
								// A boolean flag is reset to false and any other field to null, so
								// the app must build the object again on first use.
								f.set(null, f.getType() == boolean.class ? (Object) false : null);
							}
						}
					}
				}
			}

			protected void after() {
				for (Map.Entry<Field, Object> e : _kept.entrySet()) {
					// Restores every saved value, which also undoes anything the app assigned to
					// these fields during the test.
					ReflectionHelpers.setStaticField(e.getKey(), e.getValue());
				}
			}
		};
	}

	/**
	 * Fails with an AssertionError naming what after ten seconds. It idles once before the first
	 * check, so work already posted counts.
	 */
	public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		AppDriver.idle();
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
			AppDriver.idle();
		}
	}

	/** Time passes, for the app's threads and its main looper's clock alike. */
	public static void pause(long ms) throws InterruptedException {
		// Advances in 20 ms steps, so an ms value that is not a multiple of 20 rounds up;
		// pause(50) runs three steps, 60 ms. idleFor moves the looper's clock as well, so delayed
		// posts fall due.
		for (long t = 0; t < ms; t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** The newest shown dialog that shows this text, or null (the app stacks its dialogs). */
	public static Dialog dialogWith(String text) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from the newest dialog back, so when dialogs are stacked the topmost match wins.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && AppDriver.findByText(d.getWindow().getDecorView(), text) != null) {
				return d;
			}
		}
		return null;
	}

	public static Dialog waitForDialog(final String text) throws InterruptedException {
		waitFor("a dialog showing " + text, () -> dialogWith(text) != null);
		// Looked up again after the wait, because waitFor returns no value.
		return dialogWith(text);
	}

	public static List<String> texts(Dialog d) {
		return AppDriver.texts(d.getWindow().getDecorView());
	}

	/** In the dialog showing title: the button (or list row) with this text. */
	public static void press(String title, String text) throws InterruptedException {
		View v = AppDriver.findByText(waitForDialog(title).getWindow().getDecorView(), text);
		assertNotNull(text, v);
		// Only the direct parent is checked. A row of an AdapterView goes through performItemClick
		// with its position also used as id, and anything else gets performClick.
		if (v.getParent() instanceof AdapterView) {
			AdapterView list = (AdapterView) v.getParent();
			int pos = list.getPositionForView(v);
			list.performItemClick(v, pos, pos);
		} else {
			v.performClick();
		}
		AppDriver.idle();
	}

	/**
	 * No idle after typing; the press that usually follows does it.
	 */
	public static void type(String title, int id, String text) throws InterruptedException {
		((EditText) waitForDialog(title).getWindow().getDecorView().findViewById(id)).setText(text);
	}

	private static View row(Activity activity, String text) {
		View v = AppDriver.findByText(activity.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		// Climbs to the view that is a direct child of the AdapterView, which is the row itself.
		while (!(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	public static void tapRow(Activity activity, String text) {
		View v = row(activity, text);
		AdapterView list = (AdapterView) v.getParent();
		int pos = list.getPositionForView(v);
		// Unlike press, the id passed here is the one the adapter reports for that position.
		list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		AppDriver.idle();
	}

	/** Long-presses the row with this text and picks the action from the list that opens. */
	public static void longPress(Activity activity, String text, String action) throws InterruptedException {
		View v = row(activity, text);
		AdapterView list = (AdapterView) v.getParent();
		int pos = list.getPositionForView(v);
		// Calls the list's long-click listener directly instead of simulating a held touch, then
		// picks the action in the "Select Action" dialog that it opens.
		list.getOnItemLongClickListener().onItemLongClick(list, v, pos, pos);
		press("Select Action", action);
	}

	/** Ticks the row with this text in a list with check boxes. */
	public static void check(Activity activity, String text, boolean checked) {
		View v = row(activity, text);
		// The list must be a ListView for this cast. No idle follows, so callers read the checked
		// state straight away.
		ListView list = (ListView) v.getParent();
		list.setItemChecked(list.getPositionForView(v), checked);
	}

	public static void back(Activity activity) {
		// Sends the Back key straight to the activity's onKeyDown, not through the window.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppDriver.idle();
	}

	public static String screen(Activity activity) {
		return AppDriver.texts(activity.getWindow().getDecorView()).toString();
	}

	public static MapView mapView(Activity activity) {
		return UiSteps.find(activity, MapView.class);
	}

	/** Pans the map so that this position is under the cross-hairs. */
	public static void centre(MapView map, double lat, double lon) {
		// The zoom is set first, so every centred point is shown at zoom 12, the zoom that tapAt
		// and the route points assume.
		map.setZoomLevel(12);
		map.setCenterCoordinate(new LatLng(lat, lon));
		AppDriver.idle();
	}

	/** A finger on the view: down, then up at the same place ms later (the clock moves on). */
	public static void touch(View v, float x, float y, long ms) {
		// Uses the uptime clock that Android events run on. idleFor moves the looper between down
		// and up, so a long-press timeout the view posted can fire when ms is long enough.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.idle();
	}

	/**
	 * Taps the route point at the cross-hairs (its pin stands just above it) until its action list
	 * opens: the pins are drawn a moment after a change, and a tap before that finds nothing.
	 */
	public static void tapPointAtCrossHairs(MapView map) throws InterruptedException {
		// Up to 20 tries, each after 300 ms, about six seconds of looper time, until the action
		// dialog shows.
		for (int i = 0; i < 20 && dialogWith("Select Action") == null; i++) {
			pause(300);
			touch(map, map.getWidth() / 2f, map.getHeight() / 2f - 7, 50);
		}
	}

	/** New WayPoint by typed coordinates (decimal degrees), through the app's dialogs. */
	public static void newWayPoint(Activity activity, String name, String lat, String lon) throws InterruptedException {
		AppDriver.clickMenu(activity, "New WayPoint");
		// The first press picks the list row and the second confirms in the same dialog.
		press("Select how you want to create Way Point", "Enter coordinates");
		press("Select how you want to create Way Point", "OK");
		type("Poi Info", R.id.name, name);
		type("Poi Info", R.id.latdegree, lat);
		type("Poi Info", R.id.londegree, lon);
		press("Poi Info", "Save");
	}

	/** Closes the saved message and answers the share question that follows a new waypoint. */
	public static void savedNoShare() throws InterruptedException {
		press("Waypoint saved successfully.", "OK");
		press("Would you like to share the waypoints/markers on your device? This provides you a backup copy of the same, enables sharing on Facebook & Twitter and facilitates easy import on any device/platform that we support.", "No");
	}

	/** New Route with a point at each lat/lon pair, saved under name, then route editing ended. */
	public static void newRoute(Activity activity, String name, double... latlons) throws InterruptedException {
		MapView map = mapView(activity);
		AppDriver.clickMenu(activity, "New Route");
		activity.findViewById(R.id.newroutepoint).performClick();
		// latlons is read in pairs of latitude then longitude; an odd count throws
		// ArrayIndexOutOfBoundsException at the missing longitude.
		for (int i = 0; i < latlons.length; i += 2) {
			centre(map, latlons[i], latlons[i + 1]);
			AppDriver.tap(activity, "<== New point");
		}
		// The dialogs after Save come in this fixed order: name prompt, success message, share
		// question, then the exit confirmation after cancel.
		activity.findViewById(R.id.saveroute).performClick();
		type("Please enter route name.", R.id.inputKey, name);
		press("Please enter route name.", "OK");
		press("Save successful.", "OK");
		press("Would you like to share edited route/track? This provides you a backup copy of the same, enables sharing on Facebook & Twitter and facilitates easy import on any device/platform that we support.", "No");
		activity.findViewById(R.id.cancelcreation).performClick();
		press("Exit Route Editing?", "Yes");
	}

	/** The service as Android would bind it when the app asks: created, its binder handed back. */
	public static <T extends Service> T bindable(Class<T> cls) {
		Application app = RuntimeEnvironment.getApplication();
		// The service is built and created by Robolectric. Its onBind binder is registered for an
		// Intent naming cls, so the app's bindService for that intent connects to this instance.
		T service = Robolectric.buildService(cls).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
				new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
		return service;
	}

	public static LocationManager gpsOn() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Enables only the GPS provider and returns the manager for fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return lm;
	}

	/**
	 * A static shared by every test in the JVM, starting at class load, so fixes keep rising
	 * across tests.
	 */
	private static long _fixTime = System.currentTimeMillis();

	/** A GPS fix ten seconds after the last one. */
	public static void fix(LocationManager lm, double lat, double lon) {
		// Each call adds ten seconds, so successive fixes have strictly increasing times. The
		// elapsed-realtime nanos are the same millisecond value × 1,000,000.
		_fixTime += 10000;
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setSpeed(5);
		loc.setAccuracy(5);
		loc.setTime(_fixTime);
		loc.setElapsedRealtimeNanos(_fixTime * 1000000L);
		// The shadow hands the location to the listeners registered on this manager, and idle()
		// then runs what they posted.
		shadowOf(lm).simulateLocation(loc);
		AppDriver.idle();
	}
}
