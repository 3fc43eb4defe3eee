/*
 * Sets up a download-and-unzip job for one country's weather station catalog of a given type. The
 * constructor resolves the remote URL and the local unzip directory. preDownload then lets
 * WeatherDb prepare that catalog before the transfer starts.
 */
package milator.marineweather;

import milator.network.DownloadAndUnzipListener;
import milator.network.DownloadAndUnzipWorker;
import milator.storage.RestUrls;

public class MarineWeatherCatalogDownloader extends DownloadAndUnzipWorker {
	private int _countryCode;
	private int _catalogType;
	public MarineWeatherCatalogDownloader(
			int countryCode,
			DownloadAndUnzipListener listener,
			int catalogType) {
		super(listener);
		
		_countryCode = countryCode;
		_catalogType = catalogType;
		RestUrls rurls = RestUrls.getInstance();
		String httpUrl = rurls.getWeatherCatalogHttpUrl(countryCode, _catalogType);
		WeatherDb weatherDb = WeatherDb.getInstance();
		String unzipDirUrl = weatherDb.getWeatherCatalogDirUrl(countryCode, _catalogType);
		setHttpAndUnzipUrls(httpUrl, unzipDirUrl);
	}

	@Override
	protected boolean preDownload() 
	{
		WeatherDb weatherDb = WeatherDb.getInstance();
		// Passes WeatherDb's answer back to the base worker unchanged as the pre-download result.
		return weatherDb.prepareCatalogForDownload(_countryCode, _catalogType);
	}
}
