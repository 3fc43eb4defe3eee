package milator.analyzer;

/**
 * Print utility - if a debugging print has to be added
 * this is the only place you need to change. DBG_SEG
 * is a flag
 *
 */
public class DbgPrint {
	/**
	 * A compile-time constant, so calls do nothing while it is false.
	 */
	public static final boolean DBG_SEG = false;
	
	public static final void println(String str) {
		if (DBG_SEG == true) {
			System.out.println(str);
		}
	}
	
	public static final void print(String str) {
		if (DBG_SEG == true) {
			System.out.print(str);
		}
	}
}
