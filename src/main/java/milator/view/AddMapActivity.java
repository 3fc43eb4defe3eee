/*
 * Chart-download start screen for a single country. onCreate parses the "country" extra (a decimal
 * string) and validates it through RestUrls. On any failure it shows a toast and finishes;
 * otherwise it builds a ListView of three TypeNameListElement choices. A tap reads the tapped
 * element's type code, and selectAction routes it to one of three actions: the chart catalog
 * loader, SearchMapActivity, or HelloActivity for visual area selection. Each action carries the
 * stored _countryCode. That field is written once in onCreate and only read afterwards.
 */
package milator.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import milator.storage.BaseMap;
import milator.storage.RestUrls;
import milator.view.VectorBasedListAdapter.TypeNameListElement;

/**
 * Control for the start up screen where the decision to download can be made.
 * There is an option of browsing the chart catalog, of searching for a chart,
 * and of visually picking a marine chart.
 */
public class AddMapActivity extends ActivityWithBuiltInDialogs {

	/**
	 * When true, the visual-select entry is added before the other two, so it is the first element
	 * in the adapter.
	 */
	private static final boolean SUPPORT_VISUAL_DOWNLOAD = true;
	
	private int _countryCode;
	private VectorBasedListAdapter _listAdapter;

	/**
	 * Type codes stored in each list element and matched in selectAction; they must stay distinct
	 * or a tap would run the wrong action.
	 */
	private static final short FEATURED_MAPS = 0;
	private static final short SEARCH_MAPS = 1;
	private static final short VISUAL_SELECT = 2;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Missing extras (NullPointerException), a non-numeric string (NumberFormatException) and
    	// a code rejected by RestUrls all end in the same catch.
    	try {
    		Intent intent = getIntent();
    		String countryCode = (String)(intent.getExtras().getString("country"));
    		_countryCode = Integer.parseInt(countryCode);
    		boolean isvalid = RestUrls.isValidCountryCode(_countryCode);
    		
    		if (!isvalid)
    			throw new IllegalStateException("Invalid country code");
    		
    	}
    	catch (Exception ex)
    	{
    		issueErrorAndFinish();
    		// Returning here keeps setupView from running on an activity that is already
    		// finishing.
    		return;
    	}
    	setupView(_countryCode);
    }
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
	private void issueErrorAndFinish() {
		String str = "Illegal country code use for starting the activity : AddMapActivity.";
		Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
		toast.show();
		this.finish();
	}
    
	private void setScreenTitle()
	{
		String countryName = "";
		// A code of -1 leaves the name empty, giving the title "Download Marine Charts for !!".
		if(_countryCode != -1)
		{
			RestUrls rurls = RestUrls.getInstance();
			countryName = rurls.getCountryName(_countryCode);
		}
		setTitle("Download Marine Charts for " + countryName + "!!");
	}
    
	private void setupView(int countryCode) {
		setScreenTitle();
		
		_listAdapter = new VectorBasedListAdapter(this);
		
        if (SUPPORT_VISUAL_DOWNLOAD)
        {
        	VectorBasedListAdapter.TypeNameListElement ele = new TypeNameListElement(VISUAL_SELECT, "Visual Download/Select Area");
        	_listAdapter.addElement(ele);
        }
		TypeNameListElement ele = new TypeNameListElement(FEATURED_MAPS, "Chart Catalog");
		_listAdapter.addElement(ele);
		ele = new TypeNameListElement(SEARCH_MAPS, "Search Charts");
		_listAdapter.addElement(ele);
        
        // The ListView is built in code and becomes the whole content view, so no layout resource
        // is involved.
        ListView itemsView = new ListView(this);
        itemsView.setAdapter(_listAdapter);
        
		itemsView.setOnItemClickListener(
	            new AdapterView.OnItemClickListener()
	            {
	                public void onItemClick(AdapterView par, View view, int pos, long id)
	                {
	                    ListItemClickBody(((ListView)par), view, pos, id);
	                }
	            }
	        );
		setContentView(itemsView);
     }

    /**
     * Goes through the parent's adapter, which is _listAdapter. The cast is valid because
     * setupView adds only TypeNameListElement entries.
     */
    private void ListItemClickBody(ListView parent,  View view, int pos, long id)
    {
        ListAdapter adapter = parent.getAdapter();
        Object tobj = adapter.getItem(pos);
        if(tobj == null)
            return;
        
        TypeNameListElement ele = (TypeNameListElement)tobj;
        int type = ele.getType();
        selectAction(type);
    }
        		
	/**
	 * A type that matches none of the three codes is silently ignored.
	 */
	private void selectAction(int type)
	{
		switch(type)
		{
		case FEATURED_MAPS:
		    featuredMapsAction();
		    break;
		case SEARCH_MAPS:
		    searchMapsAction();
		    break;
		case VISUAL_SELECT:
			visualSelectAction();
			break;
		default:
			break;
		}
	}
	
	private void featuredMapsAction()
	{
		RncScreenLoaderUtil.startCorrectActivity(this, _countryCode, "top.top");
	}

	private void searchMapsAction()
	{
		Intent intent = new Intent(this, SearchMapActivity.class);
		// The code is passed back as a string (for example 5 becomes "5"), the same form onCreate
		// reads from its own "country" extra.
		intent.putExtra("country", "" + _countryCode);
		startActivity(intent);
	}
	
	private void visualSelectAction()
	{
		Intent intent = new Intent(this, HelloActivity.class);
		intent.putExtra("mode","mm");
		// The map key is derived from the country code and 0; the view name comes from the country
		// code alone.
		String mapKey = BaseMap.getMapKey(_countryCode, 0);
		String viewName = BaseMap.getViewName(_countryCode);
		intent.putExtra("key",mapKey);
        intent.putExtra("name",viewName);
        intent.putExtra("sl","sa");
		startActivity(intent);
	}
	
	//===============================================================
	// Menu
	//===============================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		addHomeButtonToMenu(menu);
		return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for any id not matched below, which lets default menu handling continue.
        boolean rv = false;
        switch (item.getItemId()) {
        case 9999: // home menu button
            rv = goToHomeScreen(this);
            break;
        case android.R.id.home:
        	rv = actionBarButtonClick();
        	break;
        }
        return rv;
    }
    
    @Override
	protected boolean actionBarButtonClick()
	{
    	return defaultBackButtonAction();  		
	}
}
