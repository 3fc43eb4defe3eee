package milator.analyzer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import milator.storage.FeatureAttributes;
import milator.storage.FeatureAttributesTable;

public class UserAnalysisView
{
    private static int LIFT_TO_TRAIL = 1;
    private static int TRAIL_TO_LIFT = 2;
    private static int NO_TRANSITION = 3;

    /**
     * With no previous feature, the first part is treated as a transition, so a flush always runs
     * first. That flush is harmless because the table starts empty.
     */
    private int getTransitionKind(FeatureAttributes lastAttr,
                                  FeatureAttributes currAttr)
    {
        if (lastAttr == null) {
            return currAttr.isLift() ? TRAIL_TO_LIFT : LIFT_TO_TRAIL;
        }
        else {
            return ((lastAttr.isLift() == false) && (currAttr.isLift())) ? TRAIL_TO_LIFT :
                   ((lastAttr.isLift()) && (currAttr.isLift() == false)) ? LIFT_TO_TRAIL :
                   NO_TRANSITION;
        }
    }

    /**
     * Parts with the same feature name within one stretch are merged into the first part's entry,
     * and that entry is changed in place.
     */
    private void addRunPartToCurrentSegment(RunPart rp,
                                            FeatureAttributes attr,
                                            Hashtable currSegTable)
    {
        String name = attr.getName();
        boolean alreadyExists = currSegTable.containsKey(name);

        if (alreadyExists == false) {
            currSegTable.put(name, rp);
        }
        else {
            RunPart oldPart = (RunPart) currSegTable.get(name);
            TrailAnalysisEntry oldEntry = oldPart.getTrailAnalysisEntry();
            TrailAnalysisEntry entry = rp.getTrailAnalysisEntry();
            oldEntry.merge(entry);
        }
    }

    private void addUserSegment(UserRunSegment seg, Vector userSegV)
    {
        boolean currLift = seg.isLift();

        // Currently allow everything for non-lifts
        if (currLift == false) {
            userSegV.addElement(seg);
        }
        else {
            // 
            // A lift separated from the same earlier lift only by a short
            // unknown stretch (at most 8% of the lift distance) is merged into it.
            // 
            int sz = userSegV.size();
            // Merging needs at least lift, UNKNOWN and one more element before the current lift,
            // because it looks at the element at sz-3.
            if (sz >= 3) {
                UserRunSegment lastSeg = (UserRunSegment) userSegV.lastElement();
                if (lastSeg.getName().equals("UNKNOWN")) {
                    // Check whether the segment before that was the same lift
                    UserRunSegment secondLastSeg = (UserRunSegment) userSegV.elementAt(sz-3);
                    if (secondLastSeg.isLift() && secondLastSeg.getName().equals(seg.getName())) {
                        // OK combine it
                        double unknownDist = lastSeg._entry.distance;
                        double totLiftDist = seg._entry.distance + secondLastSeg._entry.distance;
                        // For example, 40 m unknown between 300 m and 250 m of the same lift gives
                        // 40/550 ≈ 0.073, which is merged. Zero total lift distance gives NaN or
                        // infinity, and then no merge happens.
                        if ((unknownDist / totLiftDist) <= 0.08) {
                            // Add seg to the earlier lift
                            secondLastSeg._entry.merge(seg._entry);
                            // Remove last two elements
                            userSegV.removeElementAt(sz-1);
                            userSegV.removeElementAt(sz-2);
                            return;
                        }
                    }
                }

                userSegV.addElement(seg);
            }
            else {
                userSegV.addElement(seg);
            }
        }
    }

    /**
     * Emits one segment per distinct name for the stretch. A non-lift stretch gets a leading "RUN"
     * total, and the whole stretch is dropped again if that total is under 16.
     */
    private void flushAccumulatedSegments(Vector userSegV, Hashtable currSegTable,
                                          FeatureAttributesTable table)
    {
        //
        // Accumulate entries for currently selected items and add them to the user segment
        //
        Enumeration iter = currSegTable.keys();
        UserRunSegment dummyRunSegment = null;
        int numSegsAdded = 0;
        while (iter.hasMoreElements()) {
            String name = (String) iter.nextElement();
            RunPart rp = (RunPart) currSegTable.get(name);
            TrailAnalysisEntry entry = rp.getTrailAnalysisEntry();
            int id = rp.getId();
            FeatureAttributes attr = table.getFeatureAttributes(id);
            // A null attribute, meaning an id missing from the table, throws here.
            short type = attr.getType();

            if (dummyRunSegment == null) {
                if (type != FeatureAttributesTable.LIFT) {
                    // Add a dummy RUN segment now
                    TrailAnalysisEntry runEntry = new TrailAnalysisEntry();
                    dummyRunSegment = new UserRunSegment(FeatureAttributesTable.RUN, "RUN", runEntry);
                    addUserSegment(dummyRunSegment, userSegV);
                    ++numSegsAdded;
                }
            }

            UserRunSegment seg = new UserRunSegment(type, name, entry);

            //
            // Add this to the run segment so we can see if the total length is enough to
            // result in a run segment being added.
            //
            if (dummyRunSegment != null) {
                dummyRunSegment._entry.merge(seg._entry);
            }

            addUserSegment(seg, userSegV);
            ++numSegsAdded;
        }

        // Now check if we need to delete the run segment
        if ((dummyRunSegment != null) && (dummyRunSegment._entry.distance < 16)) {
            // Remove these many last entries
            int sz = userSegV.size();
            // Removes the segments added in this call from the end. Lift merges in addUserSegment
            // can shrink the vector, so an index may be out of range and is skipped.
            for (int ii = 1; ii <= numSegsAdded; ii++) {
                int indexToDel = sz - ii;
                try {
                    userSegV.removeElementAt(indexToDel);
                } catch (Exception e) {
                    // Out-of-range indices are ignored
                }
            }
        }

        // Clearing leaves the table empty for the next stretch, so a part is never emitted twice.
        currSegTable.clear();
    }

    /**
     * Splits the parts into stretches at every change between lift and non-lift, and merges each
     * stretch by name. The last stretch is flushed after the loop.
     */
    public Vector analyzeRunStream(Vector vec, FeatureAttributesTable table)
    {
        Vector userSegV = new Vector();
        Hashtable currSegTable = new Hashtable();
        FeatureAttributes lastAttr = null;

        Enumeration selIter = vec.elements();
        while (selIter.hasMoreElements()) {
            RunPart rp = (RunPart) selIter.nextElement();
            int id = rp.getId();
            FeatureAttributes currAttr = table.getFeatureAttributes(id);

            int transType = getTransitionKind(lastAttr, currAttr);
            if (transType == NO_TRANSITION) {
                addRunPartToCurrentSegment(rp, currAttr, currSegTable);
            }
            else {
                //
                // Flush out accumulated segments
                // 
                flushAccumulatedSegments(userSegV, currSegTable, table);

                //
                // And store this new one (which will be the only member in the list)
                //
                addRunPartToCurrentSegment(rp, currAttr, currSegTable);
            }

            lastAttr = currAttr;
        }

        flushAccumulatedSegments(userSegV, currSegTable, table);
        return userSegV;
    }
}
