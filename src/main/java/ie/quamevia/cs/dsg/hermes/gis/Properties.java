/*
 * Maps String keys to String values in a raw Hashtable and fills it from a file of key=value
 * lines. Lookups cast stored values to String, so a non-String value put directly would fail with
 * ClassCastException.
 */
package ie.quamevia.cs.dsg.hermes.gis;

import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Hashtable;

public class Properties extends Hashtable {
    
    public static final String XOR_ENCRYPTION_PROPERTY = "index.spatial.rtree.fastload";
    
    public Properties() {
        super();
    }
    
    public String getProperty(String p) { 
        return (String)this.get(p);
    }
    
    public String setProperty(String p, String l) { 
        return (String)this.put(p, l);
    }
    
    public String getProperty(String p, String d) { 
        String value = (String)this.get(p);
        if (value != null) {
            return value;
        }
        return d;
    }
    
    /**
     * Load the properties from the specified files
     */
    public void load(File in) throws IOException {
        LineNumberReader reader = null;
        
        try { 
            reader = new LineNumberReader(new FileReader(in));
            
            // Only stored key/value lines count towards the limit
            for (int lineno = 1; lineno < 10000; ) {
                String line = reader.readLine();
                if (line == null) break;
                if (line.length() == 0) continue;
                if (line.charAt(0) == '#') continue;
                // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c". Neither side
                // is trimmed, and a later duplicate key replaces the earlier value.
                int delimpos = line.indexOf('=');
                // Rejects a line with no '=' (-1), an empty key (0) or an empty value ('=' last);
                // only lines whose first character is '#' count as comments.
                if (delimpos <= 0 || delimpos == (line.length() - 1)) {
                    System.out.println("Bad line in the File");
                } else {
                    String key = line.substring(0, delimpos);
                    String value = line.substring(delimpos + 1);
                    this.put(key, value);
                    lineno++;
                }
            }
            
        } catch (EOFException e) { /* terminated */ } 
        finally {
            // Close errors are ignored so that they cannot replace an exception thrown in the try
            // block.
            if (reader != null) try { reader.close(); } catch (Exception ex) { }
        }
    }
    
}
