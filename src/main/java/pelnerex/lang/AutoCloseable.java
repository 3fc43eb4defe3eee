/*
 * Declares a single close method that may throw any exception.
 */
package pelnerex.lang;

public interface AutoCloseable { 
    void close() throws Exception; 
}
