/*
 * Base adapter for list rows that carry a map key, a name, a display name and a scale.
 * orderByScale and orderByName sort the inherited _mapNamesV vector in place with one of two
 * comparators, then notify observers so the list redraws in the new order. getViewWithNameAndScale
 * turns the item at a position into three strings: the view name, an empty top-right text, and the
 * scale formatted by UnitUtil. It hands them to getViewWithBothLinesFilled, which inflates or
 * reuses the row. getAsKeyNamePairV exports the current order as key/name pairs.
 */
package milator.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import milator.util.Pair;
import milator.util.UnitUtil;

public abstract class AbstractRncListWithScaleAdapter extends VectorBasedListAdapter {
    
	
	/**
	 * Contract every element in _mapNamesV must meet, because both comparators and
	 * getAsKeyNamePairV cast to this type without checking.
	 */
	public abstract static class AbstractRncListFieldWithScaleObject implements VectorBasedListAdapter.ListElement {
	    public abstract String getMapKey();
	    public abstract float getScale();
	    public abstract String getViewName();
	    @Override
	    public abstract String getName();
	}
	
	public AbstractRncListWithScaleAdapter(Context context)
    {
        super(context);
    }
	
	/**
	 * Sorts by ascending scale using explicit comparisons rather than subtraction, so small float
	 * differences are not truncated to 0 when converted to int. If either scale is NaN, both tests
	 * fail and 1 is returned.
	 */
	private Comparator _scaleComparator = new Comparator() {
		@Override
		public int compare(Object p1, Object p2) {
	    	AbstractRncListFieldWithScaleObject cat1 = (AbstractRncListFieldWithScaleObject)p1;
	    	AbstractRncListFieldWithScaleObject cat2 = (AbstractRncListFieldWithScaleObject)p2;
	    	float c1 = cat1.getScale();
	    	float c2 = cat2.getScale();
	    	if (c1 == c2)
	    		return 0;
	    	else if (c1 < c2)
	    		return -1;
	    	else
	    		return 1;
		}
    };
	
	/**
	 * Null names are compared as "" and so sort first. String.compareTo is case-sensitive, so
	 * "Zeta" sorts before "alpha".
	 */
	private Comparator _nameComparator = new Comparator() {
		@Override
		public int compare(Object p1, Object p2) {
	    	AbstractRncListFieldWithScaleObject cat1 = (AbstractRncListFieldWithScaleObject)p1;
	    	AbstractRncListFieldWithScaleObject cat2 = (AbstractRncListFieldWithScaleObject)p2;
	    	String s1 = cat1.getName();
	    	if (s1 == null) s1 = "";
			String s2 = cat2.getName();
			if (s2 == null) s2 = "";
			return s1.compareTo(s2);
		}
    };
    
	/**
	 * Collections.sort is stable, so elements with equal scales keep their previous relative
	 * order. The notify call is what makes an attached list redraw.
	 */
	protected void orderByScale()
    {
    	Collections.sort(_mapNamesV, _scaleComparator);
    	notifyDataSetChanged();
    }
	
	protected void orderByName()
    {
    	Collections.sort(_mapNamesV, _nameComparator);
    	notifyDataSetChanged();
    }
	
	/**
	 * A recycled convertView is assumed to have been inflated from tleft_tright_bline; any other
	 * view type fails the cast or the findViewById lookups. When inflating, attachToRoot is false
	 * because the list attaches the returned row itself.
	 */
	protected View getViewWithBothLinesFilled(View convertView, ViewGroup parent, String fl, String flr, String sl)
    {
    	RelativeLayout poiEntry;
    	if (convertView == null)
    	{
    		// if it's not recycled, initialize some attributes
    		poiEntry = (RelativeLayout) mInflater.inflate(R.layout.tleft_tright_bline, parent, false);
    	} 
    	else 
    	{
    		poiEntry = (RelativeLayout)convertView;
    	}
    	TextView topLineView = (TextView)poiEntry.findViewById(R.id.topLeft);
    	TextView topRightView = (TextView)poiEntry.findViewById(R.id.topRight);
    	TextView secondLine = (TextView)poiEntry.findViewById(R.id.secondLine);
    	
    	topLineView.setText(fl);
    	topRightView.setText(flr);
    	secondLine.setText(sl);
    	return poiEntry;
    }
    
    
    protected View getViewWithNameAndScale(int position, View convertView, ViewGroup parent) 
    {
    	String fl="";
    	String flr="";
    	String sl="";
    	Object tobj = getItem(position);
    	// A null item still yields a row, with all three texts blank.
    	if (tobj == null)
    	{
    		fl = "";
    		flr = "";
    		sl = "";
    	}
    	else
    	{
    		AbstractRncListFieldWithScaleObject ele = 
    				(AbstractRncListFieldWithScaleObject)tobj;
    		fl = ele.getViewName();
    		flr = "";
    		float scale = ele.getScale();
    		sl = UnitUtil.ScaleAsString(scale);
    	}
    	
    	return getViewWithBothLinesFilled(convertView, parent, fl, flr, sl);
    }
    
    /**
     * Returns null only when the inherited vector is null; an empty vector gives an empty result.
     * Pairs are (getMapKey, getName) in the vector's current order, so a prior orderByScale or
     * orderByName changes the output order.
     */
    public Vector getAsKeyNamePairV()
    {
    	Vector vector;
    	if(_mapNamesV != null)
    	{
    		Enumeration iter = _mapNamesV . elements();
    		vector = new Vector();
    		while(iter . hasMoreElements ())
    		{
    			AbstractRncListFieldWithScaleObject p1 = (AbstractRncListFieldWithScaleObject)iter.nextElement();
    			String key = p1.getMapKey();
    			String value = p1.getName();
    			Pair pair = new Pair(key, value);
    			vector.addElement(pair);
    		}
    	} else
    	{
    		vector = null;
    	}
    	return vector;
    }
 }
