package ie.quamevia.cs.dsg.hermes.gis.tools;

/**
 * Static helpers for slicing a byte buffer, searching an object array by equality and reversing a
 * flat array of coordinate pairs in place.
 */
public class ArrayUtils
{
	public static Object growArray(Object array, int newLength) {
		return array;
	}

    public static byte[] trim(byte[] buffer, int off, int len)
    {
        if(off < 0 || len < 0 || off > buffer.length)
            throw new IndexOutOfBoundsException("max=" + buffer.length + " off=" + off + " len=" + len);
        byte b[];
        // A slice covering the whole buffer returns the same array rather than a copy.
        if(off == 0 && len == buffer.length)
        {
            b = buffer;
        } else
        {
            b = new byte[len];
            // Only the bytes that exist past off are copied, so buffer length 4 with off 2 and len
            // 5 yields 5 bytes whose last 3 are zero.
            System.arraycopy(buffer, off, b, 0, Math.min(len, buffer.length - off));
        }
        return b;
    }

    public static boolean contains(Object array[], Object test) {
        for(int i = 0; i < array.length; i++) {
            // equals is called on test, so test must be non-null while null elements in the array
            // are fine.
            if(test.equals(array[i]))
                return true;
        }

        return false;
    }

    public static float[] reverseArray(float points[]) {
    	float temp = 0;
    	
    	// Reverses the order of (x, y) pairs while keeping each pair's own order, so {1,2,3,4,5,6}
    	// becomes {5,6,3,4,1,2} in the same array.
    	for(int i = 0, j = points.length - 2; i < j; i += 2, j -= 2) {
    		temp = points[i];
    		points[i] = points[j];
    		points[j] = temp;
    		temp = points[i+1];
    		points[i+1] = points[j+1];
    		points[j+1] = temp;
    	}
    	
		return points;
    }
}
