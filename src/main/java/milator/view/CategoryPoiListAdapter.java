/*
 * Groups the POIs of a collection into an expandable list: each run of consecutive POIs with the
 * same category becomes one group, and the POIs in that run become its children. buildView scans
 * the collection once and stores one IntTriplet per run in _allrootsV. The other adapter methods
 * use those triplets to turn a group and child position into a flat index into the collection.
 * Every getter first calls rebuildIfNecessary, which rescans when the collection's size no longer
 * matches the size recorded at the last scan.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Vector;

import milator.pois.Poi;
import milator.pois.PoiCollection;

/** Adapter for building a POI list grouped by category */
public class CategoryPoiListAdapter extends BaseExpandableListAdapter {
	
    /**
     * Describes one group: first holds the category, second the flat index of the group's first
     * POI in the collection, and third the index of its last POI, inclusive.
     */
    public class IntTriplet {
	public int first;
	public int second;
	public int third;
	
	public IntTriplet(int f, int s, int t)
	{
	    first = f;
	    second = s;
	    third = t;
	}
    };
    
    /**
     * Size of the collection at the last full scan, compared against the current size to decide
     * whether the groups are stale.
     */
    private int _numPois;
    
    /**
     * Group triplets in display order; stays null until the first scan of a non-null collection.
     */
    private Vector _allrootsV;
    
    private Context _context;
    
    private PoiCollection _poiCollection;
    
    private LayoutInflater _inflater;
    
