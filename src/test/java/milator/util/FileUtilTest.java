/*
 * Round-trips text through FileUtil's write and read in a temporary folder.
 */
package milator.util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Text files written and read back the way settings and downloaded lists are. */
public class FileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void nonAsciiTextReadsBackWholeAcrossThe256ByteReads() throws Exception {
		String path = new File(tmp.getRoot(), "notes.txt").getPath();
		// "a" then two-byte letters, so one letter straddles the first 256-byte read
		String text = "a" + "\u00e9".repeat(300);
		FileUtil.writeStringToFile(path, text);
		assertEquals(text, FileUtil.readStringFromFile(path));
	}
}
