package milator.map;

import milator.util.MathUtil;

/**
 * This class locates the tiles for the specific lat, long and zoom level
 * we specify
 */
public class MapLocator {
  /**
   * Tiles here are 512 pixels, twice the usual 256, so the pixel offsets must match this size.
   */
  private static final int TILE_SIZE = 512;

  // This function returns a 4 number array containing the x and y
  // coordinates of the tile and the x and y pixel offsets within it
  public static int[] conv(double lat, double lon, int zoom)
  {
    int xtile = 0;
    int ytile = 0;
    int x = 0;
    int y = 0;

    int twoToThePowerZoom = 1 << zoom;
    double xnormalized = ((180 + lon) / 360);
    double xnormalizedWithZoom = xnormalized * twoToThePowerZoom;
    xtile = new Double(xnormalizedWithZoom).intValue();
    double xPixels = xnormalizedWithZoom * TILE_SIZE;
    x = new Double(xPixels).intValue() % TILE_SIZE;

    // This is the spherical Mercator y, where 0 is the top (north). Near the poles tan and sec
    // grow without bound.
    double ynormalized = (1 - MathUtil.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2;
    double ynormalizedWithZoom = ynormalized * twoToThePowerZoom;
    ytile = new Double(ynormalizedWithZoom).intValue();
    double yPixels = ynormalizedWithZoom * TILE_SIZE;
    y = new Double(yPixels).intValue() % TILE_SIZE;
    
    int[] result = {xtile, ytile, x, y};

    return result;
  }

  // Returns the relative parent tile of a low zoom level
  public static void lastZoomTiles(int x, int y, int[] res)
  {
    int xparent = x/2;
    int yparent = y/2;
    int xrelative = x%2;
    int yrelative = y%2;
    
    res[0] = xparent;
    res[1] = yparent;
    res[2] = xrelative;
    res[3] = yrelative;
  }

}
