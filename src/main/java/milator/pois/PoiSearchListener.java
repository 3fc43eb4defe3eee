package milator.pois;

/**
 * A simple interface for receiving results of POI search request.
 */

public interface PoiSearchListener {
	//If err is set to true, then it means that an error occured in retrieving
	//POIs; errMsg describes the error.
    public void searchResults(boolean err, String errMsg, PoiCollection results);
}
