package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

/**
 * Settings screen listing the remote map display options as one checkbox each. The native flag
 * words in gRemoteDisplayList are the working state, and savePrefs writes them back.
 */
public class RemoteSettingsMapDisplay 
extends PWPreferenceActivity
implements Preference.OnPreferenceChangeListener {
	private static final String TAG = "RemoteSettingsMapDisplay";


	NativeLib nativeLib;

	int gRemoteDisplayCount=0;
	int[] gRemoteDisplayList;

	/**
	 * Bit layout of each option word: the low 4 bits hold the nesting level (0 to 15), 0x0070
	 * holds the radio group bits, and 0x1000 holds the checked state. For example, 0x1012 is a
	 * checked level 2 item that starts a radio group.
	 */
	static int PWSLFLAG_LEVELMASK  	= 0x000F;
	static int PWSLFLAG_RADIOSTART 	= 0x0010;
	static int PWSLFLAG_RADIOSTOP  	= 0x0040;
	static int PWSLFLAG_RADIO      	= 0x0020;
	static int PWSLFLAG_RADIOMASK  	= 0x0070;
	static int PWSLFLAG_DOTDOTDOT 	= 0x0100;
	static int PWSLFLAG_STRisPTR  	= 0x0080;
	static int PWSLFLAG_POPUP     	= 0x0200;
	static int PWSLFLAG_EXITCLICK 	= 0x0400;
	static final int PWSLFLAG_CHECKED	   =	0x1000;
	static final int PWSLFLAG_MULTISTATE =	0x2000;
	static final int PWSLFLAG_NOEXIT			=	0x4000;

	
    public RemoteSettingsMapDisplay() {
    	setTitle(R.string.pw41mapdisplaystring);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPreferenceScreen(createPreferenceHierarchy());
  	  	getPreferenceScreen().setOnPreferenceChangeListener(this);
  	  	
  	  	
    	}
    
    
    /**
     * newValue must be a decimal index into the list entries. Anything else makes parseInt or the
     * array access throw.
     */
    private int setListSummaryChange(String key, Object newValue) {
  		final ListPreference listPref = (ListPreference) getPreferenceScreen().findPreference(key);
  		int index = Integer.parseInt(newValue.toString());
  		listPref.setSummary(listPref.getEntries()[index]);
  	  	return (index);
  	  }

    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

    	return(true);
    }
    
    int checkBoxListEnableChildren(PreferenceScreen groupPrefs, int start, int[] optIDArray, String idname, int level, boolean parentCanEnable) {
    	// recursive method to set the states of a hierarchy of checkboxes
    	//  returns the position after the last item that it executed, which will point
    	//  to either a sibling of the first item within this group OR
    	//  to a categroup with a higher (i.e., lower precedence) group number than
    	//  this first item.  When we get to the end of the list, we return the array
    	//  length.
    	//  We return when we detect a value < or == to the CategoryGroup of the first item.
    	//  If it is < it means that we are going down one level and we let the caller 
    	//  handle that
    	//  If it is equal, it is a start of a sibling group so we treat it like another
    	//  item in the current list

    	int itemLevel;
    	boolean canEnableChildren=parentCanEnable;
    	// i moves forward either by one or to the position returned by a deeper recursive call.
    	for (int i=start; i<optIDArray.length; ) {
    		CheckBoxPreference cbp = (CheckBoxPreference) groupPrefs.findPreference(idname+"_"+Integer.toString(i));
    		if (cbp != null) {
    			itemLevel = optIDArray[i] & PWSLFLAG_LEVELMASK;
    			if (itemLevel < level) {
    	    		return i;
    			}
    			if (itemLevel > level) {
    	    		// A deeper run is enabled only if this group is enabled and the nearest
    	    		// preceding item at this level is checked.
    	    		int newPos = checkBoxListEnableChildren(groupPrefs, i, optIDArray, idname, itemLevel, parentCanEnable&&canEnableChildren);
    	    		i = newPos;
        			continue;
    			}
    			// An item's own enabled state follows its parent only. Its checked state then
    			// controls the items nested under it.
    			cbp.setEnabled(parentCanEnable);
    			canEnableChildren = (parentCanEnable && cbp.isChecked());
        		i++;
    		}
    	}
    	// If we get here, we are done w/ all of the items in the list
    	return optIDArray.length;
    }

    /**
     * Makes clickIndex the only checked item in its radio group. The group starts at the nearest
     * RADIOSTART at or before clickIndex and ends after the first item carrying RADIOSTOP. Both the flag
     * word and the checkbox are updated.
     */
    void checkBoxListSetRadio(int clickIndex, int[] optIDArray, String idname) {

		CheckBoxPreference cbp;

		// Find the first item in the radio group.  It may be this one, or it may have a lower 
		// level number
		int start=-1;
		if ((optIDArray[clickIndex] & PWSLFLAG_RADIOMASK) != 0) {
			int i = clickIndex;
			while (i >= 0) {
				if ((optIDArray[i] & PWSLFLAG_RADIOSTART) != 0) {
					start = i;
					break;
				}
				i--;				
			}
			// no group start found: the group starts at this item
			if (start == -1) {
				start = clickIndex;
			}
		}
		else {
			start = clickIndex;
		}

		if (start == -1) {
			return;
		}

		for (int i=start; i<optIDArray.length; i++) {
			cbp = (CheckBoxPreference) getPreferenceScreen().findPreference(idname+"_"+Integer.toString(i));
			if (cbp != null) {
				if (i == clickIndex) {
					// check this one
					optIDArray[i] |= PWSLFLAG_CHECKED;
					
					if (!cbp.isChecked()) {
						cbp.setChecked(true);
					}
				}
				else {
					// clear all the others
	    			optIDArray[i] &= ~PWSLFLAG_CHECKED;
       			if (cbp.isChecked()) {
						cbp.setChecked(false);
					}
				}
			}
			if ( (optIDArray[i] & PWSLFLAG_RADIOSTOP) != 0) {
				break;
			}
		}
    }

    /**
     * The key "remoteDisplay_<i>" carries the option's index, and the click listener parses it
     * back. Level 1 and 2 items get indented layouts, and any other level uses the plain one.
     */
    private void addPrefsGeneralItems(PreferenceScreen groupPrefs) {
	    gRemoteDisplayCount = nativeLib.initRemoteMapDisplay();	    

	    gRemoteDisplayList = new int[gRemoteDisplayCount];
	    for (int i=0; i<gRemoteDisplayCount; i++) {
	    	gRemoteDisplayList[i] = nativeLib.getRemoteMapDisplayFlags(i);
	    }

	    
	    for (int i=0; i<gRemoteDisplayCount; i++) {
	    	int stringID = nativeLib.getRemoteMapDisplayStringID(i);
	    	int optionState = gRemoteDisplayList[i];
		    CheckBoxPreference cbp = new CheckBoxPreference(this);
		    cbp.setKey("remoteDisplay_"+Integer.toString(i));
		    cbp.setPersistent(false);
		    cbp.setTitle(StringTable.lookupStringResID(stringID));

		    if ((optionState & PWSLFLAG_LEVELMASK) == 2) {
		    	cbp.setLayoutResource(R.layout.wrappingprefstitleindent2);
		    }
		    else if ((optionState & PWSLFLAG_LEVELMASK) == 1) {
		    	cbp.setLayoutResource(R.layout.wrappingprefstitleindent);
		    }
		    else {
		    	cbp.setLayoutResource(R.layout.wrappingprefstitle);
		    }

		    cbp.setChecked((optionState & PWSLFLAG_CHECKED) != 0);
		    
		    Preference.OnPreferenceClickListener optionListener = new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
				    // The key has the index encoded in it which makes this much easier
					boolean disableThis = false;
				    CheckBoxPreference cbp = (CheckBoxPreference) preference;
				    final String k = cbp.getKey();
				    // This uses the text after the first underscore, so the key prefix must not
				    // contain an underscore.
				    int position = Integer.parseInt(k.substring(k.indexOf("_")+1));
					if ((gRemoteDisplayList[position] & PWSLFLAG_RADIOMASK) != 0) {
						disableThis = true;
						checkBoxListSetRadio(position, gRemoteDisplayList, "remoteDisplay");
						// Refresh the enabled state of every option, since the previously
						// checked item of the group has children too.
						checkBoxListEnableChildren(getPreferenceScreen(), 0,
								gRemoteDisplayList, "remoteDisplay", 0, true);
					}
					// Enable or disable the children of this checkbox
					int childLevel = (gRemoteDisplayList[position] & PWSLFLAG_LEVELMASK) + 1;
					checkBoxListEnableChildren(getPreferenceScreen(), position+1,
		    	  	  			gRemoteDisplayList, "remoteDisplay",
		    	  	  			// the children are one level below this one (hence the +1 above)
		    	  	  			childLevel,
		    	  	  			cbp.isChecked());
  				  
  				  return (disableThis);
				}
		    };
		    
		    cbp.setOnPreferenceClickListener(optionListener);

		    groupPrefs.addPreference(cbp);
		    
	    }

	    
	    // An initial pass from the root at level 0 with the enabled state true, so options under
	    // unchecked parents start out disabled.
	    checkBoxListEnableChildren(groupPrefs, 0, 
	  			gRemoteDisplayList, "remoteDisplay",
	  			// this is the root node so we give it the lowest precedence
	  			0,
	  			true);
    }

    private PreferenceScreen createPreferenceHierarchy() {
        final PathAwayApp app = (PathAwayApp) getApplicationContext();
        nativeLib = app.getNativeLib();
		nativeLib.setActiveActivity(this);

        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        root.setKey("RemoteSettingsMapDisplay");
        root.setPersistent(false);
        root.setTitle(R.string.pw41mapdisplaystring);
        
        addPrefsGeneralItems(root);
        return root;
    }
    

	/**
	 * Checkbox states are folded into the CHECKED bit while the other flag bits are kept. Every
	 * word is written to the native side before setRemoteMapDisplay is called to apply them.
	 */
	@Override
	public void savePrefs() {
		Bundle resultBundle = new Bundle();

  	  	// read back the checked state of every checkbox

		for (int i=0; i<gRemoteDisplayCount; i++) {
			CheckBoxPreference temCheck = (CheckBoxPreference) getPreferenceScreen().findPreference("remoteDisplay_"+Integer.toString(i));
			if (temCheck.isChecked()) {
    			gRemoteDisplayList[i] |= PWSLFLAG_CHECKED;
			}
			else {
    			gRemoteDisplayList[i] &= ~PWSLFLAG_CHECKED;
			}
		}
		
		// SAVE them
		for (int i=0; i<gRemoteDisplayCount; i++) {
	  		nativeLib.setRemoteMapDisplayFlag(i, gRemoteDisplayList[i]);
		}

		nativeLib.setRemoteMapDisplay();
	  	
		resultBundle.putString("result", "OK");

		
  	    Intent mIntent = new Intent();
		mIntent.putExtras(resultBundle);
  		setResult(RESULT_OK, mIntent);
		
	}


}
