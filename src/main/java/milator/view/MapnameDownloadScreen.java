/*
 * Lets the user pick one map of one country to download. The country code comes from the "country"
 * intent extra and is validated before any view is built. The country's resort tree is taken from
 * the MapDb cache, or read from the resort list file on a worker thread, or, if no file exists
 * yet, fetched over HTTP after the user presses a refresh button. Results from worker threads are
 * posted back to the UI thread. The fetched text is written to that file and then reloaded from
 * it. Dialog ids 0 (network refresh), 1 (error info) and 3 (disk load) are shown and dismissed by
 * different methods.
 */
package milator.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.DownloadStatus;
import milator.network.HttpUrlTextReceiver;
import milator.network.MapDownloader;
import milator.storage.MapDb;
import milator.storage.ResortFilesLoadListener;
import milator.storage.ResortFilesLoadWorker;
import milator.storage.RestUrls;
import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.Pair;
import milator.util.Tree;

/*
 * This screen contains a ViewAnimator. If no resort list is available yet, the ViewAnimator
 * holds only a refresh button. Once the resort list is loaded, the view under index 0 is the
 * list of top level entries of the resort tree. Each top level entry that is clicked adds
 * an expandable list view for that entry above index 0.
 */

public class MapnameDownloadScreen extends MapdownloadActivityBase 
    implements HttpUrlTextReceiver, ResortFilesLoadListener
{
    /**
     * Root view. Child 0 is either the refresh button or the top-level resort list. Each later
     * child is an expandable list appended by ContinentClickBody. The back key and the action bar
     * button return to child 0.
     */
    private ViewAnimator _viewContainer;
    /**
     * Parsed from the "country" extra in onCreate. It selects the tree, file path and HTTP URL
     * used in every MapDb lookup.
     */
    private int _countryCode;
    private static final String REFRESH = "Refresh";
    private static final String REFRESH_MENU_STR = "Refresh";
    private static final String REGISTER_MENU_STR = "Register";

    /**
     * Attached only to the refresh button that is built when no resort list file exists.
     */
    private View.OnClickListener _refreshClickListener = 
        new View.OnClickListener()
    {
        public void onClick(View v) 
        {
            refreshMapList();
        }
    };

    /**
     * A new one is created by each refreshMapList call and passed as user data to the getter. It
     * is filled by setUrlText or unforeSeenException and then read by PostDownloadProcessor.
     */
    private DownloadStatus _downloadStatus = null;
    /**
     * Non-null only while a network refresh is running. It is cleared on cancel and in
     * PostDownloadProcessor, which is how CancelMapRefreshFromNetwork knows whether there was
     * anything to cancel.
     */
    private AsynchronousHttpUrlGetter _ahug = null;
    private static final int REFRESH_ID = 0;//Menu item id
    private static final int REGISTER_ID = 1;

    /**
     * Given to the cancellable dialog 0 in refreshMapList, so dismissing that dialog by cancel
     * stops the HTTP fetch.
     */
    private Cancellable _cancelMapRefreshFromNetwork = 
        new Cancellable()
        {
            public void cancel() 
            {
                CancelMapRefreshFromNetwork();        
            }
            
        };
        CancellableProgressDialog _mapDownloadProgressDialog = null;
        private String _mapNameBeingDownloaded = "";        
        /**
         * Children of each expandable list are TreeNodes whose data is a Pair of (mapKey,
         * viewName). Returning false when the child or its data is null leaves the click
         * unconsumed, and no download starts.
         */
        private ExpandableListView.OnChildClickListener _skiResortClickListener = 
            new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                ExpandableListAdapter ela = parent.getExpandableListAdapter();
                Object childObj = ela.getChild(groupPosition, childPosition); 
                if (childObj != null)
                {
                    Tree.TreeNode tnode = (Tree.TreeNode)childObj;
                    Object tnodeData = tnode.getData();
                    if (tnodeData != null)
                    {
                        Pair pair = (Pair)tnodeData;
                        String mapKey = (String)pair.first;
                        String viewName = (String)pair.second;
                        downloadMap(mapKey, viewName);
                        return true;
                    }
                }
                return false;
            }        
        };
        /**
         * Carries the result of ResortFilesLoadWorker from its thread to the UI thread, where
         * resortFileLoaded posts it with runOnUiThread.
         */
        private class PostMapListFromFileRefreshed implements Runnable
        {
            boolean _succ;
            Tree _tree;
            String _mesg;

            public PostMapListFromFileRefreshed(boolean succ, Tree tree, String mesg) 
            {
                super();
                _succ = succ;
                _tree = tree;
                _mesg = mesg;
            }
            
            public void run() 
            {
                PostMapListFromFileRefreshedBody(_succ, _tree, _mesg);
            }
            
        };
        Pair _currMapForWhichKeyEntered = null;
        
        
        private String _mapKeyToDownload = "";
        private String _viewNameToDownload = "";
        MapDownloader _mdr = null;
        
        /**
         * Builds a vertical LinearLayout that fills the parent's width and wraps its content
         * height.
         */
        private LinearLayout getLinearLayout()
        {
            LinearLayout panel = new LinearLayout(this);
            panel.setLayoutParams(new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            panel.setOrientation(LinearLayout.VERTICAL);
            return panel;
        }
        
        /**
         * Any failure while reading the country code ends with a toast and finish(), and then
         * returns before the ViewAnimator exists. A missing extras bundle, a non-numeric string or
         * an invalid code all take that path. setContentView must run before
         * buildResortViewFromFileIfExists, because that method fills _viewContainer.
         */
        public void onCreate(Bundle savedInstanceState) 
        {
            super.onCreate(savedInstanceState);
            try
            {
                String countryCode = getIntent().getExtras().getString("country");
                _countryCode = Integer.parseInt(countryCode);
                boolean isvalid = RestUrls.isValidCountryCode(_countryCode);
                if (!isvalid)
                {
                    throw new IllegalStateException("Invalid country code");
                }
                String countryName = "";
                // For a code of -1 no country name is looked up, so the title reads "Select  map
                // to download".
                if (_countryCode != -1)
                {
                    RestUrls rurls = RestUrls.getInstance();
                    countryName = rurls.getCountryName(_countryCode);
                }
                setTitle("Select " + countryName + " map to download");
            }
            catch (Exception e)
            {
                issueErrorAndFinish();
                return;
            }
            _viewContainer = new ViewAnimator(this);
            _viewContainer.setLayoutParams(new LinearLayout.LayoutParams
            (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setContentView(_viewContainer);    
            // false reuses a tree already cached in MapDb for this country, so reopening the
            // screen does not reread the file.
            buildResortViewFromFileIfExists(false);
        }//onCreate  method
                
        private void issueErrorAndFinish()
        {
            String str = "Illegal country code use for starting the activity : MapnameDownloadScreen.";
            Toast.makeText(this, str, Toast.LENGTH_LONG).show();
            finish();
        }
        
       public void onConfigurationChanged(Configuration arg0) 
        {
            super.onConfigurationChanged(arg0);
        }


       /*
        * forceLoad == true means it will load data from file even if existing data exist in memory.
        */
        private void buildResortViewFromFileIfExists(boolean forceLoad) 
        {
            // Three outcomes are possible. If a cached tree exists and forceLoad is false, the
            // panel is built at once. If the resort file exists, dialog 3 is shown and a worker
            // thread parses the file, reporting back through resortFileLoaded. Otherwise a refresh
            // button becomes the only child.
            MapDb mdb = MapDb.getInstance();
            Tree resortTree = mdb.getResortTree(_countryCode);
            if ((resortTree == null) || forceLoad)
            {
                String resortFileUrl = mdb.getResortListFileUrl(_countryCode);
                boolean fileExists = FileUtil.exists(resortFileUrl);
                if (fileExists)
                {
                    /*
                     * Launch a dialog that says reading from disk and do the rest.
                     */
                    prepareNonCancellableProgressDialog("Loading from disk.", "Please wait while we load the list of available maps from file...");
                    // Dialog 3 is dismissed in PostMapListFromFileRefreshedBody once the worker
                    // reports.
                    showDialog(3);
                    ResortFilesLoadWorker rfw = new ResortFilesLoadWorker(resortFileUrl, this);
                    Thread thr = new Thread(rfw);
                    thr.start();
                }
                else//Building the refresh screen since there is no resort list file yet.
                {
                    // Clears any earlier list or expandable views so the refresh button ends up at
                    // index 0.
                    _viewContainer.removeAllViews();
                    Button tv = new Button(this);
                    tv.setText(REFRESH);
                    _viewContainer.addView(tv, 	new ViewGroup.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));    
                    _viewContainer.setDisplayedChild(0);
                    tv.setOnClickListener(_refreshClickListener);
                }
            }
            else
            {
                buildResortPanel(resortTree);   
            }
        }
        
        /**
         * Replaces every child, including previously built expandable lists, with a new top-level
         * list. That list therefore becomes child 0, which is the view that back navigation
         * returns to.
         */
        void buildResortPanel(Tree resortTree)
        {
            _viewContainer.removeAllViews();
            ListView lv = buildTopLevelListView(resortTree);
            _viewContainer.addView(lv, 	new ViewGroup.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int numViews = _viewContainer.getChildCount();
            // After removeAllViews the new list is the only child, so this index is 0.
            int nextView = _viewContainer.indexOfChild(lv);
            _viewContainer.setDisplayedChild(nextView);
        }

    /*
     * Downloads the resort list from the network in a background thread.
     */
    private void refreshMapList() 
    {
        // Each call shows cancellable dialog 0 and starts a new getter thread with a fresh
        // DownloadStatus. Its callbacks (setUrlText, allUrlsFetched, unforeSeenException) pass the
        // outcome to the UI thread through schedulePostDownloadProcessor.
        MapDb mdb = MapDb.getInstance();
        String resortHttpUrl = mdb.getResortListHttpUrl(_countryCode);
        prepareCancellableDialog("Refreshing map list.", "Please wait while we refresh the list of available maps...", _cancelMapRefreshFromNetwork);
        showDialog(0);
        _ahug = new AsynchronousHttpUrlGetter((HttpUrlTextReceiver)this);
        _downloadStatus = new DownloadStatus();
        _ahug.addUrl(_downloadStatus, resortHttpUrl);
        Thread thr = new Thread(_ahug);
        thr.start();
    }
    
    /**
     * Returns true only if a fetch was actually running. dismissDialog throws when dialog 0 was
     * never shown, and the exception is swallowed so this can run from onPause whether or not a
     * refresh is in progress.
     */
    private boolean CancelMapRefreshFromNetwork() 
    {
        boolean retVal = false;
        if (_ahug  != null)
        {
            _ahug.cancel();
            _ahug = null;
            retVal = true;
        }
        try
        {
            dismissDialog(0);
        }
        catch (Exception e)
        {
            //This is exception swalloing.
        }
        return retVal;
    }   

    /**
     * On success, the raw response text is written to the resort list file. Parsing happens later,
     * when PostDownloadProcessor reloads that file. A write failure turns _succ back to false and
     * appends the exception and file path to the error message.
     */
    public void setUrlText(Object userData, String url, String text,
    		boolean errFlag, String errMsg) 
    {
        // userData is the DownloadStatus that refreshMapList passed to addUrl, so results go into
        // that call's status object.
        DownloadStatus ds = (DownloadStatus)userData;//There may be more than one url to download for this runnable.
        if (errFlag)
        {
            ds._succ = false;
            ds._errMsg += errMsg;
        }
        else
        {
            ds._succ = true;
            MapDb mdb = MapDb.getInstance();
            String resortFileUrl = mdb.getResortListFileUrl(_countryCode);
            try
            {
                FileUtil.writeStringToFile(resortFileUrl, text); 
            }
            catch (Exception ex)
            {
                ds._succ = false;
                ds._errMsg += "Error writing resort file to disk: " + ex.toString() + "  +fileurl=" + resortFileUrl;
            }
        }
        
    }

    public void allUrlsFetched() 
    {
        schedulePostDownloadProcessor();
    }

    /**
     * Marks the shared status as failed and appends the message. PostDownloadProcessor then shows
     * the error dialog.
     */
    public void unforeSeenException(String err) 
    {
        _downloadStatus._succ = false;
        _downloadStatus._errMsg += err;
        schedulePostDownloadProcessor();
    }

    /*
     * If successfully downloaded, build the list of top level items
     * from the downloaded file. 
     */
    private class PostDownloadProcessor implements Runnable{

        DownloadStatus _ds;
        public PostDownloadProcessor(DownloadStatus ds)
        {
            _ds = ds;
        }
        /**
         * Runs on the UI thread. Clearing _ahug first means a later pause no longer reports a
         * cancelled refresh. On success, the tree is reloaded with forceLoad true, so the file
         * just written replaces any tree cached in MapDb. On failure, dialog 1 shows the
         * accumulated error text.
         */
        public void run() 
        {
            _ahug = null;
            try
            {
                dismissDialog(0);
            }
            catch (Exception e)
            {
                //This is exception swalowing.
            }
            if (_ds._succ)
            {
                buildResortViewFromFileIfExists(true);// rebuilding the main resort listing.
            }
            else
            {
                String errorMessage = "Error occured while refresing the map list." + _ds._errMsg;
                prepareInfoDialog("Error", errorMessage, null);
                showDialog(1);
            }
        }
    };

    /**
     * Captures the status object current at this moment and posts the processor to the UI thread,
     * since callers run on the download thread.
     */
    private void schedulePostDownloadProcessor() 
    {
        PostDownloadProcessor scp = new PostDownloadProcessor(_downloadStatus);
        runOnUiThread(scp);
    }


    public boolean onCreateOptionsMenu(Menu menu) 
    {
        menu.add(0, REFRESH_ID, 0, REFRESH_MENU_STR);
        menu.add(0, REGISTER_ID, 0, REGISTER_MENU_STR);
        addHomeButtonToMenu(menu);
        return true;
    }

    /**
     * The "Refresh" item starts a new network refresh even if the list is already shown.
     * android.R.id.home goes to actionBarButtonClick. Unknown ids return false so default handling
     * applies.
     */
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean retVal = true;
        switch(item.getItemId()) 
        {
        case REFRESH_ID:
            refreshMapList();
            break;
        case REGISTER_ID:
            registerNewKey();
            break;
        case 9999:
            retVal = goToHomeScreen(this);
            break;
        case android.R.id.home:
            retVal = actionBarButtonClick();
            break;
        default:
            retVal = false;
        }
        return retVal;
    }
    
    CancellableProgressDialog getMapDownloadProgressDialog()
    {
        return _mapDownloadProgressDialog;
    }
    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
    }
    
    /**
     * Runs OnActivityPause, so a running refresh is cancelled here as well as in onPause. The
     * second call finds _ahug null and does nothing.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        OnActivityPause();
    }
    
    /**
     * The toast and the removal of managed dialogs happen only when a fetch was actually
     * cancelled.
     */
    private void OnActivityPause()
    {
        boolean mapRefreshCancelled = CancelMapRefreshFromNetwork();
        if (mapRefreshCancelled)
        {
            String msg = "Map refresh cancelled since activity paused by system.";
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            removeAllManagedDialogs();
        }        
    }
    
    @Override
    protected void onPause() 
    {
        OnActivityPause();        
        super.onPause();
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
    }

    public void resortFileLoaded(boolean succ, Tree tree, String mesg) 
    {
        //since this will be called by another thread, 
        //make sure the execution will happen in the ui thread.
        PostMapListFromFileRefreshed plfb = new PostMapListFromFileRefreshed(succ, tree, mesg);
        runOnUiThread(plfb);
    }
    
    /**
     * Dialog 3 may not be showing, so the exception from dismissDialog is swallowed. A successful
     * load caches the tree in MapDb under this country code, so later onCreate calls skip the
     * disk. A success with a null tree changes nothing on screen. A failure shows the worker's
     * message in dialog 1.
     */
    private void PostMapListFromFileRefreshedBody(boolean succ, Tree tree, String mesg) 
    {
        try
        {
            dismissDialog(3);
        }
        catch (Exception e)
        {
            //This is exception swalowing.
        }
        if (succ)
        {
            if (tree != null)
            {
                MapDb mapDb = MapDb.getInstance();
                mapDb.setResortTree(tree, _countryCode);
                buildResortPanel(tree);
            }
        }
        else
        {
            prepareInfoDialog("Error", mesg, null);
            showDialog(1);
        }
    }

    /**
     * The index of the expandable list built for a row is stored in the row view's tag. Because
     * list rows are recycled, that tag may belong to another item. The cached index is reused only
     * when the container child at that index is tagged with the very same TreeNode (an identity
     * check). For example, the first click on a row appends a view at index 1 and tags the row
     * with 1; a later click finds child 1 tagged with the same node and just shows it.
     */
    public void ContinentClickBody(ListView parent, View view,
                                    int position, long id) 
    {
        int nextView;
        Object obj = view.getTag();
        if ((obj != null) && (_viewContainer.getChildAt(((Integer)obj).intValue()).getTag()
                == parent.getAdapter().getItem(position)))//already built the view for this item.
        {
            Integer integ = (Integer)obj;
            nextView = integ.intValue();
            _viewContainer.setDisplayedChild(nextView);
        }
        else
        {
            ListAdapter adapter = parent.getAdapter();
            Object tobj = adapter.getItem(position);
            if (tobj != null)
            {
                Tree.TreeNode tnode = (Tree.TreeNode)tobj;
                if (tnode != null)
                {
                    ExpandableListView elv = buildExpandableView(tnode);
                    elv.setTag(tnode);
                    _viewContainer.addView(elv, new ViewGroup.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    int numChildren = _viewContainer.getChildCount();
                    // The new expandable list was appended, so its index is the last child
                    // position. With only the top list present, that is 2 - 1 = 1.
                    nextView = numChildren - 1;
                    view.setTag(new Integer(nextView));
                    _viewContainer.setDisplayedChild(nextView);
                }
            }
        }
    }

    /**
     * Groups are the children of the clicked top-level node, and each group's children are its
     * grandchildren. Group data is a String name, and child data is a Pair of (mapKey, viewName).
     */
    public class MyExpandableListAdapter extends BaseExpandableListAdapter 
    {
        //group/parent data an instance of TreeNode.
        private Tree.TreeNode _groupParent = null;
        
        public void setGroupParent(Tree.TreeNode groupParent)
        {
            _groupParent = groupParent;
        }
        /**
         * Returns null when no parent is set or the group position has no node. The child click
         * listener treats null as "not handled".
         */
        public Object getChild(int groupPosition, int childPosition) 
        {
            if (_groupParent != null)
            {
                Tree.TreeNode groupNode = _groupParent.getChildAt(groupPosition);
                if (groupNode != null)
                {
                    return groupNode.getChildAt(childPosition);                    
                }
            }
            return null;
        }

        /**
         * Ids equal positions, which together with hasStableIds is valid only while the tree under
         * _groupParent does not change.
         */
        public long getChildId(int groupPosition, int childPosition) 
        {
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) 
        {
            if (_groupParent != null)
            {
                Tree.TreeNode groupNode = _groupParent.getChildAt(groupPosition);
                if (groupNode != null)
                {
                    return groupNode.getNumChildren();
                }
            }
            return 0;
        }

        /**
         * Row height is 64 and left padding is 36, both in pixels because LayoutParams and
         * setPadding take raw pixel values.
         */
        public TextView getGenericView() 
        {
            // Layout parameters for the ExpandableListView
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams
                    (ViewGroup.LayoutParams.FILL_PARENT, 64);

            TextView textView = new TextView(MapnameDownloadScreen.this);
            textView.setLayoutParams(lp);
            // Center the text vertically
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Set the text starting position
            textView.setPadding(36, 0, 0, 0);
            return textView;
        }

        /**
         * Reuses convertView when the list recycles a row. Otherwise it creates a new TextView.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
        {
            TextView textView = null;
            if (convertView == null)
            {
                textView = getGenericView();                
            }
            else
            {
                textView = (TextView)convertView;
            }
            Tree.TreeNode childNode = (Tree.TreeNode)getChild(groupPosition, childPosition);
            String str = "";
            if (childNode != null)
            {
                // Child node data must be a Pair, or this cast throws. Its second element is the
                // text shown.
                Pair pair = (Pair)childNode.getData();//Pair (mapKey, viewName)
                str = (String)pair.second;
            }
            textView.setText(str);
            return textView;
        }

        public Object getGroup(int groupPosition) 
        {
            return (_groupParent != null) ? (_groupParent.getChildAt(groupPosition)) : null;
        }

        public int getGroupCount() 
        {
            return (_groupParent != null) ? (_groupParent.getNumChildren()) : 0;
        }

        public long getGroupId(int groupPosition) 
        {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
        {
            TextView textView = null;
            if (convertView == null)
            {
                textView = getGenericView();                
            }
            else
            {
                textView = (TextView)convertView;
            }
            Tree.TreeNode groupNode = (Tree.TreeNode)getGroup(groupPosition);
            String str = "";
            if (groupNode != null)
            {
                // Group node data must be a String, which is used directly as the row text.
                str = (String)groupNode.getData();
            }
            textView.setText(str);
            return textView;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) 
        {
            return true;
        }

        public boolean hasStableIds() 
        {
            return true;
        }

    }
    
    /**
     * Each row is a root of the tree. A click opens or reuses that root's expandable list through
     * ContinentClickBody.
     */
    ListView buildTopLevelListView(Tree tree)
    {
        ListView lv = new ListView(this);
        TopLevelViewAdapter listAdapter = new TopLevelViewAdapter(this);
        listAdapter.setTree(tree);
        lv.setAdapter(listAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
          public void onItemClick(AdapterView parent, View view, int position, long id) 
          {
                ContinentClickBody((ListView)parent, view, position, id);
          }      
      });
        return lv;
    }
    
    /**
     * Every call creates a new adapter and view for the node. ContinentClickBody avoids duplicates
     * by checking view tags.
     */
    ExpandableListView buildExpandableView(Tree.TreeNode root)
    {
        MyExpandableListAdapter adapter = new MyExpandableListAdapter();
        adapter.setGroupParent(root);
        ExpandableListView lv = new ExpandableListView(this);
        lv.setLayoutParams(new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        lv.setAdapter(adapter);
        lv.setOnChildClickListener(_skiResortClickListener);
        return lv;
    }


    /**
     * When an expandable list is showing, back returns to the top-level list and consumes the key.
     * At child 0 the key falls through to default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            int currChild = _viewContainer.getDisplayedChild();
            if (currChild != 0)
            {
                _viewContainer.setDisplayedChild(0);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Returns to child 0 from an expandable list, and finishes the activity when child 0 is
     * already shown.
     */
    protected boolean actionBarButtonClick() 
    {
        int currChild = _viewContainer.getDisplayedChild();
        if (currChild != 0)
        {
            _viewContainer.setDisplayedChild(0);
        }
        else
        {
            finish();
        }
        return true;
    }

    /**
     * Lists the roots of the resort tree, each with a String name as data. getItem returns null
     * for positions outside 0 through getNumRoots()-1, or when no tree is set.
     */
    private class TopLevelViewAdapter extends BaseAdapter
    {
        private Context mContext;
        private LayoutInflater mInflater;
        private Tree _tree;

        public TopLevelViewAdapter(Context context) 
        {
            mContext = context;
            mInflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
            _tree = null;
        }
        public void setTree(Tree tree)
        {
            _tree = tree;
        }
        public int getCount() 
        {
            return (_tree != null) ? (_tree.getNumRoots()) : 0;
        }

        public Object getItem(int position) 
        {
            return ((_tree != null) && (position >= 0) && (position < _tree.getNumRoots()))
            ? (_tree.getRootAt(position)) : null;
        }

        public long getItemId(int position) 
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) 
        {
            TextView text;
            // simple_list_item_1 is a single TextView, so the inflated view can be cast and reused
            // directly.
            if (convertView == null) { // if it's not recycled, initialize some attributes
                text = (TextView)mInflater.inflate(
                        android.R.layout.simple_list_item_1, parent, false);

            } else {
                text = (TextView) convertView;
            }
            String viewName = "";
            Object obj = getItem(position);
            if (obj != null)
            {
                Tree.TreeNode tnode = (Tree.TreeNode)obj;
                viewName = (String)tnode.getData();
            }
            text.setText(viewName);
            return text;
        }
    }

};
