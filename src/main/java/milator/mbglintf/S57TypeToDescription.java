/*
 * Loads a key/value asset file of S-57 object types and their descriptions into a Hashtable, which
 * a static field caches for all callers. The parser reports through keyValueFileParsed, which
 * copies each pair into _resultsV.
 */
package milator.mbglintf;

import android.content.Context;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import milator.rnccatalog.KeyValueFileParser;
import milator.rnccatalog.KeyValueFileParserListener;
import milator.util.Pair;

class S57TypeToDescription implements Runnable, KeyValueFileParserListener{
	/**
	 * Stays null while loading yields nothing, so each getS57TypeToDescriptionMap call tries
	 * again.
	 */
	static Hashtable<String, String> s_typeToDescMap = null;
	
    private Context _context;
    private KeyValueFileParser _kvfp;
    private Hashtable<String, String> _resultsV;

	S57TypeToDescription(Context context){
		_context = context;
		_kvfp = null;
		_resultsV = null;
	}
	
	void loadFile(){
		String assetPath = GetIconPaths.get_s57obj_type_desc_file_path();
		_kvfp = new KeyValueFileParser(assetPath, this, true, _context);
		_kvfp.execute();
	}
	
    /**
     * If a key appears twice, the later pair replaces the earlier one. On error or a null vector,
     * _resultsV is left as it was.
     */
    public void keyValueFileParsed(Vector keyValuePairsV, boolean err, String errStr) {
    	// run in the same thread, not asynch
        if (!err && keyValuePairsV != null){
        	_resultsV = new Hashtable<String, String>();
        	Enumeration iter = keyValuePairsV.elements();
        	while (iter.hasMoreElements()){
                Pair pair = (Pair)iter.nextElement();
                String kv = (String) pair.first;
                String vv = (String) pair.second;
                _resultsV.put(kv, vv);
        	}
        }       
    }

	void execute(){
		try{
			loadFile();
		}catch (Exception ex){
			_resultsV = null;
		}
	}
	
	public void run() {
		execute();
	}
	
	static Hashtable<String, String> getS57TypeToDescriptionMap(Context context){
		if (s_typeToDescMap == null){
			S57TypeToDescription dsc = new S57TypeToDescription(context);
			dsc.execute();
			// Reads the result right after execute returns, which depends on the parser having
			// already called keyValueFileParsed.
			s_typeToDescMap = dsc._resultsV;
		}
		return s_typeToDescMap;
	}
}
