package ie.quamevia.cs.dsg.hermes.gis.index.spatial;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;
import ie.quamevia.cs.dsg.hermes.gis.asynch.LockTimeoutException;
import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;
import ie.quamevia.cs.dsg.hermes.gis.geometry.Rectangle;
import ie.quamevia.cs.dsg.hermes.gis.geometry.ShapeList;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;
import ie.quamevia.cs.dsg.hermes.gis.io.FileSystemPageStore;

import java.io.File;
import java.io.IOException;

/**
 * R-Tree implementation of a Spatial Index. The index structure is good for large datasets (pre-process time and
 * I/O).
 * @see SpatialIndex
 * @see IndexEntry
 * @see RTree
 *
 */
public class RTreeSpatialIndex implements SpatialIndex {

	/**
	 * Half-height of the box built by getApproxRect, in degrees of latitude; the same for every
	 * point, unlike the longitude half-width.
	 */
	final public static float LAT_DELTA = 0.00023f;
	public static final String PROPERTY_VALUE = "RTREE";

	static final double myepsilon = 0.000005;
	/**
	 * Negative means not yet computed; find_long_delta fills it from the first point it sees and
	 * keeps it for every later point until forced to recompute.
	 */
	private float long_delta = -1; //This is lat_delta for longitude.

	/* Cached single rtree, used to run tests locally.
	 */
	private static	String			currentGisDir = null;
	/**
	 * The cache is static, so it holds one tree per process; opening a different path closes the
	 * tree that earlier callers still hold.
	 */
	private static	String			currentRtreeRelativePath = null;
	private static  RTreeSpatialIndex currentRtree = null;

	/** R-Tree used to store indexed data records. */
	public RTree tree;

	/** Creates new R-Tree Spatial Index and attaches PageStore provided. */
	public RTreeSpatialIndex(File pageStoreFile) {

		if (MobileGIS.DEBUG)
			MobileGIS.log.debug("RTreeSpatialIndex() Opening R-Tree Spatial Index. " + pageStoreFile.getName(), this);

		// A TreeException is only logged, leaving tree null; search then finds nothing and the
		// byte counts are 0.
		try {
			FileSystemPageStore pageStore = new FileSystemPageStore(pageStoreFile);
			tree = new RTree(pageStore);
			System.out.println("jdoe: remove this");
			tree.recurseall();

		} catch (TreeException e) {
			MobileGIS.log.error("RTreeSpatialIndex() Could not create R-Tree Spatial Index. " + e.getMessage(), this);
		}

	}

	public ShapeList search(Rectangle area) throws IOException {
		if (tree == null)
			return new ShapeList(0);
		if (MobileGIS.DEBUG)
			MobileGIS.log.debug("R-Tree search algorithm running. [" + tree.store.toString() + "]", this);

		try {
			return tree.search(area);

		} catch (TreeException e) {
			MobileGIS.log.error("RTreeSpatialIndex() Error searching index. " + e.getMessage(), this);

		} catch (LockTimeoutException e) {
			MobileGIS.log.error("RTreeSpatialIndex() Error searching index. " + e.getMessage(), this);
		}
		// Errors are logged and reported as an empty result, so callers cannot tell a failed
		// search from an area with no entries.
		return new ShapeList(0);
	}

	public void delete(Rectangle env) throws IOException {
		if (tree != null) {
			try {
				tree.delete(env);

			} catch (TreeException e) {
				MobileGIS.log.error("RTreeSpatialIndex() Could not delete index region. " + e.getMessage(), this);

			} catch (LockTimeoutException e) {
				MobileGIS.log.error("RTreeSpatialIndex() Could not delete index region. " + e.getMessage(), this);
			}
		}
	}

	/**
	 * Individual entries are never removed; this only logs, so callers must delete by area
	 * instead.
	 */
	public void delete(IndexEntry entry) throws IOException {
		MobileGIS.log.error("Not Implemented. Can't delete individual entries frm R-Tree.", this);
	}

