/*
 * Edits the automatic location-sending options on a preference screen built in code, with no
 * preference persisting its own value. createPreferenceHierarchy loads the tracking flags, the
 * frequency type, the time, distance and retry intervals, and both minimums from the native
 * library into fields. The frequency-type list picks which of three interval editors appears in
 * the frequency category: type 0 shows the time editor, type 1 the distance editor and type 2 the
 * distance-from-start editor. Both distance editors share gSendFrequencyDist. Each editor listener
 * parses its input, raises it to a lower bound and updates its field. savePrefs reads the send
 * checkbox, then passes every field back to the native library.
 */
package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import java.util.Locale;

public class RemoteSettingsAutoSend extends PWPreferenceActivity implements Preference.OnPreferenceChangeListener {

	private static final String TAG = "RemoteSettingsAutoSend";

	/**
	 * Bit in gRemoteTracking that savePrefs sets or clears from the "sendlocation" checkbox.
	 */
	private static int REMOTESEND_ENABLED = 4;

    NativeLib nativeLib;	
    
    String gLocDistUnits = "";
    /**
     * Minutes. Loaded with float precision and edited through Float parsing.
     */
    double gSendFrequencyTime;
    /**
     * Distance in the unit named by gLocDistUnits. It is shared by the distance and
     * distance-from-start editors.
     */
    double gSendFrequencyDist;
    /**
     * Index into the frequency-type list: 0 time, 1 distance, 2 distance from start.
     */
    int gSendFrequencyType;
    int gRemoteTracking = 0;
    double gSendRetryIntervalTime;
    /**
     * Defaults that createPreferenceHierarchy replaces with the native minimums before any
     * listener can use them.
     */
    double gSendFrequencyTimeMinimum = 0.17;
    double gSendFrequencyDistMinimum = 0.01;

    /**
     * Kept in fields so the frequency-type listener can detach and re-attach them.
     */
    EditTextPreference sendFreqencyTimePref;
    EditTextPreference sendFreqencyDistPref;
    EditTextPreference sendFreqencyDistFromStartPref;
    		
	public RemoteSettingsAutoSend() {
		super();
		setTitle(R.string.pw59autosendsettingsstring);
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setPreferenceScreen(createPreferenceHierarchy());
		getPreferenceScreen().setOnPreferenceChangeListener(this);
	}
	
    /**
     * Parses newValue as an index into the list's display entries and shows that entry as the
     * summary. The frequency list stores "0", "1" and "2", so "1" selects entries[1]. Text that is
     * not an integer, or an index out of range, throws.
     */
    private int setListSummaryChange(String key, Object newValue) {
      	ListPreference listPref = (ListPreference) getPreferenceScreen().findPreference(key);
    	int newIndex = Integer.parseInt(newValue.toString());
    	CharSequence[] entries = listPref.getEntries();
    	listPref.setSummary(entries[newIndex]);
		return newIndex;
    }

	/**
	 * Accepts every change without checking it.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String keyname = preference.getKey();		
		return true;
	}
	
	private void setEditTextSeconds(EditTextPreference myPref, double secs) {
		String newValStr = Integer.toString((int)secs);
		String units = getResources().getString(R.string.gpsadvancedsecondslabel);
		myPref.setSummary(newValStr + " " + units);
		myPref.setText(newValStr);
	}

	/**
	 * Locale.US keeps a dot as the decimal separator, e.g. 0.17 becomes "0.17".
	 */
	private void setEditTextMinutes(EditTextPreference myPref, double mins) {
		String newValStr = String.format(Locale.US, "%.2f", mins);
		String units = getResources().getString(R.string.pw41minutesstring);
		myPref.setSummary(newValStr + " " + units);
		myPref.setText(newValStr);
	}
	
	private void setEditTextDist(EditTextPreference myPref, double dist) {
		String newValStr = String.format(Locale.US, "%.2f", dist);
		myPref.setSummary(newValStr + " " + gLocDistUnits);
		myPref.setText(newValStr);
	}	

