/*
 * Reads the launch extras to choose between a country catalog and favorites, then passes those
 * values to StationEntryListViewBuilder, which supplies the content view and loads the list.
 * Lifecycle callbacks forward pause and resume to that builder, and the options menu routes
 * Register to it. If the extras are missing or invalid, the activity shows a toast and finishes
 * before any builder exists, so the later calls test the builder for null.
 */
package milator.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import milator.storage.RestUrls;

/**
 * Shows a list of stations, either from a country catalog or from
 * the user's favorites.
 */
public class StationListActivity  extends ActivityWithBuiltInDialogs  
{
    // Key that says what mode the activity should use to start.
	public static final String MODE_KEY = "mode";
	// if the mode value is this then lets do favorites.
	public static final String FAVORITES_MODE_VALUE = "favorites";

	private StationEntryListViewBuilder _viewBuilder;
	private int _mode;
	/**
	 * In favorites mode these three hold -1, -1 and an empty key, and they reach the builder
	 * unchanged.
	 */
	private int _countryCode;
	private int _catalogType;
	private String _key;

	private static final int REGISTER_ID = 0;
    private static final String REGISTER_STR = "Register";
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

        // 0 = country catalog mode, 1 = favorites mode
        _mode = 0;
        try 
        {
        	// With no extras this bundle is null, and the next line throws; the catch turns that
        	// into the error toast.
        	Bundle bundle = getIntent().getExtras();
        	String modeKey = bundle.getString(MODE_KEY);
        	// Any mode value other than the favorites string, including a missing one, keeps
        	// catalog mode.
        	if (modeKey != null && modeKey.equals("") == false)
        	{
        		if (modeKey.equals(FAVORITES_MODE_VALUE))
        		{
        			_mode = 1;
        		}
        	}

        	if (_mode == 0)
        	{
        	
        		String countryCodeStr = bundle.getString("country");
        		// A missing or non-numeric country string makes parseInt throw, which also ends in
        		// issueErrorAndFinish.
        		_countryCode = (int)Integer.parseInt(countryCodeStr);
        	
        		boolean isvalid = RestUrls.isValidCountryCode(_countryCode); 
        		if (isvalid == false)
        			throw new IllegalStateException("Invalid country code");

        		String catalogKey = bundle.getString("key");
        		if (catalogKey == null || catalogKey.equals(""))
        			throw new IllegalStateException("Invalid catalog key");
        	
        		_key = catalogKey;

        		String catalogTypeStr = bundle.getString("ctype");
        		if (catalogTypeStr == null || catalogTypeStr.equals(""))
        			throw new IllegalStateException("Invalid catalog type");

        		// The catalog type must parse as an integer; the check above only rejects null or
        		// empty text.
        		_catalogType = (int)Integer.parseInt(catalogTypeStr);
        	}
        	else
        	{
        		_countryCode = -1;
        		_catalogType = -1;
        		_key = "";
        	}
        } 
        catch (Exception ex) 
        {
        	issueErrorAndFinish();
            // Returning here leaves _viewBuilder null, and no content view is set.
            return;
        }
        
        // The builder's view becomes the content view first, and loadFile starts only after that.
        _viewBuilder = new StationEntryListViewBuilder(this, _mode, _countryCode, _catalogType, _key);
        View tv = _viewBuilder.getView();
        setContentView(tv);        
        
        _viewBuilder.loadFile();
    }
    
    public void onConfigurationChanged(Configuration arg0)
    {
    	super.onConfigurationChanged(arg0);
    }
    
    private void issueErrorAndFinish()
    {
        String str = "Illegal country code or key or catalogtype use for starting the activity : StationCatalogKeyValueActivity.";
        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
        finish();
    }
    
    
    private void cancelBackgroundThreads()
    {
    	// This null check covers an onCreate that ended early with an error.
    	if (_viewBuilder != null)
    	{
    		_viewBuilder.OnActivityPause();
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
   
    	// Background work is stopped here as well as in onPause.
    	cancelBackgroundThreads();
    	super.onSaveInstanceState(outState);
    }

    @Override 
    protected void  onPause() 
    {
    	cancelBackgroundThreads();
        super.onPause();
        return;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (_viewBuilder != null)
        {
            // Resumes whatever the builder stopped in cancelBackgroundThreads.
            _viewBuilder.OnActivityResume();
        }
    }


	@Override
 	public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Home button
		addHomeButtonToMenu(menu);
		
		// Add the register button
		menu.add(0, REGISTER_ID, 0, REGISTER_STR);
    	// Returning true lets the menu be shown.
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean retval = false;

    	switch (item.getItemId())
    	{
    	case android.R.id.home:
    		retval = actionBarButtonClick();
    		break;

    	// home menu item
    	case 9999:
    	    retval = goToHomeScreen(this);
    		break;

    	// This is reported as handled only when a builder exists to take the register action;
    	// otherwise it returns false.
    	case REGISTER_ID:
    		if (_viewBuilder != null)
    		{
    			_viewBuilder.registerAction();
    			retval = true;
    		}
    		break;
    		
    	default:
    		retval = false;
    		break;
    	}
    	return retval;
    }

	@Override 
	protected boolean  actionBarButtonClick()
    {
        // The action bar button behaves like the base class's default back action.
        return defaultBackButtonAction();
    }


}

// end of file
