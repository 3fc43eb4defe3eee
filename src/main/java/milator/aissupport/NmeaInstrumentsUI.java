/*
 * Shows AIS targets as rotating markers in one map marker group, plus a small panel of wind, depth
 * and water temperature readings above the map, driven by callbacks from NmeaInstrumentsService.
 * Each listener callback hands its work to the UI thread through runOnUiThread, where a matching
 * Post method does the actual update. A nonzero _aisPois handle serves as the "alive" flag: target
 * and instrument updates are dropped while it is 0. Two maps keep MMSI and marker id in step so
 * that a marker tap can find its vessel. startAis and OnAisActivityResume register the listener
 * and create the group, while stopAis and OnAisActivityPause unregister it and remove the panel,
 * the group and the maps.
 */
package milator.aissupport;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxgl.views.MapView;
import com.mapbox.mapboxgl.views.MarkerTapListener;

import dk.dma.ais.message.AisMessage;
import dk.dma.ais.message.IVesselPositionMessage;
import dk.dma.enav.model.geometry.Position;

import java.util.HashMap;
import java.util.Vector;

import milator.mbglintf.MapViewLayout;
import milator.mbglintf.TrackListScreenNavigator;
import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;
import milator.util.Dbg;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

class NmeaInstrumentsUI implements NmeaInstrumentsUIListener, MarkerTapListener {
	
	/**
	 * Handle of the AIS marker group, where 0 means no group exists; getGLObjectsAlive reads it to
	 * decide whether incoming target and instrument updates are applied at all.
	 */
	private long _aisPois = 0;
	
	private TrackListScreenNavigator _navigator;
	private NmeaController _nmeaServiceController;
	private MapView _mapView = null;	
	
	
	/**
	 * Mirror-image maps: every add writes both and every removal deletes from both, so their sizes
	 * must match (printTablesSize logs when they don't). Taps use marker to MMSI, while updates
	 * and removals use MMSI to marker.
	 */
	private HashMap<Long, String> _markerToMmsi = new HashMap<Long, String>();
	private HashMap<String, Long> _mmsiToMarker = new HashMap<String, Long>();
	
	/**
	 * True until the first marker is added after the group is created or emptied.
	 */
	private boolean _recenterOnNextMarker = true;
	
	/**
	 * Passed to the connecting dialog; cancelling it stops the controller's AIS connection and
	 * drops the marker group and both maps.
	 */
	private Cancellable _cancelConnectingToAis = new Cancellable() {

				@Override
				public void cancel() {
					disconnectFromAisAndRemoveGLObjects();				
				}
		
	};
	
	/**
	 * Latest readings shown in the panel; a field stays NaN until a valid value is copied in, and
	 * NaN fields are not displayed by PostNonAisData.
	 */
	private OnMapsScreenInstrumentsData _nonAisData = new OnMapsScreenInstrumentsData();
	
	/**
	 * The listener is registered here already, but no marker group exists until startAis or
	 * OnAisActivityResume, so target updates that arrive earlier fail the getGLObjectsAlive check
	 * and are ignored.
	 */
	public NmeaInstrumentsUI(TrackListScreenNavigator navigator,
			NmeaController nmeaController) {
			
		_navigator = navigator;
		_nmeaServiceController = nmeaController;
		MapViewLayout mlv = _navigator.getContainerMapView();
		_mapView = mlv.getMapView();

		NmeaInstrumentsService.setNmeaInstrumentsUIListener(this);
	}

	
	/**
	 * The listener is cleared before teardown. A target or instrument update already queued on the
	 * UI thread then does nothing, because removeGLObjects resets _aisPois to 0 and the Post
	 * methods check it.
	 */
	private void removeServiceCallbacksAndUIElements() {
		NmeaInstrumentsService.setNmeaInstrumentsUIListener(null);
		removeInstrumentsView();
        removeGLObjects();

	}
	
