package milator.map;

import android.graphics.Bitmap;

import milator.globalarea.TileIntervals;

public interface TileProvider {

  /* Constant for TILE size */
  public static final int TILE_SIZE = 512;

  /* Tile Provider Type constants */
  public static final int DISK_PROVIDER = 0;
  public static final int NETWORK_PROVIDER = 1;

  /* Tile image extension */
  public static final String TILE_IMAGE_EXTENSION = ".ext";

  /** Is this provider ready to fetch tiles? */
  public boolean isStarted();

  /** Fetch a tile.
   * @param needMinPersistence whether the tile must come from its minimum persistence level
   * */
  public Bitmap fetchTile(int xcoarse, int ycoarse, int zoomLevel, boolean needMinPersistence);

  /** Whether the center tile is already available at a lower zoom.
   * @param drawContext draw context
   * @return true if the center tile at a lower zoom level is already existing, false otherwise
   */
  public boolean isCenterTileAvailableAtLowerZoom(MapDrawContext drawContext);

  /** Purge the load queue. When the map is zoom-scrolling, it is essential that we
   * pull back any tiles from the load queue that we don't have to load. */
  public void purgeLoadQueue();

  /** Set the TileProviderListener */
  public void setTileProviderListener(TileProviderListener listener);

  /** The set of tiles required by the map canvas */
  public void setTileIntervals(TileIntervals globalArea);

  /** My location bitmap */
  public Bitmap getMylocationBitmap();

}
