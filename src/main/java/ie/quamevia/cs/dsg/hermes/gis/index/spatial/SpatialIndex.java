package ie.quamevia.cs.dsg.hermes.gis.index.spatial;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Rectangle;
import ie.quamevia.cs.dsg.hermes.gis.geometry.ShapeList;
import ie.quamevia.cs.dsg.hermes.gis.index.Index;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;
import ie.quamevia.cs.dsg.hermes.gis.tools.Algorithm;

import java.io.IOException;

/**
 * Implementations take rectangles in the coordinate space of their stored entries and report
 * failures through their own error handling rather than by throwing.
 */
public interface SpatialIndex extends Index, Algorithm {
	
	/** Searches the index for entries that intersect the specified area. */
	public ShapeList search(Rectangle area) throws IOException;
	
	/** Deletes records that are contained within given area from the index. */
	public void delete(Rectangle env) throws IOException;
	
	/** Deletes spatial index data entry from index. */
	public void delete(IndexEntry entry) throws IOException;
	
	/** Adds entries into the Spatial Index. */
	public void insert(ShapeList records) throws IOException;
	
	/** Adds entries into the Spatial Index. */
	public void insert(IndexEntry entry) throws IOException;

}
