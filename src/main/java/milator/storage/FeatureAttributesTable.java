/*
 * Maps integer feature ids to FeatureAttributes and defines the feature type codes, numbered 0 to
 * 6, along with their display names. addEntry builds the attribute object from its fields,
 * getFeatureAttributes looks it up by id, and print dumps every entry to standard output.
 */
package milator.storage;

import milator.util.IntEnumeration;
import milator.util.IntHashtable;

public class FeatureAttributesTable
{
	public static short GREEN_TRAIL = 0;
	public static short BLUE_TRAIL = 1;
	public static short BLACK_TRAIL = 2;
	public static short LIFT = 3;
	public static short RUN = 4;
	public static short UKNOWN_TRAIL = 5;
	public static short RED_TRAIL = 6;
	
	/**
	 * RED_TRAIL is the highest code, so this is 7, which suits arrays indexed by type.
	 */
	public static int NUM_TYPES = RED_TRAIL + 1;
	
	private IntHashtable _table = new IntHashtable();
	
	public FeatureAttributesTable()
	{
	}
	
	public void addEntry(int fid, String featureName, short type, double length,
			short numSegments)
	{
		FeatureAttributes attrib = 
			new FeatureAttributes(featureName, type, length, numSegments);
		_table.put(fid, attrib);
	}
	
	/**
	 * Returns null when the id is not present, going by the cast of the table's result.
	 */
	public FeatureAttributes getFeatureAttributes(int fid)
	{
		FeatureAttributes attrib = (FeatureAttributes) _table.get(fid);
		return attrib;
	}
	
	public void clear()
	{
		if(_table != null)
		{
			_table.clear();
		}
	}
	
	public void print()
	{
		IntEnumeration fidI = _table.keys();
		while(fidI.hasMoreElements())
		{
			int id = fidI.nextElement();
			FeatureAttributes attr = getFeatureAttributes(id);
			// Every enumerated key has an entry, so attr is not null here.
			System.out.println("id = " + id + ": " + attr.toString());
		}
	}
	
	/**
	 * getTypeString(6) gives "red"; codes outside 0 to 6 return "unknown", the same string as
	 * UKNOWN_TRAIL.
	 */
	public static String getTypeString(short type)
	{
		return (type == GREEN_TRAIL) ? "green" :
			(type == BLUE_TRAIL) ? "blue" : 
				(type == BLACK_TRAIL) ? "black" : 
					(type == LIFT) ? "lift" : 
						(type == RUN) ? "run" :
							(type == UKNOWN_TRAIL) ? "unknown" :
								(type == RED_TRAIL) ? "red" : "unknown";
	}
}
