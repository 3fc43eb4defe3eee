/*
 * Runs the user-facing flow for exporting tracks through TrackExportService. The public actions
 * first check preferences: file export needs an SD card and an export directory, and email export
 * needs a valid address. They may also ask a yes/no question before starting the service and
 * binding to it. Once bound, the connection callback starts the export and registers this object
 * to receive progressMessage and allTracksExported. Dialog ids 0, 1 and 2 are the cancellable
 * progress dialog, an info dialog and a yes/no dialog. On pause the lifecycle hooks unbind; on
 * resume they use the service's job status to rebind or to show the finished result.
 */
package milator.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Enumeration;
import java.util.Vector;

import milator.network.TrackExportService;
import milator.storage.CancellableTrackExporter;
import milator.storage.DeviceContext;
import milator.storage.MapDb;
import milator.storage.TrackExporterListener;
import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;
import milator.util.JobStatus;
import milator.util.Pair;
import milator.util.UrlUtil;

// Handles arbitration with TrackExportService 
// and everything related to that is in this class
public class CancellableTrackExporterUtil implements TrackExporterListener {
  private ActivityWithBuiltInDialogs _activity;
  private CancellableTrackExporterUtilListener _pushOptionsView;
   
  /**
   * Reason codes for exportSelectedTracksAction. Each non-negative code picks a prompt text in
   * getMessageForReason, and -1 skips the prompt.
   */
  public static final int REASON_ROUTE_EDITED = 0;
  public static final int REASON_TRACK_RECORDED = 1;
  public static final int REASON_WAYPOINT_ADDED = 2;
  public static final int REASON_DO_NOT_SHOW_PROMPT = -1;
  
  private int _reasonForPrompt = -1; /** the reason for exporting, one of the constants above */
  
  // Implemented by the containers to be told when an export flow has finished.
  public static interface CancellableTrackExporterUtilListener  
                                        extends DialogInterface.OnClickListener {
    /**
     * Receives the reason stored when the flow began. It is called after the result dialog is
     * shown, when the user answers no, and on resume once a finished job is reported.
     */
    public void exportOperationDone(int reason);
  }
  
  public CancellableTrackExporterUtil(ActivityWithBuiltInDialogs activity,
                                      CancellableTrackExporterUtilListener callbackToPushOptionsView) {
    _activity = activity;
    _pushOptionsView = callbackToPushOptionsView;
  }
  
  // ================ track export task ==============================
  public void progressMessage(final String message) {
    // Views may only be changed on the UI thread, so the message is posted there before it is set
    // on the activity's cancellable progress dialog.
    _activity.runOnUiThread(new Runnable() {
      public void run() {
        CancellableProgressDialog cpd = _activity.getCancellableProgressDialog();
        cpd.setMessage(message);
      }  // run()
    });  // _activity.runOnUiThread(new Runnable()
  }

  /**
   * Entry/file-path pairs from the last finished export. The email step reads the second element
   * of each pair as an attachment path.
   */
  private Vector _exportedEntryFilePathPairV;
  public void allTracksExported(final boolean err,
                                      final String message,
                                      final Vector exportedEntryFilePathPairV) {
    _activity.runOnUiThread(new Runnable() {
      public void run() {
        _exportedEntryFilePathPairV = exportedEntryFilePathPairV;
        try {
          // Closes progress dialog 0; the exception is swallowed in case that dialog is not
          // showing.
          _activity.dismissDialog(0);
        } catch (Exception ign_) { }

        try {
          DialogInterface.OnClickListener callbackOnOkClick = null;
          if (okayToExportViaEmail()) {
            callbackOnOkClick = _exportOkButtonClicked;
          }
          // The title reflects the error flag. The OK button gets a callback only when email
          // sharing is allowed.
          _activity.prepareCustomInfoDialog(err ? "Track Export Error" : "Track Export Done",
                                            message, callbackOnOkClick, "Ok");
          _activity.showDialog(1);

          // The listener is told only after the result dialog is shown, so an exception earlier in
          // this block skips the callback.
          issueOperationDoneCallback();
        } catch (Exception ign_) {}
        // Runs even if the dialog steps failed, so the service is cancelled, unbound and stopped
        // once the result arrives.
        doneUsingDownloadService();
      }  // run()
    });
  }
  
