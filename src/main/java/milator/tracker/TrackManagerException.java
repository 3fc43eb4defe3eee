/*
 * Checked exception for tracking start failures; a wrapped cause keeps only its toString text.
 */
package milator.tracker;

public class TrackManagerException extends Exception
{
    public TrackManagerException(Throwable t) 
    {
    	super(t.toString());
    }

    public TrackManagerException(String message) 
    {
    	super(message);
    }
}
