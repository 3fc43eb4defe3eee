/*
 * Carries one shape's index entry, geometry array, clip flag and case-insensitive attribute map.
 * Equality depends only on the index entry's id, so records built separately for the same entry
 * compare equal.
 */
package ie.quamevia.cs.dsg.hermes.gis.io;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Shape;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;
import ie.quamevia.cs.dsg.hermes.gis.tools.CaseInsensitiveMap;

public class ShapeRecord 
{ 
	private CaseInsensitiveMap  attributes;

	public int numPoints; 
	public int[] partOffsets;

	public IndexEntry index;
	public Shape[] shape;
	public boolean clipped;

	public ShapeRecord(IndexEntry indexRecord)
	{
		index = indexRecord;
		this.shape = new Shape[0];
		clipped = false;
	} 

	/**
	 * Replaces all earlier attributes, and pairs with a null key or value are skipped. The values
	 * array must be at least as long as keys, or indexing throws ArrayIndexOutOfBoundsException.
	 */
	public void setAttributes(String[] keys, Object[] values)
	{
		if (attributes == null)
			attributes = new CaseInsensitiveMap();
		else
			attributes.clear();
		
		for (int i=0; i<keys.length; i++)
			if (values[i] != null && keys[i] != null)    
				attributes.put(keys[i],values[i]);
	}

	public Object getAttribute(String key)
	{
		return (attributes == null) ? null : attributes.get(key);
	}
	

	public boolean equals(Object o)
	{
		if (o instanceof ShapeRecord)
		{
			ShapeRecord r = (ShapeRecord) o;
			if (r.index.id == index.id)
 				return true;
		} 
		
		return false;
	}

	public String toString()
	{
		return "ShapeRecord: " + index.toString();
	}

}
