/*
 * Callback that receives the result of a catalog file parse.
 */
package milator.storage;

import java.util.Vector;

public interface CatalogFileLoadListener {
	
	/**
	 * On success resultVec holds CatalogEntry objects and errorString is empty; on failure
	 * resultVec is null.
	 */
	public void catalogFileLoaded(boolean succeeded, Vector resultVec, String 
			errorString);
}
