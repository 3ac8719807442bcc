/*
 * Builds a preference screen for one coordinate slot, whose index comes from the launching
 * intent's "coordIndex" extra: a coordinate display format list, an optional use-map-datum
 * checkbox and a datum list. createPreferenceHierarchy reads the slot's stored values from the
 * native library into the g* fields and builds the widgets from them. onPreferenceChange keeps
 * those fields and the list summaries current as entries are picked, and picking a format can
 * reset the datum to that format's default. savePrefs writes the fields back for the same slot, so
 * it needs the screen built first, which also sets nativeLib.
 */
package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

public class SettingsCoords extends PWPreferenceActivity implements Preference.OnPreferenceChangeListener 
{
	
	NativeLib nativeLib;
	
	/**
	 * Position in the getCoordNameList order; the datum index below is a position in the native
	 * datum name list.
	 */
	int gLocPositionFormat = 0;
	int gDefaultDatumIndex = 0;
	/**
	 * Stored as 0 or 1; the initial value is replaced by getPrefsCoordsSettings before the screen
	 * is built.
	 */
	int gUseMapDatum = 1;
	/**
	 * Coordinate slot being edited; stays 0 when the intent carries no extras.
	 */
	int gCoordIndex = 0;
	/**
	 * Decides whether the use-map-datum checkbox exists at all, so every lookup of that checkbox
	 * is guarded by it, since findPreference would otherwise return null.
	 */
	boolean gSupportsLocalMaps = false;
		
	
	public SettingsCoords() {
		super();
		setTitle(R.string.pw41coordinatesstring);
	}

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

  		// Get parameters from the invoking activity
    	Intent i = getIntent();
        Bundle extras = i.getExtras();
        if(extras != null)
        {
        	// getInt yields 0 when the key is absent, so a bundle without "coordIndex" also edits
        	// slot 0.
        	long towpntIndex = extras.getInt("coordIndex");

        	gCoordIndex = (int) towpntIndex;
        }

        // Create preference hierarchy
        setPreferenceScreen(createPreferenceHierarchy());

