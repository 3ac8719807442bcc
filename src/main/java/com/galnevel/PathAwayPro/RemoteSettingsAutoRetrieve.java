/*
 * Edits the receive-side remote tracking options on a preference screen built in code, with no
 * preference persisting its own value. createPreferenceHierarchy loads the distance unit label,
 * the remote tracking options, the receive bit mask and the polling interval from the native
 * library into fields. The checkbox and interval listeners then change only those fields.
 * savePrefs writes the fields back to the native library and also stores "monitorSMSInbox" in the
 * default shared preferences when SMS tracking is enabled. It relies on nativeLib, which is set
 * during onCreate.
 */
package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.Locale;

public class RemoteSettingsAutoRetrieve extends PWPreferenceActivity implements Preference.OnPreferenceChangeListener {

	private static final String TAG = "RemoteSettingsAutoRetrieve";

	/**
	 * Assigned in createPreferenceHierarchy, so it is null until onCreate has run.
	 */
	NativeLib nativeLib;	

	/**
	 * Read from the native library and written back unchanged by savePrefs; nothing on this screen
	 * modifies it.
	 */
	int gRemoteTracking = 0;
	String gLocDistUnits = "";
	/**
	 * Bit mask: the "smsreceive" checkbox toggles bit value 1 and the "httpreceive" checkbox
	 * toggles bit value 2. All other bits keep the value read from the native library.
	 */
	int gReceiveTrackingUser = 0;
	/**
	 * Minutes, shown with the minutes label. The default of 10 is replaced by the native value in
	 * createPreferenceHierarchy.
	 */
	double gReceivePollingInterval = 10.0;
	
	public RemoteSettingsAutoRetrieve() {
		super();
		setTitle(R.string.pw59autoretrievesettingsstring);
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setPreferenceScreen(createPreferenceHierarchy());
		getPreferenceScreen().setOnPreferenceChangeListener(this);
	}
	
    /**
     * Treats newValue as a decimal index into the list's display entries, e.g. "2" shows
     * entries[2]. Text that is not an integer throws NumberFormatException, and an index outside
     * the entries throws ArrayIndexOutOfBoundsException.
     */
    private int setListSummaryChange(String key, Object newValue) {
      	ListPreference listPref = (ListPreference) getPreferenceScreen().findPreference(key);
    	int newIndex = Integer.parseInt(newValue.toString());
    	CharSequence[] entries = listPref.getEntries();
    	listPref.setSummary(entries[newIndex]);
		return newIndex;
    }

	/**
	 * Accepts every change without checking it. Returning true lets the preference keep the new
	 * value.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String keyname = preference.getKey();		
		return true;
	}
	
	/**
	 * The cast truncates toward zero, so 12.9 seconds is shown and stored as "12".
	 */
	private void setEditTextSeconds(EditTextPreference myPref, double secs) {
		String newValStr = Integer.toString((int)secs);
		String units = getResources().getString(R.string.gpsadvancedsecondslabel);
		myPref.setSummary(newValStr + " " + units);
		myPref.setText(newValStr);
	}

	/**
	 * Formats with two decimals and a dot separator, e.g. 7.5 becomes "7.50".
	 */
	private void setEditTextMinutes(EditTextPreference myPref, double mins) {
		String newValStr = String.format(Locale.US, "%.2f", mins);
		String units = getResources().getString(R.string.pw41minutesstring);
		myPref.setSummary(newValStr + " " + units);
		myPref.setText(newValStr);
	}
	
	/**
	 * Formats with the default locale, so the decimal separator follows the device setting, e.g.
	 * 1.5 can appear as "1.50" or "1,50".
	 */
	private void setEditTextDist(EditTextPreference myPref, double dist) {
		String newValStr = String.format("%.2f", dist);
		myPref.setSummary(newValStr + " " + gLocDistUnits);
		myPref.setText(newValStr);
	}	
	
