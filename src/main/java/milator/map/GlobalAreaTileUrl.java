package milator.map;

import milator.globalarea.TileIntervals;
import milator.storage.RestUrls;

public class GlobalAreaTileUrl implements NetworkTileUrl {

  /**
   * Unused here; tileUrl builds its address through RestUrls.
   */
  private static final String BASE_URL = "http://otile1.mqcdn.com/tiles/1.0.0/osm/";
  private String _sourceBaseName = null;
  private int _countryCode;
  private TileIntervals _tileIntervals;

  public GlobalAreaTileUrl(int countryCode) {
    _countryCode = countryCode;
    _tileIntervals = null;
  }

  @Override
  public String tileUrl(int x, int y, int z) {
    int zfactor = 1 << z;
    // Flips y between the top-origin tile scheme and the bottom-origin one the server uses.
    // Example: at z=2, y=0 becomes 3.
    int ygdal = zfactor - y - 1;
    RestUrls rurls = RestUrls.getInstance();
    String retVal = rurls.getGlobalAreaTileUrl(_countryCode, x, ygdal, z);
    return retVal;
  }

  private String getSourceBaseName() {
    if (_sourceBaseName == null) {
      RestUrls rurls = RestUrls.getInstance();
      String threeLetterCode = rurls.getServerSideCountryName(_countryCode);
      // Worked out once and cached; it serves as both the local folder and the provider key.
      _sourceBaseName = threeLetterCode + "_gl";
    }
    return _sourceBaseName;
  }

  @Override
  public String getRelativeFileUrl(int x, int y, int z) {

    // Store the file locally in GDAL order. We'll be required to reverse
    // y if we use tile coordinates still.
    
    String retVal = getSourceBaseName() + "/" + z + "/" + x + "/" + y + ".ext";
    return retVal;
  }

  @Override
  public String getProviderKey() {
    return getSourceBaseName();
  }

  @Override
  public void setTileIntervals(TileIntervals tileIntervals) {
    _tileIntervals = tileIntervals;
  }

  /* (non-Javadoc)
   * @see milator.map.NetworkTileUrl#checkIfTileExists(int, int, int)
   * Checks the network intervals structure to figure out whether the
   * requested tile exists on the server side. If the answer is a definite no,
   * don't make the network call.
   */
  @Override
  public boolean checkIfTileExists(int x, int y, int z) {
    // With no intervals loaded, every tile counts as present, so the network call still happens.
    boolean exists = true;
    if (_tileIntervals != null) {
      int zfactor = 1 << z;
      // Intervals are kept in flipped y, so y is converted here just as in tileUrl.
      int ygdal = zfactor - y - 1;
      exists = _tileIntervals.checkIfTileExists(x, ygdal, z);
    }
    return exists;
  }
}
