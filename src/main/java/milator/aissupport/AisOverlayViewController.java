/*
 * Keeps a live set of AIS vessel markers on a Mapbox map, fed by NmeaConnectionManager listener
 * callbacks. Each AIS message first updates a per-MMSI static-info cache and then, if it has a
 * valid position, replaces that vessel's marker in a single marker group. Two maps, MMSI to
 * overlay and marker pointer to MMSI, let a tap be resolved back to a vessel, and both caches are
 * capped by evicting their first key in insertion order. Targets not updated within a preference
 * threshold are periodically redrawn with a stale icon. Start, stop, pause and resume attach or
 * detach the listener, and stopping also clears the markers, caches and connecting dialog.
 */
package milator.aissupport;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mapbox.mapboxgl.views.MapView;
import com.mapbox.mapboxgl.views.MarkerTapListener;

import dk.dma.ais.message.AisMessage;
import dk.dma.ais.message.IVesselPositionMessage;
import dk.dma.enav.model.geometry.Position;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import net.sf.marineapi.nmea.sentence.Sentence;

import milator.mbglintf.MapViewLayout;
import milator.mbglintf.TrackListScreenNavigator;
import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;
import milator.util.Dbg;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

class AisOverlayViewController implements NmeaConnectionManager.NmeaConnectionManagerDelegate, MarkerTapListener {
	/**
	 * When an insert pushes the static-info cache past this size, the first key in insertion order
	 * is dropped, so at most one entry is evicted per message.
	 */
	private static int MAX_STATIC_INFO_TO_TRACK = 1500;
	/**
	 * Checked by handleAisMessage. It is set true when the listener is added and false before it
	 * is removed, so messages that arrive while it is false are ignored.
	 */
	private boolean		_callbacksEnabled = false;
	
	/**
	 * Keyed by the MMSI as a decimal string and created lazily. Existing entries are updated in
	 * place, so insertion order reflects when each vessel was first seen.
	 */
	private LinkedHashMap<String, AisTargetStaticInfo>	_aisTargetsStaticInfoMap = null;
	/**
	 * Each update removes and re-puts its MMSI, moving it to the end, so the first key is the
	 * least recently updated target.
	 */
	private LinkedHashMap<String, AisTargetOverlay>		_aisTargetsOnMap = null;
	/**
	 * Reverse index from native marker pointer to MMSI, used to resolve taps. It is kept in step
	 * with _aisTargetsOnMap by addMmsiToOverlay and removeMmsiFromOverlay.
	 */
	private HashMap<Long, String>						_markerToMmsi = null;
	
	private int					MAX_TARGETS_TO_TRACK = 750;
	/**
	 * Native marker group handle. 0 means no group exists; one is created on the first positioned
	 * message and the handle is reset to 0 by removeGLObjects.
	 */
	private long				_aisPois = 0;
	
	NmeaConnectionManager _reader = null;
	private MapView _mapView;
	private TrackListScreenNavigator _navigator;
	
	/**
	 * Given to the connecting dialog, so cancelling it disconnects and clears all markers.
	 */
	private Cancellable _cancelConnectingToAis = new Cancellable() {
		@Override
		public void cancel() {
			disconnectFromAisAndRemoveGLObjects();
		}
	};
	
	/**
	 * Set only when a pause interrupts a live connection, so resume reconnects only in that case.
	 */
	private boolean 		_aisWasPaused = false;
	/**
	 * Limits automatic recentering to the first target until removeGLObjects resets this flag.
	 */
	private boolean			_mapRecentered = false;
	/**
	 * Starting at 0 makes the first stale-target check run immediately.
	 */
	private long			_lastOldTargetIdentifyTime = 0;
	
	
	public AisOverlayViewController(TrackListScreenNavigator navigator) {
		_navigator = navigator;
		MapViewLayout mlv = _navigator.getContainerMapView();
		_mapView = mlv.getMapView();
	}
	
