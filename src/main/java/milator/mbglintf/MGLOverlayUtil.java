/*
 * Converts app geometry into MapView objects identified by long handles, where 0 means not yet
 * created. Track edges, route points and single segments become polylines, and POI collections
 * become marker groups. Each function creates the object when given 0, otherwise it adds to the
 * existing one, and returns the handle for the caller to pass back next time. Polyline coordinates
 * are sent as integer Mercator offsets from an anchor point at a given zoom. An existing
 * polyline's stored anchor is reused; when none is set, the first point becomes the anchor.
 * DummyTestClass and run_test draw fixed test geometry.
 */
package milator.mbglintf;

import com.mapbox.mapboxgl.views.MapView;
import com.mapbox.mapboxgl.views.PolylineAnchorInfo;

import java.util.Enumeration;

import milator.map.CanvasPoint;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.util.Dbg;
import milator.util.FloatVector;
import milator.util.IntVector;
import milator.util.ProjectionUtil;

class MGLOverlayUtil {
    /**
     * Runnable that draws a fixed three-point line at zoom 13 into the given polyline, creating
     * one when the handle is 0.
     */
    static class DummyTestClass implements Runnable
    {
        MapView mbglMap;
        long polyLine;
        public DummyTestClass(MapView mapView, long poly)
        {
            mbglMap = mapView;
            polyLine = poly;
        }
        @Override
        public void run()
        {
            int zoom = 13;
            {
                float lon_1 = -122.365875f;
                float lat_1 = 37.302486f;
                CanvasPoint cp = ProjectionUtil.toCanvasPoint(lat_1, lon_1, zoom);
                int x_1 = cp.X;
                int y_1 = cp.Y;

                float lon_2 = -121.376175f;
                float lat_2 = 37.618416f;
                cp = ProjectionUtil.toCanvasPoint(lat_2, lon_2, zoom);
                int x_2 = cp.X;
                int y_2 = cp.Y;

                float lon_3 = -101.0083f;
                float lat_3 = 34.957996f;
                cp = ProjectionUtil.toCanvasPoint(lat_3, lon_3, zoom);
                int x_3 = cp.X;
                int y_3 = cp.Y;

                if (polyLine == 0) {
                    polyLine = mbglMap.makeAndAddPolyline();
                }

                double anchorxMerc = x_1;
                double anchoryMerc = y_1;

                // The vertices are listed as pairs p1-p2 and p2-p3, so the middle point appears
                // twice. Anchoring on p1 makes entry 0 of each array 0.
                float[] lonarray = new float[4];
                lonarray[0] = (float) (x_1 - anchorxMerc);
                lonarray[1] = (float) (x_2 - anchorxMerc);
                lonarray[2] = lonarray[1];
                lonarray[3] = (float) (x_3 - anchorxMerc);
                float[] latarray = new float[4];
                latarray[0] = (float) (y_1 - anchoryMerc);
                latarray[1] = (float) (y_2 - anchoryMerc);
                latarray[2] = latarray[1];
                latarray[3] = (float) (y_3 - anchoryMerc);
                int numCoordinates = 4;
                mbglMap.polylineAddVerticesAsEdges(polyLine, lonarray, latarray, numCoordinates, zoom, anchorxMerc, anchoryMerc);
            }
        }
    };

    /**
     * Created lazily on first use and then reused for every later run_test call.
     */
    private static TestMarkerGroup _testharness = null;
    private static void run_test(MapView mapView)
    {
        if(_testharness == null) _testharness = new TestMarkerGroup(mapView);
        _testharness.myrun();
    }

