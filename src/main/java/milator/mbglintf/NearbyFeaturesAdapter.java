/*
 * Feeds a list of map features found near a point into list rows, each row showing a text label
 * and a small generated icon. The adapter holds one FeaturesAtPoint result, swapped in by
 * setFeaturesAtPoint. When that result carries an error flag the list shows one row with its
 * message; otherwise it shows one row per entry in its feature vector, and each entry is a Long
 * handle. For each handle the text joins the object type, a depth, height or formatted-text
 * detail, and a type description looked up from a table. The icon is built from the feature's
 * geometry type, colour, pattern, line style or arc data, all queried through the MapView.
 */
package milator.mbglintf;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mapbox.mapboxgl.views.CircularArcParameters;
import com.mapbox.mapboxgl.views.FeaturesAtPoint;
import com.mapbox.mapboxgl.views.MapView;
import com.mapbox.mapboxgl.views.NativeMapView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import milator.storage.TrackStorePreferences;
import milator.util.BitmapUtil;
import milator.view.R;

class NearbyFeaturesAdapter extends BaseAdapter {

	private LayoutInflater _inflater;
	private MapView _mapView;
	
	/**
	 * Null until the first setFeaturesAtPoint call; getCount then reports no rows and getItem
	 * returns null.
	 */
	private FeaturesAtPoint _fap;
	
	// size of the generated symbol images
	private final static int IMAGE_DIMENSION = 32;
	
	NearbyFeaturesAdapter(MapViewLayout mlv, LayoutInflater inflater) {
    	_mapView = mlv._mapView;
    	_inflater = inflater;
    }
    
    /**
     * Only swaps the reference; the list shows the new data once the ListView reloads the adapter,
     * which NearbyFeaturesViewBuilder.buildView triggers by setting it again.
     */
    void setFeaturesAtPoint(FeaturesAtPoint fap) {
    	_fap = fap;
    }

