/*
 * Keeps imported routes and waypoint collections under an import directory below the map
 * database's base directory. Routes get one directory each in a route subdirectory, and waypoint
 * collections get one file each in a waypoint subdirectory. Two in-memory vectors of (directory or
 * file name, display name) pairs mirror two text index files, and every add, rename or remove
 * rewrites the whole matching file. Construction creates the directories and loads both indices. A
 * track is started, filled, then committed into the route index, and a waypoint collection is
 * started and then committed into the waypoint index.
 */
package milator.routeimport;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.storage.MapDb;
import milator.storage.TrackEmptyException;
import milator.storage.TrackStore;
import milator.tracker.EditableRoute;
import milator.tracker.Track;
import milator.util.FileUtil;
import milator.util.IntVector;
import milator.util.Pair;
import milator.util.StringUtil;

public class RouteDbImpl extends RouteDb {

	/**
	 * Suffix added to every generated waypoint collection file name in the waypoint directory.
	 */
	private static final String  WAYPT_FILE_EXTENSION = ".poi.gz";
    
    /**
     * Subdirectory of the import directory that holds one directory per route.
     */
    private static final String s_routedir = "routedb";
    /**
     * Directory created directly below the map database base directory; every other path built
     * here lies inside it.
     */
    private static final String s_topimportdir = "importdb";
    /**
     * Subdirectory of the import directory that holds one file per waypoint collection.
     */
    private static final String s_wayptdir = "wayptdb";
    
    /**
     * Suffix given to every generated track directory name.
     */
    private static String TRACK_DIR_EXTENSION = ".tdir";
    /**
     * Position, within one index record, of the line holding the directory or file name;
     * readIndexFile uses that line as the pair's key.
     */
    private static int DIR_INDEX = 0;
    /**
     * Position, within one index record, of the line holding the display name; readIndexFile uses
     * it as the pair's value and skips lines at any other position.
     */
    private static int NAME_INDEX = 1;

    /**
     * Marker file name that is appended directly to a waypoint collection's URL; the marker's
     * existence means the collection was exported.
     */
    private static String TRACK_EXPORT_DONE = "exp.done";
    
    /**
     * Route index file, kept in the top import directory.
     */
    String s_routesIndex = "myroutes.txt";
    String s_wayptsIndex = "mywaypts.txt";
    
    private String s_tmpUnarchiveDir = "tmpua";

    @Override
    public String getTopImportDirUrl(){
    	MapDb mapDb = MapDb.getInstance();
    	String topdir = mapDb.getBaseDirUrl();
    	if( !topdir.endsWith( "/" ) ){
    		topdir += "/";
    	}

        String retVal = topdir + s_topimportdir + "/";
    	return retVal;
    }

    @Override
    public String getLegacyTopImportDirUrl(){
    	MapDb mapDb = MapDb.getInstance();
    	String topdir = mapDb.getLegacyBaseDirUrl();
    	if( !topdir.endsWith( "/" ) ){
    		topdir += "/";
    	}

        String retVal = topdir + s_topimportdir + "/";
    	return retVal;
    }
    
    /**
     * Gives "<import dir>/routedb/"; the result always ends with a slash, and getTrackDirUrl
     * relies on that.
     */
    private String getRouteDbDirUrl(){
    	String topdir = getTopImportDirUrl();
    	if( !topdir.endsWith( "/" ) ){
    		topdir += "/";
    	}

        String retVal = topdir + s_routedir + "/";
    	return retVal;
    }
    
