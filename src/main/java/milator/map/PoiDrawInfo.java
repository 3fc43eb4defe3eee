/*
 * Tracks which POI collection is being listed and drawn, and which single POI should be shown on
 * top as a bubble. init records a list mode and stores the collection in the field that
 * getPoisForMode returns for that mode; map POIs also get an inclusive visible index range that
 * narrows iteration. The iterators are inner classes that re-read the enclosing instance's
 * collections, mode and range on every call, so changing any of these moves what an existing
 * iterator walks. The bubble choice is one shared (layer type, index) pair, and each bubble setter
 * overwrites both values.
 */
package milator.map;

import milator.pois.PoiCollection;

/** Holds details of which POI layer to draw */
public class PoiDrawInfo {
    public static final short MAP_POIS_MODE = 1;
    public static final short WAY_POINT_MODE = 0;
    public static final short SEARCH_POIS_MODE =2;
    public static final short ROUTE_ASSIST_POIS_MODE = 3;
    public static final short ALONG_ROUTE_POIS_MODE = 4;
    public static final short UNIQUE_TRACK_POIS = 5;
    public static final short UNKNOWN_MODE =-1;
    /**
     * Counts the modes 0 through 5; UNKNOWN_MODE lies outside that range.
     */
    public static final short NUM_MODES = 6;
    /**
     * Created on first request in getPoiIterator(int) and reused after that, so its position
     * survives between callers.
     */
    private PoiIterator routeAssistPoisIterator = null;
    /**
     * A value of -1 here or in m_bubbleIndex makes hasSomethingToBubble report false.
     */
    private int m_bubbleType=-1; //the mode of the layer to bubble
    private int m_bubbleIndex=-1; //index into the list

    public short getListMode() {
        return _listMode;
    }
    private void setListMode(short mode) {
        _listMode = mode;
    }
    /**
     * Modes other than the four handled here, such as ALONG_ROUTE_POIS_MODE, only change the list
     * mode and store no collection. In map mode poiColl must be non-null because getSize is called
     * on it, and the visible range becomes the whole collection: size 10 gives 0..9, while size 0
     * gives 0..-1, which leaves nothing to iterate.
     */
    public void init(PoiCollection poiColl, int indexToBubbleOnTop, short mode) {
        setListMode(mode);
        if (mode == WAY_POINT_MODE) {
            this.setPoiCollection(poiColl);
            this.setIndexToBubble(indexToBubbleOnTop);
        } else if (mode == MAP_POIS_MODE) {
            this.setMapPois(poiColl);
            this.setMapIndexToBubble(indexToBubbleOnTop);
            _startIndex = 0;
            _endIndex = poiColl.getSize() - 1;
        } else if (mode == SEARCH_POIS_MODE) {
            this.setSearchResults(poiColl);
            this.setSearchResultToBubble(indexToBubbleOnTop);
        } else if (mode == ROUTE_ASSIST_POIS_MODE) {
            this.setRouteAssistPoints(poiColl);
            // The route assist setter takes a mode argument, so the mode is passed explicitly
            // here.
            this.setRouteAssistPointToBubble(ROUTE_ASSIST_POIS_MODE, indexToBubbleOnTop);
        }

    }
    public void setMapPois(PoiCollection poiColl) {
        mapPois = poiColl;
    }
    public void setMapIndexToBubble(int index) {
        this.setIndexToBubbleForMode(MAP_POIS_MODE, index);

    }
    public void setRouteAssistPoints(PoiCollection poiColl) {
        routeAssistPoints = poiColl;
    }
    public void setRouteAssistPointToBubble(int mode , int index) {
        this.setIndexToBubbleForMode(mode, index);

    }
    public PoiCollection getRouteAssistPoints() {
        return routeAssistPoints;
    }
    public PoiCollection getMapPois() {
        return mapPois;
    }
    public PoiCollection mapPois = null;

    public PoiCollection getPoiCollection() {
        return poiCollection;
    }
    public void setPoiCollection(PoiCollection poiColl) {
        poiCollection = poiColl;
    }
    public PoiCollection routeAssistPoints = null;
    public void setIndexToBubble(int index) {
        this.setIndexToBubbleForMode(WAY_POINT_MODE, index);
    }
    public PoiCollection poiCollection = null;

    PoiIterator poiIterator = null;
    
