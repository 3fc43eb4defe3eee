/*
 * Builds a ListView of waypoint collections taken from RouteDb: each imported collection, then the
 * default collection last. In browse mode a tap shows a map and loads the collection's waypoints,
 * and a long press opens an action dialog. The chosen action is routed by index to view, rename,
 * delete or export. Edit mode switches to multiple-choice rows with a Delete/Cancel footer, and
 * editAction toggles between the two modes by calling buildView again. Rename and delete go
 * through a lazily created RouteDbOperationUtil, which calls postOperBuildView when it finishes,
 * so the list is rebuilt in browse mode.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Enumeration;
import java.util.Vector;

import milator.routeimport.RouteDb;
import milator.routeimport.RouteDb.WayptCollectionEntry;
import milator.util.Pair;

public class WayptCollectionsViewBuilder  implements RouteDbOperationUtil.RouteDbOperationUtilClient
{
	public WayptCollectionsViewBuilder(ActivityWithBuiltInDialogs activity,
			                              TrackListScreenNavigator trackNavigator)
	{
		_activity = activity;
		_trackNavigator = trackNavigator;
	}

	/**
	 * Created on first use and then cached for later inflations.
	 */
	LayoutInflater getInflater()
	{
		if (_inflater == null)
		{
			_inflater = (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		return _inflater;
	}
	
	/**
	 * Can be called many times. The adapter and container are created once and reused, and only
	 * the elements and the mode settings change on each call.
	 */
	public void buildView(boolean editMode)
	{
		if (_wayListAdapter == null)
		{
			_wayListAdapter = new VectorBasedListAdapter(_activity);
		}
		
		// The imported collections are listed first and the
		// Default Way Points collection is always added at the end.
	 	_wayListAdapter.removeAllElements();		        	 
		RouteDb routedb = RouteDb.getInstance();
		Enumeration iter = routedb.importedWayPointCollectionKeys();
		while (iter.hasMoreElements())
		{
		    Pair pair = (Pair)iter.nextElement();
		    WayptCollectionsListElement feat = new WayptCollectionsListElement(pair);
		    _wayListAdapter.addElement(feat);
		}	
		
		// The default collection uses a fixed key pair. getWayptCollectionEntry sends that pair to
		// RouteDb, just as it does for imported pairs.
		Pair defaultPair = new Pair("__default_waypt__", "Default Way Points");
		WayptCollectionsListElement defaultFeat= new WayptCollectionsListElement(defaultPair);
		_wayListAdapter.addElement(defaultFeat);

		// Inflated only once, so every rebuild reuses the same ListView and the same empty view.
		if (_wayListContainerView == null)
		{
			LayoutInflater inflater = getInflater();
			_wayListContainerView = (FrameLayout)inflater.inflate(R.layout.list_view_empty_in_frame, null);
	        _wayListView = (ListView)_wayListContainerView.findViewById(R.id.list);
	        View emptyView = _wayListContainerView.findViewById(R.id.empty);
	        _wayListView.setEmptyView(emptyView);
		}

		// Browse mode uses plain rows with no choice mode. Removing a footer that was never added
		// is harmless.
		if (!editMode)
		{
			_wayListAdapter.setType(0);
	        _wayListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
	        View footer = getFooterView();
	        _wayListView.removeFooterView(footer);
	        
	        _wayListView.setAdapter(_wayListAdapter);
	        _wayListView.setOnItemClickListener(new OnItemClickListener()
	        {
	            public void onItemClick(AdapterView parent, View view, int position, long id)
	            {
	               ClickActionBody((ListView)parent, view, position, id);
	            }
	        });		
	        
	        _wayListView.setOnItemLongClickListener(_longClickListener);
		}
		else
		{
			_wayListAdapter.setType(2);
	        _wayListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	        View footer = getFooterView();
	        // The footer is added before setAdapter, because older ListView versions accept
	        // footers only before an adapter is set.
	        _wayListView.addFooterView(footer);
	        _wayListView.setAdapter(_wayListAdapter);
	        _wayListView.setOnItemClickListener(null);     
		}
	}
	
	/**
	 * Inflated only once, so addFooterView and removeFooterView always get the same instance and
	 * removal can find it.
	 */
	View getFooterView()
	{
		if (_footerView == null)
		{
			LayoutInflater inflater = getInflater();
			_footerView = inflater.inflate(R.layout.two_horizontal_buttons, null);
			
	        Button leftButton = (Button)_footerView.findViewById(R.id.leftButton);
	        leftButton.setText("Delete");
	        leftButton.setOnClickListener(new OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	deleteSelected();
	            }
	        });

	        Button rightButton = (Button)_footerView.findViewById(R.id.rightButton);
	        rightButton.setText("Cancel");
	        rightButton.setOnClickListener(new OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	cancelEditMode();
	            }
	        });
		}
		
		return _footerView;
	}
	
	/**
	 * The mode is read from the ListView's choice mode rather than a separate flag; before the
	 * first buildView it reports false.
	 */
	public boolean isEditMode()
	{
		boolean editMode = false;
		if (_wayListView != null)
		{
			int mode = _wayListView.getChoiceMode();
			if (mode != ListView.CHOICE_MODE_NONE)
			{
				editMode = true;
			}
		}
		
		return editMode;
	}
	
	/**
	 * Each call rebuilds the whole list in the opposite mode.
	 */
	public void editAction()
	{
		boolean editMode = isEditMode();
		if (editMode)
		{
			// switch back to non-edit mode.
	        buildView(false);
		}
		else
		{
			// turn on edit mode.
	        buildView(true);
		}
	}
	
	private void cancelEditMode()
	{
		editAction();
	}
	
	/**
	 * Shows a map first and then loads the waypoints of the collection at this position. If the
	 * navigator has no map to show, only an info dialog appears and no waypoints are loaded.
	 */
	private void viewAction(int position)
	{
		Pair pair = _trackNavigator.getAnyMapPairToShow();
		if (pair == null)
		{
			String viewName = "Any Quad";
			String mesg = "You do not have the map for: "
				      + viewName+". Please download the map for " + viewName + " to view WayPoints.";
			String title = "Map not found";
			_activity.prepareInfoDialog(title, mesg, null);
			_activity.showDialog(1);
		}
		else
		{
			String mapKey = (String)pair.first;
			String viewName = (String)pair.second;
			_trackNavigator.showMapView(mapKey, viewName);
			
			WayptCollectionEntry entry = getWayptCollectionEntry(position);
			if(entry != null)
			{
				String fileUrl = entry.getURL();
		        _trackNavigator.viewWayPointsAction(fileUrl);
		    }
		}
	}
	
    private void ClickActionBody(ListView parent, View view, int position, long id)
    {
    	viewAction(position);
    }
    
    private void deleteSelected()
    {
    }
    
    public View getView()
    {
    	return _wayListContainerView;
    }

	/**
	 * The position is stored because the action dialog's callback gets only the chosen action, not
	 * the long-pressed row.
	 */
	private boolean LongClickBody(AdapterView parent, View view, int position, long id)
	{
		_longClickedIndex = position;
		_activity.prepareActionsListDialog(_longClickActions, "Select Action", _longClickActionResponder);
		_activity.showDialog(7);
		return true;		
	}	

	/**
	 * actionIndex follows the order of _longClickActions: View, Rename, Delete, Share, Re-Share.
	 * Index 5 ("Cancel") matches no case and does nothing.
	 */
	private void LongClickActionListResponse(int listPosition, int actionIndex)
	{	
		switch(actionIndex)
		{
		case 0:
	        viewAction(listPosition);
			break;
			
		case 1:
			renameAction(listPosition);
			break;
			
		case 2:
			deleteAction(listPosition);
			break;

		case 3:
			exportAction(listPosition, false/*forceReExport*/);
			break;

		case 4:
			exportAction(listPosition, true/*forceReExport*/);
			break;
		}
	}	

	/**
	 * Created on demand with this object as its client, so the util can call postOperBuildView
	 * when an operation finishes.
	 */
	RouteDbOperationUtil getRouteDbOperationUtil()
	{
		if (_routedboperutil == null)
		{	
			_routedboperutil = new RouteDbOperationUtil(_activity,
					                   this);
		}
		
		return _routedboperutil;
	}

	/**
	 * Pauses the util and then drops it; the next rename or delete creates a fresh one.
	 */
	public void OnActivityPause()
	{
		if (_routedboperutil != null)
		{
			_routedboperutil.OnActivityPause();
			_routedboperutil = null;
		}
	}
	
    /**
     * Turns a list position into a RouteDb entry through the element's key/value pair. An
     * out-of-range position gives null.
     */
    WayptCollectionEntry getWayptCollectionEntry(int position)
    {
    	WayptCollectionEntry wayptCollectionEntry = null;
    	ListAdapter adapter = _wayListAdapter;
    	Object tobj = adapter.getItem(position);
    	if (tobj != null)
    	{
    		// The cast holds because buildView adds only WayptCollectionsListElement items to this
    		// adapter.
    		WayptCollectionsListElement ele = (WayptCollectionsListElement)tobj;
    		Pair pair = (Pair)ele.getData();
    		String key = (String)pair.first;
    		String value = (String)pair.second;
    		RouteDb routedb = RouteDb.getInstance();
    		wayptCollectionEntry = routedb.getWayptCollectionEntry(key, value);
    	}
    	
    	return wayptCollectionEntry;
    }

	private void renameAction(int position)
	{
    	WayptCollectionEntry entry = getWayptCollectionEntry(position);
    	if (entry != null)
    	{
    		// The default collection cannot be renamed; the user gets an info dialog instead.
    		if (entry.isDefaultCollectionEntry())
    		{
    			String title = "Action not allowed";
    			String message = "Only the imported waypoint files can be renamed.";
				_activity.prepareInfoDialog(title, message, null);
    			_activity.showDialog(1);
    			
    		}
    		else
    		{
    			RouteDbOperationUtil rdboutil = getRouteDbOperationUtil();
    			rdboutil.rename(entry);
    		}
    	}
	}

	private void deleteAction(int position)
	{
    	WayptCollectionEntry entry = getWayptCollectionEntry(position);
    	if (entry != null)
    	{
    		if (entry.isDefaultCollectionEntry())
    		{	
    			String title = "Action not allowed";
    			String message = "Only the imported waypoint files can be deleted.";
 				_activity.prepareInfoDialog(title, message, null);
     			_activity.showDialog(1);
    		}
    		else
    		{
    			// The util deletes a batch of collections, so the single entry is wrapped in a
    			// Vector.
    			Vector vec = new Vector();
    			vec.addElement(entry);
    			RouteDbOperationUtil rdboutil = getRouteDbOperationUtil();
    			rdboutil.deleteImportedWayptCollections(vec);
    		}
    	}
	}
	
	private void exportAction(int position, boolean forceReExport)
	{
    	WayptCollectionEntry entry = getWayptCollectionEntry(position);
    	if (entry != null)
    	{
    		Vector vec = new Vector();
    		vec.addElement(entry);
            // Sharing takes a Vector of entries, so the single entry is wrapped. forceReExport
            // separates Share (false) from Re-Share (true).
            _trackNavigator.exportAction(forceReExport,
            		                      vec,
            		                      null,
            		                      -1);
    	}
	}
	
    /**
     * A list element wrapping a Pair: first is the collection key, second is the shown name.
     */
    private class WayptCollectionsListElement implements VectorBasedListAdapter.ListElement
    {
        public WayptCollectionsListElement(Pair pair)
        {
        	_pair = pair;
        }
        
        public String getName()
        {
        	return (String)_pair.second;
        }
        
        public Pair getData()
        {
        	return _pair;
        }
        
        Pair _pair;
    }	

    /**
     * Called back after a RouteDb operation. Rebuilding with false also leaves edit mode.
     */
    @Override
	public void postOperBuildView(int operator)
    {
    	// refresh the list of way points.
        buildView(false); 	
    }
    
	OnItemLongClickListener _longClickListener = new OnItemLongClickListener() 
	{
		@Override
		public boolean onItemLongClick(AdapterView parent, View view,
				int position, long id) 
		{
			return LongClickBody(parent, view, position, id);
		} 
	};
	
	/**
	 * Stays -1 until the first long press sets it.
	 */
	private int _longClickedIndex = -1;
	/**
	 * The order must match the case numbers in LongClickActionListResponse, because the dialog's
	 * row position is used as the action index.
	 */
	private String[] _longClickActions = {"View",
			                                    "Rename", 
			                                    "Delete",
			                                    "Share",
			                                    "Re-Share",
			                                    "Cancel"};   
	
	android.widget.AdapterView.OnItemClickListener _longClickActionResponder = 
		new AdapterView.OnItemClickListener()
	{
        public void onItemClick(AdapterView parent, View view,
                                                      int position, long id) 
        {
	        try
	        {
	           // Dismissing can throw if the dialog is not showing, so the exception is swallowed
	           // and the action still runs.
	           _activity.dismissDialog(7);
	        }
	        catch(Exception e)
	        {}
            
        	if (position >= 0 && position < _longClickActions.length)
        	{
        		LongClickActionListResponse(_longClickedIndex, position);
        	}
        } 
	};	
	
	private LayoutInflater  _inflater;
	private FrameLayout       _wayListContainerView;
	private ListView            _wayListView;
	private VectorBasedListAdapter  _wayListAdapter;
	private View                       _footerView = null;
	RouteDbOperationUtil  _routedboperutil = null;
	
	private TrackListScreenNavigator _trackNavigator;
	private ActivityWithBuiltInDialogs _activity;
}
