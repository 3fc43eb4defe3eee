/*
 * Accumulates per-type totals of analyzed segments in an array indexed by FeatureAttributesTable
 * type numbers, holding one TrailAnalysisEntry per type that has been seen. addSummary folds each
 * UserRunSegment into the slot for its type, and merge combines another summary slot by slot.
 * toString and getXmlString render only the non-null slots. serialize and unserialize write and
 * read the array as a version int, a slot count, then for each slot a null flag followed by the
 * entry's own serialized form, so both sides must keep that exact order.
 */
package milator.analyzer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import milator.storage.FeatureAttributesTable;

/*
 * Class holds the summary if a track analyzer, entries indexed
 * by FeatureAttributesTable attribute type
 */
public class AnalysisSummary {
	/**
	 * Written at the head of every serialized summary; unserialize reads it but does not compare
	 * it.
	 */
	private static final int SUMMARY_FILE_VERSION = 1;
	/**
	 * A slot stays null until a segment of that type is added or merged in, so every reader must
	 * check for null.
	 */
	TrailAnalysisEntry _summary[];
	
	public AnalysisSummary() {
		// The length is NUM_TYPES, so a segment type outside 0..NUM_TYPES-1 makes addSummary throw
		// ArrayIndexOutOfBoundsException.
		_summary = new TrailAnalysisEntry[FeatureAttributesTable.NUM_TYPES];
		
		for (int ii = 0; ii < FeatureAttributesTable.NUM_TYPES; ii++) {
			_summary[ii] = null;
		}
	}
	
	/*
	 * Create an summary entry for the trail type if 
	 * necessary
	 */
	public void addSummary(UserRunSegment useg) {
		short type = useg._type;
		
		TrailAnalysisEntry summary = _summary[type];
		
		// The first segment of a type creates an empty entry, which the merge below then fills.
		if (summary == null) {
			summary = new TrailAnalysisEntry();
			_summary[type] = summary;
		}

		// Lifts are only counted; their per-segment entry data is never merged.
		if (type == FeatureAttributesTable.LIFT) {
			summary.num++;
		} else {
			TrailAnalysisEntry otherEntry = useg._entry;
			// Whatever merge does to num is overwritten, so num counts the segments added here.
			// For example, with num 2 before and any other entry, num ends at 3.
			int oldNum = summary.num;
			summary.merge(otherEntry);
			summary.num = oldNum + 1;
		}
	}

	/**
	 * Lifts print a count only. A non-lift index that matches none of the labels prints its entry
	 * text with no prefix.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		for (int index = 0; index < FeatureAttributesTable.NUM_TYPES; index++) {
			TrailAnalysisEntry curr = _summary[index];
			
			if (curr != null) {
				if (index == FeatureAttributesTable.LIFT) {
					buf.append("#Lifts: " + curr.num + "\n");
				} else {
					if (index == FeatureAttributesTable.GREEN_TRAIL) {
						buf.append("Green: ");
					} else if (index == FeatureAttributesTable.BLUE_TRAIL) {
						buf.append("Blue: ");
					} else if (index == FeatureAttributesTable.RUN) {
						buf.append("RUN: ");
					} else if (index == FeatureAttributesTable.BLACK_TRAIL) {
						buf.append("Black: ");
					} else if (index == FeatureAttributesTable.UKNOWN_TRAIL) {
						buf.append("Unknown: ");
					} else if (index == FeatureAttributesTable.RED_TRAIL) {
						buf.append("Red: ");
					}
					
					buf.append(curr.toString() + "\n");
				}
			}
		}
		
		return buf.toString();
	}
	
	/**
	 * Returns null for a type never added; the index is not range-checked.
	 */
	public TrailAnalysisEntry getTrailAnalysisEntry(int index) {
		return _summary[index];
	}
	
	public TrailAnalysisEntry getRunSummary() {
		return getTrailAnalysisEntry(FeatureAttributesTable.RUN);
	}
	
	public TrailAnalysisEntry getLiftSummary() {
		return getTrailAnalysisEntry(FeatureAttributesTable.LIFT);
	}
	
	public TrailAnalysisEntry getBlueSummary() {
		return getTrailAnalysisEntry(FeatureAttributesTable.BLUE_TRAIL);
	}
	
	public TrailAnalysisEntry getGreenSummary() {
		return getTrailAnalysisEntry(FeatureAttributesTable.GREEN_TRAIL);
	}
	