  private static boolean canExportAllTracks() {
    return true;
  }
  
  /**
   * Uses the same checks as exportSelectedTracksActionBody but with no selection: a null exporter
   * and exportSelectedTracks=false make the service export every track.
   */
  private void exportAllTracksBody(boolean forceReExport) {
    TrackStorePreferences prefs = TrackStorePreferences.getInstance();
    boolean okay;
    boolean exportToFile = prefs.getExportToFile();
    if (exportToFile) {
      okay = okayToExporToSdCard();
      if (! okay) { return; }
    } else {
      String emailAddress = prefs.getEmailAddress();
      okay = UrlUtil.isValidEmailAddress(emailAddress);
      if (! okay) {
        String title = "Missing Email";
        String msg = "You need to set email address to export tracks via email. " +
                     "Please set email address in the next screen";
        // Pressing OK on this dialog is routed to the options listener passed to the constructor.
        _activity.prepareInfoDialog(title, msg, _pushOptionsView);
        _activity.showDialog(1);
        return;
      }
    }  // else branch of: if (exportToFile)
    
     exportTracks(null, forceReExport, false);
  }
  
  // asks before exporting all tracks on the device
  public void exportAllTracksAction(boolean forceRexport) {
    MapDb mapDb = MapDb.getInstance();
    // Any track directory in the map database counts as something to export. With zero
    // directories, only a toast is shown and no dialog opens.
    boolean somethingSelected = (mapDb.numTrackDirs() > 0);
    if (somethingSelected) {
      ExportAllTracks expAllObj = new ExportAllTracks(forceRexport);
      _activity.prepareAskDialog("Export all tracks",
                         "This will export all tracks on the device. Continue?",
                         expAllObj, null);
      _activity.showDialog(2);
    } else {
      String mesg = "You do not have any tracks to export.";
      Toast.makeText(_activity, mesg, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Yes-handler for the export-all prompt. It keeps the force flag from the moment the prompt was
   * built.
   */
  private class ExportAllTracks implements DialogInterface.OnClickListener {
    private boolean _forceReExport;
    public ExportAllTracks(boolean forceReExport) {
      _forceReExport = forceReExport;
    }
    public void onClick(DialogInterface dialog, int whichButton) {
      try { _activity.dismissDialog(2); } catch (Exception ign_) {}
      exportAllTracksBody(_forceReExport);
    }
  }
  
  /**
   * Shows an error dialog and returns false if there is no SD card or if reading the export
   * directory preference throws. Otherwise it shows the directory in a toast and returns true.
   */
  private boolean okayToExporToSdCard() {
    TrackStorePreferences prefs = TrackStorePreferences.getInstance();
    boolean sdexists = DeviceContext.getSdCardExists();
    if (! sdexists) {
      _activity.prepareInfoDialog("SDCard not found!!", "This device does not have SDCard.", null);
      _activity.showDialog(1);
      return false;
    }

    String exportDir;
    try { 
      exportDir = prefs.getExportDirectoryUrl();
    } catch (Exception ign) {
      _activity.prepareInfoDialog("Error preparing export directory!!", ign.toString(), null);
      _activity.showDialog(1);
      return false;
    }
    String msg = "Selected tracks will be exported to file in directory. " + exportDir;
    Toast.makeText(_activity, msg, Toast.LENGTH_LONG).show();    
    return true;
  }

  // Returns true when the tracks would be exported via email but no valid
  // email address is set yet.
  public boolean shouldSaveExportActionArgs(CancellableTrackExporter cte) {
    // With no exporter, nothing would be exported, so there is nothing to save; file export never
    // needs saving either.
    boolean somethingSelected = (cte != null);
    if (somethingSelected) {
      TrackStorePreferences prefs = TrackStorePreferences.getInstance();
      boolean exportToFile = prefs.getExportToFile();
      if (! exportToFile) {
        String emailAddress = prefs.getEmailAddress();
        boolean notokay = (! UrlUtil.isValidEmailAddress(emailAddress));
        return (notokay);
      }
    }
    
    return false;
  }

  /**
   * Passes the reason stored by the last exportSelectedTracksAction, which starts at -1 before any
   * call.
   */
  private void issueOperationDoneCallback() {
    if (_pushOptionsView != null) {
      _pushOptionsView.exportOperationDone(_reasonForPrompt);
    }    
  }
  
  public void exportSelectedTracksAction(CancellableTrackExporter cte,
                                        boolean forceRexport,
                                        int reasonForPrompt) {
    // initialize
    _reasonForPrompt = reasonForPrompt;

    // Reason -1 goes straight to the checks and the export. Any other value first shows yes/no
    // dialog 2: yes continues the same way, and no only reports the flow as done.
    if (_reasonForPrompt == REASON_DO_NOT_SHOW_PROMPT) {
      exportSelectedTracksActionBody(cte, forceRexport);
    } else { 
      String title = "Share";
      String message= getMessageForReason(reasonForPrompt);
      
      ExportSelectedTracksBody yescb = new ExportSelectedTracksBody(cte, forceRexport);
      _activity.prepareAskDialog(title, message, yescb, _userClickedNoForExport);
      _activity.showDialog(2);
    }
  }
  
  public void exportSelectedTracksActionBody(CancellableTrackExporter cte, boolean forceRexport) {
    // A null exporter means nothing was selected, so only an info dialog is shown.
    boolean somethingSelected = (cte != null);
    if (somethingSelected) {
      TrackStorePreferences prefs = TrackStorePreferences.getInstance();
      boolean okay;
      boolean exportToFile = prefs.getExportToFile();
      if (exportToFile) {
        okay = okayToExporToSdCard();
        if (! okay) { return; }
      } else {
        String emailAddress = prefs.getEmailAddress();
        okay = UrlUtil.isValidEmailAddress(emailAddress);
        if (! okay) {
          String title = "Missing Email";
          String msg = "You need to set email address to export tracks to file. " +
                       "Please set email address in the next screen";
          _activity.prepareInfoDialog(title, msg, _pushOptionsView);
          _activity.showDialog(1);
          return;
        }
      }  // else branch of: if (exportToFile)
      
       // This is the only operation that goes ahead for real.
       exportTracks(cte, forceRexport, true);
    } else {
      String title = "Select Tracks";
      String msg = "Please select tracks to export.";
      _activity.prepareInfoDialog(title, msg, null);
      _activity.showDialog(1);      
    }
  }
  
  /**
   * Yes-handler for the share prompt. It keeps the exporter and the flag so the export runs with
   * the values from when the prompt was built.
   */
  private class ExportSelectedTracksBody implements DialogInterface.OnClickListener {
    private CancellableTrackExporter _cte;
    private boolean _forceReExport;
    public ExportSelectedTracksBody(CancellableTrackExporter cte, boolean forceReExport) {
      _cte = cte;
      _forceReExport = forceReExport;
    }
    public void onClick(DialogInterface dialog, int whichButton) {
      try { _activity.dismissDialog(2); } catch (Exception ign_) {}
      exportSelectedTracksActionBody(_cte, _forceReExport);
    }
  }

  /**
   * Each known reason gets its own question before the shared sentence; any other reason leaves
   * only a leading space before that sentence.
   */
  private static String getMessageForReason(int reason) {
    String message = "";
    switch(reason) {
      case REASON_ROUTE_EDITED:
        message = "Would you like to share edited route/track?";
        break;
      case REASON_TRACK_RECORDED:
        message = "Would you like to share the track you just finished recording?";
        break;
      case REASON_WAYPOINT_ADDED:
        message = "Would you like to share the waypoints/markers on your device?";
        break;
      default:
    }

    message = message + " " +
    "This provides you a backup copy of the same, enables sharing on Facebook & Twitter and facilitates easy import on any device/platform that we support.";
    return message;
  }
  
  /**
   * Answering no on the share prompt skips the export but still notifies the listener, so the
   * caller learns the flow has ended either way.
   */
  private DialogInterface.OnClickListener _userClickedNoForExport = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int whichButton) {
      try { _activity.dismissDialog(2); } catch (Exception ign_) {}
      issueOperationDoneCallback();
    }
  };

  // ----------------------------------------------------------- 
  // export mechanics
  private static final short UNKNOWN = -1;
  /**
   * Tells the bind callback what to do once connected: start an export and listen, or only
   * reattach as the receiver for a job already running.
   */
  private static final short EXPORT_TRACK = 0;
  private static final short REGISTER_CALLBACK_ONLY = 1;
  private short _currentAction = UNKNOWN;
  /**
   * Set when binding completes and cleared on unbind; a non-null value means this object is
   * currently bound.
   */
  private TrackExportService _downloadService = null;
  
  private ServiceConnection _downloadServiceConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      // This is called when the connection with the service has been
      // established, giving us the service object we can use to
      // interact with the service.  Because we have bound to a explicit
      // service that we know is running in our own process, we can
      // cast its IBinder to a concrete class and directly access it.
      _downloadService = ((TrackExportService.LocalBinder)service).getService();
      // The export can only start here, because the service object exists only after binding. The
      // progress dialog is shown first, then the job starts, and then this object registers for
      // its callbacks.
      if (_currentAction == EXPORT_TRACK) {
        jobInProgressAction(true);
        _downloadService.exportTracks(_selectedTrackExporter,
                                      _forceReExport,
                                      _exportSelectedTracks);
        _downloadService.registerReceiver(CancellableTrackExporterUtil.this);
      } else if (_currentAction == REGISTER_CALLBACK_ONLY) {
        // Resume case: the job is already running, so only the progress dialog and the callback
        // registration are restored.
        jobInProgressAction(true);
        _downloadService.registerReceiver(CancellableTrackExporterUtil.this);
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      // This is called when the connection with the service has been
      // unexpectedly disconnected -- that is, its process crashed.
      // Because it is running in our same process, we should never
      // see this happen.
      _downloadService = null;
    }
  };

