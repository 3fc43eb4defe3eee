package milator.analyzer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import milator.storage.FeatureAttributes;
import milator.storage.FeatureAttributesTable;
import milator.util.IntEnumeration;
import milator.util.IntHashtable;
import milator.util.VersionChangeException;

public class SegmentAnalyzer 
{
  /**
   * Identifies the run file format; the reader compares against this same constant, so a mismatch
   * is never detected from file contents.
   */
  private static final int RUN_FILE_VERSION = -10;
  /**
   * Shared scratch entry for points off any known trail; it is reset before each use and copied
   * into the table under id -2, so it must not be held across calls.
   */
  static TrailAnalysisEntry unknowntrailinfo = new TrailAnalysisEntry();
  
  /**
   * Number of trails tracked at once; unserialize overwrites it with the stored value.
   */
  private short SEG_WIN_SIZE = 3;
  FeatureAttributesTable featureTable;
  private TrailBitMapEntry[] _bitmapwindow; //array of trails on which we are currently maintaining state.
                                            //If this array is full and a point is found for a trail which is not
                                            //yet in the window, a complete trail is replaced, or else the trail
                                            //with the least distance travelled.
                                            
  public IntHashtable finalTrackAnalysis; //finalTrackAnalysis is the final result. It contains
                                          //an entry for every feature, which holds information about
                                          //analyzed runs on that feature
       
  private DataOutputStream _runFile; 
  
  /**
   * Leaves every field null, so unserialize or the table setter must run before any analysis call.
   */
  public SegmentAnalyzer()
  {
    featureTable = null;
    _bitmapwindow = null;
    finalTrackAnalysis = null;
    _runFile = null;
  }
  
  /**
   * Sets up an empty window of SEG_WIN_SIZE slots and an empty result table.
   */
  public SegmentAnalyzer(FeatureAttributesTable ft)
  {
    featureTable = ft;
    _bitmapwindow = new TrailBitMapEntry[SEG_WIN_SIZE];
    finalTrackAnalysis = new IntHashtable();
    _runFile = null;
  }
  
  public void setFeatureAttributesTable(FeatureAttributesTable ft)
  {
    featureTable = ft;
  }
  
  public FeatureAttributesTable getFeatureAttributesTable()
  {
    return featureTable;
  }
  
  /**
   * A null stream makes flushes print run summaries to standard output instead of writing
   * RunParts.
   */
  public void setRunFile(DataOutputStream dos)
  {
    _runFile = dos;
  }
  
  /**
   * Layout: window size, slot count, then a null flag and body per slot, then entry count and for
   * each id its array with a null flag per element. unserialize reads fields in exactly this
   * order.
   */
  public void serialize(DataOutputStream dos) throws IOException
  {
    dos.writeShort(SEG_WIN_SIZE);
    int windowslen = _bitmapwindow.length;
    dos.writeInt(windowslen);
    for (int ii=0; ii<windowslen; ii++)
    {
      TrailBitMapEntry trailbitmap = (TrailBitMapEntry)_bitmapwindow[ii];
      dos.writeBoolean(trailbitmap == null);
      if (trailbitmap != null)
      {
        trailbitmap.serialize(dos);
      }
    }
    int tablesize = finalTrackAnalysis.size();
    dos.writeInt(tablesize);
    IntEnumeration fidI = finalTrackAnalysis.keys();
    while(fidI.hasMoreElements())
    {
      int id = fidI.nextElement();
      dos.writeInt(id);
      TrailAnalysisEntry[] entries = (TrailAnalysisEntry[])finalTrackAnalysis.get(id);
      int len = entries.length;
      dos.writeInt(len);
      for (int jj=0; jj<len; jj++)
      {
        TrailAnalysisEntry entry = entries[jj];
        dos.writeBoolean(entry == null);
        if (entry != null)
        {
          entry.serialize(dos);
        }
      }
    }
  }
  
