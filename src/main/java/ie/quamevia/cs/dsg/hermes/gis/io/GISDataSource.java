package ie.quamevia.cs.dsg.hermes.gis.io;

/**
 * Marker for every source of GIS data.
 */
public interface GISDataSource
{
}
