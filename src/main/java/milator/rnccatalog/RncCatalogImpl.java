/*
 * Places each country's catalog in a subdirectory of the MapDb base directory, names each catalog
 * file exactly after its key, and classifies keys by extension. Country codes 0 through 23 map to
 * fixed directory names. Any other code asks RestUrls for the server-side country name, lowercases
 * it and appends "catalog". getFileUrl and keyExists both build on getDirUrl, so changing the
 * directory mapping moves every catalog file.
 */
package milator.rnccatalog;

import java.util.Locale;

import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.util.FileUtil;

public class RncCatalogImpl extends RncCatalog
{
  /**
   * Directory names for the hard-coded country codes; getDirUrl pairs each with its code, for
   * example GBR with 3 and NZL with 2.
   */
  private static final String USA_CATALOG_DIRNAME="usacatalog";
  private static final String CAN_CATALOG_DIRNAME="cancatalog";
  private static final String NZL_CATALOG_DIRNAME="nzlcatalog";
  private static final String GBR_CATALOG_DIRNAME="gbrcatalog";
  private static final String NLD_CATALOG_DIRNAME="nldcatalog";
  private static final String BEL_CATALOG_DIRNAME="belcatalog";
  private static final String ISL_CATALOG_DIRNAME="islcatalog";
  private static final String DEU_CATALOG_DIRNAME="deucatalog";

  private static final String CBN_CATALOG_DIRNAME="cbncatalog";
  private static final String ZAF_CATALOG_DIRNAME="zafcatalog";
  private static final String OMN_CATALOG_DIRNAME="omncatalog";
  private static final String HRV_CATALOG_DIRNAME="hrvcatalog";
  private static final String EST_CATALOG_DIRNAME="estcatalog";
  private static final String ARG_CATALOG_DIRNAME="argcatalog";
  private static final String MLT_CATALOG_DIRNAME="mltcatalog";
  private static final String ESP_CATALOG_DIRNAME="espcatalog";
  private static final String PRT_CATALOG_DIRNAME="prtcatalog";
  private static final String BRA_CATALOG_DIRNAME="bracatalog";
  private static final String LVA_CATALOG_DIRNAME="lvacatalog";
  private static final String AUT_CATALOG_DIRNAME="autcatalog";
  private static final String DNK_CATALOG_DIRNAME="dnkcatalog";
  private static final String IEU_CATALOG_DIRNAME="ieucatalog";
  private static final String FIN_CATALOG_DIRNAME="fincatalog";
  private static final String NOR_CATALOG_DIRNAME="norcatalog";

  public RncCatalogImpl()
  {
  }
  
