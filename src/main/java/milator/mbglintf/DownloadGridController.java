/*
 * A grid-download mode for the map. addToMap shows the top panel, registers this controller, zooms
 * out, clears any selection, marks grids already stored in MapDb and switches to the download
 * style. Single taps go to the MapView's grid hit test, and the selection toggles between the info
 * label and a pulsing download button. The button copies the selected identifiers and runs a
 * DsnToMapkeyConverter on a new thread behind a cancellable progress dialog. The converter's
 * callback is moved onto the UI thread, which dismisses the dialog and then either reports the
 * error or passes the results to TrackNavigatorActivity. removeFromMap stops the animation,
 * unregisters the controller and restores the regular style.
 */
package milator.mbglintf;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapbox.mapboxgl.views.MapView;

import java.util.Enumeration;
import java.util.Vector;

import milator.network.DsnToMapkeyConverter;
import milator.storage.MapDb;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;

class DownloadGridController extends OverlayViewControllerDefaultImpl implements DsnToMapkeyConverter.DsnToMapkeyListener
{
	private MapViewLayout _mlv;
	private LinearLayout _topView;
	private Button _downloadButton;
	private TextView _infoLabel;
	
	/**
	 * The converter in progress; any earlier one is cancelled before a new one starts.
	 */
	private DsnToMapkeyConverter _dsnconv=null;
	
