/*
 * Binds a datagram socket to a local port, on host if given or on every address, and gives each
 * received datagram to the base reader as bytes ending in a newline.
 */
package dk.alrorio.ais.reader;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * UDP reader: listens on a local port; each datagram holds one or more lines.
 */
class AisUdpReader extends AisReader {

    private final String _host;
    private final int _port;
    private volatile DatagramSocket _socket;

    AisUdpReader(String host, int port) {
        super("AisUdpReader " + port);
        _host = host;
        _port = port;
    }

    @Override
    protected void connect() throws IOException {
        _socket = (_host == null) ? new DatagramSocket(_port)
                : new DatagramSocket(new InetSocketAddress(_host, _port));
        _socket.setSoTimeout(ALIVE_INTERVAL);
    }

    @Override
    protected int read(byte[] buf) throws IOException {
        // one byte is kept free: a datagram ends its last line
        DatagramPacket packet = new DatagramPacket(buf, buf.length - 1);
        try {
            _socket.receive(packet);
        } catch (SocketTimeoutException e) {
            // A receive timeout counts as a read of 0, not as an error.
            return 0;
        }
        int n = packet.getLength();
        // Example: a 40-byte datagram fills buf[0..39], gets a newline at buf[40] and returns 41;
        // the spare byte keeps buf[n] inside the array even for a full packet.
        buf[n] = '\n';
        return n + 1;
    }

    @Override
    protected void close() {
        DatagramSocket socket = _socket;
        if (socket != null) {
            socket.close();
        }
    }
}
