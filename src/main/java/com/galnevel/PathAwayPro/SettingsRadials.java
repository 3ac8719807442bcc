/*
 * Shows a screen for choosing how radials are drawn (none, by time or by distance) and the step
 * value for that kind. createPreferenceHierarchy gets nativeLib from the application and builds a
 * category that holds the type list and at most one text field, all seeded from nativeLib. Picking
 * a type swaps which text field is in the category. Text edits go to nativeLib at once, but the
 * type stays in gRadialTypes until savePrefs writes it.
 */
package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class SettingsRadials extends PWPreferenceActivity implements
		OnPreferenceChangeListener {

	private static final String TAG = "RadialsSettings";

	/**
	 * These are the positions of the entries built in addPrefsRadialsTypesList, whose entry values
	 * are "0", "1" and "2", so a parsed list value compares directly against them.
	 */
	private static int LIST_NONE = 0;
	private static int LIST_TIME = 1;
	private static int LIST_DIST = 2;

	NativeLib nativeLib;
	EditTextPreference editTextRadialDistPref;
	EditTextPreference editTextRadialTimePref;
	String gLocDistUnits = "";
	int gRadialTypes = 0;

	public SettingsRadials() {
		super();

		setTitle(R.string.prefsradialsform);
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
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setPreferenceScreen(createPreferenceHierarchy());
		getPreferenceScreen().setOnPreferenceChangeListener(this);
	}

	/**
	 * Turns the list's new value string into an index and shows that entry as the summary;
	 * choosing the time entry passes "1", so entries[1] becomes the summary. A non-integer value
	 * throws NumberFormatException.
	 */
	private int setListSummaryChange(String key, Object newValue) {

		ListPreference list = (ListPreference) getPreferenceScreen()
				.findPreference(key);
		int index = Integer.parseInt(newValue.toString());
		list.setSummary(list.getEntries()[index]);

		return index;
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();

		if (key.equals("prefsradialtypes")) {
			gRadialTypes = setListSummaryChange(key, newValue);

			PreferenceCategory radialCategory =
					(PreferenceCategory)getPreferenceScreen().findPreference("radialCat");

			if (gRadialTypes == LIST_NONE) {
				radialCategory.removePreference(editTextRadialDistPref);
				radialCategory.removePreference(editTextRadialTimePref);
			} else if (gRadialTypes == LIST_TIME) {
				radialCategory.removePreference(editTextRadialDistPref);
				radialCategory.addPreference(editTextRadialTimePref);
			} else {
				radialCategory.removePreference(editTextRadialTimePref);
				radialCategory.addPreference(editTextRadialDistPref);
			}
		}

		return true;
	}

	/**
	 * Builds the type list from three string resources, with values "0" to "2" from the loop, and
	 * selects the type that nativeLib reports.
	 */
	private ListPreference addPrefsRadialsTypesList() {

		ListPreference radialPref = new ListPreference(this);

		final String[] radialTypes = {
				getResources().getString(R.string.nonestring),
				getResources().getString(R.string.prefsradialsshowtimeradialscheckbox),
				getResources().getString(R.string.prefsradialsshowdistradialscheckbox) };

		radialPref.setEntries(radialTypes);
		String[] radialTypeValues = new String[radialTypes.length];
		for (int i = 0; i < radialTypeValues.length; i++) {
			radialTypeValues[i] = Integer.toString(i);
		}
		radialPref.setEntryValues(radialTypeValues);

		radialPref.setDialogTitle(R.string.prefsradialsform);
		radialPref.setKey("prefsradialtypes");
		radialPref.setPersistent(false);
		radialPref.setOnPreferenceChangeListener(this);

		radialPref.setTitle(R.string.prefsradialsform);
		// getRadialsType must return 0, 1 or 2, since it indexes the three-entry array; setting
		// gRadialTypes here is what decides which field addPrefsRadialsItems adds first.
		int radiaType = nativeLib.getRadialsType();
		gRadialTypes = radiaType;
		radialPref.setSummary(radialTypes[radiaType]);
		radialPref.setValueIndex(radiaType);


		return radialPref;
	}
	
	private void addPrefsRadialsItems(PreferenceScreen prefScr) {
	
		PreferenceCategory radialsCategory = new PreferenceCategory(this);
		
		radialsCategory.setTitle(R.string.prefsradialsform);
		radialsCategory.setKey("radialCat");
	    radialsCategory.setPersistent(false);
	    
	    prefScr.addPreference(radialsCategory);
	    
		ListPreference radialPref = addPrefsRadialsTypesList();
		radialsCategory.addPreference(radialPref);

		// Both fields are built even though at most one is shown, so the type listener can later
		// add or remove them by reference.
		editTextRadialDistPref = new EditTextPreference(this);
		editTextRadialDistPref.setDialogTitle(R.string.prefsradialsdistradialslabel);
		editTextRadialDistPref.setKey("radialPrefDistTextField");
		editTextRadialDistPref.setPersistent(false);
		editTextRadialDistPref.setTitle(getResources().getString(
				R.string.prefsradialsdistradialslabel) + " (" + gLocDistUnits + ")");

		editTextRadialTimePref = new EditTextPreference(this);
		editTextRadialTimePref.setDialogTitle(R.string.prefsradialstimeradialslabel);
		editTextRadialTimePref.setKey("radialPrefTimeTextField");
		editTextRadialTimePref.setPersistent(false);
		editTextRadialTimePref.setTitle(R.string.prefsradialstimeradialslabel);
		
		String distStr = nativeLib.getRadialsDistStr();
		editTextRadialDistPref.setText(distStr);
		editTextRadialDistPref.setSummary(distStr);

		// Unlike the type, a new distance string goes straight to nativeLib without waiting for
		// savePrefs, passed through as typed with no parsing.
		editTextRadialDistPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						String theValue = newValue.toString();
						nativeLib.setRadialsDistStr(theValue);
						
						editTextRadialDistPref.setText(theValue);
						editTextRadialDistPref.setSummary(theValue);

						return true;
					}
				});
		
		String timeStr = nativeLib.getRadialsTimeStr();
		editTextRadialTimePref.setText(timeStr);
		editTextRadialTimePref.setSummary(timeStr);

		editTextRadialTimePref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						String theValue = newValue.toString();
						nativeLib.setRadialsTimeStr(theValue);						
						
						editTextRadialTimePref.setText(theValue);
						editTextRadialTimePref.setSummary(theValue);

						return true;
					}
				});
		
		// Only the field for the stored type is added at first, matching what onPreferenceChange
		// shows for that type.
		if (gRadialTypes != LIST_NONE)
		{
			if (gRadialTypes == LIST_TIME) radialsCategory.addPreference(editTextRadialTimePref);
			else radialsCategory.addPreference(editTextRadialDistPref);
		}
	}

	private PreferenceScreen createPreferenceHierarchy() {

		// nativeLib and gLocDistUnits must be set before addPrefsRadialsItems, which reads the
		// type and strings from nativeLib and puts the units into the distance title.
		nativeLib = ((PathAwayApp)getApplicationContext()).getNativeLib();
		nativeLib.setActiveActivity(this);

		gLocDistUnits = nativeLib.getDistUnitsLabel();
				
		PreferenceScreen rootScr = getPreferenceManager().createPreferenceScreen(this);
		rootScr.setKey("radialPrefsScreen");
	    rootScr.setPersistent(false);
	    rootScr.setTitle(R.string.prefsradialsform);

		addPrefsRadialsItems(rootScr);

		return rootScr;
	}

	/**
	 * Writes the chosen type to nativeLib and returns RESULT_OK with a "result" extra of "OK"; the
	 * step strings were already sent by their listeners.
	 */
	public void savePrefs() {

		nativeLib.setRadialsType(gRadialTypes);
		
		Bundle bundle = new Bundle();
		bundle.putString("result", "OK");
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
	}
}