  /**
   * Rebuilds the window and replaces the result table; the window length comes from the stream,
   * not from SEG_WIN_SIZE.
   */
  public void unserialize(DataInputStream dis) throws IOException
  {
    SEG_WIN_SIZE = dis.readShort();
    int windowslen = dis.readInt();
    _bitmapwindow = new TrailBitMapEntry[windowslen];
    for (int ii=0;ii<windowslen; ii++)
    {
      boolean isnull = dis.readBoolean();
      if (isnull)
      {
        _bitmapwindow[ii] = null;
      }
      else
      {
        TrailBitMapEntry trailbitmap = new TrailBitMapEntry();
        trailbitmap.unserialize(dis);
        _bitmapwindow[ii] = trailbitmap;
      }
    }
    finalTrackAnalysis = new IntHashtable();
    int tablesize = dis.readInt(); 
    for (int jj=0; jj < tablesize; jj++)
    {
      int id  = dis.readInt();
      int len = dis.readInt();
      TrailAnalysisEntry[] entries = new TrailAnalysisEntry[len];
      
      for (int kk=0; kk<len; kk++)
      {
        boolean isnull = dis.readBoolean();
        if (isnull)
        {
          entries[kk] = null;
        }
        else {
          TrailAnalysisEntry entry = new TrailAnalysisEntry();
          entry.unserialize(dis);
          entries[kk] = entry;
        }
      }
      finalTrackAnalysis.put(id, entries);
    }
  }
  /**
   * Folds every tracked trail into the results and empties the window, complete or not.
   */
  public void purgeAll()
  {
    for (int i=0; i<_bitmapwindow.length; i++)
    {
      if (_bitmapwindow[i] != null)
      {
        _bitmapwindow[i].purge(this);
        _bitmapwindow[i] = null;
      }
    }
  }
  
  /**
   * Only trails reported complete are folded in; partial ones keep their slot.
   */
  void purgeComplete()
  {
    for (int i=0; i<_bitmapwindow.length; i++)
    {
      if (_bitmapwindow[i] != null) 
      {
        if (_bitmapwindow[i].isComplete(featureTable, false))
        {
          //this trail is done and dusted.
          _bitmapwindow[i].purge(this);
          _bitmapwindow[i] = null;
        }
      }
    }
  }
  