  /**
   * Cancel action of the progress dialog. Besides cancelling the job, it also unbinds and stops
   * the service.
   */
  private Cancellable _cancelTrackExport = new Cancellable() {
    public void cancel() {
      doneUsingDownloadService();
    }
  };
  
  /**
   * Export options saved by exportTracks for the bind callback, which runs later and reads them.
   */
  private boolean _forceReExport = false;
  private boolean _exportSelectedTracks = true;  /** otherwise all tracks are exported */
  private CancellableTrackExporter _selectedTrackExporter = null;
  private void exportTracks(CancellableTrackExporter cte,
                            boolean forceRexport,
                            boolean exportSelectedTracks) {
    _forceReExport = forceRexport;
    _exportSelectedTracks = exportSelectedTracks;
    _selectedTrackExporter = cte;
    // Starting the service before binding keeps it alive after unbinding, for example when the
    // activity pauses mid-export; doneUsingDownloadService stops it explicitly.
    _activity.startService(new Intent(_activity, TrackExportService.class));
    connectToService(EXPORT_TRACK);
  }

  private void connectToService(short action) {
    // The action must be stored before binding, because onServiceConnected reads it.
    _currentAction = action;
    _activity.bindService(new Intent(_activity, 
                          TrackExportService.class), _downloadServiceConnection, Context.BIND_AUTO_CREATE);    
  }
  
