package milator.marineweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendRule;
import milator.network.DownloadAndUnzipListener;
import milator.storage.RestUrls;
import milator.util.Pair;

/** Tide & Currents: a country's station catalogue downloaded from the backend stand-in, then its regions and stations. */
@RunWith(RobolectricTestRunner.class)
public class MarineWeatherCatalogDownloaderTest implements DownloadAndUnzipListener, WeatherCatalogFileLoaderListener {

	@Rule
	public BackendRule backend = new BackendRule();

	private boolean _err;
	private String _msg;
	private Vector _results;

	public void downloadAndUnzipFinished(String httpUrl, boolean err, String errMsg) {
		_err = err;
		_msg = errMsg;
	}

	public void weatherCatalogParsed(int countryCode, int catalogType, String key, int catalogFileType, Vector results, boolean err, String errStr) {
		_err = err;
		_msg = errStr;
		_results = results;
	}

	private String load(int catalogType, String key) {
		new WeatherCatalogFileLoader(RestUrls.USA_CODE, catalogType, key, this).run();
		assertFalse(_msg, _err);
		String s = "";
		for (int i = 0; i < _results.size(); i++) {
			Object o = _results.elementAt(i);
			s += (o instanceof Pair) ? ((Pair) o).first + "=" + ((Pair) o).second + ";" : ((StationEntry) o).getStationName() + ";";
		}
		return s;
	}

	@Test
	public void usaTideCatalogueListsItsRegionsAndStations() {
		new MarineWeatherCatalogDownloader(RestUrls.USA_CODE, this, WeatherDb.HIGH_LOW_TIDE_CATALOG).run();
		assertFalse(_msg, _err);
		assertEquals("westcoast.top=West Coast;eastcoast.top=East Coast;", load(WeatherDb.HIGH_LOW_TIDE_CATALOG, "top.top"));
		assertEquals("ca.stn=California;wa.stn=Washington;", load(WeatherDb.HIGH_LOW_TIDE_CATALOG, "westcoast.top"));
		assertEquals("San Francisco, Golden Gate;Monterey Harbor;San Diego, Shelter Island;", load(WeatherDb.HIGH_LOW_TIDE_CATALOG, "ca.stn"));
		StationEntry sf = (StationEntry) _results.elementAt(0);
		assertEquals("T1001", sf.getStationId());
		assertEquals(-122.465f, sf.getLongitude(), 1e-4f);
	}

	@Test
	public void countryWithoutACatalogueGetsTheServersError() {
		new MarineWeatherCatalogDownloader(RestUrls.GBR_CODE, this, WeatherDb.TIDAL_CURRENTS_CATALOG).run();
		assertTrue(_err);
		assertTrue(_msg, _msg.contains("404"));
	}
}
