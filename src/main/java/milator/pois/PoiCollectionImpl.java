/*
 * Keeps an ordered list of POIs in a Vector and reads and writes it as plain text or as GPX
 * waypoints. Once a zoom level is set, every POI added or inserted gets its XY computed for that
 * zoom. The text format is a numeric version line, then for each POI a type line followed by the
 * POI's own text. While loading, category names met in type lines are numbered through a temporary
 * table. postUnserialize turns that table into an index-to-name array, which getTypeString later
 * uses for saving and for filling empty names. Prefix lookup, sorting by category then name, and
 * pairwise comparison all work on the same Vector.
 */
package milator.pois;

import java.io.EOFException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import milator.tracker.Track;
import milator.util.FileUtil;
import milator.util.StringUtil;

public class PoiCollectionImpl implements PoiCollection
{
	/**
	 * Written as the first line of the text format; reading only checks that this line parses as
	 * an int and never compares the value.
	 */
	public static final int POI_FILE_VERSION = 0;

    /////////////////////////////////
    ///
    /// Interfaces
    ///
    /////////////////////////////////
    public Enumeration getPois()
    {
    	return _poiV.elements();
    }

    public void setZoom(int zoom)
    {
    	_zoomLevelUsed = zoom;
    }

    public int getZoom()
    {
    	return _zoomLevelUsed;
    }

    public int getSize()
    {
    	return _poiV.size();
	}

    /**
     * Out-of-range positions return null instead of throwing, e.g. pos 5 in a list of size 5.
     */
    public Poi elementAt(int pos)
    {
    	Poi poi = null;
    	if (pos >= 0 && pos < _poiV.size())
    	{
    		poi = (Poi)_poiV.elementAt(pos);
    	}
    	return poi;
    }

    public void addPoi(Poi poi)
    {
    	// -1 means no zoom has been set; otherwise the POI is projected now so it matches POIs
    	// already prepared for the view.
    	if (-1 != _zoomLevelUsed)
    	{
    		poi.setXY(_zoomLevelUsed);
    	}
		_poiV.addElement(poi);


    }

    public void insertPoiAt(Poi poi, int location)
    {
    	if (-1 != _zoomLevelUsed)
    	{
    		poi.setXY(_zoomLevelUsed);
    	}
		// Vector throws ArrayIndexOutOfBoundsException when location is greater than the current
		// size.
		_poiV.insertElementAt(poi, location);
    }

    public static Poi makePoiImpl(float latitude, float longitude, float altitude, int type, int category)
    {
    	Poi poi;
    	// Type 1 builds an altitude POI and type 2 a category POI, with the category narrowed to
    	// short; any other value, including 0 and -1, builds a plain POI. The altitude is used
    	// only for type 1 and the category only for type 2.
    	if (type == 1)
    	{
    		// Generic with altitude
    		poi = new PoiGenericWithAltitude(latitude, longitude, altitude);
    	}
    	else if (type == 2)
    	{
    		// Generic with category
    		poi = new PoiGenericWithCategory(latitude, longitude, (short)category);
    	}
    	else
    	{
    		poi = new PoiGeneric(latitude, longitude);
    	}
    	return poi;
    }

    public Poi makePoi(float latitude, float longitude, float altitude, int type, int category)
    {
    	return makePoiImpl(latitude, longitude, altitude, type, category);
    }

    public void sort()
    {
    	// The comparator orders by category number, then by name ignoring case.
    	Collections.sort(_poiV, _poiComparator);
    }

    // Interfaces
	public void serializeAsWayPointSansGpxHeaderFooter(OutputStream dos)
	throws IOException
    {
    	Poi poi;
		Enumeration iter = getPois();
		while (iter.hasMoreElements())
		{
			poi = (Poi)iter.nextElement();
			poi.serializeAsWayPoint(dos);
		}
    }