    private String getWayPtDbDirUrl(){
    	String topdir = getTopImportDirUrl();
    	if( !topdir.endsWith( "/" ) ){
    		topdir += "/";
    	}

        String retVal = topdir + s_wayptdir + "/";
    	return retVal;
    }
    
    
    /**
     * Creates the top, route and waypoint directories in that order, and each step runs only if
     * the one before succeeded. The indices are loaded, and true is returned, only when all three
     * directories exist; otherwise both index vectors stay null. Calling it again does not reload
     * indices that are already loaded.
     */
    public boolean prepareDb() {
    	boolean prepared = false;
    	
    	String dirUrl = getTopImportDirUrl();
    	boolean succ = FileUtil.createDir( dirUrl );
    	
    	if( succ ){
    		succ = FileUtil.createDir( getRouteDbDirUrl() );
    		if( succ  ){
    			if( FileUtil.createDir( getWayPtDbDirUrl() ) ){
    				readRouteIndex();
    				readWayptIndex();
    				prepared = true;
    			}
    		}
    	}

    	
    	
    	return prepared;
	}

    
    /**
     * The result of prepareDb is discarded, so a failed setup shows only as null index vectors.
     */
    public RouteDbImpl(){
    	prepareDb();
    }
    
    //falls back to a timestamp name when the safe name is empty or already taken
    private String getNextTempTrackDirName( String viewName ){
        String s = FileUtil.makeFilesystemSafe( viewName );

    	String dirName;
    	// For a safe name "abc", the directory is "abc.tdir"; if that already exists, a "<current
    	// millis>.tdir" name is used instead, and that name is not checked for existence.
    	if( s != null && ! s.equals( "" ) ){
    		dirName = s + TRACK_DIR_EXTENSION;
    		String dirUrl = getTrackDirUrl( dirName );
    		if( FileUtil.exists( dirUrl ) ){
    			dirName = System.currentTimeMillis() + TRACK_DIR_EXTENSION;
    		}
    	}else{
    		dirName = System.currentTimeMillis() + TRACK_DIR_EXTENSION;
    	}
    	
    	return dirName;
    }
    
    /**
     * Unlike the directory URL helpers, this adds no trailing slash after the track directory
     * name.
     */
    private String getTrackDirUrl( String dirName ){
    	
    	String topdir = getRouteDbDirUrl();
    	if( !topdir.endsWith( "/" ) ){
    		topdir += "/";
    	}

        String retVal = topdir + dirName;
    	return retVal;
    }
    

    @Override
    public TrackStore.TrackEntry startTempTrack( String name, boolean isroute ) throws RouteDbException {
    	try{
    		String dirName = getNextTempTrackDirName( name );
            String dirUrl = getTrackDirUrl( dirName );
            
            TrackStore tstore = TrackStore.getInstance();
            // deleteTrack runs before createDir, so any files and any route index entry left under
            // the same directory name are cleared first, and its failures are ignored.
            TrackStore.TrackEntry trackEntry = tstore.createTrackEntry( dirUrl, name == null || name.equals( "" ) ? dirName : name, true );
            try{
                //clean up any files left around before recreating the dir.
                deleteTrack( trackEntry );
            }catch(Exception ignore){}
            // A failed createDir throws a RouteDbException that the outer catch wraps again, so
            // the caller's message is that exception's toString.
            boolean succ = FileUtil.createDir( dirUrl );
            if( !succ ){
                throw new RouteDbException( "Error creating temp route directory.");
            }
            
            return trackEntry;
        }catch( Exception ex ){
            throw new RouteDbException( ex.toString() );
        }
    
    }

    @Override
    public void saveTempTrack( TrackStore.TrackEntry trackEntry, Track trackSegment ) throws RouteDbException {
        try{
            
            TrackStore store = TrackStore.getInstance();

            store.saveTrackNew (   trackSegment,
                                    "",
                                    trackEntry,
                                    false,
                                    17 ); 
            return;

        }catch( Exception ex ){
            throw new RouteDbException( ex.toString() );
        }
    }
    
    /**
     * Uses the entry's file name, which is its directory name, as key and its display name as
     * value. It replaces or appends the pair and then rewrites the whole route index file.
     */
    private void commitTrackEntry( TrackStore.TrackEntry trackEntry ) throws RouteDbException {
        String dirName = trackEntry.getFileName();
        String viewName = trackEntry.getName();
        
        
        addToIndex( _routeIndexV, dirName, viewName );
        String fileUrl = getRouteIndexUrl();
        writeIndexFile( fileUrl, _routeIndexV );
    }

