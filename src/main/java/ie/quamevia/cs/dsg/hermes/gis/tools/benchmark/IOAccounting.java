/*
 * Read-only access to running byte totals, kept as int.
 */
package ie.quamevia.cs.dsg.hermes.gis.tools.benchmark;

/**
 * Counts of bytes moved to and from storage.
 */
public interface IOAccounting {

    public int getBytesWritten();

    public int getBytesRead();
}
