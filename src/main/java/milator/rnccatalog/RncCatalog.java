/*
 * Defines catalog lookups by country code and key, the three catalog file extensions with their
 * type codes, and one lazily created shared RncCatalogImpl returned by getInstance.
 */
package milator.rnccatalog;

//the RncCatalog just provides file URLs. It currently has no capability to
//open, close or read from the files.
public abstract class RncCatalog
{
  private static RncCatalogImpl _singleton = null;
  
  public static final String MAPS_CATALOG_FILE_EXTENSION=".maps";
  public static final String MAPCOLLECTION_CATALOG_FILE_EXTENSION=".grp";
  public static final String TOPLEVEL_CATALOG_FILE_EXTENSION=".top";

  /**
   * Key of the top-level catalog, "top.top"; its extension makes getCatalogFileType return
   * TOPLEVEL_CATALOG_FILE.
   */
  public static final String TOP_LEVEL_CATALOG_KEY="top" + TOPLEVEL_CATALOG_FILE_EXTENSION;
  /**
   * -1 lies outside the 0..2 type codes, so callers can test for it to detect an unrecognized
   * extension.
   */
  public static final short UNKNOWN_TYPE_CATALOG_FILE = -1;
  public static final short MAPS_CATALOG_FILE = 0;
  public static final short MAPCOLLECTION_CATALOG_FILE = 1;
  public static final short TOPLEVEL_CATALOG_FILE = 2;
  
  public static RncCatalog getInstance()
  {
    if (_singleton == null)
    {
      _singleton = new RncCatalogImpl();
    }
    return _singleton;
  }
  
  public abstract String getDirUrl(int countryCode);
  
  public abstract String getFileUrl(int countryCode,String key);
  
  public abstract boolean keyExists(int countryCode,String key);
  
  public abstract int getCatalogFileType(String key);
}
