/*
 * Manual entry point run as a Robolectric test. It starts BackendServer for the app, launches the
 * manifest's launcher, and prints the activity class, the server address, every shown text and
 * every visible menu title. It asserts nothing; the printout is the result, and the server is
 * stopped at the end.
 */
package milator;

import android.app.Activity;
import android.view.MenuItem;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * The program's start in its host, Robolectric: the backend stand-in on a free loopback port with
 * the app pointed at it, then the launcher activity that the manifest names, created and resumed.
 * Prints what the map screen shows.
 * Run: mvn -B -ntp -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The server starts before the launch, so any request the activity makes while it is being
		// created already has a server to reach.
		BackendServer backend = BackendServer.startForApp(new File(BackendServer.DEFAULT_UPLOAD_DIR));
		Activity activity = AppDriver.launch();
		System.out.println("Started " + activity.getClass().getName() + ", backend stand-in on " + backend.getHostAndPort());
		for (String text : AppDriver.texts(activity.getWindow().getDecorView())) {
			System.out.println("Shows: " + text);
		}
		for (MenuItem item : AppDriver.visibleMenu(activity)) {
			System.out.println("Menu: " + item.getTitle());
		}
		backend.stop();
	}
}
