/*
 * Contract for work that can be stopped through a single cancel call.
 */
package milator.util;

public interface Cancellable { 
	public void cancel();
}
