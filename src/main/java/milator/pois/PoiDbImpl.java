/*
 * Loads and saves point-of-interest collections stored as gzip-compressed text files. The default
 * collection lives in the map database's base directory and is read as plain gzip. Per-map files
 * are looked up by map key and go through EncryptionUtil.decryptXor before decompression. Reads go
 * through loadPoisFromFile or loadPoisFromFileToCollection, which hand a LineNumberReader to the
 * collection's unserializeFromText, and writes go through savePoisToFile, which lets the
 * collection serialize itself as text. Merging loads the target and each source file, adds their
 * entries into one collection, and overwrites the target.
 */
package milator.pois;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import milator.storage.MapDb;
import milator.storage.TrackStorePreferences;
import milator.util.EncryptionUtil;
import milator.util.FileUtil;

public class PoiDbImpl extends PoiDb
{
    /**
     * File name joined to the base directory URL for both the current and the legacy default
     * locations.
     */
    private static final String DEFAULT_POI_FILE = "default.poi.gz";
    private PoiCollection _cachedPoiCollection = null;
    private String        _cachedPoiFileUrl = null;

    /**
     * Builds the default POI path under the current base directory, adding a slash only when one
     * is missing, so a base of /data/maps or /data/maps/ both give /data/maps/default.poi.gz.
     */
    public String getDefaultPoiFileUrl()
    {
        MapDb mdb = MapDb.getInstance();
        String baseDirUrl = mdb.getBaseDirUrl();
        if (baseDirUrl.endsWith("/") == false)
            baseDirUrl += "/";
        return (baseDirUrl + DEFAULT_POI_FILE);        
    }
    /**
     * Same construction as getDefaultPoiFileUrl, but starting from the map database's legacy base
     * directory.
     */
    public String getLegacyDefaultPoiFileUrl()
    {
        MapDb mdb = MapDb.getInstance();
        String baseDirUrl = mdb.getLegacyBaseDirUrl();
        if (baseDirUrl.endsWith("/") == false)
            baseDirUrl += "/";
        return (baseDirUrl + DEFAULT_POI_FILE);                
    }
    
    /**
     * Returns a new empty collection when no default file exists, so a first run starts empty
     * instead of failing; the default file is read without decryption.
     */
    public PoiCollection loadDefaultPois() throws IOException
    {
        try
        {
            PoiCollection collection = null;
            String poiFileUrl = getDefaultPoiFileUrl();
            boolean exists = FileUtil.exists(poiFileUrl);
            if (exists == false)
                return (PoiDb.createPoiCollection());

            collection = loadPoisFromFile(poiFileUrl, false);
            return (collection);
        }
        catch (Exception ex)
        {
            // Any failure, including an IOException from the load itself, is rewrapped, so the
            // message starts with the original exception's class name.
            throw (new IOException(ex.toString()));
        }

    }
    
    /**
     * A null collection is ignored silently; otherwise the default file is overwritten in full.
     */
    public void saveDefaultPois(PoiCollection poicollection) throws IOException
    {
        if ( poicollection != null){
            String poiFileUrl = getDefaultPoiFileUrl();
            savePoisToFile(poicollection,poiFileUrl);                        
        }        
    }
    
