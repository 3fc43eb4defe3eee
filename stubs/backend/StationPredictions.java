/*
 * Part of the backend stand-in (see BackendServer): the answer of /stores/get_marine_station/,
 * computed for a station of the served station tables (data/zips/<folder>/*.stn) from its
 * position and the fifth line of its record, which the app skips:
 *   tide stations     "range LOW HIGH": the lowest low and highest high water, cm above the datum
 *   current stations  "flood KNOTS DEG ebb KNOTS DEG": the strongest flood and ebb, degrees true
 * High water comes every half tidal day (12 h 25 min): at longitude 0 at 2000-01-01 00:00 UTC and
 * later to the west as the moon's transit does, low water half-way between. Currents are slack at
 * high and low water and strongest half-way between (ebb after high water, flood after low water).
 * The tide's range and the currents' speeds shrink to 60% at neaps over the 14.77-day
 * spring-neap cycle. tideprediction and currentsprediction cover begindate to enddate (yyyy-MM-dd,
 * the end day left out) in local standard time (the UTC offset of the longitude, in whole hours);
 * currentsactivestation covers the next 24 hours in UTC. An unknown station gets a fault answer.
 */
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

class StationPredictions {
	private static final long MINUTE = 60000L;
	private static final long HALF_TIDAL_DAY = 745 * MINUTE;
	private static final long SPRING_NEAP_CYCLE = 21262 * MINUTE;
	private static final long EPOCH = 946684800000L; // 2000-01-01 00:00 UTC, high water at longitude 0, springs
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/** One record of a .stn table; _data is its fifth line in words. */
	static class Station {
		String _id, _name, _state;
		double _lon, _lat;
		String[] _data;
	}

	private Hashtable _stations = new Hashtable(); // id -> Station

