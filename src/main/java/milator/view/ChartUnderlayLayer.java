/*
 * Draws a tiled map underlay. The constructor takes BaseMap's tile provider for country code 0 and
 * type 0, wraps it in a Mercator map provider and registers the map view as the tile listener.
 * drawMap then hands drawing to that provider.
 */
package milator.view;

import android.content.Context;

import milator.map.MapDrawContext;
import milator.map.MapProvider;
import milator.map.MercatorMapProvider;
import milator.map.TileProvider;
import milator.storage.BaseMap;

class ChartUnderlayLayer {
    MapProvider _mapProvider;
    
    ChartUnderlayLayer(MyMapView mapView)
    {  
	int type = 0;

	int countryCode = 0;
		
	Context context = mapView.getContext();
	
	TileProvider tileProvider = BaseMap.getTileProvider(countryCode, type, context);
	
	_mapProvider = new MercatorMapProvider(tileProvider);
		
	tileProvider.setTileProviderListener(mapView);
    }
    
    void drawMap(MapDrawContext mdc)
    {
	if (_mapProvider != null)
	{
	    _mapProvider.drawMap(mdc);
	}
    }
}