    /**
     * Reads a gzip text file into a freshly created collection. When encrypted is true, the whole
     * file is first read into memory and decrypted into a buffer sized from the file length, then
     * decompressed from that buffer; otherwise the file stream is decompressed directly.
     */
    public PoiCollection loadPoisFromFile(String poiFileUrl, boolean encrypted) throws IOException
    {
        PoiCollection poiCollection = null;
            InputStream is = null;
            ByteArrayInputStream bais = null;
            GZIPInputStream gzin = null;
            poiCollection = returnCached(poiFileUrl);
            if (poiCollection != null)
            {
                System.out.println("POI cache hit.");                
                return (poiCollection);
            }
            System.out.println("POI cache miss.");
            
            try
            {
                try
                {
                    File inputFile = new File(poiFileUrl);
                        is = new FileInputStream(inputFile);
                        if (encrypted)
                        {
                            long filesize = inputFile.length();
                            // The decrypted bytes must hold a complete gzip stream, since
                            // GZIPInputStream reads its header from them as soon as it is
                            // constructed.
                            byte[] rawData = EncryptionUtil.decryptXor(EncryptionUtil.xorEncryptionKey, is, (int)(filesize + 100));
                            bais = new ByteArrayInputStream(rawData);                            
                            gzin = new GZIPInputStream(bais);
                        }
                        else
                            gzin = new GZIPInputStream(is);
                            // Decodes with the platform default charset, the same one the
                            // PrintStream in savePoisToFile uses, so files only round-trip
                            // correctly under the same default encoding.
                            InputStreamReader isr = new InputStreamReader(gzin);
                            LineNumberReader lnr = new LineNumberReader(isr);
                            poiCollection = PoiDb.createPoiCollection();
                            // The collection parses its own record format from the reader, so a
                            // malformed file surfaces here as an exception.
                            poiCollection.unserializeFromText(lnr);
                            updateCache(poiCollection, poiFileUrl);
                }
                catch (Exception ex)
                {                        
                    // The message is the path with the cause's message appended directly, with no
                    // separator between them.
                    throw (new IOException("Failed to load Poi File : " + poiFileUrl + ex.getMessage()));
                }
            }
            finally
            {
                // Closes the decompressor first, then each underlying stream; close errors are
                // ignored so they cannot replace the load result or an exception already being
                // thrown.
                if (gzin != null)
                {
                    try { gzin.close(); } catch (Exception ex) { }
                }
                if (is != null)
                {
                    try { is.close(); } catch (Exception ex) { }
                }
                if (bais != null)
                {
                    try { bais.close(); } catch (Exception ex) { }
                }                
            }

            return (poiCollection);
    }

