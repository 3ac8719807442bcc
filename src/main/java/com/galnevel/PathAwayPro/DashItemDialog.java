/*
 * Preference screen for editing one dashboard item: whether it shows on the map, which item from
 * the caller's list it displays, and its data and units font sizes. onCreate reads the item's
 * values from the intent and keeps a start copy of each. The font sub-screen opens DashFontDialog
 * with request code 0, and onActivityResult stores its answer. savePrefs folds the checkbox into
 * the setting bits and maps the chosen list position back to an item id. Only when a value differs
 * from its start copy does it send the values to the native library and return RESULT_OK;
 * otherwise it returns RESULT_CANCELED.
 */
package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

public class DashItemDialog extends PWPreferenceActivity 
{
	private static final String TAG="DashItem";
	static int SHOWONMAP_OFF = 0;
	static int SHOWONMAP_ON = 1;
	/**
	 * Bit 0 of the setting word. When it is set the item is hidden, so showing on the map is its
	 * inverse.
	 */
	private static final int DASHSETTING_HIDDEN = 1;
	private static final int DASHSETTING_MENUTOGGLE = 3;
	private static final int DASHSETTING_MENUCOMMAND = (1<<1);
	private static final int DASHSETTING_MENUMASK = 6; // 2,4
	private static final int DASHSETTING_MENUIMAGELIST = (1<<3);
	
	int gShowOnMap=0;
	int dashIndex=0;
	
	/**
	 * Parallel arrays from the caller: entry i of the names is shown in the list, and entry i of
	 * the ids is what gets stored.
	 */
	String[] dashStringArray;
	int[] dashIDArray;
	int popupCount=0;
	int gDashItemSetting=0;
	int gSelectedID=0;
	int gSelectedIndex=0;
	int dataFontIndex=0;
	int unitsFontIndex=0;
	int dashType=0;
	
	/**
	 * Values as received, compared in savePrefs to decide whether anything changed.
	 */
	int startdashIndex,startgSelectedID,startgDashItemSetting,startgShowOnMap,startdataFontIndex,startunitsFontIndex,startdashType;

	NativeLib nativeLib;

	public DashItemDialog() {
		super();
		setTitle(R.string.pw58dashiteminfostring);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		startdashIndex = dashIndex = i.getIntExtra("dashIndex",0);
		dashStringArray = i.getStringArrayExtra("dashStringArray");
		dashIDArray = i.getIntArrayExtra("dashIDArray");
		popupCount = i.getIntExtra("popupCount",0);
		startgSelectedID = gSelectedID = i.getIntExtra("selectedID", 0);
		startgDashItemSetting = gDashItemSetting = i.getIntExtra("setting",0);
		// Setting 3 has the hidden bit set, so the checkbox starts unchecked, while setting 2
		// starts it checked.
		if((gDashItemSetting & DASHSETTING_HIDDEN) != 0)
		{
			startgShowOnMap = gShowOnMap = 0;
		}
		else
		{
			startgShowOnMap = gShowOnMap = 1;
		}
		startdataFontIndex = dataFontIndex = i.getIntExtra("dataFontIndex",0);
		startunitsFontIndex = unitsFontIndex = i.getIntExtra("unitsFontIndex",0);
		startdashType = dashType = i.getIntExtra("dashType",0);
		
		this.setPreferenceScreen(createPreferenceHierarchy());
	}

	/**
	 * Finds the list preference by key and shows the entry at newValue, which must be a decimal
	 * index string within the entries. Returns that index.
	 */
	private int setListSummaryChange(String distanceKey, Object newValue)
	{
		String idx;
		
		ListPreference listItem = (ListPreference) getPreferenceScreen().findPreference(distanceKey);
		idx = newValue.toString();
		int intIndex = Integer.parseInt(idx);
		listItem.setSummary(listItem.getEntries()[intIndex]);
		
		return(intIndex);
	}
	
