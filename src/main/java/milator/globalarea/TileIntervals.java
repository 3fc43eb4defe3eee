/*
 * Answers whether a map tile at x, y and zoom z lies inside the covered area.
 */
package milator.globalarea;

public interface TileIntervals {
	public boolean checkIfTileExists(int x, int y, int z);
}
