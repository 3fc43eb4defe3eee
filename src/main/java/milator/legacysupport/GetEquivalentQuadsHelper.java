/*
 * Guides the user from a finished migration to downloading replacement maps. It first asks with
 * custom dialog 2. Cancel shows info dialog 1 with the download-cancelled strings. Continue shows
 * cancellable dialog 0, which is linked to a GetEquivalentQuads so the user can abort it, and runs
 * that fetch on a new thread. The result comes back on the UI thread: dialog 0 is dismissed, then
 * an error goes to info dialog 1 and a result list goes to the track navigator's download-all
 * action.
 */
package milator.legacysupport;

import android.content.DialogInterface;

import java.util.Vector;

import milator.mbglintf.TrackListScreenNavigator;
import milator.mbglintf.TrackNavigatorActivity;
import milator.mbglintf.ViewUtil;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

public class GetEquivalentQuadsHelper implements GetEquivalentQuads.GetEquivalentQuadsListener
{
  TrackNavigatorActivity _activity;

  public GetEquivalentQuadsHelper(TrackNavigatorActivity activity)
  {
    _activity = activity;
  }

  private void execute()
  {
    String title = "Download upgraded maps";
    String message = "You must download new maps for the i-Boating client.";
    _activity.prepareCustomAskDialog(title, message, "Continue", "Cancel", _clickedYesForDownload, _clickedNoForDownload);
    _activity.showDialog(2);  // custom ask dialog
  }

  /**
   * Field initializers run before the constructor body, so both listeners exist before execute
   * passes them to the dialog.
   */
  private DialogInterface.OnClickListener _clickedNoForDownload = new DialogInterface.OnClickListener()
  {
    public void onClick (DialogInterface dialog, int whichButton)
    {
 // Remove this dialog
      try {_activity.removeManagedDialog(2);} catch (Exception ex) {}
      // Reached after dialog 2 is removed from the activity's managed dialogs.
      clickedCancelToMapDownload();
     }
  };

  private DialogInterface.OnClickListener _clickedYesForDownload = new DialogInterface.OnClickListener()
  {
    public void onClick (DialogInterface dialog, int whichButton)
    {
 // Remove this dialog
      try {_activity.removeManagedDialog(2);} catch (Exception ex) {}
      // Reached after dialog 2 is removed from the activity's managed dialogs.
      getListOfEquivalentMaps();
     }
  };


  private void clickedCancelToMapDownload()
  {
     ActivityWithBuiltInDialogs activity = _activity;

     String title = ViewUtil.getString(activity, R.string.download_cancelled_title);
     String message = ViewUtil.getString(activity, R.string.download_cancelled_message);
     activity.prepareInfoDialog (title, message, null);
     activity.showDialog (1);  // info dialog
  }

  private void getListOfEquivalentMaps()
  {
    GetEquivalentQuads geq = new GetEquivalentQuads(this);

    // Passing geq as the Cancellable lets the dialog's cancel abort the pending HTTP request.
    _activity.prepareCancellableDialog("Preparing", "Getting equivalent maps to download...", geq);
    _activity.showDialog(0);  // cancellable dialog

    // The network fetch runs off the UI thread; its callback returns through
    // equivalentQuadsToDownload.
    Thread thr = new Thread(geq);
    thr.start();
  }

  // fires in non-ui thread
  public void equivalentQuadsToDownload(final boolean err, final String errMsg, final Vector resultsV)
  {
    // Dialogs and navigation must be touched on the UI thread.
    _activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        PostEquivalentQuadsToDownload(err, errMsg, resultsV);
      }
    });
  }


  private void PostEquivalentQuadsToDownload(boolean err, String errMsg, Vector resultsV)
  {
    ActivityWithBuiltInDialogs activity = _activity;

    try
    {
      // Any exception from dismissing dialog 0 is ignored so the result is still handled.
      activity.dismissDialog(0);
    }
    catch (Exception ex)
    {
    }
    if (err)
    {
      String title = "Error";
      String message = errMsg;
      activity.prepareInfoDialog(title, message, null);
      activity.showDialog(1);
    }
    else
    {
      // A success with a null list shows nothing and starts no download.
      if (resultsV != null)
      {
        downloadSelectedQuads(resultsV);
      }
    }
  }

  private void downloadSelectedQuads(Vector keyNamePairV)
  {
    TrackListScreenNavigator navigator = _activity._trackNavigator;
    // The whole parsed list is handed to the navigator's download-all action.
    navigator.downloadAllChartsClicked(keyNamePairV);
  }

  /**
   * Entry point used once a migration finishes without errors.
   */
  public static void downloadEquivalentNewMaps(TrackNavigatorActivity activity)
  {
    GetEquivalentQuadsHelper geh = new GetEquivalentQuadsHelper(activity);
    geh.execute();
  }
};
