/*
 * Checks the address arguments and builds the matching TCP or UDP reader, returned unstarted.
 */
package dk.alrorio.ais.reader;

import java.net.InetSocketAddress;

/**
 * Factory for AIS readers.
 */
public final class AisReaders {

    private AisReaders() {
    }

    /**
     * A TCP client reader for host:port, reconnecting when the connection fails or drops.
     * @throws IllegalArgumentException for a null host or a port out of range
     */
    public static AisReader createReader(String host, int port) {
        // Built only for its argument checks; createUnresolved does no name lookup.
        InetSocketAddress.createUnresolved(host, port);
        return new AisTcpReader(host, port);
    }

    /**
     * A reader of UDP datagrams sent to port; host is the local address to bind to, or null for
     * any.
     * @throws IllegalArgumentException for a port out of range
     */
    public static AisReader createUdpReader(String host, int port) {
        // Built only to check that the port lies in 0..65535.
        new InetSocketAddress(port);
        return new AisUdpReader(host, port);
    }
}