    /**
     * Runs the marker test and returns 0 whatever handle is passed in.
     */
    private static long getDummyTestLine(MapView mbglMap, long polyLine)
    {
        {
            run_test(mbglMap);
            return 0;
        }
    }
    /**
     * For an empty track, returns 0 without calling MapView, so any polyline passed in is left on
     * the map as it is. Otherwise it appends every edge to the existing or new polyline.
     */
    static long EdgeUniqueTrackToPolyline(MapView mbglMap, EdgeUniqueTrack ut, long polyLine) {
        int sz = ut.getSize();
        if(sz <= 0) {
            Dbg.println("Empty EdgeUniqueTrack");
            polyLine = 0;
        } else {
            int zoom = ut.getZoom();
            boolean anchorSet = false;
            double anchorxMerc = -1.0;
            double anchoryMerc = -1.0;

            if(polyLine != 0) {
                PolylineAnchorInfo anchorInfo = mbglMap.polylineGetAnchorInfo(polyLine);
                anchorSet = anchorInfo.anchorSet;
                anchorxMerc = anchorInfo.anchorxMerc;
                anchoryMerc = anchorInfo.anchoryMerc;
                // anchor could have been empty when this polyline was created
                // If it is, just take the new one
                zoom = anchorInfo.zoomForMerc;
            } else polyLine = mbglMap.makeAndAddPolyline();
            FloatVector lonarray = new FloatVector();
            FloatVector latarray = new FloatVector();
            Enumeration iter = ut.getEdgesEnumeration();
            while(iter.hasMoreElements()) {
                EdgeUniqueTrack.Edge edge = (EdgeUniqueTrack.Edge) iter.nextElement();
                int x1 = edge.x1;
                int y1 = edge.y1;
                int x2 = edge.x2;
                int y2 = edge.y2;
                // The first edge's start point becomes the anchor only when the polyline had none.
                if(!anchorSet) {
                    anchorxMerc = x1;
                    anchoryMerc = y1;
                    anchorSet = true;
                }
                // Offsets are truncated to int. For example, x1 = 1000 with anchor 990 gives 10.
                int x1rel = (int)(x1-anchorxMerc);
                int y1rel = (int)(y1 - anchoryMerc);
                int x2rel = (int)(x2 - anchorxMerc);
                int y2rel = (int)(y2 - anchoryMerc);

                // Each edge adds its start and end in order, so both vectors hold two entries per
                // edge for polylineAddVerticesAsEdges.
                lonarray.addElement(x1rel);
                lonarray.addElement(x2rel);
                latarray.addElement(y1rel);
                latarray.addElement(y2rel);
            }
            int numCoordinates = lonarray.getSize();
            mbglMap.polylineAddVerticesAsEdges(polyLine, lonarray.getRawArray(), latarray.getRawArray(), numCoordinates, zoom, anchorxMerc, anchoryMerc);
        }

        return polyLine;
    }