	void OnAisActivityPause() {
		removeServiceCallbacksAndUIElements();
	}
	
	/**
	 * Refreshes _nonAisData from the readings the service holds, recreates the marker group that
	 * the pause removed, then re-registers for callbacks.
	 */
	void OnAisActivityResume() {
		NmeaInstrumentsService.copyRawInstrumentsData(_nonAisData);
		PostNonAisData();
		createAisPoisMarkerGroup();
		NmeaInstrumentsService.setNmeaInstrumentsUIListener(this);
	}
	
	/**
	 * reinit sets every reading back to NaN so values from an earlier session are not displayed;
	 * the connecting dialog (id 0) stays up until the first connection success or error.
	 */
	void startAis() {
		_nonAisData.reinit();
		NmeaInstrumentsService.setNmeaInstrumentsUIListener(this);

		showConnectingToAisDialog();
		createAisPoisMarkerGroup();

	}
	
	void stopAis() {
		removeServiceCallbacksAndUIElements();
	}
	
	/**
	 * Only a failed first attempt reaches the UI: it closes the connecting dialog, shows the
	 * message, then stops AIS and removes the marker group. Later failures are ignored here.
	 */
	@Override
	public void connectionError(boolean firstAttempt, final String message) {
		if (firstAttempt) {
			// connection attempt has failed
			final ActivityWithBuiltInDialogs activity = this.getActivityWithBuiltInDialogs();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					PostConnectionError(message);
				}
			});
		}

		
	}

	
	/**
	 * Only the first successful attempt matters, and it just closes the connecting dialog.
	 */
	@Override
	public void connectionSuccessful(boolean firstAttempt) {
		if (firstAttempt) {
			final ActivityWithBuiltInDialogs activity = this.getActivityWithBuiltInDialogs();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					PostConnectionSuccessful();
				}
			});
		}
		
	}	
	
	/**
	 * Does nothing if a group already exists, so repeated start and resume calls keep the same
	 * group. Otherwise it registers this object as the tap callback and turns on rotate-with-map
	 * for the group.
	 */
	private void createAisPoisMarkerGroup() {
		if (_aisPois == 0) {
			_aisPois = _mapView.makeAndAddMarkerGroup();
			_mapView.markerGroupSetTapCallback(_aisPois, this);
			_mapView.markerGroupSetRotateWithMap(_aisPois, true);
		}	
	}
	
	private boolean getGLObjectsAlive() {
		return ( _aisPois != 0);
	}
	
	
	@Override
	public void targetAddedOrUpdated(String mmsi, AisMessage aisMessage,
			long updateTime, boolean isStale) {
		final ActivityWithBuiltInDialogs activity = this.getActivityWithBuiltInDialogs();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				PostTargetAddedOrUpdated(mmsi, aisMessage, updateTime, isStale);
			}
		});
		
	}
	
	/**
	 * An update is done as remove-then-add, so the vessel gets a new marker id each time and both
	 * maps are rewritten. A message without a valid position is ignored, which leaves any existing
	 * marker where it was.
	 */
	private void PostTargetAddedOrUpdated(String mmsi, AisMessage aisMessage,
			long updateTime, boolean isStale) {
		if (getGLObjectsAlive()) {
			boolean containsTarget = true;
			Position pos = aisMessage.getValidPosition();
			if (pos != null) {
				containsTarget = _mmsiToMarker.containsKey(mmsi);
				if (containsTarget) {
					removeAisMarkerFromMap(mmsi);
				}
				addAisMarkerToMap(mmsi, aisMessage, updateTime, isStale);
				printTablesSize();
			}
		}		
	}	


	@Override
	public void targetRemovedDueToOverflow(String mmsi) {
		final ActivityWithBuiltInDialogs activity = this.getActivityWithBuiltInDialogs();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				PostTargetRemovedDueToOverflow(mmsi);
			}
		});		
	}
	
	/**
	 * Acts only while the group exists; an MMSI with no marker is a no-op.
	 */
	private void PostTargetRemovedDueToOverflow(String mmsi) {
		if (getGLObjectsAlive()) {
			removeAisMarkerFromMap(mmsi);
			printTablesSize();
		}	
	}

	
	/**
	 * An unknown MMSI does nothing; otherwise the marker is removed from the group and both map
	 * entries are dropped together to keep the maps in step.
	 */
	private void removeAisMarkerFromMap (String mmsi) {
		Long longVal = _mmsiToMarker.get(mmsi);
		if (longVal != null) {
			long markerToDel = longVal.longValue();
			Dbg.println("AIS:removeMarker");
			_mapView.removeMarker(_aisPois, markerToDel, true);
		    _markerToMmsi.remove(longVal);
			_mmsiToMarker.remove(mmsi);

		}		
	}
	
	/**
	 * Icon path and scale come from AisUtils, based on the message and its staleness. The marker
	 * is anchored bottom-centre at the position and rotated by the true heading only for position
	 * reports with a valid heading, otherwise 0; a valid heading of 270 gives angle 270f.
	 */
	private void addAisMarkerToMap(String mmsi, AisMessage aisMessage,
			long updateTime, boolean isStale) {
		Position pos = aisMessage.getValidPosition();
		if (pos != null) {

			boolean showImmediately = true;
			String path = AisUtils.get_ais_target_icon_path(aisMessage, isStale);
			boolean shouldFadeInwhenAdding = true;
			int anchorType = MapView.BOTTOM_CENTER;
			float iconScaleValue = (float)AisUtils.get_ais_target_density(aisMessage, isStale); 
			float lon = (float)pos.getLongitude();
			float lat = (float)pos.getLatitude();
			float angle = 0;
			if (aisMessage instanceof IVesselPositionMessage) {
				IVesselPositionMessage posMessage = (IVesselPositionMessage)aisMessage;
				if (posMessage.isHeadingValid()) {
					angle = (float)posMessage.getTrueHeading();
				}
			} 
			long m = _mapView.addMarkerAtLonLat(_aisPois, showImmediately , 
					 lon, lat, //lon/lat
					 path,
					 shouldFadeInwhenAdding,
					 anchorType,
					 iconScaleValue, angle);
			
			Dbg.println("AIS:addMarkerAtLonLat");
			// The flag is checked so that only the first target on an empty map moves the camera
			// to it.
		    _markerToMmsi.put(new Long(m), mmsi);	  
		    _mmsiToMarker.put(mmsi, new Long(m));
		    
		    // removeGLObjects sets the flag back to true, so after a stop, pause or failed
		    // connection the first target placed again recenters the camera. The move itself is
		    // posted through runOnUiThread.
		    if (_recenterOnNextMarker) {
		    	_recenterOnNextMarker = false;
		    	recenterMap(lon, lat);
		    }
		} 
	}
	
	
	/**
	 * Diagnostic only: it logs both map sizes, and differing sizes mean an add or remove touched
	 * one map but not the other.
	 */
	private void printTablesSize() {
	    int sz1 = _mmsiToMarker.size();
	    int sz2 = _markerToMmsi.size();
	    if (sz1 != sz2) {
	    	Dbg.println("AIS NmeaInstrumentsUI IllegalStateException:"+sz1+" !="+sz2);
	    }
	    Dbg.println("AIS _mmsiToMarker="+sz1+", _markerToMmsi="+sz2);	
	}
	

	
	@Override
	public void onMarkerClick(long markerGroup, long marker, int index) {
		Long longobj = new Long(marker);
		String mmsi = _markerToMmsi.get(longobj);
		if (mmsi != null) {
			handleMarkerClick(mmsi);
		}

	}
	
	/**
	 * The maps are cleared even when no group exists, and exceptions from clearing are swallowed.
	 * Resetting _recenterOnNextMarker makes the next target recenter the map.
	 */
	private void removeGLObjects () {
		if (_aisPois != 0) {
		    Dbg.println("AIS:removeMarkerGroup" +_aisPois);

			_mapView.removeMarkerGroup(_aisPois);
			_aisPois = 0;
		}
		try {
			_markerToMmsi.clear();
		}  catch (Exception e) {}
		try {
			_mmsiToMarker.clear();
		} catch (Exception e) {}
		_recenterOnNextMarker = true;
	}
	
	/**
	 * The float lon/lat from addAisMarkerToMap are widened to double, and the move is posted to
	 * the UI thread.
	 */
	private void recenterMap(final double lon, final double lat) {
		Activity activity = (Activity)_navigator.getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				PostRecenterMap(lon, lat);
			}
		});		
		
	}
	
	private void PostRecenterMap(double lon, double lat) {
		MapViewLayout mlv = _navigator.getContainerMapView();
		mlv.moveMapToLonLat(lon, lat);
	}
	
	
	/**
	 * The service returns a pair whose first element must be an AisTargetOverlay and whose second
	 * an AisTargetStaticInfo, or the casts throw. If the key/value list is empty no dialog is
	 * shown. Dialog id 11 is the one dismissAisTargetDetails removes.
	 */
	private void handleMarkerClick(String mmsi) {
		Pair pair =  NmeaInstrumentsService.getStaticDataAboutMmsi(mmsi);
		if (pair == null) {
			Dbg.println("IllegalStateException: could not figure out static data bout mmsi"+mmsi);
		} else {
			AisTargetOverlay aoverlay = (AisTargetOverlay)pair.first;
			AisMessage aisMessage = aoverlay.aisMessage;
			
			AisTargetStaticInfo sinfo =  (AisTargetStaticInfo)pair.second;
			
			Vector vec = AisUtils.AisMessageToKeyValuePairs(aisMessage, sinfo, aoverlay);
			int sz = vec.size();
			if (sz > 0) {
				final ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_navigator.getContext();
				LayoutInflater factory = activity.getLayoutInflater();
				final View view = factory.inflate(R.layout.ais_target_details, null);
				ListView lv = (ListView)view.findViewById(R.id.list);
				KeyValueListAdapter adapter = new KeyValueListAdapter(activity, vec);
				lv.setAdapter(adapter);
				Button dismissButton = (Button)view.findViewById(R.id.dismiss_button);
				dismissButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismissAisTargetDetails();
					}
					
				});
				activity.prepareDialogWithCustomView_1("AIS Target Details", view);
				activity.showDialog(11);
			} 
		}
	}
	
	/**
	 * Removes dialog 11 opened by handleMarkerClick; any exception is ignored.
	 */
	private void dismissAisTargetDetails() {
		try {
			ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_navigator.getContext();
			activity.removeManagedDialog(11);
		} catch (Exception exc) {}	
	}
	
	
	/**
	 * Casts the navigator's context, so a context that is not an ActivityWithBuiltInDialogs throws
	 * ClassCastException in every caller.
	 */
	private ActivityWithBuiltInDialogs getActivityWithBuiltInDialogs() {
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_navigator.getContext();
		return activity;
	}
	
	/**
	 * Uses dialog id 1, separate from the connecting dialog (0) and target details (11).
	 */
	private void giveErrorMessage(String msg) {
		ActivityWithBuiltInDialogs activity = this.getActivityWithBuiltInDialogs();
		String title = "Error";
		activity.prepareInfoDialog(title,msg, null);
		activity.showDialog(1);
	}
	
	private void removeConnectingToAisDialog() {
		try {
			ActivityWithBuiltInDialogs activity = this.getActivityWithBuiltInDialogs();
			activity.removeManagedDialog(0);
		} catch (Exception exc) {}
	}
	
	/**
	 * A link type other than 0 or 1 leaves the title and message empty. For example, type 0 with
	 * host "h" and port 2000 gives "Please wait while we connect to h:2000". Dialog id 0 is the
	 * one removeConnectingToAisDialog removes.
	 */
	private void showConnectingToAisDialog() {
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		String hostname = prefs.getAisHostName();
		int port = prefs.getAisPort();
		
		ActivityWithBuiltInDialogs activity = this.getActivityWithBuiltInDialogs();
		String title = "";
		String message = "";
		// link type 0 is TCP/IP, 1 is UDP
		int linkType = prefs.getNmeaLinkType();
		if (linkType == 1) {
			title = "Listening over UDP";
			message = "Please wait while we listen for messages on port :" + port;
		} else if (linkType == 0) {
			title = "Connecting";
			message = "Please wait while we connect to " +hostname+":"+ port;
		}
		
		activity.prepareCancellableDialog(title,
				message,
				_cancelConnectingToAis);
		activity.showDialog(0);	
	}

	private void PostConnectionSuccessful() {
		removeConnectingToAisDialog();

	}
	
	/**
	 * The order is: close the connecting dialog, show the error, then stop the controller and drop
	 * the marker group.
	 */
	private void PostConnectionError(String message) {
		removeConnectingToAisDialog();
		giveErrorMessage(message);
		disconnectFromAisAndRemoveGLObjects();
	}
	
	private void endAisConnection() {
		if (_nmeaServiceController != null) {
			_nmeaServiceController.stopAis();
		}
		
	}

	private void disconnectFromAisAndRemoveGLObjects() {
		endAisConnection();
		removeGLObjects();
	}

	
	/**
	 * copyData runs on the calling thread and writes into _nonAisData, which PostNonAisData later
	 * reads on the UI thread. Only valid values overwrite, so a reading persists until replaced.
	 */
	@Override
	public void nonAisInstrumentsData(RawInstrumentsData data) {
		data.copyData(_nonAisData);
		
		final ActivityWithBuiltInDialogs activity = this.getActivityWithBuiltInDialogs();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				PostNonAisData();
			}
		});

	}
	

	/**
	 * Hides the panel when all four readings are NaN and creates it lazily on the first valid one.
	 * A reading claims a text cell the first time it is valid, so cells fill in order of first
	 * appearance. For example, if depth arrives before any wind, depth takes row0col0 and wind
	 * later takes row0col1.
	 */
	void PostNonAisData() {
		if (!getGLObjectsAlive()) {
			return;
		}
		boolean windSpeedValid = RawInstrumentsData.isValueValid(_nonAisData.windSpeed);
		boolean windDirectionTrueValid = RawInstrumentsData.isValueValid(_nonAisData.windDirectionTrue);

		boolean waterDepthValid = RawInstrumentsData.isValueValid(_nonAisData.waterDepth);
		boolean waterTemperatureValid = RawInstrumentsData.isValueValid(_nonAisData.waterTemperature);

		boolean showSomething = true;
		if (!windSpeedValid && !windDirectionTrueValid && !waterDepthValid && !waterTemperatureValid) {
			showSomething = false;
		}
		
		if (!showSomething) {
			if (_topInstrumentsView != null) {
				_topInstrumentsView.setVisibility(View.GONE);
			}
			return;
		}
		
		if (_topInstrumentsView == null) {
			createInstrumentsView();
		}
		_topInstrumentsView.setVisibility(View.VISIBLE);
		
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		
		if (windSpeedValid || windDirectionTrueValid) {
			// getWindText receives both values even when only one is valid, so one of them may be
			// NaN. A valid true direction also updates the map's wind indicator.
			String windText = prefs.getWindText(_nonAisData.windSpeed, _nonAisData.windDirectionTrue);
			windText = "WIND:"+windText;
			setUpTextField(windText, getWindTextView());
			
			if (windDirectionTrueValid) {
				MapViewLayout mlv = (MapViewLayout)_navigator.getContainerMapView();
				mlv.updateWindDirection(_nonAisData.windDirectionTrue);
			}
		} 
		
		if (waterDepthValid) {
			String waterDepthText = prefs.getDepthWithUnit(_nonAisData.waterDepth);
			waterDepthText = "DEP:"+waterDepthText;
			setUpTextField(waterDepthText, getDepthTextView());
		}
		
		if (waterTemperatureValid) {
			String waterTempText = prefs.getTemperatureWithUnit(_nonAisData.waterTemperature);
			waterTempText = "TEMP:"+waterTempText;
			setUpTextField(waterTempText, getWaterTempView());

		}
		
	}
	
	/**
	 * A null cell (all cells already claimed) is ignored, and null text hides the cell.
	 */
	private void setUpTextField(String text, TextView tv) {
		if (tv != null) {
			if (text == null) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
				tv.setText(text);
			}
		}
	}


	
	private View _topInstrumentsView = null;
	private TextView _windView = null;
	private TextView _depthView = null;
	private TextView _waterTempView = null;

	/**
	 * Four cells but only three readings claim them, so the fourth never becomes visible;
	 * _nextIndex is the next unclaimed cell.
	 */
	private TextView [] _availableTextViews = null;
	int _numTextViews = 4;
	int _nextIndex = 0;
	
	/**
	 * Inflates the panel, adds it full-width on top of the map, and starts with the panel and
	 * every cell hidden; PostNonAisData makes the panel and the cells it fills visible.
	 */
	void createInstrumentsView() {
		LayoutInflater inflater;
		ActivityWithBuiltInDialogs activity = this.getActivityWithBuiltInDialogs();
		View view;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.nmea_instruments, null);
		LinearLayout.LayoutParams lparams;
		lparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		MapViewLayout mlv = (MapViewLayout)_navigator.getContainerMapView();
		mlv.addViewOnTop(view, lparams);
		_topInstrumentsView = view;
		_availableTextViews = new TextView[_numTextViews];
		_availableTextViews[0] = (TextView)view.findViewById(R.id.row0col0);
		_availableTextViews[1] = (TextView)view.findViewById(R.id.row0col1);
		_availableTextViews[2] = (TextView)view.findViewById(R.id.row1col0);
		_availableTextViews[3] = (TextView)view.findViewById(R.id.row1col1);
		_nextIndex = 0;
		
		_topInstrumentsView.setVisibility(View.GONE);
		
		for (int i = 0; i < _availableTextViews.length; i++) {
			_availableTextViews[i].setVisibility(View.GONE);
		}
	}
	
	/**
	 * Clears the cell assignments so that a recreated panel hands out cells from index 0 again.
	 */
	void removeInstrumentsView() {
		if (_topInstrumentsView != null) {
			MapViewLayout mlv = (MapViewLayout)_navigator.getContainerMapView();
			mlv.removeViewFromTop(_topInstrumentsView);
			_topInstrumentsView = null;
			_nextIndex = 0;
			_availableTextViews = null;
			_windView = null;
			_depthView = null;
			_waterTempView = null;
		}
	}
	
	/**
	 * Returns null once all four cells have been handed out.
	 */
	private TextView getNextTextView() {
		TextView tv = null;
		
		if (_availableTextViews != null) {
			int numAvailable = _availableTextViews.length;
			if (_nextIndex < numAvailable) {
				tv = _availableTextViews[_nextIndex];
				_nextIndex++;
			}
		}
		return tv;
	}
	
	/**
	 * Each getter claims a cell once and caches it, so the reading keeps the same cell until
	 * removeInstrumentsView.
	 */
	private TextView getWindTextView() {
		if (_windView == null) {
			_windView = getNextTextView();
		}
		return _windView;
	}
	
	private TextView getDepthTextView() {
		if (_depthView == null) {
			_depthView = getNextTextView();
		}
		return _depthView;
		
	}
	
	private TextView getWaterTempView() {
		if (_waterTempView == null) {
			_waterTempView = getNextTextView();
		}
		return _waterTempView;		
	}	

}
