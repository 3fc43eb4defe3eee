/*
 * Callback for track export: reports the final result with its tracks, and progress text along the
 * way.
 */
package milator.storage;

import java.util.Vector;

public interface TrackExporterListener
{
    public void allTracksExported(boolean succ, String message, Vector tracks);
    public void progressMessage(String message) ;
}
