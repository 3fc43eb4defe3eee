package milator.analyzer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import milator.storage.FeatureAttributes;
import milator.storage.FeatureAttributesTable;
import milator.tracker.GpsPosition;

/**
 * Per-trail record of which segments of one feature were visited, as a bitmap with the most
 * significant bit first, plus the trail figures accumulated since the last purge.
 */
public class TrailBitMapEntry
{
    /**
     * Field order here must match unserialize exactly: maxSegments, byte count, bits, currbit, id,
     * one-bit count, trail info, a null flag, then the position if it is present.
     */
    public void serialize(DataOutputStream dos) throws IOException {
        dos.writeInt(_maxSegments);
        dos.writeInt(_bits.length);
        for (int ii = 0; ii < _bits.length; ii++) {
            dos.writeByte(_bits[ii]);
        }

        // writeShort keeps only the low 16 bits, so currbit and the one-bit count must stay within
        // the short range to round-trip.
        dos.writeShort(_currbit);
        dos.writeInt(id);
        dos.writeShort(_numonebits);
        _trailinfo.serialize(dos);
        boolean isNull;
        if (_lastPos == null) {
            isNull = true;
        }
        else {
            isNull = false;
        }

        // The flag is true when the position is absent, and the reader treats it the same way.
        dos.writeBoolean(isNull);
        if (isNull == false) {
            _lastPos.serialize(dos);
        }
    }

    /**
     * The byte count is taken from the stream, so a corrupt or negative count fails here or
     * allocates whatever size it states.
     */
    public void unserialize(DataInputStream dis) throws IOException {
        _maxSegments = dis.readInt();
        int numBytes = dis.readInt();
        _bits = new byte[numBytes];
        for (int ii = 0; ii < numBytes; ii++) {
            _bits[ii] = dis.readByte();
        }

        _currbit = dis.readShort();
        id = dis.readInt();
        _numonebits = dis.readShort();
        _trailinfo = new TrailAnalysisEntry();
        _trailinfo.unserialize(dis);
        boolean isnull = dis.readBoolean(); 
        if (isnull) {
            _lastPos = null;
        }
        else {
            _lastPos = new GpsPosition();
            _lastPos.unserialize(dis);
        }
    }

    /**
     * Empty instance meant to be filled by unserialize; bits and trail info stay null until then.
     */
    public TrailBitMapEntry()
    {
        id = -1;
        _maxSegments = -1;
        _bits = null;
        _trailinfo = null;
        _lastPos = null;
    }

    TrailBitMapEntry(int trailid, int maxSegments)
    {
        id = trailid;
        _maxSegments = maxSegments;
        // One byte per 8 segments plus one extra byte, e.g. 8 segments gives 2 bytes and 7 gives
        // 1, so every index below maxSegments has a bit.
        _bits = new byte[ (maxSegments + 8) / 8];
        _trailinfo = new TrailAnalysisEntry();
        resetTrailEntry();
    }

    void resetTrailEntry()
    {
        for (int i = 0; i < _bits.length; i++) {
            _bits[i] = 0;
        }
        // -1 means no segment has been added yet, so the backward-jump test (segNumber <= currbit
        // - 2) cannot trigger on the first label.
        _currbit = -1;
        _numonebits = 0;
        _trailinfo.reinit();
        _lastPos = null; // Clear and reset this as well
    }

    boolean getBit(int bitNumber)
    {
        int byteIndex = bitNumber / 8;
        int bitIndex = bitNumber % 8;

        // Bit 0 is the high bit of byte 0: shifting left by bitIndex moves the wanted bit to
        // position 7 (0x80). Upper int bits from sign extension are masked away.
        return ( (_bits[byteIndex] << bitIndex) & 0x80) == 0x80;
    }

    void setBit(int bitNumber)
    {
        // Counting only a newly set bit keeps numonebits equal to the number of distinct visited
        // segments, even when a segment is seen again.
        if (!getBit(bitNumber)) {
            int byteIndex = bitNumber / 8;
            int bitIndex = bitNumber % 8;
            _bits[byteIndex] |= (byte) (1 << (byte) (7 - bitIndex));
            _numonebits++;
        }
    }

    void addInfoForCurrentLabel(short segNumber, FidLabel label, 
                                double distance, 
                                long time,
                                float altitude)
    {
        setBit(segNumber);
        _currbit = segNumber;
        _trailinfo.distance += distance;
        _trailinfo.altitude += altitude;
        // Running mean: for 2 earlier samples averaging 10 and a new speed of 16, the result is
        // (10*2+16)/3 = 12. The count must be incremented after this line, not before.
        _trailinfo.avg_speed = (_trailinfo.avg_speed * _trailinfo.num + label._pos._speed) / (_trailinfo.num + 1);
        ++_trailinfo.num;

        if (_trailinfo.max_speed < label._pos._speed) {
            _trailinfo.max_speed = label._pos._speed;
        }

        _trailinfo.totaltime += time;
    }

