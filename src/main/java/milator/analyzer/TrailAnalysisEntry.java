/*
 * Holds running statistics for one feature: distance, sample count, total time, average and
 * maximum speed, and altitude change. It writes and reads a fixed binary layout and can fold
 * another entry into itself.
 */
package milator.analyzer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TrailAnalysisEntry
{
  public double distance;
  public int num;
  public long totaltime;
  public float avg_speed;
  public float max_speed;
  public float altitude; //vertical distance traversed. Needed for lifts.
  
  public void reinit()
  {
    distance = 0;
    num = 0;
    totaltime = 0;
    avg_speed = 0;
    max_speed = 0;
    altitude = 0;
  }
  
  public TrailAnalysisEntry()
  {
    reinit();
  }
  
  public String toString()
  {
    String str = "d=" + distance + ":n=" + num + ":t=" + totaltime + 
                   "avg=" + avg_speed + "max=" + max_speed + 
                   "alt=" + altitude;
    return str;
  }
  
  /**
   * Writes a double, an int, a long and three floats, 32 bytes in all; unserialize must read them
   * in this same order.
   */
  public void serialize(DataOutputStream dos) throws IOException
  {
    dos.writeDouble(distance);
    dos.writeInt(num);
    dos.writeLong(totaltime);
    dos.writeFloat(avg_speed);
    dos.writeFloat(max_speed);
    dos.writeFloat(altitude);
  }

  public void unserialize(DataInputStream dis)  throws IOException
  {
    distance = dis.readDouble();
    num = dis.readInt();
    totaltime = dis.readLong();
    avg_speed = dis.readFloat();
    max_speed = dis.readFloat();
    altitude = dis.readFloat();
  }
  
  public void merge(TrailAnalysisEntry otherEntry)
  {
    distance += otherEntry.distance;
    totaltime += otherEntry.totaltime;
    int newNum = num + otherEntry.num; 
    if (newNum > 0)
    {
      // The average is weighted by count: avg 10 over 2 samples plus avg 4 over 1 sample gives
      // (20+4)/3 = 8.
      avg_speed = (avg_speed * num + otherEntry.avg_speed * otherEntry.num)/newNum;
    }
    else
    {
      // When both counts are zero, the larger average is kept.
      avg_speed = Math.max(avg_speed, otherEntry.avg_speed);
    }
    num += otherEntry.num;
    max_speed = Math.max(max_speed, otherEntry.max_speed);
    // Signs are dropped before adding, so altitudes -30 and 50 merge to 80.
    altitude = Math.abs(altitude) + Math.abs(otherEntry.altitude);
  }
}
