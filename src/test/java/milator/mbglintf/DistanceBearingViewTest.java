/*
 * Checks the distance and bearing overlay. The unit is set to kilometres in Settings, the map is
 * centred, and the tool is toggled from the action bar. Its markers are then moved with synthetic
 * touch events. The text it draws is captured by a Canvas subclass that records drawText calls
 * instead of painting them.
 */
package milator.mbglintf;

import static milator.mbglintf.MapScreenSteps.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mapbox.mapboxgl.views.MapView;

import milator.AppDriver;
import milator.UiSteps;
import milator.view.R;

/** The Dist/Bearing tool of the action bar: two markers on the map, the bubble in the units of Settings. */
@RunWith(RobolectricTestRunner.class)
public class DistanceBearingViewTest {

	/**
	 * Clears the app's statics so this launch builds its preferences anew, including the unit
	 * chosen in Settings.
	 */
	@Rule
	public TestRule fresh = freshInstall();

	/** The texts the view draws. */
	private static List<String> drawn(DistanceBearingView tool) {
		// The canvas has the view's size. Only drawText strings are recorded; all other drawing
		// goes to the throwaway bitmap.
		final List<String> out = new ArrayList<String>();
		tool.draw(new Canvas(Bitmap.createBitmap(tool.getWidth(), tool.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				out.add(text);
			}
		});
		return out;
	}

	private static void drag(DistanceBearingView tool, float x, float y, float toX, float toY) {
		// The down position decides which marker is picked up; the move and the up, at 10 and 20
		// ms, leave it at the target.
		tool.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		tool.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
		tool.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void distanceAndBearingBetweenTheTwoPointsInTheUnitsOfSettings() throws Exception {
		Activity activity = AppDriver.launch();
		MapView map = mapView(activity);
		AppDriver.clickMenu(activity, "Settings");
		((Spinner) activity.findViewById(R.id.metric)).setSelection(0); // km
		activity.findViewById(R.id.save).performClick();
		centre(map, 41.5, -70.5);

		AppDriver.tap(activity, "Dist/Bearing");
		DistanceBearingView tool = UiSteps.find(activity, DistanceBearingView.class);
		// the second point starts a third of the width east of the first, at the centre
		float cx = map.getWidth() / 2, cy = map.getHeight() / 2, east = map.getWidth() / 3;
		// Joining the drawn texts into one string makes the check fail if the view draws more or
		// fewer texts than the one bubble.
		assertEquals(List.of("1.51 km, 90.0\u00B0"), List.of(String.join(", ", drawn(tool))));

		// dragged to due north of the first point, twice as far
		drag(tool, cx + east, cy, cx, cy - 2 * east);
		// Twice the distance in the same zoom gives 3.02 km, about 2 × 1.51, and the bearing turns
		// to 0.0° for due north.
		assertEquals(List.of("3.02 km, 0.0\u00B0"), List.of(String.join(", ", drawn(tool))));

		// the first point, picked up, is the one the bearing points to
		drag(tool, cx, cy, cx, cy + 1);
		// The one-pixel move south lengthens the line slightly, from 3.02 to 3.04 km, and the
		// bearing flips from 0.0° to 180.0°.
		assertEquals(List.of("3.04 km, 180.0\u00B0"), List.of(String.join(", ", drawn(tool))));

		// A second tap of the same action removes the view, so find returns null.
		AppDriver.tap(activity, "Dist/Bearing");
		assertEquals(null, UiSteps.find(activity, DistanceBearingView.class));
	}
}