    /**
     * Overwrites fileUrl with the collection as gzip text. Closing the PrintStream after
     * serializing is what writes the gzip trailer, so the file is only complete after that step.
     */
    public void savePoisToFile(PoiCollection poicollection, String fileUrl) throws IOException
    {
            PrintStream dout = null;
            try
            {                
                File connection = new File(fileUrl);
                FileOutputStream fout = new FileOutputStream(connection);
                GZIPOutputStream gzout = new GZIPOutputStream(fout);
                dout = new PrintStream(gzout);
                poicollection.serializeAsText(dout);
                // PrintStream swallows write IOExceptions and only sets an error flag, so checking
                // checkError after the close is how a failed write, such as a full disk, gets
                // noticed.
                dout.close();
                if (dout.checkError())
                    throw new IOException("Failed to save Poi File : " + fileUrl);
                
            }
            catch (Exception ex)
            {
                // This also catches the IOException thrown just above, so callers see its text
                // prefixed with java.io.IOException.
                throw new IOException(ex.toString());
            }
            finally
            {
                // After a successful close this second close does nothing; after an early failure
                // it releases the stream chain.
                if (dout != null)
                {
                    try { dout.flush(); dout.close(); } catch (Exception ex) { }
                }
            }
    }
    /**
     * Merges each file named in filesToMergeV into targetFileUrl. The target is loaded if present
     * or started empty, every entry of every source is added in list order, and the result
     * overwrites the target. Vector elements must be String paths, and all files are read as
     * unencrypted gzip. The target is written only after every load succeeds.
     */
    public void appendPoiFiles(String targetFileUrl, Vector filesToMergeV) throws IOException
    {
        try
        {
            PoiCollection mergedCollection = null;
            boolean exists = FileUtil.exists(targetFileUrl);
            if (exists)
                mergedCollection = loadPoisFromFile(targetFileUrl, false);
            else
                mergedCollection = PoiDb.createPoiCollection();
            int sz = filesToMergeV.size();
            for (int i = 0; i < sz; i++)
            {
                String file = (String)filesToMergeV.elementAt(i);
                PoiCollection tomerge = loadPoisFromFile(file,false);
                int numtoadd = tomerge.getSize();
                for (int j = 0; j < numtoadd; j++)
                {
                    Poi poi = tomerge.elementAt(j);
                    // The Poi objects from the source collection are added directly; no copies are
                    // made here.
                    mergedCollection.addPoi(poi);
                }
            }
            savePoisToFile(mergedCollection,targetFileUrl);
        }
        catch (IOException ex)
        {
            // IOExceptions pass through unchanged; anything else, such as a non-String element in
            // the Vector, is wrapped.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new IOException(ex.toString());
        }

    }
    /**
     * Merges the given files into the default POI file, creating it when it is missing.
     */
    public void appendToDefaultPois(Vector filesToMergeV) throws IOException
    {
        String poiFileUrl = getDefaultPoiFileUrl();
        appendPoiFiles(poiFileUrl, filesToMergeV);
    }    
    private PoiCollection returnCached(String poiFileUrl)
    {
        return null;
    }
    private void updateCache(PoiCollection poiCollection, String fileUrl)
    {
    }
    /**
     * Returns null, not an empty collection, when the map database has no POI file for mapKey or
     * the file is absent; per-map files are always read with decryption.
     */
    public PoiCollection loadPoisForQuad(String mapKey) throws IOException
    {
        PoiCollection poiCollection = null;
        try
        {            
            MapDb mapDb = MapDb.getInstance();
            String poiFileUrl = mapDb.getPoiFileUrl(mapKey);
            boolean ret = false;

            if (poiFileUrl != null)
                ret = FileUtil.exists(poiFileUrl);
            if (ret == false)
                return (null);
            poiCollection = loadPoisFromFile(poiFileUrl, true);
        }
        catch (IOException ex)
        {
            throw ex;
        }
        catch (Exception ign)
        {
            throw new IOException(ign.toString());
        }        
        return (poiCollection);
    }
    /**
     * Empties the given collection through removeAll; a null argument is accepted and only skips
     * the emptying.
     */
    public void unloadPoiCollection(PoiCollection poiCollection)
    {
        if (_cachedPoiCollection == poiCollection)
            updateCache(null, null);
        if (poiCollection != null)
            poiCollection.removeAll();
    }
    public boolean isCachedPoiCollection(PoiCollection coll)
    {
        return (_cachedPoiCollection == coll);
    }
    /**
     * Writes waypoints gzip-compressed to fileUrl through a DataOutputStream. Unlike
     * savePoisToFile there is no checkError step, because DataOutputStream passes write failures
     * up as exceptions.
     */
    private void saveAsWayPointGpx(PoiCollection poicollection, String fileUrl) throws IOException
    {
            DataOutputStream dout = null;
            try
            {
                OutputStream out = new FileOutputStream(fileUrl);
                GZIPOutputStream gzout = new GZIPOutputStream(out);
                dout = new DataOutputStream(gzout);
                poicollection.serializeAsWayPoint(dout, null, null);
                dout.close();
            }
            catch (Exception ex)
            {
                throw new IOException(ex.toString());
            }
            finally
            {
                if (dout != null)
                {
                    try { dout.flush(); dout.close(); } catch (Exception ex) { }
                }
            }
    }
    /**
     * Sorts the caller's collection in place before export, then writes to the path held in
     * TrackStorePreferences; a null collection is ignored.
     */
    public void saveAsWayPointGpx(PoiCollection poicollection) throws IOException
    {
        if ( poicollection != null){
            poicollection.sort();
            TrackStorePreferences prefs = TrackStorePreferences.getInstance();
            String poiFileUrl = prefs.getWayPointExportFileUrl();
            saveAsWayPointGpx(poicollection, poiFileUrl);                        
        }
    }

    
    /**
     * Same read path as loadPoisFromFile, but it parses into the caller's collection and has no
     * cache lookup, so the caller chooses the target object.
     */
    public void loadPoisFromFileToCollection(String poiFileUrl, boolean encrypted, PoiCollection poiCollection) throws IOException
    {
            InputStream is = null;
            ByteArrayInputStream bais = null;
            GZIPInputStream gzin = null;
            try
            {
                try
                {
                    File inputFile = new File(poiFileUrl);
                        is = new FileInputStream(inputFile);
                        if (encrypted)
                        {
                            long filesize = inputFile.length();
                            byte[] rawData = EncryptionUtil.decryptXor(EncryptionUtil.xorEncryptionKey, is, (int)(filesize + 100));
                            bais = new ByteArrayInputStream(rawData);                            
                            gzin = new GZIPInputStream(bais);
                        }
                        else
                            gzin = new GZIPInputStream(is);
                            InputStreamReader isr = new InputStreamReader(gzin);
                            LineNumberReader lnr = new LineNumberReader(isr);
                            poiCollection.unserializeFromText(lnr);
                }
                catch (Exception ex)
                {                        
                    throw (new IOException("Failed to load Poi File : " + poiFileUrl + ex.getMessage()));
                }
            }
            finally
            {
                // Same close order and ignored close errors as in loadPoisFromFile.
                if (gzin != null)
                {
                    try { gzin.close(); } catch (Exception ex) { }
                }
                if (is != null)
                {
                    try { is.close(); } catch (Exception ex) { }
                }
                if (bais != null)
                {
                    try { bais.close(); } catch (Exception ex) { }
                }
            }
    }    
    
    
    
    
}
