/*
 * Builds the top-level settings menu in code as a tree of non-persistent preference entries. Each
 * entry launches a sub-settings activity for a result, opens an intent or URL, shows a dialog, or
 * finishes this activity with a "returnStatus" extra for the caller to act on. The native library,
 * fetched from the application, supplies unit labels, feature flags and current marker settings
 * each time the tree is built, and these are cached in fields. onActivityResult applies what the
 * position marker, general, map display and dashboard sub-screens return, and savePrefs writes the
 * cached position marker back to the native library. Two helpers walk hierarchical checkbox lists
 * stored as flag arrays, where the low bits hold a nesting level and higher bits mark the checked
 * state and radio groups.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

/**
 * Every member that calls nativeLib depends on createPreferenceHierarchy having run first, because
 * that is the only place nativeLib is assigned. onCreate runs it before any result or save can
 * arrive.
 */
public class Settings extends PWPreferenceActivity implements Preference.OnPreferenceChangeListener {
	private static final String TAG = "Settings";
	
	/**
	 * Null until createPreferenceHierarchy fetches it from the application. It is fetched again on
	 * every rebuild.
	 */
	NativeLib nativeLib;
	
	/**
	 * Track recording bit flags: ON is 1, BYTIME is 4, BYDIST is 8, 3DONLY is 16 and MANUALSTART
	 * is 64. Bits 1 and 5 are not defined here.
	 */
	static int	TRACKRECORD_OFF=0;
	static int	TRACKRECORD_ON=1;
	static int	TRACKRECORD_BYTIME=(1 << 2);
	static int	TRACKRECORD_BYDIST=(1 << 3);
	static int	TRACKRECORD_3DONLY=(1 << 4);
	static int	TRACKTIMER_MANUALSTART=(1 << 6);

	/**
	 * Startup bit flags: NEWTRIP is 2, CONNECT is 4 and GPS_NEWTRIP is 8, so they can be ORed
	 * together without overlap.
	 */
	static int	STARTUP_CONNECT= (1 << 2);
	static int	STARTUP_NEWTRIP= (1 << 1);
	static int	STARTUPGPS_NEWTRIP= (1 << 3);

	/**
	 * Flags stored per entry in the prefsList arrays read by checkBoxListEnableChildren and
	 * checkBoxListSetRadio. checkBoxListSetRadio sets and clears CHECKED (4096) to mirror the
	 * checkbox state.
	 */
	static int	PWSLFLAG_CHECKED=(1 << 12);
	static int	PWSLFLAG_MULTISTATE=(1 << 13);
	static int	PWSLFLAG_EXITCLICK=(1 << 10);

	/**
	 * LEVELMASK keeps the low four bits, giving a nesting level from 0 to 15. RADIOMASK 0x70
	 * covers RADIOSTART 16, RADIO 32 and RADIOSTOP 64, so an entry with any of those bits belongs
	 * to a radio group.
	 */
	static int	PWSLFLAG_LEVELMASK=0xF;
	static int	PWSLFLAG_RADIOMASK=0x70;
	static int	PWSLFLAG_RADIO=32;
	static int	PWSLFLAG_RADIOSTART=16;
	static int	PWSLFLAG_RADIOSTOP=64;
	static int	PWSLFLAG_POPUP=512;
	static int	PWSLFLAG_DOTDOTDOT=256;
	/**
	 * Works out to 4096 | 0x70 = 0x1070: the checked bit plus all three radio bits.
	 */
	static int	PWSLFLAG_ISTOGGLE=(PWSLFLAG_CHECKED | PWSLFLAG_RADIOMASK);
	static int	PWSLFLAG_STRisPTR=128;
	static int	PWSLFLAG_NOEXIT=(1 << 14);
	
	private static int	LIST_NONE = 0;
	private static int	LIST_TIME = 1;
	private static int	LIST_DIST = 2;
	
	/**
	 * Holds 1 or 0. It is loaded from the native library on each build and updated by the NMEA
	 * checkbox listener.
	 */
	int gUseNmea = 0;
	/**
	 * These unit labels are appended to summaries by the setEditText helpers. gLocDistUnits and
	 * gSpeedUnits are reloaded in createPreferenceHierarchy, so a rebuild after a units change
	 * shows the new labels.
	 */
	String gLocDistUnits = "";
	String gElevationUnits = "";
	String gSpeedUnits = "";
	
	/**
	 * This copy of the position marker settings is loaded on each build and replaced by a
	 * request-0 result. It reaches the native library only through savePrefs.
	 */
	int positionMarkerIndex=0;
	int positionMarkerSize=0;
	int positionMarkerColor=0;
	
	
	/**
	 * Within this class only gSupportsLocalMaps, gSupportsRadials and gSupportsFolders are
	 * assigned, in createPreferenceHierarchy. The other flags keep false here.
	 */
	boolean gSupportsLocalMaps=false;
	boolean gSupportsRadials=false;
	boolean gSupportsFolders=false;
	boolean gSupportsRemoteTracking=false;
	boolean gSupportsColorControl=false;
	boolean gSupportsTimeEstimateControl=false;
	boolean gSupportsAdvancedTrackingControl=false;
	boolean gSupportsAlarmControl=false;
	boolean gSupportsAdvancedRouting=false;
	boolean gSupportsPointSettings=false;
	boolean gSupportsPace=false;
	
