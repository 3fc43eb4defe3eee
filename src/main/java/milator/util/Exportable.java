/*
 * Contract for an item that writes itself as GPX to a stream (possibly throwing
 * TrackEmptyException), keeps an exported flag, and exposes a key, a name and a URL.
 */
package milator.util;

import java.io.IOException;
import java.io.OutputStream;

import milator.storage.TrackEmptyException;

public interface Exportable {
    public boolean getTrackExported();
    public void setTrackExported(boolean value);
    public void serializeGpx(OutputStream os, Object optParam) throws IOException, TrackEmptyException;
    public String getKey();
    public String getName();
    public String getURL();
}
