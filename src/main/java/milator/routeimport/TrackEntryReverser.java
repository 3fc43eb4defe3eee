/*
 * Builds a reversed copy of a stored track. Segments are taken in reverse order, and each
 * segment's points are reversed and retimed. On-route and along-route points of interest are
 * reversed, with their point indices remapped, before the new entry is committed.
 */
package milator.routeimport;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import milator.pois.PoiCollection;
import milator.storage.TrackStore;
import milator.storage.TrackStoreException;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.CollectionUtil;
import milator.util.IntVector;

public class TrackEntryReverser
{
    boolean _errFlag = false;
    String _errStr = "";

    public TrackEntryReverser()
    {

    }

    public TrackStore.TrackEntry reverseOneTrackEntry(TrackStore.TrackEntry tentry)
        throws RouteDb.RouteDbException, TrackStoreException, IOException
    {
        RouteDb routedb = RouteDb.getInstance();
        String name = "Reversed - " + tentry.getName();
        TrackStore.TrackEntry reversedTrackEntry = routedb.startTempTrack(name, true);
        Vector trksegV = tentry.getTrackSegmentEntries();
        CollectionUtil.reverse(trksegV);
        Enumeration trksegI = trksegV.elements();
        int numPoints = 0;
        // Segments are retimed from the current clock, not from their recorded times. After each
        // save, startTime advances by the last point's time offset in seconds times 1000, so a
        // segment ending at offset 90 starts the next one 90000 ms later.
        long startTime = System.currentTimeMillis();
        while (trksegI.hasMoreElements())
        {
            TrackStore.TrackStoreEntry segment = (TrackStore.TrackStoreEntry)trksegI.nextElement();
            Track loadedSegment = segment.loadTrack();
            int numPointsInThisSegment = loadedSegment.getPositionCount();
            // Empty segments are neither saved nor counted in numPoints.
            if (numPointsInThisSegment > 0)
            {
                loadedSegment.reverse();
                loadedSegment.setStartTime(startTime);
                numPoints += numPointsInThisSegment;
                if (!trksegI.hasMoreElements())
                {
                }
                routedb.saveTempTrack(reversedTrackEntry, loadedSegment);
                GpsPosition lastEle = loadedSegment.getEndPosition();
                if (lastEle == null)
                {
                }
                else
                {
                    int lastOffset = lastEle.getTimeOffset();
                    startTime += (lastOffset * 1000);
                }
            }
        }
        PoiCollection onRoutePois = null;
        IntVector poiIndicesInLatLon = null;
        int atzoom = 17;
        if (tentry.hasOnRoutePois())
        {
            onRoutePois = tentry.loadOnRoutePois(atzoom);
            onRoutePois.reverse();
            poiIndicesInLatLon = tentry.loadOnRoutePoisIndex();
            int sz = poiIndicesInLatLon.getSize();
            for (int i = 0; i < sz; i++)
            {
                int indexInLatLon = poiIndicesInLatLon.elementAt(i);
                // Mirrors an index in the reversed point list: with 10 points, index 2 becomes 7
                // and index 9 becomes 0. The list is then reversed so the indices follow the order
                // of the reversed POIs.
                int newIndexInLatLon = (numPoints - 1) - indexInLatLon;
                poiIndicesInLatLon.replace(newIndexInLatLon, i);
            }
            poiIndicesInLatLon.reverse();
        }
        PoiCollection alongRoutePois = null;
        if (tentry.hasAlongRoutePois())
        {
            alongRoutePois = tentry.loadAlongRoutePois(atzoom);
            alongRoutePois.reverse();
        }
        routedb.commitTempTrack(reversedTrackEntry, poiIndicesInLatLon, onRoutePois, alongRoutePois);
        return reversedTrackEntry;
    }
}
