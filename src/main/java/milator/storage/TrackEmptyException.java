/*
 * Checked exception holding either given text or another throwable's toString, without keeping
 * that throwable as its cause.
 */
package milator.storage;

public class TrackEmptyException extends Exception
{
    public TrackEmptyException(Throwable t)
    {
        super(t.toString());
    }

    public TrackEmptyException(String message)
    {
        super(message);
    }
}
