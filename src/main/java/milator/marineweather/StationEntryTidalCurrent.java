/*
 * Station entry whose type code is 1, the code makeStationEntry maps to this class.
 */
package milator.marineweather;

class StationEntryTidalCurrent extends StationEntryCommon {

	public StationEntryTidalCurrent(String stationid, String stationname,
			float longitude, float latitude) {
		super(stationid, stationname, longitude, latitude);
	}

	@Override
	public int getType() {
		return 1;
	}

}
