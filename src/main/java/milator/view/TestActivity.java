package milator.view;

import android.app.Activity;

/**
 * A plain debug screen, started from a debug action; it has no content of its own.
 */
public class TestActivity extends Activity {
}
