/*
 * Lists the charts of one catalog page, with name and scale, for the country code and key passed
 * in the starting intent, and downloads a chart when its row is tapped. RncScreenLoaderUtil loads
 * the page in the background and calls fileLoaded with RncMapEntry objects, and each entry is
 * wrapped in a row object for the adapter. The options menu registers a key, reorders the rows by
 * name or by scale, or queues every listed chart for bulk download through the base class.
 */
package milator.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Enumeration;
import java.util.Vector;

import milator.rnccatalog.RncMapEntry;
import milator.storage.RestUrls;
import milator.util.UnitUtil;

public class RncCatalogWithScaleActivity extends
 									MapdownloadActivityBase implements

									RncScreenLoaderUtil.RncScreenLoaderUtilListener {
	/**
	 * Menu item ids; onOptionsItemSelected also handles 9999 as the home item.
	 */
	private static final String BULK_DOWNLOAD = "Bulk Download";
	private static final int BULK_DOWNLOAD_ID = 3;
	private static final String ORDER_BY_SCALE = "Order By Scale";
	private static final int ORDER_BY_SCALE_ID = 2; 
	private static final String ORDER_BY_NAME = "Order By Name";
	private static final int ORDER_BY_NAME_ID = 1; 
	private static final String REGISTER_STR = "Register";
	private static final int REGISTER_ID = 0; 
	
	
	
	private int    _countryCode;
	private String _key;
	
	
	private ListView                 _listView      = null;                     // presented list-view
	private RncCatalogWithScaleAdapter   _listAdapter;	                            // presented list-view adapter
	
	
	private RncScreenLoaderUtil      _rslutil        = null;                    // interface to loading catalog (from disk/wan) 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 


		// Any failure, from missing extras or a non-numeric country code to an invalid code or an
		// empty key, shows a toast and finishes; the return skips view setup and the load.
		try {
			Bundle extras = getIntent().getExtras();
			String countryCode = extras.getString("country");
			_countryCode =
				Integer.parseInt(countryCode);
			boolean isvalid = RestUrls.isValidCountryCode(_countryCode);
			if (!isvalid) {
				throw new IllegalStateException("Invalid country code");
			}
			String catalogFileKey = extras.getString("key");
			if (catalogFileKey == null || catalogFileKey.equals("")) {
				throw new IllegalStateException("Invalid catalog key");
			}
			_key = catalogFileKey;
		}  catch (Exception e) {
			issueErrorAndFinish();
			return;
		}
        
		setupView();


		loadCatalogFile(_countryCode, _key);

	}


	public void onConfigurationChanged(Configuration newConfig) {
		// put in minimal work here.
		super.onConfigurationChanged(newConfig);
	}


	private void issueErrorAndFinish() {
		String str = "Illegal country code or key use for starting the activity : RncCatalogActivity.";
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
		finish();
	}


	
    private void setScreenTitle()
    {
    	setTitle("Select chart to download.");
    }
	
	

	private void setupView() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);	    
		View view         = inflater.inflate(R.layout.catalog_screen_view, null);

		_listView = (ListView)view.findViewById(R.id.list);
		
		_listAdapter =
			new RncCatalogWithScaleAdapter(this);
		
		_listView.setAdapter(_listAdapter);
		_listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView parent, View view, int position, long id) {
						ListItemClickBody((ListView)parent,view, position,id);
					}
				});

		// set the view
		setContentView(view);

	}



	/**
	 * Each call starts a fresh background loader whose result arrives in fileLoaded.
	 */
	private void loadCatalogFile(int countryCode, String key) {
		_rslutil = new RncScreenLoaderUtil(countryCode, key, this, this);
		_rslutil.execute();
	
	}

	

	/**
	 * A null result leaves the list as it is; otherwise populateListView replaces the rows.
	 */
	public void fileLoaded(Vector objV, int catalogFileType) {
		if (objV != null) {
			_listView.setVisibility(View.VISIBLE);
			populateListView(objV);
		}
	}

	/**
	 * Rows are RncListFieldWithScaleObject items; the map key and display name of the tapped row
	 * go to the inherited downloadMap.
	 */
	private void ListItemClickBody(final ListView parent, final View view,
			final int position, final long id) {
		ListAdapter adapter = parent.getAdapter();
		Object tobj = adapter.getItem(position);
		if (tobj != null) {
			RncListFieldWithScaleObject ele = 
				(RncListFieldWithScaleObject)tobj;
			String mapKey = ele.getKey();
			String viewName = ele.getName();
			selectAction(mapKey, viewName);
		}
	}


	private void selectAction(String key, String value) {
		downloadMap(key, value);
	}

	/**
	 * Each element is cast to RncMapEntry, and the adapter is cleared first so a reload replaces
	 * the rows.
	 */
	private void populateListView(Vector objV) {

		if (objV != null) {
			_listAdapter.removeAllElements();
			Enumeration iter = objV.elements();
			while (iter.hasMoreElements()) {
				RncMapEntry sr =
					(RncMapEntry)iter.nextElement();
				RncListFieldWithScaleObject obj =
					new RncListFieldWithScaleObject(sr);
				_listAdapter.addElement(obj);
			}
		}
	}


	



	public boolean onCreateOptionsMenu(Menu menu) {
		addHomeButtonToMenu(menu);
		menu.add(0, REGISTER_ID, 0, REGISTER_STR);
		menu.add(0, ORDER_BY_NAME_ID, 0, ORDER_BY_NAME);
		menu.add(0, ORDER_BY_SCALE_ID, 0, ORDER_BY_SCALE);
		menu.add(0, BULK_DOWNLOAD_ID, 0, BULK_DOWNLOAD);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// result starts true so each handled item reports consumption; only the home cases compute
		// it and default clears it, so unknown ids return false and reach the framework.
		boolean result = true;

		switch (item.getItemId()) {
		case REGISTER_ID:
			registerNewKey();
			break;
		
		case 9999:
			result = goToHomeScreen(this);
			break;
		case ORDER_BY_NAME_ID:
			_listAdapter.orderByName();
			break;
		case ORDER_BY_SCALE_ID:
			_listAdapter.orderByScale();
			break;
		case BULK_DOWNLOAD_ID:
			downloadInBulkAction();
			break;
		case android.R.id.home:
			result = actionBarButtonClick();
			break;
		default:
			result = false;
			break;
		}

		return result;
	}
	
	protected boolean actionBarButtonClick() {
		return defaultBackButtonAction();
	}
	
    /**
     * Takes every row from the adapter as key/name pairs and passes them to downloadChartsInBulk
     * with the arguments true and 15; a null vector skips the download.
     */
    private void downloadInBulkAction() {
    	Vector keyNamePairV = _listAdapter.getAsKeyNamePairV();
    	if (keyNamePairV != null) {
    		downloadChartsInBulk(keyNamePairV, true, 15);
    	}
    }
	
	/**
	 * Adapter whose rows are all drawn by the base class's name-and-scale layout.
	 */
	private class RncCatalogWithScaleAdapter
		extends AbstractRncListWithScaleAdapter {
		
		RncCatalogWithScaleAdapter(Context context) {
			super(context);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			return getViewWithNameAndScale(position, convertView, parent);
		}
	}
	
	/**
	 * Wraps an RncMapEntry for the list. The name shows at top left and the scale, formatted by
	 * UnitUtil.ScaleAsString, shows at bottom left; both right-hand slots are empty strings.
	 */
	private class RncListFieldWithScaleObject extends AbstractRncListWithScaleAdapter.AbstractRncListFieldWithScaleObject {
		RncMapEntry _sr = null;
		
		public RncListFieldWithScaleObject(RncMapEntry sr) {
			_sr = sr;
		}
		
		public String getName() {
			return _sr.getViewName();
		}
		
		public String getKey() {
			return _sr.getMapKey();
		}
		
        public String getTopLeft() { 
        	return _sr.getViewName();
        }
        
        public String getTopRight() { 
        	return "";
        }
        
        public String getBottomLeft() { 
        	float scale = _sr.getScale();
        	return UnitUtil.ScaleAsString(scale);
        }
        
        public String getBottomRight() { 
        	return "";
        }

		public float getScale() {
			return _sr.getScale();
		}
		
		public String getMapKey() {
			return _sr.getMapKey();
		}
		
		public String getViewName() {
			return _sr.getViewName();
		}
	};


}
