package milator.aissupport;

import milator.analyzersimple.TrackAnalyzerBasic;
import milator.util.MathUtil;

/**
 * The Class DeriveSpeedFromGeoloc.
 */
public class DeriveSpeedFromGeoloc
{
	
	/** The Constant TIME_DELTA_FOR_SPEED_COMPUTE. */
	final private static long TIME_DELTA_FOR_SPEED_COMPUTE	= 3000;
	
	/** The Constant TIME_DELTA_FOR_STOP. */
	final private static long TIME_DELTA_FOR_STOP 			= 3000;

	/**
	 * The Class GeolocSample.
	 */
	class GeolocSample
	{
		
		/** The latitude. */
		double latitude;
		
		/** The longitude. */
		double longitude;
		
		/** The sample time in millis ticks. */
		long sampleTimeInMillisTicks;
		
		/**
		 * Instantiates a new geoloc sample.
		 *
		 * @param longitude the longitude
		 * @param latitude the latitude
		 */
		GeolocSample(double longitude, double latitude)
		{
			updateSample(longitude, latitude);
		}
		
		/**
		 * Update sample.
		 *
		 * @param longitude the longitude
		 * @param latitude the latitude
		 */
		void updateSample(double longitude, double latitude)
		{
			this.longitude = longitude;
			this.latitude = latitude;
			sampleTimeInMillisTicks = System.currentTimeMillis();
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#clone()
		 */
		@Override
		public GeolocSample clone()
		{
			GeolocSample retval = new GeolocSample(longitude, latitude);
			retval.sampleTimeInMillisTicks = this.sampleTimeInMillisTicks;
			return retval;
		}
	}
	
	/** The _prev sample. */
	private GeolocSample _prevSample = null;
	
	/** The _curr sample. */
	private GeolocSample _currSample = null; 
	
	/** The _speed. */
	private double _speed = 0;
	
	/**
	 * Instantiates a new derive speed from geoloc.
	 */
	public DeriveSpeedFromGeoloc()
	{
	}
	
	/**
	 * Adds the geolocation.
	 *
	 * @param longitude the longitude
	 * @param latitude the latitude
	 */
	public void addGeolocation(double longitude, double latitude)
	{
		// The first two fixes only seed the prev and curr samples; speed stays 0 until a third fix
		// arrives.
		if(_prevSample == null)
		{
			_prevSample = new GeolocSample(longitude, latitude);
		}else if(_currSample == null)
		{
			_currSample = new GeolocSample(longitude, latitude);
		}else
		{
			// Fixes too close to the current one do not move curr, so jitter while stationary does
			// not inflate the distance.
			boolean sampleTooClose = TrackAnalyzerBasic.getTooCloseToLastPoint(_currSample.latitude, _currSample.longitude, latitude, longitude);
			if(sampleTooClose)
			{
				final long currTimeTicks = System.currentTimeMillis();
				// If no real movement for at least 3000 ms, speed is forced to 0 and the window
				// restarts from the current sample.
				if(currTimeTicks - _currSample.sampleTimeInMillisTicks >= TIME_DELTA_FOR_STOP)
				{
					_speed = 0;
					copyCurrSampleToPrev();
				}
				return;
			}else
			{
				// curr is moved on every accepted fix, but speed is only recomputed once the
				// window since prev reaches 3000 ms; e.g. 15 m over 3000 ms gives 5.0 in distance
				// units per second.
				_currSample.updateSample(longitude, latitude);
				long timeDiffMillis = _currSample.sampleTimeInMillisTicks - _prevSample.sampleTimeInMillisTicks;
				if(timeDiffMillis >= TIME_DELTA_FOR_SPEED_COMPUTE)
				{
					double dist = MathUtil.distanceLatLongAccurate(_prevSample.latitude, _prevSample.longitude, _currSample.latitude, _currSample.longitude);
					final double timeDiffInSecs = (double)timeDiffMillis/1000;
					_speed = dist/timeDiffInSecs;
					copyCurrSampleToPrev();
				}
			}
		}
	}
	
	/**
	 * Copy curr sample to prev.
	 */
	private void copyCurrSampleToPrev()
	{
		// curr is cloned rather than shared, so later updateSample calls on curr leave prev
		// unchanged.
		this._prevSample = this._currSample;
		this._currSample = this._currSample.clone();
	}
	
	/**
	 * Gets the speed.
	 *
	 * @return the speed
	 */
	public double getSpeed()
	{return _speed;}
}
