/*
 * Integer canvas coordinate pair with value equality and a fixed binary form: X then Y.
 */
package milator.map;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class CanvasPoint {
    public CanvasPoint(int x, int y) {
        X = x;
        Y = y;
    }

    public CanvasPoint() {
        // The default constructor gives (-1, -1).
        X = -1;
        Y = -1;
    }

    public boolean equals(Object o) {
        CanvasPoint other = (CanvasPoint)o;
        return  (this.X == other.X) && (this.Y == other.Y);
    }
    
    public int hashCode() {
        // XOR keeps equal points hashing alike, but (3, 5) and (5, 3) share hash 6.
        return (X ^ Y);
    }

    public void serialize(DataOutputStream dos) throws IOException {
        // Writes two big-endian 4-byte ints; unserialize reads them in the same order.
        dos.writeInt(X);
        dos.writeInt(Y);
    }


    public void unserialize(DataInputStream dis) throws IOException {
        try {
            X = dis.readInt();
            Y = dis.readInt();
        }
        catch (EOFException ex) {
            // Rethrows a short read as EOFException with added context.
            throw new EOFException("Error reading Merc Point: " + ex.getMessage());
        }
    }

    public int X;
    public int Y;
}