	private void setEnableCallbacks(boolean val) {
		_callbacksEnabled = val;
	}
	@Override
	public void handleAisMessage(AisMessage aisMessage) {
		if (_callbacksEnabled) {
			addAisTargetToOverlay(aisMessage);
		}
	}
	private AisTargetStaticInfo getAisTargetStaticInfo(AisMessage aisMessage) {
		 // Returns null both when the cache has not been created yet and when the MMSI is unknown.
		 if (_aisTargetsStaticInfoMap != null) {
			 int mmsiNumber = aisMessage.getUserId();
			 String mmsi = "" + mmsiNumber;
			 boolean alreadyPresent = _aisTargetsStaticInfoMap.containsKey(mmsi);
			 if (alreadyPresent) {
				 return _aisTargetsStaticInfoMap.get(mmsi);
			 }
		 }
		 return null;
	}
	
	private void updateStaticInfo(AisMessage aisMessage) {
		
		if (_aisTargetsStaticInfoMap == null) {
			_aisTargetsStaticInfoMap = new LinkedHashMap<String, AisTargetStaticInfo>();
		}
		int mmsiNumber = aisMessage.getUserId();
		String mmsi = "" + mmsiNumber;
		boolean alreadyPresent = _aisTargetsStaticInfoMap.containsKey(mmsi);
		if (alreadyPresent) {
			AisTargetStaticInfo sinfo = _aisTargetsStaticInfoMap.get(mmsi);
			sinfo.updateFromAisMessage(aisMessage);
		} else {
			// The factory may return null, in which case nothing is cached for this MMSI.
			AisTargetStaticInfo sinfo = AisTargetStaticInfo.AisTargetStaticInfoFromAisMessage(aisMessage);
			if (sinfo != null) {
				_aisTargetsStaticInfoMap.put(mmsi, sinfo);
			}
		}
		int sz = _aisTargetsStaticInfoMap.size();
		// Example: with the cap at 1500, the 1501st distinct MMSI raises the size to 1501, and the
		// earliest-seen MMSI is removed, leaving 1500.
		if (sz > MAX_STATIC_INFO_TO_TRACK) {
			try
			{
				String firstMmsi = _aisTargetsStaticInfoMap.keySet().iterator().next();
				_aisTargetsStaticInfoMap.remove(firstMmsi);
			} catch (Exception ign) {
				Dbg.println("AIS Static Info Illegal State:" + ign.toString());
			}
		}		
	}
	
	private void addAisTargetToOverlay(AisMessage aisMessage) {
		// Static info is updated for every message, including messages with no valid position.
		updateStaticInfo(aisMessage);
		Position pos = aisMessage.getValidPosition();
		if (pos != null) {
			if (_aisTargetsOnMap == null) {
				_aisTargetsOnMap = new LinkedHashMap<String, AisTargetOverlay>();
			}
			if (_markerToMmsi == null) {
				_markerToMmsi = new HashMap<Long, String>();
			}
			// The group is created on first use and set to rotate markers with the map and to send
			// taps to onMarkerClick.
			if (_aisPois == 0) {
				_aisPois = _mapView.makeAndAddMarkerGroup();
				_mapView.markerGroupSetTapCallback(_aisPois, this);
				_mapView.markerGroupSetRotateWithMap(_aisPois, true);

			}
			
			int mmsiNumber = aisMessage.getUserId();
			String mmsi = "" + mmsiNumber;
			boolean alreadyPresent = _aisTargetsOnMap.containsKey(mmsi);
			// An update replaces the marker rather than moving it, which also keeps the reverse
			// index consistent with the new marker pointer.
			if (alreadyPresent) {
				removeMmsiFromOverlay(mmsi);
			}
			addMmsiToOverlay(mmsi, aisMessage, System.currentTimeMillis(), false);
			
			// The stale-target scan is throttled inside this call, so running it on each message
			// stays cheap.
			identifyOldTargetsIfNecessary();
			// Too many targets being tracked. Delete the first one. 
			// This assumes that there is an even distribution of messages across the targets and the first one in the
			// hash is the oldest one.
			int currsz = _aisTargetsOnMap.size();
			// Each message adds at most one target, so removing one entry brings the size back to
			// 750.
			if (currsz > MAX_TARGETS_TO_TRACK) {
				try
				{
					String firstMmsi = _aisTargetsOnMap.keySet().iterator().next();
					if (firstMmsi != null) {
						removeMmsiFromOverlay(firstMmsi);
					}
				} catch (Exception ign) {
					Dbg.println("AIS Cache Illegal State:" + ign.toString());
				}
			}
			
			Dbg.println("AIS MAP SIZE =" + _aisTargetsOnMap.size() + ", MARKER MAP SIZE=" + _markerToMmsi.size() + 
				", STATIC SIZE=" + _aisTargetsStaticInfoMap.size());

		}
		
	}
	
