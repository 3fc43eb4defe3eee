/*
 * Inflates the import-manager layout and fills its two list views with labelled entries, each
 * tagged with a short type code. Taps on either list are turned into calls on the
 * TrackListScreenNavigator given to the constructor. The first list offers import GPX/KML and
 * create-new-route, and the second offers routes, waypoints and recorded tracks. Because the view
 * is built inside the constructor, the navigator must already return a usable Context at that
 * point. The host then takes the finished view from getView and attaches it.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import milator.view.R;
import milator.view.VectorBasedListAdapter;

class ImportManagerViewBuilder
{
    /**
     * These type codes are stored in each list element, and the click handlers switch on them, not
     * on row position. The first list uses 0 and 4, and the second uses 1 to 3.
     */
    private static final short IMPORT_GPX_KML = 0;
    private static final short IMPORTED_ROUTES_TRACKS = 1;
    private static final short IMPORTED_WAYPOINTS = 2;
    private static final short VIEW_RECORDED_TRACKS = 3;
    private static final short CREATE_NEW_ROUTE = 4;

    private TrackListScreenNavigator _trackNavigator;
    private View _view;
    public ImportManagerViewBuilder(TrackListScreenNavigator trackNavigator)
    {
        _trackNavigator = trackNavigator;
        // Building here means _view is never null once construction returns.
        buildView();
    }

    private void buildView()
    {
        Context context = _trackNavigator.getContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the inflated view is not attached to any parent, so the caller must
        // add the view from getView somewhere.
        _view = inflater.inflate(R.layout.import_manager_layout, null);

        final View view = _view;
        ListView lv = (ListView)view.findViewById(R.id.firstlist);
        VectorBasedListAdapter adapter = new VectorBasedListAdapter(context);
        adapter.removeAllElements();
        // The order of the addElement calls sets the row order on screen. Reordering these calls
        // does not change which action a row triggers, because that comes from its type code.
        VectorBasedListAdapter.TypeNameListElement tn =  new VectorBasedListAdapter.TypeNameListElement(IMPORT_GPX_KML, ViewUtil.getString(context, R.string.import_gpx_kml));
        adapter.addElement((VectorBasedListAdapter.TypeNameListElement)tn);
        VectorBasedListAdapter.TypeNameListElement tn1 =  new VectorBasedListAdapter.TypeNameListElement(CREATE_NEW_ROUTE, ViewUtil.getString(context, R.string.create_new_route));
        adapter.addElement((VectorBasedListAdapter.TypeNameListElement)tn1);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override  public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The parent is cast to ListView because FirstSectionClickBody reads the adapter
                // back from it.
                FirstSectionClickBody((ListView)parent, view, position, id);
            }
        });

        ListView lv1 = (ListView)view.findViewById(R.id.secondlist);
        VectorBasedListAdapter adapter1 = new VectorBasedListAdapter(context);
        adapter1.removeAllElements();
        VectorBasedListAdapter.TypeNameListElement tn2 = new VectorBasedListAdapter.TypeNameListElement(IMPORTED_ROUTES_TRACKS,  ViewUtil.getString(context, R.string.routes));
        adapter1.addElement((VectorBasedListAdapter.TypeNameListElement)tn2);
        VectorBasedListAdapter.TypeNameListElement tn3 = new VectorBasedListAdapter.TypeNameListElement(IMPORTED_WAYPOINTS,  ViewUtil.getString(context, R.string.waypoints));
        adapter1.addElement((VectorBasedListAdapter.TypeNameListElement)tn3);
        VectorBasedListAdapter.TypeNameListElement tn4 = new VectorBasedListAdapter.TypeNameListElement(VIEW_RECORDED_TRACKS,  ViewUtil.getString(context, R.string.recorded_tracks));
        adapter1.addElement((VectorBasedListAdapter.TypeNameListElement)tn4);
        lv1.setAdapter(adapter1);

        lv1.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override  public void onItemClick(AdapterView parent, View view, int position, long id) {
                SecondSectionClickBody((ListView)parent, view, position, id);
            }
        });
    }

    /**
     * Looks up the element at the tapped position in the list's own adapter and dispatches on its
     * type code. Null items and codes not handled here are ignored. For example, tapping row 1
     * gives CREATE_NEW_ROUTE (4), which calls newRoutesAction.
     */
    public void FirstSectionClickBody(android.widget.ListView l, android.view.View v, int position, long id)
    {
        ListAdapter adapter = (ListAdapter)l.getAdapter();
        Object tobj = adapter.getItem(position);
        if (tobj != null) {
            // The cast assumes every item in this adapter is a TypeNameListElement, as buildView
            // adds.
            VectorBasedListAdapter.TypeNameListElement ele= (VectorBasedListAdapter.TypeNameListElement)tobj;
            short type = ele.getType();
            switch (type) {
                case IMPORT_GPX_KML:
                    _trackNavigator.importGpxKmlAction();
                    break;
                case CREATE_NEW_ROUTE:
                    _trackNavigator.newRoutesAction();
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Works the same way for the second list. For example, row 2 holds VIEW_RECORDED_TRACKS (3)
     * and calls replayAction, while codes 0 and 4 fall to default and do nothing.
     */
    public void SecondSectionClickBody(android.widget.ListView l, android.view.View v, int position, long id)
    {
        ListAdapter adapter = (ListAdapter)l.getAdapter();
        Object tobj = adapter.getItem(position);
        if (tobj != null) {
            VectorBasedListAdapter.TypeNameListElement ele= (VectorBasedListAdapter.TypeNameListElement)tobj;
            short type = ele.getType();
            switch (type) {
                case IMPORTED_ROUTES_TRACKS:
                    _trackNavigator.showRoutesAction();
                    break;
                case IMPORTED_WAYPOINTS:
                    _trackNavigator.showWayptCollectionsAction();
                    break;
                case VIEW_RECORDED_TRACKS:
                    _trackNavigator.replayAction();
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Returns the same instance on every call; the view is never rebuilt.
     */
    public View getView()
    {
        return _view;
    }
}
