/*
 * Asks for a tidal-current catalogue for the GBR code and checks that the listener, which is the
 * test itself, gets an error whose message mentions 404. run is called on the test thread, so
 * downloadAndUnzipFinished has already been called by the time the assertions run.
 */
package milator.marineweather;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendRule;
import milator.AppDriver;
import milator.network.DownloadAndUnzipListener;
import milator.storage.RestUrls;

/** Tide & Currents: a country whose catalogue the backend stand-in does not have gets the server's error. */
@RunWith(RobolectricTestRunner.class)
public class MarineWeatherCatalogDownloaderTest implements DownloadAndUnzipListener {

	@Rule
	public BackendRule backend = new BackendRule();

	private boolean _err;
	private String _msg;

	/**
	 * Only the latest call is kept.
	 */
	public void downloadAndUnzipFinished(String httpUrl, boolean err, String errMsg) {
		_err = err;
		_msg = errMsg;
	}

	@Test
	public void countryWithoutACatalogueGetsTheServersError() throws Exception {
		AppDriver.launch(); // the app prepares its device context first, as on a device
		// no tidal-current catalogue is named for this country, so the app asks for f=""
		new MarineWeatherCatalogDownloader(RestUrls.GBR_CODE, this, WeatherDb.TIDAL_CURRENTS_CATALOG).run();
		assertTrue(_err);
		// _msg is also the assertion message, so a failure shows what the server returned.
		assertTrue(_msg, _msg.contains("404"));
	}
}
