/*
 * End-to-end test of AIS started from the map screen. A loopback server writes a fixed NMEA/AIS
 * feed. startAis launches HelloActivity, registers the service binding Robolectric needs, and
 * fills in the set-up dialog reached through the menu. Results come from the service's thread, so
 * the tests sleep and idle the main looper in a loop until the markers in the MapView's GeoJSON
 * sources and the texts on screen are as expected, or 10 s pass. The same menu item stops AIS;
 * afterwards the service must be off, the markers gone and the connection closed by the app.
 */
package milator.mbglintf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mapbox.mapboxgl.geometry.LatLng;
import com.mapbox.mapboxgl.views.MapView;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.Point;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import milator.aissupport.NmeaInstrumentsService;
import milator.util.Pair;
import milator.view.R;

/** Start AIS from the map's menu against a loopback NMEA/AIS server, then Stop AIS. */
@RunWith(RobolectricTestRunner.class)
public class AisJobTest {

    /**
     * The same item id starts AIS, and clicked again while AIS runs, stops it.
     */
    private static final int AIS_MENU_ID = 46;

    /** Vessel A (369190000): type 5 in two sentences, then a type 1; vessel B (338087471): type 18. */
    private static final String FEED =
        "!AIVDM,2,1,3,B,55P5TL01VIaAL@7WKO@mBplU@<PDhh000000001S;AJ::4A80?4i@E53,0*3E\r\n"
        + "!AIVDM,2,2,3,B,1@0000000000000,2*55\r\n"
        + "!AIVDM,1,1,,A,15P5TL000lPlf28KR6s3CB`V0000,0*0B\r\n"
        + "!AIVDM,1,1,,A,B52K>;h00Fc>jpUlNV@ikwpUoP06,0*4C\r\n"
        + "$IIDBT,10.5,f,3.2,M,1.7,F*22\r\n"
        + "$IIMWV,045.0,T,12.5,N,A*0C\r\n"
        + "$IIMTW,18.5,C*1F\r\n";

    /**
     * Set by the server thread when it accepts the connection. The tests use it to check that the
     * app closed its end, and then close it.
     */
    private Socket _client;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts and the map views under v. */
    private static void collect(View v, Vector<String> texts, Vector<MapView> maps) {
        // isShown checks the whole ancestor chain, so a text inside a hidden container is skipped.
        if (v instanceof TextView && v.isShown()) {
            texts.addElement(((TextView) v).getText().toString());
        }
        if (v instanceof MapView) {
            maps.addElement((MapView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts, maps);
            }
        }
    }

    /** The markers on the map: "lon,lat" rounded to 4 decimals. */
    private static Vector<String> markers(MapView map) {
        Vector<String> at = new Vector<String>();
        // Every source is cast to a GeoJsonSource of point features. Coordinates come longitude
        // first, as GeoJSON orders them, which is why the strings read "lon,lat".
        for (Object s : map.getMapboxMap().getSources()) {
            for (Feature f : ((GeoJsonSource) s).querySourceFeatures()) {
                double[] c = ((Point) f.getGeometry()).getCoordinates().getCoordinates();
                // Rounding to 4 decimals lets a position compare as a string; for example,
                // 11.51666 becomes 11.5167.
                at.addElement(String.format("%.4f,%.4f", c[0], c[1]));
            }
        }
        return at;
    }

