package milator.analyzersimple;

import java.io.IOException;
import java.util.Enumeration;

import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.MathUtil;

/**
 * Stateless apart from the lazy singleton; getInstance is not synchronized.
 */
public class TrackAnalyzerBasic {
    private static TrackAnalyzerBasic _singleton = null;
    
    public static TrackAnalyzerBasic getInstance() {
        if (_singleton == null) {
            _singleton = new TrackAnalyzerBasic();
        }
        return _singleton;
    }
    
    /**
     * Jumps of 10 degrees or more in either coordinate count as bad fixes, not real movement.
     */
    private boolean getTooFarFromLastPoint(GpsPosition currPos, GpsPosition lastPos)
    {
        if (lastPos != null)
        {
            double latAbs = MathUtil.abs(lastPos.latitude - currPos.latitude);
            double longAbs = MathUtil.abs(lastPos.longitude - currPos.longitude);
            //this is meant for equality measurement only, 2 positions could be as close as 7 degrees 
            //of latitude and still be the same (!), imagine points right around north pole,
            //or for that matter south pole
            if (latAbs >= AnalysisConstants.TOO_LARGE_LATLONG_DIST_EPSA || longAbs >= AnalysisConstants.TOO_LARGE_LATLONG_DIST_EPSA) {
                return true;
            }
        }
        return false;
    }
    
    
    
    /**
     * returns true if both the latitude and the longitude differ by no more than
     * AnalysisConstants.EPSA degrees, which may be somewhat more than a meter
     * anyways for all practical purposes, this should not bring the accuracy down
     */
    public static boolean getTooCloseToLastPoint(double lastLat, double lastLon, double currLat, double currLon) {
    	double latAbs = MathUtil.abs(lastLat - currLat);
    	double longAbs = MathUtil.abs(lastLon - currLon);
    	
    	// Both axes must be within EPSA; a change on either axis alone counts as movement.
    	return latAbs <= AnalysisConstants.EPSA && longAbs <= AnalysisConstants.EPSA;
    }
    
    /**
     * same as the coordinate version, returns false if there is no lastPos
     */
    private boolean getTooCloseToLastPoint(GpsPosition currPos, GpsPosition lastPos) {
    	boolean b = false;
    	if (lastPos != null) {
    		b = TrackAnalyzerBasic.getTooCloseToLastPoint(
    				lastPos.latitude, lastPos.longitude, 
    				currPos.latitude, currPos.longitude);
    	}
    	return b;
    }
    

    
    /**
     * Adds this track's points to currAnalysis without resetting it, so repeated calls accumulate
     * totals.
     */
    public void analyzeTrack(Track trk, TrackAnalysisEntry currAnalysis) throws IOException {
        GpsPosition pos;
        GpsPosition lastPos = null;
        Enumeration pointsIter = trk.getTrackPointsEnumeration();
        while (pointsIter.hasMoreElements()) {
            pos = ((GpsPosition)pointsIter.nextElement());
            if (lastPos != null) {
                //sometime for some devices we get absurd points, the points that have a difference
                //of 10 or more degrees of latitude or longitude, we are 
                //going to ignore those points
                boolean tooFarFromLastPoint = getTooFarFromLastPoint(pos, lastPos);
                if (tooFarFromLastPoint) {
                    // The outlier becomes the reference point but adds nothing, so the fix after
                    // it is measured from the outlier.
                    lastPos = pos;
                    continue;
                }
            }
            boolean tooCloseToLastPoint = false;
            if (lastPos != null) {
                tooCloseToLastPoint = getTooCloseToLastPoint(pos, lastPos);
            }
            // Near-duplicates are skipped without moving lastPos, so slow drift accumulates
            // against the last accepted point until it passes EPSA.
            if (!tooCloseToLastPoint) {
                double distance = 0.0;
                long time = 0;
                if (lastPos != null) {
                    distance = pos.getDistanceFromPosition(lastPos);
                    // Absolute difference keeps totaltime growing even if time offsets arrive out
                    // of order.
                    time = Math.abs(pos._timeOffset - lastPos._timeOffset);
                }
                updateCurrentAnalysis(currAnalysis, pos, distance, time);
                lastPos = pos;
            }
        }
    }
    
    private void updateCurrentAnalysis(TrackAnalysisEntry currAnalysis, GpsPosition pos, double distance, long time) {
        boolean nan = false;
        // The NaN speed is overwritten with 0 on the position itself, which callers holding that
        // point will see.
        if ( Float.isNaN(pos._speed) ) {
        	//TODO can do others by setting them to NaN as well
        	//for now this is what we do-
        	//we set the speed to 0, otherwise for purposes of average    
        	//speed we treat is as NaN, cause otherwise average gets corrupted!
        	pos._speed = 0;
        	nan = true;
        }
        currAnalysis.distance += distance;
        if (!nan) {
            // Running mean, e.g. avg 10 over 3 points plus speed 14 gives (30+14)/4=11.
            currAnalysis.avg_speed = ((currAnalysis.avg_speed * currAnalysis.num) + pos._speed) / (currAnalysis.num + 1);
            ++currAnalysis.num;
        }
        if (currAnalysis.max_speed < pos._speed) {
            currAnalysis.max_speed = pos._speed;
        }
        currAnalysis.totaltime += time;
        
        if (currAnalysis.max_altitude < pos._altitude) {
        	currAnalysis.max_altitude = pos._altitude;
        }
        
        if (currAnalysis.min_altitude > pos._altitude) {
        	currAnalysis.min_altitude = pos._altitude;
        }
        
    }
}
