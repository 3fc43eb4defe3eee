/*
 * Callback that receives an IndexEntry whose bounds have changed.
 */
package ie.quamevia.cs.dsg.hermes.gis.index.spatial;

import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;

public interface EntryBoundsChangeListener {

	public void boundsChanged(IndexEntry e);
}
