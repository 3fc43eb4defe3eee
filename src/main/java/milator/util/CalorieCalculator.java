/*
 * Estimates calories burned from a MET value, body weight and duration. For running and bicycling
 * the MET comes from speed-based piecewise linear tables. Any other activity type indexes a fixed
 * table, and types outside it get 4.0. getCaloriesBurned converts distance and elapsed
 * milliseconds into minutes and miles per hour before calling caloriesBurned, and getInstance
 * creates one shared instance on first use.
 */
package milator.util;

public class CalorieCalculator{

	/**
	 * These values are also indexes into metActivityPair, but their table entries are never read
	 * because both activities take their MET from speed.
	 */
	public static final int RUNNING_ACTIVITY = 0;
	public static final int BICYCLING_ACTIVITY = 3;

	/**
	 * A non-static inner class, so each pair needs an enclosing CalorieCalculator; that is why the
	 * table is an instance field.
	 */
	public class MetActivityPair{
		public double _metValue;
		public String _activity;
		public MetActivityPair(double metValue, String activity) {
			this._metValue = metValue;
			this._activity = activity;
		}
	}

	private MetActivityPair[] metActivityPair =  {
			new MetActivityPair(7.0, "Hiking/Walking/Running"),
			new MetActivityPair(9.0, "Running - Cross Country"),
			new MetActivityPair(15.0, "Running - Stairs Up"),
			new MetActivityPair(4.5, "Bicycling"),  // bicyling is 4.5
			new MetActivityPair(8.5, "Bicycling - BMX or Mountain"),
			new MetActivityPair(6.0, "downhill, moderate"),
			new MetActivityPair(5.0, "downhill, light"),
			new MetActivityPair(8.0, "downhill, vigorous/racing"),
			new MetActivityPair(7.0, "ski jumping, climb up with skis"),
			new MetActivityPair(7.0, "X-Cntry skiing, 2.5mph, ski walking"),
			new MetActivityPair(8.0, "X-Cntry skiing, 4-4.9mph, moderate"),
			new MetActivityPair(9.0, "X-Cntry skiing, 5-7.9mph, vigorous"),
			new MetActivityPair(14.0, "X-Cntry skiing, >8mph, racing"),
			new MetActivityPair(16.5, "X-Cntry skiing, uphill, max effort"),
			new MetActivityPair(7.0, "Sledding, bobsledding, luge"),
			new MetActivityPair(8.0, "Snow shoeing"),
			new MetActivityPair(3.5, "Snowmobiling"),
	};


	public static CalorieCalculator getInstance(){
		if (_singleton == null){
			_singleton = new CalorieCalculator();
		}
		return _singleton;
	}
	private static CalorieCalculator _singleton = null;

	public boolean activityNeedsMphForCalc(int activityType) {
		return (activityType == RUNNING_ACTIVITY) || (activityType == BICYCLING_ACTIVITY);
	}

	/**
	 * Picks the speed-based MET for running and bicycling, the table entry for any other index in
	 * 0..length-1, and 4.0 otherwise. For example, type 16 gives 3.5, and type 17 or -1 gives 4.0.
	 */
	private double activityTypeToMetValue(int activityType, double mphSpeedForRunning) {
		return (activityType == RUNNING_ACTIVITY) ? getMetsForRunning(mphSpeedForRunning) 
				: ((activityType == BICYCLING_ACTIVITY) 
						? getMetsForBicycling(mphSpeedForRunning) 
								: ((activityType >= 0 && activityType < metActivityPair.length) ? metActivityPair[activityType]._metValue
										: 4.0) );	
	}

	public MetActivityPair[] getMetActivityPair() {
		return metActivityPair;
	}
	
	public double caloriesBurned(double weightInKgs, double durationInMinutes, int activityType, double mphSpeedForRunning){
		double metValue = activityTypeToMetValue(activityType, mphSpeedForRunning);
		// Kilocalories per minute are 3.5 × MET × kg / 200. For example, 70 kg at MET 7 gives
		// 8.575 per minute, or 257.25 over 30 minutes.
		double retVal = ((3.5*metValue*weightInKgs)/200.0)*durationInMinutes;
		return retVal;
	}

