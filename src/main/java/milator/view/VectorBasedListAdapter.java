/*
 * A BaseAdapter that shows a Vector of ListElement items as list rows. Callers fill it with
 * removeAllElements and addElement, can reorder it with sort, and pick a row style with setType.
 * getView sends type 1 or 2 to a checkable row builder and every other type to a plain text row.
 * Both builders reuse the row view the ListView passes in and set its text from getName.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class VectorBasedListAdapter extends BaseAdapter
{ 
    /**
     * An element that keeps a key next to the text it shows; getName returns the value, and getKey
     * is there for callers that map a picked row back to its key.
     */
    public static class KeyValueListElement implements ListElement
    {
    	public KeyValueListElement(String key, String value)
    	{
    		_key = key;
    		_value = value;
    	}

    	public String getKey()
    	{
    		return _key;
    	}
    	
        public String getName()
        {
        	return _value;
        }
        String _key;
        String _value;
    }
	
    /**
     * An element that pairs shown text with a short code, which a click handler can read back
     * through getType to decide what to do.
     */
    public static class TypeNameListElement implements ListElement
    {
    	public TypeNameListElement(short type, String name)
    	{
    		_type = type;
    		_name = name;
    	}

    	public short getType()
    	{
    		return _type;
    	}
    	
        public String getName()
        {
        	return _name;
        }
        String _name;
        short _type;
    }

	/**
	 * The vector starts empty and the type starts at 0, so rows are plain text until setType is
	 * called.
	 */
	public VectorBasedListAdapter(Context context)
	{
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		_mapNamesV = new Vector();
		_type = 0;
	}
	
	/**
	 * The type is read on every getView, so a change shows as rows are redrawn: 2 gives
	 * multiple-choice rows, 1 gives single-choice rows, and any other value gives plain rows.
	 */
	public void setType(int type)
	{
		_type = type;
	}

	public void removeAllElements()
	{
		if (_mapNamesV != null)
			_mapNamesV.removeAllElements();
	}

	public void addElement(ListElement ele)
	{
		_mapNamesV.addElement(ele);
	}

    /**
     * The number of items in the list is the number of elements
     * in our vector.
     *
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount()
    {
    	if (_mapNamesV != null)
    	{
        	return _mapNamesV.size();
    	}
    	
    	return 0;
    }

    /**
     * Returns the element at the given position, or null if the
     * position is out of range.
     *
     * @see android.widget.ListAdapter#getItem(int)
     */
    public Object getItem(int position)
    {
    	// An out-of-range position, for example one equal to size(), returns null instead of
    	// throwing, and both row builders then show an empty name.
    	if (position >= 0 && position < _mapNamesV.size())
    	{
           	return _mapNamesV.elementAt(position);
    	}
    	
    	return null;
    }

    /**
     * Use the position as a unique id.
     *
     * @see android.widget.ListAdapter#getItemId(int)
     */
    public long getItemId(int position)
    {
        // Ids follow position, so an element gets a different id after sort or after the list is
        // rebuilt.
        return position;
    }

    /**
     * Make a view to hold each row.
     *
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	if (_type == 2 || _type == 1)
    	{
            return getCheckedTextView(position, convertView, parent);
    	}

        return getTextView(position, convertView, parent);
    }

    protected View getTextView(int position, View convertView, ViewGroup parent)
    {
    	TextView text;
    	
    	// A recycled row is cast straight to TextView, so it must come from one of these simple
    	// list layouts.
    	if (convertView == null)
    	{
    		// Use a TextView as the row view
    		text = (TextView)mInflater.inflate(
        				android.R.layout.simple_list_item_1,  parent, false);    		
    	}
    	else
    	{
    		text = (TextView)convertView;
    	}
    	
		// The text defaults to empty so a recycled row never keeps the previous row's name.
		String viewName = "";
    	Object obj = getItem(position);
    	if (obj != null)
    	{
    		ListElement ele = (ListElement)obj;
    		viewName = ele.getName();
    	}
    	  		
	    text.setText(viewName);
	    return text;
    }
    
    /**
     * Subclasses can override this to grey out rows; only the checkable rows call it.
     */
    protected boolean isThisItemEnabled(int position)
    {
    	return true;
    }
    
    private View getCheckedTextView(int position, View convertView, ViewGroup parent)
    {
    	TextView text;
    	
    	if (convertView == null)
    	{
    		// Use a checkable TextView as the row view
    		text = (TextView)mInflater.inflate(
        				(_type==2?android.R.layout.simple_list_item_multiple_choice:
        					android.R.layout.simple_list_item_single_choice),  parent, false);    		
    	}
    	else
    	{
    		text = (TextView)convertView;
    	}
    	
		String viewName = "";
    	Object obj = getItem(position);
    	if (obj != null)
    	{
    		ListElement ele = (ListElement)obj;
    		viewName = ele.getName();
    	}
    	  		
	    text.setText(viewName);
	    boolean isitemenabled = isThisItemEnabled(position);
	    text.setEnabled(isitemenabled);
	    return text;
    }

    /**
     * Protected so subclasses can reach the elements and the inflater.
     */
    protected Vector _mapNamesV;
    protected LayoutInflater mInflater;
    private int _type;
    private Context mContext;
    
	/**
	 * Sorts the elements in place and ignores a null comparator. It does not call
	 * notifyDataSetChanged, so the list shows the new order only when it is next redrawn or
	 * refreshed.
	 */
	public void sort(Comparator comparator)
	{
		if (_mapNamesV != null && comparator != null)
			java.util.Collections.sort(_mapNamesV, comparator);
	}
    
	/**
	 * The contract every element must meet; getName gives the row text.
	 */
	public static interface ListElement
	{
		public String getName();
	}
}
