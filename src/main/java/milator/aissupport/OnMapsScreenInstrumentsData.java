package milator.aissupport;

/**
 * This class represents the data that the user wants us to show 
 * on his screen.
 */
class OnMapsScreenInstrumentsData {
	double windSpeed;
	double windDirectionTrue;
	
	double waterDepth;
	
	double waterTemperature;
	
	OnMapsScreenInstrumentsData () {
		reinit();
	}
	void reinit() {
		windSpeed = Double.NaN;
		windDirectionTrue = Double.NaN;
		
		waterDepth = Double.NaN;
		
		waterTemperature = Double.NaN;
	}

}
