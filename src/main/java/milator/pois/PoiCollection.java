/*
 * Holds an ordered list of POIs together with a key and a zoom. Callers use the key for a file URL
 * or a map key. It supports index access, enumeration, sorting, reversing, and text or waypoint
 * output. CancellablePoiDbOper indexes into it for edits and deletes, and CancellablePoiSearch
 * enumerates it.
 */
package milator.pois;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

public interface PoiCollection {

    public void unserializeFromText(LineNumberReader lineNumberReader) throws IOException;

    public void serializeAsText(PrintStream printStream) throws IOException;

    public void serializeAsWayPoint(OutputStream output, String poiName, String poiSource) throws IOException;

    public void serializeAsWayPointSansGpxHeaderFooter(OutputStream output) throws IOException;

    public boolean compare(PoiCollection other);

    public int getSize();

    public void addPoi(Poi poi);

    public void insertPoiAt(Poi poi, int index);

    public int findPoiIndex(int type, Poi poi);

    /**
     * Creates a POI of this collection's kind; CancellablePoiDbOper adds the result separately
     * with addPoi.
     */
    public Poi makePoi(float latitude, float longitude, float altitude, int type, int category);

    public String getKey();

    public void setKey(String inKey);

    public int getZoom();

    public void setZoom(int zoom);

    public Enumeration getPois();

    public Poi elementAt(int index);

    public void removeAll();

    public String getTypeString(Poi otherPoi, short maxNumTypesToCheckAllMaps);

    public void removeElementAt(int index);

    public void sort();

    public void reverse();

    public int findStartsWith(String str);
}