        // assign change listener to the overall preference source
        getPreferenceScreen().setOnPreferenceChangeListener(this);
  }

    /**
     * Updates the field and mirrors it onto the checkbox only when that checkbox was created.
     */
    private void setUseMapDatumState(int state)
    {
    	gUseMapDatum = state;
    	
    	// set CheckBox
		if (gSupportsLocalMaps)
		{
	        CheckBoxPreference charlie = (CheckBoxPreference) getPreferenceScreen().findPreference("prefscoords_usemapdatum");
	        charlie.setChecked(gUseMapDatum != 0);
		}
    }
    
    /**
     * Both lists use each entry's position as its value string, so parsing newValue gives the
     * entry index; for example "3" puts the fourth entry's name in the summary and returns 3.
     */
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
	        if (key.equals("prefscoords"))
	        {
	        	gLocPositionFormat = setListSummaryChange(key, newValue);
        		// Asks the native library which datum this format defaults to; a negative answer
        		// leaves the datum untouched. Example: choosing a format whose default is 2 while
        		// the datum is 0 moves the datum list to entry 2, updates its summary and clears
        		// the use-map-datum flag and checkbox.
        		int defaultDatumIndex = nativeLib.getPrefsCoordsDatumIndexForFormat(gLocPositionFormat);
        		if (gDefaultDatumIndex != defaultDatumIndex && defaultDatumIndex >= 0)
        		{
        			// reset the datum list based upon the selected position format
        			ListPreference listPref2 = (ListPreference) getPreferenceScreen().findPreference("prefsdatum");
        			listPref2.setValueIndex(defaultDatumIndex);
        			// An Integer is passed here; its toString gives "2", which parses back to 2.
        			gDefaultDatumIndex = setListSummaryChange("prefsdatum", defaultDatumIndex);
        			setUseMapDatumState(0);
        		}

        		return(true);
	        }

	        if (key.equals("prefsdatum")) 
	        {	        
	        	gDefaultDatumIndex = setListSummaryChange(key, newValue);

	    		return(true);
	        }
	    	
	    	// Other keys are accepted unchanged; the checkbox has no listener and its state is
	    	// read in savePrefs.
	    	return(true);
	  }

	/**
	 * The array order defines the format index kept in gLocPositionFormat and passed to the native
	 * library, so inserting or reordering names shifts every stored format.
	 */
	public String[] getCoordNameList()
	{
		String list[] =
		{
				getResources().getString(R.string.pw43ddmmmmmstring),
				getResources().getString(R.string.pw43ddmmssstring),
				getResources().getString(R.string.pw43ddddddstring),
				getResources().getString(R.string.pw43utmstring),
				getResources().getString(R.string.pw43osgbstring),
				getResources().getString(R.string.pw51austriaa28string),
				getResources().getString(R.string.pw51austriaa31string),
				getResources().getString(R.string.pw51austriaa34string),
				getResources().getString(R.string.pw51germangk2string),
				getResources().getString(R.string.pw51germangk3string),
				getResources().getString(R.string.pw51germangk4string),
				getResources().getString(R.string.pw51germangk5string),
				getResources().getString(R.string.pw43ggrs87string),
				getResources().getString(R.string.pw43irishgridstring),
				getResources().getString(R.string.pw43israelgridstring),
				getResources().getString(R.string.pw43israelgridoldstring),
				getResources().getString(R.string.pw43mgastring),
				getResources().getString(R.string.pw50mgrsstring),
				getResources().getString(R.string.pw43newzealandmapgridstring),
				getResources().getString(R.string.pw59nztm2000gridstring),
				getResources().getString(R.string.pw43quebecmtmstring),
				getResources().getString(R.string.pw43swedishgridstring),
				getResources().getString(R.string.pw50swedishsweref99tmstring),
				getResources().getString(R.string.pw50swisschtref95string),
				getResources().getString(R.string.pw50swissch1903string),
				getResources().getString(R.string.pw55sjtskstring),				
				getResources().getString(R.string.pw43w03string),
				getResources().getString(R.string.pw43w04string),
				getResources().getString(R.string.pw43w05string),
		};

		return(list);
	}
	
    private void setPrefsCoordsList(PreferenceScreen prefScreen)
    {
        ListPreference listPref = new ListPreference(this);
        String[] coordNames = getCoordNameList();
        int ncoords = coordNames.length;
        listPref.setEntries(coordNames);
        String[] coordStrings = new String[ncoords];
        for (int i = 0; i < ncoords; i++) 
        {
        	coordStrings[i] = Integer.toString(i);
        }
        listPref.setEntryValues(coordStrings);
        listPref.setDialogTitle(R.string.pw41coordinatesstring);
        listPref.setKey("prefscoords");
        listPref.setPersistent(false);
        listPref.setOnPreferenceChangeListener(this);
        listPref.setTitle(R.string.pw41coordinatesstring);
        // An index at or past the end of the 29 names would overflow the array below, so it is
        // replaced by 0.
        if (gLocPositionFormat >= ncoords)
        {
        	// stored format index is out of range - reset it
        	gLocPositionFormat = 0;
        }
        listPref.setSummary(coordNames[gLocPositionFormat]);
        listPref.setValueIndex(gLocPositionFormat);
        prefScreen.addPreference(listPref);        
    }
    
    private void setPrefsDatumList(PreferenceScreen prefScreen)
    {
        ListPreference listPref = new ListPreference(this);
        // Datum names, and therefore the datum indexes, follow the native library's order.
        String[] datumNames = nativeLib.getDatumStringList();
        if (datumNames == null)
        {
        	// fallback when the native list is unavailable
        	String[] defaultNames = {"WGS94","GRS80"};
        	datumNames = defaultNames;
        }
        int ndatums = datumNames.length;
        listPref.setEntries(datumNames);
        String[] datumStrings = new String[ndatums];
        for (int i = 0; i < ndatums; i++) 
        {
        	datumStrings[i] = Integer.toString(i);
        }
        listPref.setEntryValues(datumStrings);
        listPref.setDialogTitle(R.string.pw4prefscoordsdatumlabel);
        listPref.setKey("prefsdatum");
        listPref.setPersistent(false);
        listPref.setOnPreferenceChangeListener(this);
        listPref.setTitle(R.string.pw4prefscoordsdatumlabel);
        if (gDefaultDatumIndex >= ndatums)
        {
        	// stored datum index is out of range - reset it
        	gDefaultDatumIndex = 0;
        }
        listPref.setSummary(datumNames[gDefaultDatumIndex]);
        listPref.setValueIndex(gDefaultDatumIndex);
        prefScreen.addPreference(listPref);        
    }
    

    /**
     * Loads the three stored values of the given slot into the fields the widgets are built from.
     */
    private void getPrefsCoordsSettings(int coordIndex)
    {
    	gLocPositionFormat = nativeLib.getPrefsCoordsLocPositionFormat(coordIndex);
    	gDefaultDatumIndex = nativeLib.getPrefsCoordsDefaultDatumIndex(coordIndex);
		gUseMapDatum = nativeLib.getPrefsCoordsUseMapDatum(coordIndex);
    }
       
    /**
     * Widgets are added in on-screen order: format list, checkbox when local maps are supported,
     * then datum list.
     */
    private void addPrefsCoordsItems(PreferenceScreen screen)
    {
    	setPrefsCoordsList(screen);
    
    	if (gSupportsLocalMaps)
    	{
    		CheckBoxPreference anchor = new CheckBoxPreference(this);
    		anchor.setKey("prefscoords_usemapdatum");
    		anchor.setPersistent(false);
    		anchor.setTitle(R.string.pw4prefscoordsusemapdatumcheckbox);
    		anchor.setChecked(gUseMapDatum != 0);
    		screen.addPreference(anchor);    	
    	}

    	setPrefsDatumList(screen);
    }
    
    /**
     * The support flag and settings are read before any widget is added, because the widgets take
     * their initial state and presence from them.
     */
    private PreferenceScreen createPreferenceHierarchy() 
    {
		nativeLib = ((PathAwayApp) getApplicationContext()).getNativeLib();
		nativeLib.setActiveActivity(this);
		gSupportsLocalMaps = nativeLib.supportsLocalMaps();
		getPrefsCoordsSettings(gCoordIndex);
    	
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
   		setTitle(R.string.pw41coordinatesstring);
        addPrefsCoordsItems(root);

        return root;
    }

    @Override
    protected void onStop() 
    {
    	super.onStop();
    }

    /**
     * Only the checkbox is read here; format and datum come from the fields onPreferenceChange
     * already keeps current.
     */
    public void savePrefs()
    {
		if (gSupportsLocalMaps)
		{
			CheckBoxPreference anchor = (CheckBoxPreference)getPreferenceScreen().findPreference("prefscoords_usemapdatum");
			gUseMapDatum = anchor.isChecked() ? 1 : 0;
		}
    	nativeLib.setPrefsCoords(gCoordIndex, gLocPositionFormat, gDefaultDatumIndex, gUseMapDatum);
    }
}
