/*
 * Callbacks NmeaInstrumentsUI receives: AIS target add/update and removal, connection outcome with
 * a first-attempt flag, and non-AIS instrument readings.
 */
package milator.aissupport;

import dk.dma.ais.message.AisMessage;

public interface NmeaInstrumentsUIListener {
	
	public void targetAddedOrUpdated(String mmsi, AisMessage aisMessage, 
			long updateTime, boolean isStale);
	
	public void targetRemovedDueToOverflow (String mmsi);
	
	public void connectionError(boolean firstAttempt, String message);

	public void connectionSuccessful(boolean firstAttempt);
	

	//NMEA
	public void nonAisInstrumentsData(RawInstrumentsData data);
}
