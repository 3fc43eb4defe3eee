/*
 * Shows a list of regions from fixed country codes, with names taken from RestUrls, plus a
 * "Favorite Stations" row coded -1. Each row is a TypeNameListElement. A tap reads its code, and
 * selectAction routes it. Favorites and most codes go to static helpers on
 * TidesAndCurrentsActivity. Codes 0 and 1 start that activity with a country extra, and a code
 * with no case would start AddMapActivity. The options menu only offers a home action and the
 * action-bar home button.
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

import milator.storage.RestUrls;

public class WeatherCountryListActivity extends ActivityWithBuiltInDialogs
{
	/**
	 * Both flags are true constants, so the else branches under them in selectAction never run.
	 */
	private final static boolean SUPPORT_USA = true;
	private final static boolean SUPPORT_DEU = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
	    setupView();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }    
    
    private void setScreenTitle()
    {
        String title = "Select Region!!";
        this.setTitle(title);
    }
    
    private void setupView()
    {
        setScreenTitle();
        // The adapter's type is left at its default, so rows are plain text.
        _listAdapter = new VectorBasedListAdapter(this);   
        RestUrls restUrls = RestUrls.getInstance();
        
        // A short, because TypeNameListElement stores its code as a short. Rows appear in the
        // order they are added, not in code order.
        short countryCode = 0;
        VectorBasedListAdapter.TypeNameListElement ele = 
              new VectorBasedListAdapter.TypeNameListElement(countryCode,
        		                                                    restUrls.getCountryName(countryCode));
        _listAdapter.addElement(ele);
 
        countryCode = 1;
        VectorBasedListAdapter.TypeNameListElement ele1 = 
              new VectorBasedListAdapter.TypeNameListElement(countryCode,
        		                                                    restUrls.getCountryName(countryCode));
        _listAdapter.addElement(ele1);
        
        countryCode = 3;
        VectorBasedListAdapter.TypeNameListElement ele2 = 
              new VectorBasedListAdapter.TypeNameListElement(countryCode,
        		                                                    restUrls.getCountryName(countryCode));
        _listAdapter.addElement(ele2);
        
        countryCode = 7;
        VectorBasedListAdapter.TypeNameListElement ele3 = 
              new VectorBasedListAdapter.TypeNameListElement(countryCode,
        		                                                    restUrls.getCountryName(countryCode));
        _listAdapter.addElement(ele3);
        
        countryCode = 4;
        VectorBasedListAdapter.TypeNameListElement ele4 = 
              new VectorBasedListAdapter.TypeNameListElement(countryCode,
        		                                                    restUrls.getCountryName(countryCode));
        _listAdapter.addElement(ele4);
        
        countryCode = 2;
        VectorBasedListAdapter.TypeNameListElement ele5 = 
              new VectorBasedListAdapter.TypeNameListElement(countryCode,
        		                                                    restUrls.getCountryName(countryCode));
        _listAdapter.addElement(ele5);
        
        countryCode = 26;
        VectorBasedListAdapter.TypeNameListElement ele6 = 
              new VectorBasedListAdapter.TypeNameListElement(countryCode,
        		                                                    restUrls.getCountryName(countryCode));
        _listAdapter.addElement(ele6);
        
        countryCode = 23;
        VectorBasedListAdapter.TypeNameListElement ele7 = 
              new VectorBasedListAdapter.TypeNameListElement(countryCode,
        		                                                    restUrls.getCountryName(countryCode));
        _listAdapter.addElement(ele7);
        
        // -1 marks the favorites row; its name is a literal rather than one looked up from
        // RestUrls.
        countryCode = -1;
        VectorBasedListAdapter.TypeNameListElement ele8 = 
              new VectorBasedListAdapter.TypeNameListElement(countryCode,
        		                                                    "Favorite Stations");
        _listAdapter.addElement(ele8);
              
        // The list is built in code and becomes the whole content view; no layout file is used.
        final ListView itemsView = new ListView(this);
        itemsView.setAdapter(_listAdapter);

        itemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
              ListItemClickBody((ListView) parent, view, position, id);
            }
        });    

        setContentView(itemsView);
    }

    /**
     * The cast holds because setupView adds only TypeNameListElement items.
     */
    private void ListItemClickBody(ListView parent, View view, int position, long id)	
    {
        ListAdapter adapter = parent.getAdapter();
        Object tobj = adapter.getItem(position);
        if (tobj != null)
        {
        	VectorBasedListAdapter.TypeNameListElement ele = (VectorBasedListAdapter.TypeNameListElement)tobj;
        	// The short code widens to int, so -1 stays -1 and reaches the favorites case.
        	int type = (int)ele.getType();
        	selectAction(type);
        }
    }

    private void selectAction(int type)
    {
    	switch(type)
    	{
    	case -1:
    		selectFAV();
    		break;
    		
    	case 0:
    		if (SUPPORT_USA)
    			selectUSA();
    		else
    			selectCountry(type);
    		break;
    		
    	case 1:
    		selectCanada();
    		break;
    		
    	case 2:
    		// With SUPPORT_DEU true, code 2 goes to selectCountry(2).
    		if (SUPPORT_DEU)
    			selectCountry(type);
    		else
       			selectCountry(0);
    		break;

    	// These codes all go through the generic tide-prediction helper.
    	case 3:
    	case 4:
    	case 7:
    	case 23:
    	case 26:
    		selectCountry(type);
    		break;
    			
    	// Every code added in setupView has its own case, so only a code added later without a
    	// case would open AddMapActivity.
    	default:
    		{
    			Intent intent = new Intent(this, AddMapActivity.class);
    			intent.putExtra("country", ""+type);
    			startActivity(intent);
    			break;
    		}
    	}
    }
    
    /**
     * The country code is passed as a string extra.
     */
    private void selectUSA()
    {
    	Intent intent = new Intent(this, TidesAndCurrentsActivity.class);
		intent.putExtra("country", "0");
		startActivity(intent);
     }
    
    private void selectCanada()
    {
    	Intent intent = new Intent(this, TidesAndCurrentsActivity.class);
		intent.putExtra("country", "1");
		startActivity(intent);
    }
    
    private void selectCountry(int countryCode)
    {
    	TidesAndCurrentsActivity.tidePredictionAction(this, countryCode);
    }
    
    private void selectFAV()
    {
    	TidesAndCurrentsActivity.favoriteStationsAction(this);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		addHomeButtonToMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	    case 9999:
    	  return goToHomeScreen(this);
	    	
	    // The action-bar home button is handled by actionBarButtonClick.
	    case android.R.id.home:
	      return actionBarButtonClick();
	    }
	    
	    return false;
	}

	/**
	 * Treats the action-bar button like the default back action.
	 */
	@Override
	protected boolean actionBarButtonClick()
	{
		return defaultBackButtonAction();
	}

	private VectorBasedListAdapter _listAdapter;
}
