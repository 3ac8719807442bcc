/*
 * Builds a settings screen of checkboxes whose items, titles and flag words come from the native
 * library, and writes the checked states back to it. The flag array gMapDisplayList is the shared
 * state between the methods. createPreferenceHierarchy fills it and keys each checkbox
 * "mapDisplay_<index>". Click listeners use those indexes to update radio groups and to enable or
 * disable nested items. savePrefs copies the checkbox states into the CHECKED bits and then pushes
 * every flag back. The low four bits of each flag word give the item's nesting level, and a nested
 * item is enabled only while its parent is checked.
 */
package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

public class SettingsMapDisplay extends PWPreferenceActivity 
	 implements Preference.OnPreferenceChangeListener
{
	private static final String TAG = "Settings";
	
  // Map Display prefs
  	NativeLib nativeLib;
  	static int DASHDETAILS_SHOWSPEEDBASEDON=1;
  	static int STARTUPGPS_NEWTRIP=8, STARTUP_NEWTRIP=2, STARTUP_CONNECT=4;

  	/**
  	 * Entry count reported by initPrefsMapDisplay; it sizes gMapDisplayList and bounds the loops
  	 * in savePrefs.
  	 */
  	int gMapDisplayCount=0;
  	/**
  	 * One flag word per checkbox, indexed like the "mapDisplay_<index>" keys; for example, 0x1021
  	 * is a checked radio item at level 1.
  	 */
  	int[] gMapDisplayList;
  
  	static int TRACKRECORD_OFF=0;
  	static int TRACKRECORD_ON = 1;
  	private static int LIST_NONE=0;
  	private static int LIST_TIME=1;
  	private static int LIST_DIST=2;
  	static int TRACKRECORD_BYTIME=4;
  	static int TRACKRECORD_BYDIST=8;
  	static int TRACKRECORD_3DONLY=16;
  	static int TRACKTIMER_MANUALSTART=64;

    // Checkbox list item flags
   static int PWSLFLAG_LEVELMASK = 0x000F; // indent level of the item
   static int PWSLFLAG_RADIOSTART = 0x0010; // first item of a radio group
   static int PWSLFLAG_RADIO = 0x0020;
   static int PWSLFLAG_RADIOSTOP = 0x0040; // last item of a radio group
   /**
    * Any of these bits puts an item in a radio group; checkBoxListSetRadio walks back to
    * RADIOSTART and forward to RADIOSTOP.
    */
   static int PWSLFLAG_RADIOMASK = PWSLFLAG_RADIOSTART | PWSLFLAG_RADIO | PWSLFLAG_RADIOSTOP;
   static int PWSLFLAG_STRisPTR = 0x0080;
   static int PWSLFLAG_DOTDOTDOT = 0x0100;
   static int PWSLFLAG_POPUP = 0x0200;
   static int PWSLFLAG_EXITCLICK = 0x0400;
   static int PWSLFLAG_CHECKED = 0x1000; // checkbox selection
   static int PWSLFLAG_MULTISTATE = 0x2000;
   static int PWSLFLAG_NOEXIT = 0x4000;
   static int PWSLFLAG_ISTOGGLE = PWSLFLAG_RADIOMASK | PWSLFLAG_CHECKED;

	
	public SettingsMapDisplay() {
		super();
		setTitle(R.string.pw41mapdisplaystring);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		setPreferenceScreen(createPreferenceHierarchy());
		getPreferenceScreen().setOnPreferenceChangeListener(this);
	}
	
	/**
	 * Saves first, so the rebuilt screen, which rereads every flag from the native library, shows
	 * the current checkbox states.
	 */
	private void saveAndReloadPrefs()
	{
		savePrefs();
		
		this.setPreferenceScreen(null);
		setPreferenceScreen(createPreferenceHierarchy());
	}
	
	private int setListSummaryChange(String key, Object newValue)
	{
		ListPreference listPref = (ListPreference)getPreferenceScreen().findPreference(key);
		// The new value must be a decimal index into the list's entries: a non-number throws
		// NumberFormatException, and an out-of-range index throws ArrayIndexOutOfBoundsException.
		int index = Integer.parseInt(newValue.toString());
		listPref.setSummary(listPref.getEntries()[index]);
		return index;
	}
	

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// Accepts every change; the checkbox items handle their own clicks through click
		// listeners.
		return true;
	}
	
	// Enables or disables the items from startItem on that sit at refLevel or deeper;
	// deeper items are enabled only if their parent item is checked.
	// Returns the index of the first item above refLevel.
	int checkBoxListEnableChildren(PreferenceScreen ps, int startItem, int checkBoxPrefsListIDList[], String prefListBaseName,
			int refLevel, boolean enable)
{
CheckBoxPreference prefRef;
// Starts as enable, so items deeper than refLevel that come before any item at refLevel inherit
// the caller's state.
boolean parentChecked = enable;
int level;

		// Example with levels 0,1,1,0, item 0 unchecked, called with start 0, level 0, enable
		// true: item 0 is enabled and sets parentChecked false; item 1 recurses at level 1 with
		// enable false; items 1 and 2 are disabled; item 3 ends the recursion, which returns 3;
		// item 3 is enabled; and 4 is returned.
		while (startItem < checkBoxPrefsListIDList.length) {
			prefRef = (CheckBoxPreference)ps.findPreference(prefListBaseName+"_"+Integer.toString(startItem));
			if (prefRef != null) {
				level = checkBoxPrefsListIDList[startItem] & PWSLFLAG_LEVELMASK;
				if (level < refLevel) // done with this level
					return startItem;
				if (level > refLevel) { // children of the previous item
					// The recursion returns the first index back at a shallower level, so the loop
					// resumes there without incrementing.
					startItem = checkBoxListEnableChildren(ps, startItem, checkBoxPrefsListIDList, prefListBaseName,
							level, enable && parentChecked);
					continue;
				}
				prefRef.setEnabled(enable);
				parentChecked = enable && prefRef.isChecked();
				startItem++;
			}
		}
		return (startItem);
}

