/*
 * Runs one storage operation, picked by an integer code at construction, over tracks, imported
 * routes, waypoint collections or stored maps, and reports the outcome to a listener. The caller
 * fills in the arguments that code needs through the matching setter, then calls execute or hands
 * the object to a thread through run. Worker methods record failures in shared error fields rather
 * than throwing. execute passes the code, the error flag and the accumulated text to the listener
 * unless cancel came first.
 */
package milator.routeimport;

import java.util.Enumeration;
import java.util.Vector;

import milator.pois.PoiDb;
import milator.storage.MapDb;
import milator.storage.TrackStore;
import milator.util.Cancellable;

public class RouteDbOperation implements Cancellable, Runnable
{
    /**
     * Codes compared in executeBody. Both reverse codes reach the same method, and a code outside
     * these ten runs nothing yet reports no error.
     */
    public final static int DELETE_MY_TRACK = 0;
    public final static int DELETE_IMPORTED_ROUTE = 1;
    public final static int DELETE_IMPORTED_WAYPT_COLLECTION = 2;
    public final static int RENAME_IMPORTED_ROUTE = 3;
    public final static int RENAME_IMPORTED_WAYPT_COLLECTION = 4;
    public final static int REVERSE_MY_TRACK = 5;
    public final static int REVERSE_IMPORTED_ROUTE = 6;
    public final static int DELETE_ALL_MAPS = 7;
    public final static int DELETE_ALL_BACKGROUND_MAPS = 8;
    public final static int APPEND_TO_DEFAULT_WAYPOINTS = 9;

    private RouteDb.WayptCollectionEntry _wayptEntry;
    private TrackStore.TrackEntry _trackEntry;
    private int _operator;
    private RouteDbOperationListener _listener;
    /**
     * Filled by all three track setters. If an operation that reads it runs while it is still
     * null, elements() throws outside the per-item try, and execute's catch reports the failure.
     */
    private Vector _trackEntryV;
    /**
     * Shared by the delete and append waypoint setters.
     */
    private Vector _wayptEntryV;
    /**
     * Checked only in execute after the work has finished, so cancel suppresses the callback but
     * never stops an operation midway.
     */
    private boolean _cancelled;
    private boolean _err;
    /**
     * Grows by concatenating exception strings with no separator, so two failures arrive as one
     * run-together text.
     */
    private String _errMsg;
    private String _newName;


    public RouteDbOperation(int op,  RouteDbOperationListener listener)
    {
        _operator = op;
        _listener = listener;

        _trackEntryV = null;
        _wayptEntryV = null;
        
        _cancelled = false;
        _err = false;
        _errMsg = "";
        _newName = "";
    }

    public void setDeleteMyTrackArgs(Vector trkEntryV)
    {
        _trackEntryV = trkEntryV;
    }

    public void setDeleteImportedRouteArgs(Vector trkEntryV)
    {
        _trackEntryV = trkEntryV;
    }
    
    public void setReverseTrackEntryArgs(Vector trkEntryV)
    {
        _trackEntryV = trkEntryV;
    }


    public void setDeleteImportedWayptCollectionArgs(Vector wayptEntryV)
    {
        _wayptEntryV = wayptEntryV;
    }
    
    public void setAppendWayptCollectionArgs(Vector wayptEntryV)
    {
        _wayptEntryV = wayptEntryV;
    }

    public void setRenameImportedWayptCollectionArgs(RouteDb.WayptCollectionEntry wayptEntry, String newName)
    {
        _wayptEntry = wayptEntry;
        _newName = newName;
    }

    public void setRenameImportedRouteArgs(TrackStore.TrackEntry trkEntry, String newName)
    {
        _trackEntry = trkEntry;
        _newName = newName;
    }
    
    public void cancel()
    {
        _cancelled = true;
    }
    
    private boolean getCancelled()
    {
        return _cancelled;
    }
    
    /**
     * The try sits inside the loop, so a failing entry, including an element that is not a
     * TrackEntry, is recorded and the remaining entries are still processed.
     */
    private void deleteRecordedTrack()
    {
        Enumeration iter = _trackEntryV.elements();
        TrackStore.TrackEntry trackEntry;
        while (iter.hasMoreElements())
        {
            try 
            {
                trackEntry = (TrackStore.TrackEntry)iter.nextElement();
                trackEntry.deleteTrack();
            } 
            catch (Exception ex) 
            {
                _err = true;
                _errMsg += ex.toString();
            }
        }
    }
    
    /**
     * Same per-item pattern as deleteRecordedTrack, but deletion goes through the RouteDb instance
     * rather than through the entry itself.
     */
    private void deleteImportedRoute()
    {
        Enumeration iter = _trackEntryV.elements();
        TrackStore.TrackEntry trackEntry;
        while (iter.hasMoreElements())
        {
            try 
            {
                trackEntry = (TrackStore.TrackEntry)iter.nextElement();
                RouteDb routedb = RouteDb.getInstance();
                routedb.deleteTrack(trackEntry);
            } 
            catch (Exception ex) 
            {
                _err = true;
                _errMsg += ex.toString();
            }
        }
    }
    
