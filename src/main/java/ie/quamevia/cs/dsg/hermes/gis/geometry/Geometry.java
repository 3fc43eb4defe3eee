/*
 * Common contract for shapes in latitude and longitude, queried for containment, area, centre,
 * bounds and vertex coordinates.
 */
package ie.quamevia.cs.dsg.hermes.gis.geometry;

public interface Geometry {

    public boolean contains(float lat, float lon);

    public float getArea();

    public Point getCenter();

    public int getNumberPoints();

    public float[] getPoints();

    public Rectangle getBounds();
}
