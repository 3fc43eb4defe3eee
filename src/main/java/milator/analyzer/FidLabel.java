package milator.analyzer;

import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;

import milator.tracker.GpsPosition;

/**
 * Associates a feature index entry with the GPS position it labels.
 * Invalid or implausibly high speeds are reset to zero.
 */
public class FidLabel {
	
	IndexEntry _fid;
	GpsPosition _pos;
	public FidLabel(IndexEntry fid, GpsPosition pos) {
		_fid = fid;
		_pos = pos;
		
		// NaN and speeds above MAX_SPEED_DELTA are both stored as zero, in place on the shared
		// GpsPosition.
		if (Float.isNaN(_pos._speed))
			_pos._speed = 0.0f;
		
		if (_pos._speed > Constants.MAX_SPEED_DELTA)
			_pos._speed = 0.0f;
		
	}
}