    private void deleteImportedWayptCollection()
    {
        Enumeration iter = _wayptEntryV.elements();
        RouteDb.WayptCollectionEntry wayptEntry;
        while (iter.hasMoreElements())
        {
            try 
            {
                wayptEntry = (RouteDb.WayptCollectionEntry)iter.nextElement();
                RouteDb routedb = RouteDb.getInstance();
                routedb.deleteWayPointCollection(wayptEntry);
            } 
            catch (Exception ex) 
            {
                _err = true;
                _errMsg += ex.toString();
            }
        }        
    }
    
    /**
     * One try wraps the whole method. Every URL is gathered first and passed in a single call, so
     * a failure while gathering means appendToDefaultPois is never called.
     */
    private void appendToDefaultWayPoints() {
        try {
            Enumeration iter = _wayptEntryV.elements();
            Vector vec = new Vector();
            while (iter.hasMoreElements()) {
                RouteDb.WayptCollectionEntry wayptEntry = (RouteDb.WayptCollectionEntry) iter.nextElement();
                String fileUrl = wayptEntry.getURL();
                vec.addElement(fileUrl);
            }
            PoiDb poidb = PoiDb.getInstance();
            poidb.appendToDefaultPois(vec);
        }
        catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
        }
    }

    /**
     * Uses the entry and name from setRenameImportedRouteArgs; without that call the name is the
     * empty string set by the constructor.
     */
    private void renameImportedRoute()
    {
        try
        {
            RouteDb routedb = RouteDb.getInstance();
            routedb.renameTrack(_trackEntry, _newName);
        } 
        catch (Exception ex) 
        {
            _err = true;
            _errMsg += ex.toString();
        }
    }
    
    private void renameImportedWayptCollection()
    {
        try
        {
            RouteDb routedb = RouteDb.getInstance();
            routedb.renameWayptCollection(_wayptEntry, _newName);
        } 
        catch (Exception ex) 
        {
            _err = true;
            _errMsg += ex.toString();
        }        
    }

    /**
     * Each entry gets its own TrackEntryReverser, which writes a separate reversed entry; the
     * entry it returns is not kept here.
     */
    private void reverseTrackEntries()
    {
        Enumeration iter = _trackEntryV.elements();
        TrackStore.TrackEntry trackEntry;
        while (iter.hasMoreElements())
        {
            try 
            {
                trackEntry = (TrackStore.TrackEntry)iter.nextElement();
                TrackEntryReverser ter = new TrackEntryReverser();
                ter.reverseOneTrackEntry(trackEntry);
            } 
            catch (Exception ex) 
            {
                _err = true;
                _errMsg += ex.toString();
            }
        }
    }

    /**
     * Neither map-wide deletion reads any setter arguments.
     */
    private void deleteAllMapsAction()
    {
        try {
            MapDb mdb = MapDb.getInstance();
            mdb.deleteAllMaps();
        }
        catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
        }
    }

    private void deleteAllBackgroundMapsAction()
    {
        try {
            MapDb mdb = MapDb.getInstance();
            mdb.deleteAllBackgroundMaps();
        }
        catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
        }
    }

    private void executeBody()
    {
        if (_operator == DELETE_MY_TRACK)
            deleteRecordedTrack();
        else if (_operator == DELETE_IMPORTED_ROUTE)
            deleteImportedRoute(); 
        else if (_operator == DELETE_IMPORTED_WAYPT_COLLECTION)
            deleteImportedWayptCollection();
        else if (_operator == RENAME_IMPORTED_ROUTE)
            renameImportedRoute();
        else if (_operator == RENAME_IMPORTED_WAYPT_COLLECTION)
            renameImportedWayptCollection();
        else if (_operator == REVERSE_MY_TRACK || _operator == REVERSE_IMPORTED_ROUTE)
            reverseTrackEntries();
        else if (_operator == DELETE_ALL_MAPS)
            deleteAllMapsAction();
        else if (_operator == DELETE_ALL_BACKGROUND_MAPS)
            deleteAllBackgroundMapsAction();
        else if (_operator == APPEND_TO_DEFAULT_WAYPOINTS)
            appendToDefaultWayPoints();
    }
    
    /**
     * Runs on the caller's thread. An exception escaping a worker lands in the catch and is
     * appended to the message before reporting. When cancelled, neither path calls the listener
     * and the results are dropped.
     */
    public void execute()
    {
        try 
        {
            executeBody();
            if (!getCancelled())
                _listener.routeDbOperResult(_operator, _err, _errMsg);
        }
        catch (Exception ex)
        {
            if (!getCancelled())
            {
                _err = true;
                _errMsg += ex.toString();
                _listener.routeDbOperResult(_operator, _err, _errMsg);
            }
        }
    }
    
    /**
     * When this runs on a separate thread, the listener is called from that thread.
     */
    public void run()
    {
        execute();
    }
}
