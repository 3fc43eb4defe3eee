/*
 * Provides the table contents for tide predictions to the SimpleTableViewBuilder base, in four
 * columns: date, day, time and height. Each prediction entry is wrapped in a row object that
 * formats its columns when asked. The footer names the height unit from the preferences.
 * buildView(container) replaces every row and then notifies the adapter.
 */
package milator.view;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import java.util.Enumeration;

import milator.marineweather.HighLowTidePredictionContainer;
import milator.marineweather.HighLowTidePredictionEntry;
import milator.storage.TrackStorePreferences;

class HighLowTideTableViewBuilder  extends SimpleTableViewBuilder {
	public HighLowTideTableViewBuilder(Context context) {
		buildView(context);
	}


	public int getNumColumns() {
		return 4;
	}

	/**
	 * Indexes outside 0 to 3 give an empty heading.
	 */
	public String getColumnHeading(int index) {
		String s = "";
		switch (index) {
		case 0:
			s = "Date";
			break;
		case 1:
			s = "Day";
			break;
		case 2:
			s = "Time";
			break;
		case 3:
			s = "Height";
			break;
		}
		return s;
	}

	public String getFooterMessage() {
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		String distUnits = prefs.getTidalHeightUnits();
		String timeUnits = "LST/LDT";
		return "Height in " + distUnits + ", Time in " + timeUnits;
	}

	public void ListItemClickBody(ListView parent, View view, int position, long id) {
	}

	public void buildView(final HighLowTidePredictionContainer container) {
		// Clearing first makes each load replace the rows instead of adding to them.
		_listAdapter.removeAllElements();
		Enumeration iter = container.getHighLowPredictionEntriesVI();
		while (iter.hasMoreElements()) {
			HighLowTidePredictionEntry entry = (HighLowTidePredictionEntry) iter.nextElement();
			HighLowTideFieldObject hlfo = new HighLowTideFieldObject(entry);
			_listAdapter.addElement(hlfo);
		}
		// Notifying once after all rows are added makes the list redraw a single time.
		_listAdapter.notifyDataSetChanged();
	}

	class HighLowTideFieldObject implements TableViewRowElement{
		private HighLowTidePredictionEntry _entry;


		public HighLowTideFieldObject(HighLowTidePredictionEntry entry) {
			_entry = entry;
		}


		public int getNumColumns() {
			return 4;
		}

		public String getColumn(int index) {
			String s = "";
			switch (index) {
			case 0:
				s = _entry.getMonth() + "/" + _entry.getDay();
				break;
			case 1:
				s = _entry.getWeekday();
				break;
			case 2:
				s = _entry.getTime();
				break;
			case 3:
				// The height is formatted with the preferences each time the column is drawn, so a
				// change of unit shows on the next redraw. The suffix marks the tide: a low entry
				// ends in "L", any other in "H".
				TrackStorePreferences prefs = TrackStorePreferences.getInstance();
				float hcm = _entry.getHeight();
				if (_entry.isLow())
					s = prefs.getTidalHeight(hcm) + "L";
				else
					s = prefs.getTidalHeight(hcm) + "H";
				break;
			}
			return s;
		}

		public String getName() {
			return "";
		}
	}

}
