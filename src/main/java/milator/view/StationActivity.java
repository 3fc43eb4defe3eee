package milator.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Vector;

import milator.marineweather.StationEntry;

/**
 * Base for screens that show one weather station. The launching intent must carry the station id,
 * type, name, longitude and latitude as strings under the keys below. Any missing or malformed
 * value shows an error toast and finishes the activity.
 */
public abstract class StationActivity  extends ActivityWithBuiltInDialogs implements 
	WeatherDbOperUtil.WeatherDbOperUtilListener {
	public static final String STATION_ID_KEY = "stationid";
	public static final String TYPE_KEY = "type";
	public static final String STATION_NAME_KEY = "stationname";
	public static final String LONGITUDE_KEY = "longitude";
	public static final String LATITUDE_KEY = "latitude";
	
	protected StationEntry _stationEntry;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Bundle extras = getIntent().getExtras();
			final String stationid = extras.getString(STATION_ID_KEY);
			if(stationid == null || stationid.equals("")) {
				throw new IllegalStateException("Invalid stationid key");
			}
			final String typestr = extras.getString(TYPE_KEY);
			if(typestr == null || typestr.equals("")) {
				throw new IllegalStateException("Invalid type key");
			}
			// A non-numeric type throws NumberFormatException, which the outer catch turns into
			// the error toast.
			final int type = Integer.parseInt(typestr);
			// Only station types 0, 1 and 2 are valid.
			if(type != 0 
				&& type != 1 
				&& type != 2) {
				throw new IllegalStateException("Invalid station type");
			}
			final String stationname = extras.getString(STATION_NAME_KEY);
			if(stationname == null) {
				throw new IllegalStateException("Invalid stationname ");
			}
			final String longstr = extras.getString(LONGITUDE_KEY);
			if(longstr == null) {
				throw new IllegalStateException("Invalid longitude ");
			}
			final String latstr = extras.getString(LATITUDE_KEY);
			if(latstr == null) {
				throw new IllegalStateException("Invalid latitude ");
			}
			// Coordinates are not required to parse. A value such as "abc" leaves NaN and the
			// entry is still built, unlike a bad type, which aborts.
			float longitude = Float.NaN;
			try {
				longitude = Float.parseFloat(longstr);
			} catch (Exception e) {
			}		
			
			float latitude = Float.NaN;
			try {
				latitude = Float.parseFloat(latstr);
			} catch (Exception e) {
			}	
			
			_stationEntry = StationEntry.makeStationEntry(	stationid, 
			                                                stationname, 
			                                                longitude, 
			                                                latitude, 
			                                                type );
			// stationname was already checked as non-null above, so this test always passes here.
			if (stationname != null)
			    setTitle(stationname);
		} catch (Exception e) {
			issueErrorAndFinish();
		}	
	}
    
	/**
	 * Called by the system when the device configuration changes while your
	 * activity is running. Note that this will only be called if you have
	 * selected configurations you would like to handle with the
	 * android:configChanges attribute in your manifest. If any configuration
	 * change occurs that is not selected to be reported by that attribute, then
	 * instead of reporting it the system will stop and restart the activity (to
	 * have it launched with the new configuration).
	 * 
	 * At the time that this function has been called, your Resources object
	 * will have been updated to return resource values matching the new
	 * configuration.
	 * 
	 * @param newConfig
	 *            The new device configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void issueErrorAndFinish() {
		String str = "Illegal country code or key or catalogtype use for starting the activity : StationActivity.";
		Toast tst = Toast.makeText(	this, 
									str,
									Toast.LENGTH_LONG );
		tst.show();
		finish();
	}
	private WeatherDbOperUtil _wdou = null;
	
    /**
     * Does nothing if onCreate failed to build the entry. The helper is kept so onPause can stop
     * it while the add is still in progress.
     */
    protected void addFavorite() {
        if (_stationEntry != null) {
            _wdou = new WeatherDbOperUtil(this, this);
            _wdou.addFavoriteStation(_stationEntry);
        }
    }
	@Override
	public void listOfResults(Vector objV, int oper) {
		// Dropping the reference after a result means a later onPause does not call into an
		// operation that has already finished.
		_wdou = null;
	}
    @Override
    protected void onPause() {
        if (_wdou != null)  {
            _wdou.OnActivityPause();
            _wdou = null;
        }
        super.onPause();
    }


}
