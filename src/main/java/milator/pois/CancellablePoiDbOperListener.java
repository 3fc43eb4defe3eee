/*
 * Receives a CancellablePoiDbOper's result: operation code, file URL, resulting collection, and
 * error flag and message.
 */
package milator.pois;

public interface CancellablePoiDbOperListener {
    public void poiDbOperResult(int oper,
                                String poiFileUrl,
                                PoiCollection resultPoiCollection,
                                boolean err,
                                String errMsg);
}
