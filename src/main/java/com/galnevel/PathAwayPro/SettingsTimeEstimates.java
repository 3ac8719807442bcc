/*
 * Builds a time-estimate settings screen in code, starting from values held by the native library
 * and writing any edits back to it. createPreferenceHierarchy, called from onCreate, first copies
 * the five fields from nativeLib and then builds the widgets, so each widget starts from the
 * loaded value. No widget persists to SharedPreferences. Each change listener updates only a field
 * of this activity, and savePrefs passes the estimate mode, custom speed, recorded-track flag and
 * dash options to nativeLib in one call. Those fields are the only state the listeners and
 * savePrefs share.
 */
package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/*
 * TimeEstimatesSettings Activity
 * User can establish settings for how time estimates are based and combined
 * 
 */

public class SettingsTimeEstimates extends PWPreferenceActivity implements OnPreferenceChangeListener {
	
	private static final String TAG = "TimeEstimatesSettings";
	/**
	 * Bit within gDashDetailOptions that the dash checkbox sets and clears; every other bit of
	 * that value keeps its loaded state.
	 */
	static int DASHDETAILS_SHOWSPEEDBASEDON =	1;

	
    /**
     * Index into the entries split from prefstimeetastringlist, used directly as the list's value
     * index, so it must lie within that list's length.
     */
    int gETAEstimateOn = 0;		// Estimate mode
    /**
     * Custom speed in the units named by gSpeedUnits; these initial values are replaced from
     * nativeLib before any widget reads them.
     */
    float gCustomSpeed = 0;
    boolean   gUseRecordedTrackSpeed = true;
    
    /**
     * Obtained from the application object in createPreferenceHierarchy; savePrefs relies on it
     * having been set there.
     */
    NativeLib nativeLib;

    int gDashDetailOptions = 0;
    /**
     * Unit label appended to the custom-speed dialog title and summary; it must be loaded before
     * those widgets are built.
     */
    String gSpeedUnits = "";
    
    public SettingsTimeEstimates() {
        super();
    	this.setTitle(R.string.timeestimatesstring);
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
        PreferenceScreen	pscreen;
        
        // Building the hierarchy also loads the fields from nativeLib, so it has to come before
        // setPreferenceScreen.
        pscreen = createPreferenceHierarchy();
        setPreferenceScreen(pscreen);
        
        pscreen.setOnPreferenceChangeListener(this);
     }
    
    /**
     * Finds the list by key, parses the new value as an integer index and shows the matching entry
     * as the summary. Entry values are "0" to "n-1", so value "2" selects entries[2]. A value that
     * is not an integer throws NumberFormatException.
     */
    private int setListSummaryChange(String key, Object newValue) {
    	ListPreference typesPref = (ListPreference)getPreferenceScreen().findPreference(key);
    	int thisIndex = Integer.parseInt(newValue.toString());
    	CharSequence[] entries = typesPref.getEntries();
    	typesPref.setSummary(entries[thisIndex]);
    	return(thisIndex);
    }
    
    /**
     * Accepts every change; the per-widget listeners below do the actual work.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
    	return(true);
    }

    
	private ListPreference addPrefsTimeEstimatesTypesList() {
    	ListPreference typesPref = new ListPreference(this);
    	String choiceList = getResources().getString(R.string.prefstimeetastringlist);
    	
    	// The options come from one resource string split on '|'. For example, "A|B|C" gives three
    	// entries with the values "0", "1" and "2".
    	String entryOptions[] = choiceList.split("\\|");
    	int numOptions = entryOptions.length;
    	typesPref.setEntries(entryOptions);
    	
    	String[] entryValues = new String[numOptions];
    	for(int i = 0; i < numOptions; i++) entryValues[i] = Integer.toString(i);
    	typesPref.setEntryValues(entryValues);
    	
    	typesPref.setDialogTitle(R.string.prefstimebasedonlabel);
    	typesPref.setKey("TimeEstimatesTypesList");
    	// Not persisted: the chosen index lives only in gETAEstimateOn until savePrefs sends it to
    	// nativeLib.
    	typesPref.setPersistent(false);
    		
    	typesPref.setTitle(R.string.prefstimethenlabel);
    	typesPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
    	    public boolean onPreferenceChange(Preference preference, Object newValue) {
    	    	String key = preference.getKey();
    	    	int newIndex = setListSummaryChange(key, newValue);
    	    	gETAEstimateOn = newIndex;
    	    	return true;
    	    }
    	});
    	
    	// gETAEstimateOn must already hold an in-range index here, or the array access throws.
    	typesPref.setSummary(entryOptions[gETAEstimateOn]);
    	typesPref.setValueIndex(gETAEstimateOn);
    	
    	return(typesPref);
    }

    /**
     * Shows the speed via Float.toString plus the units, so 4.5 becomes "4.5 " followed by the
     * label. setFlag is true only at build time, because on a change the preference stores the
     * typed text itself once the listener returns true.
     */
    private void setEditTextSpeedValue(EditTextPreference pref,float customSpeedValue,boolean setFlag) {    	
    	String speedStr = Float.toString(customSpeedValue);
    	if(setFlag) pref.setText(speedStr);
    	pref.setSummary(speedStr+" "+gSpeedUnits);
    }
        
