/*
 * Drives map downloads for an activity. It filters and caps a requested list, asks for an
 * activation key when none is stored and key checking is on, then starts and binds
 * MapDownloadService and hands it the list once the connection arrives. The service reports back
 * through the MapDownloaderRunner callbacks, which are moved to the UI thread by
 * DownloadResultsProgress to update the progress dialog or to show a final dialog, after which the
 * service is unbound and stopped. The activity must forward its pause and resume events, which
 * detach from and reattach to a running job. Dialog id 0 is the cancellable progress dialog, 1 the
 * info dialog, 2 the ask dialog and 4 the key input. Static fields carry charts left over from a
 * capped list, so a new instance can fetch them later.
 */
package milator.view;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

import milator.mbglintf.MapExpiredHelper;
import milator.network.KeyVerifierListener;
import milator.network.KeyVerifierWorker;
import milator.network.MapDownloadService;
import milator.network.MapDownloaderRunner;
import milator.network.SearchResult;
import milator.storage.AppType;
import milator.storage.MapDb;
import milator.util.Cancellable;
import milator.util.DateTimeUtil;
import milator.util.JobStatus;
import milator.util.MGLMapHelper;
import milator.util.Pair;

public class MapDownloadUtil implements MapDownloaderRunner, KeyVerifierListener
{
  /**
   * These values set _currentAction, which tells onServiceConnected what to do: DOWNLOAD_MAP
   * registers and starts the stored list, REGISTER_CALLBACK_ONLY only re-registers for a job
   * already running, and UNKNOWN does nothing.
   */
  private static final short UNKNOWN = -1;
  private static final short DOWNLOAD_MAP = 0;
  private static final short REGISTER_CALLBACK_ONLY = 1;
  // 'Map downloaded successfully.' is emitted and any detailed message is
  // added on with it.
  private static final String DOWNLOAD_COMPLETE_MESSAGE = "Map downloaded successfully.";

  /**
   * The listener may be null; emitCallback checks for it before calling.
   */
  public MapDownloadUtil(ActivityWithBuiltInDialogs activity, 
                         MapDownloadUtilListener listener)
  {
    _activity = activity;
    _listener = listener;
  }

  private void keepThisScreenOn(boolean val)
  {
    MGLMapHelper.keepScreenOn(val, _activity);
  }

  /**
   * Wraps one map in a one-element list of Pair(mapKey, viewName), so it takes the same key check
   * and service path as a whole list.
   */
  private void downloadMap(String mapKey, String viewName)
  {
    Vector mapListV = new Vector();
    Pair pair = new Pair(mapKey, viewName);
    mapListV.addElement(pair);
    downloadListOfMaps(mapListV);
  }

  private void downloadListOfMaps(Vector mapListV)
  {
    // A null or empty list starts nothing and changes no state.
    if(mapListV == null || mapListV.size() == 0)
      return;
    // Cleared first so that a list parked by an earlier key prompt is not downloaded again after a
    // later key verification.
    _currMapListForWhichKeyEntered = null;
    MapDb mdb = MapDb.getInstance();
    Vector keyV = mdb.getKeyList();
    boolean noKeys = (keyV == null || keyV.size() == 0);
    boolean checkForKeys = AppType.getCheckForKeys();
    // With no stored keys and key checking on, the list is parked and the key dialog opens;
    // KeyVerificationPostBody calls this method again with the parked list once a key verifies.
    if(noKeys && checkForKeys)
    {
      _currMapListForWhichKeyEntered = mapListV;
      registerNewKey();
    }
    else
    {
      _mapListToDownloadV = mapListV;
      // Starting the service, and not only binding to it, keeps it running when it is unbound on
      // pause, so the job continues in the background.
      _activity.startService(new Intent(_activity, MapDownloadService.class));
      // The list is handed to the service in onServiceConnected, because binding completes
      // asynchronously.
      connectToService(DOWNLOAD_MAP);
      keepThisScreenOn(true);
    }
  }

  private void connectToService(short action)
  {
    // Set before binding, since the connection callback reads it to choose its action.
    _currentAction = action;
    _activity.bindService(new Intent(_activity, MapDownloadService.class), 
                                           _downloadServiceConnection, 
                                           Context.BIND_AUTO_CREATE);
  }

