/*
 * Builds a simple table screen: a vertical layout holding a header row of underlined column
 * headings, a ListView with one string per column in each row, and a gray footer message.
 * Subclasses supply the column count, headings, footer text and row-click handling. buildView must
 * run before getView returns a view and before _listAdapter is set. Header and rows reuse layouts
 * with a fixed number of TextViews, and any beyond the column count are hidden.
 */
package milator.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public abstract class SimpleTableViewBuilder
{
    /**
     * Row item read by the adapter; getColumn is called with indices 0 to getNumColumns() - 1.
     */
    public static interface TableViewRowElement extends VectorBasedListAdapter.ListElement
    {
	public String getColumn(int i);
    }

    protected SimpleTableViewListAdapter _listAdapter;
    private LayoutInflater _inflater;
    private ListView _listView;
    private View _topView;

    class SimpleTableViewListAdapter extends VectorBasedListAdapter
    {
	SimpleTableViewListAdapter(Context context)
	{
	    super(context);
	}
	
	public View getView(int position, View convertView,  ViewGroup parent)
	{
	    LinearLayout lv;

	    // Reuses the recycled row when the list supplies one and inflates a new row only
	    // otherwise.
	    if (convertView == null)
	    {
		lv =(LinearLayout) mInflater.inflate(R.layout.textviews_in_row, parent, false);
            }
            else
	    {
		lv = (LinearLayout) convertView;
            }
		
	    Object obj = getItem(position);
            if (obj != null)
	    {
                TableViewRowElement elem = (TableViewRowElement)obj;
                int numcol = getNumColumns();
                int numchild = lv.getChildCount();
                for (int i  = 0; i < numcol; i++)
                {
                    TextView tv = (TextView)lv.getChildAt(i);
                    // Every call sets typeface and text and hides the extra children again, so a
                    // recycled row carries nothing over from its previous item.
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                    String text = elem.getColumn(i);
                    tv.setText(text);
                }	
                if (numchild > numcol)
                {
                    for (int i = numcol; i < numchild; i++)
                    {
                        TextView tv = (TextView)(lv.getChildAt(i));
                        tv.setVisibility(View.GONE);
                    }
                }

            }

            return lv;
	}

    }
    

    protected void buildView(Context context)
    {
	
	LinearLayout ll = new LinearLayout(context);
	_topView = ll; 
	ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
							 LinearLayout.LayoutParams.WRAP_CONTENT));
	ll.setOrientation(LinearLayout.VERTICAL);

	_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	LinearLayout headerView = (LinearLayout) _inflater.inflate(R.layout.textviews_in_row_large, null);
	ll.addView(headerView);

        int numcol = getNumColumns();
        int numchild = headerView.getChildCount();
            
        // The header layout's TextView count caps the columns: with 4 TextViews, 5 columns throws,
        // while 3 columns fill the first three and hide the fourth.
        if (numcol > numchild)
	{
            throw new IllegalStateException("At max " + numchild + " columns are supported for now.");
        }
	for (int i = 0; i < numcol; i++)
	{
            TextView tv = (TextView)(headerView.getChildAt(i));
            String heading = getColumnHeading(i);
            SpannableString content = new SpannableString(heading);
            // Underlines the whole heading by spanning from index 0 to its length.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            tv.setText(content); 
        }	
        if (numchild > numcol)
	{
            for (int i = numcol; i < numchild; i++)
	    {
                TextView tv = (TextView)(headerView.getChildAt(i));
                tv.setVisibility(View.GONE);
            }
        }
		
	_listView = new ListView(context);
	_listAdapter = new SimpleTableViewListAdapter((Context)context);
	
	// Item clicks are forwarded to ListItemClickBody with the ListView as parent.
	_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View view, int position, long id) {
		    ListItemClickBody((ListView)parent, view, position, id);
		}
	});
	
	TextView textView = (TextView) _inflater.inflate(android.R.layout.simple_list_item_1, null);
	textView.setBackgroundColor(Color.GRAY);
	textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

	String footerMessage = getFooterMessage();
	textView.setText(footerMessage);
	// The footer is added before setAdapter, which older ListView versions require for footer
	// views.
	_listView.addFooterView(textView);

	_listView.setAdapter(_listAdapter);
	ll.addView(_listView);
    }

    
    abstract public String getFooterMessage();

    abstract public int getNumColumns();
    

    abstract public String getColumnHeading(int i);

    abstract public void ListItemClickBody(ListView parent, View view, int position, long id);

    public View getView() {
	return _topView;
    }
}
