/*
 * Declares what a spatial source adds to GISDataSource: querying records by rectangle, filling in
 * attributes or geometry for a list of records, and reporting shape type, extents and index. It
 * also covers managing a record cache.
 */
package ie.quamevia.cs.dsg.hermes.gis.io;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Rectangle;
import ie.quamevia.cs.dsg.hermes.gis.geometry.ShapeList;
import ie.quamevia.cs.dsg.hermes.gis.index.spatial.SpatialIndex;

public interface SpatialDataSource extends GISDataSource
{
    /**
     * Configuration keys for a multiscale source and for the source's spatial index.
     */
    public static final String MULTISCALE_DATASOURCE_PROPERTY = "gis.source.multiscale";
    public static final String SPATIAL_INDEX_PROPERTY = "gis.source.index";

    public ShapeList getRecords(Rectangle r);

    public ShapeList getAttributesForRecords(ShapeList records);

    public ShapeList getGeometryForRecords(ShapeList records);

    public int getShapeType();

    public void close();

    public boolean hasGeometry();

    public Rectangle getExtents();

    public SpatialIndex getIndex();

    public ShapeList getRecordCache();

    public void setRecordCache(ShapeList recordCache);

    public void clearRecordCache();

    public void addGeometry(ShapeList records, Rectangle r);

    public void removeGeometry(ShapeRecord record);


}