	public TrailAnalysisEntry getBlackSummary() {
		return getTrailAnalysisEntry(FeatureAttributesTable.BLACK_TRAIL);
	}
	
	public TrailAnalysisEntry getUnknownSummary() {
		return getTrailAnalysisEntry(FeatureAttributesTable.UKNOWN_TRAIL);
	}
	
	public TrailAnalysisEntry getRedSummary() {
		return getTrailAnalysisEntry(FeatureAttributesTable.RED_TRAIL);
	}
	
	/**
	 * The lift element carries only the count, and the run element has no type attribute. Other
	 * types get their name from getTypeString. Altitude is written as an absolute value, so an
	 * accumulated -350 appears as a="350".
	 */
	public String getXmlString() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("<summary>");
		
		for (int index = 0; index < FeatureAttributesTable.NUM_TYPES; index++) {
			TrailAnalysisEntry curr = _summary[index];
			
			if (curr != null) {
				if (index == FeatureAttributesTable.LIFT) {
					buf.append("<lift " + " n=\"" + curr.num + "\"></lift>");
				} else if (index == FeatureAttributesTable.RUN) {
					buf.append("<run n=\"" + curr.num + "\" d=\"" + curr.distance +
							"\" max=\"" + curr.max_speed + "\" avg=\"" + curr.avg_speed
							+ "\" t=\"" + curr.totaltime + "\" a=\"" + Math.abs(curr.altitude) + "\"></run>");
				} else {
					String typeString = FeatureAttributesTable.getTypeString((short) index);
					buf.append("<trail n=\"" + curr.num + "\" d=\"" + curr.distance +
							"\" max=\"" + curr.max_speed + "\" avg=\"" + curr.avg_speed
							+ "\" t=\"" + curr.totaltime + "\"" + " type=\"" + typeString
							+ "\" a=\"" + Math.abs(curr.altitude) + "\""
							+ "></trail>");
				}
			}
		}
		
		buf.append("</summary>");
		
		return buf.toString();
	}
	
	/**
	 * When only the other summary has an entry, its object is stored by reference and not copied,
	 * so later merges into this summary also change the entry held by the other summary.
	 */
	public void merge(AnalysisSummary other) {
		for (int ii = 0; ii < FeatureAttributesTable.NUM_TYPES; ii++) {
			TrailAnalysisEntry thisEntry = getTrailAnalysisEntry(ii);
			TrailAnalysisEntry otherEntry = other.getTrailAnalysisEntry(ii);
			
			if ((thisEntry != null) && (otherEntry != null)) {
				thisEntry.merge(otherEntry);
			} else if ((thisEntry == null) && (otherEntry != null)) {
				_summary[ii] = otherEntry;
			}
		}
	}

	public void serialize(DataOutputStream dos) throws IOException {
	    dos.writeInt(SUMMARY_FILE_VERSION);
	    
	    int numEle = 0;
	    // A null array is written as a zero count with no slots.
	    if (_summary != null)
		numEle = _summary.length;

	    dos.writeInt(numEle);

	    for (int ii = 0; ii < numEle; ii++) {
		TrailAnalysisEntry tentry = _summary[ii];
		boolean isNull;

		if (tentry == null)
		    isNull = true;
		else 
		    isNull = false;

		dos.writeBoolean(isNull);

		if (isNull == false) 
		    tentry.serialize(dos);
	    }
	}

        /**
         * The version is read and discarded, so any stream is parsed with the current layout.
         */
        public void unserialize(DataInputStream dis) throws IOException {
	    // file version, not used
	    dis.readInt();

	    int numEle = dis.readInt();
	    
	    // A count of zero or less keeps the existing array unchanged. Otherwise the array is
	    // resized to the stream's count, which may differ from NUM_TYPES.
	    if (numEle > 0) {
		_summary = new TrailAnalysisEntry[numEle];
		for (int ii = 0; ii < numEle; ii++) {
		    _summary[ii] = null;
		}
	    }

	    for (int ii = 0; ii < numEle; ii++) {
		boolean isnull = dis.readBoolean();
		if (isnull == false) {
		    TrailAnalysisEntry tentry = new TrailAnalysisEntry();
		    tentry.unserialize(dis);
		    _summary[ii] = tentry;
		} else {
		    _summary[ii] = null;
		}
	    }

        }
}