    @Override
    public void commitTempTrack(TrackStore.TrackEntry trackEntry, IntVector poiIndicesInLatLon, PoiCollection onRoutePois, PoiCollection alongRoutePois) throws RouteDbException {
        try{
        
            trackEntry.saveOnRoutePOIs( poiIndicesInLatLon, onRoutePois );
            
            if( alongRoutePois != null ){
                trackEntry.saveAlongRoutePOIs( alongRoutePois );
            }
            
            commitTrackEntry( trackEntry );
            return;
            
        }catch( Exception ex ){
            throw new RouteDbException( ex.toString() );
        }
    }

    
    /**
     * Reads a header line whose comma-separated word count sets the lines per record, then reads
     * records until a key or name line is missing. For example, header "dir,name" followed by
     * "a.tdir" and "Trip" yields the pair ("a.tdir","Trip"). A record missing its name line at end
     * of file is dropped. A missing file or any other Exception stops reading silently, keeping
     * the pairs already added.
     */
    private void readIndexFile( final String fileUrl, final Vector resultsV ){
        FileInputStream din = null;
        try{
            
                
            File file = new File( fileUrl );
            din = new FileInputStream( file );
            InputStreamReader ireader = new InputStreamReader( din );
            LineNumberReader reader = new LineNumberReader( ireader );
            
            //header line ("dir,name") gives the number of lines per record
            String[] words = StringUtil.split( reader.readLine(), "," );
            // With a header of "dir,name,extra", each record takes three lines and the third is
            // read and discarded.
            int numLinesPerRecord = words.length;
            // The loop has no normal exit; it ends only through an exception, so the catch blocks
            // below are the only place the stream is closed.
            while( true ){
                String key = "", value = "";
                
                for( int i = 0; i < numLinesPerRecord ; i++ ){
                    if( i == DIR_INDEX ){
                        key = reader.readLine();
                        if( key == null )
                            throw new EOFException( "EOF file reached." );
                    }else if( i == NAME_INDEX ){
                        value = reader.readLine();
                        if( value == null )
                            throw new EOFException( "EOF file reached." );
                    }else{
                        reader.readLine();
                    }
                }
                Pair pair = new Pair( key, value );
                resultsV.addElement( pair );
            }
            
        }catch( EOFException ignore ){

            if(din != null){
                try{
                    din.close();
                }catch(IOException exIoe) {
                }
            }
        }catch( Exception ex ){
            if(din != null){
                try{
                    din.close();
                }catch(IOException exIoe) {
                }
            }
        }catch( Throwable t ){
            if(din != null)
                try{
                    din.close();
                }catch(IOException exIoe) {
                }
            throw t;
        }
    }

    /**
     * Truncates the file and writes the header "dir,name" followed by two lines per pair, which
     * matches the two lines per record that readIndexFile expects back. Keys and names must
     * contain no line breaks, or the records read back will be out of step. Any failure becomes a
     * RouteDbException, and both streams are closed in the finally block.
     */
    private void writeIndexFile( final String fileUrl, final Vector vecV ) throws RouteDbException {
        //write all entries
        FileOutputStream stream = null;
        PrintStream printer = null;
        try{
            try{
                stream = new FileOutputStream( fileUrl );
                printer = new PrintStream( stream );

                //header line
                printer.println( "dir,name" );
                
                Enumeration  iter = vecV.elements();
                
                while( iter.hasMoreElements() ){
                    
                    Pair pair = (Pair)iter.nextElement();
                    String key = (String) pair.first;
                    String value = (String) pair.second;
                    printer.println( key );
                    printer.println( value );
                }

            }catch( Exception ex ){
                throw new RouteDbException( ex.toString() );
            }
        }finally{
            if( printer != null ){
                try{
                    printer.close();
                }catch( Exception ignore ){}
            }
            if( stream != null ){
                try{
                    stream.close();
                }catch( Exception ignore ){}
            }
        }
        
        
    }
        