	/** Adds entries into the index. */
	public void insert(ShapeList records) throws IOException {

		if (MobileGIS.DEBUG)
			MobileGIS.log.debug("RTreeSpatialIndex.insert() Adding " + records.count + " records.", this);

		if (tree != null) {
			for (int i = 0; i < records.count; i++) {
				// Each record's index entry is inserted on its own; a failure is logged and the
				// loop goes on with the next record.
				insert(records.data[i].index);
			}
		}
	}

	public void insert(IndexEntry entry) throws IOException {
		try {
			tree.insert(entry);

		} catch (TreeException e) {
			MobileGIS.log.error("RTreeSpatialIndex() Could not insert index entry. " + e.getMessage(), this);

		} catch (LockTimeoutException e) {
			MobileGIS.log.error("RTreeSpatialIndex() Could not insert index entry. " + e.getMessage(), this);
		}
	}

	@Override
	public void close() {
		if (tree != null) {
			try {
				tree.close();

			} catch (TreeException e) {
				//NOP
			}
		}
	}

	@Override
	public boolean isEmpty() {
		boolean z = true;
		if (tree != null) {
			// An empty tree has a null root or a root with zero entries.
			TreeNode node = tree.store.getRoot();
			if (node != null && node.getEntriesCount() != 0) // Root node entity count == 0 if
												// and only if empty.
				z = false;
		}
		return z;
	}

	/**
	 * Runs close() when the object is collected, so closing an index twice must be harmless.
	 */
	public void finalize() {
		close();
	}

	@Override
	public int getBytesWritten() {
		return tree != null ? tree.getBytesWritten() : 0;
	}

	@Override
	public int getBytesRead() {
		return tree != null ? tree.getBytesRead() : 0;
	}

	@Override
	public String getName() {
		return "R-Tree Spatial Index";
	}

	@Override
	public String getDescription() {
		return getName();
	}

	private static class RTreeSpatialIndexBuilder {
	}

	/* Returns a cached rtree for the given gis directory and relative path, opening a new one
	 * (and closing the previous one) if needed. Used to run tests locally using a single rtree.
	 */
	public static RTreeSpatialIndex getRtreeforResortPath(String gisDir, String rtreeRelativePath){
		RTreeSpatialIndex index = null;

		// Reuses the cached tree only when both the directory and the relative path match the
		// previous call exactly, compared with the trailing "/" added.
		if(currentGisDir == null || currentRtreeRelativePath == null || currentRtree == null || !currentGisDir.equals(gisDir.endsWith("/") ? gisDir : gisDir + "/")
				|| !currentRtreeRelativePath.equals(rtreeRelativePath))
		{
			//Close current
			if(currentRtree != null){
				System.out.println("Jdoe closing previously cached Rtree " + currentRtreeRelativePath);
				currentRtree.close();
				currentGisDir = null;
				currentRtreeRelativePath = null;
				currentRtree = null;
			}

			//Make sure it ends with "/"
			if(!gisDir.endsWith("/")){
				gisDir += "/";
			}

			//Reset properties for the new gisdir
			MobileGIS.resetProperties(gisDir+  "gis.properties");

			//Set other properties to avoid it going wrong
			MobileGIS.getProperties().setProperty("gis.source.multiscale", "false");
			//for rtree or listofpoint
			MobileGIS.getProperties().setProperty("gis.source.index", "RTREE");

			// Global side effect: turning debug off here affects every other user of MobileGIS.
			MobileGIS.DEBUG = false;

			//Read the correct Rtree
			try {
				File spatialFile = new File(gisDir + rtreeRelativePath);
				currentRtree = new RTreeSpatialIndex(spatialFile);
				currentGisDir = gisDir;
				currentRtreeRelativePath = rtreeRelativePath;
				System.out.println("Create new rtree");
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the cache stays cleared and null is returned.
				return index;
			}
			index = currentRtree;
		}
		else{ //No need to set stuff
			System.out.println("Jdoe returning cached Rtree");
			index = currentRtree;
		}
		return index;
	}