  /**
   * Routes one labelled point into the window, using the previous label for distance, time and
   * climb. Steps over 100 in distance or altitude are treated as GPS jumps and zeroed.
   */
  void addNewLabel(FidLabel label, FidLabel lastLabel) throws IOException
  {
    double distance = 0;
    long time = 0;
    float altitude = 0;
    if (lastLabel != null)
    {
      distance = label._pos.getDistanceFromPosition(lastLabel._pos);
      if (distance > 100) //sanity check
      {
        distance = 0;
      }
      time = Math.abs(label._pos._timeOffset - lastLabel._pos._timeOffset);
      altitude = label._pos._altitude - lastLabel._pos._altitude;
      if (Math.abs(altitude) >= 100)
      {
        altitude = 0;
      }
    }
    // Distance was clamped to 0 above, so only a missing fid reaches this branch in practice; such
    // points go to the partial entry of id -2.
    if ( (label._fid == null) || ( distance >= 100) ) //either not featureId or point not on trail
    {
      unknowntrailinfo.reinit();
      unknowntrailinfo.distance += distance;
      unknowntrailinfo.altitude += altitude;
      unknowntrailinfo.avg_speed = label._pos._speed;
      unknowntrailinfo.num = 1;
      unknowntrailinfo.max_speed = label._pos._speed;
      unknowntrailinfo.totaltime = time;
      addPartialFeatureEntry(-2, unknowntrailinfo);
    }
    else {
      //find out the trailbitmap this point is supposed to be added to.
      
      //check if we already have the trailbitmap for this point's trail
      for (int i=0; i<_bitmapwindow.length; i++)
      {
        TrailBitMapEntry trailbitmap = _bitmapwindow[i];
        if ((trailbitmap != null) && (trailbitmap.id == label._fid.id))
        {
          // Only a lift already in the window can end a run here; a lift seen for the first time
          // is simply added.
          if (label._fid.isLift())
          {
            //The fid we currently see is a lift. But if the point
            //is near the end of the lift, then this may just as well be
            //the beginning of a ride to the lift. So we will have to mark
            //the lift as "done" and purge it from the trail bit map.
            FeatureAttributes attr = featureTable.getFeatureAttributes(label._fid.id);
            double length = attr.getLength();
            // Example: on a lift of length 1000, at least 800 covered and the point within 200 of
            // the lift end ends the run.
            if (_bitmapwindow[i]._trailinfo.distance >= 0.8 * length)
            {
              //this is as good as having traversed the whole length of the trail
              float endLat = label._fid.getEndLat();
              float endLon = label._fid.getEndLon();
              double distFromLiftEnd = label._pos.getDistanceFromPosition(endLat, endLon);
              if (distFromLiftEnd <= 0.2 * length)
              {
                //close to the end of a lift. So we should call this run completed.
                flushRun(label._fid.id);
                // The point that ended the run is not added to any trail.
                return;
              }
            }
          }
          boolean candidateForDistanceComputation = true;
          // A repeat of the same fid as the previous point is not counted toward distance.
          if ( (lastLabel != null) && (lastLabel._fid != null) && 
               (lastLabel._fid.id == label._fid.id))
          {
            //If the same fid was at the last point, then this would not be a candidate 
            //for distance computation.
            candidateForDistanceComputation = false;
          }
          _bitmapwindow[i].addFidLabel(label, this, distance, time, candidateForDistanceComputation,
              altitude);
          return;
        }
      }
      //We reach here if no existing trailbitmap was found.
    
      FeatureAttributes ftattr = featureTable.getFeatureAttributes(label._fid.id);
      // Points on fids missing from the feature table are dropped.
      if (ftattr != null) //we do have knowledge about this feature id.
      {
        //check if empty slot in window
        for (int j=0; j<_bitmapwindow.length; j++)
        {
          if (_bitmapwindow[j] == null)
          {
            _bitmapwindow[j] = new TrailBitMapEntry(label._fid.id, ftattr.getNumSegments());
            _bitmapwindow[j].addFidLabel(label, this, distance, time, false, altitude);
            return;
          }
        }
        //We dont have an empty slot. So first see if any of the trails of the current window
        //are already complete enough to be analyzed. If so then remove them, and add the
        //given entry in their place.
        for (int k=0; k<_bitmapwindow.length; k++)
        {
          if (_bitmapwindow[k].isComplete(featureTable, true))
          {
            _bitmapwindow[k].purge(this);
            _bitmapwindow[k] = new TrailBitMapEntry(label._fid.id, ftattr.getNumSegments());
            _bitmapwindow[k].addFidLabel(label, this, distance, time, false, altitude);
            return;
          }
        }
        //None of the existing slots are eligible. So pick one which has travelled the least.
        int mintrailindex = -1;
        double current_min_distance = Double.MAX_VALUE;
        for (int l=0; l<_bitmapwindow.length; l++)
        {
          if (_bitmapwindow[l]._trailinfo.distance < current_min_distance)
          {
            mintrailindex = l;
            current_min_distance =  _bitmapwindow[l]._trailinfo.distance;
          }
        }
        if (mintrailindex >= 0)
        {
          //we have found the trailbitmap with the least distance travelled. Purge it.
          _bitmapwindow[mintrailindex].purge(this);
          _bitmapwindow[mintrailindex] = new TrailBitMapEntry(label._fid.id, ftattr.getNumSegments());
          _bitmapwindow[mintrailindex].addFidLabel(label, this, distance, time, false, altitude);
        }
      }//if known feature attributes
    }//feature id has been found.
  }//addlabel
 
