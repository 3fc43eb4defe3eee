/*
 * Shows a list of the countries AppType reports as supported, each labelled with the name RestUrls
 * gives for its code, and opens AddMapActivity for the chosen one. setupView fills a
 * VectorBasedListAdapter with one element per country. It then wires a click listener that reads
 * the tapped element back out of the adapter and passes its country code to selectAction. The
 * options menu offers home navigation through the base class.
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

import milator.storage.AppType;
import milator.storage.RestUrls;
import milator.util.IntVector;

public class CountryListActivity extends ActivityWithBuiltInDialogs {
    
    private static final boolean SUPPORT_CARIBBEAN = true;

    private static final boolean SUPPORT_GERMANY = true;

    private static final boolean SUPPORT_SOUTHAFRICA = true;

    private static final boolean SUPPORT_CANADA = true;
    
    private VectorBasedListAdapter _listAdapter;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
        setupView();
    }
    
    @Override
    public void onConfigurationChanged(Configuration arg0) {
	super.onConfigurationChanged(arg0);
    }
    
    private void setScreenTitle() {

	this.setTitle("Select Region!!");
    }
   
    private void setupView() {
	setScreenTitle();
	
	_listAdapter = new VectorBasedListAdapter(this);
	
	RestUrls restUrls = RestUrls.getInstance(); 
	
	IntVector countryV = AppType.getSupportedCountries();
	int num = countryV.size();
	for (int i=0; i<num; i++)
	{
	    // Each code is narrowed to short before being stored in a list element together with its
	    // display name.
	    short countryCode = (short) countryV.elementAt(i);
	    
	    VectorBasedListAdapter.TypeNameListElement ele = new VectorBasedListAdapter.TypeNameListElement(countryCode, restUrls.getCountryName(countryCode));
	    _listAdapter.addElement(ele);
	}
	
	ListView itemsView = new ListView(this);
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
     * Looks up the tapped element by position in the adapter rather than through the clicked view;
     * a null item is ignored.
     */
    private void ListItemClickBody(ListView parent, View view, int position, long id /* Unused */) {
	ListAdapter adapter = parent.getAdapter();
	
	Object tobj  = adapter.getItem(position);

	if (tobj != null)
	{
	    VectorBasedListAdapter.TypeNameListElement ele = (VectorBasedListAdapter.TypeNameListElement) tobj;
	    
	    int type =  ele.getType();
	    
	    selectAction(type);
	}
    }


    private void selectAction(int type)
    {
	// The country code is passed as a decimal string under the key country, so code 7 becomes "7".
	Intent intent = new Intent(this, AddMapActivity.class);
	
	intent.putExtra("country", "" + type);
		
	// Start the activity
	startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	addHomeButtonToMenu(menu);
        return true;
    }	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled;

	// The up button maps to the default back action, item 9999 goes to the home screen through the
	// base class, and anything else is reported as unhandled.
	switch (item.getItemId()) {
	case android.R.id.home:
	    handled = actionBarButtonClick();
	    break;
	case 9999:
	    handled = goToHomeScreen(this);
	    break;
	default:
	    handled = false;
	    break;
	}
	return handled;
    }
    
    protected boolean actionBarButtonClick()
    {
	return defaultBackButtonAction();
    }
}
