/*
 * Pairs an integer id with a TrailAnalysisEntry and writes and reads them as the id followed by
 * the entry. After the no-arg constructor the entry is null, so reinit or unserialize must come
 * before serialize.
 */
package milator.analyzer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RunPart {
    int _id;
    TrailAnalysisEntry _entry;

    public RunPart() {
        _id = -1;
        _entry = null;
    }

    public void reinit(int id, TrailAnalysisEntry entry) {
        _id = id;
        _entry = entry;
    }

    public void serialize(DataOutputStream dos) throws IOException {
        dos.writeInt(_id);
        _entry.serialize(dos);
    }

    public void unserialize(DataInputStream dis) throws IOException {
        _id = dis.readInt();
        // A fresh entry is built on every read, so an entry held from before is never overwritten.
        _entry = new TrailAnalysisEntry();
        _entry.unserialize(dis);
    }

    public int getId() {
        return _id;
    }
    public TrailAnalysisEntry getTrailAnalysisEntry() {
        return _entry;
    }
}
