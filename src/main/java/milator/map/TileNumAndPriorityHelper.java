package milator.map;

import java.util.Arrays;
import java.util.Comparator;

import milator.storage.DeviceContext;
import milator.util.Dbg;

public class TileNumAndPriorityHelper {
  /** A static storehouse for tile numbers and priorities, where the location of the
   * viewport center is at the center tile and the distance to the view center is
   * used for priority assignment, in units of tile length.
   * There are separate rotated and unrotated variants.
   */
  static private int s_tilePriorities_unrotated[] = null;
  /**
   * Each offsets array is indexed by linearized tile index (row * numCols + col) and holds that
   * tile's signed column or row distance from the center tile.
   */
  static private int s_tilePriorities_unrotated_xoffsets[] = null;
  static private int s_tilePriorities_unrotated_yoffsets[] = null;
  static private int s_numTilesUnrotated = -1;
  static private int s_tilePriorities_rotated[] = null;
  static private int s_tilePriorities_rotated_xoffsets[] = null;
  static private int s_tilePriorities_rotated_yoffsets[] = null;
  static private int s_numTilesRotated = -1;


  /** Initialize tile numbers and priorities
   * @param areaWidth how large a bitmap to render into
   * @param areaHeight how large a bitmap to render into */
  static public void setUpTileNum(int areaWidth, int areaHeight) {
    // setup for unrotated map
    if (s_tilePriorities_unrotated == null) {
      // With a density factor of 2 the tile is 1024 px; a 1080x1920 area gives 1 + 1920/1024 + 1 =
      // 3 tiles per side.
      int tileSize = (int)((float)TileProvider.TILE_SIZE * DeviceContext.getDensityScaleFactor());
      // this is a simplified calculation that adds one tile on each side
      int numTiles = 1 + ((Math.max(areaWidth, areaHeight)) / tileSize) + 1;
      s_numTilesUnrotated = (numTiles * numTiles);
      PriorityAssigner pa = new PriorityAssigner(numTiles, numTiles);
      pa.execute();
      s_tilePriorities_unrotated = pa.getTilePrioritiesArray();
      s_tilePriorities_unrotated_xoffsets = pa.getXoffsetArray();
      s_tilePriorities_unrotated_yoffsets = pa.getYoffsetArray();
    }
    // setup for rotated map
    if (s_tilePriorities_rotated == null) {
      int tileSize = (int)((float)TileProvider.TILE_SIZE * DeviceContext.getDensityScaleFactor());
      // the diagonal of the area covers it in any rotation
      int maxDist = (int)Math.sqrt(areaWidth*areaWidth + areaHeight*areaHeight);
      // this is a simplified calculation that adds one tile on each side
      int numTiles = 1 + (maxDist / tileSize) + 1;
      s_numTilesRotated = (numTiles * numTiles);
      PriorityAssigner pa = new PriorityAssigner(numTiles, numTiles);
      pa.execute();
      s_tilePriorities_rotated = pa.getTilePrioritiesArray();
      s_tilePriorities_rotated_xoffsets = pa.getXoffsetArray();
      s_tilePriorities_rotated_yoffsets = pa.getYoffsetArray();
    }
  }

  /** @return the tile priorities array, varies with rotated or not */
  static public int[] getTilePriorities(boolean rotated) {
    return (rotated == false ? s_tilePriorities_unrotated : s_tilePriorities_rotated);
  }

  /** @return the tile X offsets, varies with rotated or not */
  static public int[] getTileXoffsets(boolean rotated) {
    return (rotated == false ? s_tilePriorities_unrotated_xoffsets : s_tilePriorities_rotated_xoffsets);
  }

  /** @return the tile Y offsets, varies with rotated or not */
  static public int[] getTileYoffsets(boolean rotated) {
    return (rotated == false ? s_tilePriorities_unrotated_yoffsets : s_tilePriorities_rotated_yoffsets);
  }

  /** @return the number of tiles, varies with rotated or not */
  static public int getNumTiles(boolean rotated) {
    // Throws NullPointerException if setUpTileNum has not been called yet.
    return (rotated == false ? s_tilePriorities_unrotated.length : s_tilePriorities_rotated.length);
  }


