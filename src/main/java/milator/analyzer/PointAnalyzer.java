/*
 * Labels a stream of nearest-match lookups, each an AnalyzeRec of candidate index entries with
 * confidences and a GPS position, by keeping the last 30 in a circular window. When a lookup is
 * added, it first adjusts confidences against the lookups 7, 14, 21 and 28 places back. When the
 * window is full, the oldest lookup is then turned into one FidLabel. Lift candidates gain
 * confidence when consecutive matches on the same id move forward through its segments or away
 * from the lift start, and lose it otherwise. flush must be called at the end to emit labels for
 * lookups still in the window, and getLabels returns them in emission order.
 */
package milator.analyzer;

import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;

import java.util.Vector;

import milator.tracker.GpsPosition;

/**
 * This class is used to interpret an array of points
 * returned as part of a point nearest search and determine
 * the list of labels
 *
 */
public class PointAnalyzer {

   private static int DEFINITELY_LIFT = 1;
   private static int DEFINITELY_NOT_LIFT = 2;
   private static int MAYBE_LIFT = 3;
   /**
    * Circular buffer of lookups; a slot is set to null once its label has been emitted.
    */
   private AnalyzeRec[] SLIDINGWINDOW = new AnalyzeRec[30];
   /**
    * Count of live lookups in the window, from 0 to 30.
    */
   short num_entries = 0;
   /**
    * Slot that the next lookup will be written to, so the newest lookup sits one slot before it,
    * wrapping at 30.
    */
   short current_index = 0;
   /**
    * FidLabel objects, appended oldest lookup first as entries are purged.
    */
   Vector _labels = new Vector();

   public PointAnalyzer(){}

   /**
    * Each pass emits a label for the oldest remaining lookup and decrements num_entries, so the
    * loop ends with an empty window.
    */
   public void flush() {
      while (num_entries > 0) {
         // Basically ensures that force => at least oldest_index entry is a
         // part of the output.
         purgeOldestEntryIfReq(true);
      }
   }

   /**
    * The loop only reaches back as far as num_entries allows. For example, with current_index 5
    * and num_entries 10, only distance 7 runs, comparing against slot (5+30-7)%30 = 28, the
    * seventh most recent lookup.
    */
   void addNewRtreeLookup(AnalyzeRec rtreeoutput) {

      for (int distfromcurr = 7;
           distfromcurr <= num_entries && distfromcurr <= 30;
           distfromcurr += 7) {
         interact_for_consistency(SLIDINGWINDOW[(current_index + 30 - distfromcurr) % 30], rtreeoutput);

      }
      // Confidences are adjusted before insertion, so the new lookup never interacts with itself.
      addRtreeOutput(rtreeoutput);
   }

   /**
    * The purge must come before the insert: when the window is full, the oldest slot is the same
    * slot as current_index, and its label has to be emitted before it is overwritten.
    */
   void addRtreeOutput(AnalyzeRec rtreeoutput) {
      purgeOldestEntryIfReq(false);
      insertCurrentEntry(rtreeoutput);
   }

   void printWhatPicked(AnalyzeRec currRec,IndexEntry entry ) {
   }

