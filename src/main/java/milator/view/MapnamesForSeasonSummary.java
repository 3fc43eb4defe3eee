/*
 * Lists maps in season-summary mode and, on a tap, runs a ResortSummaryAnalyzer for that map on a
 * background thread behind cancellable dialog 0. Views are held in a ViewAnimator: the list is
 * child 0, and the summary view is added on first use and tagged with its child index. The
 * analyzer reports through analyzedSummary on its own thread, which posts the result to the UI
 * thread. The UI-thread handler fills the summary view and switches to it. Back returns from the
 * summary to the list. Pausing cancels any running analysis and removes all managed dialogs.
 */
package milator.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import milator.analyzer.ResortSummaryAnalysis;
import milator.analyzer.ResortSummaryAnalyzer;
import milator.analyzer.ResortSummaryListener;
import milator.storage.MapDb;
import milator.storage.TrackStorePreferences;
import milator.util.DateTimeUtil;
import milator.util.Pair;

public class MapnamesForSeasonSummary extends ActivityWithBuiltInDialogs 
	implements ResortSummaryListener, AdapterView.OnItemClickListener {
	
	MapnameListAdapter _mnla;
	private ViewAnimator _viewContainer;
	
	// Multi-purpose inflater
	private LayoutInflater _inflater = null;
	
	/**
	 * Title shown while the summary child is displayed, set when an analysis starts.
	 */
	private String _titleForResortSummary = "";
	
	/**
	 * Set while an analysis is running. analyzedSummary clears it, so a later pause does not
	 * cancel a finished run.
	 */
	private ResortSummaryAnalyzer _rsa = null;
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
			setTitle ("Select resort to view Season's Summary");

			// The container shows one child at a time: the map list or the summary view.
			_viewContainer = new ViewAnimator(this);
	       
			LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				     								     LinearLayout.LayoutParams.WRAP_CONTENT);
			_viewContainer.setLayoutParams (llLayoutParams);
	        setContentView (_viewContainer);
	        buildTopLevelView();
	    }
	    
	    private LayoutInflater getInflater()
	    {
	    	if (_inflater == null)
	    		_inflater = (LayoutInflater)getSystemService (LAYOUT_INFLATER_SERVICE);
	    	
	    	return _inflater;
	    }
	    
	    private void buildTopLevelView()
	    {
	    	LayoutInflater inflater = getInflater();
	    	
	        FrameLayout mapnamesContainerView = (FrameLayout)inflater.inflate (R.layout.list_view_empty_in_frame, null);
	        // The frame supplies the list and an empty view, and the empty view replaces the list
	        // when the adapter has no rows.
	        ListView itemsView = (ListView)mapnamesContainerView.findViewById(R.id.list);
	        View emptyView = mapnamesContainerView.findViewById(R.id.empty);
	        _mnla = new MapnameListAdapter (this, MapnameListAdapter.SEASONSUMMARY_MODE);
	        _mnla.setType (0);
	        _mnla.buildAdapter();
	        itemsView.setAdapter (_mnla);
	        itemsView.setOnItemClickListener(this);
	        itemsView.setEmptyView(emptyView);
	        // As the first child added, the list is tagged with index 0, which onKeyDown and the
	        // title reset rely on.
	        addNewView (mapnamesContainerView, new ViewGroup.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, 
	        		LinearLayout.LayoutParams.WRAP_CONTENT));
			_viewContainer.setDisplayedChild (0);
			
			setTitle("Select resort to view Season's Summary");
	    }
	    
	    public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
		}
	    
	    
	// When the user clicks on any region of the listitem, pop in a view and show
	// information
	public void onItemClick (AdapterView parent,
								View v,
								int position,
								long listItemID)
	{
		ListAdapter la = (ListAdapter) parent.getAdapter();
		Object obj = la.getItem(position);
		if (obj != null)
		{
			Pair p = (Pair) obj;
			String keyName = (String)p.first;
			String mapName = (String)p.second;
			resortSummaryActionBody (keyName, mapName, false);		
		}
	}
	
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// When the summary is shown, back switches to the list and consumes the key; on the
			// list it falls through to the default handling.
			int currChild = _viewContainer.getDisplayedChild();
			if (currChild != 0)
			{
				_viewContainer.setDisplayedChild(0);
				setTitle("Select resort to view Season's Summary");
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onDestroy() {
		super.onDestroy();
	}
		
	protected void onSaveInstanceState(Bundle outState) {
		OnActivityPause();
	}
	
	private void OnActivityPause()
	{
		if (_rsa != null)
		{
			// Cancelling a run still in progress also shows a toast, so the user knows why no
			// summary appeared.
			_rsa.cancel(); 
			_rsa = null;
			String mesg = "Resort summary analysis was cancelled since activity was paused by sysytem.";
			Toast.makeText(this, mesg, Toast.LENGTH_LONG).show();
		}
		
		removeAllManagedDialogs();
	}
		
	protected void onPause() {
		OnActivityPause();
		super.onPause();
	}

	private void OnActivityResume()
	{
	}
	
	protected void onResume() {
		OnActivityResume();
		super.onResume();
	}
	
	// Do actual resort summary work
	private void resortSummaryActionBody (String keyName, String mapName, 
			boolean fromScratch)
	{
		MapDb map = MapDb.getInstance();
		boolean exists = map.mapExists(keyName);
		if (exists == false)
		{
			String title = "Error - Missing map";
			String mesg = "You must have the map for " + mapName + " to view resort summary.";
			prepareInfoDialog (title, mesg, null);
			showDialog (1);
		}
		else
		{
			try
			{
				// The season name is taken before the analyzer is built, so an exception here or
				// in setup ends in the error dialog below.
				String seasonName = DateTimeUtil.getCurrentSeasonName();
				_rsa = new ResortSummaryAnalyzer (keyName, this);
				_rsa.setForceAnalysisFromScratch(fromScratch);
				TrackStorePreferences prefs = TrackStorePreferences.getInstance();
				// With the lifelong preference the analyzer runs in mode 2 and the title reads
				// "<map>:Lifelong Summary". Otherwise it runs in mode 0 with "<map> <season>
				// Summary".
				boolean lifeLong = prefs.getLifeLongSummary();
				if (lifeLong == true)
				{
					_titleForResortSummary = mapName+":Lifelong Summary";
					_rsa.setMode((short)2,"");
				}
				else
				{
					_titleForResortSummary = mapName + " " + seasonName + " Summary";
					_rsa.setMode((short)0,"");
				}
				String title = "Preparing summary";
				String msg = "Generating track summary for " + mapName + ".....";
				// The analyzer is handed to the cancellable progress dialog before the thread
				// starts.
				prepareCancellableDialog (title, msg, _rsa);
				showDialog (0);	
				// The analysis runs off the UI thread, and its result returns through
				// analyzedSummary.
				Thread thread = new Thread(_rsa);
				thread.start();
			}
			catch (Exception e)
			{
				// Any exception while setting up the analysis is reported in info dialog 1, and no
				// thread is started.
				String title = "Error";
				String msg = "Error doing resort summary analysis: " + e.toString();
				prepareInfoDialog(title, msg, null);
				showDialog (1);
			}
		}
	}
	
	// Thread that is not the GUI thread calls this method, but GUI ops on the 
	// semantics of the data received should not happen inside this.
	
	public void analyzedSummary (final ResortSummaryAnalysis analysis,
			final boolean err, final String errMsg)
	{
		// Runs on the analyzer's thread; only the reference is cleared here, and all UI work is
		// posted below.
		_rsa = null;
		
		// Update the UI on the UI thread
		runOnUiThread(new Runnable() {
	        	public void run() {
	        		PostResortSummaryAnalysis(analysis, err, errMsg);
	        	}
	    });
	}
	
	// must be invoked from the UI thread only
	public void PostResortSummaryAnalysis (final ResortSummaryAnalysis analysis,
			boolean err, String errMsg)            
	{
		// kill the progress dialog on completion
		try
		{
			// Dialog 0 may already have been removed by a pause, so a failing dismiss is ignored.
			dismissDialog (0);
		}
		catch (Exception e)
		{
		}
			
		if (err == true)
		{
			prepareInfoDialog ("Error", errMsg, null);
			showDialog (1);
		}
		else
		{
			View summaryView = getSummaryView (analysis);
			// The tag set by addNewView gives the summary's child index, which is then displayed.
			Integer integ = (Integer)summaryView.getTag();
			if (integ != null)
			{
				int index = integ.intValue();
				_viewContainer.setDisplayedChild(index);
				setTitle(_titleForResortSummary);
			}
		}
	}
	
	// The summary view is built once. After that the same view is reused
	// Constraint: Only one summary view at a time.
	 TrackSummaryViewBuilder _summaryViewBuilder = null;
	 View _summaryView = null;
	 
	 View getSummaryView (ResortSummaryAnalysis resortSummary)
	 {
		 // The builder and its view are created and added to the container once; later calls
		 // refill the same view with the new analysis.
		 if (_summaryViewBuilder == null)
		 {
			 _summaryViewBuilder = new TrackSummaryViewBuilder (this);
			 _summaryView = _summaryViewBuilder.getView();
			 addNewView (_summaryView, 
					 new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
			        		LinearLayout.LayoutParams.WRAP_CONTENT));
		 }
		 
		 _summaryViewBuilder.setResortSummaryAnalysis(resortSummary);
		 _summaryViewBuilder.buildView();
		 return _summaryViewBuilder.getView();
	 }
	 
	 // Adds the view and tags it with its child index in the container
	 private void addNewView (View v, ViewGroup.LayoutParams layoutParams)
	 {
			// The tag is the child count before adding, which equals the new child's index. For
			// example, the list is added to an empty container and gets 0, and the summary view
			// then gets 1.
			int numChildren = _viewContainer.getChildCount();
			_viewContainer.addView(v, layoutParams);
			v.setTag(new Integer (numChildren));
	 }
	 
	 public boolean onCreateOptionsMenu(Menu menu) {
		    boolean retValue = true;
			    
			addHomeButtonToMenu(menu);
			
			return retValue;
		}

		public boolean onOptionsItemSelected(MenuItem item) {
		    
			boolean retValue=true;
			
		    switch (item.getItemId()) {
		    // Id 9999 is handed to goToHomeScreen; this menu has no other items of its own.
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
}
