/*
 * Timer task that replays stored tracks one GPS point per run. Entries are queued with
 * addTrackStoreEntry, and initAnimate starts loading the first one. Each entry's track is loaded
 * on its own thread; timer runs do nothing until setLoadedTrack delivers it. Each point goes to
 * the renderer as a screen point, recentering the map when the point leaves the screen or the map
 * is rotated, or as a lon/lat position when no draw context was given. Running out of points moves
 * to the next entry, and running out of entries calls animationDone.
 */
package milator.map;

import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

import milator.storage.TrackStore.TrackStoreEntry;
import milator.storage.TrackStorePreferences;
import milator.tracker.GpsPosition;
import milator.tracker.Track;

public class TrackAnimator extends TimerTask {

    int _startX = 0;
    int _startY = 0;
    int _ctr = 0;
    int _numIters = 1000;
    TrackAnimationRenderer _renderer;
    MapProvider _provider;
    MapDrawContext _context;
    private Track _currTrack;
    Enumeration _currPointsIter;
    Enumeration _currEntriesIter;
    private Vector _trackEntries;
    /**
     * True from the start of an entry load until its track arrives. While true, animateTrack skips
     * its turn; while false, setLoadedTrack ignores late results, such as those arriving after
     * finishAnimation.
     */
    private boolean _loadingTrackState;
    private boolean _alwaysChangeCenter;
    private boolean _issueLonLatCb;
    TrackStorePreferences _prefs;
    
    public TrackAnimator (TrackAnimationRenderer renderer, MapProvider provider,
                MapDrawContext mdc) 
    {
        _renderer = renderer;
        _provider = provider;
        _context = mdc;
        _currTrack = null;
        _currPointsIter = null;
        _currEntriesIter = null;
        _trackEntries = null;
        _loadingTrackState = false;
        _alwaysChangeCenter = false;
        // On a rotated map every point recenters the map, whatever the screen-bounds test says.
        if (_context != null && _context.rotationAngle != 0) {
            _alwaysChangeCenter = true;
        }
        
        _issueLonLatCb = false;
        
        // Without a draw context no screen conversion is possible, so points are reported as
        // lon/lat with a recenter each time.
        if (_context == null) {
            _issueLonLatCb = true;
        }
        
        _prefs = TrackStorePreferences.getInstance();
        
    }
    
    public void addTrackStoreEntry (TrackStoreEntry entry)
    {
        if (_trackEntries == null) {
            _trackEntries = new Vector();
        }
        _trackEntries.addElement (entry);
    }
    
    /**
     * Releases the previous track, takes the next queued entry and starts a thread to load it;
     * calls animationDone if the iterator is absent or empty.
     */
    private void loadNextEntryToAnimate ()
    {
        boolean allDone = true;
        
        if (_currTrack != null) {
            _currTrack.clear();
            _currTrack = null;
        }
        if (_currEntriesIter == null || !_currEntriesIter.hasMoreElements()) {
            _renderer.animationDone();
            return;
        }
        
        TrackStoreEntry entry = (TrackStoreEntry)_currEntriesIter.nextElement();
        
        try {
            _loadingTrackState = true;
            
            SingleTrackStoreEntryLoader sse = 
                new SingleTrackStoreEntryLoader (this, entry);
            allDone = false;
            
            Thread thr = new Thread (sse);
            thr.start ();
        }catch (Exception ex) {
            _loadingTrackState = false;
        }
        if (allDone) {
            _renderer.animationDone();
        }
    }
    
    /**
     * Called from the loader thread. A null track, meaning the load failed, skips straight to the
     * next entry; otherwise points start being consumed on the next timer run.
     */
    public void setLoadedTrack (Track trk)
    {
        if (_loadingTrackState == false)
            return;


        _currTrack = trk;
        if (_currTrack == null)
            loadNextEntryToAnimate();
        else {
            _currPointsIter = _currTrack.getTrackPointsEnumeration();
            _loadingTrackState = false;
        }
    }
    
