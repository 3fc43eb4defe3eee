/*
 * Copies legacy user data into the current storage layout on a worker thread, then reports the
 * outcome to a listener. executeBody runs four steps in order: the track folder, the route import
 * folder, the default POI file, and finally a marker file whose presence makes
 * getOldDataAlreadyCopied true, so later runs do nothing. Each step has its own try block, so a
 * failing step does not stop the later ones, and the marker is written whatever the copy steps
 * returned. Each copy step leaves existing new data alone and logs a skip instead.
 */
package milator.legacysupport;

import java.io.File;
import java.io.IOException;

import milator.pois.PoiDb;
import milator.routeimport.RouteDb;
import milator.storage.MapDb;
import milator.util.Dbg;
import milator.util.FileUtil;

public class CopyOldData implements Runnable
{
  public interface CopyOldDataListener
  {
    public void copyOldDataFinished(boolean err, String errMsg);
  };

  private static String DATA_COPIED_FILENAME = "datamig.txt";

  private CopyOldDataListener _listener;
  private boolean _cancelled;
  private boolean _err;
  private String _errMsg;

  /**
   * Copies the legacy track folder only when the new track directory lists zero entries. If
   * File.list returns null, the length check throws, and executeBody records that as a
   * copyTrackData error.
   */
  private static void copyTrackData() throws IOException
  {
    MapDb mapDb = MapDb.getInstance();
    String legacyDirUrl = mapDb.getLegacyTopTrackDirectory();
    if (FileUtil.exists(legacyDirUrl))
     {
       String newTrackDir = mapDb.getTrackDirectory("", "", true);
       File dest = new File(newTrackDir);
       // Do the copying only if the destination is empty
       String[] containedFiles = dest.list();
       int numFiles = containedFiles.length;
       if (numFiles == 0)
       {
         File src = new File(legacyDirUrl);
         FileUtil.CopyFolder(src, dest);       
       }
       else
         Dbg.println("Skipped copyTrackData: Avoid data overwrite");
     }
    return;
  }

  /**
   * RouteDb decides whether the copy can happen without data loss. After copying, rereadIndices
   * makes RouteDb pick up the imported routes.
   */
  private static void copyRouteData() throws IOException
  {
    RouteDb routedb = RouteDb.getInstance();

    String legacyDirUrl = routedb.getLegacyTopImportDirUrl();
    if (FileUtil.exists(legacyDirUrl))
    {
      boolean canCopy = routedb.canImportFromLegacyWithoutDataLoss();
      if (canCopy)
      {
        String newDir = routedb.getTopImportDirUrl();
        File src = new File(legacyDirUrl);
        File dest = new File(newDir);
        FileUtil.CopyFolder(src, dest);
        routedb.rereadIndices();
      }
      else
        Dbg.println("Skipped copyRouteData: Avoid data overwrite");
    }
    return;
  }

  /**
   * Copies the legacy default POI file only when no file exists yet at the new default location.
   */
  private static void copyDefaultWayPoints() throws IOException
  {
    PoiDb poiDb = PoiDb.getInstance();

    String legacyFileUrl = poiDb.getLegacyDefaultPoiFileUrl();
    if (FileUtil.exists(legacyFileUrl))
     {
       String newUrl = poiDb.getDefaultPoiFileUrl();
       boolean alreadyPresent = FileUtil.exists(newUrl);
       if (!alreadyPresent)  // We don't overwrite existing default POI file
       {
         File src = new File(legacyFileUrl);
         File dest = new File(newUrl);
         FileUtil.CopyFile(src, dest);
       }
       else
         Dbg.println("Skipped copyDefaultWayPoints: Avoid data overwrite");
     }
    return;
  }

  /**
   * Places the marker file in the map base directory, adding a separator if needed, so "base"
   * becomes "base/datamig.txt".
   */
  private static String getDataCopiedFileUrl()
  {
    MapDb mapDb = MapDb.getInstance();

    String dirUrl = mapDb.getBaseDirUrl();
    if (!dirUrl.endsWith("/"))
      dirUrl = dirUrl + "/";
    String retval = dirUrl + DATA_COPIED_FILENAME;
    return retval;
  }

  private void createDoneFile() throws IOException
  {
    FileUtil.writeStringToFile(getDataCopiedFileUrl(), "DONE");
  }

  /**
   * A marker file's existence is the only record that migration already ran; its content is not
   * read.
   */
  public static boolean getOldDataAlreadyCopied()
  {
    String doneFileUrl = getDataCopiedFileUrl();
    boolean alreadyDone = FileUtil.exists(doneFileUrl);
    return alreadyDone;
  }

   
  public CopyOldData(CopyOldDataListener listener)
  {
    _listener = listener;
    _cancelled = false;

    _err = false;
    _errMsg = "";
  }

  private void executeBody()
  {
    boolean alreadyDone = getOldDataAlreadyCopied();
    if (!alreadyDone)
    {
      try { copyTrackData();} catch (Exception ex)
      {
        // The step name goes before the accumulated text, so a track failure E1 followed by a
        // route failure E2 gives "copyRouteDatacopyTrackDataE1E2".
        _err = true; _errMsg = "copyTrackData" + _errMsg + ex.toString();
      }
      try { copyRouteData();} catch (Exception ex)
      {
        _err = true; _errMsg = "copyRouteData" + _errMsg + ex.toString();
      }
      try { copyDefaultWayPoints();} catch (Exception ex)
      {
        _err = true; _errMsg = "copyDefaultWayPoints" + _errMsg + ex.toString();
      }
      try { createDoneFile();} catch (Exception ex)
      {
        _err = true; _errMsg = "createDoneFile" + _errMsg + ex.toString();
      }
    }
  }

  private boolean getCancelled()
  {
    return _cancelled;
  }

  /**
   * When the cancelled flag is set the listener gets nothing; a null listener is also skipped.
   */
  private void issueCallBack()
  {
    if (getCancelled())
      return;
    if (_listener != null)
      _listener.copyOldDataFinished (_err, _errMsg);
  }
  
  /**
   * executeBody catches its own step failures, so the outer catch sees only exceptions from the
   * marker check or the listener callback. It then appends the text and calls the listener again.
   */
  public void execute()
  {
    try
    {
      executeBody();
      issueCallBack();
    }
    catch (Exception ex)
    {
      if (!getCancelled())
      {
        _err = true;
        _errMsg = _errMsg + ex.toString();
        issueCallBack();
      }
    }
  }

  /**
   * Thread entry point; the listener is called on this worker thread, not the caller's.
   */
  public void run()
  {
    execute();
  }
};
