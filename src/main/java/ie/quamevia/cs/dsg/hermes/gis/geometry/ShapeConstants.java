/*
 * Integer shape type codes; SHAPE_NULL marks a record that carries no geometry.
 */
package ie.quamevia.cs.dsg.hermes.gis.geometry;

/**
 * Shape type codes of the ESRI Shapefile specification.
 */
public interface ShapeConstants {

    public static final int SHAPE_NULL = 0;
    public static final int SHAPE_POINT = 1;
    public static final int SHAPE_POLYLINE = 3;
    public static final int SHAPE_POLYGON = 5;
    public static final int SHAPE_MULTIPOINT = 8;
}
