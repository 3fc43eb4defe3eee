/*
 * Holds an inflated pair of left and right arrow buttons for stepping to the previous or next
 * item. Callers place getBidirControls() in their layout and register a listener for each
 * direction through the local OnClickListener interface; a click passes the arrow button itself to
 * that listener. Disabling a direction makes its button INVISIBLE rather than GONE, so it keeps
 * its space and the other arrow does not shift.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class BidirIterController {
  private LinearLayout _topView;
  private ImageButton _leftButton;
  private ImageButton _rightButton;
  private OnClickListener _nextIterListener;
  private OnClickListener _prevIterListener;
  private Context _context;

  public BidirIterController(Context context) {
    _context = context;
    LayoutInflater inflater =
      (LayoutInflater)context.getSystemService(
         Context.LAYOUT_INFLATER_SERVICE);
    _topView = (LinearLayout)inflater.inflate(R.layout.bidir_iter_controls, null);

    _leftButton = (ImageButton)_topView.findViewById(R.id.left_arrow_button);
    _rightButton = (ImageButton)_topView.findViewById(R.id.right_arrow_button);

    _nextIterListener = null;
    _prevIterListener = null;
  }

  public void setVisibility(int visibility) {
    _topView.setVisibility(visibility);
  }

  /**
   * The current visibility is read first so that repeated calls with the same flag skip
   * setVisibility.
   */
  public void setNextIterEnabled(boolean b) {
    int visibility = _rightButton.getVisibility();
    if (b) {
      if (visibility != View.VISIBLE)
        _rightButton.setVisibility(View.VISIBLE);
    }
    else {
      if (visibility != View.INVISIBLE)
        _rightButton.setVisibility(View.INVISIBLE);
    }
  }

  public void setPrevIterEnabled(boolean b) {
    int visibility = _leftButton.getVisibility();
    if (b) {
      if (visibility != View.VISIBLE)
        _leftButton.setVisibility(View.VISIBLE);
    }
    else {
      if (visibility != View.INVISIBLE)
        _leftButton.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * The wrapper reads the field when a click happens, so a later call replaces the listener, and
   * passing null turns clicks into no-ops.
   */
  public void setNextIterClickListener(
      final OnClickListener listener) {
    _nextIterListener = listener;
    _rightButton.setOnClickListener(
       new View.OnClickListener() {
         public void onClick(View v) {
           if (_nextIterListener != null) {
             _nextIterListener.OnClick(_rightButton);
           }
         }
      });
  }

  /**
   * Same pattern as the next-direction listener: the latest listener wins, and null disables the
   * action.
   */
  public void setPrevIterClickListener(final OnClickListener listener) {
    _prevIterListener = listener;
    _leftButton.setOnClickListener(
       new View.OnClickListener() {
         public void onClick(View v) {
           if (_prevIterListener != null) {
             _prevIterListener.OnClick(_leftButton);
           }
         }
      });
  }

  public LinearLayout getBidirControls() {
    return _topView;
  }

  /**
   * Separate from View.OnClickListener so callers depend only on this controller. The argument is
   * the arrow button that was clicked.
   */
  public interface OnClickListener {
    public abstract void OnClick(View v);
  }
}
