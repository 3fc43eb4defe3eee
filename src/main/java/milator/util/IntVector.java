/*
 * Growable list of primitive ints backed by _data, of which only the first _pos entries are valid.
 * Capacity grows by doubling, removals shift later entries down, and several methods repeat others
 * under java.util.Vector names. Sorted helpers such as addElementSorted and
 * findIndexByBinarySearch assume the caller keeps the values in ascending order.
 */
package milator.util;

public class IntVector {
    private static final int DEFAULT_CAPACITY = 10;
    /**
     * Backing array; slots from _pos on hold stale values and can be seen through getRawArray.
     */
    protected int[] _data;
    protected int _pos;

    public IntVector() {
        this(DEFAULT_CAPACITY);
    }
    public IntVector(int initialCapacity) {
        _data = new int[initialCapacity];
        _pos = 0;
    }

    public void ensureCapacity(int capacity) {
        if (capacity > _data.length) {
            // Grows to at least double the old length, so length 10 needing 11 becomes 20; a
            // zero-length array becomes exactly the requested capacity.
            int newCap = Math.max(_data.length << 1, capacity);
            int[] tmp = new int[newCap];
            System.arraycopy(_data, 0, tmp, 0, _data.length);
            _data = tmp;
        }
    }

    public boolean add(int val) {
        ensureCapacity(_pos + 1);
        _data[_pos++] = val;
        return true;
    }

    // for Java compatibility
    public boolean addElement(int val) {
    	return add(val);
    }
    
    /**
     * offset must lie in 0.._pos; later entries move up one slot to make room.
     */
    public void insert(int value, int offset) {
        if (offset == _pos) {
            add(value);
        } else {
            ensureCapacity(_pos + 1);
            System.arraycopy(_data, offset, _data, offset+1, _pos-offset);
            _data[offset] = value;
            ++_pos;
        }
    }

    // For Java compatibility
    public void insertElementAt(int value, int location) {
    	insert(value, location);
    }

    public int getSize() {
        return _pos;
    }

    // For Java Compatibility
    public int size() {
    	return getSize();
    }
    
    public boolean isEmpty() {
    	return _pos == 0;
    }

    /**
     * Only resets the count; the array keeps its capacity and old values.
     */
    public void removeAllElements() {
        _pos = 0;
    }

    public int get(int offset) {
        if (offset >= _pos) {
            throw new ArrayIndexOutOfBoundsException(offset);
        }
        return _data[offset];
    }

    // Java Compatibility
    public int elementAt(int offset) {
    	return get(offset);
    }
    
    public IntVectorEnumeration elements() {
        IntVectorEnumeration retVal = new IntVectorEnumeration(this);
        return retVal;
    }

    // A public method to access the _data array directly.
    // This allows direct manipulation of the '_data' raw array. Needed when using the add/delete on this class
    // is going to be very slow.
    public int[] getRawArray() {
    	// Its length may exceed size(); only indexes below size() are meaningful.
    	return _data;
    }
    
    /**
     * Removes only the first occurrence, found by linear scan; this overload takes a value while
     * remove(int, int) takes a position.
     */
    public boolean remove(int value) {
    	boolean removed = true;
    	
    	for (int index = 0; index < _pos; index++) {
    		if (value == _data[index]) {
    			remove(index,1);
    			return removed;
    		}
    	}
    	removed = false;
    	return removed;
    }
    
    public void removeElementAt(int position) {
    	removeAt(position);
    }

    public int removeAt(int offset) {
        int old = get(offset);
        remove(offset, 1);
        return old;
    }

    /**
     * Shifts the entries after offset+length down by length, with no copy needed when the range
     * ends at _pos; offset+length must not exceed size().
     */
    public void remove(int offset, int length) {
        if (length == 0) {
            return;
        }
        if (offset < 0 || offset >= _pos) {
            throw new ArrayIndexOutOfBoundsException(offset);
        }
        if (offset == 0) {
            System.arraycopy(_data, length, _data, 0, _pos-length);
        } else if (_pos-length != offset) {
            System.arraycopy(_data, offset+length, _data, offset, _pos-(offset+length));
        }
        _pos -= length;
    }

