/*
 * Exercises route creation and editing on the map screen and the Routes list. Each test starts
 * from a fresh install and launches the app with AppDriver. Dialogs are driven by the
 * MapScreenSteps helpers press and type, which name the dialog title first. stored() reads every
 * saved route back from RouteDb, so assertions check the exact point names and coordinates in the
 * store, not just the screen.
 */
package milator.mbglintf;

import static milator.mbglintf.MapScreenSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.mapbox.mapboxgl.views.MapView;

import milator.AppDriver;
import milator.routeimport.RouteDb;
import milator.tracker.EditableRoute;
import milator.util.Pair;
import milator.view.R;

/** New Route on the map (RouteCreationController) and the route list's actions. */
@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest {

	@Rule
	public TestRule fresh = freshInstall();

	/** The saved routes as the route store has them: name, then each point's name and lat/lon. */
	private static List<String> stored() throws Exception {
		List<String> out = new ArrayList<String>();
		RouteDb db = RouteDb.getInstance();
		// Walks every key in RouteDb. Each key is a Pair whose two strings select the entry; the
		// second one is the route name that starts the line.
		for (Enumeration e = db.importedTrackKeys(); e.hasMoreElements();) {
			Pair key = (Pair) e.nextElement();
			EditableRoute route = db.getTrackEntry((String) key.first, (String) key.second).unserializeAsEditable();
			StringBuilder b = new StringBuilder((String) key.second + ":");
			// Each point is printed as its name and lat/lon to four places, e.g. " Start
			// 41.5000/-70.5000". Tests can then match exact strings, or small ranges by regex.
			for (int i = 0; i < route.getNumLonLats(); i++) {
				b.append(String.format(" %s %.4f/%.4f", route.getRoutePoint(i).getName(),
						route.getLatitudeArray().elementAt(i), route.getLongitudeArray().elementAt(i)));
			}
			out.add(b.toString());
		}
		return out;
	}

	@Test
	public void newRouteAddDeleteMidwayRenameNudgeAndSave() throws Exception {
		Activity activity = AppDriver.launch();
		MapView map = mapView(activity);
		AppDriver.clickMenu(activity, "New Route");
		activity.findViewById(R.id.newroutepoint).performClick();
		// Latitude/longitude pairs. Four points are placed, then Delete Last removes 41.65/-70.35,
		// leaving three.
		double[] points = {41.5, -70.5, 41.55, -70.45, 41.6, -70.4, 41.65, -70.35};
		for (int i = 0; i < points.length; i += 2) {
			centre(map, points[i], points[i + 1]);
			AppDriver.tap(activity, "<== New point");
		}
		AppDriver.tap(activity, "Delete Last");

		// Once pan is clicked, the following taps at the cross hairs pick the existing point
		// there; the first one picked is the second point, 41.55/-70.45.
		activity.findViewById(R.id.pan).performClick();
		centre(map, 41.55, -70.45);
		tapPointAtCrossHairs(map);
		// Midway After inserts halfway to the next point, at 41.575/-70.425 (Marker 1_a). Midway
		// Prior inserts halfway back to Start, at 41.525/-70.475 (Marker 1_p), as the saved string
		// confirms.
		press("Select Action", "Add Point Midway After");
		tapPointAtCrossHairs(map);
		press("Select Action", "Add Point Midway Prior");
		tapPointAtCrossHairs(map);
		press("Select Action", "Rename");
		type("Please enter route point name/description.", R.id.inputKey, "Bell buoy");
		press("Please enter route point name/description.", "Ok");
		tapPointAtCrossHairs(map);
		press("Select Action", "Move");
		// held for a second: the RepeatListener moves the point one pixel north, then again and again
		touch(activity.findViewById(R.id.row0col1), 5, 5, 1000);
		centre(map, 41.6, -70.4);
		tapPointAtCrossHairs(map);
		// The third placed point, 41.6/-70.4, goes, so Marker 1_a ends the route.
		press("Select Action", "Delete");

		activity.findViewById(R.id.saveroute).performClick();
		// OK with an empty name brings up the invalid-name dialog. Only the second attempt, with a
		// typed name, saves.
		press("Please enter route name.", "OK");
		press("Please enter a valid route name.", "OK");
		type("Please enter route name.", R.id.inputKey, "Harbour run");
		press("Please enter route name.", "OK");
		press("Save successful.", "OK");

		// the last point deleted; the held arrow moved Bell buoy north by several nudges (one is 0.00013)
		String saved = stored().get(0);
		// The Bell buoy latitude must read 41.5505 to 41.5519. At 0.00013 per nudge that is 4
		// nudges (41.55052) up to 14 (41.55182), so the one-second hold must repeat between 4 and
		// 14 times.
		assertTrue(saved, saved.matches("Harbour run: Start 41.5000/-70.5000 Marker 1_p 41.5250/-70.4750 Bell buoy 41.55(0[5-9]|1\\d)/-70.4500 Marker 1_a 41.5750/-70.4250"));

		activity.findViewById(R.id.cancelcreation).performClick();
		press("Exit Route Editing?", "Yes");
		assertFalse(activity.findViewById(R.id.saveroute).isShown());
		// Leaving route editing keeps the saved route: the store still has exactly one.
		assertEquals(1, stored().size());
	}

	/** On a 360 dp phone the editor's five buttons share the width: each whole, tappable and showing its word. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void routeEditorButtonsFitAPhone() throws Exception {
		Activity activity = AppDriver.launch();
		AppDriver.clickMenu(activity, "New Route");
		pause(100);
		View screen = activity.getWindow().getDecorView();
		int[] at = new int[2];
		// The qualifiers give xhdpi, two pixels per dp, so 48 * 2 pixels is a 48 dp minimum width.
		// Each button must also lie wholly inside the window width.
		for (int id : new int[] {R.id.pan, R.id.alongroutewaypoint, R.id.newroutepoint, R.id.saveroute, R.id.cancelcreation}) {
			ImageButton b = activity.findViewById(id);
			b.getLocationInWindow(at);
			assertTrue(at[0] + "+" + b.getWidth(), at[0] >= 0 && at[0] + b.getWidth() <= screen.getWidth() && b.getWidth() >= 48 * 2);
			// The drawable's bounds, mapped through the image matrix, give where the word is
			// drawn. It must fit between the button's left and right paddings.
			RectF word = new RectF(b.getDrawable().getBounds());
			b.getImageMatrix().mapRect(word);
			assertTrue(word.toString(), word.left >= 0 && word.right <= b.getWidth() - b.getPaddingLeft() - b.getPaddingRight());
		}
		// a finger on Cancel's middle leaves route editing
		touch(screen, at[0] + activity.findViewById(R.id.cancelcreation).getWidth() / 2f, at[1] + 20, 50);
		press("Exit Route Editing?", "Yes");
		assertFalse(activity.findViewById(R.id.saveroute).isShown());
	}

	/** The route editing bar sits below the POI next/prev controls, a view the map layout holds. */
	@Test
	public void routeEditingBarIsAnchoredBelowThePoiControls() throws Exception {
		Activity activity = AppDriver.launch();
		View bar = activity.findViewById(R.id.saveroute);
		// Climbs from the save button to the ancestor whose parent is the MapViewLayout. That
		// ancestor's RelativeLayout rules place the whole bar.
		while (!(bar.getParent() instanceof MapViewLayout)) {
			bar = (View) bar.getParent();
		}
		int below = ((RelativeLayout.LayoutParams) bar.getLayoutParams()).getRules()[RelativeLayout.BELOW];
		// The BELOW rule holds the anchor's id. The anchor is looked up within the layout and must
		// contain the left arrow button.
		View anchor = ((View) bar.getParent()).findViewById(below);
		assertNotNull("no view with id " + below, anchor);
		assertNotNull(anchor.findViewById(R.id.left_arrow_button));
	}

	@Test
	public void routeListRenameSortReverseEditAndDelete() throws Exception {
		Activity activity = AppDriver.launch();
		MapView map = mapView(activity);
		newRoute(activity, "Zulu run", 41.5, -70.5, 41.55, -70.45, 41.6, -70.4);
		newRoute(activity, "Alpha run", 41.0, -71.0, 41.05, -71.05);
		AppDriver.tap(activity, "Route Manager");
		tapRow(activity, "Routes");
		assertTrue(screen(activity), screen(activity).contains("Zulu run, Alpha run"));
		AppDriver.clickMenu(activity, "Sort");
		// New routes list in creation order until Sort puts them in name order.
		assertTrue(screen(activity), screen(activity).contains("Alpha run, Zulu run"));

		check(activity, "Alpha run", true);
		AppDriver.clickMenu(activity, "Rename");
		type("Please enter a new name.", R.id.inputKey, "Bravo run");
		press("Please enter a new name.", "OK");
		press("Renaming successful.", "OK");
		check(activity, "Zulu run", true);
		AppDriver.clickMenu(activity, "Reverse");
		press("Reversing successful.", "OK");
		// Reverse keeps Zulu run and adds "Reversed - Zulu run" with its points in the opposite
		// order. Alpha run is now stored as Bravo run.
		assertEquals(List.of("Zulu run: Start 41.5000/-70.5000 Marker 1 41.5500/-70.4500 Marker 2 41.6000/-70.4000",
				"Bravo run: Start 41.0000/-71.0000 Marker 1 41.0500/-71.0500",
				"Reversed - Zulu run: Marker 2 41.6000/-70.4000 Marker 1 41.5500/-70.4500 Start 41.5000/-70.5000"), stored());

		check(activity, "Bravo run", true);
		AppDriver.clickMenu(activity, "Edit Route");
		centre(map, 41.05, -71.05);
		tapPointAtCrossHairs(map);
		press("Select Action", "Move");
		// A touch of zero duration on row1col2. The regex then wants Marker 1's longitude to start
		// -71.049, slightly east of -71.0500, with its latitude unchanged.
		touch(activity.findViewById(R.id.row1col2), 5, 5, 0);
		activity.findViewById(R.id.saveroute).performClick();
		press("Edited track was saved successfully.", "OK");
		assertTrue(stored().get(1), stored().get(1).matches("Bravo run: Start 41.0000/-71.0000 Marker 1 41.0500/-71.049\\d+"));
		activity.findViewById(R.id.cancelcreation).performClick();
		press("Exit Route Editing?", "Yes");

		AppDriver.tap(activity, "Route Manager");
		tapRow(activity, "Routes");
		check(activity, "Zulu run", true);
		AppDriver.clickMenu(activity, "Delete");
		press("Deletion successful.", "OK");
		// Only the original Zulu run is removed; the reversed copy and Bravo run remain.
		assertTrue(screen(activity), screen(activity).contains("Bravo run, Reversed - Zulu run, Follow Route"));
	}
}
