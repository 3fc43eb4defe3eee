/*
 * Reads coordinate files with the .track extension from a map's directory and saves each one into
 * the track store as a new track, producing test data. run times saveTestTrails2, then passes the
 * error flag and the error text, followed by the elapsed milliseconds, to the listener. Each file
 * goes to the store in chunks of ten points, so the store receives several partial saves before a
 * final one.
 */
package milator.storage;

import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.LineNumberReader;

import milator.tracker.GpsPosition;
import milator.tracker.Track;

public class TestTrackGenerator implements  Runnable {

    public interface TestTrackGeneratorListener {
        public void allTestTracksGenerated(boolean succ, String err) ;
    }

    /**
     * Used with File.list so that only names ending in TEST_TRACK_EXTENSION are kept.
     */
    class TestTrackFileNameFilter implements FilenameFilter {

        public boolean accept(File dir, String filename)
        {
            return ( filename != null && filename.endsWith(TEST_TRACK_EXTENSION));
        }
    }

    private static float  CONST_ALITUDE_FOR_TEST = 1024.0f ;

    private String TEST_TRACK_EXTENSION = ".track" ;
    private String _mapKey ;
    private String _viewName ;
    private TestTrackGeneratorListener _listener ;
    private  TestTrackFileNameFilter _testNameFilter ;
    private  boolean _err ;
    private  String _errStr ;

    public TestTrackGenerator(String mapKey, String viewName,
        TestTrackGeneratorListener  listener)
    {
        _mapKey=mapKey;
        _viewName = viewName ;
        _listener = listener ;
        _testNameFilter = new TestTrackFileNameFilter();
        _err = false ;
        _errStr = "" ;
    }


    public void saveTestTrails2(String mapKey, String viewName)
    {
        Track emptyTrack = new Track() ;
        TrackStore store = TrackStore.getInstance() ;
        // The file path below is built by plain string concatenation, so the files resolve inside
        // this directory only when the returned URL ends with a separator.
        String gisDirUrl = MapDb.getInstance().getMapDirUrl(mapKey, null, false) ;
        // File.list returns null when the directory does not exist or cannot be read. Reading its
        // length inside the try then turns that into an error result.
        String[]  testTracks = getTestTrackNames(gisDirUrl) ;
        try {
            int numTrails = testTracks.length ;
            int maxTracks = numTrails ; // For debugging smaller numbers
            for (int i = 0 ; i < numTrails&& i < maxTracks; i++) {
                String traceFileName = testTracks[i] ;
                String path = gisDirUrl + traceFileName ;
                File file = new File(path) ;
                LineNumberReader reader = new LineNumberReader(new FileReader(file)) ;
                String str = null ;
                int lineno = 0 ;
                Track trk = null ;
                // A store entry is started for each file before any point is read. A file with no
                // points therefore still produces a named entry, which is closed with the empty
                // track.
                TrackStore.TrackEntry trackEntry = store.startTrack(mapKey, viewName) ;
                String myTrackName = " ___" + traceFileName ;
                trackEntry.setName(myTrackName);
                int pointsread = 0 ;
                // For test purposes, divide up into many small files
                int numPointsInOneFile = 10 ;
                try {
                    // Each point takes two lines, latitude then longitude. A non-numeric or
                    // missing line makes parseFloat throw, which leaves this file and, through the
                    // outer catch, skips every remaining file too.
                    while((str = reader.readLine()) != null) {
                        lineno++ ;
                        float  latitude = Float.parseFloat(str) ;
                        str = reader.readLine() ;
                        lineno ++ ;
                        float longitude = Float.parseFloat(str) ;
                        pointsread++ ;
                        if (trk == null) {
                            trk = new Track() ;
                        }
                        // The fourth argument cycles 1 to 9 and then 0 as points are counted; the
                        // other values are the same for every generated point.
                        trk.addPosition(new GpsPosition(latitude, longitude, 20.0f, pointsread%numPointsInOneFile,
                            Float.NaN, CONST_ALITUDE_FOR_TEST));
                         // Save a partial track every numPointsInOneFile points
                        if ((pointsread % numPointsInOneFile) == 0) {
                            // Partial saves pass false, and only the final save passes true. For
                            // example, 25 points are saved at 10 and 20 with false, then the
                            // remaining 5 with true.
                            store.saveTrackNew(trk, mapKey, trackEntry, false, -1) ;
                            System.out.println("Saving track in the middle") ;
                            trk = null ;
                        }
                    }
                } catch (EOFException ex) {}
                if (trk != null) {
                    System.out.println("Saving track at the end") ;
                    store.saveTrackNew(trk, mapKey, trackEntry, true, -1) ;
                } else {
                    store.saveTrackNew(emptyTrack, mapKey, trackEntry, true, -1) ;
                }
            }
        } catch (Exception ex) {
            // An exception sets _err, so the listener sees the failure as well as the message
            // text.
            _err = true ;
            _errStr = ex.toString() ;
        }
    }

    String[] getTestTrackNames(String dirUrl)
    {
        File file = new File(dirUrl) ;
        // Names come back in File.list order, which follows no guaranteed sequence.
        String[] binList = file.list(this._testNameFilter) ;
        return binList ;
    }

    public void run()
    {
        long startTime = System.currentTimeMillis() ;
        saveTestTrails2(_mapKey, _viewName) ;
        long endTime = System.currentTimeMillis() ;
        long  timeTaken = endTime - startTime ;
        // The message always carries the timing, preceded by the exception text when
        // saveTestTrails2 failed.
        if (_listener != null) {
            String mesg = _errStr +  " Time taken=" + timeTaken ;
            _listener.allTestTracksGenerated(_err, mesg) ;
        }
    }
}
