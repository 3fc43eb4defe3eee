/*
 * An IndexEntry takes one of two forms: a shape record (record number, file offset, content
 * length, shape type and bounds) or a pointer to a tree node (pointOffset plus the node's MBR),
 * and toString picks its format by whether pointOffset is zero. For line segments, contentLength
 * also carries flag bits in its high bits and a segment number in its low 16 bits, which the is...
 * accessors and getSegmentNumber decode. The start and end coordinate getters use the two
 * orientation flags to choose between corners of the bounds.
 */
package ie.quamevia.cs.dsg.hermes.gis.index;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Rectangle;
import ie.quamevia.cs.dsg.hermes.gis.index.spatial.EntryBoundsChangeListener;
import ie.quamevia.cs.dsg.hermes.gis.tools.RimCloneNotSupportedException;
import ie.quamevia.cs.dsg.hermes.gis.tools.RimCloneable;

public class IndexEntry implements RimCloneable {

    public static final int RECORD_LENGTH = 20;

    /**
     * Only the low 16 bits hold the segment number, so the flag bits above never overlap it.
     */
    public static final int LINE_SEG_NO_MASK = 0xFFFF;
    public static final int IS_LINE_SEG_LASTPART = 0x20000000;
    public static final int IS_LINE_SEG_LIFT = 0x10000000;
    public static final int IS_LINE_SEG_TRAIL = 0x02000000;
    public static final int IS_LINE_SEG_GONDOLA = 0x08000000;
    public static final int IS_LINE_SEG_GONDOLA_BACK = 0x04000000;
    /**
     * This flag is the int sign bit, so contentLength is negative when it is set; the != 0 tests
     * below still detect it.
     */
    public static final int IS_LINE_SEG_FIRST_X_MIN = 0x80000000;
    public static final int IS_LINE_SEG_FIRST_Y_MIN = 0x40000000;
    /**
     * Record number in the shape record form; stays 0 in the node-pointer form.
     */
    public int id;

    /**
     * Byte offset of the record in its data file.
     */
    public int offset;

    /**
     * Holds the flag bits and the segment number, not only a length.
     */
    public int contentLength;

    public Rectangle bounds;

    public int shapeType;

    /**
     * Non-zero only in the node-pointer form, which is how toString tells the two forms apart.
     */
    public long pointOffset;

    public boolean isLift() {
        return (contentLength & IS_LINE_SEG_LIFT) != 0;
    }

    public boolean isFirstXMin() {
        return (contentLength & IS_LINE_SEG_FIRST_X_MIN) != 0;
    }

    public boolean isFirstYMin() {
        return (contentLength & IS_LINE_SEG_FIRST_Y_MIN) != 0;
    }

    public boolean isTrail() {
        return (contentLength & IS_LINE_SEG_TRAIL) != 0;
    }

    public boolean isLastSegment() {
        return (contentLength & IS_LINE_SEG_LASTPART) != 0;
    }

    public boolean isGondola() {
        return (contentLength & IS_LINE_SEG_GONDOLA) != 0;
    }

    public boolean isGondolaBackward() {
        return (contentLength & IS_LINE_SEG_GONDOLA_BACK) != 0;
    }

    public int getSegmentNumber() {
        // Example: contentLength 0x20000003 gives segment 3, and isLastSegment is true because bit
        // 0x20000000 is set.
        return contentLength & 0xFFFF;
    }

    public boolean isFirstSegment() {
        return getSegmentNumber() == 0;
    }

    public float getStartLat() {
        // With the FIRST_X_MIN flag set the start latitude is latlonpoints[0], otherwise
        // latlonpoints[4]; getEndLat takes the other one, so start and end never read the same
        // slot.
        return isFirstXMin() ? bounds.latlonpoints[0] : bounds.latlonpoints[4];
    }

    public float getStartLon() {
        // The FIRST_Y_MIN flag picks between slots 1 and 5 in the same way for longitude.
        return isFirstYMin() ? bounds.latlonpoints[1] : bounds.latlonpoints[5];
    }

    public float getEndLat() {
        return isFirstXMin() ? bounds.latlonpoints[4] : bounds.latlonpoints[0];
    }

    public float getEndLon() {
        return isFirstYMin() ? bounds.latlonpoints[5] : bounds.latlonpoints[1];
    }

    /**
     * Builds the node-pointer form; id, offset, contentLength and shapeType keep their default 0.
     */
    public IndexEntry(Rectangle mbr, long nodeOffsetPtr) {
        this.pointOffset = nodeOffsetPtr;
        this.bounds = mbr;
    }

    /**
     * Builds the shape record form; pointOffset stays 0, so toString prints the record fields.
     */
    public IndexEntry(int recNo, int shpType, int offset, int contentLength, Rectangle mbr) {
        super();
        this.offset = offset;
        this.contentLength = contentLength;
        this.id = recNo;
        this.shapeType = shpType;
        this.bounds = mbr;
    }

    public Object rimclone() throws ie.quamevia.cs.dsg.hermes.gis.tools.RimCloneNotSupportedException {
        System.out.println("Cloning not implemented yet");
        throw new ie.quamevia.cs.dsg.hermes.gis.tools.RimCloneNotSupportedException("Cloning not implemented yet");
    }


    public void setListener(EntryBoundsChangeListener listener) {

    }

    public void setBounds(Rectangle box) {
        this.bounds = box;
    }

    public String toString() {
        return (pointOffset == 0) ? "IndexRecord [RecordNumber=" + id + ", Offset=" + offset + ", ContentLength="
                + contentLength + ", ShapeType=" + shapeType + ", Extents=" + bounds + "]" : "IndexRecord [EntryPointingNode PointOffset=" + pointOffset + ", MBR=" + bounds + "]";
    }

}