    private short _listMode = UNKNOWN_MODE;
    public void setSearchResults(PoiCollection results) {
        searchResults = results;

    }
    /**
     * removeAll empties the collection object itself before the reference is dropped, so anyone
     * else holding that collection sees it empty. The bubble pair is left unchanged even if it
     * points into the search layer.
     */
    public void clearSearchResults() {
        if(searchResults!= null) {
          searchResults.removeAll();
          searchResults = null;
        }
     
      // Resetting the mode makes the current-mode iterator get null from getPoisForMode, so it
      // reports no POIs.
      if (SEARCH_POIS_MODE == this.getListMode()) {
        this.setListMode(UNKNOWN_MODE);
      }
    }

    /**
     * Only the reference is dropped; the collection is not emptied and the list mode is unchanged.
     */
    public void clearAssistPoints() {
      routeAssistPoints = null;
  }
    
    
    
    public PoiCollection searchResults = null;
    public void setSearchResultToBubble(int index) {
        this.setIndexToBubbleForMode(SEARCH_POIS_MODE, index);
    }
    /**
     * Returns null for UNKNOWN_MODE, ALONG_ROUTE_POIS_MODE, UNIQUE_TRACK_POIS and any unlisted
     * value, and also when the matching field was never set.
     */
    public PoiCollection getPoisForMode(int mode) {
        PoiCollection poiColl = null;
        switch(mode) {
        case PoiDrawInfo.MAP_POIS_MODE:
            poiColl = mapPois;
            break;
        case PoiDrawInfo.WAY_POINT_MODE:
            poiColl = poiCollection;
            break;
        case PoiDrawInfo.SEARCH_POIS_MODE:
            poiColl = searchResults;
            break;
        case PoiDrawInfo.ROUTE_ASSIST_POIS_MODE:
            poiColl = routeAssistPoints;
            break;
        default:
            break;
        }
        return poiColl;
    }
    //start of the visible range of map pois
    int _startIndex = -1;
    //end of the visible range of map pois
    int _endIndex = -1;

    public int getStartIndex() {
        return _startIndex;
    }
    public int getEndIndex() {
        return _endIndex;
    }
    /**
     * Both bounds are inclusive and apply only when an iterator's underlying collection is
     * mapPois.
     */
    public void setMapPoisViewExtent(int startIndex, int endIndex) {
        _startIndex = startIndex;
        _endIndex = endIndex;
    }
    public boolean _currLocationBubble = false;
    /**
     * Any POI bubble is cleared first, but a later POI bubble setter does not clear this flag.
     */
    public void setBubbleCurrLocation(boolean display) {
        this.setNothingToBubble();
        _currLocationBubble = display;
    }
    public void setUniqueTrackIndexToBubble(int index) {
        this.setIndexToBubbleForMode(PoiDrawInfo.UNIQUE_TRACK_POIS, index);

    }
    /**
     * A single shared iterator whose mode follows getListMode; callers share its position, so
     * reset it before walking.
     */
    public PoiIterator getPoiIterator() {
        if(poiIterator == null){
            poiIterator = new PoiIteratorCurrentMode();
            return poiIterator;
        }
        return poiIterator;

    }

    /**
     * Route assist POIs get their own iterator pinned to that mode, so walking them does not
     * disturb the shared current-mode iterator.
     */
    public PoiIterator getPoiIterator(int mode) {
        if (mode == PoiDrawInfo.ROUTE_ASSIST_POIS_MODE) {
            if (routeAssistPoisIterator == null) {
                routeAssistPoisIterator = new PoiIteratorSpecificMode(ROUTE_ASSIST_POIS_MODE);
            }
            return routeAssistPoisIterator;
        } else {
            return this.getPoiIterator();
        }
    }

    public interface PoiIterator {
        void reset(int startPosition);
        int getNextPoi();
        int getPreviousPoi();
        boolean hasNextPoi();
        boolean hasPreviousPoi();
        PoiCollection getUnderlyingCollection();
        int getCurrentPoi();
        void setUnderlyingBubbleIndex(int index);
    }


    /**
     * Positions are collection indexes; the move methods return the new index, or -1 without
     * moving when the step is not allowed.
     */
    public abstract class PoiIteratorCommon {
        int _currPos;

