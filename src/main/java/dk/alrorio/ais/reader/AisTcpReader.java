/*
 * Opens a fresh TCP socket to a fixed host and port on each attempt of the base reader, and turns
 * a socket read timeout into a read of 0.
 */
package dk.alrorio.ais.reader;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * TCP client reader: connects to host:port and reads the lines the server sends.
 */
class AisTcpReader extends AisReader {

    private static final int CONNECT_TIMEOUT = 10000;

    private final String _host;
    private final int _port;
    private volatile Socket _socket;
    private InputStream _in;

    AisTcpReader(String host, int port) {
        super("AisTcpReader " + host + ":" + port);
        _host = host;
        _port = port;
    }

    @Override
    protected void connect() throws IOException {
        Socket socket = new Socket();
        // Stored before connect so that stopReader's close from another thread can abort a connect
        // still in progress.
        _socket = socket;
        socket.connect(new InetSocketAddress(_host, _port), CONNECT_TIMEOUT);
        // A blocked read returns every ALIVE_INTERVAL milliseconds, so the base loop can check for
        // a stop and send alive calls.
        socket.setSoTimeout(ALIVE_INTERVAL);
        _in = socket.getInputStream();
    }

    @Override
    protected int read(byte[] buf) throws IOException {
        try {
            return _in.read(buf);
        } catch (SocketTimeoutException e) {
            return 0;
        }
    }

    @Override
    protected void close() {
        Socket socket = _socket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