	public float find_long_delta(Point p){
		// Bands by absolute latitude, so the southern hemisphere gets the same width as the
		// northern one. For example a point at 45 degrees gets 0.00035; from 60 degrees upward the
		// value is 0.00080, because the second "< 60" test can never be reached.
		if(long_delta < 0){
			float latitude = p.getLatitude();
			if(latitude < 0) //Avoid negative values for checking purposes
				latitude = -1 * latitude;

			if(latitude <= 30){
				long_delta = 0.00025f;
			}else if(latitude < 40){
				long_delta = 0.00030f;
			}
			else if(latitude < 50){
				long_delta = 0.00035f;
			}
			else if(latitude < 60){
				long_delta = 0.00050f;
			}
			else if(latitude < 60){
				long_delta = 0.00075f;
			}
			else{ //when we reach around poles
				long_delta = 0.00080f;
			}
		}
		return long_delta;
	}

	//This method forces recalculation of the long_delta value (in the case you are getting it wrong)
	public float find_long_delta(Point p, boolean forceRecaluculation){
		// Clearing the cached value makes the next call recompute it from this point's latitude.
		if(forceRecaluculation)
			long_delta = -1; //this forces the function below to recalculate
		return find_long_delta(p);
	}

	/** This function returns a rectangle around the geolocation passed in. The latitude delta is fixed to LAT_DELTA,
	 * the longitude delta depends on the latitude band of the point.
	 * @param p
	 * @return
	 */
	public Rectangle getApproxRect(Point p) {

		//latitude is fixed delta
		float minlat = p.lat - LAT_DELTA;
		float maxlat = p.lat + LAT_DELTA;

		//Delta Computed from which latitude
		float minlon = p.lon - find_long_delta(p);
		float maxlon = p.lon + find_long_delta(p);

		// Corners go round the box as (lat, lon) pairs: (min,min), (max,min), (max,max),
		// (min,max). For a point at latitude 10 the box is 0.00046 high and 0.0005 wide.
		return new Rectangle(new float[] {minlat, minlon, maxlat, minlon, maxlat, maxlon, minlat, maxlon});
	}