  /**
   * Each id maps to two entries: index 0 collects full traversals, index 1 partial ones.
   */
  void addFeatureEntry(int id, TrailAnalysisEntry featureinfo, boolean isFull)
  {
    if (! finalTrackAnalysis.containsKey(id))
    {
      //we have no entry yet. add it.
      TrailAnalysisEntry[] anEntry = {  new TrailAnalysisEntry(),
                                        new TrailAnalysisEntry() };
      finalTrackAnalysis.put(id, anEntry);
    }
    TrailAnalysisEntry[] thisEntry = (TrailAnalysisEntry[])finalTrackAnalysis.get(id);
      
    TrailAnalysisEntry entry;
    if (isFull)
    {
      entry = thisEntry[0];
    }
    else {
      entry = thisEntry[1];
    }
    entry.distance += featureinfo.distance;
    entry.altitude += featureinfo.altitude;
    entry.totaltime += featureinfo.totaltime;
    // Running mean of per-run average speeds, each run weighted equally. Example: mean 10 over 2
    // runs plus 16 gives (20+16)/3 = 12.
    entry.avg_speed = (entry.avg_speed * entry.num + featureinfo.avg_speed)/(entry.num+1);
    if (entry.max_speed < featureinfo.max_speed)
      entry.max_speed = featureinfo.max_speed;
    entry.num += 1;
  }
  
  void addFullFeatureEntry(int id, TrailAnalysisEntry featureinfo)
  {
    addFeatureEntry(id, featureinfo, true);
  }
  
  void addPartialFeatureEntry(int id, TrailAnalysisEntry featureinfo)
  {
    addFeatureEntry(id, featureinfo, false);
  }
  
  public IntHashtable getFinalTrackAnalysis()
  {
    return finalTrackAnalysis;
  }
  
  public void printAnalyzedTable()
  {
    IntEnumeration fidI = finalTrackAnalysis.keys();
    while(fidI.hasMoreElements())
    {
      int id = fidI.nextElement();
      FeatureAttributes attr = featureTable.getFeatureAttributes(id);
      System.out.println("FEATURE: " + attr.getName() + " Length=" + attr.getLength());
      TrailAnalysisEntry[] entry = (TrailAnalysisEntry[])finalTrackAnalysis.get(id);
      TrailAnalysisEntry full = entry[0];
      System.out.println("Full:"+full.toString());
      TrailAnalysisEntry partial = entry[1];
      System.out.println("Partial:"+partial.toString());
    }
  }
  
  /**
   * Ends the run at lift currLiftId: folds in trails other than lifts and this lift, emits every
   * trail other than a lift, then the lift itself, then clears the results.
   */
  private void flushRun(int currLiftId) throws IOException
  {
    //attempt to purge all.
    int windowslen = _bitmapwindow.length;
    for (int ii=0; ii<windowslen; ii++)
    {
      TrailBitMapEntry trailbitmap = (TrailBitMapEntry)_bitmapwindow[ii];
      if (trailbitmap != null)
      {
        // The slot is emptied even for lifts that are not folded in, so their progress is
        // discarded.
        _bitmapwindow[ii] = null;
        //stash finished trails into the list of finished trails.
        int id = trailbitmap.id;
        FeatureAttributes attr = featureTable.getFeatureAttributes(id);
        if ((! attr.isLift()) || (id == currLiftId))
        {
          trailbitmap.purge(this);
        }
      }
    }
    IntEnumeration fidI = finalTrackAnalysis.keys();
    while(fidI.hasMoreElements())
    {
      int id = fidI.nextElement();
      if (id != currLiftId)
      {
        FeatureAttributes attr = featureTable.getFeatureAttributes(id);
        // The id check is always false here, because currLiftId was excluded just above.
        if ((! attr.isLift()) || (id == currLiftId))
        {
          if (_runFile != null)
          {
            serializeRunToFile(_runFile, id);
          }
          else
          {
            //print out the trails being traversed.
            printTraversedId("", attr, id);
          }
        }
      }
    }
    if (_runFile != null)
    {
      serializeRunToFile(_runFile, currLiftId);
    }
    else
    {
      //print out the trails being traversed.
      FeatureAttributes attr = featureTable.getFeatureAttributes(currLiftId);
      printTraversedId("Punctuating lift", attr, currLiftId);
    }
    // Results cover one run only; what was emitted is gone after this.
    finalTrackAnalysis.clear();
  }
  
