/*
 * Mutable holder of three object references in public fields; the constructor stores them
 * unchecked.
 */
package milator.util;

/**
 * Class which encapsulates 3 different objects.
 * 
 * 
 */
public class Triplet {
	public Triplet(Object fir, Object sec, Object thi) {
		this.first = fir;
		this.second = sec;
		this.third = thi;
	}

	public Object first;
	public Object second;
	public Object third;
}
