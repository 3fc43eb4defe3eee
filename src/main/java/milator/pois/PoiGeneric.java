/*
 * Represents a point of interest with longitude, latitude, a name, and screen coordinates derived
 * from them; it is the base for the altitude and category variants. A point is written in three
 * forms: a binary form through DataOutputStream, a GPX waypoint element, and a line-based text
 * form whose first line counts the field lines that follow. The text reader skips any counted
 * lines beyond the ones it knows, so a record written by a subclass with extra fields can still be
 * read here.
 */
package milator.pois;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;

import milator.map.CanvasPoint;
import milator.util.FileUtil;
import milator.util.MathUtil;
import milator.util.ProjectionUtil;

class PoiGeneric implements Poi
{
    /**
     * Canvas coordinates, valid only for the zoom last passed to setXY or as set by setXYDirect;
     * they are zero until one of those is called.
     */
    private int   _x;
    private int   _y;     
    private float _latitude;
    private float _longitude;
    private String _name;
    

    public PoiGeneric (float latitude, float longitude)
    {
        _latitude = latitude;
        _longitude = longitude;
        _name = "";        
    }

    public String getName()
    {
        return (_name);
    }
    public void setName(String name)
    {
        _name = name;
    }    

    public float getLatitude()
    {
        return (_latitude);
    }
    /**
     * No altitude is stored here: getAltitude reports NaN, which the waypoint writer treats as
     * absent, and setAltitude ignores its value.
     */
    public float getAltitude()
    {
        return (Float.NaN);
    }
    public void setAltitude(float altitude)
    {
        // do nothing.        
    }
    
    /**
     * Takes longitude first, unlike the constructor, which takes latitude first; x and y stay
     * unchanged until setXY is called again.
     */
    public void setLonLat(float longitude, float latitude)
    {
        _longitude = longitude;
        _latitude  = latitude;
    }
    public void setXYDirect(int x, int y)
    {
        _x = x;
        _y = y;
    }

    public float getLongitude()
    {
        return (_longitude);
    }

    public int getX()
    {
        return (_x);        
    }
    public int getY()
    {
        return (_y);
    }

    //
    // Set the x,y coordinages of this point.
    //Its value depends on the zoom factor, so this call is needed to recompute it whenevfer the zoom
    // changes.
    public void setXY(int zoom)
    {
        CanvasPoint merc = ProjectionUtil.toCanvasPoint(getLatitude(), getLongitude(), zoom);
        _x = merc.X;
        _y = merc.Y;
    }    

    public int getType()
    {
        return (0);        
    }
    public int getCategory()
    {
        // Default Implemtntation.
        return -1;
    }
    
    /**
     * The binary layout is a longitude float, a latitude float, then the modified-UTF-8 name;
     * unserialize reads the same order, and subclasses append their own fields after it.
     */
    public void serialize(DataOutputStream dos) throws IOException
    {        
        dos.writeFloat(_longitude);
        dos.writeFloat(_latitude);
        dos.writeUTF(_name);
    }    
    public String toString()
    {
        String result = "type=" + getType() + ":name=" + getName() + ":lat=" + getLatitude() + ":lon=" + getLongitude() + ":desc=";
        return result;
    }
    
    public void unserialize(DataInputStream dis) throws IOException
    {
        _longitude  = dis.readFloat();
        _latitude   = dis.readFloat();
        _name       = dis.readUTF();        
    }

    public static void writeWayPointString(float lat, float lon, float alt, String name, OutputStream dos) throws IOException
    {
        boolean nan = Float.isNaN(alt);
        // A NaN altitude omits the ele element entirely, and the name is placed inside CDATA so
        // markup characters in it need no escaping.
        String altS = (nan ? "" :  "<ele>" + alt + "</ele>");
        String wayPoint = "<wpt lat=\"" + MathUtil.formatDouble(lat) + "\" lon=\"" + MathUtil.formatDouble(lon) + "\" ><name><![CDATA[" + name + "]]></name>" + altS + " <sym>Circle, Blue</sym></wpt>\r\n";
        FileUtil.writeStringToOutputStream(wayPoint, dos);
    }
    /**
     * Always passes NaN, so base points are exported without elevation.
     */
    public void serializeAsWayPoint(OutputStream dos) throws IOException
    {       
        writeWayPointString(_latitude, _longitude, Float.NaN, _name, dos);
    }    
    public int getNumMandatoryFields()
    {
        // Number of mandatory fields.
        return 3;            
    }    
    public void serializeMandatoryFieldsAsText(PrintStream dos) throws IOException
    {
            dos.println(_longitude);
            dos.println(_latitude);
            dos.println(_name);
    }
    
    /**
     * Record layout is a count line, then one line each for longitude, latitude and name, for
     * example 3, -122.4, 37.7, Summit.
     */
    public void serializeAsText(PrintStream dos)  throws IOException
    {
        int numMandatory = getNumMandatoryFields(); 
        dos.println(numMandatory);
        serializeMandatoryFieldsAsText(dos);
    }
    public void unserializeMandatoryFieldsFromText(LineNumberReader dis) throws IOException
    {
        try
        {
            String longStr = dis.readLine();
            _longitude  = Float.parseFloat(longStr);
            String latStr   = dis.readLine();
            _latitude   = Float.parseFloat(latStr);
            _name       = dis.readLine();
        }
        catch (Exception ex)
        {
            throw new IOException(ex.toString());
        }
    }

    /**
     * Reads the count and the three known fields, then discards count minus three lines, so a
     * record with count 5 has two trailing lines consumed and ignored, which keeps the reader
     * aligned with the next record. A parse error or a missing line becomes an IOException.
     */
    public void unserializeFromText(LineNumberReader dis) throws IOException
    {
        try
        {
            String numLinesToReadStr = dis.readLine();
            int numLinesToRead = Integer.parseInt(numLinesToReadStr);
            unserializeMandatoryFieldsFromText(dis);
            int numMandatory = getNumMandatoryFields();
            int linesLeft = numLinesToRead - numMandatory;
            for (int ii = 0; ii <linesLeft; ii++)
            {
                dis.readLine();
            }            
        }
        catch (Exception ex)
        {
            throw new IOException(ex.toString());
        }
    }
    
    /**
     * Compares every field, including the projected x and y, so two points with the same position
     * and name differ if one was projected at another zoom.
     */
    public boolean compare(Poi other)
    {
        return (getType() == other.getType() && 
                getCategory() == other.getCategory() &&
                getLongitude() == other.getLongitude() &&
                getLatitude() == other.getLatitude() &&
                getX() == other.getX() &&
                getY() == other.getY() &&
                getName().equals(other.getName()));
    }

    public boolean equals(Object obj)
    {
        boolean ret = false;
        Poi other = (Poi)obj;
        ret = compare(other);
        return (ret);
    }

    /**
     * Uses only the name, so points that compare equal always share a hash code.
     */
    public int hashCode()
    {
        return _name.hashCode();        
    }

}
