/*
 * A bare array of shape records whose fields callers read directly; only the first count slots are
 * valid.
 */
package ie.quamevia.cs.dsg.hermes.gis.geometry;

import ie.quamevia.cs.dsg.hermes.gis.io.ShapeRecord;

/**
 * List of shape records exposing its backing array and count; entries at count and beyond are
 * unused.
 */
public class ShapeList {

    public ShapeRecord[] data;
    public int count;

    /**
     * When false the list keeps its first capacity, and adding to a full list throws
     * ArrayIndexOutOfBoundsException.
     */
    private boolean growable;

    public ShapeList(int initialSize) {
        this(initialSize, true);
    }

    public ShapeList(int initialSize, boolean growable) {
        data = new ShapeRecord[initialSize];
        count = 0;
        this.growable = growable;
    }

    public void addElement(ShapeRecord record) {
        if (count == data.length && growable) {
            // Doubling plus one also grows a zero-capacity list: 0 becomes 1, then 3, then 7.
            ShapeRecord[] newData = new ShapeRecord[data.length * 2 + 1];
            System.arraycopy(data, 0, newData, 0, count);
            data = newData;
        }
        // count is the next free slot and rises by one per add.
        data[count++] = record;
    }
}
