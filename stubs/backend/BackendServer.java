/*
 * Stand-in for the app's backend server (the host in milator.storage.RestUrls, a placeholder that
 * can't be reached). A loopback HTTP server answering the endpoints the app calls, computed from
 * the request and from the text files in stubs/backend/data, in the formats the app's parsers read.
 * The station-catalogue zips are built from the text folders in data/zips when the server starts.
 * The licence check (get_maps_status) always refuses and the subscriptions answer is unpaid.
 *
 * Alone: java -cp target/classes backend.BackendServer [port] [dataDir] [uploadDir]
 * then point the app at it with RestUrls.getInstance().setBaseDomain("127.0.0.1:<port>");
 * in the app's process startForApp does both on a free port.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import milator.storage.RestUrls;

public class BackendServer {
	public static final String DEFAULT_DATA_DIR = "stubs/backend/data";
	public static final String DEFAULT_UPLOAD_DIR = "target/backend-uploads";
	private static final int MAX_SEARCH_RESULTS = 50;

	private HttpServer _server;
	private int _port;
	private File _dataDir;
	private File _uploadDir;
	private Hashtable _zips = new Hashtable(); // file name -> byte[]
	private Vector _charts = new Vector(); // Chart
	private StationPredictions _stations; // the station tables of data/zips
	private Vector _uploads = new Vector(); // File, in the order received
	private Vector _requests = new Vector(); // request paths, in the order received

	public BackendServer(File dataDir, File uploadDir) {
		_dataDir = dataDir;
		_uploadDir = uploadDir;
	}

	/** Starts on the loopback address; port 0 takes a free one. */
	public static BackendServer start(int port, File dataDir, File uploadDir) throws IOException {
		BackendServer bs = new BackendServer(dataDir, uploadDir);
		bs.startServer(port);
		return bs;
	}

	/** On a free loopback port with the data folder kept in the tree. */
	public static BackendServer startOnFreePort(File uploadDir) throws IOException {
		return start(0, new File(DEFAULT_DATA_DIR), uploadDir);
	}

	/** On a free loopback port, with the app pointed at it: for the start and for tests. */
	public static BackendServer startForApp(File uploadDir) throws IOException {
		BackendServer bs = startOnFreePort(uploadDir);
		bs.pointAppAtIt();
		return bs;
	}

	/** Sets the app's backend host (RestUrls) to this server. */
	public void pointAppAtIt() {
		RestUrls.getInstance().setBaseDomain(getHostAndPort());
	}

	public void startServer(int port) throws IOException {
		buildZips();
		loadCharts();
		_stations = new StationPredictions(_dataDir);
		_uploadDir.mkdirs();
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					dispatch(ex);
				} catch (Exception e) {
					e.printStackTrace();
					reply(ex, 500, "text/plain", e.toString());
				} finally {
					ex.close();
				}
			}
		});
		_server.start();
		_port = _server.getAddress().getPort();
	}

	public void stop() {
		if (_server != null) {
			_server.stop(0);
			_server = null;
		}
	}

	public int getPort() {
		return _port;
	}

	/** The value for RestUrls.setBaseDomain. */
	public String getHostAndPort() {
		return "127.0.0.1:" + getPort();
	}

	public Vector getUploadedFiles() {
		return _uploads;
	}

	public Vector getRequestPaths() {
		return _requests;
	}

	private void dispatch(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		_requests.addElement(path);
		byte[] body = ex.getRequestBody().readAllBytes();
		String ctype = ex.getRequestHeaders().getFirst("Content-Type");
		Hashtable params = new Hashtable();
		parseUrlEncoded(ex.getRequestURI().getRawQuery(), params);
		Vector parts = null;
		if (ctype != null && ctype.startsWith("multipart/form-data")) {
			parts = parseMultipart(body, ctype, params);
		} else if (body.length > 0) {
			parseUrlEncoded(new String(body, StandardCharsets.UTF_8), params);
		}
		System.out.println("backend: " + ex.getRequestMethod() + " " + path + " " + params);

		if (path.equals("/stores/get_static_file/")) {
			staticFile(ex, first(params, "f"));
		} else if (path.equals("/stores/searchmarine")) {
			reply(ex, 200, "text/xml", search(params));
		} else if (path.equals("/stores/marine_dsn_to_map_id")) {
			reply(ex, 200, "text/xml", dsnToMapId(params));
		} else if (path.equals("/stores/get_maps_status/")) {
			// licence check: no key is ever valid here
			reply(ex, 200, "text/plain", "-1\n");
		} else if (path.equals("/stores/get_subscriptions/")) {
			// unpaid: no subscr entries
			reply(ex, 200, "text/xml", "<subscriptions></subscriptions>");
		} else if (path.equals("/stores/upload_tracks_to_account")) {
			reply(ex, 200, "text/xml", upload(params, parts));
		} else if (path.equals("/stores/get_new_map_file_marine/")) {
			new ChartDownloads(_charts).answer(ex, params);
		} else if (path.equals("/stores/get_marine_station/")) {
			reply(ex, 200, "text/xml", _stations.answer(params));
		} else if (path.equals("/main/update_event/")) {
			reply(ex, 200, "text/plain", "");
		} else {
			reply(ex, 404, "text/plain", "Not found: " + path);
		}
	}

	//////////////// static files //////////////////////////////

	private void staticFile(HttpExchange ex, String name) throws IOException {
		if (name == null || name.equals("") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.startsWith(".")) {
			reply(ex, 404, "text/plain", "No such file: " + name);
			return;
		}
		if (name.equals("grid.geojson")) {
			reply(ex, 200, "application/json", gridGeoJson());
			return;
		}
		byte[] zip = (byte[]) _zips.get(name);
		if (zip != null) {
			replyBytes(ex, 200, "application/zip", zip);
			return;
		}
		File f = new File(new File(_dataDir, "static"), name);
		if (!f.isFile()) {
			reply(ex, 404, "text/plain", "No such file: " + name);
			return;
		}
		// TileJSON urls in the files name this server: {host} is the host the request came to
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		String host = ex.getRequestHeaders().getFirst("Host");
		text = text.replace("{host}", host != null ? host : "127.0.0.1:" + getPort());
		String type = name.endsWith(".xml") ? "text/xml" : name.endsWith(".json") ? "application/json" : "text/plain";
		reply(ex, 200, type, text);
	}

	/** Each folder in data/zips becomes the zip of the same name with its files at the top. */
	private void buildZips() throws IOException {
		File[] dirs = new File(_dataDir, "zips").listFiles();
		if (dirs == null) {
			return;
		}
		for (int i = 0; i < dirs.length; i++) {
			if (!dirs[i].isDirectory()) {
				continue;
			}
			File[] files = dirs[i].listFiles();
			Arrays.sort(files);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ZipOutputStream zout = new ZipOutputStream(bout);
			for (int j = 0; j < files.length; j++) {
				zout.putNextEntry(new ZipEntry(files[j].getName()));
				zout.write(Files.readAllBytes(files[j].toPath()));
				zout.closeEntry();
			}
			zout.close();
			_zips.put(dirs[i].getName() + ".zip", bout.toByteArray());
		}
	}

	//////////////// chart search //////////////////////////////

	/** One line of data/charts.txt: id|name|state|country|scale|features|lon,lat,...|key:dsn;... */
	static class Chart {
		String _id, _name, _state, _country, _scale, _polygon;
		Vector _features = new Vector();
		Vector _keyDsns = new Vector(); // String[2] {key, dsn}
		double _minLon = 180, _maxLon = -180, _minLat = 90, _maxLat = -90;
		double _cLon, _cLat;
	}

	private void loadCharts() throws IOException {
		File f = new File(_dataDir, "charts.txt");
		if (!f.isFile()) {
			return;
		}
		Enumeration iter = Collections.enumeration(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
		while (iter.hasMoreElements()) {
			String line = ((String) iter.nextElement()).trim();
			if (line.equals("") || line.startsWith("#")) {
				continue;
			}
			String[] w = line.split("\\|", -1);
			Chart c = new Chart();
			c._id = w[0];
			c._name = w[1];
			c._state = w[2];
			c._country = w[3];
			c._scale = w[4];
			c._features.addAll(Arrays.asList(w[5].split(";")));
			c._polygon = w[6];
			String[] ll = w[6].split(",");
			for (int i = 0; i + 1 < ll.length; i += 2) {
				double lon = Double.parseDouble(ll[i]);
				double lat = Double.parseDouble(ll[i + 1]);
				c._minLon = Math.min(c._minLon, lon);
				c._maxLon = Math.max(c._maxLon, lon);
				c._minLat = Math.min(c._minLat, lat);
				c._maxLat = Math.max(c._maxLat, lat);
			}
			c._cLon = (c._minLon + c._maxLon) / 2;
			c._cLat = (c._minLat + c._maxLat) / 2;
			String[] kd = w[7].split(";");
			for (int i = 0; i < kd.length; i++) {
				c._keyDsns.addElement(kd[i].split(":", 2));
			}
			_charts.addElement(c);
		}
	}

	/** The download grid (the "data" of grid_pbfs.json): a cell for each dsn, over its chart's polygon. */
	String gridGeoJson() {
		StringBuffer buf = new StringBuffer("{\"type\":\"FeatureCollection\",\"features\":[");
		for (Enumeration iter = _charts.elements(); iter.hasMoreElements(); ) {
			Chart c = (Chart) iter.nextElement();
			for (Enumeration kd = c._keyDsns.elements(); kd.hasMoreElements(); ) {
				buf.append(buf.charAt(buf.length() - 1) == '}' ? "," : "");
				appendCell(buf, c, ((String[]) kd.nextElement())[1]);
			}
		}
		return buf.append("]}").toString();
	}

	/** A GeoJSON Feature: the cell of this dsn, its chart's polygon, with its dsn and name. */
	static void appendCell(StringBuffer buf, Chart c, String dsn) {
		String[] ll = c._polygon.split(",");
		buf.append("{\"type\":\"Feature\",\"properties\":{\"dsn\":\"").append(json(dsn));
		buf.append("\",\"name\":\"").append(json(c._name)).append("\"},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[");
		for (int i = 0; i + 1 < ll.length; i += 2) {
			buf.append(i > 0 ? "," : "").append("[").append(ll[i].trim()).append(",").append(ll[i + 1].trim()).append("]");
		}
		buf.append("]]}}");
	}

	private static String json(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/** Name and state come quoted ('...'); every criterion given must match. */
	String search(Hashtable params) {
		String fname = unquote(first(params, "fname"));
		String state = unquote(first(params, "state"));
		String country = first(params, "country");
		double[] box;
		double[] point;
		try {
			box = numbers(params, new String[] {"tllon", "tllat", "brlon", "brlat"});
			point = numbers(params, new String[] {"lat", "lon"});
		} catch (NumberFormatException nfe) {
			return "<error>Malformed search request: " + xml(nfe.getMessage()) + "</error>";
		}
		if (fname.equals("") && state.equals("") && country.equals("") && box == null && point == null) {
			return "<error>Malformed search request: no name, state, country, area or position given.</error>";
		}
		Vector found = new Vector(); // Object[] {Chart, Double distance in metres or NaN}
		for (Enumeration iter = _charts.elements(); iter.hasMoreElements(); ) {
			Chart c = (Chart) iter.nextElement();
			double distance = Double.NaN;
			if (!fname.equals("") && !nameMatches(c, fname)) {
				continue;
			}
			if (!state.equals("") && !c._state.equalsIgnoreCase(state)) {
				continue;
			}
			if (!country.equals("") && !c._country.equalsIgnoreCase(country)) {
				continue;
			}
			// the area: top-left and bottom-right corners
			if (box != null && (c._maxLon < box[0] || c._minLon > box[2] || c._minLat > box[1] || c._maxLat < box[3])) {
				continue;
			}
			if (point != null) {
				// a position alone asks for the charts covering it; with other criteria it only orders them
				boolean covers = point[1] >= c._minLon && point[1] <= c._maxLon && point[0] >= c._minLat && point[0] <= c._maxLat;
				if (fname.equals("") && state.equals("") && country.equals("") && box == null && !covers) {
					continue;
				}
				distance = metres(point[0], point[1], c._cLat, c._cLon);
			}
			found.addElement(new Object[] {c, Double.valueOf(distance)});
		}
		if (point != null) {
			Collections.sort(found, new Comparator() {
				public int compare(Object a, Object b) {
					return ((Double) ((Object[]) a)[1]).compareTo((Double) ((Object[]) b)[1]);
				}
			});
		}
		StringBuffer buf = new StringBuffer("<results>");
		for (int i = 0; i < found.size() && i < MAX_SEARCH_RESULTS; i++) {
			Chart c = (Chart) ((Object[]) found.elementAt(i))[0];
			double distance = ((Double) ((Object[]) found.elementAt(i))[1]).doubleValue();
			buf.append("<Q><ID>").append(xml(c._id)).append("</ID>");
			buf.append("<CN>").append(xml(c._name)).append("</CN>");
			buf.append("<ST>").append(xml(c._state)).append("</ST>");
			for (Enumeration fe = c._features.elements(); fe.hasMoreElements(); ) {
				buf.append("<F N=\"").append(xml((String) fe.nextElement())).append("\"/>");
			}
			buf.append("<SC>").append(xml(c._scale)).append("</SC>");
			if (!Double.isNaN(distance)) {
				buf.append("<DM>").append((float) distance).append("</DM>");
			}
			buf.append("<POLYGON>").append(xml(c._polygon)).append("</POLYGON>");
			buf.append("<XCENTROID>").append((float) c._cLon).append("</XCENTROID>");
			buf.append("<YCENTROID>").append((float) c._cLat).append("</YCENTROID>");
			buf.append("<DOWNLOAD_DSNS>");
			appendKeyDsns(buf, c._keyDsns.elements());
			buf.append("</DOWNLOAD_DSNS></Q>");
		}
		buf.append("</results>");
		return buf.toString();
	}

	private static boolean nameMatches(Chart c, String fname) {
		String q = fname.toLowerCase();
		if (c._name.toLowerCase().indexOf(q) >= 0) {
			return true;
		}
		for (Enumeration iter = c._features.elements(); iter.hasMoreElements(); ) {
			if (((String) iter.nextElement()).toLowerCase().indexOf(q) >= 0) {
				return true;
			}
		}
		return false;
	}

	/** The keydsn entries of the catalogue whose dsn is asked for. */
	String dsnToMapId(Hashtable params) {
		Vector asked = (Vector) params.get("dsn");
		Vector found = new Vector();
		if (asked != null) {
			for (Enumeration iter = _charts.elements(); iter.hasMoreElements(); ) {
				Chart c = (Chart) iter.nextElement();
				for (Enumeration kd = c._keyDsns.elements(); kd.hasMoreElements(); ) {
					String[] pair = (String[]) kd.nextElement();
					if (asked.contains(pair[1]) && !containsDsn(found, pair[1])) {
						found.addElement(pair);
					}
				}
			}
		}
		StringBuffer buf = new StringBuffer("<downloadedDSNs>");
		appendKeyDsns(buf, found.elements());
		buf.append("</downloadedDSNs>");
		return buf.toString();
	}

	private static boolean containsDsn(Vector pairs, String dsn) {
		for (Enumeration iter = pairs.elements(); iter.hasMoreElements(); ) {
			if (((String[]) iter.nextElement())[1].equals(dsn)) {
				return true;
			}
		}
		return false;
	}

	private static void appendKeyDsns(StringBuffer buf, Enumeration iter) {
		while (iter.hasMoreElements()) {
			String[] pair = (String[]) iter.nextElement();
			buf.append("<keydsn key=\"").append(xml(pair[0])).append("\" dsn=\"").append(xml(pair[1])).append("\"/>");
		}
	}

	/** null when none of the names is given; all of them or a NumberFormatException otherwise. */
	private static double[] numbers(Hashtable params, String[] names) {
		double[] v = new double[names.length];
		int given = 0;
		for (int i = 0; i < names.length; i++) {
			String s = first(params, names[i]);
			if (!s.equals("")) {
				given++;
				try {
					v[i] = Double.parseDouble(s);
				} catch (NumberFormatException nfe) {
					throw new NumberFormatException(names[i] + "=" + s);
				}
				if (Double.isNaN(v[i]) || Double.isInfinite(v[i])) {
					throw new NumberFormatException(names[i] + "=" + s);
				}
			}
		}
		if (given == 0) {
			return null;
		}
		if (given < names.length) {
			throw new NumberFormatException("needs all of " + String.join(",", names));
		}
		return v;
	}

	private static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dlat = Math.toRadians(lat2 - lat1);
		double dlon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dlat / 2) * Math.sin(dlat / 2)
			+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dlon / 2) * Math.sin(dlon / 2);
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	//////////////// track upload //////////////////////////////

	/** Keeps the rawfile part (the .gpx.gz) in the upload folder. */
	private String upload(Hashtable params, Vector parts) throws IOException {
		Object[] rawfile = null;
		if (parts != null) {
			for (Enumeration iter = parts.elements(); iter.hasMoreElements(); ) {
				Object[] part = (Object[]) iter.nextElement();
				if (part[0].equals("rawfile") && part[1] != null) {
					rawfile = part;
				}
			}
		}
		if (rawfile == null || ((byte[]) rawfile[2]).length == 0) {
			return "<r><mdff_status>1</mdff_status><mdff_info>No track file received.</mdff_info></r>";
		}
		String uuid = first(params, "uuid").replaceAll("[^A-Za-z0-9_-]", "_");
		File f = new File(_uploadDir, (_uploads.size() + 1) + "-" + (uuid.equals("") ? "track" : uuid) + ".gpx.gz");
		FileOutputStream fout = new FileOutputStream(f);
		try {
			fout.write((byte[]) rawfile[2]);
		} finally {
			fout.close();
		}
		_uploads.addElement(f);
		String email = first(params, "emailaddr");
		return "<r><mdff_status>0</mdff_status><mdff_info>Track received" + (email.equals("") ? "" : " for " + xml(email))
			+ ".</mdff_info><mdff_isnew>0</mdff_isnew></r>";
	}

	/**
	 * Parts as Object[] {name, filename or null, byte[] content}; text parts also go into params.
	 * The app closes the last boundary with "--"; a body that just ends after it is read too.
	 */
	static Vector parseMultipart(byte[] body, String ctype, Hashtable params) {
		Vector parts = new Vector();
		int bi = ctype.indexOf("boundary=");
		if (bi < 0) {
			return parts;
		}
		byte[] delim = ("--" + ctype.substring(bi + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) {
				break;
			}
			start += 2; // CRLF after the boundary
			int next = indexOf(body, ("\r\n" + new String(delim, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0) {
				break;
			}
			int hend = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (hend >= 0 && hend < next) {
				String headers = new String(body, start, hend - start, StandardCharsets.UTF_8);
				String name = headerParam(headers, "name");
				String filename = headerParam(headers, "filename");
				byte[] content = Arrays.copyOfRange(body, hend + 4, next);
				parts.addElement(new Object[] {name, filename, content});
				if (filename == null && name != null) {
					add(params, name, new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next + 2;
		}
		return parts;
	}

	private static String headerParam(String headers, String key) {
		int i = headers.indexOf("; " + key + "=\"");
		if (i < 0) {
			return null;
		}
		int s = i + key.length() + 4;
		int e = headers.indexOf('"', s);
		return e < 0 ? null : headers.substring(s, e);
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer:
		for (int i = from; i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (data[i + j] != pat[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	//////////////// helpers //////////////////////////////

	static void parseUrlEncoded(String s, Hashtable params) {
		if (s == null || s.equals("")) {
			return;
		}
		String[] pairs = s.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			String k = eq < 0 ? pairs[i] : pairs[i].substring(0, eq);
			String v = eq < 0 ? "" : pairs[i].substring(eq + 1);
			add(params, URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static void add(Hashtable params, String key, String value) {
		Vector v = (Vector) params.get(key);
		if (v == null) {
			v = new Vector();
			params.put(key, v);
		}
		v.addElement(value);
	}

	static String first(Hashtable params, String key) {
		Vector v = (Vector) params.get(key);
		return (v == null || v.isEmpty()) ? "" : (String) v.elementAt(0);
	}

	private static String unquote(String s) {
		s = s.trim();
		if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
			s = s.substring(1, s.length() - 1);
		}
		return s.trim();
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
		replyBytes(ex, status, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static void replyBytes(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(data);
			os.close();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		File dataDir = new File(args.length > 1 ? args[1] : DEFAULT_DATA_DIR);
		File uploadDir = new File(args.length > 2 ? args[2] : DEFAULT_UPLOAD_DIR);
		BackendServer bs = start(port, dataDir, uploadDir);
		System.out.println("backend stand-in on " + bs.getHostAndPort() + " (data " + dataDir + ", uploads " + uploadDir + ")");
	}
}
