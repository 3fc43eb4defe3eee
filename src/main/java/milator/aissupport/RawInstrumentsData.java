/*
 * Keeps the latest wind, depth and temperature values parsed from marine-api NMEA sentences, each
 * field NaN until set. handleNonAisMessage offers a sentence to the wind, depth and temperature
 * handlers in turn, stopping at the first that recognises its type. Knots, km/h, fathoms and feet
 * are converted through UnitUtil. copyData then moves only the valid values into an
 * OnMapsScreenInstrumentsData for display.
 */
package milator.aissupport;

import net.sf.marineapi.nmea.sentence.DBTSentence;
import net.sf.marineapi.nmea.sentence.DPTSentence;
import net.sf.marineapi.nmea.sentence.MTASentence;
import net.sf.marineapi.nmea.sentence.MTWSentence;
import net.sf.marineapi.nmea.sentence.MWDSentence;
import net.sf.marineapi.nmea.sentence.MWVSentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.util.DataStatus;
import net.sf.marineapi.nmea.util.Units;

import milator.util.UnitUtil;

class RawInstrumentsData {
	
	double _windSpeed;
	double _windDirectionTrue;
	
	double _depthBelowTransducer;
	double _depthWithOffset;
	double _offsetForDepth;
	double _maxDepthDetectable;
	
	double _waterTemperature;
	double _airTemperature;
	
	
	void reinit() {
		_windSpeed = Double.NaN;
		_windDirectionTrue = Double.NaN;
		
		_depthBelowTransducer = Double.NaN;
		_depthWithOffset = Double.NaN;
		_offsetForDepth = Double.NaN;
		_maxDepthDetectable = Double.NaN;
		
		_waterTemperature = Double.NaN;
		_airTemperature = Double.NaN;
	}
	
	RawInstrumentsData () {
		reinit();
	}
	
	/**
	 * Short-circuit || means each sentence is handled by at most one handler; false means the type
	 * is not one of the six handled.
	 */
	boolean handleNonAisMessage(Sentence nonAisMessage) {
			return handleWindSentences(nonAisMessage)||
					handleDepthSentences(nonAisMessage) ||
					handleTemperatureSentences(nonAisMessage);
	}
	
	/**
	 * For MWD, direction and speed update independently and a NaN field keeps the previous value.
	 * Speed prefers getWindSpeed and falls back to knots converted to metres per second. Any MWD
	 * returns true even if every field is NaN.
	 */
	boolean handleWindSentences(Sentence nonAisMessage) {
		if (nonAisMessage != null) {
			if (nonAisMessage instanceof MWDSentence) {
				MWDSentence mwds = (MWDSentence)nonAisMessage;
				
				double windDirection = mwds.getTrueWindDirection();
				
				if (!Double.isNaN(windDirection)) {
					_windDirectionTrue = windDirection;
				} 
				double windSpeed;
				windSpeed = mwds.getWindSpeed();
				if (!Double.isNaN(windSpeed)) {
					_windSpeed = windSpeed;
				} else {
					double windSpeedInKnots;
					windSpeedInKnots = mwds.getWindSpeedKnots();
					if (!Double.isNaN(windSpeedInKnots)) {
						_windSpeed = UnitUtil.knotsTometrespersecond(windSpeedInKnots);
					}

				}
				return true;
			
			} else if (nonAisMessage instanceof MWVSentence) {
				MWVSentence mwvs = (MWVSentence)nonAisMessage;
				DataStatus status = mwvs.getStatus();
				if (status == DataStatus.ACTIVE) {
					if(mwvs.isTrue()) {
						_windDirectionTrue = mwvs.getAngle();

					}
					double speed;
					Units units;
					speed = mwvs.getSpeed();
					units = mwvs.getSpeedUnit();
					if (units == Units.KMH) {
						_windSpeed = UnitUtil.kphTometrespersecond(speed);
					} else if (units == Units.KNOT) {
						_windSpeed = UnitUtil.knotsTometrespersecond(speed);
					}
				}				
				return true;				
			}
						
		}
		return false;
	}
	
	/**
	 * DPT values are stored as given, NaN included. For DBT, depth prefers getDepth, then fathoms,
	 * then feet, each converted to metres; if all three are NaN the old value stays.
	 */
	boolean handleDepthSentences(Sentence nonAisMessage) {
		if (nonAisMessage != null) {
			if (nonAisMessage instanceof DPTSentence) {
				DPTSentence dpts = (DPTSentence)nonAisMessage;
				_depthWithOffset = dpts.getDepth();
				_offsetForDepth = dpts.getOffset();
				_maxDepthDetectable = dpts.getMaximum();
				return true;
			} else if (nonAisMessage instanceof DBTSentence) {
				DBTSentence dbts = (DBTSentence)nonAisMessage;
				double depth = dbts.getDepth();
				if (!Double.isNaN(depth)) {
					_depthBelowTransducer = depth;					
				} else {
					depth = dbts.getFathoms();
					if (!Double.isNaN(depth)) {
						_depthBelowTransducer = UnitUtil.fathomToMetres(depth);	
					} else {
						depth = dbts.getFeet();
						if (!Double.isNaN(depth)) {
							_depthBelowTransducer = UnitUtil.feetToMetres(depth);
						}
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Air temperature is stored but copyData never passes it on.
	 */
	boolean handleTemperatureSentences(Sentence nonAisMessage) {
		if (nonAisMessage != null) {
			if (nonAisMessage instanceof MTWSentence) {
				MTWSentence mtws = (MTWSentence)nonAisMessage;
				_waterTemperature = mtws.getTemperature();
				return true;
			} else if (nonAisMessage instanceof MTASentence) {
				MTASentence mtas = (MTASentence)nonAisMessage;
				_airTemperature = mtas.getTemperature();
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Only NaN counts as invalid, so infinite values are treated as valid.
	 */
	static boolean isValueValid(double val) {
		return !Double.isNaN(val);
	}
	
	
	/**
	 * NaN fields leave dest unchanged. Depth prefers DPT's depth over DBT's, without applying the
	 * offset: with DPT depth NaN and DBT depth 12.3, waterDepth becomes 12.3.
	 */
	void copyData(OnMapsScreenInstrumentsData dest) {
		if (isValueValid(_windSpeed)) {
			dest.windSpeed = _windSpeed;
		}
		if (isValueValid(_windDirectionTrue)) {
			dest.windDirectionTrue = _windDirectionTrue;
		}
		if (isValueValid(_depthWithOffset)) {
			dest.waterDepth = _depthWithOffset;
		} else if (isValueValid(_depthBelowTransducer)) {
			dest.waterDepth = _depthBelowTransducer;
		}
		if (isValueValid(_waterTemperature)) {
			dest.waterTemperature = _waterTemperature;
		}
	}
	
	

	
}
