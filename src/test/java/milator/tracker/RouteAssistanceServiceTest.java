/*
 * Exercises Route Assistance on the map screen, with the service made bindable and GPS fixes fed
 * through the MapScreenSteps helpers. A route is created, ticked and followed through the menu.
 * Fixes then move the status bar between legs, to off-route and to signal-lost, and Stop Route
 * Assist turns the service's static flag off and stops the service. Because that flag is static,
 * tests that start assistance stop it in a finally block so it does not carry into the next test.
 */
package milator.tracker;

import static milator.mbglintf.MapScreenSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.mapbox.mapboxgl.geometry.LatLng;

import milator.AppDriver;
import milator.view.R;

/** Route Assistance from the map screen: RouteAssistController binds this service, fixes move the status bar. */
@RunWith(RobolectricTestRunner.class)
public class RouteAssistanceServiceTest {

	@Rule
	public TestRule fresh = freshInstall();

	/** Route Assistance from the map's menu: ticks the route and follows it. */
	private static void follow(Activity activity, String route) throws Exception {
		AppDriver.clickMenu(activity, "Route Assistance");
		check(activity, route, true);
		AppDriver.tap(activity, "Follow Route");
		// Returns only once the status bar shows the follow prompt, so the caller's next step
		// starts with assistance running.
		waitFor("route assistance", () -> screen(activity).contains("Please follow route..."));
	}

	@Test
	public void followRouteShowsNextPointDistanceBearingAndEtaThenOffRouteUntilStopped() throws Exception {
		bindable(RouteAssistanceService.class);
		LocationManager gps = gpsOn();
		Activity activity = AppDriver.launch();
		newRoute(activity, "Harbour run", 41.5, -70.5, 41.55, -70.45, 41.6, -70.4);

		follow(activity, "Harbour run");
		assertTrue(RouteAssistanceService.getRouteAssistanceOn());

		fix(gps, 41.51, -70.49);
		waitFor("the first leg", () -> screen(activity).contains("to Marker 1"));
		// From 41.51,-70.49 to 41.55,-70.45: 0.04° of latitude is 2.4 nmi, and 0.04° of longitude
		// at about 41.53° is 0.04 × 60 × cos(41.53°) ≈ 1.80 nmi. That gives about 3.0 nmi on a
		// bearing of atan2(1.80, 2.4) ≈ 36.8°, as the expected text requires.
		assertTrue(screen(activity), screen(activity).matches(".*Marker 1, 3.0 nautical miles, 36.8\\d*\u00B0 to Marker 1, >, ETA: \\d\\d:\\d\\d.*"));
		// This fix lies past the route's second point, so the target moves on to Marker 2.
		fix(gps, 41.56, -70.44);
		waitFor("the second leg", () -> screen(activity).contains("to Marker 2"));

		// heading away from the route: a few fixes in a row far from it (the assist thread takes one a second)
		for (int i = 0; i < 8 && !screen(activity).contains("OFF ROUTE"); i++) {
			// Each fix lies 0.1° further south and west than the one before, starting well outside
			// the route. There are at most 8 tries, about 10 s in all.
			fix(gps, 41.2 - i * 0.1, -70.9 - i * 0.1);
			pause(1200);
		}
		assertTrue(screen(activity), screen(activity).contains("OFF ROUTE"));
		assertFalse(screen(activity), screen(activity).contains("to Marker"));

		AppDriver.clickMenu(activity, "Stop Route Assist");
		assertFalse(RouteAssistanceService.getRouteAssistanceOn());
		// Robolectric's record of stopped services shows the service was actually stopped, not
		// only flagged off.
		assertEquals(RouteAssistanceService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertFalse(screen(activity), screen(activity).contains("ETA"));
	}

	@Test
	public void nextOnASecondFollowedRouteStepsThroughThatRoute() throws Exception {
		bindable(RouteAssistanceService.class);
		gpsOn();
		Activity activity = AppDriver.launch();
		newRoute(activity, "Harbour run", 41.5, -70.5, 41.55, -70.45, 41.6, -70.4);
		newRoute(activity, "Bay run", 42.0, -69.0, 42.1, -69.1, 42.2, -69.2);

		try {
			follow(activity, "Harbour run");
			AppDriver.clickMenu(activity, "Stop Route Assist");

			follow(activity, "Bay run");
			// Next must centre the map on Bay run's second point (42.1,-69.1), not on a point of
			// the route followed earlier.
			activity.findViewById(R.id.next_button).performClick();
			AppDriver.idle();
			LatLng c = mapView(activity).getCenterCoordinate();
			assertEquals(42.1, c.getLatitude(), 0.001);
			assertEquals(-69.1, c.getLongitude(), 0.001);
		} finally {
			AppDriver.clickMenu(activity, "Stop Route Assist");
		}
	}

	@Test
	public void gpsSignalLostAfterAFixIsShownOnce() throws Exception {
		RouteAssistanceService service = bindable(RouteAssistanceService.class);
		LocationManager gps = gpsOn();
		Activity activity = AppDriver.launch();
		newRoute(activity, "Harbour run", 41.5, -70.5, 41.55, -70.45, 41.6, -70.4);

		try {
			follow(activity, "Harbour run");
			fix(gps, 41.51, -70.49);
			waitFor("the first leg", () -> screen(activity).contains("to Marker 1"));

			// Every listener registered for the GPS provider is told that the provider is
			// temporarily unavailable.
			for (LocationListener l : shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER)) {
				l.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
			}
			waitFor("the signal lost", () -> screen(activity).contains("GPS SIGNAL LOST"));

			// the loss is told once, not again on every pass of the assist thread
			final int[] told = {0};
			// Swapped in only after the loss is shown, so any repeat of it would be counted. The
			// one-element array lets the anonymous class bump the count.
			service.setRouteAssistUIListener(new RouteAssistUIListener() {
				public void currentAssistanceInfo(int index, String title, String message, long timeToEnd) {
					told[0]++;
				}

				public void currentUserLocation(float longitude, float latitude, float accuracy) {
				}
			});
			pause(500);
			// No call of currentAssistanceInfo happened during the 500 ms pause.
			assertEquals(0, told[0]);
		} finally {
			AppDriver.clickMenu(activity, "Stop Route Assist");
		}
	}

	@Test
	public void routeAssistanceWithNoRoutesSaysSo() throws Exception {
		// With no route created, the menu item shows a dialog and assistance never turns on, so
		// nothing is made bindable.
		Activity activity = AppDriver.launch();
		AppDriver.clickMenu(activity, "Route Assistance");
		waitForDialog("You have not created or imported any routes.");
		assertFalse(RouteAssistanceService.getRouteAssistanceOn());
	}
}
