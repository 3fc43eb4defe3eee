/*
 * Loads images from the app's assets by path, adds them to the map under generated IDs, and caches
 * each path with its density and ID so repeated requests return the same ID without reloading. IDs
 * are blc_id_ plus a static counter shared by all instances, advanced only after a successful
 * upload. reuploadAllIcons re-adds every cached entry under its old ID, while clearCachedImageIDs
 * forgets them instead.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class MGLUserIconManager{

    HashMap<String, Pair<Number,String>> _fileUrlIdMap;
    static long _nextId = 0;

    /**
     * Returns null when the asset can't be opened or decoded; the stream is closed in finally,
     * with close errors ignored.
     */
    private static Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();

        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
        } finally {
            if(is!=null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return bitmap;

    }



    public MGLUserIconManager(){
        _fileUrlIdMap = new HashMap<>();

    }

    /**
     * Returns false and adds nothing when the asset yields no bitmap.
     */
    private boolean uploadFileUrlToSprite(MapView mglMapView, String fileUrl, float imageDensity, String imageid){
        Bitmap image = getBitmapFromAsset(mglMapView.getContext(), fileUrl);
        boolean uploaded = false;
        if(image!=null) {
            MapboxMap mapboxMap = mglMapView.getMapboxMap();
            mapboxMap.addImageWithDensity(imageid, image, imageDensity);
            uploaded = true;
        }

        return uploaded;
    }

    void clearCachedImageIDs(){
        _fileUrlIdMap.clear();
    }

    /**
     * The cache key is the path alone, so a later call with another density returns the first ID.
     * Example: with the counter at 0, a first call for a path yields blc_id_0 and moves the
     * counter to 1; a failed upload returns null, caches nothing and leaves the counter, so the
     * next attempt reuses that ID.
     */
    String addOrGetImageIdFromMapSprite(MapView mglMapView, String url, float imageDensity){
        String newid = null;
        Pair<Number,String> pair = _fileUrlIdMap.get(url);
        if(pair!=null){
            newid = pair.second;
            Log.d("mbgl", "Already in sprite as:" + newid + ":" + url);
        }else{
            newid = "blc_id_" + Long.toString(_nextId);
            boolean succ = uploadFileUrlToSprite(mglMapView, url, imageDensity, newid);
            if(succ) {
                _fileUrlIdMap.put(url, new Pair<>(new Float(imageDensity), newid));
                _nextId += 1;
            }else{
                newid = null;
            }
        }
        return newid;
    }

    /**
     * Re-adds each cached image under its stored ID and density; failures are only logged and the
     * entry stays cached.
     */
    void reuploadAllIcons(MapView mglMapView){
        Iterator it = _fileUrlIdMap.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,Pair<Number,String>> mapEntry = (Map.Entry<String,Pair<Number,String>>)it.next();
            String url = mapEntry.getKey();
            Pair<Number,String> pair = mapEntry.getValue();
            float imageDensity = pair.first.floatValue();
            String imageid = pair.second;

            boolean succ = uploadFileUrlToSprite(mglMapView, url, imageDensity, imageid);
            if(!succ) {
                Log.d("mbgl", "Failed to upload:" + url + ":" + imageid);
            }
        }
    }
}