	/*
	 * Distance from (x3,y3) to the nearest point on the segment joining (x1,y1) and (x2,y2), found using
	 * 		u = ((x3 - x1)(x2 - x1) + (y3 - y1)(y2 - y1))/((x2 - x1)(x2 - x1) + (y2 - y1)(y2 - y1))
	 * 		x = x1 + u(x2 - x1)
	 * 		y = y1 + u(y2 - y1)
	 */
	public static double findNearestDistance(float p1_x, float p1_y, float p2_x, float p2_y, float p3_x, float p3_y)
	{
		double u, px, py;
		double dist = -1;

		double xDelta = p2_x - p1_x;
		double yDelta = p2_y - p1_y;


		// A segment of zero length would divide by zero below, so it is treated as a single point.
		if ((xDelta == 0) && (yDelta == 0))
		{
			dist = Point.distanceLatLong(p1_x,p1_y,p3_x, p3_y);
		}
		else
		{
			// u is the projection of p3 onto the line as a fraction of the segment; 0 is at p1 and
			// 1 is at p2. The arithmetic is planar on raw coordinates, and only the final distance
			// uses distanceLatLong.
			u = ((p3_x - p1_x) * xDelta + (p3_y - p1_y) * yDelta) / (xDelta * xDelta + yDelta * yDelta);

			// Values within myepsilon of either end snap to that endpoint, which also clamps
			// projections that fall outside the segment.
			if (u <= myepsilon)
			{
				dist = Point.distanceLatLong(p1_x,p1_y,p3_x, p3_y);
			}
			else if (u >= 1 - myepsilon)
			{
				dist = Point.distanceLatLong(p2_x,p2_y,p3_x, p3_y);
			}
			else
			{
				px = (float) (p1_x + u * xDelta);
				py = (float) (p1_y + u * yDelta);
				dist = Point.distanceLatLong((float) px, (float) py, p3_x, p3_y);
			}
		}

		return dist;
	}

	
	/**
	 * Fills output_nearest and distances, which must be at least as long as output_nearest, with
	 * up to output_nearest.length entries sorted by increasing distance. Returns how many slots
	 * are filled.
	 */
	public int searchNearby(Point p, IndexEntry[] output_nearest, double[] distances) throws IOException {

		Rectangle rect = getApproxRect(p);
		ShapeList s = search(rect);

		//Initialize the data arrays
		for(int ii = 0; ii < output_nearest.length ; ii ++){
			output_nearest[ii] = null;
			distances[ii] = Double.MAX_VALUE;
		}

		double dist;

		//Optimize case for just one found
		int output_ctr = 0;
		// With a single hit there is nothing to sort, so slot 0 is filled directly.
		if(s.count == 1){
			output_nearest[0] = s.data[0].index; //Latlon
			IndexEntry e = s.data[0].index; //Latlon
			dist = findNearestDistance(e.getStartLat(), e.getStartLon(), e.getEndLat(), e.getEndLon(), p.getLatitude(), p.getLongitude());

			distances[0] = dist;
			output_ctr = 1;
		}
		else{
			/*
			 * Update the output_nearest and distances
			 */

			for(int s_ctr = 0; s_ctr < s.count; s_ctr++){
				IndexEntry e = s.data[s_ctr].index; //Latlon
				dist = findNearestDistance(e.getStartLat(), e.getStartLon(), e.getEndLat(), e.getEndLon(),
						p.getLatitude(), p.getLongitude());


				//Now we make space in the output_nearest and distances arrays
				//and insert the value and the index correctly (in their
				//correct sorted order within the array)
				for(int n_ctr = 0; n_ctr < output_nearest.length; n_ctr++){
					// Insertion sort: the first slot with a larger distance is the insert point,
					// and the entries from there on shift one place right, dropping the last one.
					if(dist < distances[n_ctr]){
						//1. Make space in the array
						output_ctr++;
						if(output_nearest[n_ctr] != null){
							for(int kk = output_nearest.length - 2; kk >=  n_ctr; kk--){
								output_nearest[kk+1] = output_nearest[kk];
								distances[kk+1] = distances[kk];
							}
						}

						//2. Insert into this position
						distances[n_ctr] = dist;
						output_nearest[n_ctr] = s.data[s_ctr].index; //Latlon
						break;
					}

				}
			}
		}
		if(output_ctr > output_nearest.length){
			output_ctr = output_nearest.length;
		}
		return output_ctr;
	}

	//Gives nearest, and coordinates of closest intersection
	public static float findNearestDistanceAndIntersectingPoint(float p1_x, float p1_y, float p2_x, float p2_y, float p3_x, float p3_y, float[] results)
	{
		double u, px, py;
		float dist = -1;


		double xDelta = p2_x - p1_x;
		double yDelta = p2_y - p1_y;


		if ((xDelta == 0) && (yDelta == 0))
		{
			dist =  (float) Point.distanceLatLong(p1_x,p1_y,p3_x, p3_y);
			results[0] = dist;
			results[1] = p1_x;
			results[2] = p1_y;
		}
		else
		{
			u = ((p3_x - p1_x) * xDelta + (p3_y - p1_y) * yDelta) / (xDelta * xDelta + yDelta * yDelta);

			if (u <= myepsilon)
			{
				dist =  (float) Point.distanceLatLong(p1_x,p1_y,p3_x, p3_y);
				results[0] = dist;
				results[1] = p1_x;
				results[2] = p1_y;
			}
			else if (u >= 1 - myepsilon)
			{
				dist = (float) Point.distanceLatLong(p2_x,p2_y,p3_x, p3_y);
				results[0] = dist;
				results[1] = p2_x;
				results[2] = p2_y;
			}
			else
			{
				px = (float) (p1_x + u * xDelta);
				py = (float) (p1_y + u * yDelta);
				dist = (float) Point.distanceLatLong((float) px, (float) py, p3_x, p3_y);
				results[0] = dist;
				results[1] = (float) px;
				results[2] = (float) py;
			}
		}

		return dist;
	}
}
