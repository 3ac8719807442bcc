/*
 * Edits the route warning and route navigation settings held by nativeLib.
 * createPreferenceHierarchy copies unit labels and eight values from nativeLib into fields, then
 * builds a warnings category and a navigation category whose check boxes and number fields are
 * seeded from those fields. Each control's listener updates only its own field, storing check
 * boxes as 1 or 0 and numbers as parsed floats. savePrefs sends all eight fields back to nativeLib
 * in two calls and sets RESULT_OK, so edits reach nativeLib only through savePrefs.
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
import android.preference.PreferenceScreen;

public class SettingsRoute extends PWPreferenceActivity implements
		OnPreferenceChangeListener {

	private static final String TAG = "RouteSettings";

	NativeLib nativeLib;

	String gLocDistUnits = "";
	String gElevationUnits = "";
	String gSpeedUnits = "";

	/**
	 * Working copies of the native settings; the int fields are flags read as checked when nonzero
	 * and written back by the listeners as 1 or 0.
	 */
	int gOffTrackWarningState;
	float gOffTrackWarningThreshold;
	int gElevationWarningState;
	float gElevationWarningThreshold;
	int gFollowRoutesInSequenceState;
	int gRoutePtProximityState;
	float gRoutePtProximityRadius;
	int gFollowRoutesInSequenceManualState;

	public SettingsRoute() {
		super();

		setTitle(R.string.routestring);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setPreferenceScreen(createPreferenceHierarchy());
		getPreferenceScreen().setOnPreferenceChangeListener(this);
	}

	private int setListSummaryChange(String key, Object newValue) {

		ListPreference list = (ListPreference) getPreferenceScreen()
				.findPreference(key);
		int index = Integer.parseInt(newValue.toString());
		list.setSummary(list.getEntries()[index]);

		return index;
	}

	private void setEditTextDistValue(EditTextPreference editTextPref,
			float dist, boolean setTextValue) {
		String theValue = Float.toString(dist);
		if (setTextValue)
			editTextPref.setText(theValue);
		editTextPref.setSummary(theValue + " " + gLocDistUnits);
	}

	private void setEditTextSpeedValue(EditTextPreference editTextPref,
			float speed, boolean setTextValue) {
		String theValue = Float.toString(speed);
		if (setTextValue)
			editTextPref.setText(theValue);
		editTextPref.setSummary(theValue + " " + gSpeedUnits);
	}

	/**
	 * Formats the float with Float.toString and appends the elevation unit label for the summary;
	 * 50f gives "50.0", then a space and the label. Listeners pass setTextValue false because the
	 * preference stores the typed text itself once the listener returns true, so only the summary
	 * needs refreshing.
	 */
	private void setEditTextElevation(EditTextPreference editTextPref,
			float elevation, boolean setTextValue) {
		String theValue = Float.toString(elevation);
		if (setTextValue)
			editTextPref.setText(theValue);
		editTextPref.setSummary(theValue + " " + gElevationUnits);
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {

		String key = preference.getKey();

		return true;
	}

	private void addPrefsRouteNavigationItems(PreferenceScreen prefScr) {

		PreferenceCategory routeCategory = new PreferenceCategory(this);

		routeCategory.setTitle(R.string.routeprefsroutenavlabel);
		routeCategory.setKey("routeNavCat");
		routeCategory.setPersistent(false);

		prefScr.addPreference(routeCategory);

		// Built with a null attribute set, so every property comes from the setters that follow.
		CheckBoxPreference checkBoxRouteSequencePref = new CheckBoxPreference(
				this, null);
		checkBoxRouteSequencePref.setKey("gFollowRoutesInSequenceState");
		checkBoxRouteSequencePref.setPersistent(false);

		checkBoxRouteSequencePref
				.setTitle(R.string.routeprefsrouteinsequemcecheckbox);
		checkBoxRouteSequencePref
				.setSummary(R.string.pw59routeinsequencesummarystring);

		// Any nonzero native value shows as checked; after a toggle the listener stores 1 or 0,
		// not the original value.
		checkBoxRouteSequencePref.setChecked(gFollowRoutesInSequenceState != 0);
		routeCategory.addPreference(checkBoxRouteSequencePref);

		checkBoxRouteSequencePref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// A check box reports its new state as a Boolean, so this cast holds for
						// its own listener.
						Boolean theValue = (Boolean) newValue;
						gFollowRoutesInSequenceState = theValue ? 1 : 0;

						return true;
					}
				});

		CheckBoxPreference checkBoxProxTargetPref = new CheckBoxPreference(this, null);
		checkBoxProxTargetPref.setKey("gRoutePtProximityState");
		checkBoxProxTargetPref.setPersistent(false);

		checkBoxProxTargetPref.setTitle(R.string.routeprefsrouteproxtargetcheckbox);
		checkBoxProxTargetPref.setSummary(R.string.pw59routeproxtargetsummarystring);

		checkBoxProxTargetPref.setChecked(gRoutePtProximityState != 0);
		routeCategory.addPreference(checkBoxProxTargetPref);

		checkBoxProxTargetPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						Boolean theValue = (Boolean) newValue;
						gRoutePtProximityState = theValue ? 1 : 0;

						return true;
					}
				});

		// The proximity radius field is formatted by setEditTextElevation, so its dialog title and
		// summary carry gElevationUnits.
		EditTextPreference editTextElevationPref = new EditTextPreference(this);
		editTextElevationPref.setDialogTitle(getResources().getString(
				R.string.routeprefsrouteproxtargetcheckbox) + " (" + gElevationUnits + ")");
		editTextElevationPref.setKey("gRoutePtProximityRadius");
		editTextElevationPref.setPersistent(false);
		editTextElevationPref.setTitle(R.string.routeprefsrouteproxtargetcheckbox);

		// Passing true here also seeds the dialog's edit box with the native value, so a radius of
		// 25f opens as "25.0".
		setEditTextElevation(editTextElevationPref, gRoutePtProximityRadius, true);
		routeCategory.addPreference(editTextElevationPref);

		editTextElevationPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						EditTextPreference editTextPref = (EditTextPreference) preference;
						String theValue = newValue.toString();
						// If the text does not parse as a float, the change is refused, so the
						// field and summary keep the previous number. That previous number is what
						// savePrefs writes.
						try {
							gRoutePtProximityRadius = Float.parseFloat(theValue);
						} catch (Exception e) {
							return false;
						}

						setEditTextElevation(editTextPref, gRoutePtProximityRadius, false);

						return true;
					}
				});

		// Stored as 1 or 0 in gFollowRoutesInSequenceManualState and sent with the other
		// navigation values in savePrefs.
		CheckBoxPreference routeManualAdvancePref = new CheckBoxPreference(this, null);
		routeManualAdvancePref.setKey("gFollowRoutesInSequenceManualState");
		routeManualAdvancePref.setPersistent(false);

		routeManualAdvancePref.setTitle(R.string.routeprefsroutemanualadvancecheckbox);
		routeManualAdvancePref.setSummary(R.string.pw59routemanualadvancesummarystring);

		routeManualAdvancePref.setChecked(gFollowRoutesInSequenceManualState != 0);
		routeCategory.addPreference(routeManualAdvancePref);

		routeManualAdvancePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						Boolean theValue = (Boolean) newValue;
						gFollowRoutesInSequenceManualState = theValue ? 1 : 0;

						return true;
					}
				});

	}

	/**
	 * Builds the warnings category: an off-track check box and distance field, then an elevation
	 * check box and threshold field, each number formatted with the elevation label.
	 */
	private void addPrefsRouteItems(PreferenceScreen prefScr) {

		PreferenceCategory routeCategory = new PreferenceCategory(this);

		routeCategory.setTitle(R.string.routewarningstring);
		routeCategory.setKey("routeWarningsCat");
		routeCategory.setPersistent(false);

		prefScr.addPreference(routeCategory);

		CheckBoxPreference checkBoxOffTrackPref = new CheckBoxPreference(this,
				null);
		checkBoxOffTrackPref.setKey("gOffTrackWarningState");
		checkBoxOffTrackPref.setPersistent(false);

		checkBoxOffTrackPref.setTitle(R.string.routeprefsontrackcheckbox);
		checkBoxOffTrackPref
				.setSummary(R.string.pw59offtrackalarmsummarystring);

		checkBoxOffTrackPref.setChecked(gOffTrackWarningState != 0);
		routeCategory.addPreference(checkBoxOffTrackPref);

		checkBoxOffTrackPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						Boolean theValue = (Boolean) newValue;
						gOffTrackWarningState = theValue ? 1 : 0;

						return true;
					}
				});

		EditTextPreference editTextOffTrackPref = new EditTextPreference(this);
		editTextOffTrackPref.setDialogTitle(getResources().getString(
				R.string.routeprefsontrackwdlabel)
				+ " (" + gElevationUnits + ")");
		editTextOffTrackPref.setKey("gOffTrackWarningThreshold");
		editTextOffTrackPref.setPersistent(false);
		editTextOffTrackPref.setTitle(R.string.routeprefsontrackwdlabel);

		setEditTextElevation(editTextOffTrackPref, gOffTrackWarningThreshold,
				true);
		routeCategory.addPreference(editTextOffTrackPref);

		editTextOffTrackPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						EditTextPreference editTextPref = (EditTextPreference) preference;
						String theValue = newValue.toString();
						// Float.parseFloat trims surrounding spaces and accepts forms such as
						// "1e2" (100.0) or "Infinity"; an empty or non-numeric entry throws, the
						// change is refused with false and the previous threshold stays.
						try {
							gOffTrackWarningThreshold = Float
									.parseFloat(theValue);
						} catch (Exception e) {
							return false;
						}

						setEditTextElevation(editTextPref,
								gOffTrackWarningThreshold, false);

						return true;
					}
				});

		CheckBoxPreference checkBoxElevationPref = new CheckBoxPreference(this, null);
		checkBoxElevationPref.setKey("gElevationWarningState");
		checkBoxElevationPref.setPersistent(false);

		checkBoxElevationPref.setTitle(R.string.routeprefselevationcheckbox);
		checkBoxElevationPref
				.setSummary(R.string.pw59offtrackelevationalarmsummarystring);

		checkBoxElevationPref.setChecked(gElevationWarningState != 0);
		routeCategory.addPreference(checkBoxElevationPref);

		checkBoxElevationPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						Boolean theValue = (Boolean) newValue;
						gElevationWarningState = theValue ? 1 : 0;

						return true;
					}
				});

		// Shares its local name with the navigation radius field but is a separate object in the
		// warnings category.
		EditTextPreference editTextElevationPref = new EditTextPreference(this);
		editTextElevationPref.setDialogTitle(getResources().getString(
				R.string.routeprefshtthreslabel)
				+ " (" + gElevationUnits + ")");
		editTextElevationPref.setKey("ElevationWarningTextField");
		editTextElevationPref.setPersistent(false);
		editTextElevationPref.setTitle(R.string.routeprefshtthreslabel);

		setEditTextElevation(editTextElevationPref, gElevationWarningThreshold, true);
		routeCategory.addPreference(editTextElevationPref);

		editTextElevationPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						EditTextPreference editTextPref = (EditTextPreference) preference;
						String theValue = newValue.toString();
						// A refused entry leaves gElevationWarningThreshold unchanged, so
						// savePrefs sends the last accepted number together with
						// gElevationWarningState.
						try {
							gElevationWarningThreshold = Float
									.parseFloat(theValue);
						} catch (Exception e) {
							return false;
						}

						setEditTextElevation(editTextPref,
								gElevationWarningThreshold, false);

						return true;
					}
				});

	}

	/**
	 * The fields and unit labels must be loaded before the add methods run, because those methods
	 * seed the controls and dialog titles from them.
	 */
	private PreferenceScreen createPreferenceHierarchy() {

		nativeLib = ((PathAwayApp) getApplicationContext()).getNativeLib();
		nativeLib.setActiveActivity(this);

		gLocDistUnits = nativeLib.getDistUnitsLabel();
		gSpeedUnits = nativeLib.getSpeedUnitsLabel();
		gElevationUnits = nativeLib.getElevationUnitsFullStr();

		gOffTrackWarningState = nativeLib.getOffTrackWarningState();
		gOffTrackWarningThreshold = nativeLib.getOffTrackWarningThreshold();
		gElevationWarningState = nativeLib.getElevationWarningState();
		gElevationWarningThreshold = nativeLib.getElevationWarningThreshold();

		gFollowRoutesInSequenceState = nativeLib.getFollowRoutesInSequenceState();
		gRoutePtProximityState = nativeLib.getRoutePtProximityState();
		gRoutePtProximityRadius = nativeLib.getRoutePtProximityRadius();
		gFollowRoutesInSequenceManualState = nativeLib.getFollowRoutesInSequenceManualState();

		PreferenceScreen rootScr = getPreferenceManager().createPreferenceScreen(this);
		rootScr.setKey("routePrefsScreen");
		rootScr.setPersistent(false);
		rootScr.setTitle(R.string.routestring);

		// Warnings are added first, so their category appears above navigation on the screen.
		addPrefsRouteItems(rootScr);
		addPrefsRouteNavigationItems(rootScr);

		return rootScr;
	}

	/**
	 * Sends the navigation values first (three flags and the radius), then the warnings (two flag
	 * and threshold pairs), and returns RESULT_OK with a "result" extra of "OK".
	 */
	public void savePrefs() {

		Bundle bundle = new Bundle();

		nativeLib.setPrefsRouteNavigationType(gFollowRoutesInSequenceState, gRoutePtProximityState,
				gRoutePtProximityRadius, gFollowRoutesInSequenceManualState);

		nativeLib.setPrefsRouteWarnings(gOffTrackWarningState, gOffTrackWarningThreshold,
				gElevationWarningState, gElevationWarningThreshold);

		bundle.putString("result", "OK");
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
	}
}
