/*
 * Keeps the marker groups and polylines shown on one MapView, hands out their integer ids and
 * sends each id-based call to the object found by a linear search of two Vectors. A call whose
 * group or polyline id is not found does nothing, or returns 0, false or null. A marker's full id
 * packs the group id into the high 32 bits and the marker's own id into the low 32 bits. Around a
 * style reset, pauseForStyleReset takes every group and polyline off the map but keeps them in the
 * lists, and resumeAfterStyleReset re-uploads the icons and rebuilds every rendering bucket. The
 * icon manager is created on the first sprite request.
 */
package com.mapbox.mapboxsdk.maps;

import java.util.Vector;

public class OverlayManager {
    /**
     * Puts a in the high 32 bits and b in the low 32 bits. The mask stops a negative b from
     * sign-extending over the high half. For example, a=1 and b=-1 give 0x00000001FFFFFFFF, but
     * without the mask b would widen to all ones and hide a.
     */
    static public long pack_ints_to_long(int a, int b) {
        long c = (((long) a) << 32) | (b & 0xFFFFFFFFL);
        return c;
    }
    /**
     * Inverse of pack_ints_to_long for the high half: the arithmetic shift followed by the int
     * cast gives back a, negative values included.
     */
    private static int get_x_from_long(long c)
    {
        int a = (int) (c >> 32);

        return a;
    }
    /**
     * The int cast keeps only the low 32 bits, so 0x00000001FFFFFFFF gives -1, which is the b that
     * was packed.
     */
    private static int get_y_from_long(long c)
    {

        int b = (int) (c);

        return b;
    }
    private MapView _mapView;

    /**
     * Null until addOrGetImageIdFromMapSprite first needs it, so resumeAfterStyleReset and
     * onMapDestroy check for null before using it.
     */
    private MGLUserIconManager s_iconManager = null;

    /**
     * Both id counters start at 1, so a packed marker id from a found group has a non-zero high
     * half and can't be confused with the 0 returned on failure.
     */
    OverlayManager(MapView mapView){
        _mapView = mapView;
        _nextMarkerGroupId = 1;
        _markerGroupV = new Vector<>();

        _polylineV = new Vector<>();
        _nextPolyLineId = 1;
    }


    /**
     * Creates the icon manager on first use, then hands the sprite lookup or upload to it, passing
     * the view and scale through.
     */
    String addOrGetImageIdFromMapSprite(MapView mglMapView, String sprite_url, float markerScale){
        if(s_iconManager==null)s_iconManager = new MGLUserIconManager();
        return s_iconManager.addOrGetImageIdFromMapSprite(mglMapView, sprite_url, markerScale);
    }


    boolean getPausedForStyleReset(){
        return _mapView.getPausedForStyleReset();
    }
    /**
     * Counterpart of pauseForStyleReset. It first re-uploads the cached icons to the map, then has
     * every marker group and then every polyline rebuild its rendering bucket, in list order.
     */
    void resumeAfterStyleReset(){
        if(s_iconManager!=null)s_iconManager.reuploadAllIcons(_mapView);
        int numMarkerGroups = _markerGroupV.size();
        for (int iMG = 0; iMG < numMarkerGroups; iMG++) {
            MarkerGroup mg = (MarkerGroup) _markerGroupV.elementAt(iMG);
            mg.updateRenderingBucket();

        }
        int numPolyLines = _polylineV.size();
        for (int iPL = 0; iPL < numPolyLines; iPL++) {
            BLCPolyLine pl = (BLCPolyLine) _polylineV.elementAt(iPL);
            pl.updateRenderingBucket();

        }

    }
    /**
     * Only takes the objects off the map. They stay in _markerGroupV and _polylineV, which is what
     * lets resumeAfterStyleReset bring them back.
     */
    void pauseForStyleReset(){
        int numMarkerGroups = _markerGroupV.size();
        for (int iMG = 0; iMG < numMarkerGroups; iMG++) {
            MarkerGroup mg = (MarkerGroup) _markerGroupV.elementAt(iMG);
            mg.removeFromMap();
        }
        int numPolyLines = _polylineV.size();
        for (int iPL = 0; iPL < numPolyLines; iPL++) {
            BLCPolyLine pl = (BLCPolyLine) _polylineV.elementAt(iPL);
            pl.removeFromMap();
        }
    }
    /**
     * Clears only the icon manager's cached image ids; the group and polyline lists are left as
     * they are.
     */
    void onMapDestroy(){
        if(s_iconManager!=null)s_iconManager.clearCachedImageIDs();
    }



