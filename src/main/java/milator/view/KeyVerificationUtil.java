/*
 * Runs the activation-key flow on an ActivityWithBuiltInDialogs. execute shows the text input
 * dialog (id 4), and the entered text goes through _keyEnteredCallback to verifyKey, which shows
 * the waiting dialog (id 0) and runs a KeyVerifierWorker on a new thread. keyVerified moves the
 * worker's result onto the UI thread, closes the dialogs and either notifies the listener or shows
 * a message in dialog 1. Cancelling from the waiting dialog or on pause stops the worker and
 * suppresses any later result.
 */
package milator.view;

import milator.network.KeyVerifierListener;
import milator.network.KeyVerifierWorker;
import milator.storage.MapDb;
import milator.util.Cancellable;

public class KeyVerificationUtil implements KeyVerifierListener
{
  private ActivityWithBuiltInDialogs _activity ;
  /**
   * Set when a running verification is cancelled and cleared only by the constructor, so once set
   * this instance shows no later results.
   */
  private boolean _cancelled ;
  private KeyVerificationUtilListener _listener ;



  
  public KeyVerificationUtil(ActivityWithBuiltInDialogs activity, 
                       KeyVerificationUtilListener succlistener)
  {
    _activity = activity ;
    _listener = succlistener ;
    _cancelled = false ;
  }

  public void OnActivityPause()
  {
    cancelKeyVerify() ;
  }

  public void registerNewKey()
  {
    _activity.prepareTextInputDialog("Activation key", "Please enter your activation key.", "", _keyEnteredCallback, null) ;
    // text input dialog
    _activity.showDialog(4) ;
  }
  
  public void execute()
  {
    registerNewKey() ;
  }

  ActivityWithBuiltInDialogs.TextInputListener _keyEnteredCallback = new ActivityWithBuiltInDialogs.TextInputListener() {
      public void onTextEntered(String text)
      {
        verifyKey(text) ;
      }
    } ;
    

  private KeyVerifierWorker _kvw = null ;

  private Cancellable _cancelKeyVerify = new Cancellable() {
      public void cancel()
      {
        cancelKeyVerify() ;
      }
    };

  /**
   * A null or empty key starts no worker and only shows a message dialog.
   */
  private void verifyKey(String keyText)
  {
    if ((keyText != null) && (!keyText.equals(""))) {
      _activity.prepareCancellableDialog("Verifying activation code.", "Please wait while we verify the activation code...", _cancelKeyVerify) ;
      // waiting dialog
      _activity.showDialog(0) ;
      MapDb mapDb = MapDb.getInstance() ;
      _kvw = new KeyVerifierWorker(mapDb, keyText, this) ;
      Thread thr = new Thread(_kvw) ;
      thr.start() ;
    } else {
      String title = "Empty key" ;
      String message = "Please enter a activation key and click Ok." ;
      _activity.prepareInfoDialog(title, message, null) ;
      // message dialog
      _activity.showDialog(1) ;
    }
  }

  public void keyVerified(final boolean succ, final String msg)
  {
    _activity.runOnUiThread(new Runnable() {
        public void run()
        {
          KeyVerificationPostBody(succ, msg) ;
        }
      }) ;
  }

  /**
   * Clears the worker reference first, so a cancel arriving afterwards does nothing. With no
   * listener, success is reported in an info dialog instead.
   */
  public void KeyVerificationPostBody(boolean succ,
                                      String msg)
  {
    _kvw = null ;
    try {
      _activity.dismissDialog(0) ;
    } catch(Exception e) {} 

    if (succ) {
      try {
        _activity.dismissDialog(4) ;
      } catch(Exception e) {} 

      if (!_cancelled) {
        if ((_listener != null) && (!_cancelled)) {
          _listener.keySuccessfullyVerified() ;
        } else {
          String title = "Success" ;
          String message = msg  ;
          _activity.prepareInfoDialog(title, message, null) ;
          _activity.showDialog(1) ;
        }
      }
    } else {
      if (!_cancelled) {
        String title = "Error" ;
        String message = msg ;
        _activity.prepareInfoDialog(title, message, null) ;
        _activity.showDialog(1) ;
      }
    }
  }

  /**
   * Acts only while a worker is running; dismissing dialogs that are not showing may throw and is
   * ignored.
   */
  private void cancelKeyVerify()
  {
    if (_kvw != null) {
      _cancelled = true ;
      _kvw.cancel() ;
      _kvw = null ;
      try {
        _activity.dismissDialog(0) ;
      } catch(Exception e) {} 
      try {
        _activity.dismissDialog(4) ;
      } catch(Exception e) {} 
    }
  }


  public static interface KeyVerificationUtilListener
  {
    void keySuccessfullyVerified() ;
  }

}
