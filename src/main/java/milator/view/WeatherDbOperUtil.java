/*
 * Runs favorite-station database operations off the UI thread behind a cancellable progress
 * dialog, then reports each outcome as an info dialog or a listener callback. Each public request
 * builds a WeatherDbOper with an operator code (0 list, 1 add, 2 remove), records it as the
 * current operation and starts it on a new thread. The operation reports back through
 * weatherDbOperResult, which moves to the UI thread, dismisses the progress dialog and branches on
 * the same code. After OnActivityPause, results no longer reach the listener, although dialogs are
 * still shown.
 */
package milator.view;

import java.util.Vector;

import milator.marineweather.FavoriteStationCollection;
import milator.marineweather.StationEntry;
import milator.marineweather.WeatherDb;
import milator.marineweather.WeatherDbOper;

class WeatherDbOperUtil implements WeatherDbOper.WeatherDbOperListener {
    public interface WeatherDbOperUtilListener {
        public void listOfResults(Vector resultV, int operator);
    }

    private ActivityWithBuiltInDialogs _activity = null;
    WeatherDbOperUtilListener _listener = null;
    /**
     * Set only by the constructor and OnActivityPause, so once true it stays true for the life of
     * this object.
     */
    boolean _cancelled = false;
    WeatherDbOper _curroper = null;

    WeatherDbOperUtil(ActivityWithBuiltInDialogs activity, WeatherDbOperUtilListener listener) {
        _activity = activity;
        _listener = listener;
        _cancelled = false;
        _curroper = null;
    }

    /**
     * The flag is set before cancelling, so a result arriving afterwards is dropped by
     * emitCallback; exceptions from cancel are ignored.
     */
    public void OnActivityPause() {
        try {
            _cancelled = true;
            if (_curroper != null) {
                _curroper.cancel();
                _curroper = null;
            }
        } catch (Exception ex) {

        }
    }

    private void emitCallback(Vector objV, int oper) {
        if (!_cancelled) {
            if (_listener != null) {
                _listener.listOfResults(objV, oper);
            }
        }
    }

    /**
     * Overwrites _curroper, so if several operations overlap, only the latest one is cancelled on
     * pause.
     */
    private void runInBackground(WeatherDbOper oper, String statusMessage) {
        _curroper = oper;
        String title = "Running operation";
        String message = statusMessage;

        // The operation is handed to the dialog before dialog 0 is shown, so the dialog is tied to
        // this operation.
        _activity.prepareCancellableDialog(title, message, oper);

        // 0: progress dialog
        _activity.showDialog(0);

        Thread thr = new Thread(oper);
        thr.start();
    }

    public void showFavoriteStations() {
        WeatherDb weatherDb = WeatherDb.getInstance();
        boolean hasFavs = weatherDb.hasFavoriteStations();

        if (hasFavs == false) {
            //No favorite stations
            String title = "Info";
            String mesg = "You have not added any favorites.";
            _activity.prepareInfoDialog(title, mesg, null);
            // 1: info dialog
            _activity.showDialog(1);
            return;
        }
        // 0: list favorite stations
        WeatherDbOper oper = new WeatherDbOper(0, this);

        runInBackground(oper, "Loading .....");
    }

    public void addFavoriteStation(StationEntry entry) {
        // 1: add favorite station
        WeatherDbOper oper = new WeatherDbOper(1, this);
        oper.setArgsAddStationAndSave(entry);
        runInBackground(oper, "Saving .....");
    }

    public void removeFavoriteStation(StationEntry entry) {
        // 2: remove favorite station
        WeatherDbOper oper = new WeatherDbOper(2, this);
        oper.setArgsRemoveStationAndSave(entry);
        runInBackground(oper, "Deleting.....");
    }

    @Override
    public void weatherDbOperResult(final int operator, final boolean err, final String mesg, final Object result) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PostDbOperResult(operator, err, mesg, result);
            }
        });
    }

    private void PostDbOperResult(int operator, boolean err, String mesg, Object result) {
        try {
            // Any exception from dismissing the progress dialog is ignored so the result is still
            // handled.
            _activity.dismissDialog(0);
        } catch (Exception ex) {
        }
        if (err) {
            // For example, operator 1 with mesg "timeout" yields "Error adding to
            // favorites:timeout"; an unknown operator yields just mesg, or an empty string when
            // mesg is null.
            String str = "";
            if (operator == 0) {
                str = "Error loading favorites:";
            } else if (operator == 1) {
                str = "Error adding to favorites:";
            } else if (operator == 2) {
                str = "Error removing from favorites:";
            }
            if (mesg != null) {
                str += mesg;
            }
            String title = "Error";
            String message = str;
            _activity.prepareInfoDialog(title, message, null);
            _activity.showDialog(1);
        } else {
            if (operator == 0) {
                // The listener is called for operator 0 only when the collection's vector is
                // non-null.
                FavoriteStationCollection collection = (FavoriteStationCollection) result;
                Vector stationV = collection.getStationV();

                if (stationV != null) {
                    emitCallback(stationV, 0);
                }

            } else if (operator == 1) {
                String title = "Success";
                String message = "Add to favorites successfull.";
                _activity.prepareInfoDialog(title, message, null);
                _activity.showDialog(1);
            } else if (operator == 2) {
                // Remove sends the updated list only when a collection came back, but shows the
                // success dialog in either case.
                if (result != null) {
                    FavoriteStationCollection collection = (FavoriteStationCollection) result;
                    Vector stationV = collection.getStationV();

                    emitCallback(stationV, 2);
                }

                String title = "Success";
                String message = "Remove from favorites successfull.";
                _activity.prepareInfoDialog(title, message, null);
                _activity.showDialog(1);
            }

        }
    }
}
