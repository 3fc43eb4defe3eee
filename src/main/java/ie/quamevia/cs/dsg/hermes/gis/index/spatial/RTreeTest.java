/*
 * Runs the cached R-tree spatial index through timed nearest-segment queries read from a test
 * file, and reports through Android logging how many results looked wrong. Each point is queried
 * exactly and again after being shifted by half the search box. Correctness runs also add four
 * corner points that must find nothing. runalltests does a correctness pass and then a load-only
 * pass over the same index, and returns true only if both pass.
 */
package ie.quamevia.cs.dsg.hermes.gis.index.spatial;

import android.util.Log;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;

import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

public class RTreeTest {
	//Utility class to test the R-Tree

	public static boolean runTest(String gisDir, String indexFileName, String loadTestFileName, boolean correctNessCheck){

		boolean ret = true;
		try {

			// Opens the index, or reuses the one cached for the same directory and relative path;
			// opening a new one resets the global GIS properties.
			SpatialIndex index = RTreeSpatialIndex.getRtreeforResortPath(gisDir, indexFileName);

			// searchNearby fills these arrays in ascending distance and returns at most their
			// length, so each query counts at most three features.
			IndexEntry[] output_nearest = new IndexEntry[3];
			double[] distances = new double[3];

			int pointsqueried = 0;

			int totalBad = 0;
			long starttime = System.currentTimeMillis();

			LineNumberReader reader = null;
			int sumtotalfound = 0;
			try {

				File loadFile = new File(gisDir + loadTestFileName);
				reader = new LineNumberReader(new FileReader(loadFile));
				int lineno = 1;

				String line = null;
				// Each record is three lines (id, latitude, longitude), and lineno grows by five
				// per record, so at most 60000 records are read.
				while(lineno < 3*100000){
					int id;
					float latitude;
					float longitude;
					lineno++;
					if((line = reader.readLine()) != null){
						//Id at beginning
						id = Integer.parseInt(line);
						line = reader.readLine(); lineno++;
						latitude = Float.parseFloat(line);
						lineno++; line = reader.readLine(); lineno++;
						longitude = Float.parseFloat(line);
						lineno++;
					}
					else{
						break;
					}

					/*
					 * If correct ness is required, run it for exact query
					 */

					Point p1 = new Point(latitude,longitude);
					int totalFound = ((RTreeSpatialIndex)index).searchNearby(p1, output_nearest, distances);
					sumtotalfound += totalFound;
					// A query fails if it finds nothing, or if its nearest distance is not exactly
					// zero, meaning the point does not lie on its closest indexed segment.
					if(correctNessCheck){
						if(totalFound == 0 || totalFound > 5){ //Expect between one and five results.
							Log.e("", "Bad query Result? " + "latitude=" + Float.toString(latitude) + " " + "longitude=" + Float.toString(longitude) + "totalFound=" + totalFound + " id=" +id);
							totalBad++;
						}
						else if(distances[0] != 0){
							Log.e("", "Bad query Result? " + "latitude=" + Float.toString(latitude) + " " + "longitude=" + Float.toString(longitude) + "distance=" + distances[0] + " id=" +id);
							Log.e("", output_nearest[0].toString());
							totalBad++;
						}
					}
					pointsqueried++;

					//Approximate test
					float deltalat = RTreeSpatialIndex.LAT_DELTA / 2;
					// find_long_delta caches its first value, so both points use the same delta.
					// Shifting by half of each delta keeps the original point inside the shifted
					// point's search box, so at least one feature should still be found; only the
					// count is checked.
					float deltalon = ((RTreeSpatialIndex)index).find_long_delta(p1) / 2;

					float newlat = latitude + deltalat;
					float newlon = longitude + deltalon;


					totalFound = ((RTreeSpatialIndex)index).searchNearby(new Point(newlat,newlon), output_nearest, distances);
					sumtotalfound += totalFound;

					if(correctNessCheck){
						if(totalFound == 0 || totalFound > 5){ //Expect between one and five results.
							Log.e("", "Bad query Result? " + "latitude=" + Float.toString(newlat) + " " + "longitude=" + Float.toString(newlon) + "totalFound=" + totalFound + " id=" +id);
							totalBad++;
						}
					}

					pointsqueried++;
				}

			}
			catch (EOFException e){ //Don't do anything
			}
			catch (IOException e) {
				e.printStackTrace();
				// A read error is counted as one bad result instead of aborting the run.
				totalBad++;
			} finally {
				try {
					if(reader != null)
						reader.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			

			// Points at the poles and on the antimeridian must find no features.
			if(correctNessCheck){
				//some more handcrafted boundary cases
				Point p1 = new Point(-90f,-180f);
				int totalFound = ((RTreeSpatialIndex)index).searchNearby(p1, output_nearest, distances);
				if(totalFound != 0)
				{
					Log.e("", "Failed for " + "Point(-90f, -180f)");
					totalBad++; }

				pointsqueried++;
				p1 = new Point(90f,180f);
				totalFound = ((RTreeSpatialIndex)index).searchNearby(p1, output_nearest, distances);
				if(totalFound != 0){
					Log.e("", "Failed for " + "Point(90f, 180f)");
					totalBad++; }
				pointsqueried++;

				p1 = new Point(0f,180f);
				totalFound = ((RTreeSpatialIndex)index).searchNearby(p1, output_nearest, distances);
				if(totalFound != 0){
					Log.e("", "Failed for " + "Point(0f, 180f)");
					totalBad++; }
				pointsqueried++;

				p1 = new Point(90f,0f);
				totalFound = ((RTreeSpatialIndex)index).searchNearby(p1, output_nearest, distances);
				if(totalFound != 0){
					Log.e("", "Failed for " + "Point(90f, 0f)");
					totalBad++; }
				pointsqueried++;

			}

			long endtime = System.currentTimeMillis();



			// Avoids dividing by zero in the averages when the file held no records and no corner
			// checks ran.
			if(pointsqueried == 0)
				pointsqueried = 1;

			Log.i("","" + "Time=" + (endtime-starttime) + "Avg=" + (1.0f*(endtime-starttime)/pointsqueried) + " Points=" + pointsqueried + " Bad=" + totalBad + " " + "Total features found(max 3 per query)=" + sumtotalfound + "Avg features per query=" + sumtotalfound * 1.0f/pointsqueried);
			// True only when no query or read error was counted as bad.
			ret = totalBad == 0;
		}
		catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	/**
	 * Both passes always run. The load pass checks no results, so it fails only on a read error or
	 * an IOException from a search.
	 */
	public static boolean runalltests(String gisDir, String indexFileName, String correctNessLoadFileName, String justLoadFileName){
		boolean ret = true;

		boolean corr_ret = runTest(gisDir, indexFileName, correctNessLoadFileName, true);
		if(!corr_ret){
			Log.e("", "CorrectNess Test Failed!!!!!");
		}
		else{
			Log.i("", "!!!!CorrectNess Test PASSED HURRAH!!!!!");
		}

		ret = ret && corr_ret;


		boolean load_ret = runTest(gisDir, indexFileName, justLoadFileName, false);
		if(!load_ret){
			Log.e("", "Load Test Failed!!!!!");
		}
		else{
			Log.i("", "!!!!Load Test PASSED HURRAH!!!!!");
		}

		ret = ret && load_ret;
		return ret;
	}
}
