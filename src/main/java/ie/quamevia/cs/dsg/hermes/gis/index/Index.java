package ie.quamevia.cs.dsg.hermes.gis.index;

import ie.quamevia.cs.dsg.hermes.gis.tools.benchmark.IOAccounting;

import java.io.IOException;

/**
 * This interface shall be implemented by all custom index structures used within MobileGIS project.
 *
 */
public interface Index extends IOAccounting {
	
	/**
	 * Closes the index and frees resources used.
	 */
	public void close() throws IOException;
	
	/**
	 * Reports whether the index holds no entries; implementations decide what counts as an entry.
	 */
	public boolean isEmpty();
}