        public PoiIteratorCommon() {
            reset(0);
        }
        public void reset(int startPoiIndex) {
            _currPos = startPoiIndex;
        }
        public int getNextPoi() {
            PoiCollection collectionToUse = getUnderlyingCollection();
            // A reference comparison: whichever collection is the same object as mapPois is walked
            // only within _startIndex.._endIndex.
            boolean subArrayMode = (collectionToUse == mapPois) ? true : false;
            if (!subArrayMode) {
                // With size 3, position 2 has no next, so this returns -1 and the position stays
                // at 2.
                if(collectionToUse != null && (_currPos+1) < (collectionToUse.getSize())){
                    return ++_currPos;
                }
            }  else {
                //map pois are limited to the visible range
                if(collectionToUse != null && ((_currPos+1) <= _endIndex) && _currPos >= _startIndex){
                    return ++_currPos;
                }
            }
            return -1;

        }
        public int getPreviousPoi() {
            PoiCollection collectionToUse = getUnderlyingCollection();
            boolean subArrayMode = (collectionToUse == mapPois) ? true : false;
            if (!subArrayMode) {
                // Stepping back needs a position above 0 and still inside the collection, so a
                // position past the end cannot step back.
                if(collectionToUse != null && (_currPos > 0 && (_currPos < collectionToUse.getSize()))){
                    return --_currPos;
                }
            } else {
                // With range 4..7, position 4 returns -1 because stepping back would leave the
                // visible range.
                if(collectionToUse != null && (_currPos > _startIndex) && (_currPos <= _endIndex)){
                    return --_currPos;
                }
            }
            return -1;

        }
        /**
         * Checks the same conditions as getNextPoi without moving the position.
         */
        public boolean hasNextPoi() {
            PoiCollection collectionToUse = getUnderlyingCollection();
            boolean subArrayMode = (collectionToUse == mapPois) ? true : false;
            boolean hasNext = false;
            if (!subArrayMode) {
                if (collectionToUse != null && ((_currPos + 1) < collectionToUse.getSize())) {
                    return true;
                }
                hasNext = false;
            }else{
                if (collectionToUse != null && (((_currPos + 1) <= _endIndex)) && _currPos >= _startIndex) {
                    return true;
                }
                hasNext = false;
            }
            return hasNext;
        }
        /**
         * Checks the same conditions as getPreviousPoi without moving the position.
         */
        public boolean hasPreviousPoi() {
            boolean subArrayMode = (getUnderlyingCollection() == mapPois) ? true : false;
            boolean hasPrevious = false;
            PoiCollection collectionToUse = getUnderlyingCollection();
            if (!subArrayMode) {
                if (collectionToUse != null && ((_currPos > 0) && _currPos < collectionToUse.getSize())) {
                    return true;
                }
                hasPrevious = false;
            }else{
                if (collectionToUse != null && ((_currPos > _startIndex) && _currPos <= _endIndex)) {
                    return true;
                }
                hasPrevious = false;
            }
            return hasPrevious;

        }
        /**
         * After reset this may be outside the collection, because reset does not check bounds.
         */
        public int getCurrentPoi() {
            return _currPos;
        }
        public abstract PoiCollection getUnderlyingCollection();

    }

    public class PoiIteratorCurrentMode extends PoiIteratorCommon implements PoiIterator{
      PoiIteratorCurrentMode() {
        super();
      }

      @Override
      public PoiCollection getUnderlyingCollection() {
        // The mode is read on every call, so a new init or clearSearchResults changes the
        // collection this iterator walks.
        int mode = getListMode();
        return getPoisForMode(mode);
      }

      @Override
      public void setUnderlyingBubbleIndex(int index) {
        short mode = getListMode();
        // The bubble is recorded under whatever mode is current at the time of this call.
        setIndexToBubbleForMode(mode, index);
      }
    }
    /** Iterate over POI items in a specific mode */
    public class PoiIteratorSpecificMode extends PoiIteratorCommon implements PoiIterator{
       /**
        * Fixed at construction, so this iterator ignores the list mode.
        */
       int _mode;
        PoiIteratorSpecificMode(int mode) {
          super();
          _mode = mode;
        }

        @Override
        public PoiCollection getUnderlyingCollection() {
            return getPoisForMode(_mode);
        }

        @Override
        public void setUnderlyingBubbleIndex(int index) {
          setIndexToBubbleForMode(_mode, index);
        }
      }

    /**
     * Type and index are always set together, so only the most recent bubble request is kept.
     */
    private void setIndexToBubbleForMode(int mode, int index) {
        m_bubbleType = mode;
        m_bubbleIndex = index;
    }
    /**
     * A setter called with index -1 still counts as nothing to bubble.
     */
    public boolean hasSomethingToBubble() {
        if(m_bubbleType != -1 && m_bubbleIndex != -1)
            return true;
        return false;

    }
    public void setNothingToBubble() {
        this.m_bubbleType = -1;
        this.m_bubbleIndex = -1;
    }
    public int getBubbleLayerType() {
        return m_bubbleType;
    }
    public int getBubbleIndex() {
        return m_bubbleIndex;
    }
}
