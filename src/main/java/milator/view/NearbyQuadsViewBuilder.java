/*
 * Builds a panel with a list of search results and Download All and View On Map buttons, and
 * reports clicks to a NearbyQuadClickListener. buildView stores the result vector and refills the
 * list adapter in the same order. Row clicks and both buttons go through emitCallBack. For
 * downloads, emitCallBack turns SearchResults into key-name pairs with MapDownloadUtil; for the
 * map view, it passes the raw results. Clicks do nothing while no results are stored or no
 * listener is set.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.Enumeration;
import java.util.Vector;

import milator.network.SearchResult;

public class NearbyQuadsViewBuilder {
	private View             _mainPanel;
	private ListView         _listView;
	private SearchMapActivity.SearchResultsListAdapter _listAdapter;
	private Vector 		 _currSearchResultsV;
	private NearbyQuadClickListener _listener;
	private Button     _viewOnMapButton;
	
	/**
	 * Kinds of callback that emitCallBack dispatches on.
	 */
	private static final int DOWNLOAD_ALL_CB = 0;				
	private static final int VIEW_ON_MAP_CB = 1;
	private static final int RESULT_CLICKED_CB = 2;			
	
	public interface NearbyQuadClickListener  
	{	
		public void downloadAllChartsClicked (Vector allChartsV);  
		
		/** The user clicked on one of the charts in the list of search results. Each 
		 * element in v is a single key-name pair for one single chart. 
		 */
		public void downloadSelectedChartsClicked (Vector v);
		
		public void viewResultsOnMap (Vector searchResultsV);
	}
	
	public NearbyQuadsViewBuilder (Context mapActivity, NearbyQuadClickListener listener)
	{
		_listener = listener;
		setupView(mapActivity);
	}
	
	private void emitCallBack (int type, SearchResult resultClicked)
	{
		if(_listener != null) 
		{
			if (type == DOWNLOAD_ALL_CB)
			{
				// Download All converts every stored result into key-name pairs before passing
				// them on.
				Vector keyNamePairV = 
					MapDownloadUtil.SearchResultsVToKeyNamePairV(_currSearchResultsV, 
							true);
				_listener.downloadAllChartsClicked(keyNamePairV);
			}
					
			else if (type == VIEW_ON_MAP_CB)
			{
				// View On Map passes the SearchResult vector itself, not key-name pairs.
				_listener.viewResultsOnMap(_currSearchResultsV);
			}
			else if(type == RESULT_CLICKED_CB) 
			{
				// A clicked row is wrapped in a one-element vector so the same conversion as
				// Download All applies.
				Vector searchResultsV = new Vector();
				searchResultsV.addElement(resultClicked);
				Vector keyNamePairV = 
					MapDownloadUtil.SearchResultsVToKeyNamePairV(searchResultsV, true);								
		    	_listener.downloadSelectedChartsClicked(keyNamePairV);	
			}
		}
	}
	
	private void setupView(Context mapActivity)
	{
		LayoutInflater inflater = (LayoutInflater) mapActivity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		
		View mainView = inflater.inflate(R.layout.nearby_quad_listview, null);
		_mainPanel = mainView;
		
		_listView = (ListView)mainView.findViewById(R.id.list);
			
        _listAdapter = new SearchMapActivity.SearchResultsListAdapter (mapActivity);
        _listView.setAdapter (_listAdapter);	
        
        _listView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
    		public void onItemClick (AdapterView parent,
                    				 View v,
                    				 int position,
                    				 long listItemID)
    			{ 
    				ListItemClickBody ((ListView)parent, v, position, listItemID);
    			}
    		});
        
        Button downloadAllButton = (Button)mainView.findViewById(R.id.downloadall);
        
        downloadAllButton.setOnClickListener(_downloadAllListener);
        
        _viewOnMapButton = (Button)mainView.findViewById(R.id.viewonmap);
        _viewOnMapButton.setOnClickListener(_viewOnMapListener);
	}
	
	private void ListItemClickBody(ListView v, View w, int position, long listItemID)
	{
		if (_currSearchResultsV == null)
		{
			return;
		}
		// The row position indexes the stored vector directly, which works because buildView adds
		// rows in vector order.
		SearchResult resultClicked = (SearchResult)_currSearchResultsV.elementAt(position);
		
		emitCallBack(RESULT_CLICKED_CB, resultClicked);
	}


	public void buildView (Vector objV)
	{
		boolean hasResultsWithRectData = true;
		
		_currSearchResultsV = objV;
		// A null input clears the stored results but leaves the old rows in the list; view on map
		// and download all then do nothing.
		if (objV != null)
		{
			// Old rows are cleared before the new results are added, so the list mirrors the
			// vector exactly.
			_listAdapter.removeAllElements();
			Enumeration iter = objV.elements();
			while (iter.hasMoreElements()) {
	    		SearchResult sr = (SearchResult) iter.nextElement();
	    		SearchMapActivity.SearchResultsListFieldObject obj = new SearchMapActivity.SearchResultsListFieldObject(sr);
	    		_listAdapter.addElement(obj);
			}
			_listAdapter.notifyDataSetChanged();
		}
		
		if (hasResultsWithRectData)
		{
			_viewOnMapButton.setVisibility(View.VISIBLE);		
		}
		else
		{
			_viewOnMapButton.setVisibility(View.GONE);
		}
	}
	
	public View getView()
	{
		return _mainPanel;
	}
	
	/**
	 * Both button listeners check for stored results before emitting, so with none they do
	 * nothing.
	 */
	private View.OnClickListener _viewOnMapListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// Show the current search results on the map, if any
			if(_currSearchResultsV != null)
			{
				emitCallBack (VIEW_ON_MAP_CB, null);
			}
		}
	};

	
	
	private View.OnClickListener _downloadAllListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			if(_currSearchResultsV != null)
			{
				emitCallBack (DOWNLOAD_ALL_CB, null);
			}
		}
	};
}
