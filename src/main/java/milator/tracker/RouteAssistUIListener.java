package milator.tracker;

public interface RouteAssistUIListener {
	/*
	 * If an empty message then careTaker 
	 * needs to start calling position updates
	 * Position updates here are available 
	 * via currentUserLocation.
	 */
	void currentAssistanceInfo(int longitude,
								String title,
								String message,
								long tripLenToDestination);
	/*
	 * Not availble on devices with no GPS or 
	 * during times gpsLocationListener cannot 
	 * be created 
	 */
	void currentUserLocation(float longitude,
				float latitude,
				float accuracy);
}