  /** The following helps compute tile numbers and priorities */
  static class TileInfoForPriorityComputation {
    float distance; // in units of tilesize
    int linearizedIndex; // row * _numCols + col;
    short xdist;  // distance from center tile, along x axis, in units of tilesize
    short ydist;  // distance from center tile, along y axis, in units of tilesize
  }

  public static class PriorityAssigner {
    private TileInfoForPriorityComputation _tileDistances[];
    private int _numRows;
    private int _numCols;
    private int _tilePriorities[];
    private int _xoffs[];
    private int _yoffs[];


    public PriorityAssigner(int numRows, int numCols) {
      _numRows = numRows;
      _numCols = numCols;
      _tileDistances = new TileInfoForPriorityComputation[_numRows * _numCols];
      int numTiles = (numRows * numCols);
      for (int k=0; k<numTiles; k++) _tileDistances[k] = new TileInfoForPriorityComputation();
    }

    /**
     * For an even side the center is the lower-right of the middle four; for a side of 4 the
     * center is index 2, so offsets run from -2 to +1.
     */
    private void setTileDistanceFromCenter() {
      int outerTileRows = this._numRows;
      int outerTileCols = this._numCols;

      int centerTileRow = outerTileRows / 2;
      int centerTileColumn = outerTileCols / 2;
      for (int tileRow = 0; tileRow < outerTileRows; tileRow++) {
        for (int tileCol = 0; tileCol < outerTileCols; tileCol++) {
          int linear = tileRow * outerTileCols + tileCol;
          int ydist = (int)(tileRow - centerTileRow);
          int xdist = (int)(tileCol - centerTileColumn);
          float distance = (float)Math.sqrt(ydist*ydist + xdist*xdist);
          _tileDistances[linear].distance = distance;
          _tileDistances[linear].linearizedIndex = linear;
          _tileDistances[linear].xdist = (short)xdist;
          _tileDistances[linear]. ydist = (short)ydist;
         }
      }
    }

    private void sortByDistance() {
      // Object sorts are stable, so tiles at equal distance keep row-major order, which makes the
      // priority order deterministic.
      Arrays.sort(_tileDistances, TileNumAndPriorityHelper._tileInfoComparator);
    }

    /**
     * The priority array is in sorted order, while the offset arrays are scattered back to
     * linearized positions. For a 3x3 grid, priorities[0] is 4, the center tile, and its offsets
     * are 0,0.
     */
    private void emitPriXoffYoffArrays() {
      int numTiles = _numRows * _numCols;
      _tilePriorities = new int[numTiles];
      _xoffs = new int[numTiles];
      _yoffs = new int[numTiles];
      for (int i=0; i<numTiles; i++) {
        int linearizedIndex = _tileDistances[i].linearizedIndex;
        _tilePriorities[i] = linearizedIndex;
        _xoffs[linearizedIndex] = _tileDistances[i].xdist;
        _yoffs[linearizedIndex] = _tileDistances[i].ydist;
      }
    }

    /**
     * The steps depend on each other in order; the getters return null until execute has run.
     */
    public void execute() {
      setTileDistanceFromCenter();
      sortByDistance();
      emitPriXoffYoffArrays();
    }

    public int[] getTilePrioritiesArray() {
      return _tilePriorities;
    }

    public int[] getXoffsetArray() {
      return _xoffs;
    }

    public int[] getYoffsetArray() {
      return _yoffs;
    }

    public void print() {
      int numTiles = _numRows * _numCols;
      for (int i=0; i<numTiles; i++) {
        int linearizedIndex = _tilePriorities[i];
        int tileRow = linearizedIndex / _numCols;
        int tileCol = linearizedIndex - (_numCols * tileRow);
        Dbg.println("tile=[" + tileRow + "][" + tileCol + "], xoff=" + _xoffs[linearizedIndex] + "yoff=" + _yoffs[linearizedIndex]);
      }
    }
  }


  /**
   * Equal distances compare as 0, so ordering among them is left to the sort's stability.
   */
  private static Comparator _tileInfoComparator = new Comparator() {
    @Override
    public int compare(Object p1, Object p2) {
      float d1 = ((TileInfoForPriorityComputation)p1).distance;
      float d2 = ((TileInfoForPriorityComputation)p2).distance;
      return (d1 < d2 ? -1 : (d1 > d2 ? 1 : 0));
    }
  };

}
