package milator.util;

/**
 * Rolling average class. Call "reinit to start at the initial value."
 *
 *
 */
public class Rolling {

	/**
	 * Circular buffer holding the last size samples, with total kept as their running sum so the
	 * average costs O(1).
	 */
	private double[] samples; //rolling average samples
	private int size; // rolling average size
	private double total = 0;//sum of samples for average
	private int index = 0; //slot for the next sample
	private double _initValue;

	public Rolling(int size) {
		this(size, 0.0);
	}

	/*
	 * Allows the caller to force the initial value to be something other than 0.0.
	 */
	public Rolling(int size, double value) {
		_initValue = value;
		this.size = size;
		this.index = 0;
		total = size * value;

		samples = new double[size];
		for (int i = 0; i < size; i++)
			samples[i] = _initValue;
	}

	//called to reset rolling average to the initial value 
	public void reinit() {
		index = 0;
		total = size * _initValue;
		for (int i = 0; i < size; i++)
			samples[i] = _initValue;
	}

	public void add(double x) {
		// Subtracts the oldest sample before overwriting it, which keeps total equal to the sum of
		// samples.
		total -= samples[index];
		samples[index] = x;
		total += x;
		if (++index == size) {
			index = 0; // cheaper than modulus
		}
	}

	/**
	 * A size of 0 divides by zero here and also fails in add.
	 */
	public double getAverage() {
		return total / size;
	}
}
