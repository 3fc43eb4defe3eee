/*
 * A progress dialog that also holds a Cancellable, set and read by callers, so a cancel action can
 * travel with the dialog.
 */
package milator.view;

import android.app.ProgressDialog;
import android.content.Context;

import milator.util.Cancellable;

public class CancellableProgressDialog extends ProgressDialog {
  private Cancellable _cancellable;

  public CancellableProgressDialog(Context context) {
    super(context);
  }

  public void setCancellable(Cancellable obj) {
    _cancellable = obj;
  }
  
  public Cancellable getCancellable() {
    return _cancellable;
  }

}
