package milator.map;

import milator.globalarea.TileIntervals;

/// <summary>
/// This interface deals with map providers whose tiles are available as
/// images over the network.
/// </summary>
public interface NetworkTileUrl
{
	/// <summary>
	/// Given a certain tile number and zoom level, checks to see whether
	/// the tile is a part of any of the tile intervals.
	/// </summary>
	/// <param name="tileNum">The zero based tile number.</param>
	/// <param name="zoomLevel">The current zoom level.</param>
	/// <returns>Returns true or false depending on whether the tile is within
	/// the tile intervals or not.</returns>
	boolean checkIfTileExists(int tileNum, int zoomLevel, int mapTypeId);

	/// <summary>
	/// Gets the tileDownloadKey.  The tileDownloadKey identifies the tile download
	/// information used by the provider for the map tiles.
	/// </summary>
	String getProviderKey();

	/**
	 * Returns the tile's path relative to the provider's base location, for the given tile x, tile
	 * y and zoom.
	 */
	String getRelativeFileUrl(int xtile, int ytile, int zoom);

	/// <summary>
	/// Sets the tile intervals.
	/// </summary>
	/// <param name="tileIntervals">Represents the tile intervals.</param>
	void setTileIntervals(TileIntervals tileIntervals);

	/// <summary>
	/// Gets the tile Url for retrieving the image corresponding
	/// to a particular tile of the map.
	/// </summary>
	String tileUrl(int xtile, int ytile, int zoom);
}
