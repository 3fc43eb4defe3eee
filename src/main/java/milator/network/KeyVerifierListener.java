/*
 * Receives the outcome of a key check: whether access is allowed, and a message.
 */
package milator.network;

public interface KeyVerifierListener {
   public void keyVerified(boolean allowAccess, String errorMesg);
}