    /**
     * Used for save as GPX
     */
	public void serializeAsWayPoint(OutputStream dos, String name, String uuid)
	throws IOException
    {
    	// Dump the GPX header
    	Track.addGpxHeader(dos);
    	// The uuid element is written only for a non-empty uuid.
    	if (null != uuid && !uuid.equals(""))
    	{
			Track.addGpxUuid(dos, uuid);
    	}

		boolean dumpWayptCollectionTag = false;
		if ((null != name) && !name.equals(""))
		{
			dumpWayptCollectionTag = true;
		}
		if (dumpWayptCollectionTag)
		{
	        // The name goes in CDATA, and the wptcollection element wraps all waypoints only when
	        // a name is given; the element is closed after them.
	        String str = "<wptcollection><name><![CDATA[" + name + "]]></name>\r\n";
	        FileUtil.writeStringToOutputStream(str, dos);
		}
		serializeAsWayPointSansGpxHeaderFooter(dos);
		if (dumpWayptCollectionTag)
		{
	        String str = "</wptcollection>";
	        FileUtil.writeStringToOutputStream(str, dos);
		}

		// Add the footer
    	Track.addGpxFooter(dos);
    }

	public void serializeAsText(PrintStream dos)
	throws IOException
    {
    	// Used for save -- dump the version header
	    dos.println(POI_FILE_VERSION);

	    Poi poi;
		Enumeration iter = getPois();
		while (iter.hasMoreElements())
		{
			poi = (Poi)iter.nextElement();

			// Dump the type string
			short cat = (short)poi.getCategory();
			// The type line tells the reader which class to build. For category POIs it is the
			// category name from _categoryStrings, or "Uncategorized" when the array does not know
			// the number.
			String typeStr = getTypeString(poi, cat);
			dos.println(typeStr);
			poi.serializeAsText(dos);
		}
	}

	public void unserializeFromText(LineNumberReader dis) throws IOException
    {
    	// Order matters: preUnserialize prepares the name table, the loop numbers names through
    	// getCategory, and postUnserialize builds the array and drops the table. Without the
    	// table, every category maps to -1.
    	preUnserialize();
    	unserializeFromTextImpl(dis);
    	postUnserialize();
    }

    public void unserializeFromTextImpl(LineNumberReader dis)
		throws IOException
    {
    	try
    	{
    		// The version line must be numeric
    		String versionStr = dis.readLine();
    		// The parsed value is discarded. A missing or non-numeric line raises
    		// NumberFormatException, which is rethrown below as IOException.
    		Integer.parseInt(versionStr);

    		Poi poi;
    		int category;
    		int type;
    		int[] typeAndCategory = new int[2];
    		// Slot 1 is overwritten only for category lines. A value left over from an earlier
    		// line is ignored, because makePoiImpl reads the category only for type 2.
    		typeAndCategory[0] = typeAndCategory[1] = -1;
    		while (true)
    		{
	    		// Read the type
    			String typeStr = dis.readLine();
	    		// End of stream between POIs ends the load normally.
	    		if (null == typeStr)
	    		{
	    			break;
	    		}

	    		typeStringToTypeCategory(typeStr, typeAndCategory);
	    		type = typeAndCategory[0];
	    		category = typeAndCategory[1];

	    		// The object is built from the type line alone, then reads its own lines from the
	    		// same reader.
	    		poi = makePoiImpl(0, 0, Float.NaN, type, category);
	    		poi.unserializeFromText(dis);
	    		// addPoi applies the current zoom, if one is set.
	    		addPoi(poi);
			}
    	}
    	catch (EOFException ex)
    	{
    	}
    	catch (Exception ex)
    	{
    		// Any other failure becomes an IOException carrying the original text. POIs read
    		// before the failure stay in the collection, as they also do after an EOFException.
    		throw new IOException(ex.toString());
    	}
    }

    public String getKey()
    {
    	return _key;
    }

    public void setKey(String key)
    {
    	_key = key;
    }

    public void removeAll()
    {
    	if (null != _poiV)
    	{
    		_poiV.removeAllElements();
    	}
    }

    public void removeElementAt(int pos)
    {
    	if (null != _poiV)
    	{
    		_poiV.removeElementAt(pos);
    	}
    }

    public int findStartsWith(String name)
    {
    	return prefixFindLinearSearch(name);
    }

