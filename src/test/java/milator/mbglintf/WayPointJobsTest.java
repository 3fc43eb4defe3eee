/*
 * Tests waypoint creation, listing, long-press actions and imported waypoint collections from the
 * map screen. A BackendRule server receives shares, and freshInstall gives each test an empty
 * store. Results are read in several places: the map's GeoJSON sources, the PoiDb file, the
 * on-screen list and the gzipped files the server keeps. Imports open HelloActivity with an intent
 * naming a GPX file. Tests that share first save an e-mail address in Settings.
 */
package milator.mbglintf;

import static milator.mbglintf.MapScreenSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.mapbox.mapboxgl.views.MapView;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.Point;

import backend.BackendRule;
import milator.AppDriver;
import milator.network.TrackExportService;
import milator.pois.Poi;
import milator.pois.PoiDb;
import milator.tracker.RouteAssistanceService;
import milator.view.R;

/** Waypoints from the map screen: New WayPoint three ways, View WayPoints, long-press actions, collections. */
@RunWith(RobolectricTestRunner.class)
public class WayPointJobsTest {

	@Rule
	public BackendRule backend = new BackendRule();

	@Rule
	public TestRule fresh = freshInstall();

	/** The positions of the markers on the map, as "lat,lon" to two places. */
	private static List<String> markers(MapView map) {
		List<String> out = new ArrayList<String>();
		for (Source s : map.getMapboxMap().getSources()) {
			for (Feature f : ((GeoJsonSource) s).querySourceFeatures()) {
				if (f.getGeometry() instanceof Point) {
					Point p = (Point) f.getGeometry();
					out.add(String.format("%.2f,%.2f", p.getCoordinates().getLatitude(), p.getCoordinates().getLongitude()));
				}
			}
		}
		return out;
	}

	/**
	 * Fills the e-mail field in Settings and saves, then runs pending work before the test
	 * continues.
	 */
	private static void setEmail(Activity activity) {
		AppDriver.clickMenu(activity, "Settings");
		((android.widget.EditText) activity.findViewById(R.id.email)).setText("skipper@example.com");
		activity.findViewById(R.id.save).performClick();
		AppDriver.idle();
	}

	/** The map opened with this GPX to import, as the e-mail import does; the import is confirmed. */
	private static Activity importOnLaunch(String name, String gpx) throws Exception {
		// Written into the cache directory under the given name, replacing any earlier file of
		// that name, inside a GPX 1.1 root element.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.writeString(f.toPath(), "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\">" + gpx + "</gpx>");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelloActivity.class)
				.putExtra(HelloActivity.MODE, HelloActivity.IMPORTMANAGERMODE).putExtra(HelloActivity.IMPORTFILEURL, f.getPath());
		// setup() takes the activity through create, start and resume, so the import has run and
		// its success dialog can be confirmed.
		Activity activity = Robolectric.buildActivity(HelloActivity.class, intent).setup().get();
		press("Import successful", "OK");
		back(activity);
		return activity;
	}