  /**
   * Like flushRun but with no ending lift: lifts are dropped and not emitted.
   */
  public void flushCurrentRun() throws IOException
  {
    //attempt to purge all.
    int windowslen = _bitmapwindow.length;
    for (int ii=0; ii<windowslen; ii++)
    {
      TrailBitMapEntry trailbitmap = (TrailBitMapEntry)_bitmapwindow[ii];
      if (trailbitmap != null)
      {
        _bitmapwindow[ii] = null;
        //stash finished trails into the list of finished trails.
        int id = trailbitmap.id;
        FeatureAttributes attr = featureTable.getFeatureAttributes(id);
        if (!attr.isLift())
        {
          trailbitmap.purge(this);
        }
      }
    }
    IntEnumeration fidI = finalTrackAnalysis.keys();
    while(fidI.hasMoreElements())
    {
      int id = fidI.nextElement();
      FeatureAttributes attr = featureTable.getFeatureAttributes(id);
      if (!attr.isLift())
      {
        if (_runFile != null)
        {
          serializeRunToFile(_runFile, id);
        }
        else
        {
          //print out the trails being traversed.
          printTraversedId("", attr, id);
        }
      }
    }
    finalTrackAnalysis.clear();
  }

  /**
   * Prints one line per id, with full and partial counts.
   */
  private void printTraversedId(String prefix, FeatureAttributes attr, int id)
  {
    System.out.print(prefix +  " " + attr.getName());
    TrailAnalysisEntry[] entries = (TrailAnalysisEntry[])finalTrackAnalysis.get(id);
    int len = entries.length;
    for (int jj=0; jj<len; jj++)
    {
      TrailAnalysisEntry entry = entries[jj];
      if (entry != null)
      {
        if (jj == 0)
        {
          System.out.print(" Full " + entry.num +
              " dist = " + entry.distance);

        }
        else if (jj == 1)
        {
          System.out.print(" Partial " + entry.num +
              " dist = " + entry.distance);
          System.out.print(" Partial " + entry.num);

        }
      }
    }
    System.out.println("");
  }
  
  /**
   * Writes one RunPart per non-null entry, so an id may produce two records.
   */
  private void serializeRunToFile(DataOutputStream dos, int id)
    throws IOException
  {
    RunPart rp = new RunPart();
    TrailAnalysisEntry[] entries = (TrailAnalysisEntry[])finalTrackAnalysis.get(id);
    int len = entries.length;
    for (int jj=0; jj<len; jj++)
    {
      TrailAnalysisEntry entry = entries[jj];
      if (entry != null)
      {
        rp.reinit(id, entry);
        rp.serialize(dos);
      }
    }
  }
  
  /**
   * Reads RunParts until end of stream; a clean EOF ends the list, any other failure becomes an
   * IOException.
   */
  public static Vector unserializeRunFromFile(DataInputStream dis) 
             throws IOException, VersionChangeException
  {
    // The version is not read from the stream, so this check never throws.
    int version = RUN_FILE_VERSION;
    if (version != RUN_FILE_VERSION)
    {
      throw new VersionChangeException("Run file version mismatch.");
    }
    Vector vec = new Vector();
    try {
      while (true)
      {
        RunPart rp = new RunPart();
        rp.unserialize(dis);
        vec.addElement(rp);
      }
    }
    catch (EOFException e)
    {
      return vec;
    }
    catch (Exception ex)
    {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Every id must exist in the table, or the lookup result is dereferenced as null.
   */
  public static void printRun(Vector vec, FeatureAttributesTable table)
  {
    Enumeration selIter = vec.elements();
    while(selIter.hasMoreElements())
    {
      RunPart rp = (RunPart)selIter.nextElement();
      int id = rp.getId();
      TrailAnalysisEntry entry = rp.getTrailAnalysisEntry();
      FeatureAttributes ftattr = table.getFeatureAttributes(id);
      String liftStr = "";
      if (ftattr.isLift())
        liftStr = "LIFT ";
      System.out.println(liftStr + ftattr.getName() + " id = " + id + 
                         ": " + entry.toString());
    }
  }

}