    /**
     * Pairs of (track directory name, display name) loaded from the route index file, or null
     * until loaded. addToIndex and changeNameInIndex change these Pair objects in place.
     */
    private Vector _routeIndexV = null;
    
    String getRouteIndexUrl(){
    	String topdir = getTopImportDirUrl();
    	if( !topdir.endsWith( "/" ) ){
    		topdir += "/";
    	}

        String retVal = topdir + s_routesIndex;
    	return retVal;
    }
    
    /**
     * Loads only while the vector is null; rereadIndices sets it to null first to force a reload
     * from disk.
     */
    private void readRouteIndex(){
        if( _routeIndexV == null ){
            _routeIndexV = new Vector();
            String fileUrl = getRouteIndexUrl();
            readIndexFile( fileUrl, _routeIndexV );
        }
    }

    /**
     * Pairs of (waypoint file name, display name) loaded from the waypoint index file, or null
     * until loaded.
     */
    private Vector _wayptIndexV = null;
    
    String getWayptIndexUrl(){
    	String topdir = getTopImportDirUrl();
    	if( !topdir.endsWith( "/" ) ){
    		topdir += "/";
    	}

        String retVal = topdir + s_wayptsIndex;
    	return retVal;
    }

    private void readWayptIndex(){
        if( _wayptIndexV == null ){
            _wayptIndexV = new Vector();
            String fileUrl = getWayptIndexUrl();
            readIndexFile( fileUrl, _wayptIndexV );
        }
    }

    @Override
    public boolean canImportFromLegacyWithoutDataLoss(){
    	boolean retval = false;
    	String fileUrl = getRouteIndexUrl();
    	if(    ! FileUtil.exists( fileUrl ) 
    		&& ! FileUtil.exists( getWayptIndexUrl() ) ){
    		retval = true;
    	}
    	return retval;
    }
    
    @Override
    public void rereadIndices() {
        
        _routeIndexV = null;
        readRouteIndex();
        
        _wayptIndexV = null;
        readWayptIndex();
        
        
    }

    /**
     * Changes the first pair whose key matches and returns true only if its name really differed.
     * For example, ("a.tdir","Old") renamed to "New" gives true, while renaming it to "Old" gives
     * false. A missing key or a null vector also gives false, so callers skip rewriting the file.
     */
    private boolean changeNameInIndex( Vector vecV, String dirName, String viewName ){
        boolean changed = false;
        
        if( vecV != null ) {

            Enumeration iter = vecV.elements();
            while( iter.hasMoreElements() ){
                Pair pair = (Pair)iter.nextElement();
                String key = (String) pair.first;
                if( key.equals( dirName ) ){
                    String currentName = (String) pair.second;
                    if( !currentName.equals( viewName ) ){
                        pair.first = dirName;
                        pair.second = viewName;
                        
                        changed = true;
                    }
                    break;
                }
            }
        
        }

        return changed;
    }

    /**
     * Updates the first pair with the same key in place, or appends a new pair when none matches.
     * This keeps keys unique as long as pairs are only added through this method. A null vector is
     * left unchanged.
     */
    private void addToIndex( Vector vecV, String dirName, String viewName ){
    
        if( vecV != null ) {

            Enumeration iter = vecV.elements();
            boolean createNew = true;
            while( iter.hasMoreElements() ){
                Pair pair = (Pair)iter.nextElement();
                String key = (String) pair.first;
                if( key.equals( dirName ) ){
                    createNew = false;
                    pair.first = dirName;
                    pair.second = viewName;
                    break;
                }
            }
            if( createNew ){
                Pair pair = new Pair( dirName, viewName );
                vecV.addElement( pair );
            }

        
        }


    }
    
