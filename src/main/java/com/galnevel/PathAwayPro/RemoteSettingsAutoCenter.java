package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

// Activity allows editing of Auto-centering (cycling) preference items.
public class RemoteSettingsAutoCenter extends PWPreferenceActivity
	implements Preference.OnPreferenceChangeListener
{
	private static final String TAG = "RemoteSettingsAutoCenter";
	
	// the bits of gRemoteTracking
	private static int REMOTESEND_ENABLED = 4;
	private static int REMOTETRACKING_AUTOCENTER = 2;
	private static int REMOTETRACKING_ENABLED = 1;
	
	/**
	 * Interval in seconds, matching the label used by setEditTextAutoCenterInterval.
	 */
	int gRemoteAutoCenterTimeInterval = 0;
	int gRemoteAutoCenterTimeStart = 0;
	int gRemoteTracking = 0;
	
	
	NativeLib nativeLib;
	
	EditTextPreference autoCenterIntervalPref;

	public RemoteSettingsAutoCenter()
	{
		// put a default string
		setTitle(R.string.pw59remoteautocenterremotesstring);
	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set the preference hierarchy
		setPreferenceScreen(createPreferenceHierarchy());
		
		// set the change listener
		getPreferenceScreen().setOnPreferenceChangeListener(this);
	}

	// return the value of the list preference selection
	private int setListSummaryChange(String prefName, Object newValue)
	{
		// get the preference item
		ListPreference aList = (ListPreference)this.getPreferenceScreen().findPreference(prefName);
		// change the summary information
		int result = Integer.parseInt(newValue.toString());
		int index = result;
		CharSequence[] cs = aList.getEntries();
		aList.setSummary(cs[index]); // <--This updates the summary to the text of the selected item
		return result;
	}
	
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// check to see what preference is being changed
		String k = preference.getKey();
		
		return true;
	}

	private void setEditTextAutoCenterInterval(EditTextPreference ePref, int val)
	{
		String vStr = Integer.toString(val);
		
		ePref.setSummary( vStr + " " + getResources().getString(R.string.gpsadvancedsecondslabel) );
		ePref.setText(vStr);
	}
	
	private void addPrefsAutoCenterItems(PreferenceScreen inlinePrefScreen)
	{
		CheckBoxPreference checkboxPref;

		// items for autocentering
		checkboxPref = new CheckBoxPreference(this);
		checkboxPref.setKey("autocenter");
		checkboxPref.setPersistent(false);
		checkboxPref.setTitle(R.string.pw59autocenterremotesstring);
		checkboxPref.setSummary(R.string.pw59autocenterremotessummarystring);
		// Reflects bit 2 of the options read from nativeLib; for example, options 3 shows the box
		// checked.
		checkboxPref.setChecked((gRemoteTracking & REMOTETRACKING_AUTOCENTER) != 0);
		inlinePrefScreen.addPreference(checkboxPref);
		
		// how often to autocenter
		PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
		inlinePrefCat.setTitle(R.string.pw59autocyclingintervalstring);
		inlinePrefCat.setPersistent(false);
		inlinePrefScreen.addPreference(inlinePrefCat);
		
		// putup the dialogs that belong to these items
		this.autoCenterIntervalPref = new EditTextPreference(this);
		autoCenterIntervalPref.setDialogTitle(R.string.pw59autocyclingintervalstring);
		autoCenterIntervalPref.setDialogMessage(R.string.pw59autocyclingintervalsummarystring);
		autoCenterIntervalPref.setKey("autoCenterTextField");
		autoCenterIntervalPref.setPersistent(false);
		autoCenterIntervalPref.setOnPreferenceChangeListener(this);
		autoCenterIntervalPref.setTitle(R.string.trackingprefsbytimeeverylabel);
		this.setEditTextAutoCenterInterval(autoCenterIntervalPref, gRemoteAutoCenterTimeInterval);
		inlinePrefCat.addPreference(autoCenterIntervalPref);

		// setup the change handlers
		Preference.OnPreferenceChangeListener eTrackByChangeListen = 
			new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference aPref, Object aVal)
			{
				int val = 0;
				try
				{
					// Any non-integer text falls back to 1 second, and values below 1 are raised
					// to 1. So "abc", "0" and "-5" all become 1, while "30" stays 30.
					val = Integer.valueOf(aVal.toString()).intValue();
				}
				catch (Exception e)	// number format exception
				{
					val = 1;	// assume a default of every 1 seconds
				}
				// keep at or above the minimum
				if(val < 1) val = 1;
				// don't bother updating if it hasn't changed
				if (val == gRemoteAutoCenterTimeInterval)
				{
					setEditTextAutoCenterInterval((EditTextPreference)aPref, val);
					return false;
				}
				
				// update the global
				gRemoteAutoCenterTimeInterval = val;
				// Rewrites the summary and text from the clamped value, so an entry of "0" is
				// shown as 1 second.
				setEditTextAutoCenterInterval((EditTextPreference)aPref, gRemoteAutoCenterTimeInterval);
				
				// the text has already been set from the clamped value, so keep the raw entry out
				return false;
			}
		};

		// update the listener
		autoCenterIntervalPref.setOnPreferenceChangeListener(eTrackByChangeListen);
		
	}	// addPrefsAutoCenterItems()
	
	
	// This is how you would create a PreferenceScreen, then fill it with whatever preferences you want 
	private PreferenceScreen createPreferenceHierarchy() {
		
		nativeLib = ((PathAwayApp)getApplicationContext()).getNativeLib();
		nativeLib.setActiveActivity(this);

		// Both values must be loaded before addPrefsAutoCenterItems, which uses them for the
		// initial summary and checkbox state.
		gRemoteAutoCenterTimeInterval = nativeLib.getRemoteTrackingAutoCenterTimeInterval();
		gRemoteTracking = nativeLib.getRemoteTrackingOptions();
		
		// Root
		PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);
		root.setKey("RemoteSettingsAutoCenter");
		root.setPersistent(false);
	    root.setTitle(R.string.pw59remoteautocenterremotesstring);
	    
	    addPrefsAutoCenterItems(root);

		return root;
	}


	// get the preference settings and pass them back to the parent activity to process
	public void savePrefs()
	{
		// marshall the data to pass to the parent Activity via the Intent
		Bundle autoCenterBundle = new Bundle();

		if (((CheckBoxPreference)getPreferenceScreen().findPreference("autocenter")).isChecked())
			gRemoteTracking |= REMOTETRACKING_AUTOCENTER;
		else
			gRemoteTracking &= ~REMOTETRACKING_AUTOCENTER;
		nativeLib.setRemoteAutoCenterInterval(gRemoteAutoCenterTimeInterval);
		
		nativeLib.setRemoteTrackingOptions(gRemoteTracking);

		autoCenterBundle.putString("result", "OK");
		
		// set the data back to the parent activity
		Intent iParent = new Intent();
		iParent.putExtras(autoCenterBundle);
		setResult(RESULT_OK,iParent);
	}
}
