/*
 * Station entry whose type code is 2, the code makeStationEntry maps to this class.
 */
package milator.marineweather;

class StationEntryActiveCurrent extends StationEntryCommon {

	public StationEntryActiveCurrent(String stationid, String stationname,
			float longitude, float latitude) {
		super(stationid, stationname, longitude, latitude);
	}

	@Override
	public int getType() {
		return 2;
	}
}
