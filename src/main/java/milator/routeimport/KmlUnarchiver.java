/*
 * Unpacks a KMZ archive into a given directory on the calling thread and reports the path of its
 * first ".kml" entry to a KmlUnarchiveListener. execute creates the directory and runs a
 * FileUnzipper synchronously. The unzipper reports entries through unzippingEntry and the outcome
 * through unzippingFinished, and after that an empty KML path counts as an error. After a cancel,
 * no result is reported.
 */
package milator.routeimport;

import milator.network.FileUnzipper;
import milator.network.FileUnzipperWatcher;
import milator.util.Cancellable;
import milator.util.FileUtil;

public class KmlUnarchiver implements Cancellable,Runnable,FileUnzipperWatcher {
  private KmlUnarchiveListener _listener;
  private String _unarchiveDirUrl;
  private String _kmzFileUrl;
  private boolean _err;
  private String _errMsg;

  // -------------------- Cancellable interface stuff here -----------------
  private boolean _cancelled;
  public boolean getCancelled() { return _cancelled; }
  /**
   * Before executeBody creates the unzipper only the flag is set; after that the cancel is
   * forwarded.
   */
  public void cancel() {
    _cancelled = true;
    try {
      if (_fuz  != null) _fuz.cancel();
    } catch (Exception ex) { ; }
  }
  // -------------------- Cancellable interface stuff ends -----------------

  // -------------------- FileUnzipperWatcher interface stuff here -----------
  private String _kmlFileUrl;
  private FileUnzipper _fuz;
  public void unzippingEntry(String entryName) {
    // see if we need to construct the kmlfileurl
    if (_kmlFileUrl.equals("") && entryName != null) {
      if (entryName.endsWith(".kml")) {
        // the first .kml entry is used; it may sit in a nested directory
        // inside the unarchive directory, which is removed afterwards
        _kmlFileUrl = _unarchiveDirUrl + entryName;
      }
    }
  }

  public void unzippingFinished(boolean errorOcurred, String errorStr) {
    _err = errorOcurred;
    _errMsg = errorStr;
  }
  // -------------------- FileUnzipperWatcher interface stuff ends ---------

  public KmlUnarchiver(KmlUnarchiveListener listener,
                       String unarchiveDirUrl, 
                       String kmzFileUrl) 
  {
    _listener = listener;
    _unarchiveDirUrl = unarchiveDirUrl;
    _kmzFileUrl = kmzFileUrl;
    _cancelled = false;
    _err = false;
    _errMsg = "";
    _kmlFileUrl = "";
    _fuz = null;
  }

  private void executeBody() {
    // first let's create the directory...
    boolean createdDir = FileUtil.createDir(_unarchiveDirUrl);
    if (!createdDir) {
      _err = true;
      _errMsg = "Error creating KMZ unarchive directory:" + _unarchiveDirUrl;
    } else {
      _fuz = new FileUnzipper(this);
      _fuz.setMergePngs(false);
      _fuz.addFileToUnzip(_kmzFileUrl, _unarchiveDirUrl);
      _fuz.runForCurrentThread();
      // Unzipping succeeded but no ".kml" entry was seen, which is also an error.
      if (!_err && _kmlFileUrl.equals("")) {
        _err = true; 
        _errMsg = "No KML file found in the .kmz archive";
      } 
    }
  }

  /**
   * An exception becomes an error result with its text appended to the message.
   */
  public void execute() {
    try {
      executeBody();
      if (!getCancelled()) { 
        _listener.unarchiveResults(_kmlFileUrl,_err, _errMsg);
      }
    } catch (Exception ex) {
      if (!getCancelled()) { 
        _err = true;
        _errMsg += ex.toString();
        _listener.unarchiveResults(_kmlFileUrl, _err, _errMsg);
      }
    }
  }

  public void run() {
    execute();
  }
}
