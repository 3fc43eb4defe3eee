package dk.alrorio.ais.reader;

/**
 * Connection state and non-AIS lines from an {@link AisReader}. All calls come on the reader's
 * own thread.
 */
public interface AisReaderDelegate {

    /**
     * A connect or read failed. firstAttempt is true only when the reader never got connected
     * before; later failures are retried by the reader.
     */
    void connectionError(boolean firstAttempt, String message);

    /**
     * The reader got connected (TCP) or bound to its port (UDP); firstAttempt is true for the
     * first time only.
     */
    void connectionSuccessful(boolean firstAttempt);

    /**
     * Called periodically while the reader runs, with or without data.
     */
    void readerIsAlive();

    /**
     * A line that is not an AIS sentence (!AIVDM/!AIVDO), e.g. an NMEA 0183 sentence.
     */
    void unhandledMessage(String line);
}
