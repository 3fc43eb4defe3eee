/*
 * Builds a collapsible summary list from analysed track segments. buildView takes a vector of
 * Pairs whose second value is one track's UserRunSegment vector. Each track goes through
 * buildTreeForSingleTrack: lifts become header rows, runs become clickable rows followed by their
 * own vertical container, and every other segment type becomes a trail row added to the latest
 * run's container. A run row's tag holds a mutable Pair of (expanded flag, container), which
 * RunClickListener flips to show or hide the trails. Speeds, distances, times and units are
 * formatted through the TrackStorePreferences singleton. buildView ends by putting a gray units
 * line in the footer.
 */
package milator.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Vector;

import milator.analyzer.UserRunSegment;
import milator.storage.FeatureAttributesTable;
import milator.storage.TrackStorePreferences;
import milator.util.DateTimeUtil;
import milator.util.Pair;

//This is a view to show information about the current set of tracks. It implements a tree.
//TRACK
//  LIFT
//   RUN
//    TRAIL
class AnalysisViewBuilder {
    /**
     * Lift and run rows use plain black text; the trail colours are ARGB values, with the alpha
     * byte FF making them fully opaque.
     */
    private static int LIFT_COLOR = Color.BLACK;
    private static int RUN_COLOR = Color.BLACK;
    public static int  GREEN_TRAIL_COLOR = 0xFF01DF01;
    public static int  BLUE_TRAIL_COLOR  = 0xFF2E9AFE;
    public static int  BLACK_TRAIL_COLOR = Color.BLACK;
    public static int  UNKNOWN_TRAIL_COLOR = 0xFFC0C0C0;
    public static int  RED_TRAIL_COLOR = Color.RED;
    
    private LayoutInflater _inflater;
    private LinearLayout _mainPanel;
    private LinearLayout _analysisView;
    private RunClickListener _rccb;
    private TrackStorePreferences _prefs;
    private LinearLayout _footerContainer;
    private TextView _statusField;
    private Context _context;

    public AnalysisViewBuilder(Context context) {
    	_context = context;
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	// The caller must display this inflated root (via getView); content rows go into its
    	// contentPanel and the status line into its footerPanel.
    	_mainPanel = (LinearLayout)_inflater.inflate(R.layout.summary_view,  null);
        _analysisView = (LinearLayout)_mainPanel.findViewById(R.id.contentPanel);

        _rccb = new RunClickListener();
        
        _prefs = TrackStorePreferences.getInstance();
        _footerContainer = (LinearLayout)_mainPanel.findViewById(R.id.footerPanel);
        // Created lazily by getStatusField and then reused on every later buildView.
        _statusField = null;
    }

    public View getView()
    {
    	return _mainPanel;
    }
    
    /**
     * Segment order matters: each trail attaches to the most recent run seen in the same vector.
     * lastList is local, so it restarts as null for each track.
     */
    public void buildTreeForSingleTrack(Vector userSegV) throws IllegalStateException {

    TrackStorePreferences.getInstance();

    boolean showStatsFromFirstLift = false;
    boolean liftFound = false;

    Enumeration iter = userSegV.elements();
    LinearLayout lastList = null;
    while(iter.hasMoreElements())
    {
        UserRunSegment curr = (UserRunSegment)iter.nextElement();
        if( showStatsFromFirstLift && !liftFound)
        {
            if( curr._type !=  FeatureAttributesTable.LIFT)
            {
                System.out.println("Ignoring non lift");
                continue;
            }
            else
            {
                liftFound = true;
            }
        }
        
        if( curr._type == FeatureAttributesTable.LIFT )
        {
            View lv = _inflater.inflate(R.layout.lift_entry, null);
            LinearLayout liftView = (LinearLayout)lv;
            TextView textView = (TextView)liftView.findViewById( R.id.liftName);
            String text = "Lift - " + curr.getName();
            textView.setText(text);

            _analysisView.addView(liftView);
        }
        else if( curr._type == FeatureAttributesTable.RUN)
        {
            // Passing the parent with attachToRoot false gives the row LinearLayout params from
            // _analysisView without attaching it twice.
            View runView = _inflater.inflate(R.layout.run_entry, _analysisView, false);
            _analysisView.addView(runView);

            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the trail container spans the width
            // and grows with its rows.
            lastList = new LinearLayout( _context);
            lastList.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            lastList.setOrientation(LinearLayout.VERTICAL);
            // Starts as TRUE because the container is created visible. RunClickListener mutates
            // this same Pair, so the state lives with the row.
            Pair pair = new Pair(Boolean.TRUE, lastList);
            
            runView.setTag(pair);
            runView.setOnClickListener(_rccb);
            
            buildRunOrTrailView(runView, curr);
            // Added right after the run row, so its trails appear directly below it.
            _analysisView.addView( lastList);
        }
        else
        {
            // A trail that arrives before any run in this track has no container to go into, so
            // the build stops with an exception.
            if( lastList == null)
            {
                throw new IllegalStateException("Two consecutive runs without a list getting created.");
            }

            View trailView = _inflater.inflate(R.layout.trail_entry, lastList, false);
            lastList.addView(trailView);
            
            buildRunOrTrailView(trailView, curr);
         }
    }
    }
    
