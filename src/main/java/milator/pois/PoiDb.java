/*
 * Abstract POI store that loads, saves and caches POI collections, with a single PoiDbImpl as the
 * shared instance. Static helpers create empty collections and prepare a collection for a zoom
 * level.
 */
package milator.pois;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PoiDb
{
	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	static private PoiDbImpl _singleton = null;

	static public PoiCollection createPoiCollection()
	{
		PoiCollection poicoll = new PoiCollectionImpl();
		return poicoll;
	}

	static public void preProcessPoisForView(PoiCollection poiCollection, int zoomLevel)
	{
		// Setting the zoom first makes POIs added later get projected as they are added, while the
		// loop projects the POIs already present.
		poiCollection.setZoom(zoomLevel);
		Poi poi;
		Enumeration iter = poiCollection.getPois();
		while (iter.hasMoreElements())
		{
			poi = (Poi)iter.nextElement();
			poi.setXY(zoomLevel);
		}
	}

    static public PoiDb getInstance()
    {
    	if (null == _singleton)
    	{
    		_singleton = new PoiDbImpl();
    	}
    	return _singleton;
    }

    abstract public PoiCollection loadPoisFromFile(String url, boolean readFayJustCategory)
    throws IOException;

    abstract public void loadPoisFromFileToCollection(String filename, boolean readFayJustCategory, PoiCollection baseCollection)
    throws IOException;

    abstract public PoiCollection loadPoisForQuad(String quadKey)
	throws IOException;

    abstract public PoiCollection loadDefaultPois()
    throws IOException;

    abstract public void appendPoiFiles(String url,	Vector collectionTypeV)
    throws IOException;

    abstract public void appendToDefaultPois(Vector collectionTypeV)
    throws IOException;

    abstract public void saveAsWayPointGpx(PoiCollection poicoll)
    throws IOException;

    abstract public void savePoisToFile(PoiCollection poiCollection, String url)
    throws IOException;

    abstract public void saveDefaultPois(PoiCollection poiCollection)
    throws IOException;

    abstract public String getDefaultPoiFileUrl();
    abstract public String getLegacyDefaultPoiFileUrl();

    abstract public void unloadPoiCollection(PoiCollection poiCollection);

    abstract public boolean isCachedPoiCollection(PoiCollection poiCollection);
}
