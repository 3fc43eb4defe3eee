package ie.quamevia.cs.dsg.hermes.gis.tools;

/**
 * Contract for tools that report a display name and a description.
 */
public interface Algorithm
{
    public abstract String getName();

    public abstract String getDescription();
}
