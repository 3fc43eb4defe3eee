/*
 * Builds a small R-tree file byte by byte in a temporary folder beside a gis.properties file,
 * opens it through RTreeSpatialIndex.getRtreeforResortPath, and checks nearby-segment lookups with
 * distances, reuse of the open index for the same path, and an empty index when the file is
 * missing. Pages are 256 bytes: page 0 holds the root's offset, page 1 the root with two child
 * boxes, pages 2 and 3 the leaves.
 */
package ie.quamevia.cs.dsg.hermes.gis.index.spatial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;
import ie.quamevia.cs.dsg.hermes.gis.geometry.Rectangle;
import ie.quamevia.cs.dsg.hermes.gis.geometry.ShapeConstants;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The nearest-segment lookup of the track analyser over an R-tree file (l.qix) written in the
 * page layout described in io.FileSystemPageStore.
 */
public class RTreeSpatialIndexTest {

	/**
	 * The same page size goes into the file layout and into gis.properties, so the two agree.
	 */
	private static final int PAGE = 256;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void box(ByteBuffer b, float minLat, float minLon, float maxLat, float maxLon) {
		// Boxes are little-endian doubles in lon-before-lat order: min lon, min lat, max lon, max
		// lat; the float arguments widen to double.
		b.order(ByteOrder.LITTLE_ENDIAN).putDouble(minLon).putDouble(minLat).putDouble(maxLon).putDouble(maxLat);
	}

	/** A leaf entry for the segment running from its min corner to its max corner. */
	private static void segment(ByteBuffer b, int id, float lat1, float lon1, float lat2, float lon2) {
		int flags = IndexEntry.IS_LINE_SEG_FIRST_X_MIN | IndexEntry.IS_LINE_SEG_FIRST_Y_MIN;
		// The entry header is big-endian, unlike the box: two zero ints, flags, id, then shape
		// type.
		b.order(ByteOrder.BIG_ENDIAN).putInt(0).putInt(0).putInt(flags).putInt(id).putInt(ShapeConstants.SHAPE_POLYLINE);
		box(b, lat1, lon1, lat2, lon2);
	}

	private static void node(ByteBuffer b, int page, boolean leaf, int entries) {
		// Each node starts on its page boundary; page 1 starts at byte 256.
		b.position(page * PAGE);
		// A one-byte leaf flag, then a little-endian entry count.
		b.put((byte) (leaf ? 1 : 0)).order(ByteOrder.LITTLE_ENDIAN).putInt(entries);
	}

	private static void properties(File dir, String debug) throws Exception {
		FileOutputStream props = new FileOutputStream(new File(dir, "gis.properties"));
		// The debug text goes first so a test can include or omit the gis.debug line; the rest
		// sets page size, cache, buffer, split method and node capacities.
		props.write((debug + "index.spatial.storage.pagesize=" + PAGE + "\nindex.spatial.cache.size=8\n"
				+ "gis.source.buffer=100\nindex.spatial.rtree.nodesplit=Quadratic\n"
				+ "index.spatial.rtree.minnodecapacity=2\nindex.spatial.rtree.maxnodecapacity=8\n").getBytes("UTF-8"));
		props.close();
	}

	@Test
	public void searchNearbyFindsTheSegmentsAroundAPointSortedByDistance() throws Exception {
		File dir = tmp.getRoot();
		properties(dir, "gis.debug=false\n");

		// Header, a root over two leaves: two segments in Dublin Bay, one in Cork Harbour.
		ByteBuffer b = ByteBuffer.allocate(4 * PAGE);
		// Header: byte offset of the root node, page 1.
		b.order(ByteOrder.LITTLE_ENDIAN).putLong(PAGE);
		node(b, 1, false, 2);
		// Each root entry is a child page's byte offset followed by that child's bounding box.
		b.putLong(2 * PAGE);
		box(b, 53.3000f, -6.1500f, 53.3010f, -6.1480f);
		b.order(ByteOrder.LITTLE_ENDIAN).putLong(3 * PAGE);
		box(b, 51.8500f, -8.3000f, 51.8510f, -8.2990f);
		node(b, 2, true, 2);
		segment(b, 1, 53.3000f, -6.1500f, 53.3010f, -6.1480f);
		// Segment 2 runs east-west along latitude 53.3006.
		segment(b, 2, 53.3006f, -6.1500f, 53.3006f, -6.1480f);
		node(b, 3, true, 1);
		segment(b, 3, 51.8500f, -8.3000f, 51.8510f, -8.2990f);
		FileOutputStream out = new FileOutputStream(new File(dir, "l.qix"));
		out.write(b.array());
		out.close();

		RTreeSpatialIndex index = RTreeSpatialIndex.getRtreeforResortPath(dir.getPath(), "l.qix");
		// the directory has no trailing "/", and the open tree is still handed back
		assertSame(index, RTreeSpatialIndex.getRtreeforResortPath(dir.getPath(), "l.qix"));
		IndexEntry[] nearest = new IndexEntry[3];
		double[] distances = new double[3];

		// On segment 1, about 11 m south of segment 2.
		assertEquals(2, index.searchNearby(new Point(53.3005f, -6.1490f), nearest, distances));
		assertEquals(1, nearest[0].id);
		assertEquals(0, distances[0], 0.5);
		assertEquals(2, nearest[1].id);
		assertEquals(11.1, distances[1], 0.5);

		// 20 m south of the start of the Cork segment, which runs north-east.
		assertEquals(1, index.searchNearby(new Point(51.84982f, -8.3000f), nearest, distances));
		assertEquals(3, nearest[0].id);
		// 0.00018 degrees of latitude is about 20 m, measured to the segment's start, its nearest
		// point.
		assertEquals(20, distances[0], 1);

		// A point far from both boxes finds nothing.
		assertEquals(0, index.searchNearby(new Point(52.0f, -7.0f), nearest, distances));
		index.close();
	}

	/** A config without gis.debug loads; an index without its file finds nothing and read no bytes. */
	@Test
	public void configWithoutDebugAndAMissingIndexFileGiveAnEmptyIndex() throws Exception {
		File dir = tmp.getRoot();
		properties(dir, "");

		RTreeSpatialIndex index = RTreeSpatialIndex.getRtreeforResortPath(dir.getPath(), "l.qix");
		assertEquals(0, index.search(new Rectangle(new Point(53.3f, -6.2f), new Point(53.4f, -6.1f))).count);
		// No bytes are read, as the index file does not exist.
		assertEquals(0, index.getBytesRead());
		index.close();
	}
}