    /*
      * MarkerGroups
     */
    private int _nextMarkerGroupId = 1;
    /**
     * Raw Vector holding MarkerGroup objects in the order they were created; every lookup casts
     * and scans it from the start.
     */
    private Vector _markerGroupV;
    /**
     * Gives the new group the next id and then advances the counter, so ids are not reused after a
     * removal. Returns the plain group id, not a packed marker id.
     */
    long makeAndAddMarkerGroup() {
        MarkerGroup lmg = new MarkerGroup(_mapView, _nextMarkerGroupId, this);
        _nextMarkerGroupId++;
        _markerGroupV.addElement(lmg);
        return lmg.getID();
    }
    /**
     * Drops the group from the list only; removeMarkerGroup clears it and takes it off the map
     * before calling this.
     */
    private boolean removeMarkerGroupWithId(int id) {
        int index = findMarkerGroupIndexWithId(id);
        if (index != -1) {
            _markerGroupV.remove(index);
            return true;
        }
        return false;
    }
    /**
     * When no group matches, the loop ends with the index equal to the size, which becomes -1; an
     * empty list also gives -1.
     */
    private int findMarkerGroupIndexWithId(int id) {
        int numMarkerGroups = _markerGroupV.size();
        int iMarkerGroup;
        MarkerGroup lmg;
        for (iMarkerGroup = 0; iMarkerGroup < numMarkerGroups; iMarkerGroup++) {
            lmg = (MarkerGroup) _markerGroupV.elementAt(iMarkerGroup);
            if (id == lmg.getID()) break;
        }
        if (iMarkerGroup != numMarkerGroups) {
            return iMarkerGroup;
        }
        return -1;
    }
    /**
     * Returns null for an unknown id, and every public caller treats that as "do nothing".
     */
    private MarkerGroup findMarkerGroup(int id){
        int index = findMarkerGroupIndexWithId(id);
        if(index!=-1)return (MarkerGroup)_markerGroupV.elementAt(index);
        return null;
    }