	StationPredictions(File dataDir) throws IOException {
		File[] dirs = new File(dataDir, "zips").listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			File[] files = dirs[i].listFiles();
			Hashtable names = new Hashtable(); // file name -> the name a .top file gives it
			for (int j = 0; files != null && j < files.length; j++) {
				List lines = read(files[j], ".top");
				for (int k = 1; k + 1 < lines.size(); k += 2) {
					names.put(lines.get(k), lines.get(k + 1));
				}
			}
			for (int j = 0; files != null && j < files.length; j++) {
				loadStations(read(files[j], ".stn"), (String) names.get(files[j].getName()));
			}
		}
	}

	private static List read(File f, String ending) throws IOException {
		return f.getName().endsWith(ending) ? Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1) : new Vector();
	}

	/** As the app reads a table: the header's field count is the number of lines a record. */
	private void loadStations(List lines, String state) {
		int n = lines.isEmpty() ? 1 : ((String) lines.get(0)).split(",").length;
		for (int k = 1; n > 4 && k + 4 < lines.size(); k += n) {
			Station s = new Station();
			s._id = (String) lines.get(k);
			s._name = (String) lines.get(k + 1);
			s._state = state != null ? state : "";
			try {
				s._lon = Double.parseDouble((String) lines.get(k + 2));
				s._lat = Double.parseDouble((String) lines.get(k + 3));
			} catch (NumberFormatException nfe) {
				continue;
			}
			s._data = ((String) lines.get(k + 4)).trim().split("\\s+");
			_stations.put(s._id, s);
		}
	}

	String answer(Hashtable params) {
		String info = BackendServer.first(params, "stationinfo");
		String id = BackendServer.first(params, "stationid");
		boolean tide = info.equals("tideprediction");
		boolean active = info.equals("currentsactivestation");
		if (!tide && !active && !info.equals("currentsprediction")) {
			return fault("Unknown stationinfo: " + info);
		}
		Station s = (Station) _stations.get(id);
		if (s == null || !s._data[0].equals(tide ? "range" : "flood")) {
			return fault("No " + (tide ? "tide" : "current") + " predictions for station " + id);
		}
		int hours = (int) Math.round(s._lon / 15);
		TimeZone zone = active ? UTC : new SimpleTimeZone(hours * 60 * (int) MINUTE, "LST");
		String zoneName = active ? "UTC" : "LST (UTC" + (hours < 0 ? "" : "+") + hours + ")";
		long from = System.currentTimeMillis();
		long to = from + 1440 * MINUTE;
		if (!active) {
			ZoneOffset offset = ZoneOffset.ofHours(hours);
			try {
				from = LocalDate.parse(BackendServer.first(params, "begindate")).atStartOfDay(offset).toInstant().toEpochMilli();
				to = LocalDate.parse(BackendServer.first(params, "enddate")).atStartOfDay(offset).toInstant().toEpochMilli();
			} catch (DateTimeParseException dtpe) {
				return fault("begindate and enddate must be yyyy-MM-dd");
			}
			to = Math.min(to, from + 31 * 1440 * MINUTE);
		}
		return tide ? tides(s, zone, zoneName, from, to) : currents(s, zone, zoneName, from, to, active);
	}

	private String tides(Station s, TimeZone zone, String zoneName, long from, long to) {
		double low = Double.parseDouble(s._data[1]);
		double high = Double.parseDouble(s._data[2]);
		StringBuffer buf = new StringBuffer("<tidepredictions>");
		tag(buf, "stationname", s._name);
		tag(buf, "state", s._state);
		tag(buf, "stationid", s._id);
		tag(buf, "stationtype", "Reference");
		tag(buf, "dataUnits", "Centimeters");
		tag(buf, "Timezone", zoneName);
		tag(buf, "Datum", "MLLW");
		buf.append("<data>");
		SimpleDateFormat date = format("yyyy-MM-dd", zone);
		SimpleDateFormat day = format("EEE", zone);
		SimpleDateFormat time = format("HH:mm", zone);
		for (Enumeration iter = events(s, from, to, 2).elements(); iter.hasMoreElements(); ) {
			long[] e = (long[]) iter.nextElement();
			Date d = new Date(e[0]);
			// kind 0 is high water
			double half = (high - low) / 2 * strength(e[0]) * (e[1] == 0 ? 1 : -1);
			buf.append("<item>");
			tag(buf, "date", date.format(d));
			tag(buf, "day", day.format(d));
			tag(buf, "time", time.format(d));
			tag(buf, "pred", "" + Math.round((high + low) / 2 + half));
			tag(buf, "highlow", e[1] == 0 ? "H" : "L");
			buf.append("</item>");
		}
		return buf.append("</data></tidepredictions>").toString();
	}

	private String currents(Station s, TimeZone zone, String zoneName, long from, long to, boolean active) {
		StringBuffer buf = new StringBuffer("<currentpredictions>");
		tag(buf, "stationName", s._name);
		tag(buf, "stationId", s._id);
		tag(buf, "unit", "knots");
		tag(buf, "timeZone", zoneName);
		tag(buf, "latitude", "" + s._lat);
		tag(buf, "longitude", "" + s._lon);
		buf.append("<data>");
		SimpleDateFormat stamp = format(active ? "yyyy-MM-dd'T'HH:mm'Z'" : "yyyy-MM-dd HH:mm", zone);
		for (Enumeration iter = events(s, from, to, 4).elements(); iter.hasMoreElements(); ) {
			long[] e = (long[]) iter.nextElement();
			// kinds 0 and 2 are high and low water slack, 1 the ebb after high water, 3 the flood
			int w = e[1] == 1 ? 4 : 1; // word of the speed in "flood KNOTS DEG ebb KNOTS DEG"
			String type = e[1] % 2 == 0 ? "slack" : e[1] == 1 ? "ebb" : "flood";
			double speed = e[1] % 2 == 0 ? 0 : Double.parseDouble(s._data[w]) * strength(e[0]);
			buf.append("<item type=\"").append(type).append("\">");
			tag(buf, "timeStamp", stamp.format(new Date(e[0])));
			tag(buf, "CS", String.format(Locale.US, "%.1f", speed));
			tag(buf, "CD", e[1] % 2 == 0 ? "" : s._data[w + 1]);
			buf.append("</item>");
		}
		return buf.append("</data></currentpredictions>").toString();
	}

	/** {time, kind} of the events from (included) to to (left out), n every half tidal day, kind 0 at high water. */
	private static Vector events(Station s, long from, long to, int n) {
		long step = HALF_TIDAL_DAY / n;
		long highWater = EPOCH + (long) (-s._lon / 360 * 2 * HALF_TIDAL_DAY);
		Vector v = new Vector();
		for (long i = Math.floorDiv(from - highWater + step - 1, step); highWater + i * step < to; i++) {
			v.addElement(new long[] {highWater + i * step, Math.floorMod(i, n)});
		}
		return v;
	}

	/** 1 at springs, 0.6 at neaps. */
	private static double strength(long t) {
		return 0.8 + 0.2 * Math.cos(2 * Math.PI * (t - EPOCH) / SPRING_NEAP_CYCLE);
	}

	private static SimpleDateFormat format(String pattern, TimeZone zone) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(zone);
		return f;
	}

	private static void tag(StringBuffer buf, String name, String value) {
		buf.append("<").append(name).append(">").append(BackendServer.xml(value)).append("</").append(name).append(">");
	}

	private static String fault(String text) {
		return "<fault><faultcode>Client</faultcode><faultstring>" + BackendServer.xml(text) + "</faultstring></fault>";
	}
}
