/*
 * Searches POIs by name or category text. It covers the maps whose extents lie near a position,
 * then the default waypoint file, and hands the gathered matches to a listener. run calls execute,
 * which calls searchAllMaps. Each candidate map's POIs are loaded, scanned into the shared
 * _searchResults collection and unloaded. Cancelling sets a flag that is checked between maps, and
 * a cancelled search reports nothing. At most MAX_QUADS_TO_SEARCH maps are searched, in MapDb
 * enumeration order.
 */
package milator.pois;

import java.util.Enumeration;

import milator.grid.WGS84Position;
import milator.storage.MapDb;
import milator.util.Cancellable;
import milator.view.MapViewParams;

public class CancellablePoiSearch implements Runnable, Cancellable {
    /**
     * Degrees of slack added to each map's span when deciding whether the map is near the search
     * point.
     */
    private static final float DISTANCE_THRESH = 0.1251f;
    private static final float QUAD_SIZE = 0.125f;
    private static final float QUAD_SIZE_EPSA = 0.0001f;
    private PoiCollection _searchResults;
    private short MAX_QUADS_TO_SEARCH = 10;

    private PoiSearchListener _listener;

    private float _latitude;
    private float _longitude;
    private String _searchQuery;
    private boolean _cancelled;
    private PoiDb _poiDb;

    public CancellablePoiSearch(PoiSearchListener listener, float latitude, float longitude, String searchQuery) {
        _listener = listener;
        _latitude = latitude;
        _longitude = longitude;
        // The query is lowercased once here, and each name and category is lowercased before
        // comparing, so matching ignores case.
        _searchQuery = searchQuery.toLowerCase();
        _cancelled = false;
        _poiDb = PoiDb.getInstance();
    }

    /**
     * A map qualifies when, on each axis, the search point lies within the map's full span plus
     * DISTANCE_THRESH of the map's center. Example: a map 0.125 degrees tall, centred at 45.0,
     * allows a distance of 0.125 + 0.1251 = 0.2501, so it accepts latitudes from 44.7499 to
     * 45.2501.
     */
    private static boolean isQuadCandidateForSearch(MapViewParams viewParams, float searchlat, float searchlong) {
        WGS84Position mapCenter = viewParams.getMapCenter().getAsWGS84Position();
        float centerLat = (float)mapCenter.getLatitude();
        float centerLong = (float)mapCenter.getLongitude();

        float latDist = Math.abs(centerLat - searchlat);
        float longDist = Math.abs(centerLong - searchlong);

        float latExtent = (float)Math.abs(viewParams.getTopLeftLatitude() - viewParams.getBottomRightLatitude());
        float lonExtent = (float)Math.abs(viewParams.getTopLeftLongitude() - viewParams.getBottomRightLongitude());

        latExtent += DISTANCE_THRESH;
        lonExtent += DISTANCE_THRESH;
        return ((latDist <= latExtent) && (longDist <= lonExtent));
    }

    /**
     * Matches if the query occurs in the name, or the name occurs in the query. For
     * PoiGenericWithCategory POIs, it also matches if the query occurs in the category's type
     * string. An empty name is found in every query, so such POIs always match.
     */
    private boolean matchesSearchQuery(Poi poi, PoiCollection poiCollection) {
        boolean match = false;
        String poiName = poi.getName();
        poiName = poiName.toLowerCase();
        int queryInPoi = poiName.indexOf(_searchQuery);
        if (queryInPoi == -1) { // nope
            int poiInQuery = _searchQuery.indexOf(poiName);
            if (poiInQuery == -1) {
                // try looking at the category name
                if (poi instanceof PoiGenericWithCategory) {
                    short category = (short)poi.getCategory();
                    String catName = poiCollection.getTypeString(poi, category);
                    if ((catName != null) && (!catName.equals(""))) {
                        catName = catName.toLowerCase();
                        int queryInCat = catName.indexOf(_searchQuery);
                        if (queryInCat != -1) {
                            match = true;
                        }
                    }
                }
            }
            else {
                match = true;
            }
        }
        else {
            match = true;
        }
        return match;
    }

    private void searchPoiCollection(PoiCollection poiCollection) {
        Enumeration iter = poiCollection.getPois();
        while (iter.hasMoreElements()) {
            Poi poi = (Poi)iter.nextElement();
            boolean matched = matchesSearchQuery(poi, poiCollection);
            if (matched) {
                _searchResults.addPoi(poi);
            }
        }
    }

    private void searchOneMap(String mapKey) {
        System.out.println("Searching map " + mapKey);

        PoiCollection poiCollection = null;
        try {
            if (getCancelled()) {
                return;
            }
            // A load failure is swallowed, so an unreadable map is simply skipped.
            poiCollection = _poiDb.loadPoisForQuad(mapKey);
        }
        catch (Exception ex) {
        }
        if (poiCollection != null) {
            searchPoiCollection(poiCollection);
            // The source collection is unloaded after scanning, while its matched Poi objects stay
            // referenced from _searchResults.
            _poiDb.unloadPoiCollection(poiCollection);
        }
    }

    /**
     * Searched once the map loop finishes or reaches the limit, regardless of distance; load
     * errors are ignored.
     */
    private void searchWayPoints() {
        PoiCollection poiCollection = null;
        try {
            poiCollection = _poiDb.loadDefaultPois();
            if (poiCollection != null) {
                searchPoiCollection(poiCollection);
                _poiDb.unloadPoiCollection(poiCollection);
            }
        }
        catch (Exception ex) {
        }
    }

    private void searchAllMaps() {
        // A fresh result collection is created on each run, so matches from earlier searches are
        // not carried over.
        _searchResults = PoiDb.createPoiCollection();
        MapDb mapDb = MapDb.getInstance();
        Enumeration mapKeys = mapDb.keys();
        int numSearched = 0;
        while (mapKeys.hasMoreElements()) {
            if (getCancelled()) {
                return;
            }
            String mapKey = (String)mapKeys.nextElement();
            MapViewParams mapViewParam = mapDb.getMapViewParams(mapKey);
            boolean toSearch = false;
            if (mapViewParam != null) {
                toSearch = isQuadCandidateForSearch(mapViewParam, _latitude, _longitude);
            }
            if (toSearch) {
                searchOneMap(mapKey);
                numSearched++;
            }
            // Only maps that were actually searched count toward the limit; skipped maps do not.
            if (numSearched >= MAX_QUADS_TO_SEARCH) {
                break;
            }
        }

        searchWayPoints();
    }

    public boolean getCancelled() {
        return _cancelled;
    }

    public void cancel() {
        _cancelled = true;
    }

    /**
     * On an exception the listener gets null results and the exception text.
     */
    public void execute() {
        try {
            searchAllMaps();
            if (!getCancelled()) {
                _listener.searchResults(false, "", _searchResults);
            }
        }
        catch (Exception ex) {
            if (!getCancelled()) {
                _listener.searchResults(true, ex.toString(), null);
            }
        }
    }

    public void run() {
        execute();
    }
}