	/**
	 * An error result counts as exactly one row so its message can be shown; a null result or a
	 * missing feature vector gives zero rows, which lets the ListView show its empty view.
	 */
	public int getCount() {
		if (_fap != null) {
			if (_fap.err) {
				return 1;
			}
			else {
				Vector featuresV = _fap.featuresV;
				if (featuresV != null) {
					return featuresV.size();
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the message string for an error result, otherwise the entry at position, and null
	 * for any position outside 0..size-1, for example position 3 when there are 3 features.
	 */
	public Object getItem(int position) {
		if (_fap != null) {
			if (_fap.err) {
				return _fap.message;
			}
			else {
				Vector featuresV = _fap.featuresV;
				if (featuresV != null) {
					int sz = featuresV.size();
					if ((position >= 0) && (position < sz)) {
						return featuresV.elementAt(position);
					}
				}
			}
		}
		return null;
	}

	public long getItemId(int position) {
		return (long) position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View retval;
		
		// Reuses the row the ListView hands back and inflates a new one only when there is none.
		if (convertView == null) {
			retval = _inflater.inflate(R.layout.nearby_object_entry, parent, false);
		}
		else {
			retval = convertView;
		}
		
		TextView detailTextLabel = (TextView)retval.findViewById(R.id.textOnRight);
		ImageView icon = (ImageView)retval.findViewById(R.id.icon);
		
		boolean err = false;
		
		if ((_fap == null) || (_fap.err == true)) {
			err = true;
		}
		
		String tr = "";
		Bitmap bmp = null;
		
		// With no result a fixed message is used; with an error result its own message is used,
		// and the icon stays null.
		if (err) {
			if (_fap == null) {
				tr = "An error ocurred in detecting nearby features."; 
			}
			else {
				tr = _fap.message;
			}
		}
		else {
			
			// Entries are cast to Long because every MapView nearbyFeature query takes the handle
			// as a long.
			Long longObj = (Long) this.getItem(position);
			long nearbyFeature = longObj.longValue();
			tr = getTypeWithShortDescriptionString(_mapView.getContext(), _mapView, nearbyFeature);
			
			bmp = imageForObjectAtIndex(position);
		}

		detailTextLabel.setText(tr);
		// The bitmap is set every time, null included, so a reused row never keeps the icon of the
		// feature it showed before.
		icon.setImageBitmap(bmp);
		
		return retval;
	}

	/**
	 * Looks up the handle at position the same way getView does and builds its icon with the map
	 * view's context.
	 */
	Bitmap imageForObjectAtIndex(int position) {
		Long longObj = (Long) this.getItem(position);
		long nearbyFeature = longObj.longValue();
		
		Bitmap bmp = imageForNearbyFeature(_mapView, nearbyFeature, _mapView.getContext());
		return bmp;
	}

	
	/**
	 * Worked example: type "X" with detail "A" and a table entry "Y" gives "X (A) [Y]"; with no
	 * detail it is "X [Y]", and with no table entry the type itself fills the brackets, "X [X]".
	 */
	static String getTypeWithShortDescriptionString(Context context, MapView mapView, long nearbyFeature) {
		String appendStr = getShortDescriptionString(mapView, nearbyFeature);
		String objTypeStr = getObjectType(mapView, nearbyFeature);
		String retval;
		if (appendStr != null) {
			retval = objTypeStr + " (" + appendStr + ")";
		}
		else {
			retval = objTypeStr;
		}
		
		String typedesc = getTypeDescriptionString(context, objTypeStr);
		
		retval += " [" + typedesc + "]";
		
		return retval;
	}

	private static String getObjectType(MapView mapView, long nearbyFeature) {
		String retval = mapView.nearbyFeatureGetObjType(nearbyFeature);
		return retval;
	}
	
	
	/**
	 * Falls back to the type string itself when the type is null or empty, when the table can't be
	 * loaded, or when the table has no non-empty entry for it; a null type therefore comes back as
	 * null.
	 */
	private static String getTypeDescriptionString(Context context, String objType) {
		
		if ((objType == null) || (objType.equals(""))) {
			return objType;
		}
		
		Hashtable<String, String> dict = S57TypeToDescription.getS57TypeToDescriptionMap(context);
		
		if (dict != null) {
			String desc = dict.get(objType);
			if ((desc == null) || (desc.equals(""))) {
				return objType;
			}
			else {
				return desc;		
			}
		}
		else {
			return objType;
		}
	}
	
    private final static double DEPTH_OFFSET_EPSA = 0.0001; // offsets are floats, so no exact comparison with zero
    
    /**
     * Chooses the detail by feature kind, checked in this order: soundings and contours give one
     * depth, depth areas and Drg areas give a depth range, land elevations give a height, and any
     * other feature gives its formatted text if it has some; null means no detail, which is also
     * the result when the needed real values are absent.
     */
    private static String getShortDescriptionString(MapView mapView, long nearbyFeature)
    {
    	String appendStr = null;

        if (mapView.nearbyFeatureIsSounding(nearbyFeature) || mapView.nearbyFeatureIsContour(nearbyFeature)) {
            // the units of depth would be in (feet or meters)
            boolean hasReal0 = mapView.nearbyFeatureHasReal0(nearbyFeature);
            if (hasReal0) {
            	float real0 = mapView.nearbyFeatureGetReal0(nearbyFeature);
	            {
	                TrackStorePreferences prefs = TrackStorePreferences.getInstance();
	                
	                float depthOffset = (float)prefs.getDepthOffset();
	                // Example: an offset of 0.00005 is below the threshold, so the raw depth is
	                // shown with no offset note; an offset of -1.5 turns a depth of 10 into 8.5
	                // and appends the offset itself.
	                boolean hasDepthOffset = (Math.abs(depthOffset) >= DEPTH_OFFSET_EPSA);
	                if (hasDepthOffset) {
	                    real0 += depthOffset;
	                }
	                
	                appendStr = prefs.getDepthWithUnit(real0);
	                if (hasDepthOffset) {
	                    appendStr += ", Offset = " + prefs.getDepthWithUnit(depthOffset);
	                }
	            }
            }
        }
        else if (mapView.nearbyFeatureIsDepthArea(nearbyFeature) || mapView.nearbyFeatureIsDrgArea(nearbyFeature)) {
            // the units of depth would be in (feet or meters)
        	
        	boolean hasReal0 = mapView.nearbyFeatureHasReal0(nearbyFeature);
        	boolean hasReal1 = mapView.nearbyFeatureHasReal1(nearbyFeature);

            // Both ends are required; an area that has only one of them gets no detail at all.
            if (hasReal0 && hasReal1) {
            	float real0 = mapView.nearbyFeatureGetReal0(nearbyFeature);
	            float real1 = mapView.nearbyFeatureGetReal1(nearbyFeature);
	            {
		            TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		            
		            float depthOffset = (float)prefs.getDepthOffset();
		            boolean hasDepthOffset = (Math.abs(depthOffset) >= DEPTH_OFFSET_EPSA);
		            // The same offset shifts both ends, so a range of 5 to 10 with an offset of 2
		            // is shown as 7 to 12.
		            if (hasDepthOffset) {
		                real0 += depthOffset;
		                real1 += depthOffset;
		            }
		            
		            appendStr = prefs.getDepthWithUnit(real0) + " - " + prefs.getDepthWithUnit(real1);
		            if (hasDepthOffset) {
		                appendStr += ", Offset = " + prefs.getDepthWithUnit(depthOffset);
		            }
	            }
            }
        }
        else if (mapView.nearbyFeatureIsLandElevation(nearbyFeature)) {
        	boolean hasReal0 = mapView.nearbyFeatureHasReal0(nearbyFeature);
        	if (hasReal0) {
        		float real0 = mapView.nearbyFeatureGetReal0(nearbyFeature);
                // unit is in meters or feet
        		 {
        			 TrackStorePreferences prefs = TrackStorePreferences.getInstance();
                    // Heights are formatted with the height unit and, unlike depths, get no
                    // offset.
                    appendStr = prefs.getHeightWithUnit(real0);
                }
        	}
        }
        else {
        	boolean hasFormattedText = mapView.nearbyFeatureHasFormattedText(nearbyFeature);
        	if (hasFormattedText) {
        		appendStr = mapView.nearbyFeatureGetFormattedText(nearbyFeature);
        	}
        }

        return appendStr;
    }
    
    /**
     * Opens the asset path derived from the image name and decodes it; a failed open or read
     * yields null, which callers treat as no image, and the stream is closed whenever it was
     * opened.
     */
    private static Bitmap getImakImage(Context context, String imak) {
    	AssetManager assetManager = context.getAssets();
    	InputStream is = null;
        Bitmap bitmap = null;
        try {
        	String filePath = GetIconPaths.get_imak_icon_path(imak);
            
            is = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(is);
        }
        catch (IOException e) {
        	
        }
        finally {
        	if (is != null) {
        		try {
        			is.close();
        		}
        		catch (IOException e) {
        			
        		}
        	}
        }
        return bitmap;
    }
    
    /**
     * Chooses the icon by geometry type; any value other than 0, 1 or 2, or a feature lacking the
     * data its branch needs, returns null and the row shows no icon.
     */
    private static Bitmap imageForNearbyFeature(MapView mapView, long nearbyFeature, Context context) {
            Bitmap image = null;
        
    			int geometryType = mapView.nearbyFeatureGetGeometryType(nearbyFeature);
    			
                if (geometryType == 2) {
                    boolean hasColor = mapView.nearbyFeatureHasColor(nearbyFeature);
                    int areaColor = Color.WHITE;
                    if (hasColor) {
                    	areaColor = mapView.nearbyFeatureGetColor(nearbyFeature);
                    }
                    
                    Bitmap patternImage = null;
                    boolean hasImak = mapView.nearbyFeatureHasImage(nearbyFeature);
                    if (hasImak) {
                    	String imak = mapView.nearbyFeatureGetImage(nearbyFeature);
                    	patternImage = getImakImage(context, imak);
                    }
                    // An icon is built only if there is a colour or a pattern that decoded; with
                    // neither, the feature gets no icon.
                    if (hasColor || (patternImage != null)) {
                        image = BitmapUtil.createImage(IMAGE_DIMENSION, IMAGE_DIMENSION, hasColor, areaColor, patternImage);
                    }
                } else if (geometryType == 1) {
                    boolean hasImak = mapView.nearbyFeatureHasImage(nearbyFeature);
                    // A named image wins over drawing the line; a line sample is drawn only when
                    // the feature has a colour.
                    if (hasImak) {
                    	String imak = mapView.nearbyFeatureGetImage(nearbyFeature);
                    	image = getImakImage(context, imak);
                    }
                    else {
                        boolean hasColor = mapView.nearbyFeatureHasColor(nearbyFeature);
                        if (hasColor) {
                            int color = mapView.nearbyFeatureGetColor(nearbyFeature);
                            
                            float lineWidth = mapView.nearbyFeatureGetLineWidth(nearbyFeature);
                            
                            boolean hasDashes = mapView.nearbyFeatureIsDashed(nearbyFeature);
                            float dashLen = -1;
                            float dashGap = -1;
                            // Dash length and gap are read only for dashed lines; solid lines pass
                            // -1 for both, together with hasDashes false.
                            if (hasDashes) {
                            	dashLen = mapView.nearbyFeatureGetDashLen(nearbyFeature);
                            	dashGap = mapView.nearbyFeatureGetDashGap(nearbyFeature);
                            }
                            image = BitmapUtil.imageForLine(-1, IMAGE_DIMENSION, IMAGE_DIMENSION, color, lineWidth, hasDashes, dashLen, dashGap);
                        }
                    }
                }
                else if (geometryType == 0) {
                    boolean hasImak = mapView.nearbyFeatureHasImage(nearbyFeature);
                    if (hasImak) {
                    	
                    	String imak = mapView.nearbyFeatureGetImage(nearbyFeature);
                    	image = getImakImage(context, imak);
                    }
                    else {
                    	// Without an image, a point gets an arc icon only when it has arc data and
                    	// the parameters could be populated; otherwise it gets no icon.
                    	if (mapView.nearbyFeatureHasCircularArc(nearbyFeature)) {
                    		CircularArcParameters arcParams = mapView.nearbyFeaturePopulateCircularArcParams(nearbyFeature);
                    		
                    		if (arcParams != null) {
                    			int radius = arcParams.radius;
                    			int color = arcParams.color;
                    			int outlineColor = arcParams.outlineColor;
                    			float startAngle = arcParams.startAngle;
                    			float endAngle = arcParams.endAngle;
                    			float outlineThickness = arcParams.outlineThickness;
                    			float arcThickness = arcParams.arcThickness;
                    			float sectorRadius = arcParams.sectorRadius;
                    			
                    			image = NativeMapView.createBitmapForArcFromPbfData(radius, color, outlineColor, startAngle, endAngle,
                    					outlineThickness, arcThickness, sectorRadius, context);
                    		}
                    	}
                    }
                }
            
            return image;
    }
}
