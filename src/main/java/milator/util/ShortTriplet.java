/*
 * Mutable holder of three shorts, set by the constructor and open through public fields.
 */
package milator.util;

/**
 * Class which encapsulates 3 different shorts
 * 
 * 
 */
public class ShortTriplet {
	public short _first;
	public short _second;
	public short _third;

	public ShortTriplet(short first, short second, short third) {
		_first = first;
		_second = second;
		_third = third;
	}
}
