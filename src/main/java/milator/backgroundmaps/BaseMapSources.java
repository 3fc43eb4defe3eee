/*
 * Defines the shared entry point for base map sources. It lists the available source keys, looks
 * up a source's JSON URL, refreshes the list over the network with a listener, cancels that
 * refresh, and saves or locates a source's downloaded JSON. getInstance hands every caller the
 * same BaseMapSourcesImpl.
 */
package milator.backgroundmaps;

import java.io.IOException;
import java.util.Vector;

import milator.util.Cancellable;

// Keeps the list of available base map sources and refreshes it over the network
public abstract class BaseMapSources implements Cancellable {
    public static final String REFRESH_AVAIL_SOURCES_KEY = "refresh_avail_sources";
    
    public interface BaseMapSourcesRefreshListener {
        public void basemapSourcesRefreshed(Vector keyValuePairsV, boolean err, String errStr);
    }
    /**
     * Builds the implementation on the first call, which also reads the sources db file; later
     * calls return that same object.
     */
    public static BaseMapSources getInstance() {
        if (s_baseMapSources == null) {
            s_baseMapSources = new BaseMapSourcesImpl();
        }
        
        return s_baseMapSources;
    }
    
    public String getMbglFileUrlForBasemapSource(String basemapSourceKey) {
        String retval = "asset://" + getFileUrlForBasemapSource(basemapSourceKey);
        return retval;
    }

    @Override
    public abstract void cancel();

    public abstract Vector getAvailableSourceKeys();
    public abstract Vector getSourceKeysToDelete();
    public abstract String getBaseMapJsonUrl(String baseMapSourceKey);
    public abstract void refreshAvailableSources(BaseMapSourcesRefreshListener listener);
    
    abstract void saveJsonForBasemapSource(String jsonString, String basemapKey) throws IOException;
    abstract String getFileUrlForBasemapSource(String basemapKey); 
        
    private static BaseMapSourcesImpl s_baseMapSources = null;
}
