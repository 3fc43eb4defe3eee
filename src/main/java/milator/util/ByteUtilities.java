/*
 * Formats byte arrays as lowercase hex text, one digit pair per byte in array order.
 */
package milator.util;

/**
 * Byte array helpers.
 */
public class ByteUtilities {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two lowercase hex digits per byte, so {0x0f, 0xa0} gives "0fa0".
     */
    public static String toHexString(byte[] data) {
        StringBuffer buff = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // The mask after the shift drops sign extension: byte 0xa0 is -96, shifts to -6, and &
            // 0x0f gives 10, the digit 'a'.
            buff.append(HEX_DIGITS[(data[i] >> 4) & 0x0f]);
            buff.append(HEX_DIGITS[data[i] & 0x0f]);
        }
        return buff.toString();
    }
}
