/*
 * Shows elevation-profile options: whether the profile is drawn from the active track log or the
 * current route, plus show-speed and show-elevation checkboxes. createPreferenceHierarchy loads
 * the three values from the native library into fields, onPreferenceChange keeps the source choice
 * current, and savePrefs reads both checkboxes, writes everything back through the native library
 * and sets an OK result with a "result" extra for the caller.
 */
package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

public class SettingsElevProfile extends PWPreferenceActivity implements Preference.OnPreferenceChangeListener 
{
	private static final String TAG = "ElevProfileSettings";

	NativeLib nativeLib;

	/**
	 * Index into the two source names, matching ELEV_SHOW_TRACK and ELEV_SHOW_ROUTE.
	 */
	int gShowType = 0;
	/**
	 * Handled as bits; savePrefs touches only bit 0 and keeps the rest.
	 */
	int gShowSpeed = 0;
	int gShowElevProfile = 0;

	private static final int ELEV_SHOW_TRACK = 0;
	private static final int ELEV_SHOW_ROUTE = 1;


	public SettingsElevProfile() {
		super();
		setTitle(R.string.pw50elevationprofilestring);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Create preference hierarchy
		setPreferenceScreen(createPreferenceHierarchy());

		// assign change listener to the overall preference source
		getPreferenceScreen().setOnPreferenceChangeListener(this);

	}

    /**
     * Entry values are the positions "0" and "1", so the parsed value is the selected index.
     */
    private int setListSummaryChange(String key, Object newValue)
    {
        ListPreference listPref = (ListPreference) getPreferenceScreen().findPreference(key);
        int id = Integer.parseInt(newValue.toString());
        String value = listPref.getEntries()[id].toString();
        listPref.setSummary(value);
        return(id);
	  }


	  public boolean onPreferenceChange(Preference preference, Object newValue) 
	  {
	    	
	        String key = preference.getKey();
	        
	        if (key.equals("type"))
	        {
	        	gShowType = setListSummaryChange(key, newValue);
	    		return(true);
	        }
	    	
	    	// Keys other than "type" are rejected by returning false.
	    	return(false);
	  }
	  
	  
    private void setTypeList(PreferenceScreen prefScreen)
    {
        ListPreference listPref = new ListPreference(this);
        String[] Names = {getResources().getString(R.string.trackdlgactivetracklog), getResources().getString(R.string.pw42currentroutestring)};

        // Must equal the length of Names, since entry values and names are paired by position.
        int ntypes = 2;
        String[] Strings = new String[ntypes];
        for (int i = 0; i < ntypes; i++) 
              Strings[i] = Integer.toString(i);
        listPref.setEntries(Names);
        listPref.setEntryValues(Strings);
        
        listPref.setDialogTitle(R.string.pw50elevationprofilestring);
        listPref.setKey("type");
        listPref.setPersistent(false);
        listPref.setOnPreferenceChangeListener(this);
        listPref.setTitle(R.string.pw50elevationprofilestring);
        // gShowType from the native library is used directly as an array index, so it is expected
        // to be 0 or 1.
        listPref.setSummary(Names[gShowType]);
        listPref.setValueIndex(gShowType);
        prefScreen.addPreference(listPref);        
    }
	


	
    private void addPrefsGeneralItems(PreferenceScreen screen)
    {
    	setTypeList(screen);
    
    	CheckBoxPreference anchor = new CheckBoxPreference(this, null);
    	anchor.setKey("showspeedprofile");
    	anchor.setPersistent(false);
    	anchor.setTitle(R.string.pw42showspeedstring);
    	anchor.setChecked(gShowSpeed != 0);
    	screen.addPreference(anchor);    	

    	anchor = new CheckBoxPreference(this);
    	anchor.setKey("showelevprofile");
    	anchor.setPersistent(false);
    	anchor.setTitle(R.string.pw42showelevationstring);
    	anchor.setChecked(gShowElevProfile != 0);
    	screen.addPreference(anchor);    	
    	
    }
    

    private PreferenceScreen createPreferenceHierarchy() 
    {
		nativeLib = ((PathAwayApp) getApplicationContext()).getNativeLib();
		nativeLib.setActiveActivity(this);
        
		// get profile settings
		gShowType = nativeLib.getPrefsProfileShowType();
		gShowSpeed = nativeLib.getPrefsProfileShowSpeed();
		gShowElevProfile = nativeLib.getPrefsProfileShowElev();

        PreferenceScreen mainscreen = getPreferenceManager().createPreferenceScreen(this);
		mainscreen.setKey("generalPrefsScreen");
		mainscreen.setPersistent(false);
		mainscreen.setTitle(R.string.pw50elevationprofilestring);
        addPrefsGeneralItems(mainscreen);
        
       return mainscreen;
    }

    
    public void savePrefs()
    {
    	// Example: gShowSpeed 6 with the box checked becomes 7, and unchecked stays 6; the
    	// elevation flag below is replaced outright with 0 or 1.
    	CheckBoxPreference charlie = (CheckBoxPreference)getPreferenceScreen().findPreference("showspeedprofile");
    	if (charlie != null)
    	{
    		if (charlie.isChecked())
    		{
    			gShowSpeed |= 1;
    		}
    		else
    		{
    			gShowSpeed &= ~1;
    		}
    	}
    	charlie = (CheckBoxPreference)getPreferenceScreen().findPreference("showelevprofile");
    	if (charlie != null)
    	{
    		if (charlie.isChecked())
    		{
    			gShowElevProfile = 1;
    		}
    		else
    		{
    			gShowElevProfile = 0;
    		}
    	}

    	nativeLib.setPrefsProfile(gShowType, gShowSpeed, gShowElevProfile);
    	
		// Tells the launching activity the settings were saved.
		Bundle mBundle = new Bundle();
		mBundle.putString("result", "OK");
 	    Intent mIntent = new Intent();
 	    mIntent.putExtras(mBundle);
 	    setResult(RESULT_OK, mIntent);
    }
}