    /**
     * Binary search for the first index whose value is strictly greater than elemToSearch, or -1
     * if none. Searching 4 in [2,4,4,7]: index 1 equals, so begin=2; index 2 equals, so begin=3;
     * index 3 holds 7, so retVal=3 and the loop ends. A beginHint of -1 is treated as 0.
     */
    public static int indexOfNextLargestElementInSortedArray(int elemToSearch, int rawarray[],  int arrayLength, int beginHint) {
    	int retVal = -1;
		int begin = beginHint;
		if (begin == -1) begin = 0;
		int end = arrayLength -1;
		while (begin <= end) {
			int position = (begin + end) /2;
			int elem = rawarray[position];
			if (elem > elemToSearch) {
				retVal = position;
				end = position - 1;
			}
			else if (elem < elemToSearch) {
				begin = position + 1;
			}
			else if (elem == elemToSearch) {
				begin = position + 1;
			}
		}
		return retVal;    	
    }

    /**
     * Inserts after any equal values, keeping ascending order, and returns the index used; 5 into
     * [2,4,7] goes to index 2.
     */
    public int addElementSorted(int value) {	
		int arrayLength = getSize();
		int index = indexOfNextLargestElementInSortedArray(value, _data, arrayLength, 0);
		
		// -1 means no larger element exists, so the value belongs at the end.
		if (index == -1) {
			addElement(value);
			index = getSize() - 1;
		} else {			
			insertElementAt(value, index);
		}
		
		return index;
    }

    public void trimToSize() {
        if (_data.length > size()) {
            int newarr[] = new int[size()];
            final int len = newarr.length;
            toArray(newarr, 0, len);
            _data = newarr;
        }
    }

    /**
     * Copies len entries starting at this vector's offset into dest from index 0, so dest must
     * hold at least len slots.
     */
    public int[] toArray(int[] dest, int offset, int len) {
        if (len == 0) {
            return dest;
        }
        if (offset < 0 || offset >= _pos) {
            throw new ArrayIndexOutOfBoundsException(offset);
        }
        System.arraycopy(_data, offset, dest, 0, len);
        return dest;
    }

    /**
     * Requires ascending order; returns the index of some match, which with duplicates need not be
     * the first, or -1.
     */
    public int findIndexByBinarySearch(int elemToSearch)
	{
		int begin = 0;
		final int max = getSize();
		int end = max - 1;
		while (begin <= end) {
			int i = (begin + end) /2;
			int elem = _data[i];
			if (elem == elemToSearch) return i;
			if (elemToSearch > elem) {
				begin = i + 1;
			}
			else
				end = i - 1;
		}
		return -1;
	}

    // Utility function for print the entire vector.
    public void print() {
        System.out.print("(");
        int sz = getSize();
        for (int i = 0; i < sz; i++) {
        	System.out.print(elementAt(i));
        	if (i != sz-1)
        		System.out.print(",");
        }
        System.out.print(")");
    }

    public int replace(int val, int offset) {
        if (offset >= _pos) {
            throw new ArrayIndexOutOfBoundsException(offset);
        }
        int old = _data[offset];
        _data[offset] = val;
        return old;
    }
    
    // for Java Compatibility 
    public int setElementAt(int value, int location) {
    	return replace(value, location);
    }

    /**
     * True only when both vectors have the same size and equal values at every position.
     */
    public boolean compare(IntVector other) {
    	boolean result = false;
    	
    	int thisSize = getSize();
    	int otherSize = other.getSize();
    	
    	if (thisSize == otherSize) {
	    	for (int i = 0; i < thisSize; i++) {
	    			if ( elementAt(i) != other.elementAt(i)) return result;
	    	}
	    	result = true;
    	}
    	
    	return result;
    }
    
    public void reverse() {
    	int startIndex = 0;
    	int endIndex = size()-1;
    	
    	while (startIndex < endIndex) {
    		int st = elementAt(startIndex);
    		int end = elementAt(endIndex);
    		setElementAt(end, startIndex);
    		setElementAt(st, endIndex);
    		startIndex++;
    		endIndex--;
    	}
    }

    // A static class to emulate iterating through an enumeration.
    public static class IntVectorEnumeration {
	IntVector _vec;
	/**
	 * Index of the next element; the enumeration reads the live vector, so changes made while
	 * iterating are seen, and shrinking it past this index makes nextElement throw.
	 */
	int _currIndex;
	public IntVectorEnumeration(IntVector vec) {
	    _vec = vec;
	    _currIndex = 0;
	}

	public boolean hasMoreElements() {
	    return _currIndex < _vec.size();
	}

	public int nextElement() {
	    int retVal = _vec.get(_currIndex);
	    _currIndex++;
	    return retVal;
	}
    }
}
