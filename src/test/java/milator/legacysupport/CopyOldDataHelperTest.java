/*
 * Builds an old-version folder holding two track directories and a legacy waypoint file. It then
 * resets the new layout to no tracks, one waypoint and no copy record, and runs CopyOldDataHelper
 * on the launched map screen. The helper ends by showing a dialog that offers upgraded maps, so
 * the test waits for that dialog before checking that the track files were copied, the existing
 * waypoints kept and the copy recorded. Cancelling the offer must close it and show a cancelled
 * message.
 */
package milator.legacysupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendRule;
import milator.AppDriver;
import milator.UiSteps;
import milator.mbglintf.TrackNavigatorActivity;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.storage.DeviceContext;
import milator.storage.MapDb;
import milator.util.FileUtil;

/**
 * The old version's folder copied into the new layout. On resume the map screen asks
 * CopyOldDataHelper.attemptLegacyDataCopyOnce, which copies only for the store packages that had
 * an old version (AppType.getDoLegacyDataCopy), not this build; so the helper is run here as it
 * runs then.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyOldDataHelperTest {

	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void oldTracksAreCopiedExistingWaypointsKeptThenUpgradedMapsOffered() throws Exception {
		TrackNavigatorActivity map = (TrackNavigatorActivity) AppDriver.launch();
		String old = DeviceContext.getLegacyTopDirectory();
		new File(old, "tracks/2012_07_01.tdir").mkdirs();
		new File(old, "tracks/2012_07_02.tdir").mkdirs();
		FileUtil.writeStringToFile(old + "tracks/2012_07_01.tdir/t.trk", "day one");
		FileUtil.writeStringToFile(old + "tracks/2012_07_02.tdir/t.trk", "day two");
		PoiDb pois = PoiDb.getInstance();
		// The legacy waypoint has a different name, so the check below can tell which set
		// survived.
		pois.savePoisToFile(waypoints("Old mooring"), pois.getLegacyDefaultPoiFileUrl());

		// the new version's state: no tracks yet, its own waypoints, nothing copied before
		String tracks = MapDb.getInstance().getTrackDirectory("", "", true);
		// The track folder is emptied, so the files read below can only have come from the copy.
		FileUtil.deleteFolderContents(tracks);
		pois.saveDefaultPois(waypoints("New anchorage"));
		new File(MapDb.getInstance().getBaseDirUrl(), "datamig.txt").delete();

		new CopyOldDataHelper(map).execute();
		// The assertions below rely on the copy having finished by the time this offer shows.
		Dialog offer = UiSteps.waitForDialog("Download upgraded maps");
		assertEquals("day one", FileUtil.readStringFromFile(tracks + "2012_07_01.tdir/t.trk"));
		assertEquals("day two", FileUtil.readStringFromFile(tracks + "2012_07_02.tdir/t.trk"));
		PoiCollection kept = pois.loadDefaultPois();
		// A single waypoint with the new name means the legacy waypoint was neither merged in nor
		// written over the new one.
		assertEquals(1, kept.getSize());
		assertEquals("New anchorage", kept.elementAt(0).getName());
		assertTrue(CopyOldData.getOldDataAlreadyCopied());

		((AlertDialog) offer).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Cancel
		// Runs the dismissal and anything the click posted before the next dialog is looked for.
		AppDriver.idle();
		assertTrue(UiSteps.waitForDialog("Download cancelled").isShowing());
		assertFalse(offer.isShowing());
	}

	/**
	 * Builds a one-waypoint collection. The position and the other arguments are the same for both
	 * sets, so only the name tells them apart.
	 */
	private static PoiCollection waypoints(String name) {
		PoiCollection coll = PoiDb.createPoiCollection();
		Poi poi = coll.makePoi(37.8f, -122.4f, 0f, 0, 0);
		poi.setName(name);
		coll.addPoi(poi);
		return coll;
	}
}
