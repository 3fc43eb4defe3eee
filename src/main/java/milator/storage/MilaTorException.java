/*
 * Checked exception holding either given text or another throwable's toString, without keeping
 * that throwable as its cause.
 */
package milator.storage;

public class MilaTorException extends Exception
{
    public MilaTorException(Throwable t)
    {
        super(t.toString());
    }

    public MilaTorException(String message)
    {
        super(message);
    }
}
