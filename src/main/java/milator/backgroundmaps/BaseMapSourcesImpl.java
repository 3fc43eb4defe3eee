/*
 * Holds the in-memory list of base map sources as Triplets of key, view name and JSON URL, loaded
 * from a db file under the preferences base directory. The list starts with the basemap default
 * entry and ends with the refresh entry, whatever the file holds. A refresh runs a
 * PopulateBaseMapSourcesOverNetwork fetch on a new thread; its text returns through
 * availableSourcesAsText, is parsed to check it, written over the db file and reloaded before the
 * listener is told. Per-source tile JSON files sit beside the db file as key plus .json.
 */
package milator.backgroundmaps;

import java.io.EOFException;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Vector;

import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;
import milator.util.StringUtil;
import milator.util.Triplet;

// Keeps the list of available base map sources in a db file and refreshes it over the network
class BaseMapSourcesImpl extends BaseMapSources implements PopulateBaseMapSourcesOverNetwork.PopulateBaseMapSourcesOverNetworkListener {
    private static final String DEFAULT_BASEMAP_VIEWNAME = "Offline (Default)";
    private static final String REFRESH_AVAIL_SOURCES_NAME = "Refresh Available Sources";
 
    // A Vector of Triplets:
    // 0: Key
    // 1. View Name
    // 2: Underlying JSON Url
    private Vector _availSourcesV = null;
    /**
     * Directory under the preferences base directory that holds both the db file and the
     * per-source .json files.
     */
    private String AVAILSOURCES_DIR = "bgsources"; 
    private String AVAILSOURCES_FILE_NAME = "bgsources.db";
    /**
     * Fetcher of the current refresh, if any; replaced on each refresh and cleared by cancel.
     */
    private PopulateBaseMapSourcesOverNetwork _pbsn = null;
    private BaseMapSourcesRefreshListener _listener = null;
    
    /**
     * Reads the db file synchronously here, so the first getInstance call does file I/O on the
     * caller's thread.
     */
    BaseMapSourcesImpl() {
        _availSourcesV = new Vector();
        prepareAvailableSources();
    }
    
    /**
     * A missing or unreadable file, or one that parses to no records, gives just the default and
     * refresh entries. Otherwise the parsed records are used, the default is put in front unless
     * the first record has key basemap, and the refresh entry is appended.
     */
    private void prepareAvailableSources() {
        if (_availSourcesV == null) {
            _availSourcesV = new Vector();
        }
        
        // Clearing comes before reading, so a Vector handed out earlier by getAvailableSourceKeys
        // ends up empty, and when the file parses, a new Vector takes its place.
        _availSourcesV.removeAllElements();
        // Now get this file contents
        String fileUrl = getAvailSourcesDbFileUrl();
        String fileContent = FileUtil.readStringFromFile(fileUrl);
        boolean needDefaultList = true;
        if (fileContent != null) {
            // we are able to read this file
            // parse each line and construct the list
            Vector vec = parseKeyValuePairsFromString(fileContent);
            if (null != vec && vec.size() > 0) {
                needDefaultList = false;
                _availSourcesV = vec;
            }
        }
        
        if (needDefaultList) {
            // Unable to read file, OR file was emtpy
            // go with the default one
            _availSourcesV.addElement(new Triplet("basemap", DEFAULT_BASEMAP_VIEWNAME, ""));
            _availSourcesV.addElement(new Triplet(REFRESH_AVAIL_SOURCES_KEY, REFRESH_AVAIL_SOURCES_NAME, ""));
        } else {
            // read from db file
            int sz = _availSourcesV.size();
            if (sz > 0) {
                Triplet firstElement = (Triplet)_availSourcesV.elementAt(0);
                // Only the first record is checked, so a basemap record further down stays where
                // it is and the default is still inserted ahead of it.
                if (!((String)(firstElement.first)).equals("basemap")) {
                    // first element is not the default one
                    // blindly insert default view element at the beginning
                    _availSourcesV.insertElementAt(new Triplet("basemap", DEFAULT_BASEMAP_VIEWNAME, ""), 0);
                }
            }
            
            // add refresh one at the end
            _availSourcesV.addElement(new Triplet(REFRESH_AVAIL_SOURCES_KEY, REFRESH_AVAIL_SOURCES_NAME, ""));
            
        }
    }
    
    /**
     * Returns the live list, not a copy; see prepareAvailableSources for what happens to it on the
     * next reload.
     */
    public Vector getAvailableSourceKeys() {
        return _availSourcesV;
    }
    
