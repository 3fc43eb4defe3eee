package ie.quamevia.cs.dsg.hermes.gis.index;

import ie.quamevia.cs.dsg.hermes.gis.geometry.ShapeList;

import java.io.IOException;

/**
 * ShapeIndex is a specific type of index file used with Shape objects.
 * ShapeIndex is augmented with info about shape records existence in 
 * associated shape file (ShxIndex storing offsets in main shapefile).
 */
public interface ShapeIndex extends Index {

	/**
	 * Indexes whole collection of Shapes. 
	 * @param shapes A collection of Shape objects.
	 */
	void insert(ShapeList shapes) throws IOException;
	
	/**
	 * Adds single Shape record to the ShapeIndex. 
	 * @param entry Shape entry to be added in the index
	 */
	void insert (IndexEntry entry) throws IOException;
	
	/**
	 * Returns offsets in the associated shapefile. This method is used as a quick 
	 * way to fill offsets to existing Shapes. 
	 * After search operation, there are no direct links to index records in the original 
	 * ShapeList, so offsets are lost. 
	 */
	void getRecordOffsets(ShapeList shapes);
	
	/**
	 * Iterates over the index to see if it contains entry from pointed shape file
	 * @param recNo record number
	 * @return true is such record is contained in the index file!
	 */
	boolean containsRecord (int recNo);
	
	/**
	 * Returns array of IndexEntries contained in the index file.
	 */
	IndexEntry[] getIndex();
	
	
	/**
	 * Writes all IndexEntries from input array to index file. Does
	 * presumes that index file is empty.
	 */
	void writeIndex(IndexEntry[] entries) throws IOException;
	
	
}
