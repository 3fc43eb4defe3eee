/*
 * Hosts the settings screen, whose form and Save/Cancel buttons come from OptionsViewBuilder; a
 * successful save or a cancel closes the activity, while a rejected save shows the builder's error
 * message in an info dialog. The options menu adds a home entry and three actions: a diagnosis
 * report, cache deletion and registration. The diagnosis action gathers device ids, display
 * density and Build fields into tagged text and shows it in a copyable dialog next to the support
 * address. Cache deletion runs through a deleter object that the activity keeps so it can pass on
 * its own pause.
 */
package milator.view;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import milator.storage.DeviceContext;
import milator.storage.RestUrls;

public class OptionsActivity extends ActivityWithBuiltInDialogs
{
	/**
	 * Builds the settings view and reports Save and Cancel presses through the two listeners
	 * attached in onCreate.
	 */
	private OptionsViewBuilder _optBuilder;
	
	/**
	 * err tells whether the builder rejected the input; with no error the screen closes, otherwise
	 * errMesg is shown in the prepared info dialog and the screen stays open so the values can be
	 * corrected.
	 */
	OptionsViewBuilder.OptionsClickListener _saveClick = new OptionsViewBuilder.OptionsClickListener()
	{
		@Override
		public void onClick(View v, boolean err, String errMesg)
		{
			if (!err)
			{
				finish();
			}
			else
			{
				String title = "Settings Error";
				prepareInfoDialog(title, errMesg, null);
				showDialog(1);
			}
		}
	};
	
	/**
	 * Closes the screen without looking at err, so nothing entered is checked or kept here.
	 */
	OptionsViewBuilder.OptionsClickListener _cancelClick = new OptionsViewBuilder.OptionsClickListener()
	{
		@Override
		public void onClick(View v, boolean err, String errMesg)
		{
			finish();
		}
	};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
		setTitle("Settings");

		_optBuilder = new OptionsViewBuilder(this);
		
		_optBuilder.setSaveClickListener(_saveClick);
		_optBuilder.setCancelClickListener(_cancelClick);
                    