    /**
     * Replaces renderer, provider and context, but _alwaysChangeCenter and _issueLonLatCb keep the
     * values computed from the constructor's context. Returns false if no entry was ever added.
     */
    public boolean initAnimate(TrackAnimationRenderer renderer, 
            MapProvider provider, MapDrawContext mdc)
    {
        _renderer = renderer;
        _provider = provider;
        _context = mdc;
        boolean retVal;
        
        if (_trackEntries == null) {
            retVal = false;
        }else {
            retVal = true;
            _currEntriesIter = _trackEntries.elements();
            loadNextEntryToAnimate();
        }
        
        return retVal;
    }
    
    
    /**
     * Clearing _loadingTrackState makes any track still being loaded be ignored when it arrives.
     */
    public void finishAnimation()
    {
        if (_trackEntries != null) {
            _trackEntries.removeAllElements();
        }
        if (_currTrack != null) {
            _currTrack.clear();
            _currTrack = null;
        }
        _currPointsIter = null;
        _loadingTrackState = false;
    }
    
    /**
     * Consumes at most one point per call; when points run out, that call only starts the next
     * entry's load.
     */
    private void animateTrack()
    {
        if (_loadingTrackState == true)
            return;
        
        if (_currPointsIter == null) {
            _renderer.animationDone();
            return;
        }
        
        
        if (!_currPointsIter.hasMoreElements()) {
            loadNextEntryToAnimate();
        }else {
           GpsPosition pos = (GpsPosition)_currPointsIter.nextElement();
           float f = ((int)(pos.getSpeed() * 100)) / 100f;
           String speedText = _prefs.getSpeed (pos.getSpeed()) + _prefs.getSpeedUnits();
           
           if (_issueLonLatCb) {
               _renderer.changeMapCenter(pos);
               _renderer.setAnimateLonLatPoint (pos, speedText);
           }else {
               CanvasPoint pt = _provider.convertPositionToScreen (_context, pos);

               int screentlx = _context.screentlx;
               int screently = _context.screently;
               int screenbrx = _context.screenbrx;
               int screenbry = _context.screenbry;
                
               // Bounds are left/top inclusive and right/bottom exclusive. E.g. on a screen
               // spanning x 0..480, a point at x=480 triggers a recenter and the marker is drawn
               // at x=240, the screen center.
               if (pt.X < screentlx || pt.X >= screenbrx || _alwaysChangeCenter) {
                    _renderer.changeMapCenter(pos);
                    // Assume that the next location is in the center.
                    int centerX = (screentlx + screenbrx)/2;
                    int centerY = (screently + screenbry)/2;
                    pt.X = centerX;
                    pt.Y = centerY;
               } else if (pt.Y < screently || pt.Y >= screenbry) {
                    _renderer.changeMapCenter(pos);
                    // Assume that the next location is in the center.
                    int centerX = (screentlx + screenbrx)/2;
                    int centerY = (screently + screenbry)/2;
                    pt.X = centerX;
                    pt.Y = centerY;
               }
               _renderer.setAnimatePoint (pt, speedText);
           }
        }
    }
    
    @Override
    public void run() {
       animateTrack();
    }
    
    /**
     * Draws a "Hello" marker along a diagonal that wraps at 256, for _numIters frames, then
     * reports the animation done.
     */
    private void testRun()
    {
        if (_ctr < _numIters) {
            CanvasPoint cp = new CanvasPoint (_startX, _startY);
            _renderer.setAnimatePoint(cp, "Hello");
            _startX = (_startX + 1) % 256;
            _startY = (_startY + 1) % 256;
            _ctr++;
        }else {
            _renderer.animationDone();
        }
    }
    
    /**
     * Runs the entry's loadTrack off the timer thread; any exception becomes a null track, which
     * setLoadedTrack treats as "skip to the next entry".
     */
    private class SingleTrackStoreEntryLoader implements Runnable
    {
        private TrackAnimator _loader;
        private TrackStoreEntry _entryToLoad;
        
        SingleTrackStoreEntryLoader (TrackAnimator loader, TrackStoreEntry entry)
        {
            _loader = loader;
            _entryToLoad = entry;
        }
        
        private Track loadTrack()
        {
            Track loadedTrack = null;
            
            try {
                loadedTrack = _entryToLoad.loadTrack();
            }catch (Exception ex) {
                
            }
            return loadedTrack;
        }
        
        @Override
        public void run() {
            Track retVal = loadTrack();
            _loader.setLoadedTrack (retVal);
        }
    }
}
