/*
 * Shows a form for starting a new trip, with options to keep following the active route or point,
 * record a track and reset trip data, and a choice of activity. createPreferenceHierarchy reads
 * the follow state, current activity, track-recording preference and recent activities from the
 * native library, and sets the checkbox defaults from them. saveDialog sends the activity and the
 * three checkbox choices to the native library and closes without setting an activity result;
 * Cancel only closes. The activity picker is launched with request code 5 and answered in
 * onActivityResult.
 */
package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;

public class NewTripDialog extends PreferenceActivity  {
	
	private static final String TAG = "NewTripDialog";
	
	// JNI object reference
    NativeLib nativeLib; 				// JNI library interface
 
	/**
	 * Follow state: 0 means nothing is followed, 1 or -1 show the route file name, 2 shows the
	 * point name, and other values give an empty summary.
	 */
	int gFollowTrack = 0;
	
	String gActivityString=new String("");

	/**
	 * Bit field read from the tracking preferences; only bit 0 is used, e.g. 1 or 3 starts record
	 * track checked, while 0 or 2 does not.
	 */
	int gTrackRecordBy = 0;
	
	CheckBoxPreference recordTrackButton;
	CheckBoxPreference followActiveRouteButton;
	CheckBoxPreference resetTripButton;
	
	String[] gRecentList = null;
	
	 // onResume()
    // Called for startup and whenever the dialog is resumed  
	protected void onResume() {
		super.onResume();
        
	}

    // onPause()
    // Called if any system dialog is shown
	protected void onPause() {
		super.onPause();
	
	}
	
