/*
 * Hashtable keyed by primitive ints, boxing each key to Integer for storage and lookup, with
 * keys() unboxing them again through IntEnumeration.
 */
package milator.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class IntHashtable  {
	private Hashtable _table = new Hashtable();

	public boolean containsKey(int key) {
		return _table.containsKey(new Integer(key));
	}

	public Object get(int key) {
		return _table.get(new Integer(key));
	}

	public IntEnumeration keys() {
		Enumeration keyEnum = _table.keys();
		return new IntEnumeration(keyEnum);
	}

	public Object put(int key, Object value) {
		return _table.put(new Integer(key), value);
	}

	public void clear() {
		_table.clear();
	}
	
	public int size() {
		return _table.size();
	}
}