    ////////////////////////////////////
    ///
    /// Implementation
    ///
    ////////////////////////////////////
    private int prefixFindLinearSearch(String name)
    {
    	// Only the first character of name is matched, ignoring case. For example, "Paris" returns
    	// the first POI whose name starts with "P" or "p", or -1 if none does.
    	int pos = -1;
        int len = name.length();
        if (len <= 0)
        {
        	return -1;
        }

        String s = name.substring(0, 1);
        int numPois = getSize();
        for (int ii = 0; ii < numPois; ++ii)
        {
        	Poi poi = elementAt(ii);

            String name_1 = poi.getName();

            boolean match = StringUtil.startsWithIgnoreCase(name_1, s);
            if (match)
            {
            	pos = ii;
            	break;
            }
        }
        return pos;
    }

    private int prefixFindBinarySearch(String name)
    {
        int len = name.length();
        if (len <= 0)
        {
        	return -1;
        }

        // Halving the range only finds a match when the list is ordered by first letter ignoring
        // case.
        String s = name.substring(0, 1);
        int pos = -1;
        // Binary search based pos calculation
        int begin = 0;
        int max = getSize();
        int end = max - 1;
        while (begin <= end)
        {
            int i = (begin + end) / 2;
        	Poi poi = elementAt(i);

            String name_1 = poi.getName();
            String name_11 = "";
            try
            {
            	// A null or empty name keeps "" here and compares below every letter.
            	name_11 = name_1.substring(0, 1);
            }
            catch (Exception ex)
            {
            }
            int cond = name_11.compareToIgnoreCase(s) ;
            if (cond == 0)
            {
                pos = i;
                break;
            }
            else if (cond < 0)
            {
                begin = i + 1;
            }
            else
            {
                end = i - 1;
            }
        }

        return pos;
    }

    private void typeStringToTypeCategory(String typeStr, int[] typeAndCategory)
    {
		// Every line other than the altitude marker and "0", written for plain POIs, is read as
		// a category name.
		typeAndCategory[0] = 0;
    	// Parse the type string
    	if (typeStr.equals("0"))
		{
			// Plain POI
			typeAndCategory[0] = 0;
		}
		else if (typeStr.equals("^%$_alt"))
		{
			// Type is with altitude
			typeAndCategory[0] = 1;
		}
		else
		{
			// Type with category
			typeAndCategory[0] = 2;
			// A name not seen before is given a new number, as getCategory shows.
			typeAndCategory[1] = getCategory(typeStr);
		}
    }

    /**
     * Matches by identity (==), not equals. A start index past the end returns -1, and passing a
     * later start finds further occurrences of the same object.
     */
    public int findPoiIndex(int startSearchIndex, Poi tofind)
    {
    	int pos = -1;
    	int numEle = _poiV.size();
    	for (int ii = startSearchIndex; ii < numEle; ++ii)
    	{
    		Poi poi = elementAt(ii);
    		if (poi == tofind)
    		{
    			pos = ii;
    			break;
    		}
    	}
    	return pos;
    }

    ////////////////////////////////////
    ///
    /// Private
    ///
    ////////////////////////////////////
	private void preUnserialize()
	{
   		// The returned table becomes the name-to-number map for this load.
   		_stringToCategoryTable = PoiGenericWithCategory.initCategoryTable(_stringToCategoryTable);
	}

	private short getCategory(String category)
	{
		short shortValue;
		if (null != _stringToCategoryTable)
   		{
   			Short catObj = (Short)_stringToCategoryTable.get(category);
   			if (null != catObj)
   			{
   				shortValue = catObj.shortValue();
   			}
   			else
   			{
				// A new name gets the current table size as its number; with 12 entries, the next
				// new name gets 12.
				shortValue = (short)_stringToCategoryTable.size();
   				_stringToCategoryTable.put(category, new Short(shortValue));
   			}
   		}
		else
		{
			// With no table the result is -1, which getTypeString maps to "Uncategorized".
			shortValue = -1;
		}
		return shortValue;
	}