  private void disconnectFromService() {
      // The guard avoids unbinding a connection that is not bound, which Android rejects with an
      // exception.
      if (_downloadService != null) {
        _activity.unbindService(_downloadServiceConnection);
        _downloadService = null;
      }
  }

  /**
   * Cancels any running job before unbinding; stopService runs even when not bound.
   */
  private void doneUsingDownloadService() {
    if (_downloadService != null) { _downloadService.cancel(); } 

      disconnectFromService();
      _activity.stopService(new Intent(_activity, TrackExportService.class));
  }
  
  /**
   * Dialog 0 is the cancellable progress dialog, and its cancel action is _cancelTrackExport.
   */
  private void jobInProgressAction(boolean showDefaultMessage) {
    try {
      _activity.prepareCancellableDialog("Track Export", "Exporting selected tracks.....", _cancelTrackExport);
      _activity.showDialog(0);  // ignore if already showing
    } catch (Exception ign_) {}
  }

  /// Lifecycle methods -----------------------------
  public void OnActivityPause() {
    // Deregisters before unbinding so the service stops calling back into this paused activity.
    // Because the service was also started, unbinding alone does not stop it.
    if (_downloadService != null) {
      _downloadService.registerReceiver(null);
      disconnectFromService();
    }
    try {
      // Each removal sits in its own try block, so a failure on one dialog does not skip the
      // others.
      _activity.removeManagedDialog(1);
    } catch (Exception ign_) {}
    try {
      _activity.removeManagedDialog(0);
    } catch (Exception ign_) {}
    try {
      _activity.removeManagedDialog(2);
    } catch (Exception ign_) {}
  }
  
