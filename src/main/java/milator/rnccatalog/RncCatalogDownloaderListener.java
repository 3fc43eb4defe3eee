/*
 * Notified with an error flag and accumulated message after a catalog download.
 */
package milator.rnccatalog;

public interface RncCatalogDownloaderListener
{
  public void rncCatalogDownloaded(boolean err,String errMsg);
}