	private void postUnserialize()
	{
    	if (null != _stringToCategoryTable)
    	{
    		int sz = _stringToCategoryTable.size();
    		if (sz > 0)
    		{
    			// The array is indexed by category number. Numbers outside 0 to sz-1 are skipped,
    			// leaving those slots null.
    			_categoryStrings = new String[sz];
	    		Enumeration iter = _stringToCategoryTable.keys();
				while (iter.hasMoreElements())
				{
					String categoryName = (String)iter.nextElement();
	    			Short catObj = (Short)_stringToCategoryTable.get(categoryName);
	    			short catValue = catObj.shortValue();
	    			if (catValue >= 0 && catValue < sz)
	    			{
	    				_categoryStrings[catValue] = categoryName;
	    			}
				}
    		}
    		// After this, getCategory returns -1 until the next preUnserialize.
    		_stringToCategoryTable.clear();
    		_stringToCategoryTable = null;
    	}

    	// Must run after the array is built so category names can be looked up.
    	fixEmptyNamesByCategoryName();
	}

	private void fixEmptyNamesByCategoryName()
	{
		Poi poi;
		Enumeration iter = getPois();
		while (iter.hasMoreElements())
		{
			poi = (Poi)iter.nextElement();
			boolean isCategoryPoi = poi instanceof PoiGenericWithCategory;
			if (isCategoryPoi)
			{
				String name = poi.getName();
				if ((name == null) || name.equals(""))
				{
			        // A category POI with a null or empty name takes its category name, which is
			        // "Uncategorized" when the number is unknown.
			        short category = (short)poi.getCategory();
			        String categoryName = getTypeString(poi, category);
			        if ((null != categoryName) && !categoryName.equals(""))
			        {
			        	poi.setName(categoryName);
			        }
				}

			}
		}
	}
	

	public String getTypeString(Poi poi, short category)
    {
        String typeStr = "";
        // A null poi is handled as a category lookup. A POI matching none of the three classes
        // yields an empty string.
        if (poi == null || poi instanceof PoiGenericWithCategory)
        {
	    	if (null != _categoryStrings && category >= 0 && category < _categoryStrings.length)
	    	{
	    		typeStr = _categoryStrings[category];
	    	}
	    	else
	    	{
	    		typeStr = "Uncategorized";
	    	}
        }
        else if (poi instanceof PoiGenericWithAltitude)
        {
            typeStr = "^%$_alt";
        }
        else if (poi instanceof PoiGeneric)
        {
            typeStr = "0";
        }
        return typeStr;
    }

    public void reverse()
    {
    	if (null != _poiV)
    	{
    		Collections.reverse(_poiV);
    	}
    }

	public boolean compare(PoiCollection other)
	{
		// Returns true only when other is non-null, has the same size, and every pair at the same
		// position compares equal; two empty collections are identical.
		boolean identical = false;
		if (null !=  other)
		{
			int thisSize = getSize();
			int otherSize = other.getSize();
			if (thisSize == otherSize)
			{
				for (int ii = 0; ii < thisSize; ++ii)
				{
					Poi thisPoi = elementAt(ii);
					Poi otherPoi = other.elementAt(ii);
					if (!thisPoi.compare(otherPoi))
					{
						return identical;
					}
				}
				identical = true;
			}
		}
		return identical;
	}

    ////////////////////////////////////
	///
	/// Data members
	///
	////////////////////////////////////
    private Comparator _poiComparator = new Comparator()
    {
        // Lower category numbers come first, and equal categories fall back to names ignoring
        // case. For example, category 2 "bank" comes before category 3 "atm", while in one
        // category "Atm" comes before "bank". Null names throw NullPointerException.
        public int compare(Object o1, Object o2)
        {
            Poi p1 = (Poi)o1;
            Poi p2 = (Poi)o2;
            int cat1 = p1.getCategory();
            int cat2 = p2.getCategory();
            int c = 0;
            if (cat1 == cat2)
            {
                String n1 = p1.getName();
                String n2 = p2.getName();
                c = n1.compareToIgnoreCase(n2);
            }
            else
            {
                c = cat1 < cat2 ? -1 : 1;
            }
            return c;
        }
    };

	/**
	 * Exists only during a text load; postUnserialize clears it and sets it to null.
	 */
	Hashtable _stringToCategoryTable = null;
    /**
     * Outlives the load; getTypeString reads it when saving and naming.
     */
    private String[] _categoryStrings = null;
    Vector _poiV = new Vector();
    /**
     * -1 means no zoom set, so added POIs are stored without computing XY.
     */
    private int _zoomLevelUsed = -1;
    private String _key = "";
}
