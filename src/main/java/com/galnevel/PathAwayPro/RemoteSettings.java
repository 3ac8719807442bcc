package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;

/**
 * Top-level location-sharing menu. Each entry opens another activity, and the screen is only built
 * when the remote database opened with a non-negative dbState.
 */
public class RemoteSettings extends PWPreferenceActivity
	implements Preference.OnPreferenceChangeListener
{
	private static final String TAG = "RemoteSettings";
	
	// the bits (flags) of gRemoteTracking
	private static int REMOTESEND_ENABLED = 4;
	private static int REMOTETRACKING_AUTOCENTER = 2; // (not used)
	private static int REMOTETRACKING_ENABLED = 1;
	
	// global variables to define menu components (flags)
	static final int PWSLFLAG_ISTOGGLE = 0x70 | 0x1000;

	static int PWSLFLAG_DOTDOTDOT=256;
	static int PWSLFLAG_POPUP=512;	// flag that indicates this item goes to a pop-up menu 
	static int PWSLFLAG_EXITCLICK=1024;	// flag that indicates this item closes the top part of the
	// listview when clicked

	static int PWSLFLAG_LEVELMASK=0x0000F;

	// toggle stuff
	static final int PWSLFLAG_CHECKED=4096;
	static final int PWSLFLAG_MULTISTATE=8192;
	
	static final int PWSLFLAG_NOEXIT=16384;
	
	
	static int PWSLFLAG_RADIOSTART=1*16;		// value to set a toggle list member as the the first
									// in a series of radio buttons
	static int PWSLFLAG_RADIOSTOP=4*16;       // value to set a toggle list member as the the last in a sequence
                                    // such that a separator will be put after it in the display.

	static int PWSLFLAG_RADIO=2*16;            // invisible value that may be or-ed into a toggle list member's value in 
                                    // order to create a set of mutually exclusive pick lists
	static int PWSLFLAG_RADIOMASK=PWSLFLAG_RADIOSTART | PWSLFLAG_RADIO | PWSLFLAG_RADIOSTOP;
								 
	// flag that marks the string as a pointer
	static int PWSLFLAG_STRisPTR=128;
	
	
	private final static int ACTIVITY_VIEWREMOTES = 3;
	private final static int ACTIVITY_EDIT_SEND_DETAILS = 4;
	
	NativeLib nativeLib;
	String gLocDistUnits = "";
	int gRemoteActiveIndex = 0;
	
	static final int FOLLOWREMOTEUSER_POINT=1;
	boolean gSupportsRemoteTracking = false;
	
	// database
	RemoteDB remoteDB = null;
		
	public RemoteSettings()
	{
		// put a default string
		setTitle(R.string.sharesettingsstring);
	
	}
	
	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
	    super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		if (remoteDB == null)
			remoteDB = new RemoteDB(this);
		
		// With a negative dbState no preference screen is set and no change listener is attached,
		// so the activity shows no entries.
		if(remoteDB != null && remoteDB.dbState >= 0)
		{
			// set the preference hierarchy
			setPreferenceScreen(createPreferenceHierarchy());
			// set the change listener
			getPreferenceScreen().setOnPreferenceChangeListener(this);
		}
	}
	
	/**
	 * The new value is parsed as a decimal int and used directly as an index into the entries. It
	 * must lie in 0..entries.length-1: "2" shows the third entry's text, a non-numeric value
	 * throws NumberFormatException, and an out-of-range value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int setListSummaryChange(String prefName, Object newValue)
	{
		// get the preference item
		ListPreference aList = (ListPreference)this.getPreferenceScreen().findPreference(prefName);
		// change the summary information
		int result = Integer.parseInt(newValue.toString());
		int index = result;
		CharSequence[] cs = aList.getEntries();
		aList.setSummary(cs[index]); // <--This updates the summary to the text of the selected item
		return result;
	}
	
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// check to see what preference is being changed
		String k = preference.getKey();
		
		return true;
	}

	private void setEditTextSeconds(EditTextPreference ePref, double val)
	{
		// The cast truncates toward zero, so 12.9 is shown and stored as "12".
		String vStr = Integer.toString( (int) val);
		ePref.setSummary( vStr + " " + getResources().getString(R.string.gpsadvancedsecondslabel) );
		ePref.setText(vStr);
	}
	
	private void setEditTextMinutes(EditTextPreference ePref, double val)
	{
		// String.format uses the default locale, so 1.5 becomes "1.50" or "1,50" depending on its
		// decimal separator. The same text goes into both the summary and the field.
		String vStr = String.format("%.2f", val);	
		ePref.setSummary( vStr + " " + getResources().getString(R.string.pw41minutesstring) );
		ePref.setText(vStr);
	}
	
	private void setEditTextDist(EditTextPreference ePref, double val)
	{
		String vStr = String.format("%.2f", val);
		
		// gLocDistUnits is empty until createPreferenceHierarchy reads it from nativeLib, so this
		// must only be called after that.
		ePref.setSummary( vStr + " " + gLocDistUnits );
		ePref.setText(vStr);
	}

	
	/**
	 * The screen only carries an intent and has no click listener. The framework starts
	 * ViewRemotes without a request code, so nothing from this list reaches onActivityResult.
	 */
	private PreferenceScreen addSendLocationsButton()
	{
		PreferenceScreen aPrefItem = null;
		
		aPrefItem = this.getPreferenceManager().createPreferenceScreen(this);
		aPrefItem.setKey("remoteSendScreen");
		aPrefItem.setPersistent(false);
		aPrefItem.setTitle(getResources().getText(R.string.pw59sendlocationsstring)+"...");

		// tell the remote list which kind of remotes to show
		Bundle bundle = new Bundle();
		// ViewRemotes picks its list from "remoteType": "send", "share" or "retrieve".
		bundle.putString("remoteType", "send");
		
		// launch the Activity with the intent
		Intent iSendRemotes = new Intent(getBaseContext(),ViewRemotes.class);
		iSendRemotes.putExtras(bundle);
		aPrefItem.setIntent(iSendRemotes);

		return aPrefItem;
	}
	
	private PreferenceScreen addShareLocationsButton()
	{
		PreferenceScreen aPrefItem = null;
		
		aPrefItem = this.getPreferenceManager().createPreferenceScreen(this);
		aPrefItem.setKey("remoteShareScreen");
		aPrefItem.setPersistent(false);
		aPrefItem.setTitle(getResources().getText(R.string.sharewithstring)+"...");

		// tell the remote list which kind of remotes to show
		Bundle bundle = new Bundle();
		bundle.putString("remoteType", "share");
		
		// launch the Activity with the intent
		final Intent iSendRemotes = new Intent(getBaseContext(),ViewRemotes.class);
		iSendRemotes.putExtras(bundle);
		aPrefItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Started for result so that a show-on-map choice made in the list can be passed
				// back through onActivityResult.
				startActivityForResult(iSendRemotes,ACTIVITY_VIEWREMOTES);
				return true;
			}
		});

		return aPrefItem;
	}
	

	// the button opens the editor for the send details
	private PreferenceScreen addSendSettingsButton()
	{
		PreferenceScreen aPrefItem = null;
		
		aPrefItem = this.getPreferenceManager().createPreferenceScreen(this);
		aPrefItem.setKey("remoteSendSettingsScreen");
		aPrefItem.setPersistent(false);
		aPrefItem.setTitle(getResources().getText(R.string.sendsettingsstring)+"...");
		Preference.OnPreferenceClickListener l = 
				new Preference.OnPreferenceClickListener()
				{
					// provide the click listener needed to handle the button click
					public boolean onPreferenceClick(Preference preference)
					{
						editSendInfo();
						
						return true;
					}
				};
		aPrefItem.setOnPreferenceClickListener(l);
		
		return aPrefItem;
	}


	/**
	 * Opens the editor on the first record returned by getRemoteDBInfo(this, 0). If there are no
	 * records it returns without starting anything. The edited values come back under
	 * ACTIVITY_EDIT_SEND_DETAILS.
	 */
	private void editSendInfo()
	{
		Bundle bundle = null;
		RemoteDBInfoType [] ids = null;
		
		// get the records of my remote
		ids = remoteDB.getRemoteDBInfo(this, 0);
		// check to see if we have any entries

		int count = (ids != null ? ids.length : 0);
		Log.d("RemoteSettings", "editSendInfo count: " + count);

		
		if(count > 0)
		{
			String [] removedRemoteIDs = new String[(count <= 0 ? 1 : count)];
		} 
		// nothing in the array, no need to trigger the activity
		else return;
		
		// marshall the data to pass to the Activity via the Intent
		// this case passes info for editing a remote
		bundle = new Bundle();
		bundle.putBoolean("isNew", false);
		
		// pass all the editable fields
		int ID = ids[0].id;
		String title = ids[0].name;
		int status = ids[0].state;
		int trackingOptions = ids[0].trackInfoFlags;
		String serviceType = ids[0].service;
		String serviceAddress = ids[0].address;
		String username = ids[0].accountName;
		String password = ids[0].accountPassword;
		String icon = ids[0].iconstr;
		String remoteType = ids[0].remoteIDType;
		double remoteLatitude = ids[0].latitude;
		double remoteLongitude = ids[0].longitude;
		int displayColor = ids[0].color;

		bundle.putInt("ID", ID);
		bundle.putString("name", title);
		// The notes are stored as the record's desc, where the save writes them back.
		bundle.putString("notes", ids[0].desc);
		bundle.putString("iconStr", icon);
		// "remoteType" fixes the editor's mode, while "remoteIDType" carries the record's own
		// type.
		bundle.putString("remoteType", "send");
		bundle.putString("remoteIDType", remoteType);
		
		bundle.putString("service", serviceType);
		bundle.putString("address", serviceAddress);
		bundle.putString("accountName", username);
		bundle.putString("password", password);
		bundle.putInt("color", displayColor);
		bundle.putInt("status", status);
		
		Intent iRemote = new Intent(getBaseContext(),EditRemoteInfo.class);
		iRemote.putExtras(bundle);
		startActivityForResult(iRemote,ACTIVITY_EDIT_SEND_DETAILS);

	}
	
	

	
	private PreferenceScreen addRetrieveLocationsButton()
	{
		PreferenceScreen aPrefItem = null;
		
		aPrefItem = this.getPreferenceManager().createPreferenceScreen(this);
		aPrefItem.setKey("remoteRetrieveScreen");
		aPrefItem.setPersistent(false);
		aPrefItem.setTitle(getResources().getText(R.string.pw42retrievelocationsstring)+"...");
		Preference.OnPreferenceClickListener l = 
				new Preference.OnPreferenceClickListener()
				{
					// provide the click listener needed to handle the button click
					public boolean onPreferenceClick(Preference preference)
					{
						Intent iSendRemotes = new Intent(getBaseContext(),ViewRemotes.class);
						// marshall the data to pass to the Activity via the Intent
						Bundle bundle = new Bundle();
						bundle.putString("remoteType", "retrieve");
						iSendRemotes.putExtras(bundle);
						
						// Started for result so that a show-on-map choice made in the list can be
						// passed back through onActivityResult.
						startActivityForResult(iSendRemotes,ACTIVITY_VIEWREMOTES);
						
						return true;
					}
				};
		aPrefItem.setOnPreferenceClickListener(l);
		
		return aPrefItem;
	}


	// This is how you would create a PreferenceScreen, then fill it with whatever preferences you want 
	private PreferenceScreen createPreferenceHierarchy() {

		// serviceScreen is reassigned to a fresh screen after each one is added to root, so
		// reusing the variable does not disturb screens already added.
		PreferenceScreen root = null, serviceScreen = null;

		// This must run first, because gLocDistUnits and the click handlers depend on nativeLib.
		// The cast requires the application object to be a PathAwayApp.
		nativeLib = ((PathAwayApp)getApplicationContext()).getNativeLib();
		nativeLib.setActiveActivity(this);
		
		gLocDistUnits = nativeLib.getDistUnitsLabel();
		
		// Root
		root = this.getPreferenceManager().createPreferenceScreen(this);
		// Entries appear in the order they are added to root below.
		setTitle(R.string.locationsharingstring);
		
		// services
		if(Globals.featureRemoteServicesOptions)
		{
			serviceScreen = this.getPreferenceManager().createPreferenceScreen(this);
			serviceScreen.setKey("remoteServicesScreen");
			serviceScreen.setPersistent(false);
			serviceScreen.setTitle(getResources().getText(R.string.pw59remoteservicesstring)+"...");
			root.addPreference(serviceScreen);
			// launches the list of remote services
			serviceScreen.setIntent(new Intent(getBaseContext(), ViewRemoteServices.class));
		}
		
		
		// sending
		if(Globals.featureMultipleRemoteSendLocations)
			root.addPreference(addSendLocationsButton());
		// if using single send to...
		else
		{
			root.addPreference(addSendSettingsButton());
			root.addPreference(addShareLocationsButton());
		}
		
		
		if(Globals.featureRemoteServicesOptions)
			root.addPreference(addRetrieveLocationsButton());
		
		
		// set up auto-send settings screen
		serviceScreen=this.getPreferenceManager().createPreferenceScreen(this);
		serviceScreen.setKey("remoteSendSettingsScreen");
		serviceScreen.setPersistent(false);
		serviceScreen.setTitle(getResources().getText(R.string.pw59autosendsettingsstring)+"...");
		Preference.OnPreferenceClickListener sendSettingsListener = 
				new Preference.OnPreferenceClickListener()
				{
					// provide the click listener needed to handle the button click
					public boolean onPreferenceClick(Preference preference)
					{
						Intent iRemoteSendSettings = new Intent(getBaseContext(), RemoteSettingsAutoSend.class);
						// The request codes 123, 124, 125 and 128 match no case in
						// onActivityResult, so results from these screens are ignored.
						startActivityForResult(iRemoteSendSettings,123);
						
						
						return true;
					}
				};
		serviceScreen.setOnPreferenceClickListener(sendSettingsListener);
		root.addPreference(serviceScreen);

		
		// set up autoretrieve settings screen
		serviceScreen=this.getPreferenceManager().createPreferenceScreen(this);
		serviceScreen.setKey("remoteRetrieveSettingsScreen");
		serviceScreen.setPersistent(false);
		serviceScreen.setTitle(getResources().getText(R.string.pw59autoretrievesettingsstring)+"...");
		Preference.OnPreferenceClickListener retrieveSettingsListener = 
				new Preference.OnPreferenceClickListener()
				{
					// provide the click listener needed to handle the button click
					public boolean onPreferenceClick(Preference preference)
					{
						Intent iRemoteRetrieveSettings = new Intent(getBaseContext(), RemoteSettingsAutoRetrieve.class);
						startActivityForResult(iRemoteRetrieveSettings,124);
						
						
						return true;
					}
				};
		serviceScreen.setOnPreferenceClickListener(retrieveSettingsListener);
		root.addPreference(serviceScreen);

		// set up map display settings screen
		serviceScreen=this.getPreferenceManager().createPreferenceScreen(this);
		serviceScreen.setKey("remoteDisplayPrefsScreen");
		serviceScreen.setPersistent(false);
		serviceScreen.setTitle(getResources().getString(R.string.pw41mapdisplaystring)+"...");
		Preference.OnPreferenceClickListener displaySettingsListener = 
				new Preference.OnPreferenceClickListener()
				{
					// provide the click listener needed to handle the button click
					public boolean onPreferenceClick(Preference preference)
					{
						Intent iRemote = new Intent(getBaseContext(), RemoteSettingsMapDisplay.class);
						startActivityForResult(iRemote,125);
						
						
						return true;
					}
				};
		serviceScreen.setOnPreferenceClickListener(displaySettingsListener);
		root.addPreference(serviceScreen);

		
		// add the auto-centering preferences
		serviceScreen=this.getPreferenceManager().createPreferenceScreen(this);
		// this screen controls remote autocentering
		serviceScreen.setKey("autoCenterPrefsScreen");
		serviceScreen.setPersistent(false);
		serviceScreen.setTitle(getResources().getString(R.string.pw59remoteautocenterremotesstring)+"...");
		Preference.OnPreferenceClickListener autoCenterListener = 
				new Preference.OnPreferenceClickListener()
				{
					// provide the click listener needed to handle the button click
					public boolean onPreferenceClick(Preference preference)
					{
						Intent iAutoCenter = new Intent(getBaseContext(), RemoteSettingsAutoCenter.class);
						startActivityForResult(iAutoCenter,128);
						
						
						return true;
					}
				};
		serviceScreen.setOnPreferenceClickListener(autoCenterListener);
		root.addPreference(serviceScreen);

		
		
		return root;
	}


	// handle activity intent results
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// data is null when the child finishes without calling setResult, for example on back.
		if (data == null)
			return;
		
		// marshall the intent bundle
		Bundle bundle = data.getExtras();
		
        // from the remote view: pass a show-on-map request back to the caller
        // from the send details editor: save the edited record
		switch(requestCode) {
		case ACTIVITY_VIEWREMOTES: {

				if (bundle != null) {
					double latitude, longitude;
					int recordID;
					
					// A non-null bundle must contain "returnStatus"; if it is missing, the equals
					// call below throws NullPointerException.
					String returnStatus = bundle.getString("returnStatus");
					String dbName = bundle.getString("dbName");
					latitude = bundle.getDouble("latitude");
					longitude = bundle.getDouble("longitude");
					recordID = bundle.getInt("recordID");
				
					// Only a show-on-map request is forwarded. Other statuses leave this screen
					// open, and the child's resultCode is not checked in this case.
					if(returnStatus.equals("REMOTE_SHOWONMAP"))
					{
						// prepare the results
						bundle = new Bundle();
						bundle.putString("returnStatus", returnStatus);
						bundle.putInt("recordID", recordID);
						bundle.putString("dbName", dbName);
						bundle.putDouble("latitude", latitude);
						bundle.putDouble("longitude", longitude);
						
						Intent resultIntent = new Intent();
						resultIntent.putExtras(bundle);
						// finish() hands this result to whichever activity started RemoteSettings.
						setResult(RESULT_OK, resultIntent);
						  
						// all done...
						finish();
					}
				}
		}	// case ACTIVITY_VIEWREMOTES
		break;
		
		case ACTIVITY_EDIT_SEND_DETAILS: {

			if (resultCode == RESULT_OK) {
				
				String oldname = data.getStringExtra("oldname");
				String name = data.getStringExtra("name");
				String iconStr = data.getStringExtra("iconStr");
				String notes = data.getStringExtra("notes");
				// ID defaults to -1 if the editor omits it.
				int	ID = data.getIntExtra("ID",-1);
				
				String service = data.getStringExtra("service");
				String address = data.getStringExtra("address");
				String remoteType = data.getStringExtra("remoteIDType");
				String accountName = data.getStringExtra("accountName");
				String password = data.getStringExtra("password");
				// If these extras are missing, status falls back to 1 and color to Color.BLUE.
				int status = data.getIntExtra("status", 1);
				int color = data.getIntExtra("color", Color.BLUE);
				
				// save the data that the user has edited
		        remoteDB.updateRemote(this, ID, 0, name, iconStr, notes, service,
						  address, remoteType, accountName, password, color, status, -1);
				
			}
		}	// case ACTIVITY_EDIT_SEND_DETAILS
		break;
		
		}
	}
	
	public void savePrefs() {
	}
}
