/*
 * Shows the downloaded maps as a list and has two modes, told apart only by the ListView choice
 * mode. In normal mode a tap opens a map, or the "Add Maps+" row opens the country list. In edit
 * mode the list allows multiple checks and gets a Delete/Cancel footer. Delete passes the checked
 * keys to a StorageOpWorker on a background thread, behind progress dialog 3. The worker reports
 * back through operationDone, which hands off to the UI thread. Pausing drops the worker
 * reference, and a result that arrives after that is ignored.
 */
package milator.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Vector;

import milator.storage.MapDb;
import milator.storage.StorageOpListener;
import milator.storage.StorageOpWorker;
import milator.util.Pair;

public class MapnameScreen extends ActivityWithBuiltInDialogs
	implements AdapterView.OnItemClickListener, StorageOpListener
{
	/**
	 * Footer with the Delete and Cancel buttons, created once by getFooterView and cached so the
	 * same instance can be removed and added again on each mode switch.
	 */
	View _footerView = null;
	private LayoutInflater mInflater;
	private StorageOpWorker        _storageWorker = null;
	
	private static final int EDIT_ID = 0;
	private static final String EDIT_STR = "Edit";
	private static final String CANCEL_EDIT_STR = "Cancel-Edit";
	
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);  
		
    	mInflater = (LayoutInflater)getSystemService (LAYOUT_INFLATER_SERVICE);
    	
    	// The list starts in normal mode: switchToEditMode(false) builds the adapter, attaches it
    	// and sets this activity as the click handler before the list becomes the content view.
    	_itemsView = new ListView(this);
    	_mnla = new MapnameListAdapter(this, MapnameListAdapter.MAPVIEW_MODE);
    	switchToEditMode(false);
    	setContentView (_itemsView);
	}
	
	ListView _itemsView;
	MapnameListAdapter _mnla;
		
	// Whenever you click on one of the listitems, load the maptracker, 
	// and provide relevant data
	public void onItemClick (AdapterView parent,
								View v,
								int position,
								long listItemID)
	{
		ListAdapter la = (ListAdapter) parent.getAdapter();
		Object obj = la.getItem(position);
		if (obj != null)
		{
			// Each row is a Pair of map key and display name; the key "Add Maps+" marks the extra
			// row that leads to getting more maps.
			Pair p = (Pair) obj;
			String keyName = (String)p.first;
			// The activity is finished before the country list starts, so going back from that
			// list does not return here.
			if (keyName.equals("Add Maps+"))
			{
				// close this activity and go to the country list
				finish(); 
				Intent intent = new Intent (this, CountryListActivity.class);
				startActivity (intent);
			}
			else
			{
			
				String localViewName = (String)p.second;
				MapDb map = MapDb.getInstance();
				// A listed map whose data is no longer stored gets info dialog 1 instead of being
				// opened.
				boolean exists = map.mapExists(keyName);
				if (exists == false)
				{
					String title = "Error - Missing map";
					String mesg = "This map is missing. Please re-download.";
					prepareInfoDialog (title, mesg, null);
					showDialog (1);
				}
				else
				{
					// The map view receives mode "mm" together with the map key and its display
					// name.
					Intent intent = new Intent (this, HelloActivity.class);
					intent.putExtra ("mode", "mm");
					intent.putExtra ("key", keyName);
					intent.putExtra ("name", localViewName);
					startActivity (intent);	
				}
			}
		}
	}
	
	private boolean isEditMode()
	{
		// Any choice mode other than CHOICE_MODE_NONE counts as edit mode; switchToEditMode sets
		// either NONE or MULTIPLE.
		int choiceMode = _itemsView.getChoiceMode();
		boolean inEditMode = !(choiceMode == ListView.CHOICE_MODE_NONE);
		
		return inEditMode;
	}
	
	private void toggleEditMode()
	{
		int currMode = _itemsView.getChoiceMode();

		boolean inEditMode = isEditMode();
		
		if (inEditMode == false)
		{
			switchToEditMode (true);
		}
		else
		{
			switchToEditMode (false);
		}
	}
	
	private void switchToEditMode (boolean makeEdit)
	{
		if (makeEdit == true)
		{
			// Edit mode uses adapter type 2, while normal mode uses type 0, and the adapter is
			// rebuilt after each type change.
			_mnla.setType(2);
			_mnla.buildAdapter();
			_itemsView.setChoiceMode (ListView.CHOICE_MODE_MULTIPLE);
			View v = getFooterView();
			// Removing before adding keeps exactly one copy of the footer, even if it is already
			// attached. The footer goes in before setAdapter, which older Android versions
			// require.
			_itemsView.removeFooterView(v);
			_itemsView.addFooterView(v);
			_itemsView.setAdapter (_mnla);
			// With no item click listener, taps only toggle the row checks and do not open a map.
			_itemsView.setOnItemClickListener(null);
		}
		else
		{
			_mnla.setType(0);
			_mnla.buildAdapter();
			_itemsView.setChoiceMode (ListView.CHOICE_MODE_NONE);
			View v = getFooterView();
			// In normal mode the footer is removed, so Delete and Cancel exist only while editing.
			_itemsView.removeFooterView(v);
			_itemsView.setAdapter (_mnla);
			_itemsView.setOnItemClickListener(this);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add(0, EDIT_ID, 0, EDIT_STR);
	    
	    addHomeButtonToMenu(menu);

	    return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false hides the menu when the Edit item cannot be found; otherwise the item's
		// title shows which action the next tap performs.
		boolean retValue = false;
	    MenuItem markerItem = menu.findItem(EDIT_ID);
	    if (markerItem != null)
	    {
	    	boolean inEditMode = isEditMode();
	    	if (inEditMode == true)
	    		markerItem.setTitle (CANCEL_EDIT_STR);
	    	else
	    		markerItem.setTitle (EDIT_STR);
	    	retValue = true;
	    }
		
	    return retValue;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		boolean retValue=true;
		
	    switch (item.getItemId()) {
	    case EDIT_ID:
	        toggleEditMode();
	        break;
	    // Id 9999 is handed to goToHomeScreen.
	    case 9999:
			retValue = goToHomeScreen(this);
	    	break;
        case android.R.id.home:
			// app icon in action bar clicked; goto parent activity.
        	retValue = actionBarButtonClick();
	    	break;
	    default:
	    	retValue = false;
	        break;	
	    }
	    return retValue;
	}
	
	@Override
	protected boolean actionBarButtonClick ()
	{
		boolean retValue=true;

		retValue = defaultBackButtonAction();

		return retValue;
	}
	
	public View getFooterView()
	{
		if (_footerView == null)
		{
			// Delete runs deleteSelected, and Cancel returns to normal mode without deleting
			// anything.
			_footerView = mInflater.inflate (R.layout.two_horizontal_buttons, null);
			
			Button leftButton = (Button)_footerView.findViewById(R.id.leftButton);
	    	leftButton.setText("Delete");
	    	leftButton.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			deleteSelected ();
	    		}
	    	});
			
			Button rightButton = (Button)_footerView.findViewById (R.id.rightButton);
            rightButton.setText("Cancel");
            
			rightButton.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			cancelEditMode();
	    		}
	    	});
		}
		
		return _footerView;
	}
	
	private void deleteSelected()
	{
		// Clearing the worker first means a delete that finds nothing checked leaves no worker
		// behind for PostDeleteBody to act on.
		_storageWorker = null;
		
		// any selected items in the listView?
		int numEle = _mnla.getCount();
		// Last one is add more charts
		Vector vec = new Vector();
		// The last adapter row is skipped. For example, with three maps plus the add row,
		// getCount() is 4 and only positions 0 to 2 are checked.
		for (int i=0; i<numEle-1; i++)
		{
			boolean selected = _itemsView.isItemChecked(i);
			if (selected == true)
			{
				Object obj = _mnla.getItem (i);
				Pair p = (Pair) obj;
				String keyName = (String)p.first;
				// Collect the key of the selected map
				vec.addElement (keyName);
			}
		}
		
		if (vec.size() == 0)
		{
			String title = "Select maps";
			String msg = "Please select maps to delete.";
			
			prepareInfoDialog(title, msg, null);
			showDialog (1);
		}
		else
		{
			// The progress dialog cannot be cancelled. The worker is created with operation type 4
			// and the collected keys, then run on its own thread.
			prepareNonCancellableProgressDialog ("Deleting selected maps.",
						"Please wait while we delete the selected maps...");
			showDialog (3);
				
			_storageWorker = new StorageOpWorker (this, 4);
			_storageWorker.setDeleteMapArgs (vec);
			Thread thread = new Thread(_storageWorker);
			thread.start();
		}
	}
	
	private void cancelEditMode()
	{
		switchToEditMode (false);
	}
	
	// StorageOpListener Methods
	public void operationDone (final int opType, final boolean succ, final String mesg)
	{
		// Update the UI on the UI thread
		runOnUiThread(new Runnable() {
	        	// operationDone is called from the worker thread, so the dialog and list changes
	        	// are posted here to the UI thread.
	        	public void run() {
	        		PostDeleteBody(opType, succ, mesg);
	        	}
	    });
	}
	
	private void PostDeleteBody (int opType,boolean succ, String mesg)            
	{
		// kill the progress dialog on completion
		if (_storageWorker != null) 	
		{
			// Only a worker still referenced gets here; a pause nulls the reference, and the late
			// result is then dropped without touching any dialog.
			_storageWorker = null;
		
			try
			{
				// dismissDialog throws if dialog 3 was already removed, so the exception is
				// swallowed.
				dismissDialog (3);
			}
			catch (Exception e)
			{
			}			
			String title = null;
			String msg = null;
			if (succ == true)
			{
				title = "Deletion successful";
				msg = "Selected maps deleted successfully.";
			}
			else
			{
				title = "Deletion failed";
				// On failure the worker's own message is shown; on success a fixed message is
				// shown.
				msg = mesg;
			}
			prepareInfoDialog (title, msg, null);
			showDialog (1);
			// Whatever the outcome, the adapter is rebuilt and the list goes back to normal mode.
			switchToEditMode (false);
		}
	}
	
	private void OnActivityPause()
	{
		
		if (_storageWorker != null)
		{
			// The thread keeps running, but once the reference is gone its later callback is
			// ignored by PostDeleteBody.
			_storageWorker = null;
		}
		
		try
		{
			// Dialogs 3 and 1 are removed separately, so a failure on one does not stop removal of
			// the other.
			removeManagedDialog (3);
		}
		catch (Exception e)
		{
		}
		
		try
		{
			removeManagedDialog (1);
		}
		catch (Exception e)
		{
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both saving state and pausing drop the worker and remove the managed dialogs.
		OnActivityPause();
		super.onSaveInstanceState(outState);
	}

	
	@Override
	protected void onPause() {
		OnActivityPause();
		super.onPause();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
