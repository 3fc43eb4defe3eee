package milator.map;

import milator.globalarea.TileIntervals;

public class MapQuestOsmTileUrl implements NetworkTileUrl {

  private static final String BASE_URL = "http://otile1.mqcdn.com/tiles/1.0.0/osm/";
  private static final String SOURCE_BASE_NAME = "mqosm";

  @Override
  public String tileUrl(int x, int y, int z) {
    // Uses y as given, with no flip, unlike the global area source.
    String retVal = BASE_URL + z + "/" + x + "/" + y + ".jpg";
    return retVal;
  }

  @Override
  public String getRelativeFileUrl(int x, int y, int z) {

    // Store the file locally in MapQuest's serving order

    String retVal = SOURCE_BASE_NAME + "/" + z + "/" + x + "/" + y + ".ext";
    return retVal;
  }

  @Override
  public String getProviderKey() {
    return SOURCE_BASE_NAME;
  }

  @Override
  public void setTileIntervals(TileIntervals tileIntervals) {
    // This implementation of the network tile provider does not store
    // any tile intervals data.
  }

  @Override
  public boolean checkIfTileExists(int x, int y, int z) {
    // Always true, so every tile is requested over the network.
    return true;
  }

}
