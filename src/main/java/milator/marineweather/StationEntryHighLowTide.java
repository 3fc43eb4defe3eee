/*
 * Station entry whose type code is 0, the code makeStationEntry maps to this class.
 */
package milator.marineweather;

class StationEntryHighLowTide extends StationEntryCommon {

	public StationEntryHighLowTide(String stationid, String stationname,
			float longitude, float latitude) {
		super(stationid, stationname, longitude, latitude);
	}

	@Override
	public int getType() {
		return 0;
	}

}