	/**
	 * -1 means no sub-screen is opened at start. createPreferenceHierarchy consumes the value and
	 * resets it to -1.
	 */
	int gStartPrefsID=-1;

	/**
	 * This title is replaced later, because createPreferenceHierarchy calls setTitle(null).
	 */
	public Settings()
	{
		super();
		setTitle(R.string.pw42gpslogsettingsbutton);
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With no extras the field stays -1. With extras but no "prefsID" key, getInt returns 0; 0
		// is not mapped, so nothing opens and the value is still reset.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			gStartPrefsID= extras.getInt("prefsID");
		}
		
		// The tree must exist before the listener is attached, since the listener is set on the
		// screen that this call installs.
		setPreferenceScreen(createPreferenceHierarchy());
	    getPreferenceScreen().setOnPreferenceChangeListener(this);
	}
	
	/**
	 * Saves first because createPreferenceHierarchy reloads the position marker from the native
	 * library. Rebuilding without saving would overwrite edits from a marker result that had not
	 * yet been saved. The rebuild also refreshes unit labels after a units change.
	 */
	private void saveAndReloadPrefs()
	{
		savePrefs();
		//######### re-read the entire list
		setPreferenceScreen(null);
		setPreferenceScreen(createPreferenceHierarchy());
	}
	
	
	/**
	 * Formats the value with Float.toString and appends the distance label; for example, 1.5 with
	 * a label of km gives the summary "1.5 km". With setText false only the summary changes, which
	 * suits a value the EditText has already stored.
	 */
	private void setEditTextDistValue(EditTextPreference etPref, float val, boolean setText) {
		String val_string = Float.toString(val);
		if(setText)
			etPref.setText(val_string);
		etPref.setSummary(val_string + " " + gLocDistUnits);		
	}
	
	/**
	 * Same pattern as the distance helper, using the speed unit label.
	 */
	private void setEditTextSpeedValue(EditTextPreference etPref, float val, boolean setText) {
		String val_string = Float.toString(val);
		if(setText)
			etPref.setText(val_string);
		etPref.setSummary(val_string + " " + gSpeedUnits);		
	}

	
	/**
	 * Same pattern, using the elevation unit label.
	 */
	private void setEditTextElevation(EditTextPreference etPref, float val, boolean setText) {
		String val_string = Float.toString(val);
		if(setText)
			etPref.setText(val_string);
		etPref.setSummary(val_string + " " + gElevationUnits);		
	}

	/**
	 * Parses the new value as an index into the list's entries and shows that entry as the
	 * summary; "2" selects the third entry. A non-numeric value throws NumberFormatException, an
	 * index past the entries throws ArrayIndexOutOfBoundsException, and a key with no
	 * ListPreference leaves lp null.
	 */
	private int setListSummaryChange(String prefsKey, Object newValue) {
		ListPreference lp = (ListPreference) getPreferenceScreen().findPreference(prefsKey);
		int newIndex= Integer.parseInt(newValue.toString());
		lp.setSummary ( lp.getEntries()[newIndex]);
		return newIndex;
	}	

	/*******************************************************************************/
	// handle screen change
	/*******************************************************************************/
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true accepts every change on the root screen. The real handling is done by
		// per-item listeners and by the activities each entry launches.
		return true;
	}	
	
	
	/**
	 * Adds a GPS category with an NMEA checkbox. Both are non-persistent, so the choice lives only
	 * in gUseNmea until something else saves it.
	 */
	private void addPrefsGPSItems(PreferenceScreen root) {
		PreferenceCategory coordsPrefsCat = new PreferenceCategory(this);
		coordsPrefsCat.setTitle(R.string.configuregpsstring);
		coordsPrefsCat.setKey("gpsConfigCat");
		coordsPrefsCat.setPersistent(false);
		root.addPreference(coordsPrefsCat);
		
	    final CheckBoxPreference processUsingNMEA = new CheckBoxPreference(this, null);
	    processUsingNMEA.setKey("gUseNMEAState");
	    processUsingNMEA.setPersistent(false);
	    processUsingNMEA.setTitle(R.string.pw59processusingnmeastring);
	    processUsingNMEA.setSummary(R.string.pw59processusingnmeasummarystring);
	    // The checkbox starts from the value cached from the native library.
	    processUsingNMEA.setChecked((gUseNmea !=0) ? true : false);
	    coordsPrefsCat.addPreference(processUsingNMEA);
	    processUsingNMEA.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
	    	@Override
	    	public boolean onPreferenceChange(Preference preference, Object newValue) {
	    		// A CheckBoxPreference delivers its new state as a Boolean, which is stored as 1
	    		// or 0.
	    		boolean value = ((Boolean) newValue).booleanValue();
	    		gUseNmea=value ? 1 : 0;
	    		return true;
	    	}
	    } );
	}

	
	/**
	 * Walks prefsList from startItem, finding each checkbox by the key prefix_index. Items at
	 * startLevel take the enabled state, and deeper items are handled recursively: they are
	 * enabled only if the nearest earlier item at this level is enabled and checked. Returns the
	 * index of the first shallower item, or the array length. Example with levels [0,1,1,0] and
	 * item 0 unchecked: item 0 is enabled, the recursion disables items 1 and 2 and returns 3, and
	 * item 3 is enabled. Indexes with no matching preference are skipped without reading their
	 * level.
	 */
	int checkBoxListEnableChildren(PreferenceScreen currPrefsScreen, int startItem, int prefsList[], String prefsPrefix, int startLevel, boolean enabled) {
		int i, parentLevel;
		CheckBoxPreference parentPreference;

		// Children that appear before any item at this level inherit the caller's enabled state.
		boolean parentChecked=enabled; //require enabled when selecting first item
		for(i=startItem; i < prefsList.length; ) {
			parentPreference=  (CheckBoxPreference) currPrefsScreen.findPreference( prefsPrefix + "_" + Integer.toString(i));
			if(parentPreference != null) {
				parentLevel = ( prefsList[i] & PWSLFLAG_LEVELMASK );
				if(parentLevel < startLevel) {
					// Returns without advancing, so the caller handles item i at its own shallower
					// level.
					return i; //we've finished this list
				} else if(parentLevel > startLevel) { //recurse
					// continue skips the i++ because the recursion already returned the next
					// unprocessed index.
					i=checkBoxListEnableChildren(currPrefsScreen, i, prefsList, prefsPrefix, parentLevel, enabled && parentChecked) ;
					continue;
				}
				parentPreference.setEnabled(enabled);
				parentChecked= (enabled && parentPreference.isChecked() ) ? true : false; 
			}
			i++;
		}
		
		return i;
	}

	/**
	 * Makes startItem the only checked entry in its radio group, updating both the CHECKED bit in
	 * prefsList and the checkbox itself. Example with 4 as RADIOSTART, 5 plain and 6 as RADIOSTOP,
	 * selecting 5: the backward scan finds 4, then 4 is unchecked, 5 checked and 6 unchecked
	 * before the loop stops. Unlike checkBoxListEnableChildren, it looks preferences up on the
	 * current preference screen rather than on a passed-in one.
	 */
	void checkBoxListSetRadio(int startItem, int prefsList[], String prefsPrefix) {
		int i;
		CheckBoxPreference pref;
		int startRadio=startItem;
		int level = (prefsList[startItem] & PWSLFLAG_LEVELMASK);
		if( (prefsList[startItem] & PWSLFLAG_RADIOMASK) != 0 ) {
			// The scan starts at startItem itself, so a RADIOSTART entry selects itself as the
			// start. If no RADIOSTART is found, startRadio stays at startItem.
			for(i=startItem; i >=0 ; i--) { //backfill from the selected flag to find our starting item
				if( (prefsList[i] & PWSLFLAG_RADIOSTART) != 0) {
					startRadio=i;
					break;
				}
			}
		}
		if(startRadio==-1) { //should issue an error here
			return;
		}
		
		for(i=startRadio; i < prefsList.length; i++) {
			pref= (CheckBoxPreference) getPreferenceScreen().findPreference( prefsPrefix + "_" + Integer.toString(i));
			if(pref != null) {
				if(i==startItem) { //mark this one as checked
					prefsList[i] |= PWSLFLAG_CHECKED;
					if(!pref.isChecked())
						pref.setChecked(true);

				} else { //mark all others as unchecked
					prefsList[i] &= ~PWSLFLAG_CHECKED;
					if(pref.isChecked())
						pref.setChecked(false);
				}
			}
			// The stop check runs after the update, so the RADIOSTOP entry is itself unchecked
			// before the loop ends. It is tested even when no preference exists for that index.
			// Without a RADIOSTOP, the loop runs to the end of the array.
			if( (prefsList[i] & PWSLFLAG_RADIOSTOP) != 0) { // done
				break; 
			}
		} //end for loop
	}
	
	/**
	 * Shows an opt-in dialog with its checkbox forced unchecked and hidden. Accept sets the
	 * permissions opt-in flag in Globals to true and No Thanks sets it to false; both close the
	 * dialog. Any exception while building or showing the dialog is caught, and nothing is shown.
	 */
	private void showPermissionsDialog()
	{
		try {
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.anagog_optin_alert);
			dialog.setTitle(getResources().getText(R.string.anagogoptintitlestring));
			CheckBox cb = (CheckBox) dialog.findViewById(R.id.hidethischeckbox);
			cb.setChecked(false);
			cb.setVisibility(View.GONE);
			
			Button acceptButton = (Button) dialog.findViewById(R.id.accept);
			acceptButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Globals.gPermissionsPrefsEnableAnagog=true;
					dialog.dismiss();
					
				}
			});
			
			Button noThanksButton = (Button) dialog.findViewById(R.id.nothanks);
			noThanksButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Globals.gPermissionsPrefsEnableAnagog=false;
					dialog.dismiss();
				}
			});
			dialog.show();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Looks up the registration activity class through Globals and starts it with request code 15.
	 */
	private void showRegistrationKeyDialog()
	{
		//use registration key to produce a different dialog
		startActivityForResult(new Intent(this, Globals.getClass("RegisterDialog")), 15);
	}
	
	
	/**
	 * Despite its name, this shows no dialog. It finishes with RESULT_OK and returnStatus
	 * "MyAccount", leaving the launching activity to open the account UI. Several entries below
	 * use the same finish-with-status pattern.
	 */
	private void showAccountDialog()
	{
		Bundle bundle = new Bundle();
		bundle.putString("returnStatus", "MyAccount");
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(Activity.RESULT_OK, mIntent);
		finish();
	}

	private void showRegistrationDialog()
	{
		// Market registration builds skip the choice dialog and go straight to the key entry
		// activity.
		if(Globals.regtype.equals("market")) {
			showRegistrationKeyDialog();
			return;
		}
		final PathAwayApp arApp = (PathAwayApp) getApplicationContext();

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.registration_type_dialog);
		dialog.setTitle(getResources().getText(R.string.aboutregisterbutton));

		Button PWaccountButton = (Button) dialog.findViewById(R.id.pwaccount);
		PWaccountButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showAccountDialog finishes the activity, so the dialog is dismissed as the
				// activity closes.
				showAccountDialog();
				dialog.dismiss();

			}
		});

		Button regkeyButton = (Button) dialog.findViewById(R.id.pwregkey);
		regkeyButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRegistrationKeyDialog();
				dialog.dismiss();
			}
		});

		Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
		cancelButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	
	/*******************************************************************************/
	// Main call to set up the preference list
	/*******************************************************************************/
	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root;

		// Registers this activity as the native library's active one on every build, including
		// rebuilds from saveAndReloadPrefs.
		final PathAwayApp arApp = (PathAwayApp) getApplicationContext();
		nativeLib = arApp.getNativeLib();
		nativeLib.setActiveActivity(this);

		// These values are read on every build, so the feature-gated entries and labels below
		// always reflect the library's current state.
		gUseNmea=nativeLib.GPSUseNMEA();
		gLocDistUnits = nativeLib.getDistUnitsLabel();
		gSpeedUnits = nativeLib.getSpeedUnitsLabel();
		gSupportsLocalMaps=nativeLib.supportsLocalMaps();
		gSupportsRadials=nativeLib.supportsFeature(1);
		gSupportsFolders=nativeLib.supportsFeature(10);
		
		// Seeds the permissions opt-in flag from the current enabled state, so the flag starts
		// from the present setting each time the menu is built.
		Globals.gPermissionsPrefsEnableAnagog=Globals.gAnagogEnabled;

		
		//this should be a shell screen for root
		root = getPreferenceManager().createPreferenceScreen(this);
		// Clears the title set in the constructor.
		setTitle(null);
		
		// Each entry is a non-persistent screen used as a button: its click starts an activity and
		// returns true to mark the click as handled. Request code 8 is shared with map display,
		// and onActivityResult case 8 rebuilds the menu when either reports UNITSCHANGED.
		PreferenceScreen generalDisplayScreen = getPreferenceManager().createPreferenceScreen(this);
		generalDisplayScreen.setKey("generalPrefsScreen");
		generalDisplayScreen.setPersistent(false);
		generalDisplayScreen.setTitle(R.string.pw41generalstring);
		generalDisplayScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent settingsIntent = new Intent(getBaseContext(), 
						Globals.getClass("SettingsGeneral"));
				startActivityForResult(settingsIntent, 8);
				return true;
			}
		});
		root.addPreference(generalDisplayScreen);
		
		// Only the exact Pro edition gets separate primary and secondary coordinate entries. Both
		// use request 9 and differ by coordIndex 0 or 1. Every other edition gets a single entry
		// with index 0 and request 1.
		if(Globals.edition == Globals.EDITION_PRO) {
			PreferenceScreen coordsPrefsScreen = getPreferenceManager().createPreferenceScreen(this);
			coordsPrefsScreen.setKey("coordsPrefsScreenPrimary");
			coordsPrefsScreen.setPersistent(false);
			coordsPrefsScreen.setTitle(R.string.pw57primarycoordinatesstring);
			root.addPreference(coordsPrefsScreen);
			coordsPrefsScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent settingsIntent = new Intent(getBaseContext(), 
							Globals.getClass("SettingsCoords"));
					settingsIntent.putExtra("coordIndex", 0);
					startActivityForResult(settingsIntent, 9); //9==this type
					return true;
				}
			});
			
			PreferenceScreen coordsPrefsScreenSecondary = getPreferenceManager().createPreferenceScreen(this);
			coordsPrefsScreenSecondary.setKey("coordsPrefsScreenSecondary");
			coordsPrefsScreenSecondary.setPersistent(false);
			coordsPrefsScreenSecondary.setTitle(R.string.pw57secondarycoordinatesstring);
			root.addPreference(coordsPrefsScreenSecondary);
			coordsPrefsScreenSecondary.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent settingsIntent = new Intent(getBaseContext(), 
							Globals.getClass("SettingsCoords"));
					settingsIntent.putExtra("coordIndex", 1);
					startActivityForResult(settingsIntent, 9);
					return true;
				}
			});
		} else {
		PreferenceScreen coordsPrefsScreen = getPreferenceManager().createPreferenceScreen(this);
		coordsPrefsScreen.setKey("coordsPrefsScreen");
		coordsPrefsScreen.setPersistent(false);
		coordsPrefsScreen.setTitle(R.string.pw41coordinatesstring);
		root.addPreference(coordsPrefsScreen);
		coordsPrefsScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent settingsIntent = new Intent(getBaseContext(), 
						Globals.getClass("SettingsCoords"));
				settingsIntent.putExtra("coordIndex", 0);
				startActivityForResult(settingsIntent, 1);
				return true;
			}
		});
		}
		
		
		PreferenceScreen mapDisplayScreen = getPreferenceManager().createPreferenceScreen(this);
		mapDisplayScreen.setKey("mapDisplayPrefsScreen");
		mapDisplayScreen.setPersistent(false);
		mapDisplayScreen.setTitle(R.string.pw41mapdisplaystring);
		mapDisplayScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent settingsIntent = new Intent(getBaseContext(), 
						Globals.getClass("SettingsMapDisplay"));
				startActivityForResult(settingsIntent, 8);
				return true;
			}
		});
		root.addPreference(mapDisplayScreen);
				
		// Uses >= here, unlike the == above, so editions above Pro get the elevation profile entry
		// but only the single coordinates entry.
		if(Globals.edition >= Globals.EDITION_PRO) {
			PreferenceScreen elevProfileScreen = getPreferenceManager().createPreferenceScreen(this);
			elevProfileScreen.setKey("prfoleview");
			elevProfileScreen.setPersistent(false);
			elevProfileScreen.setTitle(getResources().getString(R.string.pw50elevationprofilestring));
			elevProfileScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent settingsIntent = new Intent(getBaseContext(), 
							Globals.getClass("SettingsElevProfile"));
					startActivityForResult(settingsIntent, 101);
					return true;
				}
			});
			root.addPreference(elevProfileScreen);
		}
		
		PreferenceScreen trackingScreen = getPreferenceManager().createPreferenceScreen(this);
		trackingScreen.setKey("trackingview");
		trackingScreen.setPersistent(false);
		trackingScreen.setTitle(R.string.pw41trackingstring);
		// Tracking and alarms both launch with request code 102.
		trackingScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent settingsIntent = new Intent(getBaseContext(), 
						Globals.getClass("SettingsTracking"));
				startActivityForResult(settingsIntent, 102);
				return true;
			}
		});
		root.addPreference(trackingScreen);
		
		PreferenceScreen alarmsScreen = getPreferenceManager().createPreferenceScreen(this);
		alarmsScreen.setKey("alarmsPrefsScreen");
		alarmsScreen.setPersistent(false);
		alarmsScreen.setTitle(R.string.pw41alarmsstring);
		alarmsScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent settingsIntent = new Intent(getBaseContext(), 
						Globals.getClass("SettingsAlarms"));
				startActivityForResult(settingsIntent, 102);
				return true;
			}
		});
		root.addPreference(alarmsScreen);
		
		// Radials settings appear only when the native library reports that feature.
		if(gSupportsRadials) {
			PreferenceScreen radialsScreen = getPreferenceManager().createPreferenceScreen(this);
			radialsScreen.setKey("radialsPrefsScreen");
			radialsScreen.setPersistent(false);
			radialsScreen.setTitle(R.string.prefsradialsform);
			radialsScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent settingsIntent = new Intent(getBaseContext(), 
							Globals.getClass("SettingsRadials"));
					startActivityForResult(settingsIntent, 103);
					return true;
				}
			});
			root.addPreference(radialsScreen);
		}
		
		/***********************************************************/
		// dashboard lines
		PreferenceScreen dashboardMenuScreen = getPreferenceManager().createPreferenceScreen(this);
		dashboardMenuScreen.setKey("dashboardPref");
		dashboardMenuScreen.setPersistent(false);
		dashboardMenuScreen.setTitle(R.string.colorprefsdashboardlabel);
		dashboardMenuScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// The current active and inactive dashboard styles are read when the entry is
				// clicked, not when the menu is built. Inactive values go in the data extras and
				// active values in the default extras. The result comes back as request 212.
				Intent settingsIntent=new Intent(getBaseContext(), Globals.getClass("LineStyleItemDialog"));
		
				
				//get this line style
				int styleActiveIndex = nativeLib.getLineStyleType("dashboard", true);
				int styleActiveSize = nativeLib.getLineStyleSize("dashboard", true);
				int styleActiveColor = nativeLib.getLineStyleColor("dashboard", true);
				int styleActiveFillColor = nativeLib.getLineStyleFillColor("dashboard", true);
				int styleInactiveIndex = nativeLib.getLineStyleType("dashboard", false);
				int styleInactiveSize = nativeLib.getLineStyleSize("dashboard", false);
				int styleInactiveColor = nativeLib.getLineStyleColor("dashboard", false);
				int styleInactiveFillColor = nativeLib.getLineStyleFillColor("dashboard", false);
				
				int dashSpecialOptionsPortrait = nativeLib.getDashSpecialOptionsPortrait();
				int dashSpecialOptionsLandscape = nativeLib.getDashSpecialOptionsLandscape();
				
				settingsIntent.putExtra("dataType", 20);
				settingsIntent.putExtra("dataIndex", styleInactiveIndex);
				settingsIntent.putExtra("dataSize", styleInactiveSize);
				settingsIntent.putExtra("dataColor", styleInactiveColor);
				settingsIntent.putExtra("dataFillColor", styleInactiveFillColor);
				settingsIntent.putExtra("defaultStyle", styleActiveIndex);
				settingsIntent.putExtra("defaultSize", styleActiveSize);
				settingsIntent.putExtra("defaultColor", styleActiveColor);
				settingsIntent.putExtra("defaultFillColor", styleActiveFillColor);
				settingsIntent.putExtra("portraitOpt", dashSpecialOptionsPortrait);
				settingsIntent.putExtra("landscapeOpt", dashSpecialOptionsLandscape);
				settingsIntent.putExtra("titleID", R.string.colorprefsdashboardlabel);
				startActivityForResult(settingsIntent, 212);
				return true;
			}
		});
		root.addPreference(dashboardMenuScreen);
		
		// Loaded even when radials are unsupported, but the marker entry and savePrefs use these
		// values only when gSupportsRadials is true.
		positionMarkerIndex=nativeLib.getPositionMarkerType();
		positionMarkerSize=nativeLib.getPositionMarkerSize();
		positionMarkerColor=nativeLib.getPositionMarkerColor();
		
		if(gSupportsRadials) {
			PreferenceScreen positionMarkerMenuScreen = getPreferenceManager().createPreferenceScreen(this);
			positionMarkerMenuScreen.setKey("positionmarker");
			positionMarkerMenuScreen.setPersistent(false);
			positionMarkerMenuScreen.setTitle(R.string.positionmarkerform);
			positionMarkerMenuScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					// Passes the cached fields, so a marker chosen earlier but not yet saved is
					// what the dialog opens with. Its result returns as request 0.
					Intent mIntent=new Intent(getBaseContext(), Globals.getClass("PositionMarkerDialog"));
					mIntent.putExtra("dataIndex",positionMarkerIndex);
					mIntent.putExtra("dataSize",positionMarkerSize);
					mIntent.putExtra("dataColor",positionMarkerColor);
					startActivityForResult(mIntent, 0);
					return true;
				}
			});
			root.addPreference(positionMarkerMenuScreen);
						
			PreferenceScreen styleMenuScreen = getPreferenceManager().createPreferenceScreen(this);
			styleMenuScreen.setKey("linestyle");
			styleMenuScreen.setPersistent(false);
			styleMenuScreen.setTitle(R.string.colorprefsform);
			styleMenuScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent mIntent=new Intent(getBaseContext(), Globals.getClass("LineStyleDialog"));
					startActivityForResult(mIntent, 1);
					return true;
				}
			});
			root.addPreference(styleMenuScreen);
			
		
			PreferenceScreen timeEstimatesScreen = getPreferenceManager().createPreferenceScreen(this);
			
			timeEstimatesScreen.setKey("prefstimeform");
			timeEstimatesScreen.setPersistent(false);
			timeEstimatesScreen.setTitle(R.string.timeestimatesstring);
			timeEstimatesScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent settingsIntent = new Intent(getBaseContext(), 
							Globals.getClass("SettingsTimeEstimates"));
					startActivityForResult(settingsIntent, 105);
					return true;
				}
			});
			root.addPreference(timeEstimatesScreen);
			
			PreferenceScreen RoutePrefsScreen = getPreferenceManager().createPreferenceScreen(this);
			RoutePrefsScreen.setKey("prefsrouteform");
			RoutePrefsScreen.setPersistent(false);
			RoutePrefsScreen.setTitle(R.string.routestring);
			RoutePrefsScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent settingsIntent = new Intent(getBaseContext(), 
							Globals.getClass("SettingsRoute"));
					startActivityForResult(settingsIntent, 106);
					return true;
				}
			});
			root.addPreference(RoutePrefsScreen);
			
			PreferenceScreen PointPrefsScreen = getPreferenceManager().createPreferenceScreen(this);
			PointPrefsScreen.setKey("prefspointform");
			PointPrefsScreen.setPersistent(false);
			PointPrefsScreen.setTitle(R.string.pointstring);
			PointPrefsScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent settingsIntent = new Intent(getBaseContext(), 
							Globals.getClass("SettingsPoint"));
					startActivityForResult(settingsIntent, 107);
					return true;
				}
			});
			root.addPreference(PointPrefsScreen);
		}
		
		// setIntent lets the framework start the folders activity directly on click, with no
		// result coming back.
		if(gSupportsFolders) {
			PreferenceScreen foldersPrefsScreen = getPreferenceManager().createPreferenceScreen(this);
			foldersPrefsScreen.setKey("folderPrefsScreen");
			foldersPrefsScreen.setPersistent(false);
			foldersPrefsScreen.setTitle(R.string.foldersstring);
			root.addPreference(foldersPrefsScreen);
			foldersPrefsScreen.setIntent(new Intent(getBaseContext(), Globals.getClass("ViewFolders")));
		}
		
		// Hidden only when the build is a market build and ads are shown. A market build without
		// ads, or any non-market build, still shows the entry.
		if(!Globals.regtype.equals("market") || !Globals.showAds) { //don't show Registration UI if we are in market and showing ads 
			PreferenceScreen registerScreen = getPreferenceManager().createPreferenceScreen(this);
			registerScreen.setKey("registerScreen");
			registerScreen.setPersistent(false);
			registerScreen.setTitle(R.string.aboutregisterbutton);
			registerScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					showRegistrationDialog();
					return true;
				}
			});
			root.addPreference(registerScreen);
		}
			
		// Shown when the app is unregistered, or in a market build with ads. In the ads case a
		// click finishes with UPGRADE_TO_LE; otherwise the entry opens the purchase URL with
		// ACTION_VIEW.
		if(!nativeLib.isRegistered() || (Globals.regtype.equals("market") && Globals.showAds)) {
			PreferenceScreen purchaseScreen = getPreferenceManager().createPreferenceScreen(this);
			purchaseScreen.setKey("purchaseScreen");
			purchaseScreen.setPersistent(false);
			purchaseScreen.setTitle(R.string.purchasestring);
		
			if(Globals.regtype.equals("market") && Globals.showAds) {
				purchaseScreen.setSummary(R.string.pw59removesalladsstring);
				purchaseScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						Bundle bundle = new Bundle();
						bundle.putString("returnStatus", "UPGRADE_TO_LE");
						Intent mIntent = new Intent();
						mIntent.putExtras(bundle);
						setResult(Activity.RESULT_OK, mIntent);
						finish();
						return true;
					}
				});
			} else {
				String purchaseURL = Globals.getPurchaseURL(this);
				purchaseScreen.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(purchaseURL)));
			}
			root.addPreference(purchaseScreen);
		}
		
		// Market builds finish with UPGRADE_TO_EXP for the caller to handle. Other builds open a
		// URL built by Globals.getUpgradeURL, passing the current registration key when registered
		// and null otherwise.
		if(Globals.edition < Globals.EDITION_EXP) {
			PreferenceScreen upgradeScreen = getPreferenceManager().createPreferenceScreen(this);
			upgradeScreen.setKey("upgradeScreen");
			upgradeScreen.setPersistent(false);
			upgradeScreen.setTitle(R.string.pw58upgradestring);
			upgradeScreen.setSummary(R.string.pw59upgradetoexpresssummarystring);

			if(Globals.regtype.equals("market")) {
				upgradeScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						Bundle bundle = new Bundle();
						bundle.putString("returnStatus", "UPGRADE_TO_EXP");
						Intent mIntent = new Intent();
						mIntent.putExtras(bundle);
						setResult(Activity.RESULT_OK, mIntent);
						finish();
						return true;
					}
				});
			} else {
				String upgradeURL;
				if(nativeLib.isRegistered()) {
					upgradeURL = Globals.getUpgradeURL(this, nativeLib.getCurrentRegKey(), 25);
				} else {
					upgradeURL = Globals.getUpgradeURL(this, null, 25);
				}
				upgradeScreen.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeURL)));
			}
			root.addPreference(upgradeScreen);
		}
		
		// Same scheme as the entry above, returning UPGRADE_TO_PRO and passing 35 instead of 25 to
		// Globals.getUpgradeURL.
		if(Globals.edition < Globals.EDITION_PRO) {
			PreferenceScreen upgradeScreen = getPreferenceManager().createPreferenceScreen(this);
			upgradeScreen.setKey("upgradeScreen");
			upgradeScreen.setPersistent(false);
			upgradeScreen.setTitle(R.string.pw58upgradestring);
			upgradeScreen.setSummary(R.string.pw59upgradetoprosummarystring);
			if(Globals.regtype.equals("market")) {
				upgradeScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						Bundle bundle = new Bundle();
						bundle.putString("returnStatus", "UPGRADE_TO_PRO");
						Intent mIntent = new Intent();
						mIntent.putExtras(bundle);
						setResult(Activity.RESULT_OK, mIntent);
						finish();
						return true;
					}
				});
			} else {
				String upgradeURL;
				if(nativeLib.isRegistered()) {
					upgradeURL = Globals.getUpgradeURL(this, nativeLib.getCurrentRegKey(), 35);
				} else {
					upgradeURL = Globals.getUpgradeURL(this, null, 35);
				}
				upgradeScreen.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeURL)));
			}
			root.addPreference(upgradeScreen);
		}
		
		// Always added, and it reuses showAccountDialog so it behaves like the Account button in
		// the registration dialog.
		PreferenceScreen myAccountScreen = getPreferenceManager().createPreferenceScreen(this);
		myAccountScreen.setKey("accountScreen");
		myAccountScreen.setPersistent(false);
		myAccountScreen.setTitle(R.string.myaccountsstring);
		myAccountScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				showAccountDialog();
				return true;
			}
		});
		root.addPreference(myAccountScreen);
		
		
		// Shown only when Globals.featureWeather is set. A click finishes with returnStatus
		// "Weather".
		if(Globals.featureWeather) {
			PreferenceScreen weatherScreen = getPreferenceManager().createPreferenceScreen(this);
			weatherScreen.setKey("weatherScreen");
			weatherScreen.setPersistent(false);
			weatherScreen.setTitle(R.string.weatherforecastsstring);
			weatherScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Bundle bundle = new Bundle();
					bundle.putString("returnStatus", "Weather");
					Intent mIntent = new Intent();
					mIntent.putExtras(bundle);
					setResult(Activity.RESULT_OK, mIntent);
					finish();
					return true;
				}
			});
			root.addPreference(weatherScreen);
		}
		
		// The newsletter, rate and what's new entries all finish with their own returnStatus, so
		// the caller performs the action once this activity has closed.
		PreferenceScreen subscribeNewsletterScreen = getPreferenceManager().createPreferenceScreen(this);
		subscribeNewsletterScreen.setKey("newsletterScreen");
		subscribeNewsletterScreen.setPersistent(false);
		subscribeNewsletterScreen.setTitle(R.string.pw59subscribetonewsletterstring);
		subscribeNewsletterScreen.setSummary(R.string.pw59subscribenewsletterdescstring);
		subscribeNewsletterScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Bundle bundle = new Bundle();
	          	bundle.putString("returnStatus", "Newsletter");
	          	Intent mIntent = new Intent();
	          	mIntent.putExtras(bundle);
	          	setResult(Activity.RESULT_OK, mIntent);
	          	finish();
				return true;
			}
		});
		root.addPreference(subscribeNewsletterScreen);
		
		PreferenceScreen rateScreen = getPreferenceManager().createPreferenceScreen(this);
		rateScreen.setKey("rateScreen");
		rateScreen.setPersistent(false);
		rateScreen.setTitle(R.string.pw59rateandreviewstring);
		rateScreen.setSummary(R.string.rateandreviewpromptstring);
		rateScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Bundle bundle = new Bundle();
	          	bundle.putString("returnStatus", "Rate");
	          	Intent mIntent = new Intent();
	          	mIntent.putExtras(bundle);
	          	setResult(Activity.RESULT_OK, mIntent);
	          	finish();
				return true;
			}
		});
		root.addPreference(rateScreen);
		
		

		PreferenceScreen whatsNewScreen = getPreferenceManager().createPreferenceScreen(this);
		whatsNewScreen.setKey("whatsnew");
		whatsNewScreen.setPersistent(false);
		whatsNewScreen.setTitle(R.string.whatsnewstring);
		whatsNewScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Bundle bundle = new Bundle();
				bundle.putString("returnStatus", "WhatsNew");
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				setResult(Activity.RESULT_OK, mIntent);
				finish();
				return true;
			}
		});
		root.addPreference(whatsNewScreen);
		
		// The permissions entry exists only when Globals.gAnagogFeatures is set, and it opens the
		// opt-in dialog.
		if(Globals.gAnagogFeatures) { 
			PreferenceScreen permissionsScreen = getPreferenceManager().createPreferenceScreen(this);
			permissionsScreen.setKey("permissionsScreen");
			permissionsScreen.setPersistent(false);
			permissionsScreen.setTitle(R.string.permissionsstring);
			permissionsScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					
					showPermissionsDialog();

					return true;
				}
			});
			root.addPreference(permissionsScreen);
		}

		// Opens the about activity directly through setIntent, so no result comes back.
		PreferenceScreen advancedSettingsScreen = getPreferenceManager().createPreferenceScreen(this);
		advancedSettingsScreen.setKey("aboutPrefsScreen");
		advancedSettingsScreen.setPersistent(false);
		advancedSettingsScreen.setTitle(R.string.aboutpathawaystring);
		root.addPreference(advancedSettingsScreen);
		advancedSettingsScreen.setIntent(new Intent(getBaseContext(), 
				Globals.getClass("AboutDialog")));
		
		// Opens a sub-screen at start by simulating a tap at its list position. This relies on
		// getOrder matching that position, which holds because orders are assigned in the order
		// items are added and every root item is shown. That also covers the extra coordinates
		// entry in edition 35. Only 3 (map display) is mapped. gStartPrefsID is cleared once used,
		// so a rebuild from saveAndReloadPrefs does not open it again.
		if(gStartPrefsID != -1) {
			int cIndex=-1;
			switch(gStartPrefsID) {
			case 3: cIndex=mapDisplayScreen.getOrder(); break;
			default:
				break;
			}
			gStartPrefsID=-1;
			if(cIndex >=0)
				root.onItemClick(null, null, cIndex, 0);
		}
		
		
		return root;
	}
	
	
	/**
	 * A null data intent, such as from a sub-screen cancelled without extras, changes nothing.
	 * Each case also requires RESULT_OK before reading extras, and request codes not listed here
	 * are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data != null) {
			Bundle extras = data.getExtras();

			int dataIndex;
			int dataSize;
			int dataColor;
			int dataFillColor;
			int portraitOpt;
			int landscapeOpt;
		
			switch(requestCode) {
			
			// Only updates the cached fields. The native library receives them on the next
			// savePrefs call. The gSupportsRadials check matches the condition under which the
			// marker entry exists.
			case 0: //position marker
				if(resultCode == RESULT_OK && gSupportsRadials) {
					positionMarkerIndex=extras.getInt("dataIndex");
					positionMarkerSize=extras.getInt("dataSize");
					positionMarkerColor=extras.getInt("dataColor");
				}
				break;
			// Only the "UNITSCHANGED" result triggers a save and rebuild, which refreshes unit
			// labels and native-derived values. Any other result string is ignored.
			case 8: //general or map display settings were changed
				if(resultCode == RESULT_OK) {
					String s=extras.getString("result");
					if(s.equals("UNITSCHANGED")) {
						saveAndReloadPrefs();
					}
				}
				break;
			// Unlike the position marker, dashboard options and style are sent to the native
			// library as soon as the result arrives.
			case 212: //dashboard style
				if(resultCode == RESULT_OK) {
					dataIndex=extras.getInt("dataIndex");
					dataSize=extras.getInt("dataSize");
					dataColor=extras.getInt("dataColor");
					dataFillColor=extras.getInt("dataFillColor");
					portraitOpt=extras.getInt("portraitOpt");
					landscapeOpt=extras.getInt("landscapeOpt");
			
					nativeLib.setDashboardOptions(portraitOpt, landscapeOpt);
					nativeLib.setLineStyleAttr("dashboard",  dataIndex, dataSize, dataColor, dataFillColor);
				}
				break;
			}
		}
	}
	
	/**
	 * Writes only the position marker, and only when radials are supported. saveAndReloadPrefs
	 * calls this before rebuilding so the reload does not discard the cached values.
	 */
	@Override
	public void savePrefs() {
		if(gSupportsRadials) {
			//color and style
			nativeLib.setPositionMarker(positionMarkerIndex,positionMarkerSize,positionMarkerColor);
		}
	}
	
	/**
	 * Adds nothing beyond the base class behaviour.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}
}
