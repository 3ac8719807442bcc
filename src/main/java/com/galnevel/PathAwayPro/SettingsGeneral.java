/*
 * Builds and runs the general settings screen, whose values are read from and written back to the
 * native layer. onCreate calls createPreferenceHierarchy, which loads every value into the g*
 * fields and then builds lists, checkboxes and a text field from them. None of these preferences
 * persist on their own. Change listeners update the fields as the user picks values. savePrefs
 * then folds the checkbox states into bit flags, writes all fields back to NativeLib and sets an
 * activity result saying whether any display units changed since loading.
 */
package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

/**
 * Acts as the shared change listener for the distance and elevation lists; the other lists and the
 * text field get their own anonymous listeners.
 */
public class SettingsGeneral extends PWPreferenceActivity
implements Preference.OnPreferenceChangeListener {
	private static final String TAG = "GeneralSettings";
	/**
	 * Obtained in createPreferenceHierarchy and reused by savePrefs, so savePrefs depends on the
	 * hierarchy having been built first.
	 */
	NativeLib nativeLib;

	/**
	 * Working copies of settings loaded from NativeLib; the gLast* fields keep the values at load
	 * time so savePrefs can tell whether units changed.
	 */
	int gLocDistanceUnits = 0,
			gLocElevationUnits = 0,
			gLastLocDistanceUnits = 0,
			gLastLocElevationUnits = 0,
			gCompassType = 0,
			gCourseDisplay = 0,
			gLocAreaUnits = 0,
			gLocVolumeUnits = 0,
			gStayOn = 0,
			gAutoRotateScreen = 0,
			gStartupPrefs = 0,
			gLocWindSpeedUnits = 0,
			gLastLocWindSpeedUnits = 0,
			gLocTemperatureUnits = 0,
			gLastLocTemperatureUnits = 0;
	/**
	 * Speed threshold edited by the compass text field, shown and entered in the units named by
	 * gSpeedUnits.
	 */
	float  gUseCompassBelowSpeedNPH = 0;
	/**
	 * Label from NativeLib that is appended to the speed summary and dialog title, so it must be
	 * loaded before setPrefsCompassSpeedBelow runs.
	 */
	String gSpeedUnits;

	public SettingsGeneral() {
		super();
		this.setTitle(R.string.pw41generalstring);
	}

	@Override
	protected void onResume() {
	    super.onResume();  // Always call the superclass method first
	}
	
	@Override
	protected void onPause() {
	    super.onPause();  // Always call the superclass method first
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The hierarchy must be set before getPreferenceScreen can return it for the listener call
		// below.
		setPreferenceScreen(createPreferenceHierarchy());
		// The screen's own key is not one onPreferenceChange accepts, so any change reported for
		// it is rejected.
		getPreferenceScreen().setOnPreferenceChangeListener(this);
	}

	/**
	 * Turns a list's new value back into its index and shows the matching entry as the summary.
	 * This works because every list here uses entry values "0" to "n-1". For example, picking the
	 * third entry gives "2", so the summary becomes entries[2] and 2 is returned for the caller to
	 * store.
	 */
	private int setListSummaryChange(String key, Object newValue) {

		ListPreference listPreference = ((ListPreference) getPreferenceScreen().findPreference(key));
		int index = 0;
		// A value that is not a decimal integer would throw NumberFormatException, but the built
		// entry values are always plain decimal strings.
		index = Integer.parseInt(newValue.toString());
		listPreference.setSummary(listPreference.getEntries()[index]);

		return (index);
	}

	/**
	 * Handles only the distance and elevation lists and stores the chosen index in the matching
	 * field. Returning false for any other key rejects the change.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		final String key = preference.getKey();
		if (key.equals("prefsdistance")) {
			gLocDistanceUnits = setListSummaryChange(key, newValue);
		} else if (key.equals("prefselevation")) {
			gLocElevationUnits = setListSummaryChange(key, newValue);
		} else {
			return false;
		}

		return true;
	}

	private void setPrefsDistanceList(PreferenceScreen prefsScreen) {
		// Entries come from one string resource split on "|", which must be escaped because split
		// takes a regex; "A|B|C" gives three entries and values "0", "1", "2".
		final String[] entList = (this.getResources().getString(R.string.prefsdistancestringlist)).split("\\|");
		final ListPreference listPreference = new ListPreference(this);
		final int numEntries = entList.length;
		listPreference.setEntries(entList);

		// A loaded value outside the entry range would index past entList below, so it falls back
		// to the first entry.
		if ((gLocDistanceUnits < 0) || (gLocDistanceUnits >= numEntries)) {
			gLocDistanceUnits = 0;
		}

		String str1[] = new String[numEntries];

		for (int k = 0; k < numEntries; k++) {
			str1[k] = Integer.toString(k);
		}

		listPreference.setEntryValues(str1);
		listPreference.setDialogTitle(R.string.prefsdistancelabel);
		listPreference.setKey("prefsdistance");

		// Not persisted, so the shown value lives only in gLocDistanceUnits until savePrefs writes
		// it to NativeLib.
		listPreference.setPersistent(false);
		listPreference.setOnPreferenceChangeListener(this);

		listPreference.setTitle(R.string.prefsdistancelabel);
		listPreference.setSummary(entList[gLocDistanceUnits]);
		// The summary and selected value are both set from the same index so they agree when the
		// screen opens.
		listPreference.setValueIndex(gLocDistanceUnits);
		prefsScreen.addPreference(listPreference);
	}

	/**
	 * Builds the two-entry compass list, true or magnetic, mapping the stored compass type to a
	 * list index on load and back again on change.
	 */
	private void setPrefsCompassTypeList(PreferenceScreen prefsScreen) {
		final ListPreference listPreference = new ListPreference(this);
		final String[] entList;
		int numEntries, index;
		entList = new String[2];
		entList[0] = this.getResources().getString(R.string.truestring);
		entList[1] = this.getResources().getString(R.string.magneticstring);
		numEntries = 2;
		listPreference.setEntries(entList);

		String entryValues[] = new String[numEntries];

		for (int k = 0; k < numEntries; k++) {
			entryValues[k] = Integer.toString(k);
		}

		listPreference.setEntryValues(entryValues);

		index = gCompassType;
		// a stored compass type of 3 would be list index 2, which this two-entry list lacks, so
		// it shows entry 0 below
		if (index == 3) {
			index = 2;
		}

		if ((index < 0) || (index >= numEntries)) {
			index = 0;
		}

		listPreference.setDialogTitle(R.string.prefscompasstypestring);
		listPreference.setKey("prefscompasstype");

		listPreference.setPersistent(false);
		listPreference.setTitle(R.string.prefscompasstypestring);
		listPreference.setSummary(entList[index]);
		listPreference.setValueIndex(index);
		prefsScreen.addPreference(listPreference);

		// The selected index is stored directly, and any index of 2 or more becomes 3, the inverse
		// of the load mapping above.
		listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final String key = preference.getKey();
				int index = setListSummaryChange(key, newValue);
				if (index >= 2) {
					index = 3;
				}

				gCompassType = index;
				return true;
			}
		});
	}

	/**
	 * The three elevation entries are fixed resource strings rather than a split list, so
	 * numEntries must match the array size.
	 */
	private void setPrefsElevationList(PreferenceScreen prefsScreen) {
		final ListPreference listPreference = new ListPreference(this);
		final String[] entList = new String[3];
		final int numEntries = 3;


		entList[0] = getResources().getString(R.string.pw41feetstring);
		entList[1] = getResources().getString(R.string.pw41metresstring);
		entList[2] = getResources().getString(R.string.pw41yardsstring);
		listPreference.setEntries(entList);

		// Out-of-range loaded values are clamped to 0 so entList and setValueIndex stay in bounds.
		if ((gLocElevationUnits < 0) || (gLocElevationUnits >= numEntries)) {
			gLocElevationUnits = 0;
		}

		final String str1[] = new String[numEntries];

		for (int k = 0; k < numEntries; k++) {
			str1[k] = Integer.toString(k);
		}

		listPreference.setEntryValues(str1);
		listPreference.setDialogTitle(R.string.prefselevationlabel);
		listPreference.setKey("prefselevation");

		listPreference.setPersistent(false);
		listPreference.setOnPreferenceChangeListener(this);

		listPreference.setTitle(R.string.prefselevationlabel);
		listPreference.setSummary(entList[gLocElevationUnits]);
		listPreference.setValueIndex(gLocElevationUnits);
		prefsScreen.addPreference(listPreference);
	}

	/**
	 * Builds the four-entry wind speed list, clamping the loaded value and storing the new index
	 * on each change.
	 */
	private void setPrefsWindSpeedList(PreferenceScreen prefsScreen) {
		final ListPreference listPreference = new ListPreference(this);
		final String[] entList = new String[4];
		final int numEntries = 4;

		entList[0] = getResources().getString(R.string.nauticalknotsstring);
		entList[1] = getResources().getString(R.string.milesperhourstring);
		entList[2] = getResources().getString(R.string.kilometersperhourstring);
		entList[3] = getResources().getString(R.string.metresperssecondstring);

		listPreference.setEntries(entList);

		final String str1[] = new String[numEntries];

		for (int k = 0; k < numEntries; k++) {
			str1[k] = Integer.toString(k);
		}

		listPreference.setEntryValues(str1);

		if ((gLocWindSpeedUnits < 0) || (gLocWindSpeedUnits >= numEntries)) {
			gLocWindSpeedUnits = 0;
		}

		// Copied after clamping, so the summary and value index below use a valid 0 to 3 value.
		final int index = gLocWindSpeedUnits;

		listPreference.setDialogTitle(R.string.windspeedstring);
		listPreference.setKey("windspeed");

		listPreference.setPersistent(false);

		listPreference.setTitle(R.string.windspeedstring);
		listPreference.setSummary(entList[index]);
		listPreference.setValueIndex(index);
		prefsScreen.addPreference(listPreference);

		listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final String key = preference.getKey();
				gLocWindSpeedUnits = setListSummaryChange(key, newValue);
				return true;
			}
		});
	}

	/**
	 * Builds the two-entry temperature list in the same way as wind speed, with the whole setup
	 * wrapped so a failure is logged instead of aborting screen creation.
	 */
	private void setPrefsTemperatureList(PreferenceScreen prefsScreen) {
		try {
			final ListPreference listPreference = new ListPreference(this);
			final String[] entList = new String[2];
			final int numEntries = 2;


			entList[0] = getResources().getString(R.string.celciusstring);
			entList[1] = getResources().getString(R.string.farenhtstring);
			listPreference.setEntries(entList);

			final String str1[] = new String[numEntries];

			for (int k = 0; k < numEntries; k++) {
				str1[k] = Integer.toString(k);
			}

			listPreference.setEntryValues(str1);

			if ((gLocTemperatureUnits < 0) || (gLocTemperatureUnits >= numEntries)) {
				gLocTemperatureUnits = 0;
			}

			final int index = gLocTemperatureUnits;

			listPreference.setDialogTitle(R.string.weathertemperaturestring);
			listPreference.setKey("temperaturekey");

			listPreference.setPersistent(false);

			listPreference.setTitle(R.string.weathertemperaturestring);
			listPreference.setSummary(entList[index]);
			listPreference.setValueIndex(index);
			prefsScreen.addPreference(listPreference);

			listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final String key = preference.getKey();
					gLocTemperatureUnits = setListSummaryChange(key, newValue);
					return true;
				}
			});
		} catch (Exception e) {
			// On an exception the list may be missing from the screen, and gLocTemperatureUnits
			// keeps its loaded value for savePrefs.
			Log.e(TAG, "setPrefsTempuratureList: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Shows a speed as Float.toString output followed by the units label; for example 1.5 shows as
	 * "1.5" and the label. Pass setText false when the preference will store the text itself.
	 */
	private void setEditTextSpeedValue(EditTextPreference editTextPref, float value, boolean setText) {
		String editTextValue = Float.toString(value);
		if (setText) {
			editTextPref.setText(editTextValue);
		}
		editTextPref.setSummary(editTextValue + " " + gSpeedUnits);
	}

	/**
	 * Adds the text field for the speed below which the compass is used, under the GPS-connected
	 * category.
	 */
	private void setPrefsCompassSpeedBelow(PreferenceCategory prefcat) {
		EditTextPreference editTextPref = new EditTextPreference(this);

		// gSpeedUnits must already be loaded here, which createPreferenceHierarchy ensures.
		editTextPref.setDialogTitle(getResources().getString(R.string.usecompassbelowspeedstring) + " (" + gSpeedUnits + ")");
		editTextPref.setKey("editTextCompassSpeed");
		editTextPref.setPersistent(false);
		editTextPref.setDialogMessage(getResources().getString(R.string.usecompassbelowspeedsummary));
		editTextPref.setTitle(R.string.usecompassbelowspeedstring);
		// setText is true here because nothing else fills the field at creation.
		setEditTextSpeedValue(editTextPref, gUseCompassBelowSpeedNPH, true);
		prefcat.addPreference(editTextPref);

		// Parses the typed text as a float, stores it and refreshes the summary.
		editTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				EditTextPreference editTextPref = (EditTextPreference) preference;
				String newval = newValue.toString();

				// Input that does not parse leaves the stored speed, the field and the summary
				// unchanged and shows a toast.
				try {
					// The summary uses the parsed float while the field keeps the typed text, so
					// input "02" stores 2.0 and shows "2.0" in the summary.
					gUseCompassBelowSpeedNPH = Float.parseFloat(newval);
					// setText is false because returning true lets EditTextPreference store the
					// new text itself.
					setEditTextSpeedValue(editTextPref, gUseCompassBelowSpeedNPH, false);
				} catch (Exception ex) {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.invalidnumberstring), Toast.LENGTH_LONG).show();
					return false;
				}
				return true;
			}
		});
	}

	/**
	 * Builds the course display list from a "|"-separated string resource; added only for the PRO
	 * edition.
	 */
	private void setPrefsCourseDisplayList(PreferenceScreen prefsScreen) {
		final ListPreference listPreference = new ListPreference(this);
		String[] entList = (getResources().getString(R.string.prefscoursestringlist).split("\\|"));
		final int numEntries = entList.length;

		// Clamping happens before entList is used for the summary, so a stale stored index cannot
		// overrun the split list.
		if ((gCourseDisplay < 0) || (gCourseDisplay >= numEntries)) {
			gCourseDisplay = 0;
		}

		listPreference.setEntries(entList);

		final String str1[] = new String[numEntries];

		for (int k = 0; k < numEntries; k++) {
			str1[k] = Integer.toString(k);
		}

		listPreference.setEntryValues(str1);

		listPreference.setDialogTitle(R.string.prefscourselabel);
		listPreference.setKey("gCourseDisplay");

		listPreference.setPersistent(false);

		listPreference.setTitle(R.string.prefscourselabel);
		listPreference.setSummary(entList[gCourseDisplay]);
		listPreference.setValueIndex(gCourseDisplay);
		// The listener is attached before the list is added, unlike the compass and wind lists;
		// either order works because nothing fires until the user picks a value.
		listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final String key = preference.getKey();
				gCourseDisplay = setListSummaryChange(key, newValue);
				return true;
			}
		});
		prefsScreen.addPreference(listPreference);
	}

	/**
	 * Builds the eight-entry area units list; the fixed count must match the array literal.
	 */
	private void setPrefsLocAreaUnitsList(PreferenceScreen prefsScreen) {
		final ListPreference listPreference = new ListPreference(this);
		final String[] entList = {
				getResources().getString(R.string.pw50areasqmetresstring),
				getResources().getString(R.string.pw50areasqftstring),
				getResources().getString(R.string.pw50areasqyardsstring),
				getResources().getString(R.string.pw50areasqkmstring),
				getResources().getString(R.string.pw50areasqmilesstring),
				getResources().getString(R.string.pw50areasqnmstring),
				getResources().getString(R.string.pw50areahectstring),
				getResources().getString(R.string.pw50areaacresstring)};
		final int numEntries = 8;

		if ((gLocAreaUnits < 0) || (gLocAreaUnits >= numEntries)) {
			gLocAreaUnits = 0;
		}

		listPreference.setEntries(entList);

		final String str1[] = new String[numEntries];

		for (int k = 0; k < numEntries; k++) {
			str1[k] = Integer.toString(k);
		}

		listPreference.setEntryValues(str1);

		listPreference.setDialogTitle(R.string.prefsarealabel);
		listPreference.setKey("gLocAreaUnits");

		listPreference.setPersistent(false);
		// A preference holds one change listener, so the anonymous listener set below replaces
		// this one and area changes never reach onPreferenceChange.
		listPreference.setOnPreferenceChangeListener(this);

		listPreference.setTitle(R.string.prefsarealabel);
		listPreference.setSummary(entList[gLocAreaUnits]);
		listPreference.setValueIndex(gLocAreaUnits);

		listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final String key = preference.getKey();
				gLocAreaUnits = setListSummaryChange(key, newValue);
				return true;
			}
		});

		prefsScreen.addPreference(listPreference);
	}

	/**
	 * Adds the lists, then three categories of checkboxes. Each checkbox's initial state is a bit
	 * of gStartupPrefs or gStayOn, and savePrefs reads the same keys back into the same bits.
	 */
	private void addPrefsGeneralItems(PreferenceScreen prefsScreen) {
		setPrefsDistanceList(prefsScreen);
		setPrefsElevationList(prefsScreen);
		// Course display and area lists are edition-dependent, so savePrefs finds only the lists
		// that were added here.
		if (Globals.edition == Globals.EDITION_PRO) {
			setPrefsCourseDisplayList(prefsScreen);
		}
		setPrefsCompassTypeList(prefsScreen);

		// The course display and area lists exist only in edition 35, the same edition in which
		// savePrefs writes course display, area and volume units.
		if (Globals.edition == Globals.EDITION_PRO) {
			setPrefsLocAreaUnitsList(prefsScreen);
		}
		setPrefsWindSpeedList(prefsScreen);
		setPrefsTemperatureList(prefsScreen);

		PreferenceCategory onStartupCat = new PreferenceCategory(this);
		onStartupCat.setTitle(R.string.pw59onstartupstring);
		prefsScreen.addPreference(onStartupCat);

		final CheckBoxPreference gpsCheckBoxPreference = new CheckBoxPreference(this, null);
		gpsCheckBoxPreference.setKey("usegpsonstartup");
		gpsCheckBoxPreference.setPersistent(false);
		gpsCheckBoxPreference.setTitle(R.string.pw57usegpsonstartupstring);
		gpsCheckBoxPreference.setSummary(R.string.pw57usegpsonstartuphelp);
		// Bit 4 of gStartupPrefs drives this box; for example gStartupPrefs of 0x14 checks both
		// this and the confirm-shutdown box.
		gpsCheckBoxPreference.setChecked((gStartupPrefs & 4) != 0);
		onStartupCat.addPreference(gpsCheckBoxPreference);


		PreferenceCategory gpsConnectedCategory = new PreferenceCategory(this);
		gpsConnectedCategory.setTitle(R.string.pw57withgpsconnectedstring);
		prefsScreen.addPreference(gpsConnectedCategory);

		CheckBoxPreference mCheckBoxPref = new CheckBoxPreference(this);
		mCheckBoxPref.setKey("run_in_background");
		mCheckBoxPref.setPersistent(false);
		mCheckBoxPref.setTitle(R.string.pw57runinbackgroundstring);
		mCheckBoxPref.setSummary(R.string.pw57keeppoweronhelp);
		// gStayOn bit 4 maps to run in background and bit 2 to keep backlight on; savePrefs sets
		// and clears the same bits.
		mCheckBoxPref.setChecked((gStayOn & 4) != 0);
		gpsConnectedCategory.addPreference(mCheckBoxPref);

		mCheckBoxPref = new CheckBoxPreference(this);
		mCheckBoxPref.setKey("keep_screen_on_preference");
		mCheckBoxPref.setPersistent(false);
		mCheckBoxPref.setTitle(R.string.pw57keepbacklightonstring);
		mCheckBoxPref.setSummary(R.string.pw57keepbacklightonhelp);
		mCheckBoxPref.setChecked((gStayOn & 2) != 0);
		gpsConnectedCategory.addPreference(mCheckBoxPref);

		setPrefsCompassSpeedBelow(gpsConnectedCategory);

		PreferenceCategory systemCategory = new PreferenceCategory(this);
		systemCategory.setTitle(R.string.pw41systemstring);
		prefsScreen.addPreference(systemCategory);

		final CheckBoxPreference confirmShutdownCheckBoxPreference = new CheckBoxPreference(this, null);
		confirmShutdownCheckBoxPreference.setKey("confirmshutdown");
		confirmShutdownCheckBoxPreference.setPersistent(false);
		confirmShutdownCheckBoxPreference.setTitle(R.string.confirmshutdownstring);
		confirmShutdownCheckBoxPreference.setSummary(R.string.confirmshutdownsummary);
		// Bit 0x10 of gStartupPrefs, separate from bit 4 used by the GPS box.
		confirmShutdownCheckBoxPreference.setChecked((gStartupPrefs & 0x10) != 0);
		systemCategory.addPreference(confirmShutdownCheckBoxPreference);

		// This box is edition-dependent and is backed by Globals rather than the native layer;
		// savePrefs checks the same edition before reading it.
		if (Globals.edition != Globals.EDITION_CRAWFISHER) {
			final CheckBoxPreference runImportsInBackgroundCheckBoxPreference = new CheckBoxPreference(this, null);
			runImportsInBackgroundCheckBoxPreference.setKey("useBackgroundThreadForImport");
			runImportsInBackgroundCheckBoxPreference.setPersistent(false);
			runImportsInBackgroundCheckBoxPreference.setTitle("Import/Export in Background");
			runImportsInBackgroundCheckBoxPreference.setSummary("");
			runImportsInBackgroundCheckBoxPreference.setChecked(Globals.useBackgroundThreadForImport);
			systemCategory.addPreference(runImportsInBackgroundCheckBoxPreference);
		}
	}

	/**
	 * Loads every setting from NativeLib into the fields, then builds the screen from them.
	 * Loading must come first because each builder clamps and displays the field values.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		// Assumes the application object is a PathAwayApp, which provides the shared NativeLib
		// instance.
		nativeLib = ((PathAwayApp) getApplicationContext()).getNativeLib();
		nativeLib.setActiveActivity(this);

		// Each g* unit value and its gLast* copy are set together, so savePrefs can detect any
		// change in these four units.
		gLastLocWindSpeedUnits = gLocWindSpeedUnits = nativeLib.getPrefsWindSpeedUnits();
		gLocDistanceUnits = nativeLib.getPrefsGeneralDistUnits();
		gLocElevationUnits = nativeLib.getPrefsGeneralEleUnits();
		gLastLocDistanceUnits = gLocDistanceUnits;
		gLastLocElevationUnits = gLocElevationUnits;
		gSpeedUnits = nativeLib.getSpeedUnitsLabel();
		gLocTemperatureUnits = nativeLib.getPrefsTemperatureUnits();
		gLastLocTemperatureUnits = gLocTemperatureUnits;
		gUseCompassBelowSpeedNPH = nativeLib.getPrefsUseCompassSpeedBelow();
		gCourseDisplay = nativeLib.getPrefsGeneralCourseDisplay();
		gLocAreaUnits = nativeLib.getPrefsGeneralLocAreaUnits();
		// Volume units and auto-rotate have no control on this screen and are passed back to
		// NativeLib as loaded.
		gLocVolumeUnits = nativeLib.getPrefsGeneralVolumeUnits();
		gCompassType = nativeLib.getPrefsGeneralCompassType();
		gStayOn = nativeLib.getPrefsGeneralStayOn();
		gAutoRotateScreen = nativeLib.getPrefsGeneralAutoRotateScreen();
		gStartupPrefs = nativeLib.getPrefsGeneralStartupPrefs();

		PreferenceManager manager = getPreferenceManager();
		PreferenceScreen prefsScreen = manager.createPreferenceScreen(this);
		prefsScreen.setKey("generalPrefsScreen");
		prefsScreen.setPersistent(false);
		prefsScreen.setTitle(R.string.pw41generalstring);

		// All preferences are added to prefsScreen, and savePrefs later looks them up by key.
		addPrefsGeneralItems(prefsScreen);

		return (prefsScreen);
	}

	/**
	 * Collects the checkbox states into the flag fields and writes all settings to NativeLib. It
	 * then sets the activity result for the caller.
	 */
	@Override
	public void savePrefs() {
		CheckBoxPreference cbPref = (CheckBoxPreference) getPreferenceScreen().findPreference("usegpsonstartup");
		// A null check is needed because findPreference returns null for keys that were never
		// added.
		if (cbPref != null) {
			if (cbPref.isChecked()) {
				gStartupPrefs |= 4;
			} else {
				// Clearing uses the complement mask, so other flag bits survive; for example 0x14
				// becomes 0x10.
				gStartupPrefs &= ~4;
			}
		}

		cbPref = (CheckBoxPreference) getPreferenceScreen().findPreference("confirmshutdown");
		if (cbPref != null) {
			if (cbPref.isChecked()) {
				gStartupPrefs |= 0x10;
			} else {
				gStartupPrefs &= ~0x10;
			}
		}

		if (Globals.edition != Globals.EDITION_CRAWFISHER) {
			cbPref = (CheckBoxPreference) getPreferenceScreen().findPreference("useBackgroundThreadForImport");
			if (cbPref != null) {
				// The import flag is saved through Util rather than NativeLib, and only when its
				// checkbox exists.
				Globals.useBackgroundThreadForImport = cbPref.isChecked();
				Util.saveUseBackgroundThreadForImport(this);
			}
		}

		cbPref = (CheckBoxPreference) getPreferenceScreen().findPreference("run_in_background");
		if (cbPref != null) {
			if (cbPref.isChecked()) {
				gStayOn |= 4;
			} else {
				// With gStayOn at 6, unchecking run in background gives 6 & ~4 = 2, keeping the
				// backlight bit.
				gStayOn &= ~4;
			}
		}

		// No null check here, since addPrefsGeneralItems adds this box for every edition.
		CheckBoxPreference checkBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("keep_screen_on_preference");

		if (checkBoxPreference.isChecked()) {
			gStayOn |= 2;
		} else {
			gStayOn &= ~2;
		}

		// List choices are already in the fields via the listeners, so only the checkbox flags
		// needed collecting above.
		nativeLib.setPrefsGeneral(gLocElevationUnits, gLocDistanceUnits, gStayOn, gAutoRotateScreen);
		nativeLib.setPrefsStartup(gStartupPrefs);
		nativeLib.setPrefsWindSpeedUnits(gLocWindSpeedUnits);
		nativeLib.setPrefsTemperatureUnits(gLocTemperatureUnits);
		nativeLib.setPrefsUseCompassSpeedBelow(gUseCompassBelowSpeedNPH);
		if (Globals.edition == Globals.EDITION_PRO) {
			// Course display, area and volume units are written only for the PRO edition, matching
			// where their lists are built.
			nativeLib.setPrefsGeneralPro(gCourseDisplay, gLocAreaUnits, gLocVolumeUnits);
		}

		nativeLib.setPrefsGeneralCompassType(gCompassType);

		Bundle bundle = new Bundle();
		// Only distance, elevation, wind speed and temperature units count here; for example
		// changing distance from 0 to 1 yields "UNITSCHANGED", while a compass type change alone
		// still yields "OK".
		if ((gLocDistanceUnits == gLastLocDistanceUnits) && (gLocElevationUnits == gLastLocElevationUnits) && (gLocWindSpeedUnits == gLastLocWindSpeedUnits) && (gLocTemperatureUnits == gLastLocTemperatureUnits)) {
			bundle.putString("result", "OK");
		} else {
			bundle.putString("result", "UNITSCHANGED");
		}

		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		// RESULT_OK is set in both cases, so callers must read the "result" extra to see whether
		// units changed.
		setResult(RESULT_OK, mIntent);
	}
}