	private void setDashItemsList(PreferenceScreen screen)
	{
		ListPreference list = new ListPreference(this);
		list.setEntries(dashStringArray);
		// Entry values are the positions "0", "1" and so on, rather than ids, so the change
		// listener gets an index into both dashStringArray and dashIDArray.
		CharSequence[] theEntryValues = new CharSequence[dashStringArray.length];
		
		for(int i=0; i<dashStringArray.length; i++)
		{
			// If no id matches gSelectedID, gSelectedIndex keeps its earlier value, 0 on the first
			// build, and the first entry is preselected. dashIDArray must be at least as long as
			// the names array.
			if(dashIDArray[i] == gSelectedID)
				gSelectedIndex = i;
			theEntryValues[i] = Integer.toString(i);
		}
		
		list.setEntryValues(theEntryValues);
		list.setDialogTitle(R.string.prefsdistancelabel);
		list.setKey("dashitemlist");
		list.setPersistent(false);
		list.setTitle(R.string.pw58dashiteminfostring);
		list.setSummary(dashStringArray[gSelectedIndex]);
		list.setValueIndex(gSelectedIndex);
		
		list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				gSelectedIndex = Integer.parseInt(newValue.toString());
				ListPreference listItem = (ListPreference) preference;
				listItem.setSummary(dashStringArray[gSelectedIndex]);
				return(true); // true=persist the new value
			}
		});
		
		screen.addPreference(list);
	}
	
	private PreferenceScreen createPreferenceHierarchy()
	{
		PreferenceScreen root,screen;
		CheckBoxPreference checkBoxPreference;
		
		// Nothing here is persisted. Every value lives in fields and is applied only by savePrefs.
		root = getPreferenceManager().createPreferenceScreen(this);
		root.setPersistent(false);
		
		// Show-on-map checkbox for dash item:
		checkBoxPreference = new CheckBoxPreference(this);
		checkBoxPreference.setKey("showonmap");
		checkBoxPreference.setPersistent(false);
		checkBoxPreference.setTitle(R.string.pw42showonmapstring);
		checkBoxPreference.setChecked(gShowOnMap != 0);
		root.addPreference(checkBoxPreference);
		setDashItemsList(root);
		
		// Set Font screen
		screen = getPreferenceManager().createPreferenceScreen(this);
		screen.setKey("setfont");
		screen.setPersistent(false);
		screen.setTitle(R.string.setfontstring);

		screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference arg0)
			{
				Intent i = new Intent(getBaseContext(), DashFontDialog.class);
				i.putExtra("dataIndex", dataFontIndex);
				i.putExtra("unitsIndex", unitsFontIndex);
				// Request code 0 is the one onActivityResult handles for the font answer.
				startActivityForResult(i,0);
				return(true);
			}
		});
		root.addPreference(screen);    		
		
		return(root);
	}

	@Override
	public void savePrefs()
	{
		CheckBoxPreference checkBoxPreference;
		
		checkBoxPreference = (CheckBoxPreference)this.getPreferenceScreen().findPreference("showonmap");
		
		// The hidden bit follows the checkbox. Setting 3 with the box checked becomes 3 & ~1 = 2,
		// which differs from the start value and counts as a change.
		if(checkBoxPreference.isChecked())
		{
			gDashItemSetting = gDashItemSetting & ~DASHSETTING_HIDDEN;
		}
		else
		{
			gDashItemSetting = gDashItemSetting | DASHSETTING_HIDDEN;
		}
		
		gSelectedID = (int)dashIDArray[gSelectedIndex];

		PathAwayApp globalActivity = (PathAwayApp)this.getApplicationContext();
		nativeLib = globalActivity.getNativeLib();
		// The native library is given this activity before any change is sent, even when nothing
		// changed.
		nativeLib.setActiveActivity(this);

		// Only a real change is sent to the native side, and RESULT_CANCELED tells the caller that
		// nothing was applied.
		if(startdashIndex == dashIndex &&
				startgSelectedID == gSelectedID &&
				startgDashItemSetting == gDashItemSetting &&
				startgShowOnMap == gShowOnMap &&
				startdataFontIndex == dataFontIndex &&
				startunitsFontIndex == unitsFontIndex &&
				startdashType == dashType)
		{
			setResult(RESULT_CANCELED,null);
		}
		else
		{
			nativeLib.dashItemSetSetting(dashIndex, gDashItemSetting, gSelectedID, dataFontIndex, unitsFontIndex,dashType);
			setResult(RESULT_OK,null);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Bundle extras;

		// A null intent, such as when the font dialog finishes without setting a result, leaves
		// the font indices unchanged.
		if(null != data)
		{
			extras = data.getExtras(); 
			switch(requestCode)
			{
			case 0:
				// Cancel also returns extras, so only RESULT_OK updates the indices.
				if(resultCode == RESULT_OK)
				{
					dataFontIndex = (int)extras.getInt("dataIndex"); 
					unitsFontIndex = (int)extras.getInt("unitsIndex");
				}
				break;
			}
		}
	}
}