    /**
     * The long group id is cast to int before the search. Returns 0 if the group is missing,
     * otherwise the packed id: for example, group 3 and marker 7 give (3<<32)|7 = 12884901895.
     */
    private long addMarkerAtLonLat(long markerGroupId,
                                boolean isIcon,
                                double mercx, double mercy,//NB mercx is longitude mercy is latitude
                                final String iconUrlOrLocalPath,
                                final boolean useMarkerGroupBitmap,
                                int anchorPoint, float sclyOverZ,
                                float initialAngleInDegrees,
                                int textOrIconRadioButton,
                                String textToShow,
                                Object newUserData)
    {
        MarkerGroup mg = findMarkerGroup((int)markerGroupId);
        if(mg==null)return 0;
        MarkerGroup.UserMarker ll = mg.addMarkerAtLonLat(
                isIcon,
                mercx, mercy,iconUrlOrLocalPath,useMarkerGroupBitmap,anchorPoint,sclyOverZ,initialAngleInDegrees,
                textOrIconRadioButton,textToShow,newUserData
        );
        long id = OverlayManager.pack_ints_to_long(mg.getID(), ll.getID());
        return id;

    }
    /**
     * Shorter form: angle 0, IconIsFileUrl mode, empty text and null user data.
     */
    long addMarkerAtLonLat(long markerGroupId,
                                        boolean isIcon,
                                        double mercx, double mercy,//NB mercx is longitude mercy is latitude
                                        final String iconUrlOrLocalPath,
                                        final boolean useMarkerGroupBitmap,
                                        int anchorPoint, float sclyOverZ)
    {
        return addMarkerAtLonLat(markerGroupId,isIcon,mercx,mercy,iconUrlOrLocalPath,useMarkerGroupBitmap,
                anchorPoint,sclyOverZ,0,MarkerGroup.UserMarker.IconIsFileUrl,"",null);
    }
    long addMarkerAtLonLat(long markerGroupId,
                                        boolean isIcon,
                                        double mercx, double mercy,//NB mercx is longitude mercy is latitude
                                        final String iconUrlOrLocalPath,
                                        final boolean useMarkerGroupBitmap,
                                        int anchorPoint, float sclyOverZ,
                                        float initialAngleInDegrees
                                       )
    {
        return addMarkerAtLonLat(markerGroupId,isIcon,mercx,mercy,iconUrlOrLocalPath,useMarkerGroupBitmap,
                anchorPoint,sclyOverZ,initialAngleInDegrees,MarkerGroup.UserMarker.IconIsFileUrl,"",null);
    }
    /**
     * Passes text and user data through, but still always uses IconIsFileUrl mode.
     */
    long addMarkerAtLonLat(long markerGroupId,
                                        boolean isIcon,
                                        double mercx, double mercy,//NB mercx is longitude mercy is latitude
                                        final String iconUrlOrLocalPath,
                                        final boolean useMarkerGroupBitmap,
                                        int anchorPoint, float sclyOverZ,
                                        float initialAngleInDegrees,
                                        String textToShow,
                                        Object newUserData
                                        )
    {
        return addMarkerAtLonLat(markerGroupId,isIcon,mercx,mercy,iconUrlOrLocalPath,useMarkerGroupBitmap,
                anchorPoint,sclyOverZ,initialAngleInDegrees,MarkerGroup.UserMarker.IconIsFileUrl,textToShow,newUserData);
    }




    /**
     * Same as addMarkerAtLonLat, except the position is given as mercx, mercy and z; it also
     * returns 0 for a missing group and a packed id otherwise.
     */
    private long addMarker(long markerGroupId,
                             boolean isIcon,
                                double mercx, double mercy, int z,
                               final String iconUrl,
                                final boolean useMarkerGroupBitmap,
                                int anchorPoint, float sclyOverZ,
                               float initialAngleInDegrees,
                               int textOrIconRadioButton,
                               String textToShow,
                               Object newUserData)
    {
        MarkerGroup mg = findMarkerGroup((int)markerGroupId);
        if(mg==null)return 0;
        MarkerGroup.UserMarker ll = mg.addMarker(
                isIcon,
                mercx, mercy,z,iconUrl, useMarkerGroupBitmap,anchorPoint,sclyOverZ,initialAngleInDegrees,
                textOrIconRadioButton,textToShow,newUserData
        );
        long id = OverlayManager.pack_ints_to_long(mg.getID(), ll.getID());
        return id;
    }

