/*
 * Builds a tracking settings screen in code, covering whether a track is recorded, whether points
 * are taken by time interval or by distance, the interval itself, and a GPS elevation correction.
 * createPreferenceHierarchy loads current values from nativeLib into fields and then builds the
 * widgets from them. The by-time/by-distance choice decides which of two interval widgets sits in
 * the interval category, and onPreferenceChange swaps them when that choice changes. Nothing
 * persists by itself: listeners update fields, and savePrefs folds the recording checkbox into
 * gTrackRecordBy and writes four values back to nativeLib.
 */
package com.galnevel.PathAwayPro;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

/*
 * TrackingSettings Activity
 * User can:
 *     --turn on/off track recording
 *     --record track points by time or by distance interval
 *     --set the GPS elevation correction
 */

public class SettingsTracking extends PWPreferenceActivity implements OnPreferenceChangeListener {
	/**
	 * Bit flags combined in gTrackRecordBy. This screen changes only the ON bit (1) and the
	 * BYTIME/BYDIST bits (4, 8); other bits below 256 keep their loaded state.
	 */
	static int TRACKRECORD_OFF   =			0;
    static  int TRACKRECORD_ON   =          1;
    static  int TRACKRECORD_BYTIME   =      4;		//data point based on time interval
    static  int TRACKRECORD_BYDIST   =      8;     	//data point based on horizontal distance
    static  int TRACKRECORD_3DONLY   =      16;		//record altitude and 3-d distance
    static  int TRACKTIMER_MANUALSTART   =  64;

    /**
     * For example, 5 means ON plus BYTIME and 9 means ON plus BYDIST.
     */
    int gTrackRecordBy = 0;          //combination of the above
    /**
     * Loaded in addPrefsTimeIntervalsList rather than in getPrefsTrackingSettings.
     */
    int gTrackPrecision = 0;          //index into the time interval list
    float     gDistIntervalVal = 0;           //user can set Distance Interval for an edittext box
    float     gElevationCorrection = 0;
    String gElevationUnits = "";
    String gSpeedUnits = "";
    String gLocDistUnits = "";
    
    /**
     * Both interval widgets are kept as fields so onPreferenceChange can remove one and add the
     * other; only one is attached at a time.
     */
    EditTextPreference 	editTextTrackingDistIntervalPref;
    ListPreference 		trackingPrefsTimeIntervalList;
    
    NativeLib nativeLib;
    
	
	
    public SettingsTracking() {
    	super();
    	this.setTitle(R.string.pw41trackingstring);
    }
	
    /**
     * Two fixed entries: value "0" means by time and "1" means by distance, matching how
     * onPreferenceChange reads the index.
     */
    private ListPreference addPrefsTrackingIntervalTypesList() {
    	ListPreference typesPref = new ListPreference(this);
    	CharSequence  entryOptions[] = new CharSequence [2];
    	String avgRecordStr = getResources().getString(R.string.pw58bytimestring);
    	entryOptions[0] = avgRecordStr;
    	String avgRecordSamp = getResources().getString(R.string.pw58bydiststring);
    	entryOptions[1] = avgRecordSamp;
    	
    	typesPref.setEntries(entryOptions);
    	String[] entryValues = new String[2];
    	for(int i = 0; i < 2; i++) entryValues[i] = Integer.toString(i);
    	typesPref.setEntryValues(entryValues);
    	
    	typesPref.setDialogTitle(R.string.pw54trackrecordingintervalstring);
    	typesPref.setKey("prefstrackingintervaltypes");
    	typesPref.setPersistent(false);
    	// Routes changes to onPreferenceChange, which updates the bits and swaps the interval
    	// widget.
    	typesPref.setOnPreferenceChangeListener(this);
    	typesPref.setTitle(R.string.pw54trackrecordingintervalstring);
    	int recordByTimeFlag = (gTrackRecordBy & TRACKRECORD_BYTIME);
    	// Only BYTIME is tested, so a value with neither BYTIME nor BYDIST, such as 1, shows "by
    	// distance" (index 1).
    	int typeIndex = (recordByTimeFlag != 0)?0:1;
    	typesPref.setSummary(entryOptions[typeIndex]);
    	typesPref.setValueIndex(typeIndex);
    	return(typesPref);
    }