	/**
	 * staleMessage picks the icon and density, and updateTime is stored as given, so a stale
	 * redraw keeps the target's original time rather than the current time.
	 */
	private void addMmsiToOverlay(String mmsi, AisMessage aisMessage, long updateTime, boolean staleMessage) {
		Position pos = aisMessage.getValidPosition();
		if (pos != null) {
			boolean icon = true;
			String urlOrText = AisUtils.get_ais_target_icon_path(aisMessage, staleMessage);
			boolean renderImmediately = true;
			int anchorType = MapView.BOTTOM_CENTER;
			float imageDensity = AisUtils.get_ais_target_density(aisMessage, staleMessage);
			float longitude = (float)pos.getLongitude();
			float latitude = (float)pos.getLatitude();
			// The heading stays 0 unless the message is a position report with a valid true
			// heading.
			float initialAngle = 0;
			if (aisMessage instanceof IVesselPositionMessage) {
				IVesselPositionMessage posMessage = (IVesselPositionMessage)aisMessage;
				if (posMessage.isHeadingValid()) {
					initialAngle = posMessage.getTrueHeading();
				}
			}
			long markerPtr = _mapView.addMarkerAtLonLat(_aisPois, icon, longitude, latitude, urlOrText, renderImmediately, anchorType, imageDensity, initialAngle);
			AisTargetOverlay pair = new AisTargetOverlay(aisMessage, markerPtr, updateTime);
			int oldsz = _aisTargetsOnMap.size();
			_aisTargetsOnMap.put(mmsi, pair);									
			_markerToMmsi.put(new Long(markerPtr), mmsi);
			// Recentering happens only when the map held no targets before this one and has not
			// already been recentered.
			if (oldsz == 0 && !_mapRecentered) {
				_mapRecentered = true;
				recenterMap(longitude, latitude);
			}
			
		}
		
	}
	
	/**
	 * Precondition: mmsi must be in _aisTargetsOnMap. Callers either check containsKey first or
	 * take the key from the map itself.
	 */
	private void removeMmsiFromOverlay(String mmsi) {
		AisTargetOverlay pair = _aisTargetsOnMap.get(mmsi);
		long markerToDel = pair.markerPtr;
		Long longVal = new Long(markerToDel);
		_mapView.removeMarker(_aisPois, markerToDel, true);
		_markerToMmsi.remove(longVal);
		_aisTargetsOnMap.remove(mmsi);
	}
		
	
	@Override
	public void onMarkerClick(long markerGroupPtr, long markerPtr, int markerIndex) {
		Long longobj = new Long(markerPtr);
		String mmsi = _markerToMmsi.get(longobj);
		// Taps on markers that are no longer in both maps are ignored.
		if (mmsi != null) {
			 AisTargetOverlay pair = _aisTargetsOnMap.get(mmsi);
			 if (pair != null) {
				 handleMarkerClick(pair);
			 }
		}
	}

	/**
	 * Each clear sits in its own try because any of the three maps may still be null if no
	 * message, or no positioned message, has arrived.
	 */
	private void removeGLObjects() {
		if (_aisPois != 0) {
			_mapView.removeMarkerGroup(_aisPois);
			_aisPois = 0;
		}
		_mapRecentered = false;
		try {
			_aisTargetsOnMap.clear();
		} catch (Exception ex) {
		}
		try {
			_aisTargetsStaticInfoMap.clear();
		} catch (Exception ex) {
		}
		try {
			_markerToMmsi.clear();
		} catch (Exception ex) {
		}
	}
	
