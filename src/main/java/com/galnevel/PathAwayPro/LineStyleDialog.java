/*
 * Builds a preference screen that lists the drawing styles for map lines, point labels and
 * circles, and lets the user edit each one in LineStyleItemDialog. Tapping an entry loads that
 * style's current and default values from the native library into fields, passes them to the item
 * dialog as extras and starts it with the style constant as request code. When the dialog returns,
 * onActivityResult maps the request code back to a style name and writes the values to the native
 * library. The attr fields are shared by the click handler and the result callback, so they hold
 * only the style most recently opened.
 */
package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

public class LineStyleDialog extends PWPreferenceActivity {
	private static final String TAG = "LineStyle";
    
	/**
	 * Each constant is used as the preference key, the activity request code and the selector in
	 * both switch statements, so the values must stay distinct.
	 */
	private static final int LINESTYLE_ROUTE=0;
	private static final int LINESTYLE_LINETONEXT=1;
	private static final int LINESTYLE_OTHERROUTE=2;
	private static final int LINESTYLE_TRACK=3;
	private static final int LINESTYLE_OTHERTRACK=4;
	private static final int LINESTYLE_PointLabelAttr=5;
	private static final int LINESTYLE_PointIconAttr=6;
	
	private static final int LINESTYLE_TimeCircleEvenLineAttr=7;
	private static final int LINESTYLE_TimeCircleOddLineAttr=8;
	private static final int LINESTYLE_DashboardAttr=9;
	private static final int LINESTYLE_NorthArrowLineAttr=10;
	private static final int LINESTYLE_LineToRemoteAttr=11;
	private static final int LINESTYLE_CIRCLENEXT=12;
	private static final int LINESTYLE_DistCircleEvenLineAttr=13;
	private static final int LINESTYLE_DistCircleOddLineAttr=14;
	
	/**
	 * Values of the style being edited: getAttr fills them before the item dialog starts, and
	 * onActivityResult overwrites them with the dialog's result before saving.
	 */
	private int attrIndex=0;
	private int attrSize=0;
	private int attrColor=0;
	private int attrFillColor=0;
	/**
	 * Set as a side effect of getLineStyleNameCode for label, icon, dashboard and north arrow
	 * styles; getAttr resets them before each lookup so one style's flags do not carry over to the
	 * next.
	 */
	private boolean hasForeAndFillColors=false;
	private boolean hasSizes=true;

	NativeLib nativeLib;
	
	static final int DEFAULT_TRACKLINESTYLEATTR=0;
	static final int DEFAULT_LINESTYLEATTR=1;
	static final int DEFAULT_MARKERSIZE=10;
	static final int DEFAULT_TRACKLINEWIDTH=9;
	/**
	 * These start values apply only until getAttr replaces them with the native defaults for a
	 * known style.
	 */
	private int	defaultAttrStyle=DEFAULT_LINESTYLEATTR;
	private int	defaultAttrSize=DEFAULT_TRACKLINEWIDTH;
	private int	defaultAttrColor=Color.RED;
	private int	defaultAttrFillColor=Color.RED;

	public LineStyleDialog() {
		super();
    	this.setTitle(R.string.colorprefsform);
	}
	
	@Override
    protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		PathAwayApp appObj = (PathAwayApp)getApplicationContext();
		nativeLib = appObj.getNativeLib();
		
        getIntent();

