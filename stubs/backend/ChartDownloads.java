/*
 * Part of the backend stand-in (see BackendServer): the chart download, /stores/get_new_map_file_marine/.
 * f=map.xml with r=<a map key of data/charts.txt> answers the part list the app's MapDownloader
 * reads (a <resort> with the subscription of the chart's country and plain parts 00, 01, 02);
 * f=<part> answers that part of the chart's zip. The zip is built from the catalogue on each
 * request, the same bytes every time: blcvector/<map key>/<dsn>.geojson, the chart's cell (its
 * polygon, dsn and name), under the folder that Delete All Charts removes. An unknown map key
 * gets the <error> reply that the app shows.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import milator.storage.RestUrls;

class ChartDownloads {
	private static final int NUM_PARTS = 3;
	// the subscription's length: the app adds disableexpiry to sts
	private static final long YEAR_SECS = 365L * 24 * 3600;
	// the zip entries' time, fixed so that every request builds the same bytes
	private static final long ZIP_TIME = 1577836800000L;

	private Vector _charts; // BackendServer.Chart

	ChartDownloads(Vector charts) {
		_charts = charts;
	}

	void answer(HttpExchange ex, Hashtable params) throws IOException {
		String mapKey = BackendServer.first(params, "r");
		String file = BackendServer.first(params, "f");
		BackendServer.Chart chart = chartOf(mapKey);
		if (chart == null) {
			BackendServer.reply(ex, 200, "text/xml", "<error>No chart has the map key " + BackendServer.xml(mapKey) + ".</error>");
			return;
		}
		byte[] zip = zip(chart, mapKey);
		if (file.equals("map.xml")) {
			BackendServer.reply(ex, 200, "text/xml", partList(chart, mapKey, zip.length));
			return;
		}
		int part = file.matches("0[0-9]") ? Integer.parseInt(file) : NUM_PARTS;
		if (part >= NUM_PARTS) {
			BackendServer.reply(ex, 404, "text/plain", "No such part: " + file);
			return;
		}
		int size = (zip.length + NUM_PARTS - 1) / NUM_PARTS;
		int start = Math.min(part * size, zip.length);
		BackendServer.replyBytes(ex, 200, "application/octet-stream", Arrays.copyOfRange(zip, start, Math.min(start + size, zip.length)));
	}

	private BackendServer.Chart chartOf(String mapKey) {
		for (Enumeration iter = _charts.elements(); iter.hasMoreElements(); ) {
			BackendServer.Chart c = (BackendServer.Chart) iter.nextElement();
			for (Enumeration kd = c._keyDsns.elements(); kd.hasMoreElements(); ) {
				if (((String[]) kd.nextElement())[0].equals(mapKey)) {
					return c;
				}
			}
		}
		return null;
	}

	/** sts is now and disableexpiry a year (both seconds); subscrtype is the country's, e.g. usmarine. */
	private String partList(BackendServer.Chart c, String mapKey, int size) {
		RestUrls rurls = RestUrls.getInstance();
		String subscrType = rurls.getServerSideSubscriptionName(rurls.getCountryCodeFromServerSideCountryName(c._country));
		StringBuffer buf = new StringBuffer("<resort mapkey=\"").append(BackendServer.xml(mapKey));
		buf.append("\" sts=\"").append(System.currentTimeMillis() / 1000).append("\" disableexpiry=\"").append(YEAR_SECS);
		buf.append("\" subscrtype=\"").append(subscrType).append("\" size=\"").append(size).append("\">");
		for (int i = 0; i < NUM_PARTS; i++) {
			buf.append("<part val=\"0").append(i).append("\"/>");
		}
		return buf.append("</resort>").toString();
	}

	private static byte[] zip(BackendServer.Chart c, String mapKey) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ZipOutputStream zout = new ZipOutputStream(bout);
		for (Enumeration kd = c._keyDsns.elements(); kd.hasMoreElements(); ) {
			String[] pair = (String[]) kd.nextElement();
			if (!pair[0].equals(mapKey)) {
				continue;
			}
			StringBuffer buf = new StringBuffer();
			BackendServer.appendCell(buf, c, pair[1]);
			ZipEntry entry = new ZipEntry("blcvector/" + mapKey + "/" + pair[1] + ".geojson");
			entry.setTime(ZIP_TIME);
			zout.putNextEntry(entry);
			zout.write(buf.toString().getBytes(StandardCharsets.UTF_8));
			zout.closeEntry();
		}
		zout.close();
		return bout.toByteArray();
	}
}
