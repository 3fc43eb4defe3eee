/*
 * Holds one tracked point: WGS84 coordinates plus speed, a time offset from the track start,
 * horizontal accuracy and altitude. serialize and unserialize use a fixed binary layout of
 * longitude and latitude as doubles, then speed as a float, offset as an int, and accuracy and
 * altitude as floats, 32 bytes per point. unserializeIntoFloatVector reads that same layout but
 * keeps only the coordinates. serializeGpx writes the point as one GPX trkpt element, timing it as
 * the start time plus the offset.
 */
package milator.tracker;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import milator.grid.WGS84Position;
import milator.util.DateTimeUtil;
import milator.util.FloatVector;
import milator.util.MathUtil;

//
// All the necessary information about a point recorded during tracking
//
public final class GpsPosition extends WGS84Position {

	public float _speed;
	/**
	 * Added to the startTime passed to serializeGpx, so it shares that value's units: start 1000
	 * and offset 250 give 1250.
	 */
	public int _timeOffset;
	public float _horizontalAccuracy;
	public float _altitude;
	public static final double EarthRadiusInKm = 6371.00072;
	public static final double EarthRadiusInMetres = 6.3710072E06;
	
	public GpsPosition(double latitude,
			double longitude,
			float speed,
			int timeOffset,
			float horizontalAccuracy,
			float altitude) {
		super(latitude, longitude);
		_speed = speed;
		_timeOffset = timeOffset;
		_horizontalAccuracy = horizontalAccuracy;
		_altitude = altitude;
	}
	
	/**
	 * Coordinates -1,-1 and NaN accuracy and altitude mark an empty point until it is filled by
	 * unserialize or the setters.
	 */
	public GpsPosition() {
		super(-1 , -1);
		_speed = 0;           
		_timeOffset = 0;
		_horizontalAccuracy = Float.NaN;
		_altitude = Float.NaN;   
	}
	
	/**
	 * Compares coordinates exactly and ignores speed, time, accuracy and altitude. The parameter
	 * type makes this an overload, not an override of equals(Object).
	 */
	public boolean equals(GpsPosition position) {
		if (longitude == position.longitude &&
				latitude == position.latitude)
			return true;
		else
			return false;
	}
	
	
	
	public double getDistanceFromPosition(GpsPosition position) {
		return getDistanceFromPosition(position.latitude, position.longitude);
	}
	
	/**
	 * Both points are narrowed to float before the distance is computed, so results carry only
	 * float precision.
	 */
	public double getDistanceFromPosition(double latitude, double longitude) {
		return Point.distanceLatLong((float)this.latitude, (float)this.longitude,
				(float)latitude,(float) longitude);
	}
	
	/**
	 * Field order is the record format and must stay in step with unserialize and
	 * unserializeIntoFloatVector; longitude comes before latitude.
	 */
	public void serialize(DataOutputStream dos) throws IOException {
		dos.writeDouble(longitude);
		dos.writeDouble(latitude);
		dos.writeFloat(_speed);
		dos.writeInt(_timeOffset);
		dos.writeFloat(_horizontalAccuracy);
		dos.writeFloat(_altitude);
	}
	
	/**
	 * The EOFException is rethrown with added context. Fields read before the end of the stream
	 * keep their new values.
	 */
	public void unserialize(DataInputStream dis) throws IOException {
		try {
			longitude = dis.readDouble();
			latitude = dis.readDouble();
			_speed = dis.readFloat();
			_timeOffset = dis.readInt();
			_horizontalAccuracy = dis.readFloat();
			_altitude = dis.readFloat();
		} catch(EOFException ex) {
			throw new EOFException("Error reading GPS Point: " + ex.getMessage());
		}
	}
	
	private static float CONSTANT_ALTITUDE = 0;
	
	/**
	 * With handleNegativeEleve the absolute altitude is written, so -12.5 becomes 12.5. The name
	 * goes inside a CDATA section and is left out when null.
	 */
	public void serializeGpx(OutputStream gpx,
			long startTime, 
			boolean handleNegativeEleve, 
			String name)throws IOException {
		
		long tt = startTime + _timeOffset;
		String ts = DateTimeUtil.getUniversalDateStamp(tt);
		
		byte [] data = ("<trkpt lat=\"" + MathUtil.formatDouble(latitude) +
				"\" lon=\"" + MathUtil.formatDouble(longitude) +
				"\" >" +
				"<speed>" + _speed +
				"</speed>" + 
				"<ele>" + (handleNegativeEleve ? (Math.abs(_altitude)) : _altitude) + 
				"</ele>" +
				"<time>" + ts + "</time>" + 
				// split any CDATA terminator inside the name so it cannot close the section early
				(name == null ? "" : ("<name><![CDATA[" + name.replace("]]>", "]]]]><![CDATA[>") + "]]></name>")) + 
				
				"</trkpt>\r\n").getBytes("UTF-8");
		gpx.write(data);
	}
	
	/**
	 * Returns this same object, not a copy, so later setLonLat calls show through it.
	 */
	public WGS84Position getWGS84Position() {
	    return this; 
	}
	
	public float getSpeed() {
		return _speed;
	}
	
	public int getTimeOffset() {
		return _timeOffset;
	}
	
	public void setLonLat(double lon, double lat) {
		longitude = lon;
		latitude = lat;
	}
	
	public void setTimeOffset(int offset) {
		_timeOffset = offset;
	}
	
	public void setAltitude(float alt) {
		_altitude = alt;
	}
	
	public void setSpeed(float sp) {
		_speed = sp;
	}
	
	/**
	 * Consumes a full 32-byte record so the next call starts at the next point; coordinates are
	 * narrowed to float.
	 */
	public static void unserializeIntoFloatVector(DataInputStream dis,
             FloatVector longitudearray,
             FloatVector latitudearray) throws IOException {
		double savedlongitude = dis.readDouble();
		double savedlatitude = dis.readDouble();
		
		longitudearray.addElement((float)savedlongitude);
		latitudearray.addElement((float)savedlatitude);
		
		// skip speed, time offset, horizontal accuracy and altitude
		dis.readFloat();
		dis.readInt();
		dis.readFloat();
		dis.readFloat();
	}
}
