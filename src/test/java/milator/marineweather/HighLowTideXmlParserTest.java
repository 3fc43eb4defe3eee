/*
 * Feeds HighLowTideXmlParser small files written to a temporary folder and records what its
 * listener receives in three fields, which each parse overwrites. One test checks a gzipped
 * station table with one high entry and one low entry. The other checks that an error element with
 * a trial_expired reason, and a fault element, both come back as errors with their own codes.
 */
package milator.marineweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The tide prediction screen's parser: a station's high/low table, gzipped or not, and the server's refusal. */
public class HighLowTideXmlParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HighLowTidePredictionContainer _container;
	private boolean _err;
	private int _code;

	private File write(String name, String xml) throws Exception {
		File f = new File(tmp.getRoot(), name);
		OutputStream os = new FileOutputStream(f);
		// A name ending in .gz wraps the stream in GZIP, so the same helper writes plain and
		// compressed input. Closing the outer stream writes the GZIP trailer and closes the file.
		if (name.endsWith(".gz")) {
			os = new GZIPOutputStream(os);
		}
		os.write(xml.getBytes("UTF-8"));
		os.close();
		return f;
	}

	private void parse(File f) {
		// run is called directly, so the listener has been called (if at all) before parse
		// returns.
		new HighLowTideXmlParser(f.getPath(), new HighLowTideXmlParserListener() {
			public void fileParsed(HighLowTidePredictionContainer c, boolean err, String msg, int code) {
				_container = c;
				_err = err;
				_code = code;
			}
		}).run();
	}

	@Test
	public void readsStationAndPredictionsFromGzippedFile() throws Exception {
		parse(write("t.xml.gz", "<data><stationname>Boston</stationname><stationid>8443970</stationid>"
				+ "<item><date>2024/05/01</date><day>Wed</day><time>10:35AM</time><pred>9.8</pred><highlow>H</highlow></item>"
				+ "<item><date>2024/05/01</date><day>Wed</day><time>04:50PM</time><pred>-0.4</pred><highlow>L</highlow></item>"
				+ "</data>"));
		assertFalse(_err);
		assertEquals("Boston", _container.getStationName());
		// Entries come out in file order; exactly two are expected, with the high entry first.
		Enumeration e = _container.getHighLowPredictionEntriesVI();
		HighLowTidePredictionEntry high = (HighLowTidePredictionEntry) e.nextElement();
		HighLowTidePredictionEntry low = (HighLowTidePredictionEntry) e.nextElement();
		assertFalse(e.hasMoreElements());
		assertEquals("2024", high.getYear());
		// The pred value 9.8 becomes the entry's height and is compared as a float.
		assertEquals(9.8f, high.getHeight(), 1e-6);
		// A highlow value of H gives a high entry, and L gives a low one.
		assertFalse(high.isLow());
		assertTrue(low.isLow());
	}

	@Test
	public void trialExpiredAndFaultAreErrors() throws Exception {
		parse(write("e.xml", "<error reason=\"trial_expired\">Your trial has expired</error>"));
		assertTrue(_err);
		assertEquals(MarineWeatherErrorCodes.ERROR_TRIAL_EXPIRED, _code);
		// A fault element counts as an error even without an error tag, and it carries the generic
		// code.
		parse(write("f.xml", "<r><faultcode>1</faultcode><faultstring>bad station</faultstring></r>"));
		assertTrue(_err);
		assertEquals(MarineWeatherErrorCodes.ERROR_REASON_GENERIC, _code);
	}
}
