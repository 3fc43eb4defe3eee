package milator.analyzersimple;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * basic analysis stats that we compute after reading up every track segment
 * 
 *
 */
public class TrackAnalysisEntry {
	//distance
	public double distance;
	//number of points counted in avg_speed
	public int num;
	/**
	 * total time between the analyzed points
	 */
	public long totaltime;
	/**
	 * Mean of per-point speeds weighted by num, not distance over totaltime.
	 */
	public float avg_speed;
	public float max_speed;
	public float min_altitude;
	public float max_altitude;
	
	public void reinit() {
	    distance = 0;
	    num = 0;
	    totaltime = 0;
	    avg_speed = 0;
	    max_speed = 0;
	    // Sentinel extremes so the first real altitude replaces both; an entry with no points
	    // keeps them.
	    min_altitude = Float.MAX_VALUE;
	    max_altitude = -Float.MAX_VALUE;
	}
	
	public TrackAnalysisEntry() {
	    reinit();
	}
	
	public String toString() {
	    String str;
	    str = "d=" + distance + ":n=" + num + ":t=" + totaltime + "avg=" + avg_speed + "max=" + max_speed;
	    return str;
	}
	
	/**
	 * Field order must match unserialize exactly: double, int, long, then four floats.
	 */
	public void serialize(DataOutputStream dos) throws IOException {
	    dos.writeDouble(distance);
	    dos.writeInt(num);
	    dos.writeLong(totaltime);
	    dos.writeFloat(avg_speed);
	    dos.writeFloat(max_speed);
	    dos.writeFloat(min_altitude);
	    dos.writeFloat(max_altitude);
	}
	
	public void unserialize(DataInputStream dis) throws IOException {
	    distance = dis.readDouble();
	    num = dis.readInt();
	    totaltime = dis.readLong();
	    avg_speed = dis.readFloat();
	    max_speed = dis.readFloat();
	    min_altitude = dis.readFloat();
	    max_altitude = dis.readFloat();
	}
	
	/**
	 * Speeds combine weighted by point count, e.g. 10 at n=2 with 20 at n=3 gives (20+60)/5=16.
	 */
	public void merge(TrackAnalysisEntry otherEntry) {
	    distance += otherEntry.distance;
	    totaltime += otherEntry.totaltime;
	    int newNum = num + otherEntry.num;
	    // With no counted points on either side there is nothing to weight, so the larger average
	    // is kept to avoid dividing by zero.
	    if (newNum > 0) {
	        avg_speed = ((avg_speed * num) + (otherEntry.avg_speed * otherEntry.num)) / newNum;
	    } else {
	        avg_speed = Math.max(avg_speed, otherEntry.avg_speed);
	    }
	    num += otherEntry.num;
	    max_speed = Math.max(max_speed, otherEntry.max_speed);
	    // With the sentinel extremes an empty entry gives an infinite difference in float, so it
	    // is recognised by min above max and never wins against a real range.
	    float thisAltDiff = Math.abs(max_altitude - min_altitude);
	    float otherAltDiff = Math.abs(otherEntry.max_altitude - otherEntry.min_altitude);
	    //since we take the difference between min and max, hence we can only take min
	    //and max from the same track analysis
	    if (otherEntry.min_altitude <= otherEntry.max_altitude
	            && (min_altitude > max_altitude || otherAltDiff > thisAltDiff)) {
	        min_altitude = otherEntry.min_altitude;
	        max_altitude = otherEntry.max_altitude;
	    }
	}
}
