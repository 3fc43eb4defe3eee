package ie.quamevia.cs.dsg.hermes.gis.tools;

/**
 * Checked exception for failed rimclone calls; a cause is kept only as its toString text.
 */
public class RimCloneNotSupportedException extends Exception
{

    public RimCloneNotSupportedException(String message)
    {
        super(message);
    }

    public RimCloneNotSupportedException(Throwable t)
    {
        super(t.toString());
    }
}