  private void disconnectFromService()
  {
    // Unbinds only once onServiceConnected has supplied the service, and clears the reference so a
    // second call does nothing.
    if(_downloadService != null)
    {
      _activity.unbindService(_downloadServiceConnection);
      _downloadService = null;
    }
  }

  private void doneUsingDownloadService(boolean reasonCancelledByUser)
  {
    // If not cancelled, the result has already been delivered, so the
    // saved callbacks are cleared.
    if(reasonCancelledByUser)
    {
        // On user cancel the running job is asked to stop; in both cases the method then unbinds,
        // stops the service and releases the screen-on flag.
        if(_downloadService != null)
           _downloadService.cancel();
    }
    else
    {
        MapDownloadService.clearSavedCallbacks();
    }
    disconnectFromService();
    _activity.stopService(new Intent(_activity, MapDownloadService.class));
    keepThisScreenOn(false);
  }
    
  public void statusUpdate(String update)
  {
    // Progress text only; allDone is false and -1 means no reason code.
    scheduleUpdate(update, false, false, -1);
  }
  
  public void onCancelDone()
  {
    // Nothing to do here.
  }
  
  public void errorUpdate(String errMsg, int reason)
  {
    // Errors finish the job; reason codes 1 and 2 make DownloadResultsProgress show a purchase
    // prompt.
    scheduleUpdate(errMsg, true, true, reason);
  }
  
  public void allFilesDownloaded(String mesg) 
  {
     String msg = DOWNLOAD_COMPLETE_MESSAGE;
     if(mesg != null)
       msg += mesg;
     scheduleUpdate(msg, false, true, -1);
  }
  
  private void scheduleUpdate(String mesg, boolean err, boolean allDone, 
                              int reason)
  {
    DownloadResultsProgress drp = new DownloadResultsProgress(
                                                 mesg, err, allDone, reason);
    // Service callbacks are wrapped in a Runnable and run on the UI thread, where the dialogs are
    // touched.
    _activity.runOnUiThread(drp);
  }
 
  private void jobInProgressAction(boolean showDefaultMessage)
  {
    try
    {
      // The cancel action of this dialog calls doneUsingDownloadService(true), which cancels the
      // job and tears down the service.
      _activity.prepareCancellableDialog("Downloading map", 
                  "Please wait while map is downloaded.....", _cancelMapDownload);
      _activity.showDialog(0);
    }
    catch (Exception e)
    {}
  }

  public void OnActivityPause()
  {
    // The true flag makes a running key verification end with a toast telling the user it was
    // stopped because of the pause.
    cancelKeyVerify(true);
    if(_downloadService != null)
    {
      // The receiver is cleared before unbinding, so the still running service no longer reports
      // to this paused object.
      _downloadService.registerReceiver(null);
      disconnectFromService();
    }
    try
    {
      // Managed dialogs are removed so they are not restored on resume; OnActivityResume rebuilds
      // the right one from the job status.
      _activity.removeAllManagedDialogs();
    }
    catch (Exception e)
    {}
    keepThisScreenOn(false);
  }

  // return true if a download job exists; false otherwise
  public boolean OnActivityResume()
  {
    // Stays true for every status other than JOB_NOT_STARTED, including any status that neither
    // branch below handles.
    boolean hasJob = true;
    JobStatus downloadJobStatus = MapDownloadService.getJobStatus();
    short jobStatus = downloadJobStatus.getStatus();
    if(jobStatus != JobStatus.JOB_NOT_STARTED)
    {
      keepThisScreenOn(true);
      if(jobStatus == JobStatus.JOB_IN_PROGRESS)
      {
          // The job is still running, so this only rebinds, shows the progress dialog again and
          // re-registers for updates without starting a new download.
          connectToService(REGISTER_CALLBACK_ONLY);
      }
      else if(jobStatus == JobStatus.JOB_FINISHED_WITH_SUCCESS || 
              jobStatus == JobStatus.JOB_FINISHED_WITH_ERROR)
      {
        String title = "";
        String mesg = "";
        boolean err = true;
        if(jobStatus == JobStatus.JOB_FINISHED_WITH_SUCCESS)
        {
          title = "Download Successful.";
          mesg = " " + DOWNLOAD_COMPLETE_MESSAGE;
          err = false;
        }
        else if(jobStatus == JobStatus.JOB_FINISHED_WITH_ERROR)
        {
          title = "Download failed.";
          mesg = downloadJobStatus.getMessage();
          err = true;
        }
        try
        {
          // The failure dialog's button ends with emitCallback(false); the success button may
          // first offer leftover charts.
          _activity.prepareInfoDialog(title, mesg, 
                                     err ? _callbackOnFailure : 
                                             _infoDialogButtonCallback);
          _activity.showDialog(1);
        }
        catch (Exception e)
        {}
        // Clears the saved callbacks once the finished result has been shown, as
        // doneUsingDownloadService does after a delivered result.
        MapDownloadService.clearSavedCallbacks();
      }
    }
    else
    {
      hasJob = false;
    }
    return hasJob;
  }

