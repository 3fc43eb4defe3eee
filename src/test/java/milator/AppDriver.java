/*
 * Test helpers that drive the app under Robolectric the way a user would. launch turns the
 * manifest's launcher intent into a built and resumed activity, and next does the same for
 * whatever that activity started. Every action that can post work (launch, next, clickMenu, tap)
 * ends by running the main looper's queue through idle, so callers always see the settled screen.
 * The view helpers walk the tree depth first and skip any subtree whose root is not VISIBLE, so
 * text lookups match only what is actually shown.
 */
package milator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the program as a user would under Robolectric: the launcher, its menu, views by text. */
public class AppDriver {

	/** The activity that the manifest names as launcher, created and resumed. */
	public static Activity launch() throws Exception {
		// getLaunchIntentForPackage resolves the MAIN/LAUNCHER activity from the manifest. Its
		// component gives the class name, which is loaded by name, so the driver needs no
		// compile-time reference to the app's launcher.
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, post-create, resume and visible in
		// that order. The intent is passed in so the activity sees the same extras it would get
		// from a real launch.
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		idle();
		return activity;
	}

	/** The activity that this one started, created and resumed. */
	public static Activity next(Activity from) throws Exception {
		// getNextStartedActivity removes the oldest recorded start, so calling next repeatedly
		// walks through successive starts. If from started nothing, the intent is null and the
		// class lookup fails.
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	public static void idle() {
		// Runs the tasks queued on the main looper, so UI updates posted by the action land before
		// the caller inspects any views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The options menu as the activity builds and prepares it when the user opens it. */
	public static List<MenuItem> visibleMenu(Activity activity) {
		// A fresh MenuBuilder is made on every call, so the items reflect the activity's current
		// state. onPrepareOptionsMenu runs after create so that visibility set there counts, just
		// as when a user opens the menu.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		List<MenuItem> items = new ArrayList<MenuItem>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				items.add(menu.getItem(i));
			}
		}
		return items;
	}

	/** Opens the options menu and picks the visible item with this title. */
	public static void clickMenu(Activity activity, String title) {
		for (MenuItem item : visibleMenu(activity)) {
			// contentEquals compares characters with the title's CharSequence, so a styled title
			// still matches its plain text. The first visible match wins.
			if (title.contentEquals(item.getTitle())) {
				activity.onOptionsItemSelected(item);
				idle();
				return;
			}
		}
		throw new AssertionError("no visible menu item " + title);
	}

	/** The first shown view under root whose text is text, or null. */
	public static View findByText(View root, String text) {
		// A view that is invisible or gone hides its whole subtree, so the search stops here and
		// never returns a hidden label.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Buttons and EditTexts are TextViews too, so they match by their text.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the shown view with this text (or its clickable parent), as a finger would. */
	public static void tap(Activity activity, String text) {
		View v = findByText(activity.getWindow().getDecorView(), text);
		if (v == null) {
			throw new AssertionError("nothing shows " + text);
		}
		// Climbs to the nearest clickable ancestor, where a touch on a plain label would land. It
		// stops at the root, whose parent is not a View, and clicks the root even if it is not
		// clickable.
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		// performClick runs the click listener right away; the idle that follows flushes anything
		// the listener posted.
		v.performClick();
		idle();
	}

	/** Every non-empty text shown under root, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped. Because the walk is pre-order, a parent's text comes before its
		// children's texts.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
