/*
 * Converts between millisecond times and the text forms the app shows or stores: durations, GPX
 * UTC stamps and their parsing, local dates and clock times, and July-to-June season names. Each
 * formatting call builds its own SimpleDateFormat, so no formatter is shared between calls or
 * threads; only the UTC zone and the stamp pattern are shared constants. The current-season
 * helpers read the device clock and zone through Calendar.getInstance, and the licence check only
 * reads a stored flag from TrackStorePreferences.
 */
package milator.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import milator.storage.TrackStorePreferences;

/**
 * Date and time helpers: durations, GPX UTC time stamps, dates, ETA and seasons. Apart from the
 * UTC stamps, times are shown in the phone's time zone.
 *
 * A season runs from July 1 to June 30 and is named after its two years, for example "2023-2024",
 * so one ski winter is one season.
 */
public class DateTimeUtil {
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	// Run files written before this time (2012-01-01 00:00 UTC) are analysed again.
	private static final long ANALYZER_UPDATE_DATE = 1325376000000L;
	// First month of a season, zero-based like Calendar.MONTH: July.
	private static final int SEASON_START_MONTH = Calendar.JULY;
	// yyyy-MM-dd, T or space, HH:mm, optional :ss and fraction, optional Z or +hh:mm / -hh:mm.
	private static final Pattern UNIVERSAL_STAMP = Pattern.compile(
			"\\s*(\\d{4})-(\\d{1,2})-(\\d{1,2})[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?\\s*");

	/**
	 * A duration as "H:MM:SS", or "M:SS" under an hour; a negative duration gets a leading "-".
	 * For example 3723000 ms gives "1:02:03" and 300000 ms gives "5:00".
	 */
	public static String getTimeInterval(long ms) {
		String sign = "";
		// The sign is taken off first so the divisions below work on a positive value; -65000 ms
		// gives "-1:05".
		if (ms < 0) {
			sign = "-";
			ms = -ms;
		}
		// The sub-second remainder is dropped: 1999 ms counts as 1 second.
		long totalSecs = ms / 1000;
		long hours = totalSecs / 3600;
		long mins = (totalSecs / 60) % 60;
		long secs = totalSecs % 60;
		StringBuffer buff = new StringBuffer(sign);
		if (hours > 0) {
			buff.append(hours).append(':');
			// Minutes get a leading zero only when hours are shown, so 3723000 ms gives "1:02:03"
			// but 120000 ms gives "2:00".
			if (mins < 10) buff.append('0');
		}
		buff.append(mins).append(':');
		if (secs < 10) buff.append('0');
		buff.append(secs);
		return buff.toString();
	}

	/**
	 * The GPX form of a time in UTC, for example "2024-05-01T12:30:05Z".
	 */
	public static String getUniversalDateStamp(long ms) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// Without this the formatter would use the device zone while still appending the literal
		// Z.
		fmt.setTimeZone(UTC);
		return fmt.format(new Date(ms));
	}

	/**
	 * Inverse of getUniversalDateStamp. Also takes a space for the T, no seconds, fractional
	 * seconds and a +hh:mm offset; no zone means UTC. Returns 0 when the text can't be parsed.
	 */
	public static long parseUniversalDateStamp(String stamp) {
		if (stamp == null) {
			return 0;
		}
		Matcher m = UNIVERSAL_STAMP.matcher(stamp);
		// matches() needs the whole string, surrounding whitespace included, to fit the pattern;
		// anything else gives 0.
		if (!m.matches()) {
			return 0;
		}
		Calendar cal = new GregorianCalendar(UTC);
		// Non-lenient mode makes an out-of-range field, such as day 31 in a 30-day month, throw
		// from getTimeInMillis instead of rolling into the next month.
		cal.setLenient(false);
		// clear() zeroes milliseconds and every other field, so only the parsed values count.
		cal.clear();
		// Groups 1 to 6 are year, month, day, hour, minute and optional seconds; the month is
		// lowered by one for Calendar's zero-based form.
		cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
				m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
		long time;
		try {
			time = cal.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			// a field out of range, such as month 13
			return 0;
		}
		String frac = m.group(7);
		if (frac != null) {
			// The fraction is read as a decimal and truncated to whole milliseconds: ".5" adds
			// 500, ".1234" adds 123.
			time += (long) (Double.parseDouble("0." + frac) * 1000);
		}
		String zone = m.group(8);
		if (zone != null && !zone.equals("Z")) {
			// Removing the colon makes "+02:00" and "+0200" the same five characters: sign, two
			// hour digits, two minute digits.
			String digits = zone.replace(":", "");
			int offsetMins = Integer.parseInt(digits.substring(1, 3)) * 60 + Integer.parseInt(digits.substring(3, 5));
			// A time ahead of UTC is moved back: "12:00+02:00" gives 10:00 UTC, while "-05:30"
			// adds 330 minutes.
			time -= (zone.charAt(0) == '-' ? -offsetMins : offsetMins) * 60000L;
		}
		return time;
	}

	/**
	 * The local date of ms with sep between the parts: "20240501" for "" or "2024-05-01" for "-".
	 */
	public static String timeAsYYYYMMDD(long ms, String sep) {
		// The separator is quoted so letters or other pattern characters in it come out literally.
		String q = sep.length() == 0 ? "" : "'" + sep + "'";
		// Uses the default time zone, so the same ms can give a different date on a device in
		// another zone.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy" + q + "MM" + q + "dd");
		return fmt.format(new Date(ms));
	}

	private static String clockTime(long ms, boolean ampm) {
		// "h:mm a" gives 12-hour time without a leading zero; "HH:mm" gives 24-hour time with one.
		SimpleDateFormat fmt = new SimpleDateFormat(ampm ? "h:mm a" : "HH:mm");
		return fmt.format(new Date(ms));
	}

	/**
	 * The current local time in 12-hour form, for example "3:05 PM".
	 */
	public static String currentTimeInAmPm() {
		return clockTime(System.currentTimeMillis(), true);
	}

	/**
	 * The clock time secondsToGo from now, as "ETA: 3:05 PM" or, without ampm, "ETA: 15:05".
	 */
	public static String timeToETAString(long secondsToGo, boolean ampm) {
		// secondsToGo is turned into ms and added to now: 600 at 14:55 gives "ETA: 15:05" in
		// 24-hour form.
		return "ETA: " + clockTime(System.currentTimeMillis() + secondsToGo * 1000, ampm);
	}

	/**
	 * The season of a day; month is zero-based. July 1 2023 to June 30 2024 is "2023-2024".
	 */
	public static String getSeasonName(int day, int month, int year) {
		// day plays no part; only month and year decide. June (5) 2024 gives first year 2023, July
		// (6) 2024 gives 2024.
		int firstYear = (month >= SEASON_START_MONTH) ? year : year - 1;
		return firstYear + "-" + (firstYear + 1);
	}

	public static String getCurrentSeasonName() {
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH is zero-based, the form getSeasonName expects.
		return getSeasonName(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
	}

	/**
	 * True when the given day falls in the same July-to-June span as today's device date.
	 */
	public static boolean inCurrentSeason(int day, int month, int year) {
		return getSeasonName(day, month, year).equals(getCurrentSeasonName());
	}

	public static long getAnalyzerUpdateDate() {
		return ANALYZER_UPDATE_DATE;
	}

	/**
	 * Only reads the stored expiry flag; no date comparison happens here.
	 */
	public static boolean hasLicenseExpired() {
		return TrackStorePreferences.getInstance().getProductExpired();
	}
}