    /**
     * Same '|'-split pattern as the other lists: entry i gets value "i", and the chosen index is
     * kept in gTrackPrecision.
     */
    private ListPreference addPrefsTimeIntervalsList() {
    	ListPreference typesPref = new ListPreference(this);
    	String choiceList = getResources().getString(R.string.trackingprefsprecisionstringlist);
    	
    	String entryOptions[] = choiceList.split("\\|");
    	typesPref.setEntries(entryOptions);
    	int numOptions = entryOptions.length;
    	
    	String[] entryValues = new String[numOptions];
    	for(int i = 0; i < numOptions; i++) entryValues[i] = Integer.toString(i);
    	typesPref.setEntryValues(entryValues);
    	
    	typesPref.setDialogTitle(R.string.pw58byrecordtrackbytimehelp);
    	typesPref.setKey("prefstrackingtimeintervallist");
    	typesPref.setPersistent(false);
    	typesPref.setOnPreferenceChangeListener(this);
    	typesPref.setTitle(R.string.trackingprefsbytimeeverylabel);
    	// Needs nativeLib to be set already, and the returned index must lie within the number of
    	// entries or the summary lookup throws.
    	gTrackPrecision = nativeLib.getTrackingTimeIntervalIndex();
    	typesPref.setSummary(entryOptions[gTrackPrecision]);
    	typesPref.setValueIndex(gTrackPrecision);
    	
    	return(typesPref);
    }
    
