package milator.util;

/**
 * Class that encapsulates two objects.
 */
public class Pair {
	/**
	 * Plain holder with public mutable fields and no equality semantics.
	 */
	public Pair(Object fir, Object sec) {
		this.first = fir;
		this.second = sec;
	}

	public Object first;
	public Object second;
}
