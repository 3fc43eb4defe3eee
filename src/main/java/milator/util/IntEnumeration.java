/*
 * Adapts an Enumeration of Integer objects into one that returns primitive ints; any other element
 * type fails with ClassCastException.
 */
package milator.util;

import java.util.Enumeration;

public class IntEnumeration {
	Enumeration _iter;
	public IntEnumeration(Enumeration iter) {
		_iter = iter;
	}
	
	public boolean hasMoreElements() {
		return _iter.hasMoreElements();
	}

	public int nextElement() {
		Integer integ = (Integer)_iter.nextElement();
		return integ.intValue();
	}
}
