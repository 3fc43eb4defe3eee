package milator.analyzersimple;

/**
 * Degree thresholds shared by the track analyzer to reject jumps between fixes and to drop
 * near-duplicate fixes.
 */
public class AnalysisConstants {
	
	//this is meant for equality measurement only, 2 positions could be as close as 7 degrees 
	//of latitude and still be the same (!), imagine points right around north pole,
	//or for that matter south pole
	public static final double TOO_LARGE_LATLONG_DIST_EPSA=10.0d;
	/**
	 * probably need a better test for this since this is probably too small....
	 */
	public static final double EPSA = 0.00001d;
}
