package ie.quamevia.cs.dsg.hermes.gis.geometry;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;
import ie.quamevia.cs.dsg.hermes.gis.math.GreatCircle;
import ie.quamevia.cs.dsg.hermes.gis.math.MoreMath;
import ie.quamevia.cs.dsg.hermes.gis.projection.model.WorldModel;
import ie.quamevia.cs.dsg.hermes.gis.tools.RimCloneable;

/**
 * A point given by latitude and longitude in degrees.
 * There is a default radius of 5
 */
public class Point extends Shape implements RimCloneable {

    /**
     * Tolerance value, currently 0.01 degrees
     */
    protected static float epsilon = 0.01f;

    public float lat = 0.0f;
    public float lon = 0.0f;

    protected int radius = DEFAULT_RADIUS;

    public static final int DEFAULT_RADIUS = 5;

    /**
     * These are lazily cached radians. A value of 0 means not yet computed.
     */
    protected transient float radLat = 0.0f;
    protected transient float radLon = 0.0f;

    public static final float EQUIVALENT_TOLERANCE = 1e-5f;

    /**
     * Construct a LatLonPoint from longitude and latitude double values.
     *
     * @param lon
     * @param lat
     */
    public Point(double lon, double lat) {
        this.setLatLon((float) lat, (float) lon);
    }

    /**
     * Construct a LatLonPoint from latitude and longitude float values.
     *
     * @param lat
     * @param lon
     */
    public Point(float lat, float lon) {
        this.setLatLon(lat, lon);
    }

    /**
     * Clone an existing LatLonPoint.
     *
     * @param pt
     */
    public Point(Point pt) {
        this.lat = pt.lat;
        this.lon = pt.lon;
        // This copies the cached radians. The radius is not copied, so it stays at DEFAULT_RADIUS.
        this.radLat = pt.radLat;
        this.radLon = pt.radLon;
    }
    
    
    /**
     * Gets the azimuth to the specified point (from this point). Azimuth is
     * measured in degrees clockwise from north like compass bearings, etc.
     *
     * @param pt
     * @return Degrees in the range [0-360]
     */
    public float azimuth(Point pt) {
        // This will return the initial bearing between the two points
        float radianAzimuth = GreatCircle.spherical_azimuth(getLatitudeRad(), getLongitudeRad(),
                pt.getLatitudeRad(), pt.getLongitudeRad());
        float az = 180.0f / new Double(Math.PI).floatValue();
        // This converts from radians to degrees. Adding 360 before taking % 360 maps a negative
        // azimuth into [0..360). Example: -90 becomes 270.
        az = (az * radianAzimuth + 360.0f) % 360.0f;

        return az;
    }

    /**
     * Cloning is not supported.
     */
    public Object clone() throws CloneNotSupportedException {
        System.out.println("Cloning not implemented yet");
        throw new CloneNotSupportedException("Cloning not implemented yet");
    }

    public boolean contains(float lat, float lon) {
        // This means approximate equality within EQUIVALENT_TOLERANCE degrees on each axis.
        return this.equals(new Point(lat, lon));
    }
    
    /**
     * Gets the spherical distance from this to the specified point,
     * multiplied by the planet's equatorial circumference.
     *
     * @param pt the point to which to compute the distance.
     */
    public float distance(Point pt) {
        return GreatCircle.spherical_distance(getLatitudeRad(), getLongitudeRad(),
                pt.getLatitudeRad(), pt.getLongitudeRad()) * WorldModel.getPlanetEquatorialCircumference();
    }

    /**
     * Get the distance in meters
     */
    public static double distanceLatLong(float lat1, float lon1, float lat2, float lon2) {
        double meters_factor = 111195.18;
        double x = lat1 - lat2;
        // This is a flat-earth approximation. The longitude difference is scaled by cos(lat1),
        // where 0.0174532925 converts degrees to radians. One degree is taken as 111195.18 m.
        double y = (lon1 - lon2) * Math.cos(java.lang.Math.abs(lat1) * 0.174532925e-1);
        double distance = meters_factor * Math.sqrt((x * x) + (y * y));
        return distance;
    }

    /**
     * This is tolerance-based, so it is not transitive. hashCode is not overridden here to match
     * it.
     */
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof Point) {
            Point pt = (Point) obj;

            if (MoreMath.approximately_equal(lat, pt.lat, EQUIVALENT_TOLERANCE) &&
                    MoreMath.approximately_equal(lon, pt.lon, EQUIVALENT_TOLERANCE)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Gets the area of the shape.
     */
    public float getArea() {
        return 0.0f;
    }

    /**
     * Implement Shape.getCenter().
     */
    public Point getCenter() {
        return this;
    }

    /**
     * Gets the latitude of the point.
     */
    public float getLatitude() {
        return lat;
    }

    /**
     * Gets the latitude of the point in radians.
     */
    public float getLatitudeRad() {
        // A latitude of exactly 0 is recomputed on every call, which still gives the right answer.
        if (radLat == 0.0f) {
            radLat = MoreMath.degToRad(lat);
        }
        return radLat;
    }

    /**
     * Gets the longitude of the point.
     */
    public float getLongitude() {
        return lon;
    }

    /**
     * Gets the longitude of the point in radians.
     */
    public float getLongitudeRad() {
        if (radLon == 0.0f) {
            radLon = MoreMath.degToRad(lon);
        }
        return radLon;
    }

    /**
     * Gets the number of points in the shape.
     */
    public int getNumberPoints() {
        return 1;
    }


    /**
     * Gets the perimeter of the shape.
     */
    public double getPerimeter() {
        return 0;
    }


    /**
     * Gets the points of the shape.
     */
    public float[] getPoints() {
        float[] d = new float[2];
        d[0] = lat;
        d[1] = lon;
        return d;
    }

    /**
     * Determines whether the Point intersects a shape.
     */
    public boolean intersects(double x, double y, double w, double h) {
        /* Needs to be implemented. */
        MobileGIS.log.error("LatLonPoint.intersects() not implemented", this);
        return false;
    }

    /**
     * Sets the latitude of the point.
     */
    public void setLatitude(float new_lat) {
        lat = MoreMath.normalizeLatitude(new_lat);
        radLat = 0.0f;
    }

    /**
     * Sets the latitude/longitude of the point.
     */
    public void setLatLon(float lat, float lon) {
        // This stores the values without normalising them, unlike setLatitude and setLongitude.
        // The cached radians are reset here too.
        this.lat = lat;
        this.lon = lon;
        this.radLat = 0.0f;
        this.radLon = 0.0f;
    }

    /**
     * Sets the longitude of the point.
     */
    public void setLongitude(float new_lon) {
        lon = MoreMath.wrapLongitude(new_lon);
        radLon = 0.0f;
    }

    /**
     * Return a string representation of the object.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("LatLonPoint[");
        buf.append("lat=");
        buf.append(this.lat);
        buf.append(",");
        buf.append("lon=");
        buf.append(this.lon);
        buf.append("]");

        return buf.toString();
    }
}
