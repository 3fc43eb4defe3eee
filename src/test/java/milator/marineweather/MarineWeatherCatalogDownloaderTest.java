package milator.marineweather;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendRule;
import milator.AppDriver;
import milator.network.DownloadAndUnzipListener;
import milator.storage.RestUrls;

/** Tide & Currents: a catalogue download that fails, at the server or while unpacking, is reported as failed. */
@RunWith(RobolectricTestRunner.class)
public class MarineWeatherCatalogDownloaderTest implements DownloadAndUnzipListener {

	@Rule
	public BackendRule backend = new BackendRule();

	private boolean _err;
	private String _msg;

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
		assertTrue(_msg, _msg.contains("404"));
	}

	@Test
	public void catalogueThatCannotBeUnpackedIsReportedAsFailed() throws Exception {
		AppDriver.launch();
		// a folder stands where the catalogue's station file is to be written (one loaded before is kept aside)
		File blocker = new File(WeatherDb.getInstance().getWeatherCatalogDirUrl(RestUrls.USA_CODE, WeatherDb.HIGH_LOW_TIDE_CATALOG), "ca.stn");
		File kept = new File(blocker.getPath() + ".kept");
		blocker.renameTo(kept);
		blocker.mkdirs();
		try {
			new MarineWeatherCatalogDownloader(RestUrls.USA_CODE, this, WeatherDb.HIGH_LOW_TIDE_CATALOG).run();
		} finally {
			blocker.delete();
			kept.renameTo(blocker);
		}
		assertTrue(_err);
		assertTrue(_msg, _msg.contains("ca.stn"));
	}
}
