/*
 * Reverses a Vector in place by swapping pairs from both ends inward; an empty or single-element
 * vector is left untouched.
 */
package milator.util;

import java.util.Vector;

public class CollectionUtil {

	public static void reverse(Vector vec){
		int start = 0;
		int end = vec.size() - 1;
		while(start < end){
			Object st =vec.elementAt(start);
			Object end_obj =vec.elementAt(end);
			vec.setElementAt(end_obj, start);
			vec.setElementAt(st, end);
			start++;
			end--;

		}
	}
}