    private void addPrefsTrackingItems(PreferenceScreen prefScreen) {
        CheckBoxPreference 	enableTrackRecordingCheckBox;

        // Track recording
        enableTrackRecordingCheckBox = new CheckBoxPreference(this);
        enableTrackRecordingCheckBox.setKey("recordtrack_preference");
        enableTrackRecordingCheckBox.setPersistent(false);
        enableTrackRecordingCheckBox.setTitle(R.string.trackingprefsrecordtrackcheckbox);
        enableTrackRecordingCheckBox.setSummary(R.string.pw58trackloghelp);
        // The checkbox starts from the ON bit, but its state reaches gTrackRecordBy only in
        // savePrefs.
        enableTrackRecordingCheckBox.setChecked((gTrackRecordBy & TRACKRECORD_ON) != 0);
        prefScreen.addPreference(enableTrackRecordingCheckBox);
        
        // category for Tracking Interval
        PreferenceCategory trackingPrefCategory = new PreferenceCategory(this);
        trackingPrefCategory.setTitle(R.string.pw54trackrecordingintervalstring);
        trackingPrefCategory.setKey("trackingPrefIntervalCat");
        trackingPrefCategory.setPersistent(false);
        prefScreen.addPreference(trackingPrefCategory);
        
        // The type list is built before the interval widgets, and its listener assumes both widget
        // fields get set below.
        ListPreference timeModePref = this.addPrefsTrackingIntervalTypesList();
        trackingPrefCategory.addPreference(timeModePref);

        //then do Time Interval
        trackingPrefsTimeIntervalList = this.addPrefsTimeIntervalsList();

            //Distance Interval
        editTextTrackingDistIntervalPref = new EditTextPreference(this);
        editTextTrackingDistIntervalPref.setDialogTitle(this.getResources().getString(R.string.pw58byrecordtrackbydisthelp)+" ("+gLocDistUnits+")");
        editTextTrackingDistIntervalPref.setKey("trackingPrefDistIntervalTextField");
        editTextTrackingDistIntervalPref.setPersistent(false);
        editTextTrackingDistIntervalPref.setTitle(R.string.trackingprefsbydisteverylabel);
            
        // Fills the text box and summary from the loaded distance interval.
        setEditTextDistValue(editTextTrackingDistIntervalPref,gDistIntervalVal,true);
            
        editTextTrackingDistIntervalPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            	public boolean onPreferenceChange(Preference preference, Object newValue) {
            		EditTextPreference pref = (EditTextPreference)preference;
            		String token = newValue.toString();
            		try {
            			// Text that does not parse, such as an empty string, falls back to 0.1 in
            			// the catch, and the change is still accepted.
            			float floatValue = (Float.valueOf(token)).floatValue();
            			gDistIntervalVal = floatValue;
            		}
                    catch(Exception e) {
                        gDistIntervalVal = (float)0.1;
            		}
            		setEditTextDistValue(pref,gDistIntervalVal,false);
            		return true;
            	};
           });
         
           // only one of the time list and the distance field is shown
           if((gTrackRecordBy & TRACKRECORD_BYTIME) != 0) {
        	   // Only BYTIME is tested, which matches the index rule of the type list.
        	   trackingPrefCategory.addPreference(trackingPrefsTimeIntervalList);
           }
           else {
               trackingPrefCategory.addPreference(editTextTrackingDistIntervalPref);
           }

           // category for GPS
           PreferenceCategory gpsPrefCategory = new PreferenceCategory(this);
           gpsPrefCategory.setTitle(R.string.pw59gpscorrectionsstring);
           gpsPrefCategory.setPersistent(false);
           prefScreen.addPreference(gpsPrefCategory);
           
           // Elevation correction
           EditTextPreference trackingPrefElevationEditText = new EditTextPreference(this);
           // The dialog title carries the elevation units label loaded from nativeLib.
           trackingPrefElevationEditText.setDialogTitle(this.getResources().getString(R.string.gpsadvancedelecorrectionlabel)+" ("+gElevationUnits+")");
           trackingPrefElevationEditText.setDialogMessage(this.getResources().getString(R.string.pw59gpscorrectionssummarystring));
           trackingPrefElevationEditText.setKey("trackingPrefElevationCorrectionTextField");
           trackingPrefElevationEditText.setPersistent(false);
           trackingPrefElevationEditText.setOnPreferenceChangeListener(this);
           trackingPrefElevationEditText.setTitle(R.string.gpsadvancedelecorrectionlabel);
           // Fills the text box and summary from the loaded correction.
           setEditTextElevation(trackingPrefElevationEditText,gElevationCorrection,true);
           
           gpsPrefCategory.addPreference(trackingPrefElevationEditText);
           
           trackingPrefElevationEditText.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
           		public boolean onPreferenceChange(Preference preference, Object newValue) {
           			EditTextPreference pref = (EditTextPreference)preference;
           			String token = newValue.toString();
           			try {
           				float floatValue = (Float.valueOf(token)).floatValue();
           				gElevationCorrection = floatValue;
           			}
           			catch(Exception e) {
           			    // Text that does not parse resets the correction to zero, and the change
           			    // is still accepted.
           			    gElevationCorrection = 0.0f;
           			}
           			setEditTextElevation(pref,gElevationCorrection,false);
           			return true;
           		};
           });    
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        
       	PreferenceScreen pscreen = createPreferenceHierarchy();
        setPreferenceScreen(pscreen);
        pscreen.setOnPreferenceChangeListener(this);
    }

    private int setListSummaryChange(String key, Object newValue) {
    	// Finds the list by key and parses the value as an index; values are "0" to "n-1", so "1"
    	// shows entries[1] as the summary.
    	ListPreference typesPref = (ListPreference)getPreferenceScreen().findPreference(key);
    	int thisIndex = Integer.parseInt(newValue.toString());
    	CharSequence[] entries = typesPref.getEntries();
    	typesPref.setSummary(entries[thisIndex]);
    	return(thisIndex);
    }
    
    public boolean onPreferenceChange(Preference preference, Object newValue) {
    	// Dispatches on the preference key and always accepts the change.
    	String key = preference.getKey();
    	
        if(key.equals("prefstrackingintervaltypes")) {
            // newIndex 0 means by time and 1 by distance. For example, with gTrackRecordBy 5
            // (ON|BYTIME), picking index 1 gives (5 & 0xf3) | 8 = 9. The 0xf3 mask also drops any
            // bit above 0xff.
            int newIndex = setListSummaryChange(key, newValue);
            // clear the by-time and by-distance bits, then set the chosen one
            gTrackRecordBy = (gTrackRecordBy & 0xf3) | ((newIndex == 0)?TRACKRECORD_BYTIME:TRACKRECORD_BYDIST);
            
            // Swaps the interval widget to match the new bits, removing the old one first so the
            // category holds only one of the two.
            PreferenceCategory trackingCat = (PreferenceCategory)getPreferenceScreen().findPreference("trackingPrefIntervalCat");
         	if((gTrackRecordBy & TRACKRECORD_BYTIME) != 0) {
         		boolean val = trackingCat.removePreference(editTextTrackingDistIntervalPref);
         		val = trackingCat.addPreference(trackingPrefsTimeIntervalList);
         	}
         	else {
         		boolean val = trackingCat.removePreference(trackingPrefsTimeIntervalList);
         		val = trackingCat.addPreference(editTextTrackingDistIntervalPref);
         	}
         }
    	 else if(key.equals("trackingPrefDistIntervalTextField")) {
    	 	String token = newValue.toString();
    	 	try {
    	 		float floatValue = (Float.valueOf(token)).floatValue();
    	 		gDistIntervalVal = floatValue;
    	 	}
    	 	catch(Exception e) {
    	 	    // The same 0.1 fallback as the distance field's own listener.
    	 	    gDistIntervalVal = 0.1f;
    	 	}
    	 	this.setEditTextDistValue(editTextTrackingDistIntervalPref,gDistIntervalVal,false);
    	 }
    	 else if(key.equals("trackingPrefElevationCorrectionTextField")) {
    		 // No catch here, so text that does not parse throws NumberFormatException out of this
    		 // method.
    		 float value = (Float.valueOf(newValue.toString())).floatValue();
    		 gElevationCorrection = value;
    		 this.setEditTextElevation(editTextTrackingDistIntervalPref,value,false);
    	 }
    	 else if(key.equals("prefstrackingtimeintervallist")) {
    		 // Kept as an index into the interval list and written back in savePrefs.
    		 gTrackPrecision = setListSummaryChange(key, newValue);
    	 }
    	 return(true);
    }
    
    /**
     * Copies the record flags, the distance interval, the elevation correction and three unit
     * labels from nativeLib; the time-interval index is read later, while the list is built.
     */
    private void getPrefsTrackingSettings() {
        gTrackRecordBy = nativeLib.getPrefsTrackingTrackRecordBy();
        gDistIntervalVal = nativeLib.getTrackingDistInterval();
        gElevationCorrection = nativeLib.getTrackingElevationCorrection();
        
        gElevationUnits = nativeLib.getElevationUnitsFullStr();
        gLocDistUnits = nativeLib.getDistUnitsLabel();
        gSpeedUnits = nativeLib.getSpeedUnitsLabel();
    }
    
    /**
     * Order matters: nativeLib must be set, then the fields loaded, and only then the widgets
     * built from them.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        PreferenceScreen prefScreen;
        
        nativeLib = ((PathAwayApp)this.getApplicationContext()).getNativeLib();
        nativeLib.setActiveActivity(this);
        
        getPrefsTrackingSettings();
        prefScreen = getPreferenceManager().createPreferenceScreen(this);
        
        this.setTitle(R.string.pw41trackingstring);
        addPrefsTrackingItems(prefScreen);
        return(prefScreen);
    }
    
    /**
     * Shows the value via Float.toString plus the distance units, so 0.1 becomes "0.1 " followed
     * by the label. setFlag is true only at build time, because the preference stores its own text
     * after a change is accepted.
     */
    private void setEditTextDistValue(EditTextPreference pref,float distIntervalValue,boolean setFlag) {    	
    	String distStr = Float.toString(distIntervalValue);
    	if(setFlag) pref.setText(distStr);
    	pref.setSummary(distStr+" "+gLocDistUnits);
    }
    
    private void setEditTextSpeedValue(EditTextPreference pref,float customSpeedValue,boolean setFlag) {    	
    	String speedStr = Float.toString(customSpeedValue);
    	if(setFlag) pref.setText(speedStr);
    	pref.setSummary(speedStr+" "+gSpeedUnits);
    }
        
    /**
     * Same pattern for elevation, using the elevation units label.
     */
    private void setEditTextElevation(EditTextPreference pref,float elevationValue,boolean setFlag) {    	
    	String value = Float.toString(elevationValue);
    	if(setFlag) pref.setText(value);
    	pref.setSummary(value+" "+gElevationUnits);
    }

    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    public void savePrefs() {
    	 // The checkbox is not persisted, so its state is read back from the widget here.
    	 CheckBoxPreference enableCheckBox = (CheckBoxPreference)getPreferenceScreen().findPreference("recordtrack_preference");

    	 // clear the on/off bits, then set the checkbox state
    	 if(enableCheckBox.isChecked() == false) {
    		 // 0xfc clears the ON bit and the bit above it, and OFF is 0; for example, 9 becomes
    		 // 8. Any bit above 0xff is dropped too.
    		 gTrackRecordBy = (gTrackRecordBy & 0xfc) | TRACKRECORD_OFF;
    	 }
    	 else {
    		 // For example, 8 becomes 9.
    		 gTrackRecordBy = (gTrackRecordBy & 0xfc) | TRACKRECORD_ON;
    	 }

    	 // Writes the combined flags, the time-interval index, the distance interval and the
    	 // elevation correction, in that order.
    	 nativeLib.setTrackingTrackRecordBy(gTrackRecordBy);
    	 nativeLib.setTrackingTimeIntervalIndex(gTrackPrecision);
    	 nativeLib.setTrackingDistInterval(gDistIntervalVal);
    	 nativeLib.setTrackingElevationCorrection(gElevationCorrection);
    }
    
    
}
