/*
 * Mutable holder for two doubles in public fields.
 */
package milator.util;

public class DoublePair {
	
	public DoublePair(double fir, double sec){
		this.first = fir;
		this.second = sec;
	}
	
	public double first;
	public double second;
}