    // Adds the label to this entry. If the label looks like a backward jump on the
    // trail, the accumulated entry is purged first and a new one is started.
    void addFidLabel(FidLabel label, 
                     SegmentAnalyzer seganalyzer,
                     double distance,
                     long time, // delta time between this position and prev position 
                     boolean candidateForDistanceComputation,
                     float altitude) // altitude change between this position and last
    {
        short segNumber = (short) label._fid.getSegmentNumber();

        // Labels whose segment number is outside the bitmap are not accumulated, but they still
        // update lastPos below.
        if (segNumber < _maxSegments) {
            // A jump back by two or more segments from the last one counts as a repeat visit; one
            // step back is tolerated as GPS jitter.
            if (segNumber <= (_currbit - 2)) {
                // Must be duplicate since we propagate all the segments
                purge(seganalyzer);
            }
            else if (candidateForDistanceComputation) {
                // Before we add this label, let's compute distance-to-duplicate correction for what
                // we are going to add.
                float segStartLat = label._fid.getStartLat();
                float segStartLon = label._fid.getStartLon();

                //
                // First compute distance of the last point in the trail entry from the start of the segment
                // we are considering. Note that if this is the first entry in the trail, then this distance
                // should be artificially set to a large value.
                //
                double distLastFromStart = Double.MAX_VALUE;
                if (_lastPos != null) {
                    distLastFromStart = _lastPos.getDistanceFromPosition(segStartLat, segStartLon);
                }

                //
                // Now compute the distance of the _pos of the label from the segment start
                //
                double distCurrFromStart = label._pos.getDistanceFromPosition(segStartLat, segStartLon);

                //
                // If the current point is at least 25 meters closer to the segment start
                // than the last point, then this is probably a duplicate.
                //
                if ((distCurrFromStart + 25.0) <= distLastFromStart) {
                    // Purge the accumulated entry before adding this label
                    purge(seganalyzer);
                }
            }

            // After a purge this starts the fresh entry with the current label, so the label
            // itself is never lost.
            addInfoForCurrentLabel(segNumber, label, distance, time, altitude);
        }

        // Save this for future comparison
        _lastPos = label._pos; 
    }

    /**
     * Lifts can be excluded, and an entry with no visited segments is never complete. An unknown
     * feature id also returns false.
     */
    boolean isComplete(FeatureAttributesTable ft, boolean liftsAreNeverComplete)
    {
        boolean yes = true;
        boolean complete = false;
        FeatureAttributes ftattr = ft.getFeatureAttributes(id);
        if (ftattr != null) {
            if (liftsAreNeverComplete && ftattr.isLift()) {
                return false;
            }

            if (_numonebits == 0) {
                return false;
            }

            if (_maxSegments >= 4) {
                // With 4 or more segments, 60% of the segments, truncated, are enough; for 10
                // segments that means 6 bits.
                if (_numonebits >= (int) (_maxSegments * 0.6f)) {
                    complete = yes;
                }
            }
            else if (_maxSegments == 1) {
                if (_trailinfo.distance >= (ftattr.getLength() * 0.80)) {
                    complete = yes;
                }
            }

            // The fallback also covers 2 and 3 segments, e.g. 3 segments needs more than 1 bit and
            // half the length. A single-segment trail only qualifies by the 80% distance rule.
            if (!complete && _maxSegments != 1) {
                //
                // Otherwise accept more than half of the segments covering at least half the length
                //
                if (_numonebits > (int) (_maxSegments * 0.5f) && 
                    (_trailinfo.distance >= (ftattr.getLength() * 0.50))) {
                    complete = yes;
                }
            }
        }

        return complete;
    }

    private short _currbit;

    short _numonebits;

    public static final int UNKNOWN_FEATURE_ID = -2;
    public static final String UNKNOWN_FEATURE_NAME = "UNKNOWN";

    public int id;          

    private int _maxSegments;

    byte[] _bits;

    // trail details accumulated up to the current point
    TrailAnalysisEntry _trailinfo;

    //
    // This is the previous position for the last FidLabel that was added to this
    // entry. Used to detect duplicate fids from GPS jumping around slopes.
    //
    GpsPosition _lastPos; 


    /**
     * Complete visits are reported under their own id. Incomplete trail visits under 50 m go to
     * UNKNOWN_FEATURE_ID, and short non-trail ones are dropped.
     */
    void addToTrailAnalysis(SegmentAnalyzer seganalyzer)
    {
        if (isComplete(seganalyzer.featureTable, false /* liftsAreNeverComplete */)) {
            seganalyzer.addFullFeatureEntry(id, _trailinfo);
        }
        else {
            FeatureAttributes ftattr = seganalyzer.featureTable.getFeatureAttributes(id); 

            if (ftattr != null) {
                if (_trailinfo.distance < 50) { // Less than 50 meters
                    if (ftattr.isTrail()) { // non-trail features are ignored
                        // Short partial trail visits are attributed to the unknown feature id
                        seganalyzer.addPartialFeatureEntry(UNKNOWN_FEATURE_ID, _trailinfo);
                    }
                }
                else {
                    // Partially completed (visited) trail
                    seganalyzer.addPartialFeatureEntry(id, _trailinfo);
                }
            }
        }
    }

    /**
     * Reporting must happen before the reset, because the reset clears the trail info being handed
     * over.
     */
    void purge(SegmentAnalyzer seganalyzer) {
        addToTrailAnalysis(seganalyzer);
        resetTrailEntry();
    }
}
