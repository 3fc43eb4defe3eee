/*
 * Builds a straight-line route from the device's current position to a chosen waypoint. A help
 * dialog comes first, then a one-shot location request behind a cancellable dialog, then a
 * background CreateTrackEntryToWayPoint run whose track entry goes to the listener. The object
 * itself is the help dialog's click handler, the cancellable behind both waiting dialogs, the
 * location receiver and the route listener. Callbacks from other threads are posted to the UI
 * thread before they touch dialogs. Start it with execute on the UI thread.
 */
package milator.view;

import android.content.DialogInterface;
import android.location.Location;

import milator.pois.Poi;
import milator.routeassist.CreateTrackEntryToWayPoint;
import milator.storage.TrackStore;
import milator.tracker.CurrentLocationReceiver;
import milator.tracker.GetCurrentLocation;
import milator.util.Cancellable;

public  class GotoWayPointHelper implements CreateTrackEntryToWayPoint.CreateTrackEntryToWayPointListener, CurrentLocationReceiver, Cancellable, DialogInterface.OnClickListener {
	GetCurrentLocation _locationGetter = null;
	private CreateTrackEntryToWayPoint _cte = null;
	private Poi _endPoi;
	private ActivityWithBuiltInDialogs _activity;
	private GotoWayPointHelperListener _listener;

	public GotoWayPointHelper(ActivityWithBuiltInDialogs activity, Poi endPoi, GotoWayPointHelperListener listener) {
		_activity = activity;
		_endPoi = endPoi;
		_listener = listener;
	}

	public void execute() {
		startWithHelpMessage();
	}

	private void startWithHelpMessage() {
		String title = "Goto WayPoint";

		String message = "This creates a straight route to the waypoint and turns on route assistance for this **straight line* route. If you wish to follow a different route, please plot it and use route assistance on it.";

		// Passing this as the OK listener makes onClick continue to the location step.
		_activity.prepareCustomInfoDialog(title, message, this, "Ok");
		_activity.showDialog(1);
	}

	/**
	 * Reached from the help dialog's OK button; closes it and asks for the current location.
	 */
	public void onClick(DialogInterface dialog, int whichButton) {
		try {
			_activity.dismissDialog(1);
		} catch (Exception e) {
		}
		startGpsForCurrentLocation();
	}

	private void startGpsForCurrentLocation() {
		_activity.prepareCancellableDialog("Setting up Goto WayPoint" , "Waiting for current location.....", this);
		_activity.showDialog(0);
		_locationGetter = new GetCurrentLocation(this, _activity);
		_locationGetter.execute();
	}

	/**
	 * Nulling the getter makes a repeated cancel do nothing.
	 */
	private void cancelGetLocation() {
		if (_locationGetter != null) {
			_locationGetter.cancel();
			_locationGetter = null;
		}
	}

	/**
	 * Called when a waiting dialog is cancelled. Each step has its own try, so a failure stopping
	 * the location request still lets route creation be cancelled.
	 */
	public void cancel() {
		try {
			cancelGetLocation();
		} catch (Exception e) {
		}
		try {
			cancelCreateTrackEntry();
		} catch (Exception e) {
		}
	}

	/**
	 * Runs on the UI thread. An error ends in an info dialog; a non-null entry is handed to the
	 * listener, if one was given.
	 */
	public void PostTrackEntryToWayPointCreated(boolean err, String errStr, milator.storage.TrackStore.TrackEntry trackEntry) {
		try {
			_activity.dismissDialog(0); // get rid of the waiting dialog.
		} catch (Exception e) {
		};
		if (err) {
			String title = "Error";
			String message = "An error occurred creating route to way point. " + errStr;

			_activity.prepareInfoDialog(title, message, null);
			_activity.showDialog(1);	
		} else {
			if (trackEntry != null) {
				if (_listener != null) {
					_listener.routeToWayPoint(trackEntry);
				}
			}
		}

	}

	/**
	 * Route creation reports on its own thread, so the handling is posted to the UI thread.
	 */
	public void trackEntryToWayPointCreated(final boolean err, final String errStr, final TrackStore.TrackEntry trackEntry) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostTrackEntryToWayPointCreated(err, errStr, trackEntry);
			}
		});
	}
	/**
	 * Does nothing until a route task has been created after a location fix.
	 */
	private void cancelCreateTrackEntry() {
		if (_cte != null) {
			_cte.cancel();
		}
	}
	/**
	 * Runs on the UI thread. A null location ends in a GPS error dialog. Otherwise a second
	 * waiting dialog covers route creation, which gets the coordinates narrowed to float.
	 */
	public void PostUpdateLocation(Location loc, String error) {
		try {
			_activity.dismissDialog(0); // get rid of the waiting dialog.
		} catch (Exception e) {
		};
		if (loc != null) {
			_activity.prepareCancellableDialog("Setting up Goto WayPoint" , "Preparing Route To Way Point.....", this);
			_activity.showDialog(0);
			float latitude = (float) loc.getLatitude();
			float longitude = (float) loc.getLongitude();
			_cte = new CreateTrackEntryToWayPoint(latitude, longitude, _endPoi, this);
			Thread thr = new Thread(_cte);
			thr.start();
		} else {
			String title = "GPS Error.";
			String message = "MyLocation Failed: " + error;

			_activity.prepareInfoDialog(title, message, null);
			_activity.showDialog(1);	
		}
	}

	/**
	 * Location results may arrive off the UI thread, so they are posted there before touching
	 * dialogs.
	 */
	public void updateLocation(final Location loc, final String error) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostUpdateLocation(loc, error);
			}
		});
	}

	/**
	 * Only the one-shot result delivered through updateLocation drives the flow.
	 */
	public void locationUpdated(Location loc, boolean initial) {
		// not expecting any location updates outside the initial
	}


	public interface GotoWayPointHelperListener {
		public void routeToWayPoint(TrackStore.TrackEntry createdTE);
	}


}
