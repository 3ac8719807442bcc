package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class SettingsAlarms extends PWPreferenceActivity implements Preference.OnPreferenceChangeListener 
{
	private static final String TAG = "AlarmSettings";

	NativeLib nativeLib;
	
	// We implement our own lists as an alternative to using the radio buttons defined for "Checkbox"
	// List data is a flag for each item, with bits for indentation level, checkbox state, and other items
	int gAlarmsDisplayCount = 0;
	int[] gAlarmsDisplayList;
	/**
	 * Each entry in gAlarmsDisplayList packs the indent level into the low four bits (0–15) and
	 * the flags below into higher bits. For example, a checked radio item at level 1 is 4096 | 32
	 * | 1 = 4129.
	 */
	static int PWSLFLAG_LEVELMASK = 15;
	static int PWSLFLAG_POPUP = 1<<9;
	static int PWSLFLAG_DOTDOTDOT = 1<<8;
	static int PWSLFLAG_STRisPTR = 1<<7;
	static int PWSLFLAG_RADIO = 1<<5;
	static int PWSLFLAG_RADIOSTART = 1<<4;
	static int PWSLFLAG_RADIOSTOP = 1<<6;
	static int PWSLFLAG_RADIOMASK =  PWSLFLAG_RADIOSTART | PWSLFLAG_RADIO | PWSLFLAG_RADIOSTOP;
	static int PWSLFLAG_EXITCLICK = 1<<10;
	static int PWSLFLAG_CHECKED = 1<<12;
	/**
	 * An item counts as a toggle if it is checked or carries any of the three radio bits.
	 */
	static int PWSLFLAG_ISTOGGLE = PWSLFLAG_CHECKED | PWSLFLAG_RADIOMASK;
	static int PWSLFLAG_MULTISTATE = 1<<13;
	static int PWSLFLAG_NOEXIT = 1<<14;

	static int DASHDETAILS_SHOWSPEEDBASEDON = 1;
	
	private static int LIST_NONE = 0, LIST_TIME = 1, LIST_DIST = 2;
	
	
	public SettingsAlarms() {
		super();
		setTitle(R.string.pw41alarmsstring);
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
    * The checkbox states are written to the native settings before the rebuild, so the rebuilt
    * screen reads them back. The rebuild also replaces the count and the flag array.
    */
   private void saveAndReloadPrefs() 
    {
        savePrefs();
        setPreferenceScreen(null);
		setPreferenceScreen(createPreferenceHierarchy());  	
   }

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
	    	return(true);
	  }

	  
	  /**
	   * The flat list holds a tree in listed order, with each item's depth in its level bits. From
	   * start, this sets the enable state for items at exactly this level and recurses into deeper
	   * runs. It returns the index of the first item shallower than level, or the list length. An
	   * item is enabled only if parentCanEnable is true, and its deeper items also need it to be
	   * checked. For example, with levels 0,1,1,0 and item 0 unchecked, items 0 and 3 are enabled
	   * and items 1 and 2 are disabled.
	   */
	  int checkBoxListEnableChildren(PreferenceScreen prefScreen, int start, int[] prefList, String string_id, int level, boolean parentCanEnable)
	  // For nested items we have a tree with the list being in order listed, so we need to recursively process the list
	  {
		  // Until a checkbox at this level has been seen, deeper items follow the parent's state
		  // alone.
		  boolean canEnableChildren = parentCanEnable;
		  int i = start;
		  while (i < prefList.length)
		  {
			  CheckBoxPreference pref = (CheckBoxPreference)prefScreen.findPreference(string_id + "_" + Integer.toString(i));
			  if (pref != null)
			  {
				  int childLevel = prefList[i] & PWSLFLAG_LEVELMASK;

				  if (childLevel < level)
				  {
					  // child is not at this level so we have reached the end of the branch
					  return(i);
				  }
				  
				  if (childLevel > level)
				  {
					  // A deeper run belongs to the last checkbox seen at this level. The returned
					  // index resumes the scan just past that run.
					  i = checkBoxListEnableChildren(prefScreen, i, prefList, string_id, childLevel, parentCanEnable && canEnableChildren);
					  continue;
				  }
				  
				  // we have a checkbox at this level (so everything in the branch is a child)
				  pref.setEnabled(parentCanEnable);
				  canEnableChildren = parentCanEnable && pref.isChecked();
				  i++;
			  }
		  }
		  return(i);
	  }

	  /**
	   * Makes clickIndex the only checked item in its radio group, updating both the flag array
	   * and the checkboxes. The group runs from the nearest RADIOSTART at or before the click
	   * through the next RADIOSTOP, inclusive. If no RADIOSTART is found, or the clicked item has
	   * no radio bits, the group starts at the clicked item.
	   */
	  void checkBoxListSetRadio(int clickIndex, int[] prefList, String string_id)
	  {
		  int level = prefList[clickIndex] & PWSLFLAG_LEVELMASK;
		  
		  // back up to find start of radio list
		  int listStart = clickIndex;
		  if ((prefList[clickIndex] & PWSLFLAG_RADIOMASK) != 0)
		  {
			  while (listStart >= 0)
			  {
				  if ((prefList[listStart] & PWSLFLAG_RADIOSTART) != 0)
				  {
					  break;
				  }
				  listStart--;
			  }
			  if (listStart == -1)
			  {
				  // no radio start found, begin at the clicked item
				  listStart = clickIndex;
			  }
		  }
		  if (listStart == -1)
		  {
			  return;
		  }
		  int i = listStart;
		  
		  // we are now at the start of a radio list, turn items off until we see next RADIOSTOP
		  while (i < prefList.length)
		  {
			  CheckBoxPreference pref = (CheckBoxPreference)getPreferenceScreen().findPreference(string_id + "_" + Integer.toString(i));
			  if (pref != null)
			  {
				  if (i == clickIndex)
				  {
					  // turn this item on
					  prefList[i] |= PWSLFLAG_CHECKED;
					  if (!pref.isChecked())
					  {
						  pref.setChecked(true);
					  }
				  }

				  else
				  {
					  // turn off this item
					  prefList[i] &= ~PWSLFLAG_CHECKED;
					  if (pref.isChecked())
					  {
						  pref.setChecked(false);
					  }
				  }
			  }
			  
			  // if at the end of radio list then we are done
			  if ((prefList[i] & PWSLFLAG_RADIOSTOP) != 0)
			  {
				  break;
			  }
			  i++;
		  }
	  }
	  
	
    private PreferenceScreen createPreferenceHierarchy() 
    {
		nativeLib = ((PathAwayApp) getApplicationContext()).getNativeLib();
		nativeLib.setActiveActivity(this);

    	// create the overall preference screen
        PreferenceScreen mainscreen = getPreferenceManager().createPreferenceScreen(this);
		mainscreen.setKey("alarmsPrefsScreen");
		mainscreen.setPersistent(false);
		mainscreen.setTitle(R.string.pw41alarmsstring);
        
    	// get option values available at the moment
    	int flag = nativeLib.getPrefsAlarmsDisplayFlag(-1);
    	// The item count is fetched here, before the per-item flags are read in the loop below.
    	int listCount = nativeLib.initPrefsAlarmsDisplay();
    	gAlarmsDisplayCount = listCount;
    	gAlarmsDisplayList = new int[listCount];

    	// all alarms top level pref
        CheckBoxPreference pref = new CheckBoxPreference(this);
        pref.setKey("AllAlarms");
        pref.setPersistent(false);
        pref.setTitle(R.string.pw4alarmprefsallalarmscheckbox);
        pref.setSummary(R.string.pw59enableallalarmsstring);
        pref.setChecked((flag != 0)?true:false);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
        {
        	// Re-evaluates the whole list from the top, using the new all-alarms state as the root
        	// enable.
        	public boolean onPreferenceClick(Preference preference) 
        	{
        		CheckBoxPreference pref = (CheckBoxPreference)preference;
    			PreferenceScreen prefScreen = getPreferenceScreen();
        		checkBoxListEnableChildren(prefScreen, 0, gAlarmsDisplayList, "alarmsDisplay", 0, pref.isChecked());
        		
        		return false;
        	}
        });
        mainscreen.addPreference(pref);

        // edit alarms menu
        if (Globals.edition >= Globals.EDITION_PRO)
        {
            PreferenceScreen menuscreen = getPreferenceManager().createPreferenceScreen(this);
           	menuscreen.setKey("editAlarmsPrefsScreenPrimary");
        	menuscreen.setPersistent(false);
        	menuscreen.setTitle(getResources().getString(R.string.pw59editalarmsstring) + "...");
            menuscreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
            {
            	public boolean onPreferenceClick(Preference preference) 
            	{ 
            		savePrefs();
            		Intent intent = new Intent(getBaseContext(), EditAlarmsDialog.class);
            		intent.putExtra("index", -1);
            		startActivityForResult(intent, 10);

            		return true; 
            	}
            });
        	mainscreen.addPreference(menuscreen);
        }

        // Generate alarm display items
        CheckBoxPreference alarmPrefs = null;
        // Form alarms settings
        PreferenceCategory formCategory = new PreferenceCategory(this);
        formCategory.setTitle(R.string.pw4alarmprefsform);
        mainscreen.addPreference(formCategory);
        for (int i = 0; i < gAlarmsDisplayCount; i++)
        {
        	gAlarmsDisplayList[i] = nativeLib.getPrefsAlarmsDisplayFlag(i);
        	int stringid = nativeLib.getPrefsAlarmsDisplayStringID(i);
        	int flag2 = gAlarmsDisplayList[i];
        	alarmPrefs = new CheckBoxPreference(this);
        	// The key suffix is the list index. The click handler parses it back after the first
        	// underscore, so the prefix must not contain one.
        	alarmPrefs.setKey("alarmsDisplay" + "_" + Integer.toString(i));
        	alarmPrefs.setPersistent(false);
        	alarmPrefs.setTitle(StringTable.lookupStringResID(stringid));
        	// Level 0, and any level above 2, gets the unindented layout.
        	int level = flag2 & PWSLFLAG_LEVELMASK;
        	if (level == 2)
        	{
        		alarmPrefs.setLayoutResource(R.layout.wrappingprefstitleindent2);
        	}
        	else if (level == 1)
        	{
        		alarmPrefs.setLayoutResource(R.layout.wrappingprefstitleindent);
        	}
        	else
        	{
        		alarmPrefs.setLayoutResource(R.layout.wrappingprefstitle);
        	}
        	alarmPrefs.setChecked((flag2 & PWSLFLAG_CHECKED) != 0);

        	alarmPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
        	{
        		// The checkbox has already toggled when this runs, so isChecked is the new state.
        		// A radio click then forces the clicked item on, so clicking a checked radio item
        		// leaves it checked.
        		public boolean onPreferenceClick(Preference preference) 
        		{ 
        			boolean exitAndSave = false;
        			CheckBoxPreference pref = (CheckBoxPreference)preference;
        			String key = pref.getKey();
        			int index = Integer.parseInt(key.substring(key.indexOf("_") + 1));

        			// set the list checked states if a radio item
        			if ((gAlarmsDisplayList[index] & PWSLFLAG_RADIOMASK) != 0)
        			{
        				checkBoxListSetRadio(index, gAlarmsDisplayList, "alarmsDisplay");
        				exitAndSave = true;
        			}
        			
        			// set enables for the children of this item
        			PreferenceScreen prefScreen = getPreferenceScreen();
        			// Only the clicked item's descendants are updated. The scan starts just after
        			// it, one level deeper, and stops at the first item that is not deeper than
        			// it.
        			checkBoxListEnableChildren(prefScreen, index + 1, gAlarmsDisplayList, "alarmsDisplay", (gAlarmsDisplayList[index] & PWSLFLAG_LEVELMASK) + 1, pref.isChecked());
        			// A radio click also unchecks siblings, so the whole list is re-evaluated from the top.
        			if (exitAndSave)
        			{
        				CheckBoxPreference allPref = (CheckBoxPreference)prefScreen.findPreference("AllAlarms");
        				checkBoxListEnableChildren(prefScreen, 0, gAlarmsDisplayList, "alarmsDisplay", 0, allPref.isChecked());
        			}
        			
        			return(exitAndSave);
        		}
        	});
        	mainscreen.addPreference(alarmPrefs);
        }
        
        // set up list enables
    	checkBoxListEnableChildren(mainscreen, 0, gAlarmsDisplayList, "alarmsDisplay", 0, pref.isChecked());
        
        return mainscreen;
    }


    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// EditAlarmsDialog may have changed the flags, so the list is read again.
		if (requestCode == 10)
			setPreferenceScreen(createPreferenceHierarchy());
 	   	if (data == null)
 	   	{
 	   		return;
 	   	}
 	   	data.getExtras();
	}
	

    /**
     * Each item's flags are written back whole, with only the CHECKED bit taken from its checkbox,
     * so level and radio bits round-trip unchanged.
     */
    public void savePrefs()
    {
    	CheckBoxPreference pref = (CheckBoxPreference)getPreferenceScreen().findPreference("AllAlarms");
    	if (pref != null)
    	{
    		int checked = pref.isChecked() ? 1: 0;
    		nativeLib.setPrefsAlarmsDisplayFlag(-1, checked);
    	}

    	// save the alarm settings from the list
    	for (int i = 0; i < gAlarmsDisplayCount; i++)
    	{
        	// Every index below gAlarmsDisplayCount has a checkbox created in
        	// createPreferenceHierarchy.
        	CheckBoxPreference alarmPref = (CheckBoxPreference)getPreferenceScreen().findPreference("alarmsDisplay_" + Integer.toString(i));
        	if (alarmPref.isChecked())
        	{
        		gAlarmsDisplayList[i] |= PWSLFLAG_CHECKED;
        	}
        	else
        	{
        		gAlarmsDisplayList[i] &= ~PWSLFLAG_CHECKED;
        	}
    		nativeLib.setPrefsAlarmsDisplayFlag(i, gAlarmsDisplayList[i]);
    	}
		// This runs once, after every flag has been written.
		nativeLib.setPrefsAlarmsDisplay();
	
    }
}
