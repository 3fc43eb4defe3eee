/*
 * Callback reporting a finished storage operation's code, success flag and message.
 */
package milator.storage;

public interface StorageOpListener
{
    public void operationDone(int operation, boolean succ, String mesg);
}
