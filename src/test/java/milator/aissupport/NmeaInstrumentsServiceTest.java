/*
 * Tests the NMEA/AIS path against a one-shot loopback TCP server. serve writes a fixed feed to the
 * first client and stores the TCP settings; startAis then binds NmeaInstrumentsService through
 * NmeaController, and UiRecorder captures the callbacks from the service. Those callbacks arrive
 * off the test thread, so tests poll with waitFor rather than only idling the looper. tearDown
 * stops AIS, clears the static UI listener and closes both sockets, so the next test starts with
 * no running service or open port.
 */
package milator.aissupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dk.dma.ais.message.AisMessage;

import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;

/**
 * NmeaController and NmeaInstrumentsService (and the NMEA GPS source) against a loopback TCP
 * server: the connection error, the stale target, GPS fixes. The full job: mbglintf.AisJobTest.
 */
@RunWith(RobolectricTestRunner.class)
public class NmeaInstrumentsServiceTest {

    /** Records what the service reports to its UI listener. */
    static class UiRecorder implements NmeaInstrumentsUIListener {
        /**
         * These fields are volatile because the service's thread writes them while the test thread
         * polls them.
         */
        volatile String error;
        volatile boolean staleB;
        public void targetAddedOrUpdated(String mmsi, AisMessage m, long time, boolean stale) {
            // Only a stale report for this one MMSI sets the flag; fresh reports and other targets
            // are ignored.
            if (stale && mmsi.equals("338087471")) {
                staleB = true;
            }
        }
        public void targetRemovedDueToOverflow(String mmsi) { }
        /**
         * Stores the first-attempt flag and the message as one string. For example, a failure on
         * the first attempt gives "true " followed by the message, which the refused-connection
         * test checks by its prefix.
         */
        public void connectionError(boolean first, String message) { error = first + " " + message; }
        public void connectionSuccessful(boolean first) { }
        public void nonAisInstrumentsData(RawInstrumentsData data) { }
    }

    private final UiRecorder _ui = new UiRecorder();
    private ServerSocket _server;
    private Socket _client;
    private NmeaController _controller;

