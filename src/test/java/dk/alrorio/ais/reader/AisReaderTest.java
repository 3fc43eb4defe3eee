/*
 * Starts AIS readers against loopback sockets and records what they report through one Recorder
 * that is both the message handler and the delegate. The TCP test feeds a two-sentence message
 * across two writes plus a non-AIS line and expects the connect call, one decoded type 5 message,
 * then the raw line; the UDP test sends one datagram whose last line has no terminator. Every wait
 * is bounded by Recorder.next's 10 s poll, and each test stops its reader in finally.
 */
package dk.alrorio.ais.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import dk.dma.ais.message.AisMessage;
import dk.dma.ais.message.AisMessage5;

public class AisReaderTest {

    /** Records every handler and delegate call as a string. */
    static class Recorder implements pelnerex.util.function.Consumer<AisMessage>, AisReaderDelegate {
        /**
         * A blocking queue, because the reader calls in from its own thread while the test polls.
         */
        final LinkedBlockingQueue<Object> calls = new LinkedBlockingQueue<Object>();
        public void accept(AisMessage m) { calls.add(m); }
        public void connectionError(boolean first, String msg) { calls.add("error " + first); }
        public void connectionSuccessful(boolean first) { calls.add("connected " + first); }
        /**
         * Liveness calls are not recorded, so they never break the expected order.
         */
        public void readerIsAlive() { }
        public void unhandledMessage(String line) { calls.add(line); }
        Object next() throws InterruptedException {
            Object o = calls.poll(10, TimeUnit.SECONDS);
            // Fails with this message instead of waiting forever.
            assertTrue("no call from the reader", o != null);
            return o;
        }
    }

    private static Recorder start(AisReader reader) {
        Recorder rec = new Recorder();
        // Handler and delegate are registered before start so the first connection call is not
        // missed.
        reader.registerHandler(rec);
        reader.registerDelegate(rec);
        reader.start();
        return rec;
    }

    @Test
    public void tcpJoinsTwoSentenceMessageAndPassesOtherLines() throws Exception {
        // Port 0 picks a free port; backlog 1, loopback only.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        AisReader reader = AisReaders.createReader("127.0.0.1", server.getLocalPort());
        Recorder rec = start(reader);
        // Blocks until the reader connects.
        Socket s = server.accept();
        OutputStream out = s.getOutputStream();
        // the first sentence is split across two writes
        out.write("!AIVDM,2,1,3,B,55P5TL01VIaAL@7WKO@mBplU@<PDhh00".getBytes("US-ASCII"));
        out.flush();
        // The pause lets the first write arrive on its own, so the reader holds an unfinished
        // line.
        Thread.sleep(50);
        out.write(("0000001S;AJ::4A80?4i@E53,0*3E\r\n!AIVDM,2,2,3,B,1@0000000000000,2*55\r\n"
                + "$IIDBT,10.5,f,3.2,M,1.7,F*22\r\n").getBytes("US-ASCII"));
        out.flush();
        try {
            // Expected order: connection, then the joined message, then the non-AIS line from
            // unhandledMessage.
            assertEquals("connected true", rec.next());
            AisMessage5 msg = (AisMessage5) rec.next();
            assertEquals(369190000, msg.getUserId());
            assertEquals("MT.MITCHELL", AisMessage.trimText(msg.getName()));
            // The line comes through without its CR LF.
            assertEquals("$IIDBT,10.5,f,3.2,M,1.7,F*22", rec.next());
        } finally {
            reader.stopReader();
            s.close();
            server.close();
        }
    }

    @Test
    public void udpDatagramEndsItsLastLine() throws Exception {
        // Binds port 0 only to learn a free port, then frees it for the reader to bind.
        DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        int port = probe.getLocalPort();
        probe.close();
        AisReader reader = AisReaders.createUdpReader(null, port);
        Recorder rec = start(reader);
        try {
            // Waiting for the connection call first keeps the datagram from being sent before the
            // reader is listening.
            assertEquals("connected true", rec.next());
            byte[] data = ("!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5C\n"
                    + "$IIMTW,18.5,C*1F").getBytes("US-ASCII");
            DatagramSocket sender = new DatagramSocket();
            sender.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
            sender.close();
            assertEquals(477553000, ((AisMessage) rec.next()).getUserId());
            // The last line, with no newline in the datagram, still comes through whole.
            assertEquals("$IIMTW,18.5,C*1F", rec.next());
        } finally {
            reader.stopReader();
        }
    }
}
