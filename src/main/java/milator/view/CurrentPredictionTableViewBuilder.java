/*
 * Shows tidal current predictions for one station as a four-column table of date, time, speed and
 * direction. Each CurrentPredictionEntry is wrapped in a TableRowFieldObject that formats its
 * columns as strings. buildView(container) replaces all rows of the inherited list adapter with
 * one row per entry before notifying the list. The footer text depends on the station type, which
 * decides how times are labelled.
 */
package milator.view;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import java.util.Enumeration;

import milator.marineweather.CurrentPredictionEntry;
import milator.marineweather.CurrentPredictionEntryContainer;
import milator.marineweather.StationEntry;

class CurrentPredictionTableViewBuilder extends SimpleTableViewBuilder {
    private StationEntry _stationEntry;
    /**
     * Row wrapper around a single prediction entry; rows have no name and do nothing when
     * selected.
     */
    public class TableRowFieldObject implements TableViewRowElement {
	public TableRowFieldObject(CurrentPredictionEntry entry)
	{
	    _entry = entry;
	}
	
	public int getNumColumns()
	{
	    return 4;
	}
	public String getColumn(int index)
	{
	    String s;
	    switch (index)
	    {
		case 0:
		    // The date column is month/day without padding, for example 3/7.
		    s = _entry.getMonth() + "/" + _entry.getDay();
		    break;
		case 1:
		    s = _entry.getTime();
		    break;
		case 2:
		    int type = _entry.getType();
		    // Type 0 marks slack water, shown as (Slack) instead of a speed.
		    if (type == 0)
		    { // slack
			s = "(Slack)";
		    }
		    else
		    {
			float speed = _entry.getSpeed();
			
			// A missing speed or direction arrives as NaN and is shown as --.
			if (Float.isNaN(speed))
			{
			    s = "--";
			}
			else
			{
			    s = "" + speed;
			}
		    }
		    break;
		case 3:
		    float direction = _entry.getDirection();		    
		    if (Float.isNaN(direction))
		    {
			s = "--";
		    }
		    else
		    {
			s = "" + direction;
		    }
		    break;
		default:
		    s =  "";
		    break;
	    }
	    return s;
	}
	public void processSelect()
	{
	}
	
	public String getName()
	{
	    return "";
	}
	
	private CurrentPredictionEntry _entry;
    }
    
    public CurrentPredictionTableViewBuilder(Context context, StationEntry stationEntry)
    {
	// Stored before the inherited buildView(context) runs, so any method of this builder called
	// during that build sees the station.
	_stationEntry = stationEntry;
	buildView(context);
    }
    
    public int getNumColumns()
    {
	return 4;
    }
    public String getColumnHeading(int index)
    {
	String s;
	switch (index)
	{
	case 0:
	    s = "Date";
	    break;
	case 1:
	    s = "Time";
	    break;
	case 2:
	    s = "Speed";
	    break;
	case 3:
	    s = "Direction";
	    break;
	default:
	    s =  "";
	    break;
	}
	return s;
    }
    public String getFooterMessage()
    {
	// Type 2 stations report times in the device's timezone and type 1 stations in local standard
	// or daylight time; other types add no time note.
	String mesg = "Speed in knots, Direction in Degrees True";
	int type = _stationEntry.getType();
	if (type == 2)
	    mesg += ", Time in Device's Timezone";
	else if (type == 1)
	    mesg += ", Time in LST/LDT";
	return mesg;
    }
    public void ListItemClickBody(ListView parent, View view, int position, long id /* Unused */)
    {
    }
	
    public void buildView(CurrentPredictionEntryContainer container)
    {
	// Clears existing rows first, so each call shows only the given container's entries;
	// notifyDataSetChanged then redraws the list.
	_listAdapter.removeAllElements();

	Enumeration iter = container.getCurrentPredictionEntriesVI();
	while (iter.hasMoreElements())
	{
	    CurrentPredictionEntry entry = (CurrentPredictionEntry) iter.nextElement();	
	    TableRowFieldObject hlfo = new TableRowFieldObject(entry);
	    _listAdapter.addElement(hlfo);
	}
	_listAdapter.notifyDataSetChanged();
    }
}
