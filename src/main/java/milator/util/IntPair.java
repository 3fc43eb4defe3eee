/*
 * Mutable pair of ints held in public fields.
 */
package milator.util;

public class IntPair  {
	public int first;
	public int second;
	public IntPair(int firstValue, int secondValue) {
		first = firstValue;
		second = secondValue;
	}
}
