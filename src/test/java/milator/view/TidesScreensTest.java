/*
 * Drives the tides and currents list screens, starting from WeatherCountryListActivity, down to a
 * state's station list. It then covers adding and removing favourites, the map opened with View On
 * Map, and the activation key prompt before a station's predictions. Each screen is a ListView of
 * VectorBasedListAdapter.ListElement: row clicks an entry by its name, AppDriver.next takes the
 * activity that click started, and longPressAndPick picks an action from the dialog a long press
 * opens. markers counts the point features the map's GeoJSON sources hold.
 */
package milator.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import java.util.List;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import backend.BackendRule;
import milator.AppDriver;
import milator.UiSteps;
import milator.mbglintf.HelloActivity;

/**
 * Tides & currents from the region list on: the catalogue drill-down to a station list,
 * favourites, View On Map, and a station's predictions behind the key check.
 */
@RunWith(RobolectricTestRunner.class)
public class TidesScreensTest {

	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void drillDownToStationsKeepFavouritesAndViewThemOnTheMap() throws Exception {
		// Built directly through Robolectric; the regions screen stays reachable in this variable
		// for the favourites step below.
		Activity regions = Robolectric.buildActivity(WeatherCountryListActivity.class).setup().get();
		Activity stations = californiaStations(regions);
		// The names are expected in the order the list shows them.
		assertEquals(List.of("San Francisco, Golden Gate", "Monterey Harbor", "San Diego, Shelter Island"), rows(stations));

		longPressAndPick(stations, "San Francisco, Golden Gate", "Add to Favorites");
		UiSteps.waitForDialog("Add to favorites successfull.").dismiss();
		longPressAndPick(stations, "Monterey Harbor", "Add to Favorites");
		UiSteps.waitForDialog("Add to favorites successfull.");

		row(regions, "Favorite Stations");
		Activity favourites = AppDriver.next(regions);
		assertEquals(List.of("San Francisco, Golden Gate", "Monterey Harbor"), rows(favourites));
		longPressAndPick(favourites, "Monterey Harbor", "Remove from Favorites");
		UiSteps.waitForDialog("Remove from favorites successfull.");
		// Removal must update the open list without the screen being reopened.
		assertEquals(List.of("San Francisco, Golden Gate"), rows(favourites));

		// View On Map is tapped on the state's station list, not on favourites, so all three of
		// its stations are expected as markers.
		AppDriver.tap(stations, "View On Map");
		Activity map = AppDriver.next(stations);
		assertTrue(map instanceof HelloActivity);
		assertEquals(3, markers(map));
		AppDriver.tap(map, "Clear");
		assertEquals(0, markers(map));
		// After Clear the button itself must be gone, not only the markers.
		assertNull(AppDriver.findByText(map.getWindow().getDecorView(), "Clear"));
	}

	@Test
	public void aStationsPredictionsWaitForAKeyWhichTheCheckRefuses() throws Exception {
		Activity regions = Robolectric.buildActivity(WeatherCountryListActivity.class).setup().get();
		Activity stations = californiaStations(regions);
		row(stations, "Monterey Harbor");
		// The row click opens the key prompt, taken as the latest dialog.
		Dialog key = ShadowDialog.getLatestDialog();
		assertTrue(dialogTexts().contains("Please enter your activation key."));

		// With the input left empty, OK gives a dialog whose texts are title, message and button.
		key.findViewById(R.id.button1).performClick(); // OK with no key
		assertEquals("[Empty key, Please enter a activation key and click Ok., OK]", dialogTexts().toString());

		((EditText) key.findViewById(R.id.inputKey)).setText("TIDE-0001");
		key.findViewById(R.id.button1).performClick();
		UiSteps.waitForDialog("Error");
		assertEquals("[Error, Key TIDE-0001 is invalid or is in use on a different device., OK]", dialogTexts().toString());
		// The key was refused, so no predictions screen may have been started from the station
		// list.
		assertEquals(null, shadowOf(stations).getNextStartedActivity());
	}

	//////////////// helpers //////////////////////////////

	/** USA, High/Low Tide Predictions, (Refresh when not yet loaded), West Coast, California. */
	private static Activity californiaStations(Activity regions) throws Exception {
		row(regions, "USA");
		Activity menu = AppDriver.next(regions);
		row(menu, "High/Low Tide Predictions");
		Activity top = AppDriver.next(menu);
		// The catalogue may not be loaded yet; Refresh is tapped only when it is shown, and the
		// wait is for its West Coast row.
		if (AppDriver.findByText(top.getWindow().getDecorView(), "Refresh") != null) {
			AppDriver.tap(top, "Refresh");
			UiSteps.waitFor(top, "West Coast");
		}
		row(top, "West Coast");
		Activity coast = AppDriver.next(top);
		row(coast, "California");
		Activity stations = AppDriver.next(coast);
		// The station list loads after it opens, so the test waits for a known station before
		// returning.
		UiSteps.waitFor(stations, "Monterey Harbor");
		return stations;
	}

	private static ListView listOf(Activity activity) {
		return UiSteps.find(activity, ListView.class);
	}

	private static List<String> rows(Activity activity) {
		ListView list = listOf(activity);
		List<String> out = new Vector<String>();
		for (int i = 0; i < list.getCount(); i++) {
			out.add(((VectorBasedListAdapter.ListElement) list.getItemAtPosition(i)).getName());
		}
		return out;
	}

	/**
	 * Returns the index of the first entry with that name; a missing name fails with an
	 * AssertionError that names it.
	 */
	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((VectorBasedListAdapter.ListElement) list.getItemAtPosition(i)).getName())) {
				return i;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static void row(Activity activity, String name) {
		ListView list = listOf(activity);
		int pos = position(list, name);
		// getChildAt counts visible children, so it matches the adapter position only while the
		// list is scrolled to its top.
		list.performItemClick(list.getChildAt(pos), pos, pos);
		AppDriver.idle();
	}

	private static void longPressAndPick(Activity activity, String name, String action) {
		ListView list = listOf(activity);
		int pos = position(list, name);
		// Calls the long-click listener directly; its boolean result is not used.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, pos);
		AppDriver.idle();
		Dialog sheet = ShadowDialog.getLatestDialog();
		ListView actions = UiSteps.find(sheet.getWindow().getDecorView(), ListView.class);
		// The action is found by its shown text among the dialog list's texts.
		int a = AppDriver.texts(actions).indexOf(action);
		actions.performItemClick(actions.getChildAt(a), a, a);
		AppDriver.idle();
	}

	private static List<String> dialogTexts() {
		return AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** The point features the map was given to draw (its markers). */
	private static int markers(Activity map) {
		int n = 0;
		// Only GeoJsonSource features count; sources of other types add nothing.
		for (Source source : UiSteps.find(map, MapView.class).getMapboxMap().getSources()) {
			if (source instanceof GeoJsonSource) {
				n += ((GeoJsonSource) source).querySourceFeatures().size();
			}
		}
		return n;
	}
}
