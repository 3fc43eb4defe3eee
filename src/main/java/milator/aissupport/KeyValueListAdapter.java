/*
 * Feeds a list view with rows built from a Vector of Pair entries whose first and second members
 * are Strings. Each row inflates the two-column line item layout, with the key on the left and the
 * value on the right.
 */
package milator.aissupport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import milator.util.Pair;
import milator.view.R;

public class KeyValueListAdapter extends BaseAdapter
{
	protected LayoutInflater 	mInflater;
	private   Context			mContext;
	// Contains the array of pairs. the pairs are of the form <key, value> forming
	// the entries of the list
	protected Vector			_mapNamesV;			
	
	public
	KeyValueListAdapter(Context context, Vector pairsV) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		_mapNamesV = pairsV;
	}
	
	public int getCount()
	{
		// A null vector shows as an empty list.
		return _mapNamesV != null ? _mapNamesV.size() : 0;
	}

	public Object getItem(int position)
	{
		return (position >= 0 && position < _mapNamesV.size()) ? _mapNamesV.elementAt(position) : null;
	}

	public long getItemId(int position)
	{
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {

        View v;
        // A recycled row view is reused instead of being inflated again; its text is overwritten
        // only when the position has an item.
        if (convertView == null) {
           v = mInflater.inflate(R.layout.ais_target_detail_line_item, parent, false);
        } else {
            v = convertView;
        }

        TextView title = (TextView) v.findViewById(R.id.leftText);
        TextView content = (TextView) v.findViewById(R.id.rightText);
        final Object obj = getItem(position);
        if(obj != null)
        {
        	final Pair pair = (Pair)obj;
        	final String key = (String)pair.first;
        	final String value = (String)pair.second;
        	title.setText(key);
        	content.setText(value);
        }
        
        return v;
      }
}
