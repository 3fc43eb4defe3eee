/*
 * Extra UI helpers: a depth-first search for the first view of a given class, and two polling
 * waits for results that arrive from background threads. Each wait alternates a 20 ms sleep with a
 * main-looper idle, up to 150 times, which comes to about 3 s. waitForDialog throws when time runs
 * out, while waitFor simply returns and leaves the check to its caller.
 */
package milator;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import org.robolectric.shadows.ShadowDialog;

/** Steps beside AppDriver's: a view by type, and waiting for what background work brings up. */
public class UiSteps {

	/** The first view of this type under root, or null. */
	public static <T extends View> T find(View root, Class<T> cls) {
		// Unlike AppDriver.findByText, this search ignores visibility, so hidden views match too.
		// isInstance also accepts subclasses of cls.
		if (cls.isInstance(root)) {
			return cls.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static <T extends View> T find(Activity activity, Class<T> cls) {
		return find(activity.getWindow().getDecorView(), cls);
	}

	/** The shown dialog with this text, once the work behind it has brought it up (3 s at most). */
	public static Dialog waitForDialog(String text) throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			// Only the latest dialog is checked, so an older dialog still showing behind a newer
			// one is never found.
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing() && AppDriver.texts(d.getWindow().getDecorView()).contains(text)) {
				return d;
			}
			// The sleep lets the background thread make progress; the idle then runs whatever that
			// thread posted to the main thread.
			Thread.sleep(20);
			AppDriver.idle();
		}
		throw new AssertionError("no dialog shows " + text);
	}

	/** Waits (3 s at most) until the activity shows this text. */
	public static void waitFor(Activity activity, String text) throws InterruptedException {
		for (int i = 0; i < 150 && AppDriver.findByText(activity.getWindow().getDecorView(), text) == null; i++) {
			Thread.sleep(20);
			AppDriver.idle();
		}
	}
}