   /**
    * Without force, a label is only emitted when all 30 slots are full. With current_index 5 and
    * 30 entries, the oldest slot is (5+30-30)%30 = 5.
    */
   void purgeOldestEntryIfReq(boolean force) {
      if (num_entries == 30 || (force && num_entries > 0)) {
         int oldest_index = (current_index + 30 - num_entries) % 30;
         int max_confidence = Integer.MIN_VALUE;
         int confidence_index = -1;
         // Pick the lift with highest confidence provided it is
         // not negative indicating that at least a lift was dominant over
         // everything else.
         for (int ii = 0; ii < SLIDINGWINDOW[oldest_index].totalFound; ++ii) {
            int currConf = SLIDINGWINDOW[oldest_index].confidence_arr[ii];
            if (currConf < 0)
               continue;
            // The comparison is strict, so among lifts with equal confidence the earliest
            // candidate wins. Any lift with confidence of zero or more beats the MIN_VALUE start
            // value.
            if (currConf > max_confidence && SLIDINGWINDOW[oldest_index].output_nearest[ii].isLift()) {
               max_confidence = currConf;
               IndexEntry entry = SLIDINGWINDOW[oldest_index].output_nearest[ii];
               if (entry.isLift()) {
                  confidence_index = ii;
               }
            }
         }
         if (confidence_index >= 0) {
            FidLabel label = new FidLabel(
               SLIDINGWINDOW[oldest_index].output_nearest[confidence_index],
                SLIDINGWINDOW[oldest_index].pos);
            _labels.addElement(label);
         }
         else {
            // No lift qualified, so the fallback is the first candidate if its confidence is
            // positive, otherwise the first later candidate with confidence of zero or more. For
            // example, confidences [-1, 2, 0] with no lifts pick the candidate at index 1.
            if (SLIDINGWINDOW[oldest_index].totalFound > 0) {
               int currConf = SLIDINGWINDOW[oldest_index].confidence_arr[0];
               if (currConf <= 0) {
                  IndexEntry pickedEntry = null;
                  for (int jj = 1;
                       jj < SLIDINGWINDOW[oldest_index].totalFound; ++jj) {
                     if (SLIDINGWINDOW[oldest_index].confidence_arr[jj] >= 0) {
                        pickedEntry = SLIDINGWINDOW[oldest_index].
                            output_nearest[jj];
                        break;
                     }
                  }
                  // pickedEntry is still null when no later candidate has non-negative confidence,
                  // so the label carries only the position.
                  FidLabel label = new FidLabel(pickedEntry,
                        SLIDINGWINDOW[oldest_index].pos);
                  _labels.addElement(label);
               }
               else {
                  FidLabel label = new FidLabel(
                    SLIDINGWINDOW[oldest_index].output_nearest[0],
                      SLIDINGWINDOW[oldest_index].pos);
                  _labels.addElement(label);
               }
            }
            else {
               // A lookup with no candidates still yields a label, keeping one label per lookup.
               FidLabel label = new FidLabel(null,
                                    SLIDINGWINDOW[oldest_index].pos);
               _labels.addElement(label);
            }
         }
         SLIDINGWINDOW[oldest_index] = null;
         num_entries--;
      }
   }

   /**
    * delete the last entry from the point analysis and decrement current_index
    * and num_entries
    */
   void deleteLastEntry() {
      // Steps back over the newest lookup without emitting a label, wrapping current_index from 0
      // to 29.
      if (num_entries > 0) {
         current_index--;
         if (current_index < 0) {
            current_index = 29;    // SLIDINGWINDOW is an array 0 - 29
         }
         num_entries--;
      }
   }

   void insertCurrentEntry(AnalyzeRec rtreeoutput) {
      SLIDINGWINDOW[current_index] = rtreeoutput;
      current_index = (short)((current_index + 1) % 30);
      num_entries++;
      // The cap only matters if insertion happens without a preceding purge. addRtreeOutput always
      // purges a full window first.
      if (num_entries > 30) {
         num_entries = 30;
      }
   }

   void interact_for_consistency(AnalyzeRec prevEntry, AnalyzeRec nextEntry) {
      // Two single-candidate lookups that are both already at confidence 2 or more are left as
      // they are.
      if (prevEntry.totalFound == 1 && nextEntry.totalFound == 1) {
         if (prevEntry.confidence_arr[0] >= 2 && nextEntry.confidence_arr[0] >= 2) {
            return;
         }
      }
      // Every pair of candidates whose confidences are both above -3 is passed to influence, which
      // ignores pairs with different ids.
      for (int prevctr = 0; prevctr < prevEntry.totalFound; prevctr++) {
         // Skip entries that are already heavily penalized
         if (prevEntry.confidence_arr[prevctr] > -3) {
            for (int nextctr = 0; nextctr < nextEntry.totalFound; nextctr++) {
               if ( nextEntry.confidence_arr[nextctr] > -3 ) {
                  influence(prevEntry, prevctr, nextEntry, nextctr);
               }
            }
         }
      }
   }