	/**
	 * Builds a list whose entry values are the index strings "0" to "2", which
	 * setListSummaryChange parses back into gSendFrequencyType.
	 */
	private ListPreference addPrefsFrequencyTypesList() {
		CharSequence[] mEntries;
		CharSequence[] mEntryValues;

        ListPreference frequencyTypesList = new ListPreference(this);

		int i;
		int numitems = 3;
		mEntries = new CharSequence[numitems];			
		mEntries[0] = getResources().getString(R.string.pw41smsfreqautomatictimeintervalstring);
		mEntries[1] = getResources().getString(R.string.pw41smsfreqautomaticdistanceintervalstring);
		mEntries[2] = getResources().getString(R.string.pw41smsfreqautomaticdistintervalfromstartstring);
       			
		mEntryValues = new CharSequence[numitems];	
		for (i=0; i<numitems; i++) {
			mEntryValues[i] = Integer.toString(i);
		}
		
		frequencyTypesList.setEntries(mEntries);
		frequencyTypesList.setEntryValues(mEntryValues);

		frequencyTypesList.setDialogTitle(R.string.pw59sendfrequencytypestring);			
		frequencyTypesList.setKey("frequencyTypesList");
		frequencyTypesList.setPersistent(false);
		frequencyTypesList.setTitle(R.string.pw59sendfrequencytypestring);
        // The stored type is used directly as an array index, so a value outside 0..2 throws at
        // setSummary.
        int indx = gSendFrequencyType;
		frequencyTypesList.setSummary(mEntries[indx]);
		frequencyTypesList.setValueIndex(indx);
		frequencyTypesList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {				
				// Updates the summary and the field before the category is rearranged.
				int newval = setListSummaryChange("frequencyTypesList", newValue);
				gSendFrequencyType = newval;

				// show only the interval preference matching the selected frequency type
				PreferenceCategory myNestedPrefCat = (PreferenceCategory) getPreferenceScreen().findPreference("sendFrequencyPrefCat");
				// removePreference returns false and changes nothing when the preference is not in
				// the category. Removing both other editors and then adding the chosen one
				// therefore works whichever editor was shown.
				if (gSendFrequencyType == 0) {
					myNestedPrefCat.removePreference(sendFreqencyDistPref);
					myNestedPrefCat.removePreference(sendFreqencyDistFromStartPref);
					myNestedPrefCat.addPreference(sendFreqencyTimePref);
				} else if (gSendFrequencyType == 1) {
					myNestedPrefCat.removePreference(sendFreqencyDistFromStartPref);
					myNestedPrefCat.removePreference(sendFreqencyTimePref);
					myNestedPrefCat.addPreference(sendFreqencyDistPref);					
				} else {
					myNestedPrefCat.removePreference(sendFreqencyDistPref);
					myNestedPrefCat.removePreference(sendFreqencyTimePref);
					myNestedPrefCat.addPreference(sendFreqencyDistFromStartPref);
				}

				// Both distance editors are refreshed because they share gSendFrequencyDist. After
				// 0.5 is entered in one, the other also shows "0.50".
				setEditTextDist(sendFreqencyDistPref, gSendFrequencyDist);
				setEditTextDist(sendFreqencyDistFromStartPref, gSendFrequencyDist);
				// Returning true lets the list store the newly selected value.
				return true;
			}
		});			
				
		return frequencyTypesList;
	}

	private void addPrefsGeneralItems(PreferenceScreen screen) {
		CheckBoxPreference sendlocation = new CheckBoxPreference(this);
		sendlocation.setKey("sendlocation");		
		sendlocation.setPersistent(false);
		sendlocation.setTitle(R.string.pw59autosendlocationstring);
		sendlocation.setSummary(R.string.pw59autosendlocationsummarystring);		
		// Checked only when the REMOTESEND_ENABLED bit (4) is set in the loaded options.
		sendlocation.setChecked((gRemoteTracking & REMOTESEND_ENABLED) != 0);		
		screen.addPreference(sendlocation);

		PreferenceCategory myPrefCat = new PreferenceCategory(this);
		myPrefCat.setKey("sendFrequencyPrefCat");
		myPrefCat.setTitle(R.string.pw59frequencystring);		
		myPrefCat.setPersistent(false);			
		screen.addPreference(myPrefCat);

        myPrefCat.addPreference(addPrefsFrequencyTypesList());

		sendFreqencyTimePref = new EditTextPreference(this);
    	sendFreqencyTimePref.setDialogTitle(R.string.pw59sendlocationfrequencystring);
		sendFreqencyTimePref.setDialogMessage(getResources().getText(R.string.pw59sendlocationtimefrequencysummarystring) + "(minutes).");
		sendFreqencyTimePref.setKey("sendFrequencyTime");
		sendFreqencyTimePref.setPersistent(false);
		// This listener is replaced by the anonymous one set below, because a preference holds
		// only one change listener.
		sendFreqencyTimePref.setOnPreferenceChangeListener(this);
		sendFreqencyTimePref.setTitle(R.string.trackingprefsbytimeeverylabel);
		setEditTextMinutes(sendFreqencyTimePref, gSendFrequencyTime);
		sendFreqencyTimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
			    String newValStr = newValue.toString();
				double newVal;
				try {
					// Parsed as a float and then widened, so the stored value carries float
					// precision. Inputs below the minimum, and text that does not parse, become
					// the minimum, e.g. "0.1" with a minimum of 0.17 is stored as 0.17.
					newVal = Float.valueOf(newValStr);
					if (newVal < gSendFrequencyTimeMinimum) {
						newVal = gSendFrequencyTimeMinimum;
					}
				} catch(Exception e) {
					newVal = gSendFrequencyTimeMinimum;
				}
				
				if (newVal != gSendFrequencyTime) {
					gSendFrequencyTime = newVal;
					setEditTextMinutes((EditTextPreference) preference, gSendFrequencyTime);
				}

				// Returning false keeps the preference from storing the raw text;
				// setEditTextMinutes has already set the normalised text.
				return false;
			}
		});

		sendFreqencyDistPref = new EditTextPreference(this);
    	sendFreqencyDistPref.setDialogTitle(R.string.pw59sendlocationfrequencystring);
		sendFreqencyDistPref.setDialogMessage(getResources().getText(R.string.pw59sendlocationdistfrequencysummarystring) + " (" + gLocDistUnits + ").");
		sendFreqencyDistPref.setKey("sendFrequencyDist");
		sendFreqencyDistPref.setPersistent(false);
		sendFreqencyDistPref.setOnPreferenceChangeListener(this);
		sendFreqencyDistPref.setTitle(R.string.trackingprefsbytimeeverylabel);
		setEditTextDist(sendFreqencyDistPref, gSendFrequencyDist);
		sendFreqencyDistPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String newValStr = newValue.toString();
				double newVal;
				try {
					// Parsed at double precision and clamped to gSendFrequencyDistMinimum; input
					// that does not parse falls back to that minimum.
					newVal = Double.valueOf(newValStr);
					if (newVal < gSendFrequencyDistMinimum) {
						newVal = gSendFrequencyDistMinimum;
					}
				} catch(Exception e) {
					newVal = gSendFrequencyDistMinimum;
				}
				
				if (newVal != gSendFrequencyDist) {
					gSendFrequencyDist = newVal;
					setEditTextDist((EditTextPreference) preference, gSendFrequencyDist);
				}

				// Returning false keeps the raw text out; the formatted value has already been
				// set.
				return false;
			}
		});

		// Writes to the same gSendFrequencyDist as the plain distance editor, so only the selected
		// frequency type tells the two distance meanings apart.
		sendFreqencyDistFromStartPref = new EditTextPreference(this);
    	sendFreqencyDistFromStartPref.setDialogTitle(R.string.pw59sendlocationfrequencystring);
		sendFreqencyDistFromStartPref.setDialogMessage(getResources().getText(R.string.pw59sendlocationtracklogfrequencysummarystring) + " (" + gLocDistUnits + ").");
		sendFreqencyDistFromStartPref.setKey("sendFrequencyDistFromStart");
		sendFreqencyDistFromStartPref.setPersistent(false);
		sendFreqencyDistFromStartPref.setOnPreferenceChangeListener(this);
		sendFreqencyDistFromStartPref.setTitle(R.string.trackingprefsbytimeeverylabel);
		setEditTextDist(sendFreqencyDistFromStartPref, gSendFrequencyDist);
		sendFreqencyDistFromStartPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String newValStr = newValue.toString();
				double newVal;
				try {
					// Parsed as a float and clamped like the time editor, but against the distance
					// minimum.
					newVal = Float.valueOf(newValStr);
					if (newVal < gSendFrequencyDistMinimum) {
						newVal = gSendFrequencyDistMinimum;
					}
				} catch(Exception e) {
					newVal = (float) gSendFrequencyDistMinimum;
				}
				
				if (newVal != gSendFrequencyDist) {
					gSendFrequencyDist = newVal;
					setEditTextDist((EditTextPreference) preference, gSendFrequencyDist);
				}

				return false;
			}
		});
		
		// Only the editor that matches the loaded type is attached. The other two stay detached
		// until the type list changes.
		if (gSendFrequencyType == 0) {
			myPrefCat.addPreference(sendFreqencyTimePref);
		} else if (gSendFrequencyType == 1) {
			myPrefCat.addPreference(sendFreqencyDistPref);
		} else if (gSendFrequencyType == 2) {
			myPrefCat.addPreference(sendFreqencyDistFromStartPref);
		}
		
		PreferenceCategory subPrefCat = new PreferenceCategory(this);
		subPrefCat.setKey("sendRetryPrefCat");
		subPrefCat.setTitle(R.string.retrystring);		
		subPrefCat.setPersistent(false);			
		screen.addPreference(subPrefCat);

		// The retry editor sits in its own category and is always shown, whatever the frequency
		// type.
		EditTextPreference sendRetryTimePref = new EditTextPreference(this);
    	sendRetryTimePref.setDialogTitle(R.string.pw59retryfailedsendstring);
		sendRetryTimePref.setDialogMessage(getResources().getText(R.string.pw59retrytimewaitstring) + "(minutes).");
		sendRetryTimePref.setKey("sendRetry");
		sendRetryTimePref.setPersistent(false);
		sendRetryTimePref.setOnPreferenceChangeListener(this);
		sendRetryTimePref.setTitle(R.string.trackingprefsbytimeeverylabel);
		setEditTextMinutes(sendRetryTimePref, gSendRetryIntervalTime);
		sendRetryTimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {				
				String newValStr = newValue.toString();
				double newVal;
				try {
					newVal = Double.valueOf(newValStr);
					// The retry interval has a fixed lower bound of 1 minute, and text that does
					// not parse also gives 1.
					if (newVal < 1) {
						newVal = 1;
					}					
				} catch(Exception e) {
					newVal = 1;
				}
				
				if (newVal != gSendRetryIntervalTime) {
					gSendRetryIntervalTime = newVal;
					setEditTextMinutes((EditTextPreference) preference, gSendRetryIntervalTime);				
				}

				// Returning false keeps the raw text out; the formatted value has already been
				// set.
				return false;
			}
		});

		subPrefCat.addPreference(sendRetryTimePref);
	} 

	private PreferenceScreen createPreferenceHierarchy() {
        
        nativeLib = ((PathAwayApp)getApplicationContext()).getNativeLib();
        nativeLib.setActiveActivity(this);

        gLocDistUnits = nativeLib.getDistUnitsLabel();
		gRemoteTracking = nativeLib.getRemoteTrackingOptions();
		gSendFrequencyType =  nativeLib.getRemoteSendFrequencyType();
        // Each interval is rounded to float precision before it is stored as a double.
        gSendFrequencyTime = (float)nativeLib.getRemoteSendFrequencyTimeInterval();
        gSendFrequencyDist = (float)nativeLib.getRemoteSendFrequencyDistInterval();
        gSendRetryIntervalTime = (float)nativeLib.getRemoteSendFrequencyRetryInterval();
        // These minimums must be loaded before the screen is built, because the editor listeners
        // clamp input against them.
        gSendFrequencyTimeMinimum = nativeLib.getRemoteSendFrequencyTimeIntervalMinimum();
        gSendFrequencyDistMinimum = nativeLib.getRemoteSendFrequencyDistIntervalMinimum();
        
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		screen.setKey("RemoteSettingsAutoSend");
		screen.setPersistent(false);
		screen.setTitle(R.string.pw59autosendsettingsstring);

     	// Needs every field loaded first, because the editors take their initial summaries and
     	// text from those fields.
     	addPrefsGeneralItems(screen);
          	
		return screen;
	}
	
	public void savePrefs() {
		Bundle map = new Bundle();

		// The send flag is read from the checkbox only here, since no listener tracks it while
		// editing.
		CheckBoxPreference sendlocationPref = (CheckBoxPreference) getPreferenceScreen().findPreference("sendlocation");	
		// When the checkbox is not found, gRemoteTracking is saved exactly as it was loaded.
		if (sendlocationPref != null) {
		 	if (sendlocationPref.isChecked()) {
		 		gRemoteTracking |= REMOTESEND_ENABLED;
		 	} else {
		 		gRemoteTracking &= ~REMOTESEND_ENABLED; 		
		 	}
	 	}
	
		nativeLib.setRemoteTrackingOptions(gRemoteTracking);		
		// Argument order is type, distance, time, then retry. Distance and time are both doubles,
		// so swapping them would still compile.
		nativeLib.setRemoteSendFrequency(gSendFrequencyType, gSendFrequencyDist, gSendFrequencyTime, gSendRetryIntervalTime);
		
		// The caller receives RESULT_OK with the extra "result" set to "OK".
		map.putString("result", "OK");	
		Intent mIntent = new Intent();	
		mIntent.putExtras(map);
		RemoteSettingsAutoSend.this.setResult(RESULT_OK, mIntent);				
		return;        
	}
}