    	View view = _optBuilder.getView();
    	setContentView(view);
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Any tap dismisses dialog 7; dismissDialog throws if that dialog was never shown, and the
	 * empty catch ignores that case.
	 */
	AdapterView.OnItemClickListener _actionListCallback = new AdapterView.OnItemClickListener() 
	{
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) 
        {
            try {
            	dismissDialog(7);
            } catch (Exception e) {
            }
        }
    };
    
    /**
     * Menu item ids; onOptionsItemSelected switches on these same values, so they must stay
     * distinct from each other and from the other ids handled there.
     */
    private static final int DIAGNOSE_CONTEXT_ID = 0;
    private static final String DIAGNOSE_CONTEXT_STR="Diagnose Contexts";
    
    private static final int PURGE_ALL_CACHE_ID = 1;
    private static final String PURGE_ALL_CACHE_STR="Delete Cache";    
    
    private static final int REGISTER_ID = 2;
    private static final String REGISTER_STR="Register";
    
    private String[] getDeviceInfoContexts()
    {
    	String beingUsed = DeviceContext.getDeviceId();
    	String usingTpm = DeviceContext.getAndroidIdUsingPhoneManager(this);
    	String usingSecure = DeviceContext.getAndroidIdUsingPhoneManager(this);
    	String usingDeprecated = DeviceContext.getAndroidIdDeprecated(this);
    	String[] retVal = { beingUsed, usingTpm, usingSecure, usingDeprecated };
    	
    	return retVal;
    }
    
    /**
     * Turns null into an empty string, so string concatenation in the report never writes the word
     * null between tags.
     */
    private static final String NullToEmpty(String value)
    {
    	return (value == null)?"":value;
    }
    
    /**
     * Joins DeviceContext ids, the density scale factor, the window's display density and three
     * Build fields into one diag element, one tag per line. For example, with PRODUCT "p", MODEL
     * "m" and DISPLAY "d" the device line reads <device><![CDATA[p m d]]></device>.
     */
    private String getDiagnosisString()
    {
    	String beingUsed = DeviceContext.getDeviceId();
    	beingUsed = NullToEmpty(beingUsed);
    	
    	String usingTpm = DeviceContext.getAndroidIdUsingPhoneManager(this);
    	usingTpm = NullToEmpty(usingTpm);
    	
    	String usingSecure = DeviceContext.getAndroidIdUsingSecure(this);
    	usingSecure = NullToEmpty(usingSecure);
    	
    	String usingDeprecated = DeviceContext.getAndroidIdDeprecated(this);
    	usingDeprecated = NullToEmpty(usingDeprecated);

    	String fakeid = DeviceContext.getFakeDeviceId();
    	fakeid = NullToEmpty(fakeid);
    	
    	String topdir = DeviceContext.getTopDirectory();
    	topdir = NullToEmpty(topdir);
    	
    	StringBuffer buf = new StringBuffer();
    	buf.append("<diag>\n");
    	
    	buf.append("<cur>" + beingUsed + "</cur>\n");
    	buf.append("<tpm>" + usingTpm + "</tpm>\n");
    	buf.append("<sec>" + usingSecure + "</sec>\n");
    	buf.append("<dep>" + usingDeprecated + "</dep>\n");
    	buf.append("<fke>" + fakeid + "</fke>\n");
    	buf.append("<dir>" + topdir + "</dir>\n");

		buf.append("<dsf>" + DeviceContext.getDensityScaleFactor() + "</dsf>\n");
		
		// Filled from the default display of this activity's window, so the density is that of the
		// screen the activity runs on.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		buf.append("<den>" + metrics.density + "</den>\n");
	        
        // A null Build field becomes an empty string; with all three empty the device line still
        // holds its two separating spaces.
        String deviceName = "";
        String field = Build.MODEL;
        if (field != null)
        {
        	deviceName = field;
        }
        
        String platformVersion = "";
        field = Build.DISPLAY;
        if (field != null)
        {
        	platformVersion = field;
        }

        String manufacturerName = "";
        field = Build.PRODUCT;
        if (field != null)
        {
        	manufacturerName = field;
        }
        
        buf.append("<device><![CDATA[" + manufacturerName + " " + deviceName + " "
        		+ platformVersion + "]]></device>\n");
        
    	buf.append("</diag>\n");
    	
    	return buf.toString();
    }
    
    /**
     * Puts the report in a text input dialog so it can be copied; the prompt names the support
     * address taken from RestUrls.
     */
    private void diagnoseContexts()
    {
    	String str = getDiagnosisString();

    	RestUrls ru = RestUrls.getInstance();
    	String emailAddr = ru.getSupportEmail(); 
    	
    	prepareTextInputDialog("Diagnosis Info", "Copy paste and email to:" + emailAddr, str, null, null);
    	showDialog(4);
    }
    
    /**
     * Latest cache deleter, kept so onPause can notify it; null until Delete Cache is first
     * chosen.
     */
    private BaseMapCacheDeleterUtil _bmcdu = null;
    
    @Override
	protected void onPause() 
    {
		if (_bmcdu != null)
		{
			_bmcdu.OnActivityPause();
		}
		super.onPause();
	}

	void purgeAllCache() 
    {
    	// Each call builds a new deleter and replaces the reference, so only the most recent one
    	// receives the pause notice.
    	_bmcdu = new BaseMapCacheDeleterUtil(this);
    	_bmcdu.execute();    
    }
    
    private void registerAction()
    {
    	// Starts key verification for this activity with a null second argument; nothing here
    	// waits for its result.
    	KeyVerificationUtil kvu = new KeyVerificationUtil(this, null);
    	kvu.execute();    	    	
    }
    
    /* Invoked once when the options menu is created.  */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{    	
    	// The home entry is added first, then the three actions in id order; returning true lets
    	// the menu be shown.
    	addHomeButtonToMenu(menu);

    	menu.add(0, DIAGNOSE_CONTEXT_ID, 0, DIAGNOSE_CONTEXT_STR);
    	menu.add(0, PURGE_ALL_CACHE_ID, 0, PURGE_ALL_CACHE_STR);
    	menu.add(0, REGISTER_ID, 0, REGISTER_STR);
    	    	
		return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handled items return true; an unknown id returns false so the framework may pass the
		// selection on.
		boolean retVal = true;
		
		switch (item.getItemId()) 
		{
			case DIAGNOSE_CONTEXT_ID:
				diagnoseContexts();
				break;
				
			case PURGE_ALL_CACHE_ID:
				purgeAllCache();
				break;
				
			case REGISTER_ID:
				registerAction();
				break;

			// Id 9999 is sent to goToHomeScreen, whose result becomes the return value.
			case 9999:
	            retVal = goToHomeScreen(this);
				break; 
				
                    // The action bar's up button goes through actionBarButtonClick, which here
                    // falls back to the default back action.
                    case android.R.id.home:
                retVal = actionBarButtonClick();
                break;
                    
			default:
				retVal = false;
				break;
		}
	
		return retVal;
	}

	@Override
	protected boolean actionBarButtonClick() {
		return defaultBackButtonAction();
	}
    
}
