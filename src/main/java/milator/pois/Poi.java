/*
 * Defines a single point of interest: name, latitude, longitude and altitude, x and y coordinates,
 * type and category. It can be read and written as binary data or text, and written as a waypoint.
 */
package milator.pois;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;

public interface Poi {
    public static final int GENERIC = 0;
    public static final int GENERIC_WITH_ALTITUDE = 1;
    public static final int GENERIC_WITH_CATEGORY = 2;

    public static final String GENERIC_STR = "0"; // hexString of 0
    public static final String GENERIC_WITH_ALTITUDE_STR = "^%$_alt";

    public void unserializeFromText(LineNumberReader lineNumberReader)  throws IOException;

    public void unserialize(DataInputStream input) throws IOException;

    public void serialize(DataOutputStream output) throws IOException;

    public void serializeAsWayPoint(OutputStream output) throws IOException;

    public void serializeAsText(PrintStream printStream) throws IOException;

    public int hashCode();

    public boolean equals(Object other);

    public boolean compare(Poi other);

    public String getName();

    public void setName(String inName);

    public float getLatitude();

    public float getLongitude();

    /**
     * Arguments are latitude then longitude, the reverse of the method name's order.
     */
    public void setLonLat(float latitude, float longitude);

    public void setXY(int xy);

    public void setXYDirect(int x, int y);

    public int getX();

    public int getY();

    public float getAltitude();

    public void setAltitude(float inAltitude);

    public int getType();

    public int getCategory();
}
