/*
 * Callback that receives the extracted KML path or an unpacking error.
 */
package milator.routeimport;

public interface KmlUnarchiveListener {
  public void unarchiveResults(String kmlFileUrl, 
                               boolean errorOcurred, String errorStr);
}