  public void registerNewKey()
  {
    // The entered text reaches verifyKey through _keyEnteredCallback.
    _activity.prepareTextInputDialog("Activation key", 
                            "Please enter your activation key.", "", 
                            _keyEnteredCallback, null);
    _activity.showDialog(4);
  }

  private void verifyKey(String keyText)
  {
    // A null or empty key only shows a toast; no worker is started.
    if ((keyText == null) || keyText.equals(""))
    {
      String msg = "Please enter a activation key and click Ok.";
      Toast.makeText(_activity, msg, Toast.LENGTH_LONG).show();
    } 
    else
    {
      _activity.prepareCancellableDialog("Verifying activation code.", 
                "Please wait while we verify the activation code...", 
                _cancelKeyVerify);
      _activity.showDialog(0);
      MapDb mapDb = MapDb.getInstance();
      // The worker runs on its own thread and reports through keyVerified; _kvw is kept so
      // cancelKeyVerify can stop it.
      _kvw = new KeyVerifierWorker(mapDb, keyText, this);
      Thread thr = new Thread(_kvw);
      thr.start();
    }
  }

  /**
   * This is the callback for KeyVerifierWorker when it finds out result.
   * This will only be called from a seperate thread.
   */
  public void keyVerified(final boolean succ, final String msg)
  {
    // Moves the worker's result onto the UI thread before any dialog is touched.
    _activity.runOnUiThread(new Runnable()
                        {
                          public void run() 
                          {
                            KeyVerificationPostBody(succ, msg);
                          }
                        });
  }
  
  /**
   * Handles the key verification result on the UI thread.
   */
  public void KeyVerificationPostBody(boolean succ, String msg)
  {
    // Cleared first so a later cancelKeyVerify finds no worker and does nothing.
    _kvw = null;
    try
    {
      _activity.dismissDialog(0);
    }
    catch (Exception e)
    {
    }
    // Only a successful key closes the key dialog and resumes the parked list; the toast with the
    // worker's message is shown either way.
    if(succ)
    {
      try
      {
        _activity.dismissDialog(4);
      }
      catch (Exception e)
      {
      }
      if(_currMapListForWhichKeyEntered != null)
      {
        downloadListOfMaps(_currMapListForWhichKeyEntered);
      }
    }
    Toast.makeText(_activity, msg, Toast.LENGTH_LONG).show();
  }

