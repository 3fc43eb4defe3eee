/*
 * Holds one map table row: a map key, a view name and a float scale, exposed through public fields
 * and matching getters.
 */
package milator.rnccatalog;

public class RncMapEntry
{
  public String mapKey;
  public String viewName;
  public float scale;
  
  public RncMapEntry(String mk, String vn, float sc)
  {
    mapKey = mk;
    viewName = vn;
    scale = sc;
  }
  
  public String getMapKey()
  {
    return mapKey;
  }
  
  public String getViewName()
  {
    return viewName;
  }
  
  public float getScale()
  {
    return scale;
  }
}
