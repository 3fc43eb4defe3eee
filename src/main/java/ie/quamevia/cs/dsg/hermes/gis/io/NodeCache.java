/*
 * Keeps spatial index tree nodes in a Hashtable keyed by Long. The map's initial capacity is read
 * from configuration at construction. Callers put and get nodes by key, remove them by instance,
 * or clear the whole map.
 */
package ie.quamevia.cs.dsg.hermes.gis.io;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;
import ie.quamevia.cs.dsg.hermes.gis.index.spatial.TreeNode;

import java.util.Enumeration;
import java.util.Hashtable;

public class NodeCache
{
	public static final String CACHE_SIZE_PROPERTY = "index.spatial.cache.size";

	private final int maxElements;
	private Hashtable map;


	public NodeCache() 
	{
		// Throws NumberFormatException if the property is absent or not an integer. The parsed
		// value sets the Hashtable's initial capacity.
		maxElements = Integer.parseInt(MobileGIS.getProperties().getProperty(CACHE_SIZE_PROPERTY));
		map = new Hashtable(maxElements);
    }

	public Object get(Long key)
	{
    	return map.get(key);
	}

	public void put(Long key, TreeNode value) 
	{
		
		if (map.containsKey(key))
			map.remove(key);
		
    	map.put(key, value);
	}

	public void remove(Object value) 
	{
		// We have to search for the key of the object as the
		// hashtable does not look up values by identity (==).
		Enumeration i = map.keys();
		// Linear scan over every key: only the first entry holding this exact instance is removed,
		// and nothing changes if none matches.
		while (i.hasMoreElements())
		{
			Long element = (Long) i.nextElement();
			if (map.get(element) == value)
			{
				map.remove(element);
				break;
			}	

		}
	}

	public Hashtable getCacheMap()
	{
		return this.map;		
		
	}

	public void clear()
	{
		map.clear();
	}

}