void checkBoxListSetRadio (int selectedCBPItem, int[] checkBoxPrefsListIDList, String prefListBaseName)
{
	int index, tmpSelectedCBPItem;
	
	tmpSelectedCBPItem=selectedCBPItem;
	// Only radio items search backward; for any other item the scan starts at the item itself.
	if ((checkBoxPrefsListIDList[selectedCBPItem] & PWSLFLAG_RADIOMASK)!=0) {
		// find the start of the radio group
		while ((tmpSelectedCBPItem>=0) &&
				((checkBoxPrefsListIDList[tmpSelectedCBPItem] & PWSLFLAG_RADIOSTART)==0))
			tmpSelectedCBPItem--;
		// If no RADIOSTART comes before this item, the group is taken to start at the selected
		// item.
		if (tmpSelectedCBPItem < 0)
			tmpSelectedCBPItem = selectedCBPItem;
	}
	if (tmpSelectedCBPItem < 0)
		return;
	// Checks only the selected index and unchecks the others up to the first RADIOSTOP, updating
	// both the flag array and the widgets.
	for (index=tmpSelectedCBPItem; index<checkBoxPrefsListIDList.length; index++) {
		CheckBoxPreference checkboxPref = (CheckBoxPreference)getPreferenceScreen().findPreference(prefListBaseName+"_"+Integer.toString(index));
		if (checkboxPref!=null) {
			if (index==selectedCBPItem) {
				checkBoxPrefsListIDList[index] |= PWSLFLAG_CHECKED;
				if (checkboxPref.isChecked()==false)
					checkboxPref.setChecked(true);
			}
			else {
				checkBoxPrefsListIDList[index] &= ~PWSLFLAG_CHECKED;
				if (checkboxPref.isChecked()==true)
					checkboxPref.setChecked(false);
			}
		}
		// Setting index to the array length ends the loop after the group's last item.
		if ((checkBoxPrefsListIDList[index] & PWSLFLAG_RADIOSTOP) != 0)
			index = checkBoxPrefsListIDList.length;
	}
}

