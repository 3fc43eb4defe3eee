/*
 * Checked exception for lock timeouts; the Throwable constructor keeps only that throwable's
 * message, not the throwable itself as cause.
 */
package ie.quamevia.cs.dsg.hermes.gis.asynch;

public class LockTimeoutException extends Exception {
 
    public LockTimeoutException(String message) {
        super(message);
    }
    
    public LockTimeoutException(Throwable t) {
        super(t.getMessage());
    }
    
}