    /**
     * Linear scan returning the third field of the first entry whose key matches; an unknown key
     * gives an empty string, as do the default and refresh entries, whose URLs are empty.
     */
    public String getBaseMapJsonUrl(String baseMapSourceKey) {
        if (_availSourcesV != null) {
            for (int i = 0; i < _availSourcesV.size(); i++) {
                Triplet currElement = (Triplet)_availSourcesV.elementAt(i);
                String sourceKey = (String)currElement.first;
                if (sourceKey.equals(baseMapSourceKey)) {
                    // found
                    return (String)currElement.third;
                }
            }
        }
        
        return "";
    }
    
    private boolean isAvailableSourceKey(String candidateKey) {
        if (_availSourcesV != null) {
            for (int i = 0; i < _availSourcesV.size(); i++) {
                Triplet currElement = (Triplet)_availSourcesV.elementAt(i);
                String sourceKey = (String)currElement.first;
                if (sourceKey.equals(candidateKey)) {
                    // found
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Returns the name, minus extension, of every .json file in the sources directory, e.g.
     * osm.json gives osm and a.b.json gives a.b, whether or not the key is still listed. Any
     * exception, including the null that File.list returns for a path that is not a readable
     * directory, ends the scan with what was collected so far.
     */
    public Vector getSourceKeysToDelete() {
        Vector result = new Vector();
        try {
            String dirUrl = getAvailSourcesDirUrl();
            // Fix in android does not have trailing / on dir name
            if (!dirUrl.endsWith("/")) {
                dirUrl = dirUrl + "/";
            }
        
            File file = new File(dirUrl);
            if (!file.exists()) {
                // no dir url?
                // nothing found
                return result;
            }
            
            FilenameFilter filter = new SourceJsonFileNameFilter();
            String[] binList = file.list(filter);
            int numFiles = binList.length;
            // go through each source json file
            for (int currFile=0; currFile < numFiles; currFile++) {
                String fileName = binList[currFile];
                // fileName ends with .json
                // strip the extension and use the rest as the source key
                int lastDot = fileName.lastIndexOf('.');
                if (lastDot != -1) {
                    String withoutExtension = fileName.substring(0, lastDot);
                    if (null != withoutExtension && !withoutExtension.equals("")) {
                        result.addElement(withoutExtension);
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }
    
    /**
     * Builds base dir plus bgsources/, adding a slash after the base dir when it has none; the
     * result always ends with a slash.
     */
    private String getAvailSourcesDirUrl() {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String topdir = prefs.getBaseDirUrl();
        if (!topdir.endsWith("/")) {
            topdir = topdir + "/";
        }
        String retval = topdir + AVAILSOURCES_DIR + "/";
        return retval;
    }
    
    private boolean prepareAvailSourcesTopDir() {
        String topdir = getAvailSourcesDirUrl();
        boolean retval = FileUtil.createDir(topdir);
        return retval;
    }
    
    public String getAvailSourcesDbFileUrl() {
        String topdir = getAvailSourcesDirUrl();
        if (!topdir.endsWith("/")) {
            topdir = topdir + "/";
        }
        String retval = topdir + AVAILSOURCES_FILE_NAME;
        return retval;
    }
    
    /**
     * Local path of a source's tile JSON: key osm gives the sources dir plus osm.json. The key is
     * used as is.
     */
    String getFileUrlForBasemapSource(String basemapSourceKey) {
        String topdir = getAvailSourcesDirUrl();
        if (!topdir.endsWith("/")) {
            topdir = topdir + "/";
        }
        String retval = topdir + basemapSourceKey + SOURCEJSONEXTENSION;
        return retval;
    }
    
    /**
     * Canonicalises both paths and writes only if the target's parent is the sources directory
     * itself, so a key such as ../x or a/b, which would land elsewhere, raises IOException and
     * nothing is written.
     */
    void saveJsonForBasemapSource(String jsonString, String basemapSourceKey) throws IOException {
        String fileUrl = getFileUrlForBasemapSource(basemapSourceKey);
        File sourcesDir = new File(getAvailSourcesDirUrl()).getCanonicalFile();
        File target = new File(fileUrl).getCanonicalFile();
        if (!sourcesDir.equals(target.getParentFile())) {
            throw new IOException("Invalid basemap source key: " + basemapSourceKey);
        }
        FileUtil.writeStringToFile(fileUrl, jsonString);
    }
    
    // First line is a comma separated header; its field count gives the number of lines per record
    private static Vector parseKeyValuePairsFromString(String input) {
        // Each record is numLinesPerRecord lines: the first three are key, view name and URL, and
        // any more are read and dropped. With header key,name,url,extra, lines osm, Street, its
        // URL and x give Triplet(osm, Street, URL); with a two-field header the URL stays empty.
        Vector resultsV = new Vector();
        try {
            StringReader ireader = new StringReader(input);
            LineNumberReader reader = new LineNumberReader(ireader);
            String[] words = StringUtil.split(reader.readLine(), ",");
            int numLinesPerRecord = words.length;
            // Stops at the first record that runs out of lines, so a trailing partial record is
            // dropped; any exception while reading also ends parsing with the records collected so
            // far.
            while (true) {
                String key = "";
                String value = "";
                String url = "";
                boolean eofile = false;
                for (int i = 0 ; i < numLinesPerRecord; i++) {
                    if (i == KEY_INDEX) {
                        key = reader.readLine();
                        if (null == key) {
                            eofile = true;
                        }
                    } else if (i == VALUE_INDEX) {
                        value = reader.readLine();
                        if (null == value) {
                            eofile = true;
                        }
                    } else if (i == URL_INDEX) {
                        url = reader.readLine();
                        if (null == url) {
                            eofile = true;
                        }
                    }else {
                        String dummy = reader.readLine();
                        if (null == dummy) {
                            eofile = true;
                        }
                    }
                }
                
                if (eofile) {
                    return resultsV;
                }
                
                Triplet pair = new Triplet(key, value, url);
                resultsV.addElement(pair);
            }
        } catch (EOFException e) {
        } catch (Exception e) {
        }
        
        return resultsV;
    }
    
    /**
     * Cancels any earlier fetch so its result is not reported, then starts a new fetch on its own
     * thread; the outcome reaches the listener through availableSourcesAsText and issueCallback,
     * on whichever thread the fetcher calls back from.
     */
    public void refreshAvailableSources(BaseMapSourcesRefreshListener listener) {
        if (_pbsn != null) {
            _pbsn.cancel();
        }
        _listener = listener;
        
        _pbsn = new PopulateBaseMapSourcesOverNetwork(this);
        Thread thr = new Thread(_pbsn);
        thr.start();
        
    }
    
    
    public void availableSourcesAsText(String text, boolean err, String errStr) {
        issueCallback(text, err, errStr);
    }
    
    /**
     * Without a listener nothing happens, not even saving. Parsing first only checks for at least
     * one record, so an unparsable response never overwrites the db file; the raw text is then
     * written and reloaded, so the list passed on carries the default and refresh entries. Error
     * paths pass a null list.
     */
    private void issueCallback(String text, boolean err, String errStr) {
        if (null != _listener) {
            if (err) {
                _listener.basemapSourcesRefreshed(null, true, errStr);
            } else {
                // This actually is the text of the file
                // Lets parse that
                // list of source keys and urls
                Vector vec = parseKeyValuePairsFromString(text);
                if (null != vec && vec.size() > 0) {
                    // We have now:
                    //  A new list of basemap sources
                    //  Lets try to write this to file
                    try {
                        String fileUrl = getAvailSourcesDbFileUrl();
                        // Possible that top dir structure is not created
                        // lets do that first
                        prepareAvailSourcesTopDir();
                        // WriteFile to disk
                        FileUtil.writeStringToFile(fileUrl, text);
                        // Now lets prepare available sources again
                        prepareAvailableSources();
                        // Now ready to issue callbacks
                        _listener.basemapSourcesRefreshed(_availSourcesV, false, "");
                    } catch (Exception ex) {
                        _listener.basemapSourcesRefreshed(null, true, "Unable to update available sources db." + ex.toString());
                    }
                } else {
                    _listener.basemapSourcesRefreshed(null, true, "Unable to parse list of available background map sources.");
                }
            }
        }
    }
    
    /**
     * Stops and drops the current fetch, ignoring any exception from it; the listener stays set.
     */
    public void cancel() {
        if (null != _pbsn) {
            try {
                _pbsn.cancel();
            } catch (Exception e) {
            }

            _pbsn = null;
        }
    }
    
    private static final short KEY_INDEX = 0;
    private static final short VALUE_INDEX = 1;
    private static final short URL_INDEX = 2;
    private static final String SOURCEJSONEXTENSION = ".json";
    
    /**
     * Accepts only names ending in .json, the tile JSON files written by saveJsonForBasemapSource;
     * the db file bgsources.db is not matched.
     */
    class SourceJsonFileNameFilter implements FilenameFilter {
        public boolean accept(File dir, String filename) {
            return (filename != null) && filename.endsWith(SOURCEJSONEXTENSION);
        }
    }
}
