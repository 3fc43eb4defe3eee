/*
 * Builds a list view for browsing the file system and picking one file. updateListView has
 * readFiles gather a directory's entries into a temporary Vector and copies them into the adapter
 * only on success. On failure it passes the error text to the listener, and the previous listing
 * stays. A click on ".." lists the parent directory, a click on a directory lists that directory,
 * and a click on a file hands the file to the listener; reinit reuses the same view with a new
 * start path and listener.
 */
package milator.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Vector;

class FileDialogBuilder {

	public static interface FileSelectedListener {
		public void selectedFile(File file);
		public void fileDialogError(String message);
	}
	
	private static final String UP_DIRECTORY_NAME = "..";
	/**
	 * Bit flags packed into an entry's _flag; the ".." entry carries both, giving 3.
	 */
	private static final short DIR_FLAG = 1;
	private static final short UPDIR_FLAG = 1 << 1;
	private ListView _fileListView;
	private Context _context; 
	private VectorBasedListAdapter _fileListViewAdapter;
	private FileSelectedListener _listener;
	
	public FileDialogBuilder(Context context, 
							 File startPath, 
							 FileSelectedListener listener) {
		_context = context;
		_fileListView = new ListView(_context);
		_fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				FileClicked((ListView)parent, view, position, id);
			}
		});

		_fileListViewAdapter = new FilenameListViewAdapter(context);
		_fileListView.setAdapter(_fileListViewAdapter);
		
		reinit(startPath, listener);
	}
	
	public void reinit(File startPath, FileSelectedListener listener) {
	    _listener = listener;
	    updateListView(startPath);
	}

    private void updateListView(File thePath) {
        Vector filesToShowV = new Vector();
        // On error the previous listing stays, so the user can go on from it, and only the
        // listener hears about it.
        String errorStr = readFiles(thePath, filesToShowV);
        if (errorStr == null) {
            _fileListViewAdapter.removeAllElements();
	        Enumeration iter = filesToShowV.elements();
	        while (iter.hasMoreElements()) {
	        	FilenameListElement ele = (FilenameListElement) iter.nextElement();
	        
	        	// Also update our adapter
	        	_fileListViewAdapter.addElement(ele);
	        }
        }
        else if (_listener != null) {
        	_listener.fileDialogError(errorStr);
        }
        
        filesToShowV.removeAllElements();

        // Runs on failure too, when the adapter still holds the old listing.
        _fileListViewAdapter.notifyDataSetChanged();
    }

    
    /**
     * Accepts every name, hidden ones included.
     */
    FilenameFilter _showAllFiles = new FilenameFilter() {
    	public boolean accept(File dir, String filename) {
    		return true;
    	}
    };
    
    private File _currentPath = null;
    private String readFiles(File dirUrl, Vector result) {
        String errorMessage = null;
        
		try{
			// The ".." entry comes first, and only when a parent exists, so the file-system root
			// gets none.
			boolean addGoBack = (dirUrl.getParentFile() != null);
            if (addGoBack) {
            	FilenameListElement ele = new FilenameListElement(UP_DIRECTORY_NAME, 
            			true, true);
            	result.addElement(ele);
            }

            //Open up the directory
            String[] binList = dirUrl.list(_showAllFiles);
            final int numFiles = binList.length;
            for (int currFile=0; currFile < numFiles; currFile++) {
            	String fileName = binList[currFile];
            	File file = new File(dirUrl, fileName);
            	boolean isdir = file.isDirectory();
            	FilenameListElement ele = new FilenameListElement(fileName, isdir, false);
            	result.addElement(ele);
            }
            // Set only after every entry has been read, so clicks keep resolving against the
            // directory whose listing is shown.
            _currentPath = dirUrl;
        }
        catch(Exception ex){
             errorMessage = ex.toString();
        }
        return errorMessage;
    }
 
    public View getView() {
        return _fileListView;
    }

    /**
     * One list row: a name plus the directory and up-directory bits.
     */
    class FilenameListElement implements VectorBasedListAdapter.ListElement {
    	private String _name;
    	private short _flag;
    	
    	public FilenameListElement(String name, boolean isdir, boolean isupdir) {
    		_name = name;
    		_flag = 0;
    		if (isdir) {
    			_flag |= DIR_FLAG;
    		}
    		if (isupdir) {
    			_flag |= UPDIR_FLAG;
    		}
    	}
    	
    	public String getName() {
    		return _name;
    	}
    	
    	public boolean isDirectory() {
    		return (DIR_FLAG == (_flag & DIR_FLAG));
    	}
    	
    	public boolean isUpdirectory() {
    		return (UPDIR_FLAG == (_flag & UPDIR_FLAG));
    	}
    }
    
    class FilenameListViewAdapter extends VectorBasedListAdapter {
    	public FilenameListViewAdapter(Context context) {
    		super(context);
    	}
    	
    	/**
    	 * Reuses convertView when the list offers one. Directory names get a trailing slash, so
    	 * the up entry reads "../", and each row gets an up, folder or file icon on its right
    	 * side.
    	 */
    	@Override
    	protected  View getTextView(int position, View convertView,
                ViewGroup parent){
        	TextView text;
        	if (convertView == null) {
        		text = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1,
                        parent, false);
        	}
        	else {
        		text = (TextView) convertView;
        	}
        	
        	
            // Get the item from the Vector
        	Object obj = getItem(position);
        	
        	// Set the name of the item
        	String viewName = "";
        	// A missing item gives an empty row.
        	if (obj != null) {
	        
	        	FilenameListElement ele = (FilenameListElement) obj;
	        	viewName = ele.getName();
	        
		        // Set the drawable - up directory, a directory or a file
	            if (ele.isDirectory()){
	                viewName += "/";
	                if (ele.isUpdirectory()) {
		                text.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.dir_up, 0);
	                }
	                else {
	                text.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.dir_icon, 0);
	                }
	            }
	            else { // file
	                text.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.fil_icon, 0);
	            }
        	}
        	text.setText(viewName);
        	return text;
    	}
    }
    
    public void FileClicked(ListView parent, View view, int position, long id)
        {
        FilenameListElement ele = (FilenameListElement) _fileListViewAdapter.getItem(position);
        String filename = ele.getName();

        // Checked before isDirectory, because the ".." entry also has the directory bit; at a
        // root, nothing happens.
        if (ele.isUpdirectory()) {
            File parentPath = _currentPath.getParentFile();
            if (parentPath != null) {
                updateListView(parentPath);
            }
        }
        else if (ele.isDirectory()) {
            // Names are resolved against _currentPath, the directory whose listing is shown.
            File file = new File(_currentPath, filename);
            updateListView(file);
        }
        // Not a directory - its a file, so return it.
        else if (_listener != null) {
            File file = new File(_currentPath, filename);
            _listener.selectedFile(file);
        }
    }
}
