/*
 * Builds a tree of countries, states and resorts from a text file of marker lines, and is meant to
 * run on its own thread and report through a ResortFilesLoadListener. run parses the whole file
 * through populateFromDisk and then, unless cancel was called in the meantime, gives the listener
 * either the filled tree or a failure flag with the error text. The tree field is replaced at the
 * start of each parse. The most recent country and state nodes serve as parents for the state and
 * resort records that follow them.
 */
package milator.storage;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.Pair;
import milator.util.Tree;

public  class ResortFilesLoadWorker implements  Runnable, Cancellable
{
    private String _fileName ;
    private ResortFilesLoadListener _listener;
    private Tree _resortTree ;
    private String _errorMessage ;
    private boolean _cancelled ;

    /**
     * Marker lines. The line after a country or state marker holds its name, and the two lines
     * after a resort marker hold its map key and then its view name.
     */
    private final static String COUNTRY_START = "__L1";
    private final static String STATE_START = "__L2";
    private final static String SKI_START = "__L3";

    private static String COUNTRY_TAG =  "country";
    private static String STATE_TAG = "state";
    private static String SKI_TAG = "ski";
    private static String NAME_ATTR = "name";
    private static String KEY_ATTR =  "key";
    
    public ResortFilesLoadWorker(String fileName, ResortFilesLoadListener listener)
    {
        _fileName = fileName ;
        _listener = listener ;
        _resortTree = null ;
        _errorMessage = "" ;
        _cancelled = false ;
    }

    /**
     * Only suppresses the listener callback in run; a parse already under way still reads to the
     * end of the file.
     */
    public void cancel()
    {
        _cancelled = true ;
    }

    private boolean getCancelled()
    {
        return _cancelled ;
    }

    public  void  run()
    {
        boolean succ = populateFromDisk(_fileName);
        if (succ) {
            if (!getCancelled() && _listener != null)
                _listener.resortFileLoaded(true, _resortTree, "") ;
        } else {
            if (!getCancelled() && _listener != null)
                _listener.resortFileLoaded(false, null, _errorMessage) ;
        }
    }

    public boolean populateFromDisk(String resortFileUrl) {
        return populateLineBasedDataFromDisk(resortFileUrl) ;
    }

    /*
     * This is the version of parsing which assumes the data to be line based data:
     * a marker line followed by the value lines for a country, state or ski resort.
     */
    public boolean populateLineBasedDataFromDisk(String resortFileUrl) {
        InputStream inputStream = null ;
        boolean result = false ;
        long starttime = System.currentTimeMillis() ;
        // A missing file returns false before any tree is made, so run reports failure and
        // _resortTree stays as it was.
        if (!FileUtil.exists(resortFileUrl)) {
            return false ;
        }
        
        try {
            _resortTree = Tree.makeNewTree() ;
            // rootTreeNode and stateTreeNode track the latest country and state. A state marker
            // before any country, or a resort marker before any state, calls addChild on null, and
            // the resulting exception makes the parse return false.
            Tree.TreeNode rootTreeNode = null ;
            Tree.TreeNode stateTreeNode= null  ;
            File   file = new File(resortFileUrl);
            FileInputStream   fileStream = new FileInputStream(file);
            inputStream = fileStream ;
            InputStreamReader ireader = new InputStreamReader(fileStream);
            LineNumberReader reader = new LineNumberReader(ireader);
            // Example: the lines __L1, A, __L2, B, __L3, k, v give root A with child B, and B gets
            // a child holding the pair (k, v). Any line that is not one of the three markers is
            // skipped.
            while(true ) {
                String line = reader.readLine() ;
                if (line == null)
                    break ;
                if (line.equals(COUNTRY_START)) {
                    String countryName = reader.readLine() ;
                    rootTreeNode = _resortTree.makeTreeNode(false) ;
                    rootTreeNode.setData(countryName);
                    _resortTree.addRoot(rootTreeNode);
                    continue ;
                }
                if (line.equals(STATE_START)) {
                    String stateName = reader.readLine() ;
                    stateTreeNode= _resortTree.makeTreeNode(false) ;
                    stateTreeNode.setData(stateName);
                    rootTreeNode.addChild(stateTreeNode);
                    continue ;
                }
                if (line.equals(SKI_START)) {
                    String mapKey = reader.readLine() ;
                    String viewName = reader.readLine() ;
                    Pair pair = new Pair(mapKey, viewName);
                    // Only resort nodes are created with the true flag; country and state nodes
                    // use false.
                    Tree.TreeNode resortTreeNode = _resortTree.makeTreeNode(true) ;
                    resortTreeNode.setData(pair);
                    stateTreeNode.addChild(resortTreeNode);
                    continue ;
                }
            }
            long endtime = System.currentTimeMillis() ;
            result = true ;
            System.out.println("Time taken = " + (endtime - starttime)) ;
        } catch (EOFException eof) {
            long endtime = System.currentTimeMillis() ;
            result = true ;
            System.out.println("Time taken = " + (endtime - starttime)) ;
        } catch (Exception ex) {
            result = false ;
        } finally {
            // inputStream is assigned only after the file has opened, so this check skips closing
            // when opening failed; errors from close are ignored.
            if (inputStream != null) {
                try {
                    inputStream.close() ;
                } catch (Exception ex ) {}
            }
        }
        return result ;
    }
    
    
}