    /** Starts a server that sends feed to the first client, points the settings at it. */
    private void serve(final String feed) throws Exception {
        // Port 0 picks a free port and the backlog of 1 is enough for the single client. Binding
        // to loopback keeps the server local to the machine.
        _server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                // Any exception here ends the thread silently, including the one accept throws
                // when tearDown closes the server before anyone connects.
                try {
                    // _client stays null if no client ever connected, which tearDown allows for.
                    _client = _server.accept();
                    OutputStream out = _client.getOutputStream();
                    // The socket is not closed after the write, so the app stays connected until
                    // tearDown.
                    out.write(feed.getBytes("US-ASCII"));
                    out.flush();
                } catch (Exception e) {
                }
            }
        }.start();
        // The settings are written after the thread has started but before startAis, so the
        // controller reads this server's port.
        settings(_server.getLocalPort());
    }

    private static void settings(int port) {
        // as the map screen does on start
        DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        prefs.setNmeaLinkType(NmeaConnectionConsts.TCP);
        prefs.setAisHostName("127.0.0.1");
        prefs.setAisPort(port);
    }

    /** Start AIS the way AisHelper does: through the controller, which binds the service. */
    private void startAis() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric binds only to a service it has been given, so the created service's binder
        // is registered for this component name before the controller tries to bind.
        NmeaInstrumentsService service = Robolectric.setupService(NmeaInstrumentsService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NmeaInstrumentsService.class), service.onBind(null));
        // The listener is static and is set before AIS starts, so even the first connection
        // callback reaches the recorder. tearDown resets it to null.
        NmeaInstrumentsService.setNmeaInstrumentsUIListener(_ui);
        _controller = new NmeaController(app);
        _controller.startAis();
        // Runs the bind and start work that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // a refused connection can have reported its error and stopped AIS by now
        assertTrue(NmeaInstrumentsService.getNmeaInstrumentsOn() || _ui.error != null);
    }

    /**
     * Polls cond every 20 ms and fails with the label after 10 s. It never idles the looper, so
     * cond must become true through work off the main thread.
     */
    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() throws Exception {
        if (_controller != null) {
            // Skipped when a test has set _controller to null after AIS already stopped on its
            // own.
            _controller.stopAis();
            shadowOf(Looper.getMainLooper()).idle();
        }
        NmeaInstrumentsService.setNmeaInstrumentsUIListener(null);
        if (_client != null) {
            _client.close();
        }
        if (_server != null) {
            _server.close();
        }
    }

    @Test
    public void nothingListeningGivesConnectionErrorAndStopsAis() throws Exception {
        // Binds a free port and releases it, so right afterwards nothing listens there and the
        // connection attempt is refused.
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = probe.getLocalPort();
        probe.close();
        settings(port);
        startAis();
        waitFor("connection error", () -> _ui.error != null);
        // The "true " prefix shows the error was reported for the first connection attempt.
        assertTrue(_ui.error, _ui.error.startsWith("true "));
        waitFor("AIS stopped", () -> !NmeaInstrumentsService.getNmeaInstrumentsOn());
        // AIS has already stopped itself, so tearDown must not stop it again.
        _controller = null;
    }

    @Test
    public void targetMarkedStaleAfterLostThreshold() throws Exception {
        serve("!AIVDM,1,1,,A,B52K>;h00Fc>jpUlNV@ikwpUoP06,0*4C\r\n");
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        double threshold = prefs.getAisTargetLostThreshold();
        prefs.setAisTargetLostThreshold(0.01); // 600 ms
        try {
            startAis();
            // Static data for the MMSI appears only once the service has decoded the report.
            waitFor("target B", () -> NmeaInstrumentsService.getStaticDataAboutMmsi("338087471") != null);
            // Right after decoding, the target is still fresh, so the staleness awaited below must
            // come from elapsed time alone.
            assertFalse(_ui.staleB);
            // no new report: the reader's heartbeat marks the target stale once the threshold passed
            waitFor("stale target B", () -> _ui.staleB);
        } finally {
            // Restored in finally, so the original threshold comes back even when one of the waits
            // fails.
            prefs.setAisTargetLostThreshold(threshold);
        }
    }

    @Test
    public void nmeaGpsSourceGivesFixesFromGgaAndRmc() throws Exception {
        // RMC is sent first, then GGA, and the fixes are taken in that order. Latitude 4807.038 N
        // is 48 + 7.038/60 ≈ 48.1173; longitude 01131.000 E is 11 + 31/60 ≈ 11.5167. GGA also
        // carries the 545.4 m altitude.
        serve("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n"
                + "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n");
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        int geolocator = prefs.getGeolocatorType();
        // The factory is called while the NMEA-over-Wi-Fi type is set, and the previous type is
        // restored right after the call.
        prefs.setGeolocatorType(LocationManagerConsts.NMEA_OVER_WIFI_GEOLOCATOR);
        final LinkedBlockingQueue<Location> fixes = new LinkedBlockingQueue<Location>();
        // Each fix the listener receives is added to the queue, and the test thread takes it out
        // with a timeout.
        LocationListener listener = fixes::add;
        LocationManagerInterface gps = LocationManagerFactory.getLocationManager(RuntimeEnvironment.getApplication());
        prefs.setGeolocatorType(geolocator);
        // A minimum time and distance of zero ask for every fix.
        gps.requestLocationUpdates("gps", 0, 0, listener);
        try {
            // poll returns null if no fix arrives within 10 s, and the assertions below then fail
            // on the null.
            Location rmc = fixes.poll(10, TimeUnit.SECONDS);
            Location gga = fixes.poll(10, TimeUnit.SECONDS);
            assertEquals(48.1173, rmc.getLatitude(), 1e-4);
            assertEquals(11.5167, rmc.getLongitude(), 1e-4);
            // RMC has no altitude field, so only the fix from GGA carries one.
            assertFalse(rmc.hasAltitude());
            assertEquals(48.1173, gga.getLatitude(), 1e-4);
            assertEquals(545.4, gga.getAltitude(), 1e-9);
        } finally {
            gps.removeUpdates(listener);
        }
    }
}