  private void cancelKeyVerify(boolean cancelledOnpause)
  {
    // Does nothing when no verification is running.
    if (_kvw != null)
    {
      _kvw.cancel();
      _kvw = null;
      try
      {
        _activity.dismissDialog(0);
      }
      catch (Exception e)
      {
      }
      try
      {
        _activity.dismissDialog(4);
      }
      catch (Exception e)
      {
      }
      // The pause message is shown only for the pause path; a cancel from the progress dialog
      // passes false and stays silent.
      if(cancelledOnpause)
      {
        String msg = "Key verify cancelled since activity paused by system.";
        Toast.makeText(_activity, msg, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Last step of a download flow, reached from a result dialog button; it reports the outcome and
   * releases the screen-on flag.
   */
  private void emitCallback(boolean succ)
  {
    if(_listener != null)
    {
      _listener.onDownloadFinish(succ);
    }
    keepThisScreenOn(false);
  }

  private void openMapNamesScreen()
  {
     // Reports success through the listener.
     emitCallback(true);
  }

  /**
   * Listener for the Yes button of the single-map question; it carries the key and view name to
   * download.
   */
  class DownloadSpecificMap implements DialogInterface.OnClickListener
  {
    public DownloadSpecificMap(String mapKey, String viewName)
    {
      _mk = mapKey;
      _vn = viewName;
    }

    public void onClick(DialogInterface dialog, int whichButton)
    {
      try
      {
        // The ask dialog is removed before the download starts.
        _activity.removeManagedDialog(2);
      }
      catch (Exception e)
      {
      }
      downloadMap(_mk, _vn);
    }
    
    private String _mk;
    private String _vn;
  }
  
  /**
   * @param mapKey : mapKey of map being downloaded.
   * @param viewName : Name of the map being downloaded.
   */
  public void downloadMapWithAsking(String mapKey, String viewName)
  {
    // An expired license shows the expired dialog instead of the question, and nothing is
    // downloaded.
    boolean softwareExpired = DateTimeUtil.hasLicenseExpired();
    if(softwareExpired)
    {
      _activity.showLicenseExpiredDialog((short) 0);
    }
    else
    {
      MapDb mapDb = MapDb.getInstance();
      // Only the question text depends on whether the map is stored; Yes downloads it in both
      // cases.
      boolean alreadyHave = mapDb.mapExists(mapKey);
      String mesg;
      if(alreadyHave)
        mesg = "You already have map/data for "+viewName+". Do you want to re-download?";
      else
        mesg = "This will download map/data for "+viewName+". Continue?";
      String title = "Download "+viewName;
      DownloadSpecificMap yesClicked = new DownloadSpecificMap(mapKey, viewName);
      _activity.prepareAskDialog(title, mesg, yesClicked, null /*cancelled*/);
      _activity.showDialog(2);
    }
  }

  /**
   *  This method takes a vector that should contain Pair objects. The 'first'
   * member of the pair should be mapkey, and second component should be view 
   * name
   */
  public void downloadMapList(Vector mapListV, boolean filterAlreadyDownlaoded,
                              int maxChartsToDownload)
  {
    // Kept in static fields so downloadRemainingCharts can apply the same settings from a new
    // instance.
    _savedFilterAlreadyDownloaded = filterAlreadyDownlaoded;
    _savedMaxChartsToDownload = maxChartsToDownload;
    boolean softwareExpired = DateTimeUtil.hasLicenseExpired();
    if(softwareExpired)
    {
      _activity.showLicenseExpiredDialog((short) 0);
    }
    else
    {
      Vector notDownloadedV;
      _remainingCharts = null;
      // The leftover list is reset on every call; it is static, so it is shared by all instances.
      _remainingCharts = new Vector();
      boolean hasMoreThanAllowed = false;
      // Only maps missing from MapDb are kept, and the cap counts only those. For example, with a
      // cap of 2 and a list A (stored), B, C, D, this gives B and C to download and D left over.
      if(filterAlreadyDownlaoded)
      {
        MapDb mapDb = MapDb.getInstance();
        notDownloadedV = new Vector();
        Enumeration iter = mapListV.elements();
        while(iter.hasMoreElements())
        {
          Pair pair = (Pair)iter.nextElement();
          String mapKey = (String)pair.first;
          boolean exists = mapDb.mapExists(mapKey);
          if(!exists)
          {
            // A cap of -1 means no limit.
            if (maxChartsToDownload != -1 && 
                notDownloadedV.size() >= maxChartsToDownload)
            {
               hasMoreThanAllowed = true;
               _remainingCharts.addElement(pair);
            }
            else
            {
               notDownloadedV.addElement(pair);
            }
          }
        }
      }
      else
      {
        // Without filtering, the cap cuts the list in order: five maps with a cap of 3 download
        // the first three and leave two over.
        if (maxChartsToDownload != -1)
        {
          int numInList = mapListV.size();
          if (numInList <= maxChartsToDownload)
          {
             // Within the cap, the caller's vector is used as it is.
             notDownloadedV = mapListV;
          }
          else
          {
            notDownloadedV =  new Vector();
            hasMoreThanAllowed = true;
            Enumeration iter = mapListV.elements();
            while(iter.hasMoreElements())
            {
              Pair pair = (Pair)iter.nextElement();
              if (notDownloadedV.size() >= maxChartsToDownload)
              {
                 hasMoreThanAllowed = true;
                 _remainingCharts.addElement(pair);
              }
              else
              {
                 notDownloadedV.addElement(pair);
              }
            }
          }
        }
        else
        {
          notDownloadedV = mapListV;
        }
      }
      // Reached when filtering removed every map, or when the list was empty.
      if(notDownloadedV.size() == 0)
      {
          String title = "All Charts Exist";
          String message = "All the charts shown on this screen exist on your device.";
          _activity.prepareInfoDialog(title, message,  null);
          _activity.showDialog(1);
      }
      else
      {
        // Kept in a field so _toomanyChartsMessageDismissed can start this list after the user
        // acknowledges the notice.
        _listOfMapsToDownload = notDownloadedV;
        // When the list was capped, the download starts only after the notice's Ok button;
        // otherwise it starts at once.
        if (hasMoreThanAllowed)
        {
          String title = "Too many map quads";
          String message = "The app will sync the first " + maxChartsToDownload + 
              " charts that currently do not exist on your device. You can download " +
              "the remaining afer the current download job finishes.";
          _activity.prepareCustomInfoDialog(title, message, 
                  _toomanyChartsMessageDismissed, "Ok");
          _activity.showDialog(1);
        }
        else
        {
          downloadListOfMaps(_listOfMapsToDownload);
        }
      }
    }
  }
  
  private void downloadRemainingChartsWithAsking()
  {
    String title = "Download Remaining Charts?";
    // Yes leads to downloadRemainingCharts; No reports success through openMapNamesScreen.
    String message="You still have "+_remainingCharts.size()+
                     " left for download. Continue downloading them?";
    _activity.prepareAskDialog(title, message, _downloadRemainingCharts, 
                                              _doNotDownloadRemainingCharts);
    _activity.showDialog(2);
  }

  private void downloadRemainingCharts()
  {
    if(_remainingCharts != null && _remainingCharts.size() > 0)
    {
      // A fresh instance reruns downloadMapList with the saved settings. That call resets the
      // static leftover list, but the argument still refers to the old vector, so, for example,
      // seven leftovers with a cap of 3 give three downloads and four new leftovers.
      MapDownloadUtil mdu = new MapDownloadUtil(_activity, _listener);
      mdu.downloadMapList(_remainingCharts, _savedFilterAlreadyDownloaded,
                                            _savedMaxChartsToDownload);
    }
  }
  


  /**
   * This method takes a vector of SearchResult objects, and return a vector
   * of key,name pairs.
   *
   * @param searchResultsV : Vector of SearchResult objects
   * @param uniquifyKeys : If set, each mapKey is returned only once
   */
  public static Vector SearchResultsVToKeyNamePairV(Vector searchResultsV, boolean uniquifyKeys)
  {
    // The set exists only when uniquifyKeys is true; the first pair seen for a key keeps its view
    // name.
    HashSet uniqueKeys = null;
    if(uniquifyKeys)
    {
      uniqueKeys = new HashSet();
    }
    Vector keyNamePairV = new Vector();
    Enumeration iter = searchResultsV.elements();
    while(iter.hasMoreElements())
    {
      SearchResult sr = (SearchResult)(iter.nextElement());
      Vector mapKeysV = sr.getMapKeys();
      Enumeration mapKeysIter = mapKeysV.elements();
      while(mapKeysIter.hasMoreElements())
      {
        Pair pair = (Pair)(mapKeysIter.nextElement());
        String mapKey = (String)(pair.first);
        // For example, if two results both list key K, only the pair from the first result is
        // added.
        if(uniqueKeys != null && uniqueKeys.contains(mapKey))
        {
          continue;
        }
        String viewName = (String)(pair.second);
        Pair keyNamePair = new Pair(mapKey, viewName);
        keyNamePairV.addElement(keyNamePair);
        if(uniqueKeys != null)
          uniqueKeys.add(mapKey);
      }
    }
    return keyNamePairV;
  }

  /**
   * This method takes a vector of SearchResult objects and calls downloadMapList.
   */
  public void downloadSeachResults(Vector searchResultsV, 
                              boolean filterAlreadyDownlaoded,
                              int maxChartsToDownload)
  {
    // Keys are always made unique here, so a map shared by several results is downloaded once.
    Vector keyNamePairV = SearchResultsVToKeyNamePairV(searchResultsV, true);
    downloadMapList(keyNamePairV, filterAlreadyDownlaoded, maxChartsToDownload);
  }

  /**
   * Runs on the UI thread. It either updates the progress message or, for a final result, shows
   * the result dialog and ends the service session.
   */
  private class DownloadResultsProgress implements Runnable
  {
    public DownloadResultsProgress(String update, boolean err, boolean allDone,
                                   int reason)
    {
      _update = update;
      _err = err;
      _allDone = allDone;
      _reason = reason;
    }

    public void run() 
    {
      if(!_allDone)
      {
        ProgressDialog progressDialog = _activity.getCancellableProgressDialog();
        // Progress text is dropped when no progress dialog is open.
        if(progressDialog != null)
        {
          progressDialog.setMessage(_update);
        }
      }
      else
      {
        keepThisScreenOn(false);
        try
        {
          _activity.dismissDialog(0);
        }
        catch (Exception e)
        {}
        String title;
        if(_err)
          title = "Download Error";
        else
          title = "Success";
        // Reason codes 1 and 2 mark an error that needs a purchase. For example, errorUpdate(msg,
        // 2) gives the title "Purchase required for Download" and an ask dialog with a Purchase
        // button instead of the info dialog.
        if(_err && (_reason == 2 ||
                    _reason == 1))
          title = "Purchase required for Download";
        String mesg = _update;
        if(_reason != 2 &&
           _reason != 1)
          _activity.prepareInfoDialog(title, mesg, _err ? _callbackOnFailure: 
                                             _infoDialogButtonCallback);
        else
        {
          _activity.prepareCustomAskDialog(title, mesg, "Purchase", "Purchase Later", 
                                    _promptUpgradeFromTrialCallback, null);
          _activity.showDialog(2);
        }

        // The purchase prompt was already shown above, so the info dialog is shown only for the
        // other cases.
        if(_reason != 2 &&
           _reason != 1)
          _activity.showDialog(1);
        // False is passed for both success and error, since the result is already on screen; this
        // clears the saved callbacks, unbinds and stops the service.
        doneUsingDownloadService(false /*is success*/);
        
      }
    }
    
    private String _update;
    private boolean _err;
    private boolean _allDone;
    private int _reason;
  }

  private ActivityWithBuiltInDialogs _activity;
  private MapDownloadUtilListener _listener; // for callbacks.
  /**
   * The list handed to the service when the connection arrives with DOWNLOAD_MAP.
   */
  private Vector _mapListToDownloadV = null;

  /**
   * The list parked while waiting for an activation key; null when none is waiting.
   */
  private Vector _currMapListForWhichKeyEntered = null;
  /**
   * Set by connectToService before each bind.
   */
  private short _currentAction = UNKNOWN;
  private MapDownloadService _downloadService = null;
  private ServiceConnection _downloadServiceConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // Every later call into the service depends on this reference, which stays null until the
      // bind completes.
      _downloadService =
                  ((MapDownloadService.LocalBinder) service).getService();

      if(_currentAction == DOWNLOAD_MAP)
      {
        jobInProgressAction(true /*default message*/);
        // This object becomes the receiver before the download is started, so it is registered by
        // the time the job begins.
        _downloadService.registerReceiver(MapDownloadUtil.this);
        _downloadService.downloadMap(_mapListToDownloadV);
      }
      else if(_currentAction == REGISTER_CALLBACK_ONLY)
      {
        jobInProgressAction(true /*default message*/);
        _downloadService.registerReceiver(MapDownloadUtil.this);
      }
    }

    public void onServiceDisconnected(ComponentName className) 
    {
      _downloadService = null;
    }
  };
  /**
   * Cancel action of the download progress dialog.
   */
  private Cancellable _cancelMapDownload = new Cancellable()
                                           {
                                             public void cancel()
                                             {
                                               doneUsingDownloadService(true);
                                             }
                                           };
  /**
   * Receives the text from the key input dialog.
   */
  ActivityWithBuiltInDialogs.TextInputListener _keyEnteredCallback = new ActivityWithBuiltInDialogs.TextInputListener()
                                                    {
                                                      public void onTextEntered(String text)
                                                      {
                                                        verifyKey(text);
                                                      }
                                                    };

  private KeyVerifierWorker _kvw = null;

  /**
   * Cancel action of the key verification dialog; it stops the worker without the pause message.
   */
  private Cancellable _cancelKeyVerify = new Cancellable()
                                               {
                                                 public void cancel()
                                                 {
                                                   cancelKeyVerify(false);
                                                 }
                                               };
  /**
   * Button of the success dialog; it offers any leftover charts, or else reports success.
   */
  private DialogInterface.OnClickListener _infoDialogButtonCallback = new DialogInterface.OnClickListener()
                                                   {
                                                     public void onClick(DialogInterface dialog, int whichButton)
                                                     {
                                                       try
                                                       {
                                                         _activity.dismissDialog(1);
                                                       }
                                                       catch (Exception e)
                                                       {
                                                       }
                                                       if(_remainingCharts != null && 
                                                           _remainingCharts.size() > 0)
                                                       {
                                                         // There are charts left over from a list that
                                                         // exceeded the allowed number; offer to fetch them.
                                                         downloadRemainingChartsWithAsking();
                                                       }
                                                       else
                                                       {
                                                          openMapNamesScreen();
                                                       }
                                                     }
                                                   };
  /**
   * Button of the failure dialog; it reports failure to the listener.
   */
  private DialogInterface.OnClickListener _callbackOnFailure = new DialogInterface.OnClickListener()
                                               {
                                                 public void onClick(DialogInterface dialog, int whichButton)
                                                 {
                                                   try
                                                   {
                                                     _activity.dismissDialog(1);
                                                   }
                                                   catch (Exception e)
                                                   {
                                                   }
                                                   emitCallback(false);
                                                 }
                                               };

  private Vector _listOfMapsToDownload = null;

  /**
   * Ok button of the too-many-charts notice; it starts the capped list saved in
   * _listOfMapsToDownload.
   */
  private DialogInterface.OnClickListener _toomanyChartsMessageDismissed = new DialogInterface.OnClickListener()
                                               {
                                                 public void onClick(DialogInterface dialog, int whichButton)
                                                 {
                                                   try
                                                   {
                                                     _activity.dismissDialog(1);
                                                   }
                                                   catch (Exception e)
                                                   {
                                                   }
                                                   if(_listOfMapsToDownload != null)
                                                   {
                                                     downloadListOfMaps(_listOfMapsToDownload);
                                                   }
                                                 }
                                               };
  /**
   * Purchase button of the purchase prompt; Purchase Later has no listener.
   */
  private DialogInterface.OnClickListener _promptUpgradeFromTrialCallback = new DialogInterface.OnClickListener()
                                               {
                                                 public void onClick(DialogInterface dialog, int whichButton)
                                                 {
                                                   try
                                                   {
                                                     _activity.removeManagedDialog(2);
                                                   }
                                                   catch (Exception e)
                                                   {
                                                   }
                                                   MapExpiredHelper.launchActivityOrBrowserForPurchase(_activity);
                                                 }
                                               };
  /**
   * Yes button for downloading the leftover charts.
   */
  private DialogInterface.OnClickListener _downloadRemainingCharts = new DialogInterface.OnClickListener()
                                               {
                                                 public void onClick(DialogInterface dialog, int whichButton)
                                                 {
                                                   try
                                                   {
                                                     _activity.removeManagedDialog(2);
                                                   }
                                                   catch (Exception e)
                                                   {
                                                   }
                                                   downloadRemainingCharts();
                                                 }
                                               };
  /**
   * No button for the leftover charts; it ends the flow as a success.
   */
  private DialogInterface.OnClickListener _doNotDownloadRemainingCharts = new DialogInterface.OnClickListener()
                                               {
                                                 public void onClick(DialogInterface dialog, int whichButton)
                                                 {
                                                   try
                                                   {
                                                     _activity.removeManagedDialog(2);
                                                   }
                                                   catch (Exception e)
                                                   {
                                                   }
                                                    openMapNamesScreen();
                                                 }
                                               };
  /**
   * These fields are static, so they are shared by all instances. That lets an instance created
   * later continue with the settings and leftovers of an earlier list.
   */
  private static boolean _savedFilterAlreadyDownloaded = true;
  private static int _savedMaxChartsToDownload = -1;
  private static Vector _remainingCharts = null;

  /**
   * onDownloadFinish() is called when the result dialog of a download job
   * is dismissed; the argument tells whether the job succeeded.
   */
  public interface MapDownloadUtilListener
  {
    public void onDownloadFinish(boolean succeeded);
  }
}