private PreferenceScreen createPreferenceHierarchy() {
		// MAP DISPLAY PREFS
		PreferenceScreen root;
		CheckBoxPreference myCBP;

		// Registers this activity with the native library before any entries are read.
		nativeLib = ((PathAwayApp)getApplicationContext()).getNativeLib();
		nativeLib.setActiveActivity(this);
		
		// Root
		root = getPreferenceManager().createPreferenceScreen(this);
		root.setKey("mapDisplayPrefsScreen");
    root.setPersistent(false);
		root.setTitle(R.string.pw41mapdisplaystring);

		// Load in the map display entries
		gMapDisplayCount = nativeLib.initPrefsMapDisplay();
		gMapDisplayList = new int[gMapDisplayCount];
		for (int i=0;i<gMapDisplayCount;i++)
			gMapDisplayList[i] = nativeLib.getPrefsMapDisplayFlags(i);
		for (int i=0;i<gMapDisplayCount; i++) { // the map display data array
	        int prefStringResID = nativeLib.getPrefsMapDisplayStringID(i);
	        int flags = gMapDisplayList[i];
			myCBP=new CheckBoxPreference(this);
			myCBP.setKey("mapDisplay_"+Integer.toString(i));
			myCBP.setPersistent(false);
			myCBP.setTitle(StringTable.lookupStringResID(prefStringResID));
			// Levels 2 and 1 get indented layouts; level 0 and any higher level use the plain
			// title layout.
			if ((flags & PWSLFLAG_LEVELMASK)==2)
				myCBP.setLayoutResource(R.layout.wrappingprefstitleindent2);
			else
				if ((flags & PWSLFLAG_LEVELMASK)==1)
					myCBP.setLayoutResource(R.layout.wrappingprefstitleindent);
				else
					myCBP.setLayoutResource(R.layout.wrappingprefstitle);
			myCBP.setChecked((flags & PWSLFLAG_CHECKED)!=0);
			myCBP.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					boolean renderWhileStay=false;
					int position;
					String key;
					CheckBoxPreference checkboxPref = (CheckBoxPreference)preference;
					key = preference.getKey();
					// The index is taken from the text after the underscore in the key;
					// "mapDisplay_12" gives 12.
					position = Integer.parseInt(key.substring(key.indexOf("_") + 1));
					// For a radio item, the group is reduced to this one selection, and enabled
					// states are recomputed for the whole list, because the unchecked siblings may
					// have children.
					if ((gMapDisplayList[position] & PWSLFLAG_RADIOMASK) != 0) {
						checkBoxListSetRadio(position, gMapDisplayList, "mapDisplay");
						checkBoxListEnableChildren(getPreferenceScreen(), 0, gMapDisplayList, "mapDisplay", 0, true);
						renderWhileStay=true;
					}
					// The items nested directly under the clicked one then follow its checked
					// state; the scan stops at the first item at or above the clicked item's
					// level.
					checkBoxListEnableChildren(getPreferenceScreen(), position+1, gMapDisplayList, "mapDisplay",
							(gMapDisplayList[position] & PWSLFLAG_LEVELMASK)+1, checkboxPref.isChecked());

					// Returns true only for radio items, which tells the preference framework the
					// click was handled.
					return renderWhileStay;
				}
							}
			);
			
			root.addPreference(myCBP);
		}
	    // Sets the initial enabled states, so children of unchecked items start disabled.
	    checkBoxListEnableChildren(root, 0, gMapDisplayList, "mapDisplay", 0, true);
		return root;
	}
	


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		if(intent != null)
		{
			Bundle extras = intent.getExtras();
			switch(requestCode) {
			// Request code 8 with a "UNITSCHANGED" result triggers a save and rebuild; every other
			// code or result is ignored.
			case 8:
				if(resultCode == RESULT_OK) {
					if(extras.getString("result").equals("UNITSCHANGED")) {
						saveAndReloadPrefs();
					}
				}
				break;
			}
		}
	}

	@Override
	public void savePrefs() {
		int index;

		// Map Display
		for (index=0; index < gMapDisplayCount; index++)
			if (((CheckBoxPreference)getPreferenceScreen().findPreference("mapDisplay_"+Integer.toString(index))).isChecked())
				gMapDisplayList[index] |= PWSLFLAG_CHECKED; // Set CHECKED bit
			else
				gMapDisplayList[index] &= ~PWSLFLAG_CHECKED; // Clear the CHECKED bit
		for (index=0; index < gMapDisplayCount; index++)
			nativeLib.setPrefsMapDisplayFlag(index, gMapDisplayList[index]);
		// Called once, after every flag has been set one by one.
		nativeLib.setPrefsMapDisplay();
	}
}
