/*
 * Names a lock's kind, which getType reports as a short to compare with SHARED or EXCLUSIVE.
 */
package ie.quamevia.cs.dsg.hermes.gis.asynch;

public interface Lock {
 
     public final static short SHARED = 1;
     public final static short EXCLUSIVE = 2;
     
     public short getType();
     
}
