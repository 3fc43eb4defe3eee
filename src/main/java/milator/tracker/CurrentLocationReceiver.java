/*
 * Callback for location fixes, with a time string or a force-update flag.
 */
package milator.tracker;

import android.location.Location;

public interface CurrentLocationReceiver {
    void updateLocation(Location loc, String time);
    void locationUpdated(Location loc, boolean forceUpdate);
}
