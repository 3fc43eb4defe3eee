/*
 * Callback that RealtimeOverlayProvider invokes whenever the realtime track accepts a point.
 */
package milator.tracker;

public interface RealtimeTrackRenderer {
        public void movementOcurred();
}