    long addMarker(long markerGroupId,
                                        boolean isIcon,
                                        double mercx, double mercy, int z,
                                        final String iconUrl,
                                        final boolean useMarkerGroupBitmap,
                                        int anchorPoint, float sclyOverZ)
    {
        return addMarker(markerGroupId,isIcon,mercx,mercy,z,iconUrl,useMarkerGroupBitmap,anchorPoint,sclyOverZ,0,MarkerGroup.UserMarker.IconIsFileUrl,"",null);
    }
    long addMarker(long markerGroupId,
                                        boolean isIcon,
                                        double mercx, double mercy, int z,
                                        final String iconUrl,
                                        final boolean useMarkerGroupBitmap,
                                        int anchorPoint, float sclyOverZ,
                                        float initialAngleInDegrees)
    {
        return addMarker(markerGroupId,isIcon,mercx,mercy,z,iconUrl,useMarkerGroupBitmap,anchorPoint,sclyOverZ,
                initialAngleInDegrees,MarkerGroup.UserMarker.IconIsFileUrl,"",null);
    }
    long addMarker(long markerGroupId,
                                        boolean isIcon,
                                        double mercx, double mercy, int z,
                                        final String iconUrl,
                                        final boolean useMarkerGroupBitmap,
                                        int anchorPoint, float sclyOverZ,
                                        float initialAngleInDegrees,
                                        String textToShow,
                                        Object newUserData)
    {
        return addMarker(markerGroupId,isIcon,mercx,mercy,z,iconUrl,useMarkerGroupBitmap,anchorPoint,sclyOverZ,
                initialAngleInDegrees,MarkerGroup.UserMarker.IconIsFileUrl,textToShow,newUserData);
    }
    /**
     * The group comes from the separate markerGroupId argument, and only the low half of markerId
     * (get_y_from_long) is used, so the high half of a packed id is ignored here.
     */
    void moveMarkerToLonLat(long markerGroupId, long markerId, double mlng, double mlat, boolean useMarkerGroupBitmap) {
        MarkerGroup mg = findMarkerGroup((int)markerGroupId);
        if(mg!=null)mg.moveMarkerToLonLat(get_y_from_long(markerId), mlng, mlat, useMarkerGroupBitmap);
    }
    void moveMarker(long markerGroupId,long markerId, double mercx, double mercy, int z, boolean useMarkerGroupBitmap) {
        MarkerGroup mg = findMarkerGroup((int)markerGroupId);
        if(mg!=null)mg.moveMarker(get_y_from_long(markerId), mercx, mercy, z, useMarkerGroupBitmap);
    }
    void removeMarker(long markerGroupId,long markerId, boolean useMarkerGroupBitmap) {
        MarkerGroup mg = findMarkerGroup((int)markerGroupId);
        if(mg!=null)mg.removeMarker(get_y_from_long(markerId), useMarkerGroupBitmap);
    }
    /**
     * Returns 0 when either the group or the marker at iMarker is missing; otherwise returns the
     * packed id of that marker.
     */
    long markerAtIndex(long markerGroupId,int iMarker) {
        MarkerGroup mg = findMarkerGroup((int)markerGroupId);
        long nmarkerid = 0;
        if(mg!=null){
            MarkerGroup.UserMarker m = mg.markerAtIndex(iMarker);
            if(m!=null)nmarkerid = pack_ints_to_long(mg.getID(),m.getID());
        }
        return nmarkerid;
    }

