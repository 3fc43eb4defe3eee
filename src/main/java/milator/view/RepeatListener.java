/*
 * Turns a touch stream into repeated clicks: touch down clicks once and schedules a Runnable on a
 * Handler, which reposts itself while _downView is set. Up or cancel removes pending posts and
 * clears _downView, so a repeat already running exits without clicking.
 */
package milator.view;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Press-and-hold repeat for a button: the click fires on touch down, then again after
 * INITIAL_DELAY ms and every REPEAT_INTERVAL ms until the finger is lifted or the touch is
 * cancelled.
 */
public class RepeatListener implements View.OnTouchListener {
	private static final int INITIAL_DELAY = 400;
	private static final int REPEAT_INTERVAL = 100;

	private final View.OnClickListener _clickListener;
	private final Handler _handler = new Handler();
	/**
	 * Non-null only between down and up; the repeater uses it both as its stop flag and as the
	 * view it passes to onClick.
	 */
	private View _downView = null;

	private final Runnable _repeater = new Runnable() {
		public void run() {
			if (_downView != null) {
				// Reposts before the click so the next tick is timed from this one, not from when
				// the click returns.
				_handler.postDelayed(this, REPEAT_INTERVAL);
				_clickListener.onClick(_downView);
			}
		}
	};

	public RepeatListener(View.OnClickListener clickListener) {
		_clickListener = clickListener;
	}

	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Drops a repeat left from an earlier touch so two chains never run at once.
			_handler.removeCallbacks(_repeater);
			_downView = view;
			view.setPressed(true);
			_handler.postDelayed(_repeater, INITIAL_DELAY);
			_clickListener.onClick(view);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			_handler.removeCallbacks(_repeater);
			view.setPressed(false);
			_downView = null;
			return true;
		}
		// Other actions, moves included, are not consumed.
		return false;
	}
}
