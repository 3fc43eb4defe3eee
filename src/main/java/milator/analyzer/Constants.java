package milator.analyzer;

/**
 * This class has all the hardcoded constants that are used
 * by the analyzer.
 */
public class Constants {
    public final static double EPSA = 0.00001d;

    /**
     * Distances here are presumably meters; the code does not say, and the unit must match the
     * inputs.
     */
    public final static double DIST_MOVE_UP_ALLOWED = 25.0d;
    
    public final static int    MAX_FIDS_RETURNED = 3;
	
	// how close should a segment be to a feature line for 
	// the analyzer to label it.
	public final static double MINIMUM_FEATURE_DIST = 50.0;
	
	// We do not want to label when distance between labels 
	// is less than this 
	public final static double MINIMUM_DISTANCE_BETWEEN_CONSECUTIVE_LABELS = 100.0;
	
	public final static int MAX_POSITIVE_BOOST = 2;
	public final static int MAX_NEGAVIVE_BOOST = -3;
	public final static int SMALL_SEG_IN_FEATURE = 4;

	public final static int MAX_BACK_SEG_ALLOWED = 2;
	
	public final static double TOO_LARGE_LATLONG_DIST_EPSA = 10.0d;
	
	public final static float MAX_ALTITUDE_DELTA = 100;
	
	// Does not make sense to display runs shorter than this
	public final static double MINIMUM_RUN_DISTANCE_TO_SHOW = 16.0d;
	
    public final static double ACCURACY_EPSA = 2.0d;
    
    public static final float MAX_DISTANCE_DELTA = 100.0f;
	// Max speed one would expect to travel.
	public final static float MAX_SPEED_DELTA = 44.7f; // approx 100MPH
	
	public final static short SLIDE_ARR_SIZE = 30;
	
	public final static short STEP_SIZE = 7;
	
	public final static double THRESH_FOR_UNKNOWN_BETWEEN_SAME_LIFTS = 0.08d;
    
    public final static double DIST_THRESHOLD_FOR_RUN_FLUSH = 0.8d;
    public final static double DIST_THRESHOLD_FROM_END_FOR_RUN_FLUSH = 0.2d;

}
