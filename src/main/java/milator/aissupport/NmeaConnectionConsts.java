/*
 * Link-type codes for the NMEA connection, with display names indexed by code and a check for
 * valid codes.
 */
package milator.aissupport;

public class NmeaConnectionConsts
{
    public static final int TCP = 0;
    public static final int UDP = 1;

    /**
     * Order must match the code values, since each code indexes its name here.
     */
    public static String[] LINK_TYPE_STRINGS = { "TCP", "UDP" };

    public static boolean isValidLinkType (int val)
    {
        return (val == TCP || val == UDP);
    }
}
