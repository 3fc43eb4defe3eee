/*
 * Loads tile intervals for a country code over the network on a background thread while waiting
 * dialog 0 is shown, then passes the result to the navigator.
 */
package milator.view;

import milator.globalarea.LoadTileIntervalOverNetwork;
import milator.globalarea.TileIntervals;

class LoadTileIntervalsHelper  implements LoadTileIntervalOverNetwork.LoadTileIntervalOverNetworkListener
{

  private LoadTileIntervalOverNetwork _lti ;
  private ActivityWithBuiltInDialogs _activity  ;
  private TrackListScreenNavigator _navigator ;
  private int _countryCode ;

  LoadTileIntervalsHelper(ActivityWithBuiltInDialogs activtiy,
                          TrackListScreenNavigator navigator,
                          int countryCode)
  {
    _activity = activtiy ;
    _countryCode = countryCode ;
    _navigator = navigator ;
    _lti = null ;
  }

  void execute()
  {
    _lti = new LoadTileIntervalOverNetwork(_countryCode, this) ;
    // The loader itself is the dialog's cancel target, so cancelling the dialog goes straight to
    // it.
    _activity.prepareCancellableDialog("Initializing", "Initializing.....", _lti) ;
    // waiting dialog
    _activity.showDialog(0) ;

    Thread thr = new Thread(_lti) ;
    thr.start() ;
  }

  /**
   * Listener callback; it posts the result to the UI thread before touching the dialog or the
   * navigator.
   */
  public void tileIntervalsLoaded(final TileIntervals tileIntervals)
  {
    _activity.runOnUiThread(new Runnable() {
        public void run()
        {
          PostTileIntervalsLoad(tileIntervals) ;
        }
      }) ;

  }

  private void PostTileIntervalsLoad(TileIntervals tileIntervals)
  {
    try {
      _activity.dismissDialog(0) ;
    } catch(Exception e) {}
    
    _navigator.setTileIntervals(tileIntervals) ;
  }
}
