/*
 * Opens the tide or current detail activity for one StationEntry. If the app type asks for key
 * checks and no key is stored, it first starts key verification instead. That KeyVerificationUtil
 * runs with no listener, so success is shown as a message and no station screen opens until
 * execute is called again.
 */
package milator.view;

import android.content.Intent;

import java.util.Vector;

import milator.marineweather.StationEntry;
import milator.storage.AppType;
import milator.storage.MapDb;

public class LaunchStationDataActivityUtil
{
  private StationEntry _entry ;
  private ActivityWithBuiltInDialogs _activity ;

  private KeyVerificationUtil _kvu = null ;

  public LaunchStationDataActivityUtil(ActivityWithBuiltInDialogs activity,
                                       StationEntry entry)
  {
    _activity = activity ;
    _entry = entry ;
    _kvu = null ;
  }

  /**
   * Cancels any running key verification and drops the helper, so a later pause does nothing.
   */
  public void OnActivityPause()
  {
    if (_kvu != null) {
      _kvu.OnActivityPause() ;
      _kvu = null ;
    }
  }

  private boolean okayToMakeRequest()
  {
    boolean allowed = false ;
    MapDb mdb = MapDb.getInstance() ;
    Vector keyV = mdb.getKeyList() ;
    boolean noKeys = (keyV == null) || (keyV.size() == 0) ;
    boolean checkForKeys = AppType.getCheckForKeys() ;
    if (noKeys && checkForKeys) {
      _kvu = new KeyVerificationUtil(_activity, null) ;
      _kvu.execute() ;
    } else {
      allowed = true ;
    }

    return allowed ;
  }

  public void registerAction()
  {
    _kvu = new KeyVerificationUtil(_activity, null) ;
    _kvu.execute() ;
  }
    
  private void selectAction(StationEntry entry)
  {
    boolean okay = okayToMakeRequest() ;
    if (okay) {
      int type = entry.getType() ;
      Intent intent = null ;
      // type 0 is a tide station, types 1 and 2 are current stations.
      if (type == 0) {
        intent = new Intent(_activity, HighLowTideActivity.class) ;
      } else if ((type == 1) ||
                 (type == 2)) {
        intent = new Intent(_activity, CurrentStationActivity.class) ;
      }
      // Types other than 0, 1 and 2 leave intent null and open nothing.
      if (intent != null) {
        intent.putExtra("stationid", entry.getStationId()) ;
        intent.putExtra("stationname", entry.getStationName()) ;
        // Coordinates and type are passed as strings, so the receiving activity has to parse them
        // back.
        intent.putExtra("longitude", "" + entry.getLongitude()) ;
        intent.putExtra("latitude", "" + entry.getLatitude()) ;
        intent.putExtra("type", "" + type) ;
        _activity.startActivity(intent) ;
      }
    }
  }
  
  public void execute()
  {
    if (_entry != null) {
      selectAction(_entry) ;
    }
  }
}