  // returns true if export task is still in progress or done.
  public boolean OnActivityResume() {
    // this method absorbs ALL the complexity of work done by the service
    // basically, it is self contained and knows how to restore the
    // service state to the UI.
    boolean exportInProgressOrDone = true;

    // The job status is read statically from the service, so it is available before any binding
    // exists.
    JobStatus downloadJobStatus = TrackExportService.getJobStatus();
    short jobStatus = downloadJobStatus.getStatus();
    switch (jobStatus) {
      case JobStatus.JOB_NOT_STARTED:
        exportInProgressOrDone = false;
        break;
      case JobStatus.JOB_IN_PROGRESS:
        // The job is still running, so the code rebinds only to show progress again and register
        // for callbacks.
        connectToService(REGISTER_CALLBACK_ONLY);
        exportInProgressOrDone = true;
        break;
      case JobStatus.JOB_FINISHED_WITH_SUCCESS:
      case JobStatus.JOB_FINISHED_WITH_ERROR:
        exportInProgressOrDone = true;
        String title = "";
        String mesg = "";
        if (jobStatus == JobStatus.JOB_FINISHED_WITH_SUCCESS) {
          title = "Track Export Done";
          mesg = downloadJobStatus.getMessage();
        } else if (jobStatus == JobStatus.JOB_FINISHED_WITH_ERROR) {
          title = "Track Export Error";
          mesg = downloadJobStatus.getMessage();
        }
        try {
         _activity.prepareInfoDialog(title, mesg, null);
         _activity.showDialog(1);
        } catch (Exception ign_) {}
        // Called once the finished result has been put in front of the user and before the
        // listener is notified.
        TrackExportService.clearSavedCallbacks();

        issueOperationDoneCallback();
        break;
    }  // switch
    
    // Returns false only when no job was started; running and finished jobs both return true.
    return exportInProgressOrDone;
  }
  
  // ------------- send exported files in email logic ----------
  private boolean okayToExportViaEmail() {
    return false;
  }

  /**
   * Shows yes/no dialog 2 only when email export is allowed; otherwise it does nothing.
   */
  void sendExportedRoutesViaEmail() {
    boolean oktoexp = okayToExportViaEmail();
    if (oktoexp) {
      this._activity.prepareAskDialog("Send via email.",
                         "Would you like to share exported tracks via email. Continue?",
                         _yesToExportViaEmail, null);
      this._activity.showDialog(2);
    }
  }  
  
  /**
   * Builds the attachment list from the second element of each exported pair, then hands the
   * subject, body and paths to ShareUtil.
   */
  private DialogInterface.OnClickListener _yesToExportViaEmail = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int whichButton) {
      try { _activity.dismissDialog(2); } catch (Exception ign_) {}
      
      String subject = "GPX route/track/waypoint files attached.";
      String body = "This email contains compressed GPX files for routes/tracks/waypoints. " +
      "The file was exported by Seaway Navigator app for Android.\n\n\n" +
      "--\n" +
      "Seaway Navigator - Marine navigation with voice prompts - Never get lost again!!" +
      "  ( http://seaway-navigator.example )";
      
      Vector attachmentsV = new Vector();
      Enumeration iter = _exportedEntryFilePathPairV.elements();
      while (iter.hasMoreElements()) {
        Pair pair = (Pair) iter.nextElement();
        String filePath = (String) pair.second;
        attachmentsV.addElement(filePath);
      }
      
      ShareUtil.shareFilesViaEmail(_activity, null, subject, body, attachmentsV);
    }
  };

  /**
   * Pressing OK on the export result dialog closes it and then offers to send the exported files
   * by email.
   */
  private DialogInterface.OnClickListener _exportOkButtonClicked = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int whichButton) {
      try { _activity.dismissDialog(1); } catch (Exception ign_) {}
      sendExportedRoutesViaEmail();
    }
  };
}