        // The hierarchy is built after nativeLib is assigned because the click handlers it
        // installs call getAttr, which reads through nativeLib.
        setPreferenceScreen(createPreferenceHierarchy());
}

    /**
     * Parses the new value as an index into the list entries and shows that entry as the summary,
     * so "2" shows the third entry; a non-numeric or out-of-range value throws.
     */
    private int setListSummaryChange(String key, Object o){
        ListPreference myListPref = (ListPreference) getPreferenceScreen().findPreference(key);
    	int listIndex = Integer.parseInt(o.toString());
    	myListPref.setSummary(myListPref.getEntries()[listIndex]);
    	return listIndex;
    }
    
    /**
     * Returns the name the native library uses for a style, or null for a constant it does not
     * know.
     */
    private String getLineStyleNameCode(int whichAttr) {
    	String lineStyleNameCode=null;
    	switch (whichAttr) {
		case LINESTYLE_ROUTE:
			lineStyleNameCode="routeline";
			break;
		case LINESTYLE_LINETONEXT:
			lineStyleNameCode="tonextline";
			break;
		case LINESTYLE_OTHERROUTE:
			lineStyleNameCode="otherroute";
			break;
		case LINESTYLE_TRACK:
			lineStyleNameCode="trackline";
			break;
		case LINESTYLE_OTHERTRACK:
			lineStyleNameCode="othertrack";
			break;
		case LINESTYLE_PointLabelAttr:
			lineStyleNameCode="pointlabel";
			hasForeAndFillColors=true;
			break;
		case LINESTYLE_PointIconAttr:
			lineStyleNameCode="pointicon";
			hasForeAndFillColors=false;
			break;
		case LINESTYLE_TimeCircleEvenLineAttr:
			lineStyleNameCode="circleeven";
			break;
		case LINESTYLE_TimeCircleOddLineAttr:
			lineStyleNameCode="circleodd";
			break;
		case LINESTYLE_DashboardAttr:
			lineStyleNameCode="dashboard";
			hasForeAndFillColors=true;
			hasSizes=false;
			break;
		case LINESTYLE_NorthArrowLineAttr:
			lineStyleNameCode="northarrow";
			hasSizes=false;
			break;
		case LINESTYLE_LineToRemoteAttr:
			lineStyleNameCode="linetoremote";
			break;
		case LINESTYLE_CIRCLENEXT:
			lineStyleNameCode="routecirclenext";
			break;
		case LINESTYLE_DistCircleEvenLineAttr:
			lineStyleNameCode="distcircleeven";
			break;
		case LINESTYLE_DistCircleOddLineAttr:
			lineStyleNameCode="distcircleodd";
			break;
		default:
			break;
		}

    	return lineStyleNameCode;
    }
    
    /**
     * For each of the four values, a true argument reads the style's default and false reads its
     * current setting. For an unknown style it returns early and leaves the fields as they were.
     */
    private void getAttr(int whichAttr) {
    	hasForeAndFillColors=false;
    	hasSizes=true;
    	String lineStyleNameCode=getLineStyleNameCode(whichAttr);
    	if (lineStyleNameCode==null) return;
    	
    	defaultAttrStyle=nativeLib.getLineStyleType(lineStyleNameCode, true);
		defaultAttrSize=nativeLib.getLineStyleSize(lineStyleNameCode, true);
		defaultAttrColor=nativeLib.getLineStyleColor(lineStyleNameCode, true);
		defaultAttrFillColor=nativeLib.getLineStyleFillColor(lineStyleNameCode, true);
		
		attrIndex=nativeLib.getLineStyleType(lineStyleNameCode, false);
		attrSize=nativeLib.getLineStyleSize(lineStyleNameCode, false);
		attrColor=nativeLib.getLineStyleColor(lineStyleNameCode, false);
		attrFillColor=nativeLib.getLineStyleFillColor(lineStyleNameCode, false);
		
    	return;
    }
    
    private PreferenceScreen createLineStyleItem(int buttonstringid, int whichAttr) {
        PreferenceScreen prevscreen = getPreferenceManager().createPreferenceScreen(this);

        // The constant is stored as a decimal string so the shared listener can tell which style
        // was tapped; the track style, for example, gets key "3".
        prevscreen.setKey(Integer.toString(whichAttr));
        // Not persisted, because the values are stored through the native library rather than in
        // shared preferences.
        prevscreen.setPersistent(false);
        prevscreen.setTitle(buttonstringid);
        
        prevscreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		@Override
    		public boolean onPreferenceClick(Preference preference) {
    			Intent i = new Intent(getBaseContext(), LineStyleItemDialog.class);
     			int whichAttr=Integer.parseInt(preference.getKey());
    			getAttr(whichAttr);
    			
    			// The item dialog receives both the current values and the defaults, so it can
    			// offer to restore the defaults.
    			i.putExtra("dataType", getLineStyleDataType(whichAttr));
    			i.putExtra("dataIndex", attrIndex);
    			i.putExtra("dataSize", attrSize);
    			i.putExtra("dataColor", attrColor);
    			i.putExtra("dataFillColor", attrFillColor);
    			
    			i.putExtra("defaultStyle", defaultAttrStyle);
    			i.putExtra("defaultSize", defaultAttrSize);
    			i.putExtra("defaultColor", defaultAttrColor);
    			i.putExtra("defaultFillColor", defaultAttrFillColor);
    			
    			// Using the style constant as request code is the only way onActivityResult learns
    			// which style to save.
    			startActivityForResult(i, whichAttr);
    			
    			return true;
    		}
    	} );
        
        return prevscreen;
    }

    
    /**
     * Entries appear in the order they are added here, so their order sets the order of the list
     * on screen.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        root.setPersistent(false);

        // Route line
        root.addPreference(createLineStyleItem(R.string.colorprefslinestylebutton, LINESTYLE_ROUTE));
        // Path to next point
        root.addPreference(createLineStyleItem(R.string.colorprefstonextstylebutton, LINESTYLE_LINETONEXT));
        // Circle next point along route
        root.addPreference(createLineStyleItem(R.string.colorprefscirclenextpoint, LINESTYLE_CIRCLENEXT));
        // Unselected route line
        root.addPreference(createLineStyleItem(R.string.colorprefsunselectedroutebutton, LINESTYLE_OTHERROUTE));
        // Track line 
        root.addPreference(createLineStyleItem(R.string.colorprefstrackstylebutton, LINESTYLE_TRACK));
        // Unselected track line
        root.addPreference(createLineStyleItem(R.string.colorprefsunselectedtrackbutton, LINESTYLE_OTHERTRACK));
        
        // Point label attributes 
        root.addPreference(createLineStyleItem(R.string.colorprefspointlabelslabel, LINESTYLE_PointLabelAttr));
        
        // Even radial line attributes 
        root.addPreference(createLineStyleItem(R.string.colorprefsradialseven, LINESTYLE_TimeCircleEvenLineAttr));
        // Odd radial line attributes 
        root.addPreference(createLineStyleItem(R.string.colorprefsradialsodd, LINESTYLE_TimeCircleOddLineAttr));
        
        // Even Distance radial line attributes 
        root.addPreference(createLineStyleItem(R.string.colorprefsdistradialseven, LINESTYLE_DistCircleEvenLineAttr));
        // Odd Distance radial line attributes 
        root.addPreference(createLineStyleItem(R.string.colorprefsdistradialsodd, LINESTYLE_DistCircleOddLineAttr));

        // Northarrow line  
        root.addPreference(createLineStyleItem(R.string.colorprefsnortharrowbutton, LINESTYLE_NorthArrowLineAttr));
        // Line to Remote Waypoint line  
        root.addPreference(createLineStyleItem(R.string.colorprefslinetoremote, LINESTYLE_LineToRemoteAttr));

        return root;
    }
    
	@Override
	public void savePrefs() {
		PathAwayApp appObj = (PathAwayApp)getApplicationContext();
		nativeLib = appObj.getNativeLib();
		nativeLib.setActiveActivity(this);
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// With no data, or a result other than OK, the fields keep the values getAttr loaded
		// before launch, and those unchanged values are written back below.
		if (data!=null) {
			Bundle extras=data.getExtras();
			if (resultCode==RESULT_OK) {
				attrIndex=extras.getInt("dataIndex");
				attrSize=extras.getInt("dataSize");
				attrColor=extras.getInt("dataColor");
				attrFillColor=extras.getInt("dataFillColor");
			} 
		}

		// Request codes that do not match a known style return here without writing anything to
		// the native library.
		String lineStyleNameCode=getLineStyleNameCode(requestCode);
    	if (lineStyleNameCode==null) return;
		
		nativeLib.setLineStyleAttr(lineStyleNameCode, attrIndex, attrSize, attrColor, attrFillColor);
	}

	/**
	 * Maps a style to the numeric code sent as the "dataType" extra. Route and track lines give 1,
	 * and the next-point, circle and remote lines give 2. Point labels give 4, the north arrow
	 * gives 8 and the dashboard gives 20. Any other value stays 0; LINESTYLE_TRACK (3), for
	 * example, yields 1.
	 */
	private int getLineStyleDataType(int whichAttr) {
		int dataType=0;
		
    	switch (whichAttr) {
		case LINESTYLE_ROUTE:
		case LINESTYLE_OTHERROUTE:
		case LINESTYLE_TRACK:
		case LINESTYLE_OTHERTRACK:
			dataType=1;
			break;
		case LINESTYLE_LINETONEXT:
		case LINESTYLE_PointIconAttr:
		case LINESTYLE_TimeCircleEvenLineAttr:
		case LINESTYLE_TimeCircleOddLineAttr:
		case LINESTYLE_LineToRemoteAttr:
		case LINESTYLE_CIRCLENEXT:
		case LINESTYLE_DistCircleEvenLineAttr:
		case LINESTYLE_DistCircleOddLineAttr:
			dataType=2;
			break;
		case LINESTYLE_PointLabelAttr:
			dataType=4;
			break;
		case LINESTYLE_DashboardAttr:
			dataType=20;
			break;
		case LINESTYLE_NorthArrowLineAttr:
			dataType=8;
			break;
		}
		
		return dataType;
	}
}