    /**
     * The mode passed down is always IconIsFileUrl, whatever isIcon says.
     */
    void changeMarkerTextOrIcon(long markerGroupId,long markerId,
                                  boolean isIcon,//as opposed to Text
                                  final String iconUrlOrText, final boolean useMarkerGroupBitmap, float sclyOverZ)
    {


        MarkerGroup mg = findMarkerGroup((int)markerGroupId);
        if(mg!=null){
            mg.changeMarkerTextOrIcon(get_y_from_long(markerId), isIcon, iconUrlOrText, useMarkerGroupBitmap, sclyOverZ, MarkerGroup.UserMarker.IconIsFileUrl);
        }
    }
    void changeMarkerInitialAngle(long markerGroupId, long markerId, final float newInitialAngleInDegrees,boolean useMarkerGroupBitmap) {
        MarkerGroup mg = findMarkerGroup((int)markerGroupId);
        if(mg!=null)mg.changeMarkerInitialAngle(get_y_from_long(markerId), newInitialAngleInDegrees, useMarkerGroupBitmap);
    }
    void changeMarkerTextToShow(long markerGroupId,long markerId,final String newTextToShow,boolean useMarkerGroupBitmap)
    {
        MarkerGroup mg = findMarkerGroup((int)markerGroupId);
        if(mg!=null)mg.changeMarkerTextToShow(get_y_from_long(markerId), newTextToShow, useMarkerGroupBitmap);
    }
    /**
     * Order matters: the markers are cleared, the group is taken off the map, and only then is it
     * dropped from the list. After that the id no longer matches, so later calls with it do
     * nothing.
     */
    void removeMarkerGroup(long markerGroupId) {
        MarkerGroup mg = findMarkerGroup((int)markerGroupId);
        if(mg!=null){
            mg.clear(true);
            mg.removeFromMap();
            removeMarkerGroupWithId((int)markerGroupId);
        }
    }
    public void setMarkerGroupVisibility(long markerGroupId, boolean val){
        MarkerGroup mg = findMarkerGroup((int)markerGroupId);
        if(mg!=null)
            mg.setVisibility(val);
    }
    /**
     * A missing group reads as false, the same as a hidden one.
     */
    public boolean getMarkerGroupVisibility(long markerGroupId){

        MarkerGroup mg = findMarkerGroup((int)markerGroupId);
        return (mg==null) ? false :mg.getVisibility();
    }
    public void markerGroupUpdateRenderingBucket(long markerGroupId) {
        MarkerGroup mg = findMarkerGroup((int)markerGroupId);
        if(mg!=null)mg.updateRenderingBucket();
    }
    public void markerGroupClear(long markerGroupId,boolean useMarkerGroupBitmap){
        MarkerGroup mg = findMarkerGroup((int)markerGroupId);
        if(mg!=null){
            mg.clear(useMarkerGroupBitmap);
        }
    }
    public void markerGroupSetRotateWithMap(long markerGroupId, boolean val){
        MarkerGroup mg = findMarkerGroup((int)markerGroupId);
        if(mg!=null){
            mg.setRotateWithMap(val);
        }
    }
    public void markerGroupSetTapCallback(long markerGroupId,MarkerTapListener markerTapListener){
        MarkerGroup mg = findMarkerGroup((int)markerGroupId);
        if(mg!=null){
            mg.setTapCallback(markerTapListener);
        }
    }
    /**
     * Returns the marker object itself, unlike markerAtIndex, which returns a packed id; null if
     * the group is missing.
     */
    BLCMarker markerGroupMarkerAtIndex(long markerGroupId, int index){
        MarkerGroup mg = findMarkerGroup((int)markerGroupId);
        if(mg!=null){
            return mg.markerAtIndex(index);
        }
        return null;
    }

    /**
     * Taps are ignored while paused for a style reset. Groups are asked in creation order, and the
     * first whose getMarkerClicked returns something other than -1 ends the search with true.
     */
    boolean handleSingleTap(float clientX, float clientY) {
        boolean retval = false;
        if(!getPausedForStyleReset()){
            int numMarkers = _markerGroupV.size();
            for (int iM = 0; iM < numMarkers; iM++) {
                MarkerGroup mg = (MarkerGroup) _markerGroupV.elementAt(iM);
                int foundid = mg.getMarkerClicked(clientX, clientY);
                if (foundid != -1) {
                    return true;//the first group that handles the tap ends the search
                }
            }
        }
        return retval;
    }
    /*
      * End of MarkerGroups
     */

