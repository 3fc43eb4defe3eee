/*
 * Callbacks from FileUnzipper: progress for each extracted entry, then one final result.
 */
package milator.network;

public interface FileUnzipperWatcher {
     public void unzippingFinished(boolean errOcurred, String errMsg);
     public void unzippingEntry(String entryName);
}