	public double getCaloriesBurned(double distInMetres,
			long timeInMilliSec, 
			double weightInKgs, 
			int activityType) {
		double durationInMinutes = UnitUtil.milliSecToMinutes(timeInMilliSec);
		double mphSpeed = 0.0;
		if (activityNeedsMphForCalc(activityType)){
			// Metres per millisecond times 1000 gives metres per second. A time of 0 makes the
			// speed infinite or NaN; every range test then fails, so the speed tables return their
			// top values, 18.0 for running and 16.0 for bicycling.
			double speedInMetresPerSec = ((distInMetres / timeInMilliSec)*1000.0);
			mphSpeed = UnitUtil.metrespersecondTomilesperhour(speedInMetresPerSec);
		}
		double cals =  caloriesBurned(weightInKgs, durationInMinutes, activityType, mphSpeed);
		return cals;

	}

	/**
	 * Interpolates linearly in mph between consecutive table points, with a flat 18.0 from 10.9
	 * mph up. For example, 5.6 mph falls in 5.2..6.0 with MET 9..10, so the slope is 1.25 and the
	 * result is 9 + 1.25 × 0.4 = 9.5. Negative speeds extend the first segment to values below
	 * 2.0.
	 */
	double getMetsForRunning(double speed) {
		return ( speed < 5.0 ) ? interPolateMets(0.0, 5.0, 2.0, 8.0, speed)
				:
					( ( speed >= 5.0 && speed < 5.2) ? interPolateMets(5.0, 5.2, 8.0, 9.0, speed)
							:
								( ( speed >= 5.2 && speed < 6.0 ) ? interPolateMets(5.2, 6.0, 9.0, 10.0, speed)
										: 
											( (speed >= 6.0 && speed < 6.7) ? interPolateMets(6.0, 6.7, 10.0, 11.0, speed)
													: 
														( (speed >= 6.7 && speed < 7.0) ? interPolateMets(6.7, 7.0, 11.0, 11.5, speed)
																: 
																	( (speed >= 7.0 && speed < 7.5) ? interPolateMets(7.0, 7.5, 11.5, 12.5, speed)
																			: 
																				( (speed >= 7.5 && speed < 8.0) ? interPolateMets(7.5, 8.0, 12.5, 13.5, speed) 
																						:
																							( (speed >= 8.0 && speed < 8.6) ? interPolateMets(8.0, 8.6, 13.5, 14.0, speed)
																									:
																										( (speed >= 8.6 && speed < 9.0) ? interPolateMets(8.6, 9.0, 14.0, 15.0, speed)
																												:
																													( (speed >=9.0 && speed < 10.0) ? interPolateMets(9.0, 10.0, 15.0, 16.0, speed)
																															:
																																( (speed >= 10.0 && speed < 10.9) ?  interPolateMets(10.0, 10.9, 15.0, 16.0, speed)
																																		: 18.0 /* speed >= 10.9 */
																																)
																														)
																												)
																										)
																								)
																						)
																				)
																		)
																)
						);
	}

	/**
	 * Evaluates the straight line through (lowspeed, lowmet) and (highspeed, highmet) at
	 * currspeed, without clamping, so speeds outside the range extrapolate.
	 */
	double interPolateMets(double lowspeed, double highspeed, double lowmet, double highmet, double currspeed) {
		double currmet = 7.0; // used when the speed range is empty
		if (highspeed != lowspeed){
			double slope = (highmet - lowmet) / (highspeed - lowspeed);
			currmet = lowmet + slope * ( currspeed - lowspeed);
		}
		return currmet;
	}

	/**
	 * Uses the same scheme for cycling, with a flat 16.0 from 19 mph. For example, 12.9 mph lies
	 * in 11.9..13.9 with MET 6..8, so the slope is 1 and the result is 7.0.
	 */
	double getMetsForBicycling(double speed){

		return (speed < 10.0 ? 
				interPolateMets(0.0, 10.0, 2.0, 4.5, speed) 
				:  ( ( speed >= 10.0 && speed < 11.9) ? interPolateMets(10.0, 11.9, 4.5, 6.0, speed)
						: ( (speed >= 11.9 && speed < 13.9) ? interPolateMets(11.9, 13.9, 6.0, 8.0, speed) 
								: ( (speed >= 13.9 && speed < 15.9) ? interPolateMets(13.9, 15.9, 8.0, 10.0, speed) 
										: ( (speed >= 15.9 && speed < 19.0) ? interPolateMets(15.9, 19.0, 10.0, 16.0, speed) 
												: 16.0 /* speed >= 19.0 */
												)
										)
								)
						)
				);


	}
}