  /**
   * Normalizes the base directory to end in a slash, then picks the subdirectory by code, so the
   * result always ends in a slash. Example: base "/sdcard/maps" with code 3 gives
   * "/sdcard/maps/gbrcatalog/".
   */
  public String getDirUrl(int countryCode)
  {
    MapDb mapDb = MapDb.getInstance();
    String basedirUrl = mapDb.getBaseDirUrl();
    if (basedirUrl.endsWith("/") == false)
    {
      basedirUrl = basedirUrl + "/";
    }
    String retVal=null;
    if (countryCode == 0)
    {
      retVal = basedirUrl + USA_CATALOG_DIRNAME +"/";
    }
    else if (countryCode == 1)
    {
      retVal = basedirUrl + CAN_CATALOG_DIRNAME +"/";
    }
    else if (countryCode == 3)
    {
      retVal = basedirUrl + GBR_CATALOG_DIRNAME +"/";
    }
    else if (countryCode == 4)
    {
      retVal = basedirUrl + NLD_CATALOG_DIRNAME +"/";
    }
    else if (countryCode == 5)
    {
      retVal = basedirUrl + BEL_CATALOG_DIRNAME +"/";
    }
    else if (countryCode == 6)
    {
      retVal = basedirUrl + ISL_CATALOG_DIRNAME +"/";
    }
    else if (countryCode == 7)
    {
      retVal = basedirUrl + DEU_CATALOG_DIRNAME +"/";
    }
    else if (countryCode == 8)
    {
      retVal = basedirUrl + CBN_CATALOG_DIRNAME +"/";
    }
    else if (countryCode == 9)
    {
      retVal = basedirUrl + ZAF_CATALOG_DIRNAME + "/";
    }
    else if (countryCode == 10)
    {
      retVal = basedirUrl + OMN_CATALOG_DIRNAME + "/";
    }
    else if (countryCode == 11)
    {
      retVal = basedirUrl + HRV_CATALOG_DIRNAME + "/";
    }
    else if (countryCode == 12)
    {
      retVal = basedirUrl + EST_CATALOG_DIRNAME + "/";
    }
    else if (countryCode == 13)
    {
      retVal = basedirUrl + ARG_CATALOG_DIRNAME + "/";
    }
    else if (countryCode == 14)
    {
      retVal = basedirUrl + MLT_CATALOG_DIRNAME + "/";
    }
    else if (countryCode == 15)
    {
      retVal = basedirUrl + ESP_CATALOG_DIRNAME + "/";
    }
    else if (countryCode == 16)
    {
      retVal = basedirUrl + PRT_CATALOG_DIRNAME + "/";
    }
    else if (countryCode == 17)
    {
      retVal = basedirUrl + BRA_CATALOG_DIRNAME + "/";
    }
    else if (countryCode == 18)
    {
      retVal = basedirUrl + LVA_CATALOG_DIRNAME + "/";
    }
    else if (countryCode == 19)
    {
      retVal = basedirUrl + AUT_CATALOG_DIRNAME + "/";
    }
    else if (countryCode == 20)
    {
      retVal = basedirUrl + DNK_CATALOG_DIRNAME + "/";
    }
    else if (countryCode == 2)
    {
      retVal = basedirUrl + NZL_CATALOG_DIRNAME +"/";
    }
    else if (countryCode == 21)
    {
      retVal = basedirUrl + IEU_CATALOG_DIRNAME +"/";
    }
    else if (countryCode == 22)
    {
      retVal = basedirUrl + FIN_CATALOG_DIRNAME +"/";
    }
    else if (countryCode == 23)
    {
      retVal = basedirUrl + NOR_CATALOG_DIRNAME +"/";
    }
    else
    {
      String dirname = this.getDirName(countryCode);
      retVal = basedirUrl + dirname + "/";
    }
    return retVal;
  }
  
  /**
   * Lowercasing with Locale.ENGLISH keeps the result independent of the device locale. Example: a
   * server name "ABC" gives "abccatalog".
   */
  private String getDirName(int countryCode)
  {
    RestUrls rurls = RestUrls.getInstance();
    String threeLetterCode = rurls.getServerSideCountryName(countryCode);
    String threecc = threeLetterCode.toLowerCase(Locale.ENGLISH);
    String retval = threecc + "catalog";
    return retval;
  }
  
  /**
   * The key is used unchanged as the file name. Example: key "top.top" with code 0 gives
   * "<base>/usacatalog/top.top". getDirUrl already ends in a slash, so the check below is only a
   * guard.
   */
  public String getFileUrl(int countryCode,String key)
  {
    String dirUrl = getDirUrl(countryCode);
    if (dirUrl.endsWith("/") == false)
      {
        dirUrl = dirUrl + "/";
      }
//  Ok, whatever the key is, the filename is exactly the same as the key.
//  for rnc files grouped by rnc file category. The extension is what determines 
//  its catalog type.
    String retVal = dirUrl + key;
    return retVal;
  }

  /**
   * Extensions are checked in the order .maps, .grp, .top, and matching is case-sensitive, so
   * "x.MAPS" yields -1. A null key throws NullPointerException from endsWith.
   */
  public int getCatalogFileType(String key)
  {
    if (key.endsWith(RncCatalog.MAPS_CATALOG_FILE_EXTENSION))
    {
      return RncCatalog.MAPS_CATALOG_FILE;
    }
    else if (key.endsWith(RncCatalog.MAPCOLLECTION_CATALOG_FILE_EXTENSION))
    {
      return RncCatalog.MAPCOLLECTION_CATALOG_FILE;
    }
    else if (key.endsWith(RncCatalog.TOPLEVEL_CATALOG_FILE_EXTENSION))
    {
      return RncCatalog.TOPLEVEL_CATALOG_FILE;
    }
    return RncCatalog.UNKNOWN_TYPE_CATALOG_FILE;
  }
  
  /**
   * Builds the same path as getFileUrl and returns FileUtil.exists on it; the key's extension is
   * not validated here.
   */
  public boolean keyExists(int countryCode,String key)
  {
    String fileUrl = getFileUrl(countryCode,key);
    return FileUtil.exists(fileUrl);
  }
}