    /**
     * Creates the group when the handle is 0, clears it, adds one marker per POI at the
     * collection's zoom, and then updates its rendering bucket. Repeated calls replace the markers
     * rather than adding to them.
     */
    static long PoiCollectionToMarkerGroup(MapView mbglMap, PoiCollection collection, long markerGroup)
    {
        if(markerGroup == 0)
            markerGroup = mbglMap.makeAndAddMarkerGroup();
        float imageDensityPhoto = GetIconPaths.get_geotagged_photo_density();
        float imageDensityMarker = GetIconPaths.get_default_marker_density();
        String urlOrTextForMarker = GetIconPaths.get_default_marker_icon_path();
        String urlOrTextForPhoto = GetIconPaths.get_geotagged_photo_icon_path();

        mbglMap.markerGroupClear(markerGroup, false);

        int zoom = collection.getZoom();
        Enumeration iter = collection.getPois();
        while(iter.hasMoreElements()) {
            Poi poi = (Poi)iter.nextElement();
            int mercx = poi.getX();
            int mercy = poi.getY();
            // geoTaggedPhoto is always false, so every marker uses the default marker icon and
            // density.
            boolean geoTaggedPhoto = false;
            mbglMap.addMarker(markerGroup, true, mercx, mercy, zoom, (geoTaggedPhoto? urlOrTextForPhoto : urlOrTextForMarker), false, MapView.BOTTOM_CENTER,
                    (geoTaggedPhoto?imageDensityPhoto: imageDensityMarker));
        }
        // This is called once, after all markers are added.
        mbglMap.markerGroupUpdateRenderingBucket(markerGroup);
        return markerGroup;
    }
    /**
     * Appends one segment from (x1, y1) to (x2, y2) at atzoom, using the existing anchor when set.
     * For example, anchor (500, 300) with points (510, 305) and (520, 290) sends (10, 5) and (20,
     * -10).
     */
    static long PolylineJoiningPoints(MapView mbglMap, int x1, int y1, int x2, int y2, int atzoom, long polyLine)
    {
        // This is a clone of EditableRouteToPolyline
        boolean anchorSet = false;
        double anchorxMerc = -1.0;
        double anchoryMerc = -1.0;

        if(polyLine != 0) {
            PolylineAnchorInfo anchorInfo = mbglMap.polylineGetAnchorInfo(polyLine);
            anchorSet = anchorInfo.anchorSet;
            anchorxMerc = anchorInfo.anchorxMerc;
            anchoryMerc = anchorInfo.anchoryMerc;
            // We ignore zoom in anchor information, if it is present
            // Polyline can't have different zoom
        } else polyLine = mbglMap.makeAndAddPolyline();

        // if anchor isn't already set, this point will do as anchor
        if(!anchorSet) {
            anchorxMerc = x1;
            anchoryMerc = y1;
        }
        int x1rel = (int)(x1-anchorxMerc);
        int y1rel = (int)(y1 - anchoryMerc);
        int x2rel = (int)(x2 - anchorxMerc);
        int y2rel = (int)(y2 - anchoryMerc);

        float[] lonarray = new float[2];
        float[] latarray = new float[2];
        lonarray[0] = x1rel;
        lonarray[1] = x2rel;
        latarray[0] = y1rel;
        latarray[1] = y2rel;

        int numCoordinates = 2;
        mbglMap.polylineAddVertices(polyLine, lonarray, latarray, numCoordinates, atzoom, anchorxMerc, anchoryMerc);
        return polyLine;
    }

    /**
     * Returns 0 for a null route. Otherwise it appends the route's points as one run of
     * consecutive vertices, not edge pairs.
     */
    static long EditableRouteToPolyline(MapView mbglMap, EditableRoute editableRoute, long polyLine)
    {
        if(editableRoute == null) {
            polyLine = 0;
        } else {
            int zoom = editableRoute.getZoom();
            boolean anchorSet = false;
            double anchorxMerc = -1.0;
            double anchoryMerc = -1.0;

            if(polyLine != 0) {
                PolylineAnchorInfo anchorInfo = mbglMap.polylineGetAnchorInfo(polyLine);
                anchorSet = anchorInfo.anchorSet;
                anchorxMerc = anchorInfo.anchorxMerc;
                anchoryMerc = anchorInfo.anchoryMerc;
                // anchor could have been empty when this polyline was created
                // If it is, just take the new one
                // We ignore zoom in anchor information, if it is present
                // Polyline can't have different zoom
            } else polyLine = mbglMap.makeAndAddPolyline();
            IntVector mercX = editableRoute.getMercxArray();
            IntVector mercY = editableRoute.getMercyArray();
            // The point count comes from the X vector alone, so the Y vector must hold at least as
            // many entries.
            int szx = mercX.getSize();
            int numpts = szx;
            int[] mercxarray = mercX.getRawArray();
            int[] mercyarray = mercY.getRawArray();

            FloatVector lonarray = new FloatVector();
            FloatVector latarray = new FloatVector();

            for(int i = 0; i < numpts; i++) {
                int x = mercxarray[i];
                int y = mercyarray[i];
                if(!anchorSet) {
                    anchorxMerc = x;
                    anchoryMerc = y;
                    anchorSet = true;
                }
                int xrel = (int)(x - anchorxMerc);
                int yrel = (int)(y - anchoryMerc);
                lonarray.addElement(xrel);
                latarray.addElement(yrel);
            }
            int numCoordinates = lonarray.getSize();
            // For an empty route and a new polyline, this still runs, with 0 coordinates and the
            // -1.0 anchor placeholders.
            mbglMap.polylineAddVertices(polyLine, lonarray.getRawArray(), latarray.getRawArray(), numCoordinates, zoom, anchorxMerc, anchoryMerc);
        }

        return polyLine;
    }
}
