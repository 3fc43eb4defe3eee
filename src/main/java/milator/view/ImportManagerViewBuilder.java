/*
 * Builds the import manager screen from a layout with two lists. The first list offers Import
 * GPX/KML and Create New Route, and the second lists Routes, WayPoints and Recorded Tracks. Each
 * entry carries a short type code; the click handlers read the code of the tapped entry and call
 * the matching action on the TrackListScreenNavigator given to the constructor. The view is built
 * once, in the constructor, and handed out by getView.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

class ImportManagerViewBuilder
{
  private TrackListScreenNavigator _trackNavigator ;
  private View _view ;

  /**
   * Type codes stored in the list entries and switched on by the click handlers. All five are
   * distinct, so a code identifies its action whichever list holds it.
   */
  private final static short IMPORT_GPX_KML = 0 ;

  private final static short IMPORTED_ROUTES_TRACKS = 1 ;
  private final static short IMPORTED_WAYPOINTS = 2 ;
  private final static short VIEW_RECORDED_TRACKS = 3 ;
  private final static short CREATE_NEW_ROUTE = 4 ;


  /**
   * The navigator must be set before buildView, which reads its context.
   */
  public ImportManagerViewBuilder(TrackListScreenNavigator trackNavigator)
  {
    _trackNavigator = trackNavigator ;
    buildView() ;
  }

  private void buildView()
  {
    Context context = _trackNavigator.getContext() ;
    LayoutInflater inflater = (LayoutInflater)context.getSystemService
      (
       Context.LAYOUT_INFLATER_SERVICE
       );
    _view = inflater.inflate(R.layout.import_manager_layout, null) ; 

    // Fill in first list.
    {
      View view = _view ;
      ListView lv = (ListView) view.findViewById(R.id.firstlist) ;
      VectorBasedListAdapter adapter = new VectorBasedListAdapter(context) ;
      adapter.removeAllElements() ;
      
      VectorBasedListAdapter.TypeNameListElement ele = null ;
      // The click handlers look only at the type code, not the position, so entries can be
      // reordered without touching the handlers.
      ele = new VectorBasedListAdapter.TypeNameListElement(IMPORT_GPX_KML, 
                                                           "Import GPX/KML") ;
      adapter.addElement(ele) ;

      ele = new VectorBasedListAdapter.TypeNameListElement(CREATE_NEW_ROUTE, 
                                                           "Create New Route") ;
      adapter.addElement(ele) ;
      
      lv.setAdapter(adapter) ;

      lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
          public void onItemClick(AdapterView parent, View view, int position, long id)
          {
            // Forwards to the public handler; the cast holds because this listener is set only on
            // a ListView.
            FirstSectionClickBody((ListView) parent, view, position,  id) ;
          }
        } ) ;

    }

    // fill in second list
    {
      View view = _view ;
      ListView lv = (ListView) view.findViewById(R.id.secondlist) ;
      VectorBasedListAdapter adapter = new VectorBasedListAdapter(context) ;
      adapter.removeAllElements() ;
      
      VectorBasedListAdapter.TypeNameListElement ele = null ;
      ele = new VectorBasedListAdapter.TypeNameListElement(IMPORTED_ROUTES_TRACKS, 
                                                           "Routes") ;
      adapter.addElement(ele) ;

      ele = new VectorBasedListAdapter.TypeNameListElement(IMPORTED_WAYPOINTS, 
                                                           "WayPoints") ;
      adapter.addElement(ele) ;
      
      ele = new VectorBasedListAdapter.TypeNameListElement(VIEW_RECORDED_TRACKS, 
                                                           "Recorded Tracks") ;
      adapter.addElement(ele) ;

      lv.setAdapter(adapter) ;

      lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
          public void onItemClick(AdapterView parent, 
                                  View view, int position, long id)
          {
            SecondSectionClickBody((ListView) parent, view, position,  id) ;
          }
        } ) ;

    }

  }


  /**
   * Looks up the tapped entry through the list's own adapter and dispatches on its type code; a
   * null item or an unlisted code does nothing. The cast relies on every item being a
   * TypeNameListElement, as buildView adds.
   */
  public void FirstSectionClickBody(ListView parent, View view, 
                                    int position, long id)
  {
    ListAdapter adapter =  parent.getAdapter() ;
    Object tobj = adapter.getItem(position) ;
    if (tobj != null) {
      VectorBasedListAdapter.TypeNameListElement ele = 
        (VectorBasedListAdapter.TypeNameListElement)tobj ;
      short type = ele.getType() ;
      switch(type) {
      case IMPORT_GPX_KML:
        _trackNavigator.importGpxKmlAction() ;
        break ;

      case CREATE_NEW_ROUTE:
        _trackNavigator.newRoutesAction() ;
        break ;
      default:
      }
    }
  }

  /**
   * Same dispatch as FirstSectionClickBody for the second list: routes, waypoint collections and
   * recorded-track replay.
   */
  public void SecondSectionClickBody(ListView parent, View view, int position, long id)
  {
    ListAdapter adapter =  parent.getAdapter() ;
    Object tobj = adapter.getItem(position) ;
    if (tobj != null) {
      VectorBasedListAdapter.TypeNameListElement ele = 
        (VectorBasedListAdapter.TypeNameListElement)tobj ;
      short type = ele.getType() ;
      switch(type) {
      case IMPORTED_ROUTES_TRACKS:
        _trackNavigator.showRoutesAction() ;
        break ;

      case IMPORTED_WAYPOINTS:
        _trackNavigator.showWayptCollectionsAction() ;
        break ;

      case VIEW_RECORDED_TRACKS:
        _trackNavigator.replayAction() ;
        break ;
      default:
      }
    }
  }

  public View getView()
  {
    return _view ;
  }
    

}