    /**
     * Matches by key alone, ignoring viewName, and removes only the first match. Its position is
     * counted while iterating and then used in removeElementAt. Returns whether a pair was
     * removed.
     */
    private boolean removeFromIndex( Vector vecV, String dirName, String viewName ){
        
        boolean retval = false;
        
        if( vecV != null ) {
            
            Enumeration iter = vecV.elements();
            int index = 0;
            boolean found = false;
            while( iter.hasMoreElements() ){
                Pair pair = (Pair)iter.nextElement();
                String key = (String) pair.first;
                if( key.equals( dirName ) ){
                    found = true;
                    break;
                }
                index++;
            }

            retval = found;
            
            if( found ){
                vecV.removeElementAt( index );
            }
        }
            
        return retval;

    }
    
    /**
     * Touches only the route index vector; the caller must write the file.
     */
    boolean removeTrackFromIndex( TrackStore.TrackEntry trackEntry ){
        boolean retVal;

        String dirName = trackEntry.getFileName();
        String viewName = trackEntry.getName();

        
        retVal =  removeFromIndex( _routeIndexV, dirName, viewName );
        return retVal;
        
    }
    
    @Override
    public void deleteTrack(TrackStore.TrackEntry trackEntry) throws RouteDbException {
        try{
           trackEntry.deleteTrack();  
        }catch( Exception ignore ){}

        //modify the index
        try{
            boolean removed = removeTrackFromIndex( trackEntry );
            
            if( removed ){
                //now write the file
                String fileUrl = getRouteIndexUrl();
                writeIndexFile( fileUrl, _routeIndexV );
            }
        }catch( Exception ignore ){}
        
    }
    
    /**
     * Follows the same rule as getNextTempTrackDirName, but with the waypoint file suffix and
     * existence checked in the waypoint directory.
     */
    private String getNextWayPointFileName( String viewName ){
    	
        String s = FileUtil.makeFilesystemSafe( viewName );

    	String fileName;
    	if( s != null && ! s.equals( "" ) ){
    		fileName = s + WAYPT_FILE_EXTENSION;
    		String fileUrl = getWayPointFileUrl( fileName );
    		if( FileUtil.exists( fileUrl ) ){
    			fileName = System.currentTimeMillis() + WAYPT_FILE_EXTENSION;
    		}
    	}else{
    		fileName = System.currentTimeMillis() + WAYPT_FILE_EXTENSION;
    	}
    	
    	return fileName;
    }
    
    private String getWayPointFileUrl( String fileName ){
    	
    	String topdir = getWayPtDbDirUrl();
    	if( !topdir.endsWith( "/" ) ){
    		topdir += "/";
    	}

        String retVal = topdir + fileName;
    	return retVal;
    }
    
    @Override
    public WayptCollectionEntry startTempWayPointCollection( final String value ) throws RouteDb.RouteDbException {
    	String fileName = getNextWayPointFileName( value );
    	String name = value;
    	if( name == null || name.equals( "" ) ){
    		name = fileName;
    	}
    	String fileUrl = getWayPointFileUrl( fileName );
    	WayptCollectionEntry entry = new FileWayptCollectionEntry( name, fileUrl ); 
    	return entry;
    }

    @Override
    public void commitWayPointCollection(WayptCollectionEntry entry, PoiCollection poiCollection) throws RouteDbException {
		//delete any temp wayptentry 
		try{
			deleteWayPointCollection( entry );
		}catch( Exception ignore ){}

		try{
	    	String fileUrl = entry.getURL();
	    	
	    	
	    	PoiDb poiDb = PoiDb.getInstance();
	    	poiDb.savePoisToFile( poiCollection, fileUrl );

	    	//change the index
	    	{
	    		String fileName = entry.getKey();
	    		String name = entry.getName();
	    		String key = fileName;
	    		String value = name;
	            addToIndex( _wayptIndexV, key, value );
	            //now write the file
	            String indexFileUrl = getWayptIndexUrl();
	            writeIndexFile( indexFileUrl, _wayptIndexV );
	    	}
    	}catch( Exception ex ){
    		throw new RouteDbException( ex.toString() );
    	}
    }
    

