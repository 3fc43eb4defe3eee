/*
 * Keeps floats in an array that grows by at least doubling, with _pos counting the live elements
 * at its front. Inserts and removals shift elements inside the same array with System.arraycopy,
 * and getRawArray exposes that array, whose identity changes whenever a growth replaces it.
 */
package milator.util;

/**
 * A growable array of floats without boxing; the float twin of IntVector. Slots at and beyond
 * _pos hold stale values.
 */
public class FloatVector {
    private static final int DEFAULT_CAPACITY = 10;
    protected float[] _data;
    protected int _pos;

    public FloatVector() {
        _data = new float[DEFAULT_CAPACITY];
        _pos = 0;
    }

    public void ensureCapacity(int capacity) {
        if (capacity > _data.length) {
            // Growth at least doubles: capacity 10 asked for 11 becomes 20, asked for 50 becomes
            // 50.
            int newCap = Math.max(_data.length << 1, capacity);
            float[] tmp = new float[newCap];
            // The whole old array is copied, stale tail included; only the first _pos slots
            // matter.
            System.arraycopy(_data, 0, tmp, 0, _data.length);
            _data = tmp;
        }
    }

    public boolean addElement(float val) {
        ensureCapacity(_pos + 1);
        _data[_pos++] = val;
        return true;
    }

    /**
     * location must be in the range 0.._pos.
     */
    public void insertElementAt(float value, int location) {
        // Inserting at the end needs no shift.
        if (location == _pos) {
            addElement(value);
        } else {
            ensureCapacity(_pos + 1);
            // Shifts slots location.._pos-1 up by one; arraycopy handles the overlap. Inserting 7
            // at 1 into [1,2,3] gives [1,7,2,3].
            System.arraycopy(_data, location, _data, location+1, _pos-location);
            _data[location] = value;
            ++_pos;
        }
    }

    public int getSize() {
        return _pos;
    }

    public int size() {
        return _pos;
    }

    public float elementAt(int offset) {
        if (offset >= _pos) {
            throw new ArrayIndexOutOfBoundsException(offset);
        }
        return _data[offset];
    }

    // The backing array; it may be longer than size().
    public float[] getRawArray() {
        // The same array the vector writes into, until the next growth replaces it.
        return _data;
    }

    public void removeElementAt(int offset) {
        if (offset < 0 || offset >= _pos) {
            throw new ArrayIndexOutOfBoundsException(offset);
        }
        // Moves the tail down over offset; the last old slot keeps a stale copy beyond the new
        // _pos.
        System.arraycopy(_data, offset+1, _data, offset, _pos-(offset+1));
        _pos--;
    }

    public float setElementAt(float value, int location) {
        if (location >= _pos) {
            throw new ArrayIndexOutOfBoundsException(location);
        }
        float old = _data[location];
        _data[location] = value;
        return old;
    }

    public boolean compare(FloatVector other) {
        int thisSize = getSize();
        if (thisSize != other.getSize()) {
            return false;
        }
        for (int i = 0; i < thisSize; i++) {
            // Uses !=, so two NaN elements make the vectors unequal, while 0.0f and -0.0f count as
            // equal.
            if (elementAt(i) != other.elementAt(i)) return false;
        }
        return true;
    }
}
