/*
 * Holds one point-of-interest placement: state code, tapped screen coordinates and a map-selection
 * flag.
 */
package milator.map;

public class PoiCreateInfo
{
	public static final short CONFIRMED = 2;
	public static final short SEARCHING = 0;
	public static final short SELECTED = 1;

	// Whether poi state is searching/selected/confirmed.
	public short _state;
	public int _xscreen;
	public int _yscreen;

	public boolean _selectPoiOnMap;

	public PoiCreateInfo()
	{
		init();
		_selectPoiOnMap = false;
	}

	/**
	 * Resets to SEARCHING with -1 coordinates; _selectPoiOnMap stays unchanged.
	 */
	public void init()
	{
		// 2-tap state
		_state = SEARCHING;
		_xscreen = -1;
		_yscreen = -1;
	}
}
