/*
 * Shows a preference-style form for choosing how a selected point becomes a route, and which
 * activity to tag it with. It returns the choice to the caller as a command string. onCreate reads
 * the hasCurrentPosition extra before building the preference tree, because that flag decides
 * whether the 'from current to selected' option exists. createPreferenceHierarchy pulls the follow
 * state, current activity and recent activities from the native library, then builds up to four
 * checkboxes whose click listeners keep exactly one checked. onActivityResult stores the activity
 * picked in SelectIconGrid, and saveDialog passes it to the native library before returning
 * RESULT_OK with the command.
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

public class NewRouteDialog extends PreferenceActivity  {
	
	private static final String TAG = "NewRouteDialog";
	
	// JNI object reference
    NativeLib nativeLib; 				// JNI library interface
 
	/**
	 * Follow state from the native library: 0 means nothing is followed, 2 shows the followed
	 * point's name, and any other value shows the route file; any nonzero value adds the 'add to
	 * current' section.
	 */
	int gFollowTrack = 0;
	
	/**
	 * Activity identifier shown in the activity row and sent to the native library on OK; it is
	 * replaced from the native library and again when the icon picker returns.
	 */
	String gActivityString="Boat";
	
	/**
	 * Stays true when the launching intent has no extras or no hasCurrentPosition key; false
	 * removes the 'from current to selected' checkbox and makes 'at selected' the default.
	 */
	private boolean hasCurrentPosition = true;
	
	/**
	 * newRouteAddToCurrentButton stays null when nothing is followed, and
	 * newRouteAddToSelectedButton stays null without a current position, so every use of these two
	 * checks for null first.
	 */
	CheckBoxPreference newRouteAddToCurrentButton;
	CheckBoxPreference newRouteAddToSelectedButton;
	CheckBoxPreference newRouteAddAtSelectedButton;
	CheckBoxPreference newRouteToPointOnlyButton;
	
	/**
	 * Recent activity identifiers handed to the icon picker.
	 */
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
        // The layout supplies the OK and Cancel buttons looked up below.
        this.setContentView(R.layout.prefswithokbutton);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// get current position setting from startup parameters
        	hasCurrentPosition = extras.getBoolean("hasCurrentPosition",true);
        }       
        
        setPreferenceScreen(createPreferenceHierarchy());

        Button OkButton = (Button)findViewById(R.id.ok);			
		if (OkButton == null) {
			// Falls back to searching the button bar row when the OK button is not found directly
			// in the content view.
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
		if (CancelButton != null) {
			// Closes without setting a result, so the caller gets RESULT_CANCELED with no data.
			CancelButton.setOnClickListener(new Button.OnClickListener() { 
				public void onClick(View v) {finish(); }} );
		}
	}

	private PreferenceScreen createPreferenceHierarchy() {
       
		// Registers this activity with the native library before querying its state.
		nativeLib = ((PathAwayApp)this.getApplicationContext()).getNativeLib();
		nativeLib.setActiveActivity(this);
	    
	    gFollowTrack = nativeLib.getFollowTrackState();
	    
	    gActivityString = nativeLib.getCurrentActivityState();
	    
	    gRecentList = nativeLib.getRecentActivitiesList();
	
		// Root of the hierarchy.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		   	
	    // Top-level dialog box
	    setTitle(R.string.pointinfoaddtoroutebutton);
       
	    // If we are currently following a GPS route or driving to a point, 
		// add a form section at top 
	    
		if (gFollowTrack!=0) {		
		
	        // This section exists only when something is followed, and its checkbox starts
	        // checked, so adding to the current route or point is then the default.
	        PreferenceCategory fromGroup = new PreferenceCategory(this);
	        fromGroup.setTitle(R.string.pw42currentroutestring);        
	        root.addPreference(fromGroup);
		
			newRouteAddToCurrentButton = new CheckBoxPreference(this);
			newRouteAddToCurrentButton.setKey("addtocurrent");
			newRouteAddToCurrentButton.setPersistent(false);
			newRouteAddToCurrentButton.setTitle(R.string.pw54addtocurrentstring);
	        
	        // Set summary line to either currently driving point, or current route
	        if (gFollowTrack==2) {
	    		String pointname = nativeLib.getFollowPointName();
	        	newRouteAddToCurrentButton.setSummary("Pt: " + pointname);
	        } else {
	        	String routename=nativeLib.getFollowRouteName();
	        	if (routename!=null) {
	                // Only the file name part of the route path is used, e.g. a path ending in
	                // /routes/coast.rte gives coast.rte.
	                File routefile = new File(routename);
	    			newRouteAddToCurrentButton.setSummary(routefile.getName());
	        	}
	        }			
			newRouteAddToCurrentButton.setSummary(R.string.newrouteaddtocurrentcheckbox);
			newRouteAddToCurrentButton.setChecked(true);
			fromGroup.addPreference(newRouteAddToCurrentButton);
		}
		  
	    PreferenceCategory radioGroup = new PreferenceCategory(this);
	    
	    radioGroup.setTitle(R.string.newrouteform);
	      
	    root.addPreference(radioGroup);
		
	    // Checkboxes that act as a group of radio buttons
	    
	    if (hasCurrentPosition) {
			newRouteAddToSelectedButton = new CheckBoxPreference(this);
			newRouteAddToSelectedButton.setKey("toselected");
			newRouteAddToSelectedButton.setPersistent(false);
			newRouteAddToSelectedButton.setTitle(R.string.pw54fromcurrenttoselectedstring);
			newRouteAddToSelectedButton.setSummary(R.string.newroutetoselectedcheckbox);
			// Default choice when nothing is followed and a current position exists.
			newRouteAddToSelectedButton.setChecked(gFollowTrack==0);
			radioGroup.addPreference(newRouteAddToSelectedButton);
	    }	
		
	    newRouteAddAtSelectedButton = new CheckBoxPreference(this);
	    newRouteAddAtSelectedButton.setKey("atselected");
	    newRouteAddAtSelectedButton.setPersistent(false);
	    newRouteAddAtSelectedButton.setTitle(R.string.pw54atselectedstring);
	    newRouteAddAtSelectedButton.setSummary(R.string.newrouteatselectedcheckbox);
		// Default only without a current position and with nothing followed; e.g.
		// hasCurrentPosition=false with gFollowTrack=0 checks this box, while gFollowTrack=1
		// leaves 'add to current' as the only checked box.
		newRouteAddAtSelectedButton.setChecked(!hasCurrentPosition && (gFollowTrack==0));
		radioGroup.addPreference(newRouteAddAtSelectedButton);
			
		newRouteToPointOnlyButton = new CheckBoxPreference(this);
		newRouteToPointOnlyButton.setKey("topointonly");
		newRouteToPointOnlyButton.setPersistent(false);
		newRouteToPointOnlyButton.setTitle(R.string.newroutetopointonlycheckbox);
		newRouteToPointOnlyButton.setSummary(R.string.newroutetopointonlycheckbox);
		newRouteToPointOnlyButton.setChecked(false);
		radioGroup.addPreference(newRouteToPointOnlyButton);
			
        // Each listener checks its own box again and clears every other, so clicking an already
        // checked box keeps it checked and exactly one option stays selected; returning true marks
        // the click handled.
        if (gFollowTrack!=0) {
			newRouteAddToCurrentButton.setOnPreferenceClickListener(
		        	new Preference.OnPreferenceClickListener() {                 
		        		public boolean onPreferenceClick(Preference preference) {
							
		        			newRouteAddToCurrentButton.setChecked(true);
		        			if (newRouteAddToSelectedButton!=null)
		        				newRouteAddToSelectedButton.setChecked(false);
		        			newRouteAddAtSelectedButton.setChecked(false);
		        			newRouteToPointOnlyButton.setChecked(false);
		        			return true;
		        		}
		        		});			
		}
        
        if (newRouteAddToSelectedButton!=null) {
			newRouteAddToSelectedButton.setOnPreferenceClickListener(
		        	new Preference.OnPreferenceClickListener() {                 
		        		public boolean onPreferenceClick(Preference preference) {
							
		        			if (newRouteAddToCurrentButton!=null)
		        				newRouteAddToCurrentButton.setChecked(false);
		        			newRouteAddToSelectedButton.setChecked(true);
		        			newRouteAddAtSelectedButton.setChecked(false);
		        			newRouteToPointOnlyButton.setChecked(false);
		        			return true;
		        		}
		        		});			
		}
        
		newRouteAddAtSelectedButton.setOnPreferenceClickListener(
	        	new Preference.OnPreferenceClickListener() {                 
	        		public boolean onPreferenceClick(Preference preference) {			
	        			if (newRouteAddToCurrentButton!=null)
	        				newRouteAddToCurrentButton.setChecked(false);
	        			if (newRouteAddToSelectedButton!=null)
	        				newRouteAddToSelectedButton.setChecked(false);
	        			newRouteAddAtSelectedButton.setChecked(true);
	        			newRouteToPointOnlyButton.setChecked(false);
	        			return true;
	        		}
	        		});		
		
		newRouteToPointOnlyButton.setOnPreferenceClickListener(
	        	new Preference.OnPreferenceClickListener() {                 
	        		public boolean onPreferenceClick(Preference preference) {
						
	        			if (newRouteAddToCurrentButton!=null)
	        				newRouteAddToCurrentButton.setChecked(false);
	        			if (newRouteAddToSelectedButton!=null)
	        				newRouteAddToSelectedButton.setChecked(false);
	        			newRouteAddAtSelectedButton.setChecked(false);
	        			newRouteToPointOnlyButton.setChecked(true);
	        			return true;
	        		}
	        		});					

		// ---------------------------------------------------------
        // Activity selection screen    
        PreferenceCategory activityCategory = new PreferenceCategory(this);
        activityCategory.setTitle(R.string.pw54activitystring);        
        root.addPreference(activityCategory);
        
        // Nested screen with no child preferences, used as a clickable row; its summary shows the
        // title for the current activity.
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
		// Checked in fixed order (current, to selected, at selected, point only), so the first
		// checked box wins; stays empty only if none is checked.
		String command = "";		
		// The activity is pushed to the native library only on OK.
		nativeLib.setActivityType(gActivityString);
		
		if ((newRouteAddToCurrentButton!=null)&&newRouteAddToCurrentButton.isChecked()) {
			command = "addToCurrent";
		} else if ((newRouteAddToSelectedButton!=null)&&newRouteAddToSelectedButton.isChecked()) {
			command = "newRouteToSelected";
		} else if (newRouteAddAtSelectedButton.isChecked()) {
			command = "newRouteAtSelected";
		} else if (newRouteToPointOnlyButton.isChecked()) {
			command = "navigateToPoint";
		}
		
	    Bundle resultsBundle = new Bundle();
	    resultsBundle.putString("command", command);
	    
	    Intent mIntent = new Intent();
	    mIntent.putExtras(resultsBundle);
		// The caller reads the command extra, e.g. newRouteAtSelected when only the at-selected
		// box is checked.
		setResult(RESULT_OK, mIntent);						

		finish();	
	     
	}

	void cancelDialog()
	{		
		// Reports RESULT_CANCELED with no data and closes the form.
		setResult(RESULT_CANCELED,null);
		finish();
	}	
	
	// onActivityResult - if an activity is returning, set the result in the right field
	@Override
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
		super.onActivityResult(requestCode, resultCode, data);
		
		// A null data intent leaves the current activity choice unchanged.
		if (data!=null) {
			switch (requestCode) {
				case 5: 
					Bundle extras = data.getExtras();
					// The picker returns the chosen identifier under selectedIcon.
					gActivityString = extras.getString("selectedIcon");
					// Found by the key set when building the hierarchy, so the row summary follows
					// the new choice.
					PreferenceScreen activityScreen = (PreferenceScreen) getPreferenceScreen().findPreference("activity");
			        if (activityScreen!=null) 
			        	activityScreen.setSummary(Util.getActivityIconTitle(gActivityString));			        
					break;		
			}
		}		
	}	
	
}
