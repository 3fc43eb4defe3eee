/*
 * Converts latitude and longitude to Web Mercator pixel coordinates at a zoom and back, and gives
 * the ground size of one pixel. The forward path maps to a unit square, then scales by the world
 * width of 2^zoom * 512 and truncates to ints; the inverse divides by the same width. Because of
 * the truncation, a round trip lands on the pixel's corner, within one pixel of the starting
 * position.
 */
package milator.util;

import milator.grid.WGS84Position;
import milator.map.CanvasPoint;

/**
 * Spherical Web Mercator in the pixels of a world that is 2^zoom tiles of 512 px wide, with x
 * growing east from longitude -180 and y growing south from the top of the world. At zoom 2 the
 * world is 2048 px, so latitude 0 and longitude 0 give (1024, 1024). Zoom must stay below 22 or
 * the pixel coordinates overflow an int.
 */
public class ProjectionUtil {
    public static final int TILE_SIZE = 512;
    // Latitudes beyond this fall outside the square Mercator world.
    public static final double MAX_LATITUDE = 85.0511287798;
    // WGS84 equatorial radius in metres.
    private static final double EARTH_RADIUS = 6378137.0;

    private static double worldSize(int zoom) {
        // 1 << zoom is an exact int shift; zoom 12 gives 4096 * 512 = 2097152 px.
        return (double) (1 << zoom) * TILE_SIZE;
    }

    /**
     * Unit square coordinates: out[0] is x, out[1] is y. A longitude above 180 is wrapped by -360,
     * and latitude is clamped to +-MAX_LATITUDE.
     */
    private static void toNormalisedPixelCoords(double lat, double lng, double[] out) {
        // Only longitudes above 180 are shifted, and only once: 190 becomes -170.
        if (lng > 180.0) {
            lng -= 360.0;
        }
        if (lat > MAX_LATITUDE) {
            lat = MAX_LATITUDE;
        } else if (lat < -MAX_LATITUDE) {
            lat = -MAX_LATITUDE;
        }
        // Longitude -180 gives 0, 0 gives 0.5 and 180 gives 1.
        out[0] = lng / 360.0 + 0.5;
        // Mercator y, flipped so north is smaller: latitude 0 gives 0.5, and MAX_LATITUDE gives
        // about 0, which keeps the world square.
        out[1] = 0.5 - (Math.log(Math.tan((Math.PI / 4.0) + (0.5 * Math.PI * lat / 180.0))) / Math.PI / 2.0);
    }

    /**
     * Whole pixel coordinates at zoom; the fractions are truncated.
     */
    public static CanvasPoint toCanvasPoint(double lat, double lon, int zoom) {
        int[] xy = new int[2];
        toMercXYCoords(lat, lon, zoom, xy);
        return new CanvasPoint(xy[0], xy[1]);
    }

    /**
     * Puts x in outXY[0] and y in outXY[1].
     */
    public static void toMercXYCoords(double lat, double lon, int zoom, int[] outXY) {
        double[] norm = new double[2];
        toNormalisedPixelCoords(lat, lon, norm);
        double scale = worldSize(zoom);
        // The cast truncates toward zero: 1024.9 becomes 1024.
        outXY[0] = (int) (norm[0] * scale);
        outXY[1] = (int) (norm[1] * scale);
    }

    private static double toLongitude(double x, int zoom) {
        return (x / worldSize(zoom) - 0.5) * 360.0;
    }

    // Inverse of the projection in toNormalisedPixelCoords: y equal to half the world gives 0.
    private static double toLatitude(double y, int zoom) {
        double yn = y / worldSize(zoom);
        // y of 0 gives about MAX_LATITUDE, and y of the full world size about -MAX_LATITUDE.
        return (360.0 / Math.PI) * (Math.atan(Math.exp(-(yn - 0.5) * 2.0 * Math.PI)) - Math.PI / 4.0);
    }

    /**
     * Puts the longitude in outLonLat[0] and the latitude in outLonLat[1].
     */
    public static void toLonLatPosition(int x, int y, int zoom, float[] outLonLat) {
        // Narrowed to float, so about seven significant digits survive.
        outLonLat[0] = (float) toLongitude(x, zoom);
        outLonLat[1] = (float) toLatitude(y, zoom);
    }

    public static WGS84Position toGridPosition(CanvasPoint cp, int zoom) {
        return new WGS84Position(toLatitude(cp.Y, zoom), toLongitude(cp.X, zoom));
    }

    /**
     * Ground size of one pixel in metres at the given position and zoom; it shrinks with the
     * cosine of the latitude. The longitude does not matter.
     */
    public static double pixelSize(double lat, double lon, int zoom) {
        // Circumference at the latitude over the world width: at the equator and zoom 0,
        // 40075016.7 / 512 is about 78271.5 m.
        return (2.0 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(lat))) / worldSize(zoom);
    }
}