   void influence(AnalyzeRec prevEntry, int prevctr, AnalyzeRec nextEntry, int nextctr) {
      IndexEntry prevIndexEntry = prevEntry.output_nearest[prevctr];
      IndexEntry nextIndexEntry = nextEntry.output_nearest[nextctr];

      if (prevIndexEntry.id != nextIndexEntry.id) {
         return;
      }
      // On the same id, a rising segment number between the earlier and later lookup rewards both
      // candidates by 1, and a falling one penalizes both by 1.
      if (prevIndexEntry.getSegmentNumber() < nextIndexEntry.getSegmentNumber()) {
         prevEntry.confidence_arr[prevctr] += 1;
         nextEntry.confidence_arr[nextctr] += 1;
      } else if(prevIndexEntry.getSegmentNumber() > nextIndexEntry.getSegmentNumber()) {
         prevEntry.confidence_arr[prevctr] -= 1;
         nextEntry.confidence_arr[nextctr] -= 1;
      } else if ( (prevIndexEntry.getSegmentNumber() == nextIndexEntry.getSegmentNumber()) &&
                  (prevIndexEntry.isLift()) ) {
         // Segment numbers are equal here, so determineIfOnLift decides using distance to the lift
         // start. MAYBE_LIFT leaves both confidences unchanged.
         int ret = determineIfOnLift( prevIndexEntry, nextIndexEntry, prevEntry.pos, nextEntry.pos );
         if (ret == DEFINITELY_NOT_LIFT) {
            prevEntry.confidence_arr[prevctr] -= 1;
            nextEntry.confidence_arr[nextctr] -= 1;
         } else if (ret == DEFINITELY_LIFT) {
            prevEntry.confidence_arr[prevctr] += 1;
            nextEntry.confidence_arr[nextctr] += 1;
         }
      }
   }

   /**
    * Returns MAYBE_LIFT unless both entries are the same lift. In that case, a higher segment
    * number for current, or the earlier position being closer to the lift start than the later one
    * (moving away from the start), gives DEFINITELY_LIFT; otherwise it gives DEFINITELY_NOT_LIFT.
    */
   int determineIfOnLift(IndexEntry last, IndexEntry current, GpsPosition lastPos, GpsPosition curPos) {
      int ret;

      if (last == null || current == null) {
         ret = MAYBE_LIFT;
      }
      else if (last.id != current.id) {
         ret = MAYBE_LIFT;
      }
      else if (!last.isLift()) {
         ret = MAYBE_LIFT;
      }
      else {
         if (last.getSegmentNumber() < current.getSegmentNumber()) {
            ret = DEFINITELY_LIFT;
         } else {
            float liftStartLat = current.getStartLat();
            float liftStartLon = current.getStartLon();
            double d1 = lastPos.getDistanceFromPosition(liftStartLat, liftStartLon);
            double d2 = curPos.getDistanceFromPosition(liftStartLat, liftStartLon);
            if (d1 < d2) {
               ret = DEFINITELY_LIFT;
            } else {
               ret = DEFINITELY_NOT_LIFT;
            }
         }
      }
      return ret;
   }

   /**
    * Returns the live vector itself, so labels emitted later appear in it too.
    */
   public Vector getLabels() {
      return _labels;
   }

   /**
    * Truncates the candidate list at the first gap between consecutive distances of at least twice
    * the horizontal accuracy plus 2, when the accuracy is not negative. For example, with accuracy
    * 5 and distances [3, 8, 20], the gaps are 5 and 12 against a threshold of 12, so totalFound
    * becomes 2.
    */
   void eliminateUsingAccuracy(AnalyzeRec rtreeoutput) {
      boolean isValidAccuracy;
      GpsPosition pos = rtreeoutput.pos;
      float accuracy = pos._horizontalAccuracy;
      isValidAccuracy =
            accuracy != Float.NaN && accuracy >= 0;
      if (isValidAccuracy) {
         for (int jj = 1; jj < rtreeoutput.totalFound; jj++) {
            boolean canElim = false;
            if ((rtreeoutput.distances[jj] - rtreeoutput.distances[jj - 1] >=
                 (accuracy + accuracy + 2.0))) {
               canElim = true;
            }
            if (canElim) {
               rtreeoutput.totalFound = jj; // eliminate the rest
               return;
            }
         }
      }
   }
}