    @Override
    public void deleteWayPointCollection(WayptCollectionEntry entry) throws RouteDbException {
    	
		//delete any temp wayptentry 
		try{
			String fileUrl = entry.getURL();
			entry.setTrackExported( false );
			FileUtil.deleteFolder( fileUrl );
		}catch( Exception ignore ){}

		//modify the index
		try{
			String key = entry.getKey();
			String value = entry.getName();
			
			boolean removed = removeFromIndex( _wayptIndexV, key, value );
	    	
	    	if( removed ){
	    		//now write the file
	    		String fileUrl = getWayptIndexUrl();
	    		writeIndexFile( fileUrl, _wayptIndexV );
	    	}    			
		}catch( Exception ignore ){}
    }


    @Override
    public Enumeration importedTrackKeys() {

        return _routeIndexV != null? _routeIndexV.elements() : null;

    }

    @Override
    public TrackStore.TrackEntry getTrackEntry(String key, String value) {
       String dirName = key;
       String viewName = value;
       String dirUrl = getTrackDirUrl(dirName );
       TrackStore.TrackEntry trackEntry = TrackStore.getInstance().createTrackEntry( dirUrl, viewName, true );
       return trackEntry;
        
    }

    @Override
    public Enumeration importedWayPointCollectionKeys() {
        return _wayptIndexV != null? _wayptIndexV.elements() : null;
    }

    @Override
    public WayptCollectionEntry getWayptCollectionEntry(String key, String value) {
    	
        String viewName = value;
        String fileUrl ;
        
        if( key == "__default_waypt__" ){
        	PoiDb poiDb = PoiDb.getInstance();
            fileUrl = poiDb.getDefaultPoiFileUrl();
        }else{
	        String fileName = key;
	        fileUrl = getWayPointFileUrl( fileName );
        }
        WayptCollectionEntry entry = new FileWayptCollectionEntry( viewName, fileUrl );
        return entry;
    }

    @Override
    public WayptCollectionEntry makeWayptCollectionEntry( String fileurl, String name ){
    	return new FileWayptCollectionEntry( name, fileurl );
    }
    
    /**
     * @param nameWithoutPath, file name without a path
     * @return url of the file in the top import dir
     */
    @Override
    public String getTempUrlForNetworkImport( String nameWithoutPath ){
    	
    	String topdir = getTopImportDirUrl();
    	if( !topdir.endsWith( "/" ) ){
    		topdir += "/";
    	}

        // No uniqueness check is made, so the same name always gives the same URL.
        String retVal = topdir + nameWithoutPath;
    	return retVal;
    }
    
    
    @Override
    public void renameTrack( TrackStore.TrackEntry entryToRename, String newName ) throws RouteDbException {
        String key = entryToRename.getFileName();
        boolean nameChanged = changeNameInIndex( _routeIndexV, key, newName );
        if( nameChanged ){
            //now write the file
            String fileUrl = getRouteIndexUrl();
            writeIndexFile( fileUrl, _routeIndexV );
        }
    }

    
    @Override
    public void renameWayptCollection( WayptCollectionEntry entryToRename, String newName ) throws RouteDbException {

        String key = entryToRename.getKey();
        boolean nameChanged = changeNameInIndex( _wayptIndexV, key, newName );
        if( nameChanged ){
            //now write the file
            String fileUrl = getWayptIndexUrl();
            writeIndexFile( fileUrl, _wayptIndexV );
        }
    }

    @Override
    public String getTempDirUrlForUnarchive(){

    	String topdir = getTopImportDirUrl();
    	if( !topdir.endsWith( "/" ) ){
    		topdir += "/";
    	}

        String retVal = topdir + s_tmpUnarchiveDir  + "/";
    	return retVal;
    }

