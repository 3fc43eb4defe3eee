package milator.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

@TargetApi(8) 
class FroyoDetector extends VersionedGestureDetector {

	private OnGestureListener mListener;
	private ScaleGestureDetector mDetector;
	private ScaleGestureDetector.SimpleOnScaleGestureListener _actualListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
	    @Override
	    public boolean onScale(ScaleGestureDetector detector) {
	        return mListener.onScale(detector.getScaleFactor());
	    }
	};
	
	public FroyoDetector(Context context, OnGestureListener listener) {
		mListener = listener;
		mDetector = new ScaleGestureDetector(context, _actualListener);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retVal = false;
		// Consider as processed if its 2 finger gesture.
		if (event.getPointerCount() > 1) {
			mDetector.onTouchEvent(event);
	        // The GestureDetector doesn't report the number of fingers involved
	        // - it calls onScaleBegin even if there is only 1 finger.
	        // So wait for events only if its 2-finger gesture
	        retVal = mDetector.isInProgress();
		}
		
		return retVal;
	}
}
