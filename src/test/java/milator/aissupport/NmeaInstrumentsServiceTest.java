package milator.aissupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import java.util.Vector;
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
import milator.util.Pair;

/**
 * AIS and instruments through NmeaController and NmeaInstrumentsService, fed by a loopback TCP
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class NmeaInstrumentsServiceTest {

    /** Vessel A (369190000): type 5 in two sentences, then a type 1; vessel B (338087471): type 18. */
    static final String FEED =
        "!AIVDM,2,1,3,B,55P5TL01VIaAL@7WKO@mBplU@<PDhh000000001S;AJ::4A80?4i@E53,0*3E\r\n"
        + "!AIVDM,2,2,3,B,1@0000000000000,2*55\r\n"
        + "!AIVDM,1,1,,A,15P5TL000lPlf28KR6s3CB`V0000,0*0B\r\n"
        + "!AIVDM,1,1,,A,B52K>;h00Fc>jpUlNV@ikwpUoP06,0*4C\r\n"
        + "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n"
        + "$IIDBT,10.5,f,3.2,M,1.7,F*22\r\n"
        + "$IIMWV,045.0,T,12.5,N,A*0C\r\n"
        + "$IIMTW,18.5,C*1F\r\n";

    /** Records what the service reports to its UI listener. */
    static class UiRecorder implements NmeaInstrumentsUIListener {
        volatile String error;
        volatile boolean staleB;
        public void targetAddedOrUpdated(String mmsi, AisMessage m, long time, boolean stale) {
            if (stale && mmsi.equals("338087471")) {
                staleB = true;
            }
        }
        public void targetRemovedDueToOverflow(String mmsi) { }
        public void connectionError(boolean first, String message) { error = first + " " + message; }
        public void connectionSuccessful(boolean first) { }
        public void nonAisInstrumentsData(RawInstrumentsData data) { }
    }

    private final UiRecorder _ui = new UiRecorder();
    private ServerSocket _server;
    private Socket _client;
    private NmeaController _controller;

    /** Starts a server that sends FEED to the first client, points the settings at it. */
    private void serve(final String feed) throws Exception {
        _server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                try {
                    _client = _server.accept();
                    OutputStream out = _client.getOutputStream();
                    out.write(feed.getBytes("US-ASCII"));
                    out.flush();
                } catch (Exception e) {
                }
            }
        }.start();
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
        NmeaInstrumentsService service = Robolectric.setupService(NmeaInstrumentsService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NmeaInstrumentsService.class), service.onBind(null));
        NmeaInstrumentsService.setNmeaInstrumentsUIListener(_ui);
        _controller = new NmeaController(app);
        _controller.startAis();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NmeaInstrumentsService.getNmeaInstrumentsOn());
    }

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

    private static String row(Vector rows, String key) {
        for (int i = 0; i < rows.size(); i++) {
            Pair p = (Pair) rows.elementAt(i);
            if (key.equals(p.first)) {
                return (String) p.second;
            }
        }
        return null;
    }

    @Test
    public void targetsAndInstrumentsFromTcpServer() throws Exception {
        serve(FEED);
        startAis();
        final OnMapsScreenInstrumentsData data = new OnMapsScreenInstrumentsData();
        waitFor("targets and instruments", () -> {
            NmeaInstrumentsService.copyRawInstrumentsData(data);
            Pair a = NmeaInstrumentsService.getStaticDataAboutMmsi("369190000");
            return a != null && a.second != null && !Double.isNaN(data.waterTemperature)
                    && NmeaInstrumentsService.getStaticDataAboutMmsi("338087471") != null;
        });
        // the target's details: position from type 1, name and dimensions from type 5
        Pair a = NmeaInstrumentsService.getStaticDataAboutMmsi("369190000");
        AisTargetOverlay overlay = (AisTargetOverlay) a.first;
        Vector rows = AisUtils.AisMessageToKeyValuePairs(overlay.aisMessage, (AisTargetStaticInfo) a.second, overlay);
        assertTrue(row(rows, "Name").startsWith("MT.MITCHELL"));
        assertEquals("90", row(rows, "Dim Bow"));
        assertEquals("90", row(rows, "Dim Stern"));
        assertEquals("10", row(rows, "Dim Port"));
        assertEquals("Class A", row(rows, "Ais Target Type"));
        assertEquals(48.1173, overlay.aisMessage.getValidPosition().getLatitude(), 1e-4);
        Pair b = NmeaInstrumentsService.getStaticDataAboutMmsi("338087471");
        assertEquals("Class B", row(AisUtils.AisMessageToKeyValuePairs(((AisTargetOverlay) b.first).aisMessage, null, null), "Ais Target Type"));
        // the instruments
        assertEquals(3.2, data.waterDepth, 1e-9);
        assertEquals(45.0, data.windDirectionTrue, 1e-9);
        assertEquals(12.5 * 1852 / 3600, data.windSpeed, 1e-3);
        assertEquals(18.5, data.waterTemperature, 1e-9);

        // Stop AIS ends the service and the connection
        _controller.stopAis();
        shadowOf(Looper.getMainLooper()).idle();
        _controller = null;
        assertFalse(NmeaInstrumentsService.getNmeaInstrumentsOn());
        assertNull(NmeaInstrumentsService.getStaticDataAboutMmsi("369190000"));
        _client.setSoTimeout(5000);
        assertEquals(-1, _client.getInputStream().read());
    }

    @Test
    public void nothingListeningGivesConnectionErrorAndStopsAis() throws Exception {
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = probe.getLocalPort();
        probe.close();
        settings(port);
        startAis();
        waitFor("connection error", () -> _ui.error != null);
        assertTrue(_ui.error, _ui.error.startsWith("true "));
        waitFor("AIS stopped", () -> !NmeaInstrumentsService.getNmeaInstrumentsOn());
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
            waitFor("target B", () -> NmeaInstrumentsService.getStaticDataAboutMmsi("338087471") != null);
            assertFalse(_ui.staleB);
            // no new report: the reader's heartbeat marks the target stale once the threshold passed
            waitFor("stale target B", () -> _ui.staleB);
        } finally {
            prefs.setAisTargetLostThreshold(threshold);
        }
    }

    @Test
    public void nmeaGpsSourceGivesFixesFromGgaAndRmc() throws Exception {
        serve("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n"
                + "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n");
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        int geolocator = prefs.getGeolocatorType();
        prefs.setGeolocatorType(LocationManagerConsts.NMEA_OVER_WIFI_GEOLOCATOR);
        final LinkedBlockingQueue<Location> fixes = new LinkedBlockingQueue<Location>();
        LocationListener listener = fixes::add;
        LocationManagerInterface gps = LocationManagerFactory.getLocationManager(RuntimeEnvironment.getApplication());
        prefs.setGeolocatorType(geolocator);
        gps.requestLocationUpdates("gps", 0, 0, listener);
        try {
            Location rmc = fixes.poll(10, TimeUnit.SECONDS);
            Location gga = fixes.poll(10, TimeUnit.SECONDS);
            assertEquals(48.1173, rmc.getLatitude(), 1e-4);
            assertEquals(11.5167, rmc.getLongitude(), 1e-4);
            assertFalse(rmc.hasAltitude());
            assertEquals(48.1173, gga.getLatitude(), 1e-4);
            assertEquals(545.4, gga.getAltitude(), 1e-9);
        } finally {
            gps.removeUpdates(listener);
        }
    }
}
