/*
 * Runs storage operations on tracks, imported routes, waypoint collections, offline maps and
 * caches, wrapping each background RouteDbOperation in dialogs. Delete, reverse and append calls
 * go through doRouteDbAction, which checks the selection, shows the progress dialog and starts the
 * operation on a thread; rename first asks for a name in a text-input dialog, and onTextEntered
 * starts the operation. Deleting all maps or all caches first asks for confirmation, and its Yes
 * handler enters doRouteDbAction. The result comes back on the worker thread through
 * routeDbOperResult and is posted to the UI thread, where the progress dialog is closed, an error
 * or success message is shown, and after success the client's postOperBuildView is called. _rdbo
 * holds the running operation so OnActivityPause can cancel it.
 */
package milator.view;

import android.content.DialogInterface;

import java.util.Vector;

import milator.routeimport.RouteDb;
import milator.routeimport.RouteDbOperation;
import milator.routeimport.RouteDbOperationListener;
import milator.storage.TrackStore;
import milator.util.MGLMapHelper;

// Operation codes used with RouteDbOperation:
// 0 delete my tracks, 1 delete imported routes, 2 delete imported waypoint collections,
// 3 rename imported route, 4 rename imported waypoint collection,
// 5 reverse my tracks, 6 reverse imported routes,
// 7 delete all offline maps, 8 delete all caches, 9 append to default waypoints.
// Dialog ids: 1 info, 2 choice, 3 progress, 4 text input.
public class RouteDbOperationUtil implements RouteDbOperationListener,
                                             ActivityWithBuiltInDialogs.TextInputListener
{

    /**
     * Called only after a successful operation, with its code; for example 0 after tracks have
     * been deleted.
     */
    public interface RouteDbOperationUtilClient {
        public void postOperBuildView(int operator);
    }
    
    
    /**
     * When true, the screen is kept on from the start of a doRouteDbAction operation until its
     * result is handled.
     */
    private boolean _keepScreenOnDuringOper = false;
    /* 
     * following two members maintain "state" need to display the
     * right dialog box after the user enters rename information.
     */
    private boolean _wayptMode =false;
    /**
     * Rename target stored by renameAction; onTextEntered casts it according to _wayptMode, so the
     * two fields must be set together.
     */
    private Object _wayOrTrack = null;
    private ActivityWithBuiltInDialogs _activity;
    /**
     * Operation started most recently; replaced by every new start and set to null when its result
     * is handled or on pause.
     */
    private RouteDbOperation _rdbo;
    private RouteDbOperationUtilClient _listener;
    
    /**
     * Yes handler of the "Delete All Maps?" dialog; it removes the choice dialog (id 2) and starts
     * code 7 with a null vector, which doRouteDbAction accepts for this code.
     */
    private DialogInterface.OnClickListener _deletionConfirmed =
        new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            try {_activity.removeManagedDialog(2);}catch (Exception e) {}
            doRouteDbAction((Vector)null, 7);
        }
    };

    /**
     * Yes handler of the "Delete All Caches?" dialog; same steps as above with code 8.
     */
    private DialogInterface.OnClickListener _backgroundMapsDeletionConfirmed =
        new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            try {_activity.removeManagedDialog(2);}catch (Exception e) {}
            doRouteDbAction((Vector)null, 8);
        }
    };
    
    // argument may be null if oper is delete all offline maps or delete all caches.
    private void doRouteDbAction(Vector vec, int oper) {
        // The operation runs unless the selection is null or empty for a code other than 7 or 8.
        // Example: an empty vector with code 0 shows "Please select tracks you want to delete."; a
        // null vector with code 7 goes ahead.
        if (!((vec == null || vec.size() == 0) && (oper != 7 
        	                                    && oper != 8)))
        {
            try {
                boolean canDel = true;
                if (canDel) {
                    // Default texts used for codes 0, 1 and 2; codes 5, 6, 9, 7 and 8 replace them
                    // below. Codes 7 and 8 set no arguments on the operation.
                    String title = "Deleting selected Tracks.";
                    String message = "Please wait while we delete selected tracks ...";
                        
                    _rdbo = new RouteDbOperation(oper, this);
                        if (oper == 0) {
                            _rdbo.setDeleteMyTrackArgs(vec);
                        }
                        else if (oper == 1) {
                            _rdbo.setDeleteImportedRouteArgs(vec);
                        }
                        else if (oper == 5 || 
                                 oper == 6) {    
                            _rdbo.setReverseTrackEntryArgs(vec);
                            title = "Reversing selected Tracks.";
                            message = "Please wait while we reverse selected tracks ...";
                        }
                        else if (oper == 2) {
                            _rdbo.setDeleteImportedWayptCollectionArgs(vec);
                        }
                        else if (oper == 9) {
                        	title = "Appending to Default Way Points.";
                        	message = "Please wait while we we append to default way points ...";
                        	_rdbo.setAppendWayptCollectionArgs(vec);
                        }
                        else if (oper == 7) {
                            title = "Deleting downloaded maps..";
                            message = "Please wait while we delete downloaded maps...";
                        }
                        else if (oper == 8) {
                        	title = "Deleting caches..";
                        	message = "Please wait while we delete caches...";
                        }
                        if (_rdbo != null) {
                            _activity.prepareNonCancellableProgressDialog(title, message);
                            _activity.showDialog(3);
                            if (_keepScreenOnDuringOper)
                                MGLMapHelper.keepScreenOn(true, _activity);
                            // The operation runs on its own thread and reports through
                            // routeDbOperResult; the progress dialog stays up until then.
                            Thread thr = new Thread(_rdbo);
                            thr.start();
                        }
                } 
            }
            catch (Exception e) {}    
        }
        else {
            String title = "Select Tracks";
            String opername = "delete";
            // Only codes 5 and 6 say "reverse"; every other code, 9 included, says "delete".
            if (oper == 5 ||
                oper == 6)
                opername = "reverse";
            String mesg = "Please select tracks you want to " + opername +".";
            _activity.prepareInfoDialog(title, mesg, null);
            _activity.showDialog(1);
        }
    }
    
    
    public RouteDbOperationUtil(ActivityWithBuiltInDialogs activity, 
                                RouteDbOperationUtilClient listener) {
        this(activity, listener, false);
    }
    public RouteDbOperationUtil(ActivityWithBuiltInDialogs activity, 
                                RouteDbOperationUtilClient listener,
                                boolean keepScreenOnDuringOper 
                                ) 
    {
        _activity = activity;
        _listener = listener;
        _keepScreenOnDuringOper = keepScreenOnDuringOper; 
        _rdbo = null;
    }
    
    /**
     * Only the first line is kept and then trimmed. Example: "Lake Trail\nnotes" becomes "Lake
     * Trail"; "   " trims to empty and shows "Please enter a valid name." A null or empty input
     * does nothing at all.
     */
    @Override public void onTextEntered(String str) {
        if (str != null && !str.equals("")) {
            // multi-line text box can return multiple lines.
            int newLineIndex = str.indexOf('\n');
            if (newLineIndex != -1) {
                str = str.substring(0, newLineIndex);
            }
            
            str = str.trim();
            
            if (str != null && !str.equals("")) {
                // The text-input dialog (id 4) is closed before the progress dialog opens.
                try {_activity.dismissDialog(4);}
                catch (Exception e) {}

                if (_wayptMode) {
                    RouteDb.WayptCollectionEntry wayptEntry = (RouteDb.WayptCollectionEntry) _wayOrTrack;
                    // Code 4 renames a waypoint collection, code 3 an imported route; which one is
                    // chosen depends on the _wayptMode stored by renameAction.
                    _rdbo = new RouteDbOperation(4, this);
                    _rdbo.setRenameImportedWayptCollectionArgs(wayptEntry, str);
                }
                else {
                    TrackStore.TrackEntry trackEntry = (TrackStore.TrackEntry) _wayOrTrack;
                    _rdbo = new RouteDbOperation(3, this);
                   _rdbo.setRenameImportedRouteArgs(trackEntry, str);
                }
                
                _activity.prepareNonCancellableProgressDialog("Renaming", "Renaming...");
                _activity.showDialog(3);
                
                Thread thr = new Thread(_rdbo);
                
                thr.start();                    
            }
            else {
                String title = "Input Error";
                String mesg = "Please enter a valid name.";
                _activity.prepareInfoDialog(title, mesg, null);
                _activity.showDialog(1);
            }
        }
    }
    
    /**
     * Stores the target for onTextEntered and opens the text-input dialog (id 4) with empty
     * starting text; a null target shows an info dialog instead.
     */
    private void renameAction(Object wayOrTrack, boolean wayptMode) {
       if (wayOrTrack != null) {
    	   _wayOrTrack = wayOrTrack;
    	   _wayptMode = wayptMode;
    	   String title = "Rename";
    	   String mesg = "Please enter a new name.";
    	   _activity.prepareTextInputDialog(title, mesg, "", this, null);
    	   _activity.showDialog(4);
       }       
       else {
    	   String title = "Please select";
    	   String mesg = "Nothing selected for renaming.";
    	   _activity.prepareInfoDialog(title, mesg, null);
    	   _activity.showDialog(1);
       }
    }
    
    public void rename(RouteDb.WayptCollectionEntry entry) {
    	renameAction(entry, true);
    }

    public void rename(TrackStore.TrackEntry entry) {
    	renameAction(entry, false);
    }

	public void deleteMyTracks(Vector vec) {
            doRouteDbAction(vec, 0);
	}

        public void deleteImportedRoutes(Vector vec) {
            doRouteDbAction(vec, 1);
	} 

        public void deleteImportedWayptCollections(Vector vec)
        {
                doRouteDbAction(vec, 2);
        }

        public void appendToDefaultWayPoints(Vector vec) {
        	doRouteDbAction(vec, 9);
        }
    
        public void reverseMyTracks(Vector vec) {
            doRouteDbAction(vec, 5);
	}

        public void reverseImportedRoutes(Vector vec) {
            doRouteDbAction(vec, 6);
	}
    
               
    /**
     * Starts nothing itself; code 7 runs only after Yes in the confirmation dialog.
     */
    public void deleteAllMaps() {
        deleteAllMapsAfterAsking();
    }
    
    /**
     * Starts nothing itself; code 8 runs only after Yes in the confirmation dialog.
     */
    public void deleteAllBackgroundMaps() {
    	deleteAllBackgroundMapsAfterAsking();
    }
    
    /**
     * Called on the operation's thread; posted to the UI thread because the handling shows dialogs
     * and notifies the client.
     */
    @Override public void routeDbOperResult(final int operator, 
                                            final boolean err,
                                            final String mesg) {
        _activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                PostRouteDbOperResult(operator, err, mesg);
            }
        });
    }
    
    private void PostRouteDbOperResult(int operator,
                                       boolean err, 
                                       final String errMsg) {
        
        // Undoes the keep-screen-on set at the start, whether the operation failed or succeeded.
        if (_keepScreenOnDuringOper)
            MGLMapHelper.keepScreenOn(false, _activity);
        
        // Cleared first, so a pause after this point does not cancel an operation that has already
        // finished.
        _rdbo = null;
        
        try{_activity.dismissDialog(3);} catch(Exception e){}
        if (err) {
            String mesg = "";
         	
            // The error text follows the prefix with no separator: code 3 with "name exists" gives
            // "Renaming error:name exists", and code 9 gives "Append Error" followed directly by
            // the message.
            if (operator == 2 || operator == 1
            		|| operator == 7 || operator == 8
            		|| operator == 0 ) {
        		mesg = "Deletion error:";
        	}
        	else if (operator == 4 || operator == 3) {
        		mesg = "Renaming error:";
        	}
        	else if (operator == 5 || operator == 6) {
        		mesg = "Reversing error:";
        	}
        	else if (operator == 9) {
        		mesg = "Append Error";
        	}
            if (errMsg != null) {
                mesg += errMsg; 
            }
            String title = "Error";
            _activity.prepareInfoDialog(title, mesg, null);
            _activity.showDialog(1);
        }
        else {
        	String mesg;
        	if (operator == 2 || operator == 1
        		|| operator == 7 || operator == 8
                || operator == 0 ) {
            	mesg = "Deletion successful.";
        	}
        	else if (operator == 4 || operator == 3) {
            	mesg = "Renaming successful.";        		
        	}
        	else if (operator == 5 || operator == 6) {
            	mesg = "Reversing successful.";
            	// Only code 5, reversing a recorded track, adds the note that the result is saved
            	// under Imported Routes.
            	if (operator == 5) {
            		mesg += " You selected a recorded track to reverse." + 
            		     " The reversed track is now saved under Imported Routes." +
            		     " The reverse operation preserved all information with the exception of absolute time. Relative time info was preserved.";
            	}
        	}
        	else {
        		// Reached by code 9 and by any code not listed above.
        		mesg = "Operation Successful.";
        	}
            String title = "Success";
            _activity.prepareInfoDialog(title, mesg, null);
            _activity.showDialog(1);
            // The client is notified only on success, after the success dialog is shown.
            if (_listener != null) {
                _listener.postOperBuildView(operator);
            }   
        }
    }
    
	/**
	 * Cancels the running operation and forgets it; any exception from cancel is ignored. The
	 * progress dialog is not touched here.
	 */
	public void OnActivityPause() {
		try {
            if (_rdbo != null){
                _rdbo.cancel();
                _rdbo = null;
            }        
        }
        catch (Exception e){}
    }
    
    /**
     * Choice dialog (id 2); only Yes has a handler, so No just closes it.
     */
    private void deleteAllMapsAfterAsking() {
        String title = "Delete All Maps?"; 
        String message = "This will delete all downloaded maps from your device. Continue?";
        _activity.prepareCustomAskDialog(title,
                                         message,
                                         "Yes", 
                                         "No", 
                                         _deletionConfirmed, 
                                         null);
        _activity.showDialog(2);
    }

    private void deleteAllBackgroundMapsAfterAsking() {
        String title = "Delete All Caches?"; 
        String message = "This will only delete caches. Offline maps will not be deleted. Continue?";
        _activity.prepareCustomAskDialog(title,
                                         message,
                                         "Yes", 
                                         "No", 
                                         _backgroundMapsDeletionConfirmed, 
                                         null);
        _activity.showDialog(2);
    }
    
}
