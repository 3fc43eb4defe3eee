/*
 * Downloads one country's zipped tile-interval data and unpacks it into that country's folder in
 * the global area store. The constructor works out both the download URL and the unzip folder from
 * the country code. Before downloading, preDownload creates the folders and returns whether that
 * worked.
 */
package milator.globalarea;

import milator.network.DownloadAndUnzipListener;
import milator.network.DownloadAndUnzipWorker;
import milator.storage.RestUrls;

public class DownloadTileIntervals extends DownloadAndUnzipWorker {
	private int _countryCode;
	
	public DownloadTileIntervals(int countryCode, DownloadAndUnzipListener listener) {
		super(listener);
		_countryCode = countryCode;
		RestUrls rurls = RestUrls.getInstance();
		String httpUrl = rurls.getTileIntervalHttpUrl(countryCode);
		GlobalAreaDb weatherDb = GlobalAreaDb.getInstance();
		String unzipDirUrl = weatherDb.getDbDirUrlForCountry(countryCode);
		setHttpAndUnzipUrls(httpUrl, unzipDirUrl);
	}
	
	protected boolean preDownload() {
		GlobalAreaDb weatherDb = GlobalAreaDb.getInstance();
		return weatherDb.prepareForDownload(_countryCode);
	}
}
