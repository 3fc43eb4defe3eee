/*
 * Starts the legacy data migration from the UI and handles its result. attemptLegacyDataCopyOnce
 * checks a process-wide flag, a global copy switch, a per-package setting and the marker file. If
 * all allow it, it shows non-cancellable progress dialog 3, keeps the screen on and runs
 * CopyOldData on a new thread. The worker's callback is moved to the UI thread, which dismisses
 * the dialog and either shows the error in info dialog 1 or starts the download of replacement
 * maps.
 */
package milator.legacysupport;

import milator.mbglintf.TrackNavigatorActivity;
import milator.storage.AppType;
import milator.util.FileUtil;
import milator.util.MGLMapHelper;

public class CopyOldDataHelper implements CopyOldData.CopyOldDataListener
{
  /**
   * Set before shouldCopyOldData is checked, so even a declined or failed check is not repeated in
   * this process.
   */
  private static boolean LEGACY_DATA_COPY_ATTEMPT = false;

  TrackNavigatorActivity _activity;

  public CopyOldDataHelper(TrackNavigatorActivity activity)
  {
    _activity = activity;
  }

  private static boolean shouldCopyOldData()
  {
    if (!FileUtil.LEGACY_DATA_COPY_ENABLED)
      return false;

    boolean enabledForThisPackage = AppType.getDoLegacyDataCopy();
    if (!enabledForThisPackage)
      return false;

    boolean alreadyDone = CopyOldData.getOldDataAlreadyCopied();
    if (!alreadyDone)
      return true;
    return false;
  }


  private void executeBody()
  {
    // Official start of migration.  Put up a progress dialog
    String title = "Migrating User Data";
    String message = "Migrating User Data...";
    _activity.prepareNonCancellableProgressDialog(title, message);
    _activity.showDialog(3);  // progress dialog
    MGLMapHelper.keepScreenOn(true, _activity);
    CopyOldData cod = new CopyOldData(this);
    Thread thr = new Thread(cod);
    thr.start();
  }

  // fires in non-ui thread
  public void copyOldDataFinished(final boolean err, final String errMsg)
  {
    // Dialog and screen changes must happen on the UI thread, so the result is posted there.
    _activity.runOnUiThread(new Runnable()
    {
       public void run()
       {
         PostCopyOldData (err, errMsg);
       }
    });
  }

  private void PostCopyOldData(boolean err, String errMsg)
  {
    // Turn off keep screen on now that we are done
    MGLMapHelper.keepScreenOn(false, _activity);

    // Any exception from dismissing dialog 3 is ignored so the result is still shown.
    try
    {
      _activity.dismissDialog(3);
    }
    catch (Exception ex)
    {
    }
    if (err)
    {
      // Error. Put up alert that we couldn't migrate
      String mesg = "";
      if (errMsg != null)
        mesg = mesg + errMsg;
      String title = "Error migrating user data.";
      _activity.prepareInfoDialog (title, mesg, null);
      _activity.showDialog (1);  // info dialog
    }
    else
    {
      // Only a migration without errors leads on to the map download prompt.
      GetEquivalentQuadsHelper.downloadEquivalentNewMaps(_activity);
    }
  }

  public void execute()
  {
    executeBody();
  }

  public static boolean attemptLegacyDataCopyOnce(TrackNavigatorActivity activity)
  {
    if (!milator.legacysupport.CopyOldDataHelper.LEGACY_DATA_COPY_ATTEMPT)
    {
      LEGACY_DATA_COPY_ATTEMPT = true;
      if (CopyOldDataHelper.shouldCopyOldData())
      {
        CopyOldDataHelper cdho = new CopyOldDataHelper(activity);
        cdho.execute();
        // True only when a migration thread was actually started.
        return true;
      }
    }
    return false;
  }

};
