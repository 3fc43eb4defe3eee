/*
 * Callback delivering a loaded EdgeUniqueTrack together with a success flag and message.
 */
package milator.storage;

import milator.tracker.EdgeUniqueTrack;

public interface UniqueTrackLoaderListener
{
    public void  allUniqueTracksLoaded(EdgeUniqueTrack uniqueTrack, boolean succ, String mesg) ;
}