    /**
     * Only the second value of each Pair is used; tracks are appended one after another into the
     * same content panel.
     */
    private void buildTree(Vector allPairV) throws IllegalStateException
    {
    Enumeration iter = allPairV.elements();
    while(iter.hasMoreElements())
    {
        Pair pair = (Pair)iter.nextElement();
        Vector userSegV = (Vector)pair.second;
        
        buildTreeForSingleTrack(userSegV);
    }
    }
    
    public void removeAllElements()
    {
        _analysisView.removeAllViews();
        _footerContainer.removeAllViews();
    }
        
    /**
     * Before rebuilding, call removeAllElements. The status TextView is cached, and Android throws
     * IllegalStateException when a view that already has a parent is added again. An exception
     * from buildTree propagates before the footer is touched.
     */
    public void buildView(Vector allPairsV) throws IllegalStateException
    {
    	buildTree(allPairsV);

    	View lf = getStatusField();
    	if(lf != null)
    		setStatus(lf);
    }
    
    // Toggles the visibility of the trail list that belongs to a run.
    class RunClickListener
    implements View.OnClickListener
    {
        /**
         * Only RelativeLayout rows are handled, and a view without a tag is ignored. Collapsing
         * uses GONE, so hidden trails take no space. The icon switches between the minimized and
         * maximized drawables.
         */
        public void onClick(View v)
        {
            if( ( v instanceof RelativeLayout)== false)
            {
                return;
            }
            Object obj = v.getTag();
            ImageView img = (ImageView)v.findViewById(R.id.icon);
            if( obj != null)
            {
                Pair pair = (Pair)obj;
                Boolean expanded = (Boolean)pair.first;
                View nextView = (View)pair.second;
                if( expanded)
                {
                    pair.first = Boolean.FALSE;
                    nextView.setVisibility(View.GONE);
                    img.setImageResource(R.drawable.minimized);
                }
                else
                {
                    pair.first = Boolean.TRUE;
                    nextView.setVisibility(View.VISIBLE);
                    img.setImageResource(R.drawable.maximized);
                }
            }
        }
    }

    /**
     * Used for both run and trail rows, so both layouts must define topLeft, icon, secondLine and
     * topRight. The second line reads "<max> max, <avg> avg, <time>". With vertical shown, the top
     * right reads "<vert> <vertUnits>, <dist><distUnits>", with no space before the distance
     * units.
     */
    void buildRunOrTrailView(View v, UserRunSegment curr)
    {
        TextView textView = (TextView)v.findViewById( R.id.topLeft);

        int color = getTextColor(curr._type);
        textView.setTextColor(color);
        
        String text = curr.getName();
        textView.setText( text);

        ImageView imgView = (ImageView)v.findViewById(R.id.icon);
        addRelevantImage(imgView, curr._type);
        
        String maxSpeed = _prefs.getSpeed( curr._entry.max_speed);
        String avgSpeed = _prefs.getSpeed( curr._entry.avg_speed);
        long totalTime = curr._entry.totaltime;
        String totTime = DateTimeUtil.getTimeInterval(totalTime);
        String textToDraw = maxSpeed + " max, " + avgSpeed + " avg, " + totTime;

        TextView bottomLine = (TextView)v.findViewById(R.id.secondLine);
        bottomLine.setText(textToDraw);
        
        TextView topRight = (TextView)v.findViewById(R.id.topRight);
        String dist =  _prefs.getDistance(curr._entry.distance)
               + _prefs.getDistanceUnits();
        if(_prefs.getShowVertical())
        {
        	String vert = _prefs.getVertical( curr._entry.altitude)
                                    + " " +  _prefs.getVerticalUnits() + ", ";
            dist = vert + dist;
        }
        
        topRight.setText( dist);
    }

