/*
 * Runs one deletion job over maps or stored tracks, either synchronously through execute or on a
 * thread through run, and reports the outcome once to a StorageOpListener. The caller picks the
 * job through the constructor's op code or through one of the setDelete...Args methods, which set
 * the op and supply the items. Each item is deleted on its own, so one failure does not stop the
 * rest. A failure clears the success flag and appends its exception text to the message.
 */
package milator.storage;

import java.util.Enumeration;
import java.util.Vector;

public class StorageOpWorker implements Runnable
{
    /**
     * These op codes are passed back to the listener. DELETE_ALL_MAPS needs no argument list and
     * is reachable only by passing it to the constructor.
     */
    public static final  int DELETE_MAPS = 0 ;
    public static final  int DELETE_ALLTRACKS_FOR_MAPS = 1 ;
    public static final int DELETE_ALLTRACKS_FOR_DAYS = 2 ;
    public static final int DELETE_SPECIFIC_TRACKS = 3 ;
    public static final int DELETE_ALL_MAPS = 4 ;


    /**
     * The element type depends on the op: map key Strings for the two map ops, DayEntry objects
     * for DELETE_ALLTRACKS_FOR_DAYS, and TrackEntry objects for DELETE_SPECIFIC_TRACKS.
     */
    private Vector _mapKeyV ;
    private StorageOpListener _listener ;
    private int _op ;
    private boolean _succ ;
    private String  _mesg ;

    public StorageOpWorker(StorageOpListener listener, int op)
    {
        _listener = listener ;
        _op = op ;
        _succ = true ;
        _mesg = "" ;
    }

    public void setDeleteMapArgs(Vector mapKeyV)
    {
        _op = DELETE_MAPS ;
        _mapKeyV = mapKeyV ;
    }

    private void deleteMapAction()
    {
        MapDb mdb = MapDb.getInstance();

        Enumeration iter = _mapKeyV.elements() ;
        while(iter.hasMoreElements()) {
            // The cast sits outside the per-item try, so an element of the wrong type ends the
            // loop and is reported by execute's outer catch with only that exception's text.
            String mapKey = (String)iter.nextElement() ;
            try {
                mdb.deleteDownloadedMap(mapKey) ;
            } catch (Exception ex) {
                _succ = false ;
                // Messages are joined without a separator, so several failures appear as one
                // continuous string.
                _mesg = _mesg + ex.toString();
            }
        }
    }

    public void setDeleteAllTracksForMapsArgs(Vector mapKeyV)
    {
        _op = DELETE_ALLTRACKS_FOR_MAPS ;
        _mapKeyV = mapKeyV ;
    }

    private void  deleteAllTracksForMaps()
    {
        MapDb mdb = MapDb.getInstance();
        Enumeration iter = _mapKeyV.elements() ;
        while(iter.hasMoreElements()) {
            String mapKey = (String)iter.nextElement() ;
            try {
                mdb.deleteTracks(mapKey);             
            } catch (Exception ex) {
                _succ = false ;
                _mesg = _mesg + ex.toString();
            }
        }
    }

    public void setDeleteAllTracksForDaysArgs(Vector mapKeyV)
    {
        _op = DELETE_ALLTRACKS_FOR_DAYS ;
        _mapKeyV = mapKeyV ;
    }

    private void  deleteAllTracksForDays()
    {
        Enumeration iter = _mapKeyV.elements() ;
        while(iter.hasMoreElements()) {
            TrackStore.DayEntry dayEntry = (TrackStore.DayEntry)iter.nextElement() ;
            try {
                dayEntry.deleteTrack() ;
            } catch (Exception ex) {
                _succ = false ;
                _mesg = _mesg + ex.toString();
            }
        }
    }


    public void setDeleteSpecificTracksArgs(Vector mapKeyV)
    {
        _op = DELETE_SPECIFIC_TRACKS ;
        _mapKeyV = mapKeyV ;
    }

    private void  deleteSpecificTracks()
    {
        Enumeration iter = _mapKeyV.elements() ;
        while(iter.hasMoreElements()) {
            TrackStore.TrackEntry trackEntry = (TrackStore.TrackEntry)iter.nextElement() ;
            try {
                trackEntry.deleteTrack() ;
            } catch (Exception ex) {
                _succ = false ;
                _mesg = _mesg + ex.toString();
            }
        }
    }

    private void deleteAllMapsAction()
    {
        try {
            MapDb mdb = MapDb.getInstance();
            mdb.deleteAllMaps() ;
        } catch (Exception ex) {
            _succ = false ;
            _mesg = _mesg + ex.toString() ;
        }
    }

    public void  execute()
    {
        try {
            // An op code outside the five constants matches no case, so nothing is deleted and the
            // listener is told the job succeeded with an empty message.
            switch(_op) {
                case DELETE_MAPS:
                    deleteMapAction();
                    break ;
                case DELETE_ALLTRACKS_FOR_MAPS:
                    deleteAllTracksForMaps() ;
                    break ;
               case DELETE_ALLTRACKS_FOR_DAYS:
                    deleteAllTracksForDays() ;
                    break ;
                case DELETE_SPECIFIC_TRACKS:
                    deleteSpecificTracks() ;
                    break ;
                case DELETE_ALL_MAPS:
                    deleteAllMapsAction() ;
                    break ;

            }
            // Unexpected errors, such as a null argument list for an op that needs one, skip this
            // report and reach the catch, which reports failure with only that error's text.
            if (_listener != null)
                _listener.operationDone(_op, _succ, _mesg) ;
        } catch (Exception ex) {
            if (_listener != null)
                _listener.operationDone(_op, false, ex.toString()) ;
        }
    }

    public void  run()
    {
        execute() ;
    }


}