	private String uploadedGpx(int i) throws Exception {
		// Upload i, in the order the server stored them. Each one is gzip-compressed and is read
		// back as UTF-8 text.
		File f = (File) backend.server().getUploadedFiles().elementAt(i);
		return new String(new GZIPInputStream(new FileInputStream(f)).readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void newWayPointFromTypedCoordinatesCrossHairsAndGpsIsListedAndShownOnTheMap() throws Exception {
		LocationManager gps = gpsOn();
		Activity activity = AppDriver.launch();
		MapView map = mapView(activity);

		newWayPoint(activity, "Alpha", "41.5", "-70.25");
		savedNoShare();

		centre(map, 41.6, -70.3);
		AppDriver.clickMenu(activity, "New WayPoint");
		// Second way: the cross-hairs choice takes the map centre, 41.6/-70.3, which the Poi Info
		// dialog then shows.
		press("Select how you want to create Way Point", "Under Cursor/Cross Hairs");
		press("Select how you want to create Way Point", "OK");
		press("WayPoint under Cross Hairs", "Yes");
		assertTrue(texts(waitForDialog("Poi Info")).contains("41.6"));
		type("Poi Info", R.id.name, "Bravo");
		press("Poi Info", "Save");
		savedNoShare();

		AppDriver.clickMenu(activity, "New WayPoint");
		press("Select how you want to create Way Point", "Use current location");
		press("Select how you want to create Way Point", "OK");
		press("Please click Locate.", "Locate");
		waitForDialog("Please wait while your location is determined");
		// Third way: after Locate, the app waits for a location, and this fix supplies 41.7/-70.2
		// as the waypoint's position.
		fix(gps, 41.7, -70.2);
		type("Please enter WayPoint name and click Save.", R.id.name, "Charlie");
		assertTrue(texts(dialogWith("Charlie")).contains("-70.2"));
		press("Please enter WayPoint name and click Save.", "Save");
		savedNoShare();

		AppDriver.clickMenu(activity, "View WayPoints");
		waitFor("the list", () -> screen(activity).contains("Charlie"));
		// screen() flattens the list into name, latitude and longitude for each waypoint, in
		// creation order.
		assertEquals("[Alpha, 41.5, -70.25, Bravo, 41.6, -70.3, Charlie, 41.7, -70.2]", screen(activity));

		longPress(activity, "Bravo", "View");
		assertTrue(screen(activity), screen(activity).contains("Bravo"));
		// All three waypoints must appear as point markers, compared at two decimal places.
		waitFor("the markers", () -> markers(map).containsAll(List.of("41.50,-70.25", "41.60,-70.30", "41.70,-70.20")));
	}

	@Test
	public void aSavedWayPointLoadsBackAsAPlainWayPoint() throws Exception {
		Activity activity = AppDriver.launch();
		newWayPoint(activity, "Alpha", "41.5", "-70.25");
		savedNoShare();
		PoiDb pois = PoiDb.getInstance();
		Poi alpha = pois.loadPoisFromFile(pois.getDefaultPoiFileUrl(), false).elementAt(0);
		assertEquals("Alpha", alpha.getName());
		// Loaded back from the default POI file, a waypoint saved from the map has type 0.
		assertEquals(0, alpha.getType());
	}

	@Test
	public void badCoordinateAndEmptyNameAreRefused() throws Exception {
		Activity activity = AppDriver.launch();
		// Latitude 95 is outside -90..90, so saving fails with an IOException in an Error dialog.
		// Poi Info stays open, and the next steps edit that same form.
		newWayPoint(activity, "Delta", "95", "-70.1");
		assertTrue(texts(waitForDialog("Error")).contains("java.io.IOException: Latitude degrees should be between -90\u00B0 and 90\u00B0"));
		press("Error", "OK");

		type("Poi Info", R.id.latdegree, "41.5");
		// With the latitude fixed, the empty name is the only fault left, and it brings up Invalid
		// POI Name.
		type("Poi Info", R.id.name, "");
		press("Poi Info", "Save");
		assertTrue(texts(waitForDialog("Invalid POI Name")).contains("Please enter a valid name."));
		press("Invalid POI Name", "OK");
		press("Poi Info", "Cancel");

		AppDriver.clickMenu(activity, "View WayPoints");
		// Nothing was saved, so View WayPoints shows the no-waypoints dialog instead of a list.
		waitForDialog("You have not created any Way Points.");
	}

	@Test
	public void longPressEditShareAndDeleteAWayPoint() throws Exception {
		bindable(TrackExportService.class);
		Activity activity = AppDriver.launch();
		newWayPoint(activity, "Alpha", "41.5", "-70.25");
		savedNoShare();
		newWayPoint(activity, "Bravo", "41.7", "-70.1");
		savedNoShare();
		setEmail(activity);
		AppDriver.clickMenu(activity, "View WayPoints");
		waitFor("the list", () -> screen(activity).contains("Bravo"));

		longPress(activity, "Alpha", "Edit");
		type("Please edit WayPoint name and click Save.", R.id.name, "Alpha Rock");
		press("Please edit WayPoint name and click Save.", "Save");
		press("Waypoint saved successfully.", "OK");
		assertEquals("[Alpha Rock, 41.5, -70.25, Bravo, 41.7, -70.1]", screen(activity));

		longPress(activity, "Bravo", "Share");
		assertTrue(texts(waitForDialog("Track Export Done")).toString().contains("1 new uploads SUCCESSFUL."));
		press("Track Export Done", "OK");
		String gpx = uploadedGpx(0);
		// Only the shared waypoint is uploaded: Bravo and its latitude are present, Alpha is
		// absent.
		assertTrue(gpx, gpx.contains("Bravo") && gpx.contains("41.7") && !gpx.contains("Alpha"));

		longPress(activity, "Alpha Rock", "Delete");
		press("Waypoint deleted.", "OK");
		assertEquals("[Bravo, 41.7, -70.1]", screen(activity));
	}

	@Test
	public void gotoWayPointStartsRouteAssistanceToIt() throws Exception {
		bindable(RouteAssistanceService.class);
		LocationManager gps = gpsOn();
		Activity activity = AppDriver.launch();
		newWayPoint(activity, "Alpha", "41.5", "-70.25");
		savedNoShare();
		newWayPoint(activity, "Bravo", "41.7", "-70.1");
		savedNoShare();
		AppDriver.clickMenu(activity, "View WayPoints");
		waitFor("the list", () -> screen(activity).contains("Bravo"));

		longPress(activity, "Alpha", "Goto WayPoint");
		press("Goto WayPoint", "OK");
		waitForDialog("Waiting for current location.....");
		fix(gps, 41.3, -70.4);
		waitFor("route assistance", () -> screen(activity).contains("Please follow route..."));
		// The first fix, south-west of Alpha, is where assistance starts. This second fix moves
		// north-east, toward Alpha.
		fix(gps, 41.32, -70.38);
		waitFor("the next point", () -> screen(activity).contains("to Alpha"));
		AppDriver.clickMenu(activity, "Stop Route Assist");
		// getRouteAssistanceOn is static, so the service's state is read directly after Stop Route
		// Assist.
		assertTrue(!RouteAssistanceService.getRouteAssistanceOn());
	}

	@Test
	public void wayPointCollectionsViewSortRenameAppendShareAndDelete() throws Exception {
		bindable(TrackExportService.class);
		File gpx = new File(RuntimeEnvironment.getApplication().getCacheDir(), "marks.gpx");
		// The same steps as importOnLaunch, written out: two waypoints, in file order Nun 3 then
		// Can 1.
		Files.writeString(gpx.toPath(), "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\">"
				+ "<wpt lat=\"41.52\" lon=\"-70.61\"><name>Nun 3</name></wpt>"
				+ "<wpt lat=\"41.50\" lon=\"-70.66\"><name>Can 1</name></wpt></gpx>");
		// the map opened with a file to import, as the e-mail import does
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelloActivity.class)
				.putExtra(HelloActivity.MODE, HelloActivity.IMPORTMANAGERMODE).putExtra(HelloActivity.IMPORTFILEURL, gpx.getPath());
		Activity activity = Robolectric.buildActivity(HelloActivity.class, intent).setup().get();
		press("Import successful", "OK");
		back(activity);
		setEmail(activity);
		AppDriver.tap(activity, "Route Manager");
		tapRow(activity, "WayPoints");
		// The collection is named after the file, marks.gpx becoming marks_gpx, and is listed
		// before the default collection.
		assertEquals("[marks_gpx, Default Way Points]", screen(activity));

		longPress(activity, "Default Way Points", "Rename");
		press("Only the imported waypoint files can be renamed.", "OK");

		longPress(activity, "marks_gpx", "View");
		waitFor("the list", () -> screen(activity).contains("Nun 3"));
		assertEquals("[Nun 3, 41.52, -70.61, Can 1, 41.5, -70.66]", screen(activity));
		AppDriver.clickMenu(activity, "Sort");
		// View keeps file order; Sort orders by name, putting Can 1 before Nun 3.
		assertEquals("[Can 1, 41.5, -70.66, Nun 3, 41.52, -70.61]", screen(activity));
		back(activity);

		longPress(activity, "marks_gpx", "Rename");
		type("Please enter a new name.", R.id.inputKey, "Harbour marks");
		press("Please enter a new name.", "OK");
		press("Renaming successful.", "OK");
		assertEquals("[Harbour marks, Default Way Points]", screen(activity));

		longPress(activity, "Harbour marks", "Append to Default Way Points");
		press("Operation Successful.", "OK");
		longPress(activity, "Default Way Points", "View");
		// After Append, Can 1 from the renamed collection shows in the default collection.
		waitFor("the list", () -> screen(activity).contains("Can 1"));
		back(activity);

		longPress(activity, "Harbour marks", "Share");
		press("Track Export Done", "OK");
		assertTrue(uploadedGpx(0).contains("Nun 3"));

		longPress(activity, "Harbour marks", "Delete");
		press("Deletion successful.", "OK");
		assertEquals("[Default Way Points]", screen(activity));
	}

	@Test
	public void anImportedWayPointKeepsItsElevationWhenShared() throws Exception {
		bindable(TrackExportService.class);
		// The waypoint carries an ele element of 12.5, which the shared GPX must hold unchanged.
		Activity activity = importOnLaunch("marks.gpx", "<wpt lat=\"41.52\" lon=\"-70.61\"><ele>12.5</ele><name>Nun 3</name></wpt>");
		setEmail(activity);
		AppDriver.tap(activity, "Route Manager");
		tapRow(activity, "WayPoints");
		longPress(activity, "marks_gpx", "Share");
		press("Track Export Done", "OK");
		String gpx = uploadedGpx(0);
		assertTrue(gpx, gpx.contains("<ele>12.5</ele>"));
	}

	@Test
	public void aDeletedSharedCollectionImportedAgainIsSharedAgain() throws Exception {
		bindable(TrackExportService.class);
		String nun = "<wpt lat=\"41.52\" lon=\"-70.61\"><name>Nun 3</name></wpt>";
		Activity activity = importOnLaunch("marks.gpx", nun);
		setEmail(activity);
		AppDriver.tap(activity, "Route Manager");
		tapRow(activity, "WayPoints");
		longPress(activity, "marks_gpx", "Share");
		press("Track Export Done", "OK");
		longPress(activity, "marks_gpx", "Delete");
		press("Deletion successful.", "OK");

		// setEmail is not repeated here; the second share relies on the address saved before the
		// delete.
		activity = importOnLaunch("marks.gpx", nun);
		AppDriver.tap(activity, "Route Manager");
		tapRow(activity, "WayPoints");
		longPress(activity, "marks_gpx", "Share");
		assertTrue(texts(waitForDialog("Track Export Done")).toString().contains("1 new uploads SUCCESSFUL."));
		// The share after re-import counts as a new upload, so the server ends up holding two
		// files.
		assertEquals(2, backend.server().getUploadedFiles().size());
	}
}
