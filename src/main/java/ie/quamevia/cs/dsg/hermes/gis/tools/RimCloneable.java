package ie.quamevia.cs.dsg.hermes.gis.tools;

/**
 * Copy contract whose implementations report failure through RimCloneNotSupportedException.
 */
public interface RimCloneable
{
    Object rimclone() throws RimCloneNotSupportedException;
}