    /*
      * Tracks
     */
    private int _nextPolyLineId;
    /**
     * Raw Vector of BLCPolyLine in creation order, searched the same linear way as _markerGroupV.
     */
    private Vector _polylineV;
    /**
     * Uses its own counter, separate from the marker group one, so a polyline and a marker group
     * may both have id 1.
     */
    long makeAndAddPolyline(){
        BLCPolyLine pl = new BLCPolyLine(_mapView,_nextPolyLineId,this);
        _nextPolyLineId++;
        _polylineV.addElement(pl);
        return pl.getID();
    }
    private boolean removePolyLineWithId(int id) {
        int index = findPolyLineIndexWithId(id);
        if (index != -1) {
            _polylineV.remove(index);
            return true;
        }
        return false;
    }
    /**
     * Same scan as findMarkerGroupIndexWithId: -1 when nothing matches or the list is empty.
     */
    private int findPolyLineIndexWithId(int id) {
        int numPolyline = _polylineV.size();
        int ipl;
        BLCPolyLine lpl;
        for (ipl = 0; ipl < numPolyline; ipl++) {
            lpl = (BLCPolyLine) _polylineV.elementAt(ipl);
            if (id == lpl.getID()) break;
        }
        if (ipl != numPolyline) {
            return ipl;
        }
        return -1;
    }
    private BLCPolyLine findPolyLine(int id){
        int index = findPolyLineIndexWithId(id);
        if(index!=-1)return (BLCPolyLine) _polylineV.elementAt(index);
        return null;
    }

    /**
     * Same order as removeMarkerGroup: clear the polyline, take it off the map, then drop it from
     * the list.
     */
    void removePolyline(long polylineId) {
        BLCPolyLine pl = findPolyLine((int)polylineId);
        if(pl!=null){
            pl.clear(true);
            pl.removeFromMap();
            removePolyLineWithId((int)polylineId);
        }
    }
    public void polylineSetVisibility(long polylineId, boolean val)
    {
        BLCPolyLine pl = findPolyLine((int)polylineId);
        if(pl!=null){
            pl.setVisibility(val);
        }
    }
    /**
     * A missing polyline reads as false, the same as a hidden one.
     */
    public boolean polylineGetVisibility(long polylineId)
    {
        BLCPolyLine pl = findPolyLine((int)polylineId);
        if(pl!=null){
            return pl.getVisibility();
        }
        return false;
    }
    /**
     * Form with longitudes and latitudes in separate arrays; length and the labels are passed on
     * unchanged.
     */
    void polylineAddLineSegment(long polylineId, float[] lonarray, float[] latarray, int length, boolean useGPL,
                                       Vector alllabels) {
        BLCPolyLine pl = findPolyLine((int)polylineId);
        if(pl!=null){
            pl.addLineSegment(lonarray,latarray,length,useGPL,alllabels);
        }
    }
    /**
     * Single-array form; the array, length and labels are passed to the polyline as given.
     */
    void polylineAddLineSegment(long polylineId, float[] alllonlats, int length, boolean useGPL,
                                       Vector alllabels) {
        BLCPolyLine pl = findPolyLine((int)polylineId);
        if(pl!=null){
            pl.addLineSegment(alllonlats,length,useGPL,alllabels);
        }
    }
    void polylineSetWidth(long polylineId, float clientWidth) {
        BLCPolyLine pl = findPolyLine((int)polylineId);
        if(pl!=null){
            pl.setLineWidth(clientWidth);
        }
    }
    void polylineSetColor(long polylineId, int clientColor) {
        BLCPolyLine pl = findPolyLine((int)polylineId);
        if(pl!=null){
            pl.setLineColor(clientColor);
        }
    }
    void polylineSetOpacity(long polylineId, float clientOpacity) {
        BLCPolyLine pl = findPolyLine((int)polylineId);
        if(pl!=null){
            pl.setLineOpacity(clientOpacity);
        }
    }
    public void polylineClear(long polyLineId,boolean useGPL)
    {
        BLCPolyLine pl = findPolyLine((int)polyLineId);
        if(pl!=null){
            pl.clear(useGPL);
        }
    }
    public void polylineUpdateRenderingBucket(long polyLineId) {
        BLCPolyLine pl = findPolyLine((int)polyLineId);
        if(pl!=null){
            pl.updateRenderingBucket();
        }
    }
    /*
      * End Tracks
     */
}
