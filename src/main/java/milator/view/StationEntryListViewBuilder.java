/*
 * Builds a station list view and fills it in one of two ways, chosen by mode at construction: from
 * a catalog file through WeatherCatalogLoaderUtil, or from favorites through WeatherDbOperUtil.
 * The owner embeds getView and calls loadFile. Results arrive in fileLoaded or listOfResults, and
 * populateListView wraps each StationEntry in a StationEntryListElement for the adapter. Tapping a
 * row opens station data through LaunchStationDataActivityUtil. A long press opens an actions
 * dialog whose chosen position LongClickActionListResponse maps to view, add or remove. The "View
 * On Map" button hands the last loaded stations to StationsToShowOnMap and starts HelloActivity.
 */
package milator.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Enumeration;
import java.util.Vector;

import milator.marineweather.StationEntry;
import milator.mbglintf.HelloActivity;

/**
 * Builds the view that lists weather stations, either from a catalog file or from the favorites
 * store. Long-pressing a row offers mode-specific actions. The owning activity must forward its
 * pause to OnActivityPause and its resume to OnActivityResume.
 */
public class StationEntryListViewBuilder  implements 
	WeatherCatalogLoaderUtil.WeatherCatalogLoaderUtilListner,
    WeatherDbOperUtil.WeatherDbOperUtilListener {
	/**
	 * Values for _mode. In favorites mode the constructor ignores the country code, catalog type
	 * and key.
	 */
	public static final int STATION_LIST_FROM_CATALOG = 0;
	public static final int STATION_LIST_FAVORITES = 1;

    private View _topView;
	private VectorBasedListAdapter _listAdapter;	
	private ListView _listView;
    /**
     * The vector last shown in the list, read by viewOnMap; it stays null until a load returns a
     * non-null result.
     */
    private Vector   _stationV = null;
		
	private int _countryCode;
	private int _catalogType;
	private String _key;
	private LaunchStationDataActivityUtil _kvu = null;
	private WeatherCatalogLoaderUtil  _rslutil = null;
	private boolean _reloadOnResume = false; // a catalog load was cancelled before it finished.
	private WeatherDbOperUtil _wdou = null;
	
    /**
     * Order matters: LongClickActionListResponse maps positions 0, 1 and 2 to View, Add and
     * Remove. "Cancel" at 3 matches no case and does nothing.
     */
    private String[] _stationLongClickActionsCatalogMode = 
        new String[] { "View",
            "Add to Favorites",
            "Remove from Favorites",
            "Cancel"};

    /**
     * In favorites mode position 1 means Remove; "Cancel" at 2 matches no case.
     */
    private String[] _stationLongClickActionsFavoriteMode = 
        new String[] { "View",
            "Remove from Favorites",
            "Cancel"};

    /**
     * Set by ListItemLongClickBody before the dialog opens and read when an action is chosen; it
     * is -1 until the first long press.
     */
    private int _longClickedIndex = -1;
    
    AdapterView.OnItemClickListener _longClickResponder =
		new AdapterView.OnItemClickListener() {
			public void onItemClick(	AdapterView parent, 
										View v, 
										int position, 
										long id) {
                try {
                    // Actions list dialog
                    _activity.dismissDialog(7);
                } catch (Exception e) {
                    // Dialog may not be showing; ignore.
                }
                // The first argument is the row saved from the earlier long press; position is the
                // chosen action's index in the dialog.
                LongClickActionListResponse(_longClickedIndex, position); 
			}
		};
		
    private View.OnClickListener _viewOnMapListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                viewOnMap();
            }
    };
    
    private ActivityWithBuiltInDialogs _activity;
    private int _mode;
    
	public  StationEntryListViewBuilder( ActivityWithBuiltInDialogs activity,   
                                        int mode,
                                        int countryCode, 
                                        int catalogType,
		                        	    String key
		                              ) {
        _activity = activity;
		_mode = mode;
		// Catalog parameters are stored only in catalog mode, so in favorites mode they keep their
		// defaults of 0 and null.
		if(_mode == STATION_LIST_FROM_CATALOG) {
			_countryCode = countryCode;
			_catalogType = catalogType;
			_key = key;
		}
		setupView();
	}
    
    public View getView() {
        return _topView;
    }

	private void setupView() {
		
		LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    _topView = inflater.inflate(R.layout.button_and_listview, null );

        // The shared layout's refresh button is reused and relabelled as the map button.
        Button viewOnMap = (Button) _topView.findViewById(R.id.refresh);
        viewOnMap.setVisibility(View.VISIBLE);
        viewOnMap.setText("View On Map");
        viewOnMap.setOnClickListener(_viewOnMapListener );

		_listView = (ListView)_topView.findViewById(R.id.list);
        _listView.setVisibility(View.VISIBLE);
        _listAdapter = new VectorBasedListAdapter(_activity);
		_listView.setAdapter(_listAdapter);
	
		_listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				public void
                onItemClick(AdapterView parent, View view, int position, long id) {
					ListItemClickBody((ListView)parent, view, position, id);
			    }
		  }
		);

		_listView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView parent, View view,
						int position, long id) {
					
					return ListItemLongClickBody((ListView)parent, view, position, id );
				}
			}
		);

	}

	private void populateListView(Vector objV) {
		if(objV != null) {
            // Kept so that viewOnMap shows exactly the stations now listed.
            _stationV = objV;
			_listAdapter.removeAllElements();

			Enumeration iter = objV.elements();
			while(iter.hasMoreElements()) {
				
				StationEntry entry = (StationEntry) iter.nextElement();

				StationEntryListElement ele =
					new StationEntryListElement(entry );

				_listAdapter.addElement(ele);				
			}
            _listAdapter.notifyDataSetChanged();
		}
	}
	
	
	private void
	ListItemClickBody(ListView parent, View view, int position, long id) {
		ListAdapter adapter = parent.getAdapter();
		Object tobj = adapter.getItem(position);

		if(tobj != null) {
			StationEntryListElement ele =
				(StationEntryListElement) tobj;

			StationEntry entry = ele.getStationEntry();
			selectAction(entry);
		}
	}

	public void registerAction() {
		_kvu = new LaunchStationDataActivityUtil(_activity, null);
		_kvu.registerAction();
	}

	private void selectAction(StationEntry entry) {
		
		_kvu = new LaunchStationDataActivityUtil(_activity, entry );
		_kvu.execute();
	}

	private void loadCatalogFile() {
		_rslutil = new WeatherCatalogLoaderUtil( _countryCode, 
                                                 _catalogType, 
                                                 _key, 
                                                 _activity, 
                                                 this );
		_rslutil.execute();
	}

	@Override
	public void fileLoaded(Vector objV, int catalogFileType) {
		if(objV !=  null) {
			populateListView(objV);
		}
		_rslutil = null;
	}

	public void OnActivityPause() {
        if (_rslutil != null) {
            _rslutil.OnActivityPause();
            _rslutil = null;
            // The flag makes OnActivityResume rerun the catalog load. Favorite and station-data
            // operations are only cancelled and are not restarted.
            _reloadOnResume = true;
        }
        if (_wdou != null) {
            _wdou.OnActivityPause();
            _wdou = null;
        }
        if (_kvu != null) {
            _kvu.OnActivityPause();
            _kvu = null;
        }
    }

	/**
	 * Starts again a catalog load that OnActivityPause cancelled before it finished. Call this
	 * from the activity's onResume.
	 */
	public void OnActivityResume() {
		if (_reloadOnResume) {
			_reloadOnResume = false;
			loadCatalogFile();
		}
	}

	public void loadFile() {
        if (_mode == STATION_LIST_FROM_CATALOG) {
            loadCatalogFile();
        } else if (_mode == STATION_LIST_FAVORITES) {
            loadFavoriteStations();
        }
    }    
    
    private void loadFavoriteStations() {
        
        // The favorites come back through listOfResults with oper 0.
        _wdou = new WeatherDbOperUtil(_activity, this);
        _wdou.showFavoriteStations();
    }
    
    @Override
    public void listOfResults(Vector objV, int oper) {
        // Show favorite stations result
        if (oper == 0) {
            if (objV != null) {
                populateListView(objV);
            }
        } else if (oper == 2 &&
                   _mode == STATION_LIST_FAVORITES) {
            // This is favorite remove case.
            if (objV != null) {
                // Repopulating only in favorites mode drops the removed station from the list. A
                // catalog-mode list keeps showing it, and other oper values change nothing.
                populateListView(objV);
            }
            
        }
    }
    
    private void favoriteAction(StationEntry stationEntry, boolean addfav) {

        // Each call replaces the helper held in _wdou, so OnActivityPause cancels only the most
        // recent operation.
        _wdou = new WeatherDbOperUtil(_activity, this);
        
        if (addfav) {
            _wdou.addFavoriteStation(stationEntry);
        } else {
            _wdou.removeFavoriteStation(stationEntry);
        }
    }

    String[] getActionList() {
        // An unknown mode yields null, which ListItemLongClickBody turns into an unconsumed long
        // press.
        return (_mode == STATION_LIST_FROM_CATALOG )? _stationLongClickActionsCatalogMode:
               (_mode == STATION_LIST_FAVORITES)?_stationLongClickActionsFavoriteMode:
                                                 null;
    }
    
    private boolean ListItemLongClickBody(ListView parent, View view, int position, long id)  {
        
        _longClickedIndex = position;
        String[] actions = getActionList();
        boolean result;
        if (actions != null) {
            _activity.prepareActionsListDialog(actions, "Select Action", _longClickResponder);
            _activity.showDialog(7);
            result = true;
        } else {
            result = false;
        }

        return result;

    }
    
    private void LongClickActionListResponse(int stationIndex, int actionIndex) {
        
        // A null item leaves stationEntry null, so no action runs.
        Object tobj = _listAdapter.getItem(stationIndex);
        StationEntry stationEntry = null;
        if (tobj != null) {
                StationEntryListElement ele =
                        (StationEntryListElement) tobj;

                stationEntry = ele.getStationEntry();
        }
        
        if (stationEntry  != null) {
            if (_mode  == STATION_LIST_FROM_CATALOG ) {
                switch (actionIndex) {
                case 0: // View
                    selectAction(stationEntry);
                    break;
                case 1: // Add to Favorites
                    favoriteAction(stationEntry, true);
                    break;
                case 2: // Remove from Favorites
                    favoriteAction(stationEntry, false);
                    break;
                }
            } else if (_mode  == STATION_LIST_FAVORITES) {
                switch (actionIndex) {
                case 0: // View
                    selectAction(stationEntry);
                    break;
                case 1: // Remove from Favorites
                    favoriteAction(stationEntry, false);
                    break;
                }
            }
        }
    }
    
    private void viewOnMap() {
        // With no stations loaded, or an empty list, an info dialog replaces the map launch,
        // worded for the current mode.
        if (_stationV != null && _stationV.size() > 0) {
            StationsToShowOnMap ssm = StationsToShowOnMap.getInstance();
            // The stations reach the map activity through the StationsToShowOnMap singleton; the
            // intent carries only the "mode" extra.
            ssm.setStationV(_stationV);
            
            Intent intent;
    
            intent = 
                new Intent(_activity, HelloActivity.class);

            intent.putExtra("mode", "mm");

            _activity.startActivity(intent);
        } else {
            String title;
            String mesg;
            if (_mode == STATION_LIST_FAVORITES) {
                title = "Empty Favorite List";
                mesg = "You have not added any favorite stations.";
            } else {
                title = "Empty Station List";
                mesg = "There are no stations available on this screen to show on map.";
            }
            _activity.prepareInfoDialog(title, mesg, null);
            // Simple info dialog
            _activity.showDialog(1);
            
        }
    }
	/**
	 * Adapter row wrapping one StationEntry; getName gives the station name to satisfy
	 * ListElement, and getStationEntry returns the wrapped entry to the click handlers.
	 */
	public static  class
	StationEntryListElement implements VectorBasedListAdapter.ListElement {
		private StationEntry _entry;

		StationEntryListElement(StationEntry entry) {
			_entry = entry;
		}

		public String getName() {
			return _entry.getStationName();
		}

		public StationEntry getStationEntry() {
			return _entry;
		}
	}	

}
