/*
 * Saves or loads an EditableRoute, as selected by the constructor's operation code, and reports
 * the outcome through EditableRouteSaverLoaderListener. Callers set inputs with setSaveArgs or
 * setLoadArgs before run. On save, a null track entry makes RouteDb create a new stored route
 * under the given name, and otherwise the route is serialized into the existing entry. Errors are
 * collected into _err and _errMsg, not thrown, and cancel only suppresses the callback.
 */
package milator.storage;

import milator.routeimport.RouteDb;
import milator.tracker.EditableRoute;
import milator.util.Cancellable;
import milator.util.MaxCapacityExceededException;

public class EditableRouteSaverLoader implements Runnable, Cancellable 
{
	/**
	 * Any code other than these two does nothing, yet the listener is still called with no error.
	 */
	public static final int SAVE_EDITABLE_ROUTE = 0;
	public static final int LOAD_EDITABLE_ROUTE = 1;
	
	private int _operator;
	private EditableRouteSaverLoaderListener _listener;
	private boolean _cancelled;
	
	private boolean _err;
	/**
	 * Messages are appended, so an error from the operation and a later one from execute both
	 * appear, with no separator.
	 */
	private String _errMsg;
	
	//input - for saving
	private String _newName;
	//input - for loading
	//output - for saving
	private TrackStore.TrackEntry _trackEntry;
	//input - for saving
	//output - for loading
	private EditableRoute _editableRoute;
	
	public EditableRouteSaverLoader(int op, 
			EditableRouteSaverLoaderListener listener) {
		_operator = op;
		_listener = listener;
		_cancelled = false;
		_err = false;
		_errMsg = "";
		
		_newName = "";
		_trackEntry = null;
		_editableRoute = null;
	}

	public void cancel() {
		_cancelled = true;
	}
	
	private boolean getCancelled() {
		return _cancelled;
	}
	
	/**
	 * A null trackEntry means save as a new route named name; otherwise name is not used and the
	 * entry is overwritten.
	 */
	public void setSaveArgs(EditableRoute editableRoute, 
			TrackStore.TrackEntry trackEntry, String name) {
		_editableRoute = editableRoute;
		_trackEntry = trackEntry;
		_newName = name;
	}
	
	public void setLoadArgs(TrackStore.TrackEntry trackEntry) 
	{
		_trackEntry = trackEntry;
	}
	
	/**
	 * On a new save the created entry is stored in _trackEntry so that the listener receives it.
	 */
	private void saveOperator() {
		try {
			RouteDb routedb = RouteDb.getInstance();
			if(_trackEntry == null) {
				_trackEntry = routedb.saveEditedRoute(_editableRoute, _newName);
			}
			else {
				_trackEntry.serialize(_editableRoute);
			}
		}
		catch (Exception ex) {
			_err = true;
			_errMsg += ex.toString();
		}
	}
	
	private void loadOperator() {
        try {
        	// _trackEntry must be set by setLoadArgs; a null entry throws here and is reported as
        	// an error.
        	_editableRoute = _trackEntry.unserializeAsEditable();
        	TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        	boolean drawEdgeAndDist = prefs.getDrawEdgeDistAndDirection();
        	if(drawEdgeAndDist) {
        		_editableRoute.computeEdgeDistanceAndDirectionsIfNecessary();
        	}
        }
        catch(MaxCapacityExceededException e) {
        	_err = true;
			_errMsg += "This track has way too many points to be edited on an embedded device.";
        }
        catch (Exception ex) {
        	_err = true;
        	_errMsg += ex.toString();
		}
	}
	
	private void executeBody() {
		if(_operator == SAVE_EDITABLE_ROUTE) {
			saveOperator();
		}
		else if(_operator == LOAD_EDITABLE_ROUTE) {
			loadOperator();
		}
	}
	
	/**
	 * Unlike the other workers, _listener is called without a null check, so it must be supplied
	 * in the constructor.
	 */
	public void execute() {
		try {
			executeBody();
			if(getCancelled() == false) {
				_listener.editableRouteOperResult(_operator, _err, 
						_errMsg, _trackEntry, _editableRoute);
			}
		} 
		catch(Exception ex) {
			if(getCancelled() == false) {
				_err = true;
				_errMsg += ex.toString();
				_listener.editableRouteOperResult(_operator, _err, 
						_errMsg, null, null);
			}
		}
    }
	
	public void run() {
		execute();
	}

	public interface EditableRouteSaverLoaderListener {
		void editableRouteOperResult(int operator, boolean err, String errMsg,
				TrackStore.TrackEntry trackEntry, EditableRoute editableRoute);
	}
}