    public CategoryPoiListAdapter(Context context)
    {
	_context = context;
	_allrootsV = null;
	_poiCollection = null;
	_numPois = 0;
	_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Returns false if anything in the scan throws, and true otherwise, including when the list is
     * cleared or the rebuild is skipped. Passing null clears the groups but keeps the Vector for
     * reuse.
     */
    public boolean buildView(PoiCollection poiCollection)
    {
	try {
	    long starttime = System.currentTimeMillis();
	
	    if (poiCollection == null)
	    { // clear
		_poiCollection = null;
		if (_allrootsV != null)
		    _allrootsV.removeAllElements();
		
		_numPois = 0;
		return true;
	    }
	
	    int sz = poiCollection.getSize();
	    if (sz != 0)
	    {
		// Skips the rebuild only when the same non-empty collection object is passed again and its
		// key and size have not changed.
		if (_poiCollection == poiCollection)
		{ // already loaded
		    String newMapKey = poiCollection.getKey();
		    String oldMapKey = _poiCollection.getKey();
		
		    if (newMapKey.equals(oldMapKey) && sz == _numPois)
			return true;
		}
	    }	

	    _poiCollection = poiCollection;
	
	    if (_allrootsV != null)
	    {
		_allrootsV.removeAllElements();
	    }
	    else
	    {
		_allrootsV = new Vector();
	    }
	
	    Enumeration iter = poiCollection.getPois();
	    // Starting value for the category comparison, so that the first POI opens the first group.
	    int lastCategory = -100;
	    int indexToAdd = 0;
	    IntTriplet lastTriplet = null;
	
	    while (iter.hasMoreElements())
	    {
		Poi poi = (Poi) iter.nextElement();
		
		int cat = poi.getCategory();
		// A new group starts whenever the category differs from the previous POI's, so each
		// category forms a single group only if the collection yields POIs sorted by category; for
		// categories 3,3,5,3 the groups are (3,0,1), (5,2,2) and (3,3,3).
		if ((int) cat != lastCategory)
		{
		    // Closes the previous group: its last index is the one just before the POI that opened
		    // the new group.
		    if (lastTriplet != null)
		    {
			lastTriplet.third = indexToAdd-1;
		    }
		    IntTriplet rootTriplet = new IntTriplet(cat, indexToAdd, -1 /* we don't know yet */);
		    _allrootsV.addElement(rootTriplet);
		    lastTriplet = rootTriplet;
		}
		lastCategory = cat;		
		indexToAdd++;
	    }
	    	    
	    // The final group has no later category change, so it is closed here; an empty collection
	    // creates no group and nothing is closed.
	    if (lastTriplet != null)
	    {
		lastTriplet.third = indexToAdd-1;
	    }
	    // Recording the size after the scan lets rebuildIfNecessary and the same-collection check
	    // above skip later rescans.
	    _numPois = _poiCollection.getSize();
	    long endtime = System.currentTimeMillis();
	    System.out.println("Time taken = " + (endtime - starttime));
	}
	catch (Exception e)
	{
	    return false;
	}
	
	return true;
    }

    private void rebuildIfNecessary()
    {
	// A null collection goes to buildView, which clears the groups; a changed size triggers a full
	// rescan.
	if (_poiCollection == null || _poiCollection.getSize() != _numPois)
	{ // rebuild
	    buildView(_poiCollection);
	}	
    }

    /**
     * Converts a group-relative child position to a flat collection index and fills a, which must
     * hold at least four entries, with the category, first index, last index and flat index; an
     * out-of-range group gives -1 everywhere. Example: group (5,2,2) with child 0 returns 2.
     */
    public int getRealChildPosition(int groupPosition, int childPosition, int [] a)
    {
	if ((groupPosition < 0) || (groupPosition >= _allrootsV.size()))
	{
	    childPosition = -1;
	    
	    a[0] = -1;
	    a[1] = -1;
	    a[2] = -1;
	    a[3] = -1;
	}
	else
	{
	    IntTriplet rootTriplet = (IntTriplet) _allrootsV.elementAt(groupPosition);
	    
	    int category = rootTriplet.first;
	    
	    int startIndex = rootTriplet.second;
	    int endIndex = rootTriplet.third;
	    
	    childPosition = startIndex + childPosition;
	    
	    a[0] = category;
	    a[1] = startIndex;
	    a[2] = endIndex;
	    a[3] = childPosition;
	}
	return childPosition;
	
    }
 
    @Override
    public Object getChild(int groupPosition, int childPosition) {
	Poi poi = null;
	
	rebuildIfNecessary();
	
	if ((groupPosition < 0) || (groupPosition >= _allrootsV.size()))
	{
	}
	else
	{
	    IntTriplet rootTriplet = (IntTriplet) _allrootsV.elementAt(groupPosition);
	    
	    int startIndex = rootTriplet.second;
		
	    // Flat index is the group's start plus the child offset; for group (3,3,3) and child 0
	    // this reads element 3.
	    int childPos = startIndex + childPosition;
	    
	    poi =  (Poi) _poiCollection.elementAt(childPos);
	}
	
	return poi;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
	// Child ids are positions within the group, so children of different groups share ids.
	return (long) childPosition;
    }
    
    @Override
    public int getChildrenCount(int groupPosition) {
	rebuildIfNecessary();
	int num = 0;
	if ((groupPosition < 0) || (groupPosition >= _allrootsV.size()))
	{
	    num = 0;
	}
	else
	{
	    IntTriplet rootTriplet = (IntTriplet) _allrootsV.elementAt(groupPosition);
	    
	    int startIndex = rootTriplet.second;
	    int endIndex = rootTriplet.third;
	    
	    // Both ends are inclusive, so group (3,0,1) has 2 children.
	    num =  endIndex - startIndex + 1;
	}
	
	return num;
    }

    public LinearLayout getGenericView() {
	// Inflated without a parent; the caller attaches the returned layout.
	LinearLayout view = (LinearLayout) _inflater.inflate(R.layout.padded_text_image, null /* parent*/);
	
	return view;
	
    }
    
    @Override
    public View getChildView(int groupPosition, int childPosition,
	    boolean isLastChild, View convertView, ViewGroup parent) {
	rebuildIfNecessary();
	LinearLayout lv;
	// Both branches inflate a fresh layout, so convertView is never reused for child rows.
	if (convertView == null)
	{
	    lv = getGenericView();
	} else {
	    // Not sure this is a good idea...  For really long lists, this won't be so good...
	    lv = getGenericView();
	}

	TextView textView = (TextView)
	    lv.findViewById(R.id.leftText);
	
	Poi childNode = (Poi) getChild(groupPosition, childPosition);
	
	String str = "";
	
	if (childNode != null)
	{
	    str = childNode.getName();
	}
	
	textView.setText(str);
	
	{
	    ImageView img = (ImageView) lv.findViewById(R.id.rightIcon);
	    // Child rows carry no icon; resource 0 clears any image.
	    img.setImageResource(0);
	}

	return lv;
    }

    @Override
    public Object getGroup(int groupPosition) {
	IntTriplet retValue = null;
	
	rebuildIfNecessary();
	
	if ((groupPosition >= 0) && (groupPosition < _allrootsV.size()))
	{
	    retValue = (IntTriplet) _allrootsV.elementAt(groupPosition);
	}
	
	return retValue;
    }

    @Override
    public int getGroupCount() {
	rebuildIfNecessary();
	int retValue = (_allrootsV != null) ? _allrootsV.size() : 0;
	
	return retValue;
    }

    @Override
    public long getGroupId(int groupPosition) {
	return (long) groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
	    View convertView, ViewGroup parent) {
	
	rebuildIfNecessary();
	
	LinearLayout lv;

	if (convertView == null)
	{
	    lv = getGenericView();
	} else {

	    // Group rows reuse the recycled view, which is cast as the layout produced by
	    // getGenericView.
	    lv = (LinearLayout) convertView;
	    
	}

	TextView textView = (TextView)
	    lv.findViewById(R.id.leftText);
	
	IntTriplet groupNode = (IntTriplet) getGroup(groupPosition);
	
	String str = "";
	
	if (groupNode != null)
	{
	    int category = groupNode.first;

	    // getTypeString takes the category as a short, so the int category is narrowed here.
	    short category_short = (short) category;
	    str = _poiCollection.getTypeString(null, category_short);
	}
	
	textView.setText(str);

	Object groupObj = getGroup(groupPosition);

	if (groupObj != null) {
	    IntTriplet triplet = (IntTriplet) groupObj;
	    int cat = triplet.first;
			    
	    ImageView img = (ImageView) lv.findViewById(R.id.rightIcon);
	    
	    setCategoryIcon(img, (int) cat);
	}

	return lv;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
	return true;
    }

    @Override
    public boolean hasStableIds() {
	return true;
    }
	
    private void setCategoryIcon(ImageView img, int category)
    {
	int resId = categoryToResource(category);
	
	img.setImageResource(resId);
    }
    
    /**
     * Returns 0 for every category, which setCategoryIcon passes on to clear the image.
     */
    public static int categoryToResource(int category)
    {
	int resId = 0;
	return resId;
    }
}
