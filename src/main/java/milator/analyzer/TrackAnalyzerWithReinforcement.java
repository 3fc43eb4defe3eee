/*
 * Turns a recorded GPS track into an ordered list of feature labels and feeds them to a
 * SegmentAnalyzer. analyzeTrack filters each point against the last reference position, runs an
 * R-tree nearby search for the points it keeps, and passes each search record to a PointAnalyzer.
 * After flushing, mergeIntoSegments hands the labels in order to SegmentAnalyzer.addNewLabel.
 * Search records come from a static ring of reusable AnalyzeRec objects shared by all callers.
 */
package milator.analyzer;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;
import ie.quamevia.cs.dsg.hermes.gis.index.spatial.RTreeSpatialIndex;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import milator.storage.FeatureAttributes;
import milator.storage.FeatureAttributesTable;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.MathUtil;

/**
 * Singleton object to do actual track analysis with reinforcement
 */
public class TrackAnalyzerWithReinforcement 
{
  private static TrackAnalyzerWithReinforcement _singleton = null;
  /**
   * The ring position; getAnalyzeRec hands out slots in turn and wraps after NUM_ANALYZED_RECS.
   */
  private static int currAnalyzedIndex = 0;
  private static int NUM_ANALYZED_RECS = 35;
  private static AnalyzeRec analyzedRecs[] = new AnalyzeRec[NUM_ANALYZED_RECS];
  
  private String _regionName = null;
  
  public void setRegionName(String name)
	{
	  _regionName = name;
	}
  
	public static TrackAnalyzerWithReinforcement getInstance()
  {
    if (_singleton == null)
    {
      _singleton =  new TrackAnalyzerWithReinforcement();
    }
    return _singleton;
  }
  
  /**
   * A null last position never counts as too far; e.g. latitudes 46.0 and 56.0 differ by exactly
   * 10, so the point is too far.
   */
  private boolean getTooFarFromLastPoint(GpsPosition currPos, GpsPosition lastPos)
  {
    if (lastPos != null)
    {
      //check if lat or long of this pos and last pos differ by 10 degrees or more
      double latAbs = MathUtil.abs(lastPos.latitude - currPos.latitude);
      double longAbs = MathUtil.abs(lastPos.longitude - currPos.longitude);
      if ((latAbs >= 10) || (longAbs >= 10))
        return true;
    }
    return false;
  }

  /**
   * Both axes must be within 0.00001 degrees, so a move larger than that on either axis keeps the
   * point.
   */
  private boolean getTooCloseToLastPoint(GpsPosition currPos, GpsPosition lastPos)
  {
    if (lastPos != null)
    {
      //check if lat long of this pos and last pos are within 0.00001 of each other
      double latAbs = MathUtil.abs(lastPos.latitude - currPos.latitude);
      double longAbs = MathUtil.abs(lastPos.longitude - currPos.longitude);
      if ((latAbs <= 0.00001) && (longAbs <= 0.00001))
        return true;
    }
    return false;
  }

  /**
   * The slot is created on first use and cleared by reinit on every call; with 35 slots, the
   * record returned by call n is cleared and returned again by call n+35.
   */
  private static AnalyzeRec getAnalyzeRec()
  {
    AnalyzeRec rec = analyzedRecs[currAnalyzedIndex];
    if (rec == null)
    {
      rec = new AnalyzeRec();
      analyzedRecs[currAnalyzedIndex] = rec;
    }
    currAnalyzedIndex = (currAnalyzedIndex + 1) % NUM_ANALYZED_RECS;
    rec.reinit();
    return rec;
  }
  
  void printRtreeOutput(AnalyzeRec currRec)
  {
  }
  
  /**
   * A point is searched only if it is neither a near duplicate nor 10 or more degrees from the
   * reference; a failed search skips just that point and is reported once at the end.
   */
  public void analyzeTrack(Track trk, RTreeSpatialIndex index, 
                           SegmentAnalyzer analyzer) throws IOException
  {
    PointAnalyzer ptAnal = new PointAnalyzer();
    boolean someErrorOcurred = false;
    
    GpsPosition lastPos = null;
    Enumeration pointsIter = trk.getTrackPointsEnumeration();
    while (pointsIter.hasMoreElements())
    {
      GpsPosition pos = (GpsPosition)pointsIter.nextElement();
      double longi = pos.longitude;
      double lat = pos.latitude;
      boolean tooFarFromLastPoint = false;
      if (lastPos != null)
      {
        tooFarFromLastPoint = getTooFarFromLastPoint(pos, lastPos);
      }
      boolean tooCloseToLastPoint = false;
      if (lastPos != null)
      {
        tooCloseToLastPoint = getTooCloseToLastPoint(pos, lastPos);
      }
      // Any point that is not a near duplicate becomes the reference, so one far fix cannot
      // stall the rest of the track.
      if (!tooCloseToLastPoint)
        lastPos = pos;
      if (!tooCloseToLastPoint && !tooFarFromLastPoint)
      {
        boolean errorOcurred = false;
       
        AnalyzeRec currRec = getAnalyzeRec();
        try {
        // The point is built with longitude as x and latitude as y; the search fills the record's
        // nearest-entry and distance arrays and returns the count found.
        currRec.totalFound = index.searchNearby(new Point(longi, lat), 
                                                    currRec.output_nearest, 
                                                    currRec.distances);
        }
        catch (Exception e) {
          someErrorOcurred = true;
          errorOcurred = true;
        }
  
        if (!errorOcurred)
        {
          currRec.pos = pos;
          ptAnal.addNewRtreeLookup(currRec);
        }
      }
    } //for all track points in track
    ptAnal.flush();
    Vector labelV = ptAnal.getLabels();
    analyzer.getFeatureAttributesTable();
    
    mergeIntoSegments(labelV, analyzer);
    // The label vector is emptied once merged, so it holds nothing from this track afterwards.
    labelV.removeAllElements();
    if (someErrorOcurred)
    {
      DbgPrint.println("Error ocurred during rtree lookup.");
    }
  }
  
  /**
   * A label with no feature is printed under id -2, the id addNewLabel uses for off-trail points,
   * with segment -2.
   */
  void printLabels(Vector labelV, FeatureAttributesTable table)
  {
    System.out.println("LABELSTART");
    Enumeration labelI = labelV.elements();
    while (labelI.hasMoreElements())
    {
      IndexEntry indexEntry = ((FidLabel)labelI.nextElement())._fid;
      int id;
      if (indexEntry == null)
        id = -2;
      else
        id = indexEntry.id;
      FeatureAttributes attr = table.getFeatureAttributes(id);
      System.out.println(attr.getName() + "seg: " +
          ((indexEntry != null)?indexEntry.getSegmentNumber():-2));
    }
    System.out.println("LABELEND");
  }
  
  /**
   * Labels must be fed in track order: addNewLabel measures distance, time and altitude against
   * the previous label, and the first label gets null, so it adds zero for all three.
   */
  void mergeIntoSegments(Vector labelV, SegmentAnalyzer analyzer) throws IOException
  {
    
    Enumeration labelI = labelV.elements();
    FidLabel lastLabel = null;
    while (labelI.hasMoreElements())
    {
      FidLabel label = (FidLabel)labelI.nextElement();
      analyzer.addNewLabel(label, lastLabel);
      lastLabel = label;
    }
  }
}