	// onCreate()
	// Called when the Android activity starts up
	protected void onCreate(Bundle savedInstanceState) {
		        
		super.onCreate(savedInstanceState);
        
        setPreferenceScreen(createPreferenceHierarchy());
      
        // The layout supplies the OK and Cancel buttons looked up below.
        this.setContentView(R.layout.prefswithokbutton);
        
        Button OkButton = (Button)findViewById(R.id.ok);			
		if (OkButton == null) {
			LinearLayout buttonRow = (LinearLayout) findViewById(R.id.buttonbar_layout);
			OkButton = (Button) buttonRow.findViewById(R.id.ok);			
		}
		if (OkButton != null) {
			OkButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {saveDialog(); }} );
		} else {
			Log.d(TAG,"Can't find OkButton: " );
		}
		
		Button CancelButton = (Button)findViewById(R.id.cancel);
		// Cancel only closes the form; nothing is sent to the native library.
		CancelButton.setOnClickListener(new Button.OnClickListener() { 
			public void onClick(View v) {cancelDialog(); }} );
		
	}

	private PreferenceScreen createPreferenceHierarchy() {
       
		// Registers this activity with the native library before querying its state.
		nativeLib = ((PathAwayApp)this.getApplicationContext()).getNativeLib();
		nativeLib.setActiveActivity(this);
	    
	    gFollowTrack = nativeLib.getFollowTrackState();
	    
	    gActivityString = nativeLib.getCurrentActivityState();

        // Get the name of the currently followed route if there is one
        String followrouteName = nativeLib.getFollowRouteName();
        
        nativeLib.getActiveTrackName();

        // Get the name of the currently followed point if there is one
        String followPointName = nativeLib.getFollowPointName();
        
	    gTrackRecordBy = nativeLib.getPrefsTrackingTrackRecordBy();
	
	    gRecentList = nativeLib.getRecentActivitiesList();
	    
        // Strips the directory so the summary shows only the route file name.
        File routefile = new File(followrouteName);        
        followrouteName = routefile.getName();

		// Root of the hierarchy.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		   	
	    // Top-level dialog box
	    setTitle(R.string.newtripform);
       
	    // Add a form section with checkbox to start recording
       
        PreferenceCategory routeTripGroup = new PreferenceCategory(this);
        routeTripGroup.setPersistent(false);
        routeTripGroup.setTitle(R.string.pw58navigationstring);            
        root.addPreference(routeTripGroup);
		
		followActiveRouteButton = new CheckBoxPreference(this);
		followActiveRouteButton.setKey("followroute");
		followActiveRouteButton.setPersistent(false);
		followActiveRouteButton.setTitle(R.string.pw54followactiveroutestring);
        if (gFollowTrack==0)
        	followActiveRouteButton.setSummary(R.string.pw58noactiveroutestring);
        else {
            switch (gFollowTrack) {
            case 1:
            case -1:
            	followActiveRouteButton.setSummary(followrouteName); 
            	break;
            case 2:
            	followActiveRouteButton.setSummary(followPointName);
            	break;
            default:
            	followActiveRouteButton.setSummary("");
            	break;
        	}     	
        }
			
		// Starts checked for any nonzero follow state, including a followed point or state -1.
		followActiveRouteButton.setChecked(gFollowTrack!=0);
		routeTripGroup.addPreference(followActiveRouteButton);
		
				
		recordTrackButton = new CheckBoxPreference(this);
		recordTrackButton.setKey("recordtrack");
		recordTrackButton.setTitle(R.string.newtriprecordtrackcheckbox);
		recordTrackButton.setSummary(R.string.pw58trackloghelp);
		recordTrackButton.setPersistent(false);
		recordTrackButton.setChecked((gTrackRecordBy & 1)!=0);	
		routeTripGroup.addPreference(recordTrackButton);
		
		resetTripButton = new CheckBoxPreference(this);
		resetTripButton.setKey("resettrip");
		resetTripButton.setPersistent(false);
		resetTripButton.setTitle(R.string.pw58resettripstring);
		resetTripButton.setSummary(R.string.pw58resettriphelp);
		// Resetting trip data is on by default.
		resetTripButton.setChecked(true);
		routeTripGroup.addPreference(resetTripButton);

		// ---------------------------------------------------------
        // Activity selection screen    
        PreferenceCategory activityCategory = new PreferenceCategory(this);
        activityCategory.setTitle(R.string.pw54activitystring);        
        root.addPreference(activityCategory);
        
        PreferenceScreen activityScreen = getPreferenceManager().createPreferenceScreen(this);
        activityScreen.setKey("activity");
        activityScreen.setPersistent(false);
        activityScreen.setTitle(R.string.pw54activitystring);
        activityScreen.setSummary(Util.getActivityIconTitle(gActivityString));
        activityCategory.addPreference(activityScreen);
        
        activityScreen.setOnPreferenceClickListener(
	        	new Preference.OnPreferenceClickListener() {                 
	        		public boolean onPreferenceClick(Preference preference) {
						
	        			Intent intent = new Intent(getBaseContext(),SelectIconGrid.class);
	        			intent.putExtra("selectedID",gActivityString);
	        			intent.putExtra("iconType",1);
	        			intent.putExtra("recentList",gRecentList);
	        			// Request code 5 is the case onActivityResult matches to take the picked
	        			// icon.
	        			startActivityForResult(intent,5);
	        			// This will call onActivityResult
	        			
	        			return true;
	        		}});
        
		return root;
	}
	
	protected void onStop() {
		super.onStop();
	}

	void saveDialog()
	{			
		nativeLib.setActivityType(gActivityString);
        // Each checkbox becomes 0 or 1 for the native call; e.g. follow on, record off and reset
        // on gives startNewTrip(1,1,0,1).
        int newTripFollowRoute = followActiveRouteButton.isChecked() ? 1 : 0;
        int newTripRecordTrack = recordTrackButton.isChecked() ? 1 : 0;
        int newTripResetTrip   = resetTripButton.isChecked()   ? 1 : 0;
        
		nativeLib.startNewTrip(1,newTripFollowRoute,newTripRecordTrack,newTripResetTrip);
     
		// No activity result is set, so the caller sees RESULT_CANCELED whether the trip was
		// started or not.
		finish();	     
	}

	void cancelDialog()
	{		
		finish();
	}	
	
	// onActivityResult - if an activity is returning, set the result in the right field
	@Override
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
		super.onActivityResult(requestCode, resultCode, data);
		
		if (data!=null) {
			switch (requestCode) {
				case 5: 
					Bundle extras = data.getExtras();
					// The picker returns the chosen identifier under selectedIcon, and the
					// activity row summary is refreshed to match.
					gActivityString = extras.getString("selectedIcon");
					PreferenceScreen activityScreen = (PreferenceScreen) getPreferenceScreen().findPreference("activity");
			        if (activityScreen!=null) 
			        	activityScreen.setSummary(Util.getActivityIconTitle(gActivityString));			        
					break;		
			}
		}		
	}	
	
}
