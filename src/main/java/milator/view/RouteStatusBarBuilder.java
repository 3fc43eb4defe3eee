/*
 * Builds the route-assistance status bar from the route_assist_bar layout once, in the
 * constructor, and updates it from the caller: two text lines, visibility of the previous and next
 * buttons, a red flashing background and an ETA label. Clicks on previous, next and the
 * my-location button are sent to a single RouteStatusBarClickListener, which is read at click time
 * so it can be replaced or cleared. The my-location and ETA buttons are not part of the layout;
 * the caller passes them in, and every use checks them for null. The ETA button switches between
 * time formats on each tap and redraws the last value passed to setEta. The MyLocButtonHelper
 * methods show or hide the my-location button and report its visibility.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import milator.util.DateTimeUtil;

// Builds the route assistance status bar view.
public class RouteStatusBarBuilder implements MyLocButtonHelper {
  private Context mContext;
  /**
   * Built on the first call to flash and reused for every later start and stop.
   */
  private Animation _animation = null;
  private View _containerView;
  private TextView _topLeftLineView;
  private TextView _bottomLeftLineView;
  private Button _nextButton;
  private Button _prevButton;
  
  /**
   * Null until setMyLocDuringRoutingButton is called, so each use checks it first.
   */
  private ImageButton _mylocbuttonDuringRouting;
  
  private Button _etaButton;
  
  /**
   * ARGB value for opaque red, used as the background while flashing.
   */
  private static final int FLASH_COLOR = 0xffff0000;
  public interface RouteStatusBarClickListener {
    void onPrevButtonClicked();
    void onNextButtonClicked();
    void onMylocationClicked();
  }
  private RouteStatusBarClickListener _listener;

  /**
   * setupView runs first because the text and button fields are used later without null checks;
   * until a listener is set, button clicks do nothing.
   */
  public RouteStatusBarBuilder(Context context) {
    mContext = context;
    setupView(context);
    _listener = null;
    _mylocbuttonDuringRouting = null;
  }
  
  /**
   * Must be called before prev and next react to clicks; calling it again only swaps the listener,
   * since the handlers read _listener on each click.
   */
  public void setRouteStatusBarClickListener(RouteStatusBarClickListener listener) {
    _listener = listener;
    _nextButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (_listener != null) {
          _listener.onNextButtonClicked();
        }
      }
    });
    _prevButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (_listener != null) {
          _listener.onPrevButtonClicked();
        }
      }
    });
    
  }
  
  public void setTextToShow(String firstLine, String secondLine) {
    _topLeftLineView.setText(firstLine);
    _bottomLeftLineView.setText(secondLine);
  }
  
  private void setupView(Context context) {
    LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated with no parent, so the caller adds it to a layout through getView.
    _containerView = mInflater.inflate(R.layout.route_assist_bar, null);
    _topLeftLineView = (TextView) _containerView.findViewById(R.id.topLeft);
    _bottomLeftLineView = (TextView) _containerView.findViewById(R.id.secondLine);
    _prevButton = (Button) _containerView.findViewById(R.id.prev_button);
    _nextButton = (Button) _containerView.findViewById(R.id.next_button);
  }

  public View getView() {
    return _containerView;
  }
  
  /**
   * Fades alpha from 1 to 0 over 500 ms and back in reverse, forever, so one full blink takes 1
   * second. Stopping restores the route_bar_gradient background and clears the animation.
   */
  public void flash(boolean start) {
    if (_animation == null) {
      _animation = new AlphaAnimation(1, 0);
      _animation.setDuration(500);
      _animation.setInterpolator(new LinearInterpolator());
      _animation.setRepeatCount(Animation.INFINITE);
      _animation.setRepeatMode(Animation.REVERSE);
    }
    if (start) {
      _containerView.setBackgroundColor(FLASH_COLOR);
      _containerView.startAnimation(_animation);
    }
    else {
      _containerView.setBackgroundResource(R.drawable.route_bar_gradient);
      _containerView.clearAnimation();
    }
  }

  /**
   * The ETA button sits outside the container, so it is shown and hidden along with it here.
   */
  public void setVisibility(int visibility) {
    _containerView.setVisibility(visibility);
    if (_etaButton != null) {
        _etaButton.setVisibility(visibility);
    }
  }

  /**
   * INVISIBLE keeps the button's space in the layout; visibility is changed only when it differs
   * from the current value.
   */
  public void setNextButtonEnabled(boolean b)
  {
      int visibility = _nextButton.getVisibility();
      if (b) {
         if (visibility != View.VISIBLE)
            _nextButton.setVisibility(View.VISIBLE);
      }
      else {
         if (visibility != View.INVISIBLE)
            _nextButton.setVisibility(View.INVISIBLE);
      }
  }

  public void setPrevButtonEnabled(boolean b)
  {
      int visibility = _prevButton.getVisibility();
      if (b) {
         if (visibility != View.VISIBLE)
            _prevButton.setVisibility(View.VISIBLE);
      }
      else {
         if (visibility != View.INVISIBLE)
            _prevButton.setVisibility(View.INVISIBLE);   
      }
  }
  
  public void setMyLocDuringRoutingButton(ImageButton button) {
    _mylocbuttonDuringRouting = button;
    if (_mylocbuttonDuringRouting != null) {
        _mylocbuttonDuringRouting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (_listener != null) {
                    _listener.onMylocationClicked();
                }
            }
        });
    }
}
  
  /**
   * Does nothing when no button has been supplied.
   */
  @Override public void enableMyLocation() {
    if (_mylocbuttonDuringRouting != null)
        _mylocbuttonDuringRouting.setVisibility(View.VISIBLE);
  }
  
  /**
   * GONE removes the button from the layout, unlike the INVISIBLE used for prev and next.
   */
  @Override public void disableMyLocation() {
      if (_mylocbuttonDuringRouting != null) 
          _mylocbuttonDuringRouting.setVisibility(View.GONE);
  }
  
  /**
   * True exactly when the my-location button exists and is VISIBLE.
   */
  @Override public boolean getInteractingWithMap() {
      if ( _mylocbuttonDuringRouting != null && 
           _mylocbuttonDuringRouting.getVisibility() == View.VISIBLE) 
          return true;
      
      return false;
  }
  
  
  
  
  public void setEtaButton(Button button) {
      _etaButton = button;
      if (_etaButton != null) {
          _etaButton.setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View v) {
                  etaButtonClick();
              }
          });
      }
  }    
  
  // to toggle between showing a 24 hr time format and am/pm
    private boolean _ampmmode = false;
  // -1 means unknown,
  // Integer.MIN_VALUE means arrived,
  // non-negative value means time to arrival.
  private long _etatime = -1;
  
  /**
   * Redraws from the stored _etatime, so the format switches at once without a new setEta call.
   */
  private void etaButtonClick() {
      _ampmmode = !_ampmmode;
      showEtaText();
  }
  
  private void showEtaText() {
      // Negative values are special: -1 gives "ETA: unknown", Integer.MIN_VALUE gives "Arrived!!",
      // and any other negative, such as -5, also gives "ETA: unknown".
      if (_etatime < 0) {
          if (_etaButton != null) {
              String text;
              if (_etatime == -1) {
                  text = "ETA: unknown";
              }
              else if (_etatime == Integer.MIN_VALUE) {
                  text = "Arrived!!";  
              }
              else {
                  text = "ETA: unknown";
              }
              _etaButton.setText(text);
          }
          return;
      }

      // Only non-negative times reach the formatter, which uses the am/pm choice toggled by the
      // button.
      String str = DateTimeUtil.timeToETAString(_etatime, _ampmmode);
      if (_etaButton != null) {
          _etaButton.setText(str);
      }
  }
  
  /**
   * The value is stored before it is drawn, so later taps on the button reformat it.
   */
  public void setEta(long timeToEnd) {
    _etatime = timeToEnd;
    showEtaText();
  }
}
