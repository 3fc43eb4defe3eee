/*
 * Shows a list of waypoint collections, one row per imported collection key pair from the RouteDb
 * singleton, followed by a fixed default row, and runs actions on them. buildView refills one
 * reused adapter, inflates the container and list only once, and switches between browse mode (a
 * tap views a collection, a long press opens an action dialog) and edit mode (multiple choice with
 * a two-button footer). A long press stores the row position in _longClickedIndex, and the dialog
 * responder later dispatches the chosen action for that stored position. Rename, delete and append
 * refuse the default entry and go through a lazily created RouteDbOperationUtil, and
 * postOperBuildView, the client callback, rebuilds the list in browse mode.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Enumeration;
import java.util.Vector;

import milator.routeimport.RouteDb;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;
import milator.view.RouteDbOperationUtil;
import milator.view.VectorBasedListAdapter;

public class WayptCollectionsViewBuilder implements RouteDbOperationUtil.RouteDbOperationUtilClient
{
	/**
	 * Supplies system services and hosts every dialog shown here, and owns the
	 * RouteDbOperationUtil created for this builder.
	 */
	private ActivityWithBuiltInDialogs _activity; 
	private LayoutInflater  _inflater;
	
	private FrameLayout			_wayListContainerView;
	private ListView			_wayListView;
	private VectorBasedListAdapter	_wayListAdapter;
	private TrackListScreenNavigator _trackNavigator;
	private View _footerView = null;

	public WayptCollectionsViewBuilder (ActivityWithBuiltInDialogs activity, TrackListScreenNavigator navigator)
	{
		_activity= activity;
		_trackNavigator = navigator;
	}

	/**
	 * Fetches the inflater once and caches it, so the container and footer inflations share it.
	 */
	LayoutInflater getInflater()
	{
		if (_inflater == null)
			_inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		return _inflater;
	}

	public void buildView(boolean editMode)
	{
		// Build the first list 
		if (_wayListAdapter == null)
			_wayListAdapter = new VectorBasedListAdapter(_activity);

		// The adapter survives between calls, so it is emptied first; without this, each mode
		// toggle or rebuild after an operation would append a second copy of every row.
		_wayListAdapter.removeAllElements();

		//-----------------------------------------------------------------------------------------------------------
		// First iterate over the imported waypoints and construct the first list
		RouteDb routedb = RouteDb.getInstance();
		// Each key is cast to a Pair whose first value is the lookup key and whose second is the
		// friendly name shown in the row, as getWayptCollectionEntry reads them.
		Enumeration iter = routedb.importedWayPointCollectionKeys();
		while(iter.hasMoreElements())
		{
			Pair pair = (Pair)iter.nextElement();
			WayptCollectionsListElement feat = new WayptCollectionsListElement(pair);
			_wayListAdapter.addElement(feat);
		}

		// Finally add the "Default" option for viewing / editing waypoints 
		Pair defaultPair = new Pair("__default_waypt__", "Default Way Points");
		// Added after the imported rows, so the default row is always last and the adapter always
		// holds at least this one element.
		WayptCollectionsListElement defaultFeat = new WayptCollectionsListElement(defaultPair);
		_wayListAdapter.addElement(defaultFeat);

		
		// Only the first call inflates the views; later calls reuse them, so getView keeps
		// returning the same container.
		if (_wayListContainerView == null)
		{
			LayoutInflater inflater = getInflater();
			_wayListContainerView = (FrameLayout) inflater.inflate(R.layout.list_view_empty_in_frame, null);
			_wayListView = (ListView)_wayListContainerView.findViewById(R.id.list);
			View emptyView = _wayListContainerView.findViewById(R.id.empty);
			_wayListView.setEmptyView(emptyView);
		}
	
		if (editMode == false)
		{
			_wayListAdapter.setType(0);
			_wayListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
			
			View footer = getFooterView();
			// The shared footer may still be attached from an earlier edit-mode build;
			// ListView.removeFooterView just returns false when it is not attached.
			_wayListView.removeFooterView(footer);
			// The footer is changed before setAdapter because older Android versions only accept
			// addFooterView before an adapter is set.
			_wayListView.setAdapter(_wayListAdapter);
			_wayListView.setOnItemClickListener(
					new AdapterView.OnItemClickListener()
					{
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							ClickActionBody((ListView)parent, view, position, id);
						}
					}
			);
			
			_wayListView.setOnItemLongClickListener(_longClickListener);
		}
		else
		{
			_wayListAdapter.setType(2);
	        _wayListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			
			View footer = getFooterView();
			// Edit mode shows Delete and Cancel buttons below the rows through the same footer
			// instance that browse mode removes.
			_wayListView.addFooterView(footer);
			_wayListView.setAdapter(_wayListAdapter);
			// With the click handler cleared, a tap only toggles the row's checked state in
			// multiple-choice mode instead of opening the collection.
			_wayListView.setOnItemClickListener(null);
		}
	}
	
	/**
	 * Inflated once and cached, so every add and remove in buildView acts on the same view object;
	 * the left button calls deleteSelected and the right one calls cancelEditMode.
	 */
	View getFooterView() {
		if (_footerView == null) {
			LayoutInflater inflater = getInflater();
			_footerView = inflater.inflate(R.layout.two_horizontal_buttons, null);
			Button leftButton = (Button) _footerView.findViewById(R.id.leftButton);
			leftButton.setText("Delete");
			leftButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					deleteSelected();
				}
			});

			Button rightButton = (Button) _footerView.findViewById(R.id.rightButton);
			rightButton.setText("Cancel");
			rightButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cancelEditMode();
				}
			});
		}
		
		return _footerView;
	}

	/**
	 * The mode is read from the list's choice mode rather than a separate flag; before the first
	 * buildView there is no list, so the result is false.
	 */
	public boolean isEditMode()
	{
		boolean rc = false;
		
		if (_wayListView != null)
		{
			int mode = _wayListView.getChoiceMode();
			if (mode != ListView.CHOICE_MODE_NONE) rc = true;
		}
		
		return rc;
	}

	//---------------------------------------------------------------------------------------------- 
	public void editAction()
	{
		// Toggles the mode: a rebuild with the opposite flag refills the rows and swaps the footer
		// and listeners.
		boolean editMode = isEditMode();
		
		if (editMode == true)
			buildView(false);
		else
			buildView(true);
	}

	//---------------------------------------------------------------------------------------------- 
	private void cancelEditMode()
	{
		// Cancel is the same toggle; since the button only appears in edit mode, it returns the
		// list to browse mode.
		editAction();
	}


	//---------------------------------------------------------------------------------------------- 
	private void viewAction(int position)
	{
		// Get the actual entry that was clicked on 
		RouteDb.WayptCollectionEntry entry = getWayptCollectionEntry(position);
		// The entry is null when the adapter has no item at that position or RouteDb finds
		// nothing; then nothing happens.
		if (entry != null)
		{
		    // get waypoint file url
            String fileUrl =  entry.getURL();
		
			_trackNavigator.viewWayPointsAction(fileUrl, 0);
		}
	}

	//---------------------------------------------------------------------------------------------- 
	private void ClickActionBody(ListView parent, View view, int position, long id)
	{
		viewAction(position);
	}

	//----------------------------------------------------------------------------------------------
	private void deleteSelected()
	{
	}
	//----------------------------------------------------------------------------------------------
	public View getView()
	{
		return _wayListContainerView;
	}

    AdapterView.OnItemLongClickListener _longClickListener = new AdapterView.OnItemLongClickListener()
    {
        public boolean onItemLongClick(AdapterView parent, View view, int position, long id)
        {
            return LongClickBody(parent, view, position, id);
        }
    };

	/**
	 * Holds the pressed row between the long press and the dialog answer, because the responder
	 * only receives the position of the chosen action; -1 until the first long press.
	 */
	private int 		_longClickedIndex = -1;

	/**
	 * The order must match the cases in LongClickActionListResponse: View is 0 through Append to
	 * Default Way Points at 5, and Cancel at 6 falls to the default branch and does nothing.
	 */
	private String[] _longClickActions = 
	{
		"View", 
		"Rename", 
		"Delete", 
		"Share", 
		"Re-Share", 
		"Append to Default Way Points",
		"Cancel"
	};

	//----------------------------------------------------------------------------------------------
	private boolean LongClickBody(AdapterView parent, View view, int position, long id)
	{
		// The row is recorded before the dialog opens; dialog id 7 is the same id the responder
		// dismisses.
		_longClickedIndex = position;
		_activity.prepareActionsListDialog(_longClickActions, "Select Action", _longClickActionResponder);
		_activity.showDialog(7);
		return true;
	}

	//----------------------------------------------------------------------------------------------
	private void LongClickActionListResponse(int listPosition, int actionIndex)
	{
		// Example: choosing "Re-Share", the fifth label at index 4, calls exportAction with
		// forceReExport true, while "Share" at index 3 passes false.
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
				exportAction(listPosition, false);
				break;
			case 4:
				exportAction(listPosition, true);
				break;
			case 5:
				appendAction(listPosition);
				break;
			default:
				break;
		}
	}

    // Dialog and Context Menu Listeners...
    //-----------------------------------------------------------------
    AdapterView.OnItemClickListener _longClickActionResponder = new AdapterView.OnItemClickListener() 
	{
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			try
			{
				// Any exception from dismissing is ignored so that the chosen action still runs.
				_activity.dismissDialog(7);
			}
			catch(Exception ex) 
			{				
			}

			// Rejects positions outside the label array before dispatching, using the row saved by
			// LongClickBody.
			if (position >= 0 && position < _longClickActions.length)
				LongClickActionListResponse(_longClickedIndex, position);
		}
	};

    RouteDbOperationUtil    _routedboperutil = null;
    RouteDbOperationUtil getRouteDbOperationUtil()
    {
        // Created on first use with this builder as its client, so operation results come back
        // through postOperBuildView.
        if (_routedboperutil == null)
            _routedboperutil = new RouteDbOperationUtil(_activity, this);
        return _routedboperutil;
    }
    public void OnActivityPause()
	{
		// Forwards the pause and drops the helper; the next action creates a fresh one.
		if (_routedboperutil != null)
		{
			_routedboperutil.OnActivityPause();
			_routedboperutil = null;
		}
	}

	//---------------------------------------------------------------------------------------------- 
	RouteDb.WayptCollectionEntry getWayptCollectionEntry(int position)
	{
		RouteDb.WayptCollectionEntry wayptCollectionEntry;
	    ListAdapter adapter = _wayListAdapter;

		Object tobj = adapter.getItem(position);
		if (tobj != null)
		{
			WayptCollectionsListElement ele = (WayptCollectionsListElement)tobj;

			Pair pair = ele.getData();
			String key = (String) pair.first;
			String value = (String) pair.second;	// friendly name

			RouteDb routedb = RouteDb.getInstance();	
			wayptCollectionEntry = routedb.getWayptCollectionEntry(key, value);
		}
		else
		{
			wayptCollectionEntry = null;
		}
		
		return wayptCollectionEntry;
	}
	
	//----------------------------------------------------------------------------------------------
	private void renameAction(int position)
	{
		RouteDb.WayptCollectionEntry entry = getWayptCollectionEntry(position);

		if (entry != null)
		{
			// The default collection is refused with an info dialog (id 1); only imported
			// collections reach the rename helper.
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

	//----------------------------------------------------------------------------------------------
	private void deleteAction(int position)
	{
		RouteDb.WayptCollectionEntry entry = getWayptCollectionEntry(position);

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
				// The helper takes a collection of entries, so the single entry is wrapped in a
				// Vector.
				Vector vec = new Vector();
				vec.addElement(entry);
				
				RouteDbOperationUtil rdboutil = getRouteDbOperationUtil(); 
				rdboutil.deleteImportedWayptCollections(vec);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	private void appendAction(int position)
	{
		RouteDb.WayptCollectionEntry entry = getWayptCollectionEntry(position);

		if (entry != null)
		{
			// Same guard as rename and delete: appending the default collection to itself is
			// refused.
			if (entry.isDefaultCollectionEntry())
			{
				String title = "Action not allowed";
				String message = "Only the imported waypoint files can be added to Default Way Points.";
				_activity.prepareInfoDialog(title, message, null);
				_activity.showDialog(1);
			}
			else
			{
				Vector vec = new Vector();
				vec.addElement(entry);
				
				RouteDbOperationUtil rdboutil = getRouteDbOperationUtil(); 
				rdboutil.appendToDefaultWayPoints(vec);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	private void exportAction(int position, boolean forceReExport)
	{
		RouteDb.WayptCollectionEntry entry = getWayptCollectionEntry(position);
		
		if (entry != null)
		{
			// Unlike the other actions, export has no default-entry guard, so the default row can
			// be shared too.
			Vector vec = new Vector();
			vec.addElement(entry);
			
			_trackNavigator.exportAction(forceReExport, vec, null, -1);
		}
	}

    //-----------------------------------------------------------------
	public void postOperBuildView(int operator)
	{
		// The operator code is ignored; every finished operation rebuilds the rows in browse mode,
		// leaving edit mode if it was active.
		buildView(false);
	}
	//-----------------------------------------------------------------
	private class WayptCollectionsListElement implements VectorBasedListAdapter.ListElement
	{
		/**
		 * The Pair holds the lookup key and the friendly name; getName returns the name as the row
		 * text, and getData returns the whole Pair for the database lookup.
		 */
		Pair		_pair;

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
	}
}
