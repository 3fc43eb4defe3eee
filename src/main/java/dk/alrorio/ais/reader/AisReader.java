/*
 * Turns a byte stream into AIS messages on a daemon thread and keeps reconnecting until stopped.
 * run loops through connect, read, close and wait; subclasses supply connect, read and close, and
 * read returns 0 on timeout so readerIsAlive still fires about every ALIVE_INTERVAL without data.
 * handleBytes cuts lines, and handleLine feeds AIS sentences to a Vdm that gathers a
 * multi-sentence message before the handlers get it. The line buffer and Vdm belong to the reader
 * thread and are reset after each connection.
 */
package dk.alrorio.ais.reader;

import java.io.IOException;
import java.util.Vector;

import dk.dma.ais.message.AisMessage;
import dk.dma.ais.sentence.Vdm;

import pelnerex.util.function.Consumer;

import milator.util.Dbg;

/**
 * Reads lines from a source on its own thread. AIS sentences (!AIVDM/!AIVDO) are joined by
 * {@link Vdm} (multi-sentence messages) and each complete message goes to the handlers; every
 * other line goes to the delegate's unhandledMessage. Failed connections are retried.
 */
public abstract class AisReader extends Thread {

    /** Interval of the readerIsAlive calls, also the read timeout. */
    static final int ALIVE_INTERVAL = 1000;
    static final int RECONNECT_INTERVAL = 5000;

    private final Vector<Consumer<AisMessage>> _handlers = new Vector<Consumer<AisMessage>>();
    private AisReaderDelegate _delegate;
    /**
     * volatile because stopReader sets it from another thread while run polls it.
     */
    private volatile boolean _stopped;
    private Vdm _vdm = new Vdm();
    private final StringBuilder _line = new StringBuilder();
    private long _lastAlive;

    protected AisReader(String name) {
        super(name);
        setDaemon(true);
    }

    public void registerHandler(Consumer<AisMessage> handler) {
        _handlers.addElement(handler);
    }

    public void registerDelegate(AisReaderDelegate delegate) {
        _delegate = delegate;
    }

    /**
     * Stops the reader; it may be called from a delegate call on the reader's thread.
     */
    public void stopReader() {
        // Set before close, so the read failure the close causes counts as a stop and is not
        // reported through connectionError.
        _stopped = true;
        close();
        // Wakes the thread from the sleep between reconnect attempts.
        interrupt();
    }

    public boolean isStopped() {
        return _stopped;
    }

    /** Opens the connection or socket. */
    protected abstract void connect() throws IOException;

    /**
     * Reads into buf: the count of bytes, 0 when the read timed out, -1 at the end of the stream.
     */
    protected abstract int read(byte[] buf) throws IOException;

    protected abstract void close();

    @Override
    public void run() {
        boolean first = true;
        byte[] buf = new byte[65536];
        _lastAlive = System.currentTimeMillis();
        while (!_stopped) {
            try {
                connect();
                // stopReader may have run during connect; the finally block still closes.
                if (_stopped) {
                    break;
                }
                if (_delegate != null) {
                    _delegate.connectionSuccessful(first);
                }
                // first turns false after the first attempt whatever its outcome, so only the very
                // first success or error reports true.
                first = false;
                int n;
                // A read of 0 (timeout) passes through so aliveIfDue still runs; -1 ends this
                // connection.
                while (!_stopped && (n = read(buf)) >= 0) {
                    handleBytes(buf, n);
                    aliveIfDue();
                }
                if (!_stopped) {
                    throw new IOException("Connection closed by the other end");
                }
            } catch (IOException e) {
                if (!_stopped && _delegate != null) {
                    _delegate.connectionError(first, e.toString());
                }
                first = false;
            } finally {
                close();
            }
            // A partial line or message from the old connection must not be joined to data from
            // the next one.
            _line.setLength(0);
            _vdm = new Vdm();
            long retryAt = System.currentTimeMillis() + RECONNECT_INTERVAL;
            // Waits RECONNECT_INTERVAL in ALIVE_INTERVAL steps, so alive calls continue and a stop
            // is noticed within one step: 5000 / 1000 gives about five checks.
            while (!_stopped && System.currentTimeMillis() < retryAt) {
                try {
                    Thread.sleep(ALIVE_INTERVAL);
                } catch (InterruptedException e) {
                    break;
                }
                aliveIfDue();
            }
        }
    }

    private void aliveIfDue() {
        long now = System.currentTimeMillis();
        if (!_stopped && _delegate != null && now - _lastAlive >= ALIVE_INTERVAL) {
            _lastAlive = now;
            _delegate.readerIsAlive();
        }
    }

    /** Splits the bytes into lines (CR or LF ends a line) and handles each complete one. */
    private void handleBytes(byte[] buf, int n) {
        for (int i = 0; i < n && !_stopped; i++) {
            // Masking maps each byte to 0..255, one char per byte.
            char c = (char) (buf[i] & 0xff);
            if (c == '\n' || c == '\r') {
                // A CR LF pair ends one line; the empty line between them is skipped.
                if (_line.length() > 0) {
                    String line = _line.toString();
                    _line.setLength(0);
                    handleLine(line);
                }
            } else {
                _line.append(c);
            }
        }
    }

    private void handleLine(String line) {
        // The tag may sit anywhere in the line, so text before it is allowed.
        if (line.indexOf("!AIVDM") < 0 && line.indexOf("!AIVDO") < 0) {
            if (_delegate != null) {
                _delegate.unhandledMessage(line);
            }
            return;
        }
        AisMessage message = null;
        try {
            // 0: the message is complete, 1: more sentences to come
            if (_vdm.parse(line) == 0) {
                message = AisMessage.getInstance(_vdm);
                _vdm = new Vdm();
            }
        } catch (Exception e) {
            // SentenceException, AisMessageException, SixbitException: drop the partial message
            Dbg.println("AIS: " + e.toString() + " in " + line);
            _vdm = new Vdm();
        }
        if (message != null) {
            // Handlers run in registration order on the reader thread.
            for (int i = 0; i < _handlers.size(); i++) {
                _handlers.elementAt(i).accept(message);
            }
        }
    }
}