    /**
     * Example with vertical enabled: "Dist in <d>, speed in <s>, Vert in <v>", each unit string
     * taken from preferences at call time.
     */
    private
    String getStatusMessage()
    {
        String distUnits = _prefs.getDistanceUnits();
        String speedUnits = _prefs.getSpeedUnits();
        String mesg = "Dist in " + distUnits + ", speed in " + speedUnits;
        boolean showVert = _prefs.getShowVertical();
        if( showVert)
        {
        	String vertUnits = _prefs.getVerticalUnits();
            mesg += ", Vert in " + vertUnits;
        }
        return mesg;
    }

    private
    TextView getStatusField()
    {
        // Built once and centred on a gray background. The text is refreshed on every call, so
        // unit changes show up on the next buildView.
        if( _statusField == null)
        {
            _statusField =
                (TextView)_inflater.inflate(android.R.layout.simple_list_item_1,  null);
            _statusField.setGravity( Gravity.CENTER);
            _statusField.setBackgroundColor(Color.GRAY);
        }
        if(_statusField != null)
        {
            String mesg = getStatusMessage();
            _statusField.setText( mesg);
        }
        return _statusField;
    }

    private
    void setStatus(View lf)
    {
        _footerContainer.addView(lf);
    }

    /**
     * Any type not listed falls back to black, the same colour as lifts and runs.
     */
    public
    int getTextColor(int type)
    {
        int colorToSet = Color.BLACK;
        if( type == FeatureAttributesTable.LIFT)
        {
            colorToSet = LIFT_COLOR;
        }
        else if( type == FeatureAttributesTable.RUN)
        {
            colorToSet = RUN_COLOR;
        }
        else if( type == FeatureAttributesTable.GREEN_TRAIL)
        {
            colorToSet = GREEN_TRAIL_COLOR;
        }
        else if( type == FeatureAttributesTable.BLUE_TRAIL)
        {
            colorToSet = BLUE_TRAIL_COLOR;
        }
        else if( type == FeatureAttributesTable.BLACK_TRAIL)
        {
            colorToSet = BLACK_TRAIL_COLOR;
        }
        else if( type == FeatureAttributesTable.UKNOWN_TRAIL)
        {
            colorToSet = UNKNOWN_TRAIL_COLOR;
        }
        else if( type == FeatureAttributesTable.RED_TRAIL)
        {
            colorToSet = RED_TRAIL_COLOR;
        }
        return colorToSet;
    }
    
    /**
     * Lifts, runs and unlisted types get no image here, so the icon keeps whatever its layout
     * defines.
     */
    private
    void addRelevantImage(ImageView imgView, int type)
    {
        if( type == FeatureAttributesTable.GREEN_TRAIL)
        {
            imgView.setImageResource(R.drawable.greencircle);
        }
        else if( type == FeatureAttributesTable.BLUE_TRAIL)
        {
            imgView.setImageResource(R.drawable.bluerectangle);
        }
        else if( type == FeatureAttributesTable.BLACK_TRAIL)
        {
            imgView.setImageResource(R.drawable.rhombus);
        }
        else if( type == FeatureAttributesTable.UKNOWN_TRAIL)
        {
            imgView.setImageResource(R.drawable.unknownrectangle);
        }
        else if( type == FeatureAttributesTable.RED_TRAIL)
        {
            imgView.setImageResource(R.drawable.redrectangle);
        }
    }
}