	DownloadGridController(MapViewLayout mlv, LinearLayout topView,
			Button downloadButton, TextView infoLabel) {
		_mlv = mlv;
		_topView = topView;
		_downloadButton = downloadButton;
		_infoLabel = infoLabel;
		
		_downloadButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
                  downloadButtonClick();
			  }        	  
		});
	}
	
	void addToMap() {
		_topView.setVisibility(View.VISIBLE);
		_infoLabel.setVisibility(View.VISIBLE);
		// The button stays hidden until a grid is selected; setControlsVisibility reveals it.
		_downloadButton.setVisibility(View.GONE);
		_mlv.addOverlayViewController(this, null);
		prepareForDownload();
	}
	
	void removeFromMap() {
		stopAnimation();
		_mlv.removeOverlayViewController(this);
		_topView.setVisibility(View.GONE);
		_mlv.setStyleRegular();
	}
	
	public void reposition_children(boolean changed, 
			int l, int t, int r, int b) {
		
	}
	
	public void mapViewUpdated() {
    }
 
	/**
	 * The tap is consumed only when the MapView reports that a grid quad was hit; other taps fall
	 * through.
	 */
	public boolean handleSingleTap(float X, float Y) {
		MapView mapView = _mlv._mapView;
		boolean quadClicked = mapView.handleGridClickSync(X, Y );
		if( quadClicked ) {
			setControlsVisibility();
			return true;
		}
	    return false;
	}
    
    void setControlsVisibility() {
    	boolean something_selected = false;
    	MapView mapView = _mlv._mapView;
		Vector vec = mapView.getSelectedQuads();
		if( vec != null && vec.size() > 0 )
			something_selected = true;
		// Visibility changes only when the state actually differs, so the pulse starts once when
		// the button appears rather than on every tap.
		if( something_selected ) {
		    // Hide the info label and make the button appear
			if( _infoLabel.getVisibility() == View.VISIBLE )
				_infoLabel.setVisibility(View.GONE);
			if( _downloadButton.getVisibility() != View.VISIBLE ) {
				_downloadButton.setVisibility(View.VISIBLE);
				startAnimation();
			}
		} else {
			if( _infoLabel.getVisibility() != View.VISIBLE )
				_infoLabel.setVisibility(View.VISIBLE);
			if( _downloadButton.getVisibility() == View.VISIBLE ) {
				_downloadButton.setVisibility(View.GONE);
				stopAnimation();
			}
		}
    }
    
    void startAnimation() {
        // Alpha runs from 0.2 to 1 over 800 ms and then reverses, repeating without end, so each
        // full pulse lasts 1.6 seconds.
        AlphaAnimation anim1 = new AlphaAnimation(0.2f, 1.0f);
        anim1.setDuration(800);
        anim1.setInterpolator(new LinearInterpolator());
        anim1.setRepeatCount(Animation.INFINITE);
        anim1.setRepeatMode(Animation.REVERSE);
        _downloadButton.setAnimation(anim1);
    }
    
    void stopAnimation() {
    	_downloadButton.clearAnimation();
    }

    void prepareForDownload() {
    	MapView mapView = _mlv._mapView;
    	
    	mapView.setZoomLevel(5.0D, true);
    	mapView.clearSelectedQuads();
    	// Go through the MapDb instance and figure out all the
    	// views (grids) of the downloaded maps and pass them to MapView
        MapDb mdb = MapDb.getInstance();
        // The first element of each map's property pair is its view name; names are collected into
        // a temporary set and committed once after the loop.
        Enumeration enums = mdb.keys();
        while( enums.hasMoreElements() ){
        	String mapKey = (String)enums.nextElement();
        	Pair props = mdb.getMapProperties(mapKey);
        	String viewName = (String)props.first;
        	mapView.addToTmpDownloadedQuads(viewName);
        }
        mapView.commitTmpDownloadedQuads();
        _mlv.setStyleForGridDownload();
    }
    
    private void downloadButtonClick() {
		boolean something_selected = false;
		MapView mapView = _mlv._mapView;
		Vector vec = mapView.getSelectedQuads();
		if( vec != null && vec.size() > 0 )
			something_selected = true;
		
		if( something_selected ) {
			stopAnimation();
			// The selected entries are copied into a new Vector that the converter receives.
			Vector dsnArray = new Vector();
			for(Enumeration iter = vec.elements(); iter.hasMoreElements(); ) {
				String dsn = (String)iter.nextElement();
				dsnArray.addElement(dsn);
			}
			// If there is a previous DsnToMapkeyConverter instance, cancel it
			if( _dsnconv != null ) {
				_dsnconv.cancel();
				_dsnconv = null;
			}
			// Convert the DSNs to map keys in the background
			_dsnconv = new DsnToMapkeyConverter(this, dsnArray, _mlv.getContext());
			// Failures in setting up the dialog are ignored, and the converter thread starts
			// regardless.
			try {
				ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_mlv.getContext();
				String popupMsg = "Please wait while we prepare for download...";
				activity.prepareCancellableDialog("Preparing", popupMsg, _dsnconv);
				// 0 is the progress dialog
				activity.showDialog(0);
			} catch(Exception ex) {
			}
			Thread thr = new Thread(_dsnconv);
			thr.start();
		}
    }
    
    // Go in the UI thread
    public void dsnToMapkeyConverted(final boolean err, 
    		final String errMsg, final Vector resultsV)
    {
		// Android views and dialogs must be touched on the UI thread, so the result is posted
		// there.
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_mlv.getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				PostDsnToMapkeyConverted(err, errMsg, resultsV);
			}
		});
    }
    
    private void PostDsnToMapkeyConverted(boolean err, 
    		String errMsg, Vector resultsV) 
    {
    	ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_mlv.getContext();
    	// Dismissing a dialog that is not showing can throw, so that error is swallowed.
    	try {
        	activity.dismissDialog(0);
    	} catch(Exception ex) {}
    	
   		if( err ) {
   			String title = "Error";
   			String message = errMsg;
   			activity.prepareInfoDialog(title, message, null);
   			// 1 is the info dialog
   			activity.showDialog(1);
   		} else {
   			// If the conversion succeeds but the result is null, nothing happens.
   			if( resultsV != null )
	    		downloadSelectedQuads(resultsV);
   		}
    }
    
    private void downloadSelectedQuads(Vector keyNamePairV)
    {
    	// The layout's context must be a TrackNavigatorActivity, which receives the map key and
    	// name pairs.
    	TrackNavigatorActivity tna = (TrackNavigatorActivity)_mlv.getContext();
    	tna._trackNavigator.downloadAllChartsClicked(keyNamePairV);
    }
}
