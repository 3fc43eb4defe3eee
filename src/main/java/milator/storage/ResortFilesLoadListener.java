/*
 * Callback that receives whether a resort file loaded, the Tree produced, and the URL of the file.
 */
package milator.storage;

import milator.util.Tree;

public interface ResortFilesLoadListener  {
    public void resortFileLoaded(boolean loadedOk, Tree mytree, String resortsFileUrl);
}
