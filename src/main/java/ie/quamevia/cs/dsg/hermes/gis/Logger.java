/*
 * Contract for leveled logging at info, error and debug levels, each taking a message plus an
 * object or a class that names its source.
 */
package ie.quamevia.cs.dsg.hermes.gis;

public interface Logger {

    public abstract void info(String message, Object source);

    public abstract void info(String message, Class source);

    public abstract void error(String message, Object source);

    public abstract void error(String message, Class source);

    public abstract void debug(String message, Object source);

    public abstract void debug(String message, Class source);
}
