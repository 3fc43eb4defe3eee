/*
 * Callback a tile provider uses to report an asynchronously loaded tile.
 */
package milator.map;

public interface TileProviderListener {
    public void tileLoadedAsynchronously(int lat, int x, int y);
}