	private void recenterMap(final double longitude, final double latitude) {
		Activity activity = (Activity)_navigator.getContext();
		// The camera move is posted to the activity's UI thread, whatever thread delivered the AIS
		// message.
		activity.runOnUiThread(new Runnable(){
	        public void run() {
	        	PostRecenterMap(longitude, latitude);
	        }
	    });

	}
	private void PostRecenterMap (double longitude, double latitude) {
		MapViewLayout mlv = _navigator.getContainerMapView();
		mlv.moveMapToLonLat(longitude, latitude);		
	}
	private void handleMarkerClick(AisTargetOverlay aoverlay) {
		AisMessage aisMessage = aoverlay.aisMessage;
		AisTargetStaticInfo sinfo = getAisTargetStaticInfo(aisMessage);
		// Rows combine the tapped target's latest message with its cached static info, and no
		// dialog is shown if no rows are produced.
		Vector vec = AisUtils.AisMessageToKeyValuePairs(aisMessage, sinfo, aoverlay);
		int sz = vec.size();
		if (sz > 0) {
			ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_navigator.getContext();
		    View view = activity.getLayoutInflater().inflate(R.layout.ais_target_details, null);
		    ListView listView = (ListView)view.findViewById(R.id.list);
		    ListAdapter adapter = new KeyValueListAdapter(activity, vec);
		    listView.setAdapter(adapter);
		    
		    Button button = (Button)view.findViewById(R.id.dismiss_button);
		    button.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismissAisTargetDetails();
				}
			});
		    activity.prepareDialogWithCustomView_1("AIS Target Details", view);
		    // Dialog id 11 is the same id that dismissAisTargetDetails removes.
		    activity.showDialog(11);
		}
	}
	
	private void dismissAisTargetDetails() {
		try {
			ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_navigator.getContext();
			activity.removeManagedDialog(11);

		} catch (Exception ign) {
			
		}
	}

	private ActivityWithBuiltInDialogs getActivityWithBuiltInDialogs() {
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) _navigator.getContext();
		return activity;
	}
	private void giveErrorMessage(String msg) {
		ActivityWithBuiltInDialogs activity = getActivityWithBuiltInDialogs();
		activity.prepareInfoDialog("Error", msg, null);
		activity.showDialog(1);
	}

	private void startAisConnection() {
		// Does nothing if already connected. Otherwise it shows the cancellable dialog with id 0,
		// registers with the shared connection manager and then enables callbacks.
		if (_reader != null) {
			Dbg.println("Already connected to AIS Server.");
		} else {
			TrackStorePreferences prefs = TrackStorePreferences.getInstance();
			String hostname = prefs.getAisHostName();
			int port = prefs.getAisPort();
			showConnectingToAisDialog(hostname, port);
			_reader = NmeaConnectionManager.getInstance();
			_reader.addListener(this);
			setEnableCallbacks(true);
		}
	}
	
	// NmeaConnectionManagerDelegate callbacks
	@Override
	public void connectionError(boolean firstAttempt, final String message) {
		// Only a failed first attempt is handled here: the error is shown on the UI thread and the
		// reader is detached at once, while later failures are ignored.
		if (firstAttempt) {
			Activity activity = getActivityWithBuiltInDialogs();
			activity.runOnUiThread(new Runnable(){
	            public void run() {
	            	PostConnectionError(message);
	            }
	        });
			stopAisReader();
		}
	}
	
	@Override
	public void connectionSuccessful(boolean firstAttempt) {
		// Only the first success dismisses the connecting dialog.
		if (firstAttempt) {
			Activity activity = getActivityWithBuiltInDialogs();
			activity.runOnUiThread(new Runnable(){
	            public void run() {
	            	PostConnectionSuccessful();
	            }
	        });
		}
	}
	
	@Override			
	public void readerIsAlive() {
		// Lets the stale-target scan run even while no AIS messages arrive.
		identifyOldTargetsIfNecessary();
	}
	
	@Override
	public void handleNonAisMessage(Sentence sentence) {
		
	}
	// End callbacks
	
	
	private void PostConnectionSuccessful() {
		removeConnectingToAisDialog();
	}
	private void PostConnectionError(String message) {
		removeConnectingToAisDialog();
		giveErrorMessage(message);
		disconnectFromAisAndRemoveGLObjects();
	}

	private void stopAisReader() {
		// The gate is closed before detaching, and the removal sits in a try because _reader is
		// null if this runs after a disconnect.
		try {
			setEnableCallbacks(false);
			_reader.removeListener(this);
		} catch (Exception ign) {
		}
		_reader = null;
	}

	private void removeConnectingToAisDialog() {
		try
		{
			ActivityWithBuiltInDialogs activity = getActivityWithBuiltInDialogs();
			activity.removeManagedDialog(0);
		} catch (Exception ign) {
		}
	}
	
	private void showConnectingToAisDialog(String hostname, int port) {
		ActivityWithBuiltInDialogs activity = getActivityWithBuiltInDialogs();
		String title = "Connecting";
		String message = "Please wait while we connect to " + hostname + ":" + port;
		activity.prepareCancellableDialog(title, message, _cancelConnectingToAis);
		activity.showDialog(0);
		
	}
	private void endAisConnection() {
		removeConnectingToAisDialog();
		stopAisReader();
	}
	
	public void OnAisActivityPause() {
		// Only a live connection is ended on pause and remembered for resume, and the markers are
		// kept.
		if (_reader != null) {
			_aisWasPaused = true;
			endAisConnection();
		}
	}
	public void OnAisActivityResume() {
		if (_aisWasPaused) {
			_aisWasPaused = false;
			startAisConnection();
		}
	}
	
	boolean isAisOn() {
		return (_reader != null);
	}
	
	void startAis() {
		startAisConnection();
	}
	
	private void disconnectFromAisAndRemoveGLObjects() {
		endAisConnection();
		removeGLObjects();
	}
	
	void stopAis() {
		disconnectFromAisAndRemoveGLObjects();
	}
	
	private long getTooOldTargetThresholdInMillis() {
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		double inminutes = prefs.getAisTargetLostThreshold();
		// Example: a threshold of 10 minutes gives 10 × 60 × 1000 = 600000 ms.
		long inmillis = (long)(inminutes * 60 * 1000);
		return inmillis;
	}
	
	private void identifyTooOldTargets() {
		Vector vec = new Vector();
		// Hack to make sure that there are obsolete AIS targets that will get replaced with
		// messages indicating that they are too old.
		
		try {
			long TOO_OLD_TARGET_THRESHOLD = getTooOldTargetThresholdInMillis();

			// Candidates are collected first and changed in a second pass, because removing and
			// re-adding keys during this iteration would break the iterator.
			Iterator<String> iter = _aisTargetsOnMap.keySet().iterator();
			while(iter.hasNext()) {
				String mmsi = iter.next();
				AisTargetOverlay aoverlay = _aisTargetsOnMap.get(mmsi);
				long timeElapsedMillis = System.currentTimeMillis() - aoverlay.lastUpdateTime;
				if (timeElapsedMillis >= TOO_OLD_TARGET_THRESHOLD) {
					Pair pair = new Pair(mmsi, aoverlay);
					vec.addElement(pair);
				} 
			}
		} catch (Exception ex) {
			// Catching exceptions due to other threads modifying the hash map while iterating.
			Dbg.println("Exception during identificationloop." + ex.toString());
		}
		// Markers for the too old targets are not removed from the map immediately.
		// We just replace them with a different icon indicating that the message is too old.
		try {
			int sz = vec.size();
			for (int i=0;i < sz;i++) {
				Pair pair = (Pair)vec.elementAt(i);
				String mmsi = (String)pair.first;
				AisTargetOverlay aoverlay = (AisTargetOverlay)pair.second;
				removeMmsiFromOverlay(mmsi);
				// The target is re-added with its original update time and the stale flag, so it
				// moves to the end of the insertion order but is still found, and redrawn, by
				// later scans.
				addMmsiToOverlay(mmsi, aoverlay.aisMessage, aoverlay.lastUpdateTime, true);
			}
		} catch (Exception ex) {
			Dbg.println("Exception during markloop." + ex.toString());
		}
		
	}
	
	private void identifyOldTargetsIfNecessary() {
		long timeElapsedSinceLastRun = System.currentTimeMillis() - _lastOldTargetIdentifyTime;
		// Example: with a threshold of 600000 ms, the scan runs only once at least 300000 ms have
		// passed since the last one.
		if (timeElapsedSinceLastRun >= (getTooOldTargetThresholdInMillis()/2)) {
			identifyTooOldTargets();
			_lastOldTargetIdentifyTime = System.currentTimeMillis();
		}		
	}
}
