/*
 * Extends the generic point with an altitude that every serialized form keeps. It is appended
 * after the base fields in binary, emitted as an ele element in waypoint output, and written as an
 * extra text line that raises the record's count by one.
 */
package milator.pois;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;

class PoiGenericWithAltitude extends PoiGeneric
{
    /**
     * Stored exactly as constructed; a NaN altitude makes waypoint output omit the elevation.
     */
    private float _altitude;
    public PoiGenericWithAltitude(float latitude, float longitude, float altitude)
    {
        super(latitude, longitude);
        _altitude = altitude;
    }

    public float getAltitude()
    {
        return (_altitude);
    }
    public void setAltitude(float altitude)
    {
        _altitude = altitude;        
    }    

    public int getType()
    {
        return (1);        
    }    
    
    /**
     * The binary form is the base layout followed by one altitude float, which unserialize reads
     * back in the same order.
     */
    public void serialize(DataOutputStream dos) throws IOException
    {
            super.serialize(dos);
            dos.writeFloat(_altitude);
    }    
    /**
     * The altitude text is appended directly after the base string's trailing desc=, with no
     * separator.
     */
    public String toString()
    {
        String result = super.toString();
        return (result + "altitude=" + getAltitude());
    }
    
    public void unserialize(DataInputStream dis) throws IOException        
    {
        super.unserialize(dis);
        _altitude = dis.readFloat();
    }

    /**
     * This overload takes DataOutputStream; the OutputStream version below overrides the parent
     * and delegates here, so a caller holding an OutputStream reference also gets the altitude.
     */
    public void serializeAsWayPoint(DataOutputStream dos) throws IOException
    {
        writeWayPointString(getLatitude(), getLongitude(), _altitude, getName(), dos);
    }
    public void serializeAsWayPoint(OutputStream os) throws IOException
    {
        serializeAsWayPoint(os instanceof DataOutputStream ? (DataOutputStream) os : new DataOutputStream(os));
    }
    /**
     * Writes a count of 4, the three base fields, then the altitude, which is the layout
     * unserializeFromText expects.
     */
    public void serializeAsText(PrintStream dos)  throws IOException
    {
        int numMandatory = getNumMandatoryFields(); 
        dos.println(numMandatory+1);
        super.serializeMandatoryFieldsAsText(dos);
        dos.println(_altitude);
    }
    
    /**
     * A missing or unparsable altitude line becomes NaN rather than an error. Extra lines are
     * skipped as count minus four, so count 4 skips none and count 6 skips two. A non-numeric
     * count line throws NumberFormatException as is.
     */
    public void unserializeFromText(LineNumberReader dis) throws IOException
    {
        String numLinesToReadStr = dis.readLine();
        int numLinesToRead = Integer.parseInt(numLinesToReadStr);
        super.unserializeMandatoryFieldsFromText(dis);
        try
        {
            String longStr = dis.readLine();
            _altitude  = Float.parseFloat(longStr);
        }
        catch (Exception e)
        {
            // Leave it as NaN
            _altitude = Float.NaN;
        }
        try
        {
            int numMandatory = getNumMandatoryFields();
            int linesLeft = numLinesToRead - numMandatory - 1;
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
}
