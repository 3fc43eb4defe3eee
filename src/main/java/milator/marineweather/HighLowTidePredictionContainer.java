/*
 * Read-only view of one tide station's high/low predictions and metadata, with methods to print it
 * or write it as XML to a stream; HighLowTidePredictionContainerImpl implements it.
 */
package milator.marineweather;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

public interface HighLowTidePredictionContainer {

	public abstract Enumeration getHighLowPredictionEntriesVI();

	public abstract String getState();

	public abstract String getStationName();

	public abstract String getStationId();

	public abstract String getStationType();

	public abstract String getTimeZone();

	public abstract String getDataUnits();

	public abstract String getDatum();

	public void print();

	public void serializeXml(OutputStream os) throws IOException ;
}