    /**
     * 
     * @param editedRoute, the route being edited
     * @param name, name to be given to the saved route
     * @return the track entry of the saved route
     * @throws IOException 
     */
    @Override
    public TrackStore.TrackEntry saveEditedRoute( EditableRoute editedRoute, String name ) throws RouteDbException, IOException {
        // Runs the same start and commit steps as an import, but serializes the edited route into
        // the new directory instead of calling saveTempTrack. RouteDbException and IOException
        // pass through unchanged, and other exceptions are wrapped.
        try{
            TrackStore.TrackEntry newTrackEntry = startTempTrack( name, true );
            newTrackEntry.serialize( editedRoute );
            commitTrackEntry( newTrackEntry );
            return newTrackEntry;
        }catch( RouteDbException ex ){
            throw ex;
        }catch( IOException ex ){
            throw ex;
        }catch( Exception ex ){
            throw new RouteDbException( ex.toString() );
        }
    }
    
    /**
     * A waypoint collection identified by a display name and a file URL. Its key is derived from
     * the URL, so it matches the index key written by commitWayPointCollection.
     */
    public class FileWayptCollectionEntry implements WayptCollectionEntry {

    	String 	_name;
    	String  _url;
    	
    	public FileWayptCollectionEntry( final String name, final String url ){
    		_name = name;
    		_url = url;
    	}

        @Override
        public String getName() {
            return _name;
        }

        @Override
        public String getURL() {
            return _url;
        }

        public String getFileName(){
        	return FileUtil.getFileNameFromUrl( _url );
        }

        @Override
        public String getKey(){
        	return getFileName();
        }
        
        @Override
        public boolean isDefaultCollectionEntry() {
            PoiDb poiDb = PoiDb.getInstance();
            String defaultPoiFileUrl = poiDb.getDefaultPoiFileUrl();
            return _url.equals( defaultPoiFileUrl );
        }
        
        @Override
        public void serializeGpx(OutputStream out, Object _cancelObject ) throws IOException, TrackEmptyException {
            try{

                String poiFileUrl = getURL();
                PoiCollection poiCollection = null;
                if( FileUtil.exists( poiFileUrl ) ){
                    poiCollection = PoiDb.getInstance().loadPoisFromFile( poiFileUrl, false );
                }
                if( poiCollection == null || poiCollection.getSize() == 0 ){
                    TrackEmptyException e = new TrackEmptyException( "WayptCollectionEntry has no points" );
                    throw e;
                }
                String name = getName();
                
                String uuid = getKey();
                poiCollection.serializeAsWayPoint( out, name, uuid );
                
            }catch( TrackEmptyException tempty){
                throw tempty;
            }catch( Exception ex ){
                throw new IOException( ex.toString() );
            }
        }
        
        /**
         * Appends the marker name with no separator, so ".../x.poi.gz" gives
         * ".../x.poi.gzexp.done", a separate file beside the collection.
         */
        private String getTrackExportDoneFileUrl(){
            String trackDirUrl = getURL();
            String retVal = trackDirUrl + TRACK_EXPORT_DONE;
            return retVal;
        }
        
        @Override
        public boolean getTrackExported() {
            
            String expFileUrl = getTrackExportDoneFileUrl();
            boolean fileExists = FileUtil.exists( expFileUrl );
            return fileExists;
        }
        
        @Override
        public void setTrackExported( boolean exported ){
            
            String expFileUrl = getTrackExportDoneFileUrl();
            if( exported ){
                try{
                    FileUtil.deleteIOneFile( expFileUrl );
                }catch( Exception ignore ){}
                try{
                    FileUtil.writeStringToFile( expFileUrl, "exported" );
                }catch( Exception ignore ){}
            }else{
                try{
                    FileUtil.deleteIOneFile( expFileUrl );
                }catch( Exception ignore ){}
            }
        }

    }

	
}
