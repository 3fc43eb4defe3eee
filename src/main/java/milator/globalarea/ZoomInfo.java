/*
 * Checks whether a tile exists at one zoom level; each implementation is found by the zoom number
 * it reports.
 */
package milator.globalarea;

interface ZoomInfo {
	public boolean checkIfTileExists(int x, int y);
	public int getZoom();
}
