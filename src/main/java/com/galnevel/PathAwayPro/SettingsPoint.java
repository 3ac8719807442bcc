/*
 * Edits point settings held by the native library: a proximity radius, an auto-naming format,
 * prefix and starting number, and two view widths. createPreferenceHierarchy reads all values into
 * fields and then builds the widgets from them. Each widget's change listener updates its field
 * and its summary. savePrefs sends the fields back in one call and sets an OK result. The widgets
 * are non-persistent, so the fields hold the only copy of the edits until savePrefs runs.
 */
package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class SettingsPoint extends PWPreferenceActivity 
	 implements Preference.OnPreferenceChangeListener

{
  private static final String TAG = "SettingsPointSettings";

  // Speed and distance units
  String gLocDistUnits = "";
  String gSpeedUnits = "";

  // Point Naming
  NativeLib nativeLib;
  /**
   * Working copies of the native point settings: loaded in createPreferenceHierarchy, changed by
   * the listeners, written in savePrefs.
   */
  float gPtProximityRadius;
  int gAutoPtNamingFormat;
  String gAutoPtNamingPrefix;
  String gAutoPtNamingStartNum;
  
  //Point View width
  float gPtViewWidthIcons;
  float gPtViewWidthText;

	public SettingsPoint() {
		super();
	    setTitle(R.string.pointstring);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setPreferenceScreen(createPreferenceHierarchy());
		getPreferenceScreen().setOnPreferenceChangeListener(this);
	}

	private int setListSummaryChange(String key, Object newValue)
	{
		ListPreference listPref = (ListPreference)getPreferenceScreen().findPreference(key);
		// Entry values are "0" to "n-1", so the parsed value is the entry index.
		int index = Integer.parseInt(newValue.toString());
		listPref.setSummary(listPref.getEntries()[index]);
		return index;
	}
	
	/**
	 * The listeners pass doText false because the preference stores accepted text itself. The
	 * summary always uses Float.toString, so an entry of "5" shows as "5.0" followed by the units
	 * label.
	 */
	private void setEditTextDistValue(EditTextPreference editTextPref, float distValue, boolean doText)
	{
		String distStr=Float.toString(distValue);
		if (doText)
			editTextPref.setText((distStr));
		editTextPref.setSummary((distStr+" "+gLocDistUnits));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		return true;
	}


	ListPreference addPrefsAutoPtNamingFormatList()
	{
		String stringList[];
		ListPreference listPref = new ListPreference(this);
		// The pipe is escaped because split takes a regular expression; each piece becomes one
		// list entry.
		stringList = getResources().getString(R.string.pointsprefspointnamingstringlist).split("\\|");
		int listLen = stringList.length;
		listPref.setEntries(stringList);
		String[] valueStrings = new String[listLen];
		// Entry values are the indexes written as strings, so a selected value maps straight back
		// to its entry.
		for(int i=0; i<listLen; i++)
			valueStrings[i]=Integer.toString(i);
		listPref.setEntryValues(valueStrings);
		listPref.setDialogTitle(R.string.pointsprefsautopointlabel);
		listPref.setKey("gAutoPtNamingFormatList");
	    listPref.setPersistent(false);
	    listPref.setTitle(R.string.pointsprefsformatlabel);
		listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				String stringValue;
				stringValue = preference.getKey();
				// setListSummaryChange finds the list through the current preference screen, so
				// this works only once that screen is shown.
				gAutoPtNamingFormat = setListSummaryChange(stringValue, newValue);
				return true;
			}
		}
		);
		// gAutoPtNamingFormat must already be loaded and must be less than the entry count, or the
		// array lookup throws.
		listPref.setSummary(stringList[gAutoPtNamingFormat]);
		listPref.setValueIndex(gAutoPtNamingFormat);
		return listPref;
	}
	
	private void addPrefsPointItems(PreferenceScreen root)
	{
		PreferenceCategory myCat;
		ListPreference myList;
		EditTextPreference myEdPref;

		myCat=new PreferenceCategory(this);
		myCat.setTitle(R.string.pointstring);
		myCat.setKey("pointprefsCat");
		myCat.setPersistent(false);
		root.addPreference(myCat);
		// "Inside Proximity Radius"
		myEdPref = new EditTextPreference(this);
		myEdPref.setDialogTitle(getResources().getString(R.string.pointsprefsinproxlabel)+" ("+gLocDistUnits+")");
		myEdPref.setKey("gPtProximityRadius");
		myEdPref.setPersistent(false);
		myEdPref.setTitle(R.string.pointsprefsinproxlabel);
		// Fills both the text and the summary from the field, so the dialog opens with the current
		// value.
		setEditTextDistValue(myEdPref, gPtProximityRadius, true);
		myCat.addPreference(myEdPref);
		myEdPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				EditTextPreference myEdPref = (EditTextPreference)preference;
				String stringValue = newValue.toString();
				try {
					gPtProximityRadius = Float.parseFloat(stringValue);
				} catch(Exception e) {
					return false;
				}
				setEditTextDistValue(myEdPref, gPtProximityRadius, false);
				return true;
			}
		}
		);
		
		myCat=new PreferenceCategory(this);
		myCat.setTitle(R.string.pointsprefsautopointlabel);
		myCat.setKey("prefAutoPointNamingCat");
		myCat.setPersistent(false);
		root.addPreference(myCat);
			// "Point Labeling" List
			myList = addPrefsAutoPtNamingFormatList();
			myCat.addPreference(myList);
			// "Prefix" EditText 
			myEdPref = new EditTextPreference(this);
			myEdPref.setDialogTitle(R.string.pointsprefsprefixlabel);
			myEdPref.setKey("gAutoPtNamingPrefix");
			myEdPref.setPersistent(false);
			myEdPref.setSummary(gAutoPtNamingPrefix);
			myEdPref.setText(gAutoPtNamingPrefix);
			myEdPref.setTitle(R.string.pointsprefsprefixlabel);
			myCat.addPreference(myEdPref);
			myEdPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					EditTextPreference myEdPref = (EditTextPreference)preference;
					String stringValue = newValue.toString();
					// Prefix and starting number are kept as plain strings; whatever is entered is
					// stored without checks and sent to the native library on save.
					gAutoPtNamingPrefix = stringValue;
					myEdPref.setSummary(gAutoPtNamingPrefix);
					myEdPref.setText(gAutoPtNamingPrefix);
					return true;
				}
			}
			);

			// "Start with" number EditText 
			myEdPref = new EditTextPreference(this);
			myEdPref.setDialogTitle(R.string.pointsprefsstartnumlabel);
			myEdPref.setKey("gAutoPtNamingStartNum");
			myEdPref.setPersistent(false);
			myEdPref.setSummary(gAutoPtNamingStartNum);
			myEdPref.setText(gAutoPtNamingStartNum);
			myEdPref.setTitle(R.string.pointsprefsstartnumlabel);
			myCat.addPreference(myEdPref);
			myEdPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						EditTextPreference myEdPref = (EditTextPreference)preference;
						String stringValue = newValue.toString();
						gAutoPtNamingStartNum = stringValue;
						myEdPref.setSummary(gAutoPtNamingStartNum);
						myEdPref.setText(gAutoPtNamingStartNum);
						return true;
					}
				}
			);
		myCat=new PreferenceCategory(this);
		myCat.setTitle(R.string.pointsprefsptviewwdlabel);
		myCat.setKey("prefPointViewWidthCat");
		myCat.setPersistent(false);
		root.addPreference(myCat);

		// "Icons" float value in view units EditTextPreference 
		myEdPref = new EditTextPreference(this);
		// Dialog title shows the distance units label in parentheses, the same as for the
		// proximity radius.
		myEdPref.setDialogTitle(getResources().getString(R.string.pointsprefsiconslabel)+" ("+gLocDistUnits+")");
		myEdPref.setKey("gPtViewWidthIcons");
		myEdPref.setPersistent(false);
		myEdPref.setTitle(R.string.pointsprefsiconslabel);
		setEditTextDistValue(myEdPref, gPtViewWidthIcons, true);
		myCat.addPreference(myEdPref);
		myEdPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				EditTextPreference myEdPref = (EditTextPreference)preference;
				String stringValue = newValue.toString();
				try {
					gPtViewWidthIcons = Float.parseFloat(stringValue);
				} catch(Exception e) {
					return false;
				}
				setEditTextDistValue(myEdPref, gPtViewWidthIcons, false);
				return true;
			}
		}
		);

		// "Text" float value in view units EditTextPreference 
		myEdPref = new EditTextPreference(this);
		myEdPref.setDialogTitle(getResources().getString(R.string.pointsprefstextlabel)+" ("+gLocDistUnits+")");
		myEdPref.setKey("gPtViewWidthText");
		myEdPref.setPersistent(false);
		myEdPref.setTitle(R.string.pointsprefstextlabel);
		setEditTextDistValue(myEdPref, gPtViewWidthText, true);
		myCat.addPreference(myEdPref);
		myEdPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				EditTextPreference myEdPref = (EditTextPreference)preference;
				String stringValue = newValue.toString();
				try {
					// Same rule as the icon width: text that fails to parse as a float rejects the
					// edit.
					gPtViewWidthText = Float.parseFloat(stringValue);
				} catch(Exception e) {
					return false;
				}
				setEditTextDistValue(myEdPref, gPtViewWidthText, false);
				return true;
			}
		}
		);

	}
	
	private PreferenceScreen createPreferenceHierarchy() {
		// Point PREFS
		PreferenceScreen root;
		
		nativeLib = ((PathAwayApp)getApplicationContext()).getNativeLib();
		nativeLib.setActiveActivity(this);

		// Unit labels are read before the widgets are built, because summaries and dialog titles
		// include them.
		gLocDistUnits = nativeLib.getDistUnitsLabel();
		gSpeedUnits = nativeLib.getSpeedUnitsLabel();

		// Point prefs
		gPtProximityRadius = nativeLib.getPtProximityRadius();
		gAutoPtNamingFormat = nativeLib.getAutoPtNamingFormat();
		gAutoPtNamingPrefix = nativeLib.getAutoPtNamingPrefix();
		gAutoPtNamingStartNum = nativeLib.getAutoPtNamingStartNum();
		gPtViewWidthIcons = nativeLib.getPtViewWidthIcons();
		gPtViewWidthText = nativeLib.getPtViewWidthText();

		// Root
		root = getPreferenceManager().createPreferenceScreen(this);
		root.setKey("pointPrefsScreen");
		root.setPersistent(false);
		root.setTitle(R.string.pointstring);

		addPrefsPointItems(root);
		return root;
	}
	
	@Override
	public void savePrefs() {
		Intent intent;
		Bundle bundle;
		
		// Sends the field values, which hold the last accepted edits, in a single call.
		nativeLib.setPrefsPointPrefs(
				gPtProximityRadius,
				gAutoPtNamingFormat,
				gAutoPtNamingPrefix,
				gAutoPtNamingStartNum,
				gPtViewWidthIcons,
				gPtViewWidthText
		);
		
		// The caller receives RESULT_OK with a "result" extra of "OK".
		bundle = new Bundle();
		bundle.putString("result", "OK");
	
		intent = new Intent();
		intent.putExtras(bundle);
	
		setResult(RESULT_OK, intent);
	}
}