    private void addPrefsTimeItems(PreferenceScreen prefScreen) {
        EditTextPreference 		editCustomSpeedPref;
        ListPreference 			timeBasisPref;

        /*
         * Category holding the time estimate prefs
         */
        
        PreferenceCategory timeCat = new PreferenceCategory(this);
        timeCat.setTitle(R.string.prefstimebasedonlabel);
        timeCat.setKey("timeCat");
        timeCat.setPersistent(false);
        prefScreen.addPreference(timeCat);
    	   
        CheckBoxPreference checkboxPref = new CheckBoxPreference(this, null);
        checkboxPref.setKey("recordedTrackSpeedCheckBoxPref");
        checkboxPref.setPersistent(false);
        checkboxPref.setTitle(R.string.prefstimerecordedtrackspeedcheckbox);
        checkboxPref.setSummary(R.string.pw59baseestimatesonstring);
        // The initial state comes from the value loaded from nativeLib.
        checkboxPref.setChecked(gUseRecordedTrackSpeed);
        timeCat.addPreference(checkboxPref);
    	
        checkboxPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
    	    public boolean onPreferenceChange(Preference preference, Object newValue) {
    	    	// A checkbox delivers its new state as a Boolean.
    	    	boolean newBoolValue = ((Boolean)newValue).booleanValue();
    	    	gUseRecordedTrackSpeed = newBoolValue;
    	    	return true;
    	    }
    	});

        /*
         * Then the estimate type list and an edit text for custom speed
         */
        timeBasisPref = this.addPrefsTimeEstimatesTypesList();
        
        
        editCustomSpeedPref = new EditTextPreference(this);
        // The dialog title carries the units so the user knows what the number means.
        editCustomSpeedPref.setDialogTitle(this.getResources().getString(R.string.prefstimespeedlabel)+" ("+gSpeedUnits+")");
        editCustomSpeedPref.setKey("editTextCustomSpeedPref");
        editCustomSpeedPref.setPersistent(false);
        editCustomSpeedPref.setSummary(this.getResources().getString(R.string.pw59inestimatedminutesstring));
        editCustomSpeedPref.setTitle(R.string.prefstimespeedlabel);
        // Fills the text box and replaces the summary set just above with the speed and units.
        setEditTextSpeedValue(editCustomSpeedPref,gCustomSpeed,true);
        
        // The list is added before the edit text, which fixes their order within the category.
        timeCat.addPreference(timeBasisPref);
        timeCat.addPreference(editCustomSpeedPref);
        
    	editCustomSpeedPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
    		public boolean onPreferenceChange(Preference preference, Object newValue) {
    			EditTextPreference pref = (EditTextPreference)preference;
    			String token = newValue.toString();
    			try {
    				// Float.valueOf throws NumberFormatException for text such as "" or "abc",
    				// which the catch below handles.
    				float floatValue = (Float.valueOf(token)).floatValue();
    				gCustomSpeed = floatValue;
    			}
    			catch(Exception e) {
    				return false; // invalid value: keep the previous speed and summary
    			}
    			// setFlag is false because the preference sets its own text after a true return.
    			setEditTextSpeedValue(pref,gCustomSpeed,false);
    			return true;
    		};
    	});
    	
    	//
    	// Dash
    	//
        CheckBoxPreference dashCheckBoxPref = new CheckBoxPreference(this, null);
        dashCheckBoxPref.setKey("gDashDetailOptions");
        dashCheckBoxPref.setPersistent(false);
        dashCheckBoxPref.setTitle(R.string.showestimatedspeedondashstring);
        dashCheckBoxPref.setSummary(this.getResources().getString(R.string.pw59speedestimatessummarystring));
        // Checked only when the show-speed bit is set; for example, options 6 give unchecked and 7
        // give checked.
        boolean dashCheckBoxState = (gDashDetailOptions & DASHDETAILS_SHOWSPEEDBASEDON) != 0;
        dashCheckBoxPref.setChecked(dashCheckBoxState);
        timeCat.addPreference(dashCheckBoxPref);
           
        dashCheckBoxPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
           	public boolean onPreferenceChange(Preference preference, Object newValue) {
            	boolean newBoolValue = ((Boolean)newValue).booleanValue();
            	if(newBoolValue == true) {
            		// Sets only this bit, so options 6 become 7.
            		gDashDetailOptions |= DASHDETAILS_SHOWSPEEDBASEDON;
            	}
            	else {
            		// Clears only this bit, so options 7 become 6.
            		gDashDetailOptions &= ~DASHDETAILS_SHOWSPEEDBASEDON;
            	}
            	return true;
            }
        });
    }

    private PreferenceScreen createPreferenceHierarchy() {
        PreferenceScreen prefScreen;
        
        // nativeLib is fetched and all values loaded before addPrefsTimeItems, since the widgets
        // read these fields for their initial state.
        nativeLib = ((PathAwayApp)this.getApplicationContext()).getNativeLib();
        nativeLib.setActiveActivity(this);
        
        
        // Estimates
        gETAEstimateOn = nativeLib.getETAEstimateOn();
        gCustomSpeed = nativeLib.getETACustomSpeed();
        gUseRecordedTrackSpeed = nativeLib.getUseRecordedTrackSpeed();
        gDashDetailOptions = nativeLib.getDashDetailOptions();
        gSpeedUnits = nativeLib.getSpeedUnitsLabel();

        
        PreferenceManager pm = getPreferenceManager();
        prefScreen = pm.createPreferenceScreen(this);
        prefScreen.setKey("timelPrefsScreen");
        prefScreen.setPersistent(false);
        prefScreen.setTitle(R.string.timeestimatesstring);
        
        addPrefsTimeItems(prefScreen);
        
   		return(prefScreen);
    }
    
    public void savePrefs() {
        // Sends the current field values, whether or not the user changed them.
        nativeLib.setPrefsTime(gUseRecordedTrackSpeed, gETAEstimateOn, gCustomSpeed, gDashDetailOptions);

        
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
     
        bundle.putString("result", "OK");
        intent.putExtras(bundle);
        // Reports RESULT_OK with a "result" extra of "OK" to the starting activity.
        setResult(RESULT_OK, intent);
    }
}