    /** Accepts the app's connection and sends first; once next is counted down, sends then. */
    private void serve(final ServerSocket server, final String first, final CountDownLatch next, final String then) {
        new Thread() {
            public void run() {
                try {
                    _client = server.accept();
                    OutputStream out = _client.getOutputStream();
                    out.write(first.getBytes("US-ASCII"));
                    out.flush();
                    // With no latch, the thread writes once and leaves the socket open. With a
                    // latch, it blocks until the test counts down, then writes the second part on
                    // the same connection.
                    if (next != null) {
                        next.await();
                        out.write(then.getBytes("US-ASCII"));
                        out.flush();
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /** Launches the map screen and starts AIS from its menu: the NMEA set-up dialog, TCP to port. */
    private static HelloActivity startAis(int port) {
        // The service binding is registered after setup but before the menu click that starts AIS.
        HelloActivity activity = Robolectric.buildActivity(HelloActivity.class).setup().get();
        // Robolectric binds only to a service it is given
        Application app = RuntimeEnvironment.getApplication();
        NmeaInstrumentsService service = Robolectric.setupService(NmeaInstrumentsService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NmeaInstrumentsService.class), service.onBind(null));
        idle();

        // clickMenuItem returns whether the activity handled the item, so this proves the menu
        // item exists and was acted on.
        assertTrue(shadowOf(activity).clickMenuItem(AIS_MENU_ID));
        idle();
        // The AIS menu item brings up the NMEA set-up dialog as the latest dialog.
        Dialog setup = ShadowDialog.getLatestDialog();
        ((Spinner) setup.findViewById(R.id.linktype)).setSelection(0);
        ((EditText) setup.findViewById(R.id.hostfield)).setText("127.0.0.1");
        ((EditText) setup.findViewById(R.id.portfield)).setText("" + port);
        // Spinner position 0 is used as the TCP link type, with the loopback host and the server's
        // port.
        setup.findViewById(R.id.start_ais).performClick();
        idle();
        return activity;
    }

    @Test
    public void startAisFromMapMenuShowsTargetsAndInstruments() throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        serve(server, FEED, null, null);
        HelloActivity activity = startAis(server.getLocalPort());
        assertTrue(NmeaInstrumentsService.getNmeaInstrumentsOn());

        Vector<String> texts = new Vector<String>();
        Vector<MapView> maps = new Vector<MapView>();
        collect(activity.getWindow().getDecorView(), texts, maps);
        MapView map = maps.firstElement();
        // The map is found once and reused, while the texts are collected again on each pass. The
        // loop ends when there are two markers and the temperature reading is on screen, or after
        // 10 s; the assertions below then report whatever is missing.
        long end = System.currentTimeMillis() + 10000;
        while (!(markers(map).size() == 2 && texts.contains("TEMP:18.5 °C")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
            texts.clear();
            collect(activity.getWindow().getDecorView(), texts, new Vector<MapView>());
        }
        // both vessels on the AIS overlay, the instruments on the strip above the map
        assertTrue(markers(map).toString(), markers(map).contains("11.5167,48.1173"));
        assertTrue(markers(map).toString(), markers(map).contains("-74.0721,40.6845"));
        assertTrue(texts.toString(), texts.contains("DEP:10.49 ft"));
        assertTrue(texts.toString(), texts.contains("WIND:12.5 knots, 45.0°"));

        // a tap on vessel A (the map centred on the first target) shows the type 5 data
        float x = map.getWidth() / 2f;
        float y = map.getHeight() / 2f - 7;
        // A DOWN followed 50 ms later by an UP at the same point makes a tap rather than a drag or
        // a long press.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // The tap opens a dialog whose list holds label/value Pair rows. They are gathered into a
        // map keyed by label so each field can be checked by name.
        ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        HashMap<Object, Object> details = new HashMap<Object, Object>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Pair p = (Pair) rows.getAdapter().getItem(i);
            details.put(p.first, p.second);
        }
        assertEquals("369190000", details.get("User ID (MMSI)"));
        assertTrue(((String) details.get("Name")).startsWith("MT.MITCHELL"));
        assertEquals("90", details.get("Dim Bow"));
        assertEquals("10", details.get("Dim Starboard"));
        assertEquals("6710932", details.get("IMO Number"));

        // Stop AIS: the service ends, the markers go, the connection is closed
        assertTrue(shadowOf(activity).clickMenuItem(AIS_MENU_ID));
        idle();
        assertFalse(NmeaInstrumentsService.getNmeaInstrumentsOn());
        assertEquals(0, markers(map).size());
        // The timeout makes the read fail after 5 s instead of hanging if the app left the
        // connection open; a read of -1 means the app closed its end.
        _client.setSoTimeout(5000);
        assertEquals(-1, _client.getInputStream().read());
        _client.close();
        server.close();
    }

    @Test
    public void repeatedReportsOfTheOnlyVesselLeaveThePannedMapAlone() throws Exception {
        final String vessel = "!AIVDM,1,1,,A,B52K>;h00Fc>jpUlNV@ikwpUoP06,0*4C\r\n";
        // Holds back the second report until the test has panned the map.
        final CountDownLatch panned = new CountDownLatch(1);
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // the same vessel again, then a reading that shows once both are handled
        serve(server, vessel, panned, vessel + "$IIMTW,18.5,C*1F\r\n");
        HelloActivity activity = startAis(server.getLocalPort());
        try {
            Vector<String> texts = new Vector<String>();
            Vector<MapView> maps = new Vector<MapView>();
            collect(activity.getWindow().getDecorView(), texts, maps);
            MapView map = maps.firstElement();
            long end = System.currentTimeMillis() + 10000;
            // Waits until the first report has become exactly one marker.
            while (markers(map).size() != 1 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                idle();
            }
            assertEquals(1, markers(map).size());
            // the first vessel centres the map; the user then pans away
            map.setCenterCoordinate(new LatLng(10, 10));
            // Releases the server thread to send the repeated report and the temperature sentence.
            panned.countDown();
            end = System.currentTimeMillis() + 10000;
            while (!texts.contains("TEMP:18.5 °C") && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                idle();
                texts.clear();
                collect(activity.getWindow().getDecorView(), texts, new Vector<MapView>());
            }
            assertTrue(texts.toString(), texts.contains("TEMP:18.5 °C"));
            // There is still one marker, so the repeated report updated the same target rather
            // than adding another, and the centre stays at the panned 10, 10.
            assertEquals(1, markers(map).size());
            assertEquals(10, map.getCenterCoordinate().getLatitude(), 1e-9);
            assertEquals(10, map.getCenterCoordinate().getLongitude(), 1e-9);
        } finally {
            // Counting down again has no effect once the latch is at zero. If the test failed
            // before the pan, this frees the server thread.
            panned.countDown();
            assertTrue(shadowOf(activity).clickMenuItem(AIS_MENU_ID)); // Stop AIS
            idle();
            _client.close();
            server.close();
        }
    }
}