	private void addPrefsRetrieveItems(PreferenceScreen screen) {
   		if (Globals.featureSMSTracking) {
			CheckBoxPreference smsreceive = new CheckBoxPreference(this);
			smsreceive.setKey("smsreceive");		
			smsreceive.setPersistent(false);
			smsreceive.setTitle(R.string.pw59smslocationreceivestring);
			smsreceive.setSummary(R.string.pw59smsreceivesummarystring);		
			// The initial checked state comes from bit 1 of the mask loaded from the native
			// library.
			smsreceive.setChecked((gReceiveTrackingUser & 1) != 0);		
			// By the time this listener runs the checkbox has already toggled, so isChecked()
			// gives the new state that is copied into the bit.
			smsreceive.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					CheckBoxPreference checkPref = (CheckBoxPreference) preference;
					if (checkPref.isChecked()) {
						gReceiveTrackingUser |= 1;
					} else {
						gReceiveTrackingUser &= ~1;
					}				
					return true;
				}
			});
			screen.addPreference(smsreceive);
   		}

		CheckBoxPreference httpreceive = new CheckBoxPreference(this);
		httpreceive.setKey("httpreceive");		
		httpreceive.setPersistent(false);
		httpreceive.setTitle(R.string.pw59weblocationreceivestring);
		httpreceive.setSummary(R.string.pw59weblocationreceivesummarystring);		
		httpreceive.setChecked((gReceiveTrackingUser & 2) != 0);
		httpreceive.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference checkPref = (CheckBoxPreference) preference;
				if (checkPref.isChecked()) {
					gReceiveTrackingUser |= 2;
				} else {
					gReceiveTrackingUser &= ~2;
				}				
				return true;
			}
		});
		screen.addPreference(httpreceive);
		
		PreferenceCategory myPrefCat = new PreferenceCategory(this);
		myPrefCat.setKey("retrieveFrequencyPrefCat");
		myPrefCat.setTitle(R.string.pw59pollingstring);		
		myPrefCat.setPersistent(false);			
		screen.addPreference(myPrefCat);

		EditTextPreference sendFrequencyTime = new EditTextPreference(this);
    	sendFrequencyTime.setDialogTitle(R.string.pw59pollingfrequencystring);
		sendFrequencyTime.setDialogMessage(R.string.pw59pollingfrequencysummarystring);
		sendFrequencyTime.setKey("pollingInterval");
		sendFrequencyTime.setPersistent(false);
		// This listener is replaced by the anonymous one set just below, because a preference
		// holds only one change listener.
		sendFrequencyTime.setOnPreferenceChangeListener(this);
		sendFrequencyTime.setTitle(R.string.trackingprefsbytimeeverylabel);
		setEditTextMinutes(sendFrequencyTime, gReceivePollingInterval);
		sendFrequencyTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {				
				String newValStr = newValue.toString();
				double newVal;
				try {
					// Text that cannot be parsed, e.g. "abc", falls back to 10 minutes. No lower
					// bound is applied, so 0 or a negative number is kept as entered.
					newVal = Double.valueOf(newValStr);
				} catch(Exception e) {
					newVal = 10;
				}
				
				if (newVal != gReceivePollingInterval) {
					gReceivePollingInterval = newVal;
					setEditTextMinutes((EditTextPreference) preference, gReceivePollingInterval);				
				}

				// Returning false stops the preference from storing the raw text.
				// setEditTextMinutes has already set the normalised text, e.g. "7.5" becomes 7.5
				// in the field and "7.50" on screen.
				return false;
			}
		});

		myPrefCat.addPreference(sendFrequencyTime);
	} 
	
	private PreferenceScreen createPreferenceHierarchy() {
        // The application context must be a PathAwayApp for this cast to succeed.
        nativeLib = ((PathAwayApp)getApplicationContext()).getNativeLib();
        nativeLib.setActiveActivity(this);

        gLocDistUnits = nativeLib.getDistUnitsLabel();
        gRemoteTracking = nativeLib.getRemoteTrackingOptions();
        gReceiveTrackingUser = nativeLib.getReceiveTrackingUserOptions();
        gReceivePollingInterval = nativeLib.getReceivePollingInterval();
        
		// The fields must be loaded first, because addPrefsRetrieveItems reads them to set the
		// initial checkbox states and the summaries.
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		screen.setKey("RemoteSettingsAutoRetrieve");
		screen.setPersistent(false);
		screen.setTitle(R.string.pw59autoretrievesettingsstring);

       	addPrefsRetrieveItems(screen);
        	
        return screen;

	}

	public void savePrefs() {
		Bundle map = new Bundle();

		nativeLib.setRemoteTrackingOptions(gRemoteTracking);
        nativeLib.setReceiveTrackingUserOptions(gReceiveTrackingUser, gReceivePollingInterval);

		boolean monitorSMSInbox = false;
		if (Globals.featureSMSTracking) {
			// Mirrors the SMS receive bit into shared preferences. commit() writes synchronously
			// before the result is set.
			monitorSMSInbox = (gReceiveTrackingUser & 1) != 0;
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this); 
			SharedPreferences.Editor ed = prefs.edit();		
			ed.putBoolean("monitorSMSInbox", monitorSMSInbox);
			ed.commit();
		}
		
		// The caller receives RESULT_OK with the extra "result" set to "OK".
		map.putString("result", "OK");	
		Intent mIntent = new Intent();
		mIntent.putExtras(map);
		RemoteSettingsAutoRetrieve.this.setResult(RESULT_OK, mIntent);
		return;        
	}
}
