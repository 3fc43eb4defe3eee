/*
 * Holds process-wide GIS configuration and logging in static state: a Logger created at class
 * load, a lazily loaded key/value configuration read from config/gis.properties under the working
 * directory, and a DEBUG flag that every successful load rewrites from the gis.debug key.
 * getProperties loads on first use, defaulting the working directory to the JVM's user.dir, and
 * the reset methods force a reload. init, also run by the constructor, stores the working
 * directory back into the configuration and reads the map centre, so the configuration must
 * already load. Log builds each line in one shared buffer and prints it to standard output only
 * while DEBUG is true.
 */
package ie.quamevia.cs.dsg.hermes.gis;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class MobileGIS {

    /**
     * Shared configuration; it is null until the first getProperties call, after a failed load, or
     * when a reset could not load its file.
     */
    private static Properties properties;

    /**
     * Gates all Log output, errors included; PropertyLoader.load overwrites it on every successful
     * load, so a value set here before loading does not survive.
     */
    public static boolean DEBUG = true;

    public static final String DEFAULT_LAYERSET_PROPERTY = "gis.layers.loaddefault";

    public static final String WORKING_DIRECTORY_PROPERTY = "gis.runtime.workingdir";

    /**
     * Assigned in the static initializer before any static method runs, so PropertyLoader can
     * report load failures through it.
     */
    public static Logger log;

    /**
     * Directory that holds config/gis.properties; callers may set it before the first
     * getProperties call, otherwise it defaults to user.dir.
     */
    public static String workingDirectory;
    
    
    static {
        // sets up the log.
        log = new Log();
    }
    
    /**
     * Requires a loadable configuration file: if loading fails, getProperties returns null and the
     * put below throws. Java evaluates the getProperties() receiver before its argument, so a
     * defaulted user.dir is already in workingDirectory when it is stored.
     */
    public static void init() {


        // Make sure the working directory is in the properties so other classes can find it.
        getProperties().put(WORKING_DIRECTORY_PROPERTY, workingDirectory);

        // Reads the field directly and relies on the getProperties call above to have filled it; a
        // missing key is logged by the loader's override, and the null then makes parseFloat
        // throw.
        float ctrLat = Float.parseFloat(MobileGIS.properties.getProperty("gis.center.lat"));
        float ctrLon = Float.parseFloat(MobileGIS.properties.getProperty("gis.center.lon"));

        // Point at the configured map centre; it is not kept.
        new Point(ctrLat, ctrLon);
    }

    public MobileGIS() {
        init();
    }


    /**
     * Loads once and then returns the same object until a reset. A failed load leaves the field
     * null, so the next call tries again.
     */
    public static Properties getProperties() {
        if (properties == null) {
            // Working directory should have been set already, but just in case...
            if (workingDirectory == null) {
                workingDirectory = System.getProperty("user.dir");
            }

            properties = PropertyLoader.load(workingDirectory + "/config/gis.properties");

        }
        return properties;
    }

    /**
     * Reloads from workingDirectory without the user.dir fallback; if the directory was never set,
     * string concatenation yields a path that begins with "null".
     */
    public static void resetProperties() {
        properties = null;
        properties = PropertyLoader.load(workingDirectory + "/config/gis.properties");
    }

    /**
     * Loads from an explicit path and leaves workingDirectory unchanged; on failure the
     * configuration becomes null.
     */
    public static void resetProperties(String fullpath) {
        properties = null;
        properties = PropertyLoader.load(fullpath);
    }

    /**
     * Returns true only when the value parses as a base-10 integer above zero: "1" or "42" give
     * true, while "0", "-3" or "yes" give false.
     */
    public static boolean needsXorDecryption(){
        boolean fastLoad = false;
        
        Properties props = getProperties();
        if (props != null) {
            // Uses the two-argument lookup, which the loader's logging override does not cover, so
            // an absent key logs nothing.
            String value = props.getProperty(Properties.XOR_ENCRYPTION_PROPERTY, null);
            if (value != null) {
                try {
                    int val = Integer.parseInt(value, 10);
                    if (val > 0) {
                        fastLoad = true;
                    }
                } catch (Exception e) {
                    //do nothing here. If we can't parse which is unlikely we just
                    //don't load the fastLoad option
                }
            }
        }
        
        return fastLoad;
    }

    /**
     * Every Log instance builds its lines in one static buffer and clears it after printing, so
     * each message starts empty. Only the debug methods are synchronized, on the instance.
     */
    public static class Log implements Logger {

        private final static StringBuffer sb = new StringBuffer(200);

        public final void info(final String message, final Object source) {
            if (DEBUG) {
                // Produces lines such as "INFO <date> [MobileGIS] message (main)".
                sb.append("INFO ");
                sb.append(new Date().toString());
                sb.append(" [");
                sb.append(getClassName(source));
                sb.append("] ");
                sb.append(message);
                sb.append(" (");
                String threadName = Thread.currentThread().getName();
                sb.append(threadName);
                sb.append(")");
                log(sb.toString());
                sb.delete(0, sb.length());
            }
        }

        public final void info(final String message, final Class source) {
            if (DEBUG) {
                sb.append("INFO ");
                sb.append(new Date().toString());
                sb.append(" [");
                sb.append(getClassName(source));
                sb.append("] ");
                sb.append(message);
                sb.append(" (");
                String threadName = Thread.currentThread().getName();
                sb.append(threadName);
                sb.append(")");
                log(sb.toString());
                sb.delete(0, sb.length());
            }
        }

        public final void error(final String message, final Object source) {
            if (DEBUG) {
                sb.append("ERROR ");
                sb.append(new Date().toString());
                sb.append(" [");
                sb.append(getClassName(source));
                sb.append("] ");
                sb.append(message);
                sb.append(" (");
                String threadName = Thread.currentThread().getName();
                sb.append(threadName);
                sb.append(")");
                log(sb.toString());
                sb.delete(0, sb.length());
            }
        }

        public final void error(final String message, final Class source) {
            if (DEBUG) {
                sb.append("ERROR ");
                sb.append(new Date().toString());
                sb.append(" [");
                sb.append(getClassName(source));
                sb.append("] ");
                sb.append(message);
                sb.append(" (");
                String threadName = Thread.currentThread().getName();
                sb.append(threadName);
                sb.append(")");
                log(sb.toString());
                sb.delete(0, sb.length());
            }
        }

        public final synchronized void debug(final String message, final Object source) {
            if (DEBUG) {
                // Debug lines carry no date, and the appended " [" leaves two spaces after the
                // level, as in "DEBUG  [Point] message (main)".
                sb.append("DEBUG ");
                sb.append(" [");
                sb.append(getClassName(source));
                sb.append("] ");
                sb.append(message);
                sb.append(" (");
                String threadName = Thread.currentThread().getName();
                sb.append(threadName);
                sb.append(")");
                log(sb.toString());
                sb.delete(0, sb.length());
            }
        }

        public final synchronized void debug(final String message, final Class source) {
            if (DEBUG) {
                sb.append("DEBUG ");
                sb.append(" [");
                sb.append(getClassName(source));
                sb.append("] ");
                sb.append(message);
                sb.append(" (");
                String threadName = Thread.currentThread().getName();
                sb.append(threadName);
                sb.append(")");
                log(sb.toString());
                sb.delete(0, sb.length());
                
            }
        }
        
        /**
         * Takes a Class or any other object and keeps the text after the last dot of its fully
         * qualified name. ie.quamevia.cs.dsg.hermes.gis.MobileGIS gives MobileGIS; a name with no
         * dot gives lastIndexOf -1 and so the whole name; a nested class keeps its $ part, as in
         * MobileGIS$Log. A null source throws NullPointerException.
         */
        private final String getClassName( final Object source ) {
            String className =(source instanceof Class)? ((Class)source).getName():
                source.getClass().getName();
            return className.substring(className.lastIndexOf('.')+1);
        }

        /**
         * Single output point for all levels, so a subclass that overrides it redirects every
         * formatted line.
         */
        public void log(String message) {
            System.out.println(message);
        }
    }

    public static class PropertyLoader {

        /**
         * Load the configuration file.
         */
        public static Properties load(String propsFileName) {
            // The anonymous subclass logs an error for each one-argument lookup of a missing key
            // and still returns null.
            Properties props = new Properties() {

                @Override
                public String getProperty(String key) {
                    String value = super.getProperty(key);
                    if (value == null) {
                        log.error("getProperty(): Property missing from config file, " + key, MobileGIS.class);
                    }
                    return value;
                }
            };
            try {
                File file = new File(propsFileName);
                props.load(file);

            } catch (IOException e) {
                // A missing or unreadable file ends here with null and leaves DEBUG unchanged, so
                // callers must handle a null configuration.
                log.error("Could not load properties file '" + propsFileName + "'. " + e.getMessage(), PropertyLoader.class);
                return null;
            }

            // A missing gis.debug key, or any value other than exactly "true", turns logging
            // off.
            MobileGIS.DEBUG = "true".equals(props.getProperty("gis.debug"));

            return props;
        }
    }
}
