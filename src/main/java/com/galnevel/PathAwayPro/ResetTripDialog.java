/*
 * Shows a non-persistent preference screen with two checkboxes under a navigation category, then
 * starts a new trip through the native library when OK is pressed. createPreferenceHierarchy reads
 * the native follow state and names to fill in the follow-route checkbox, which is checked
 * whenever that state is non-zero; the reset-trip checkbox starts checked. It also sets nativeLib
 * and both checkbox fields, so onCreate must have run before saveDialog reads them. OK passes the
 * two checkbox states to startNewTrip and closes the activity; Cancel only closes it.
 */
package com.galnevel.PathAwayPro;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;

public class ResetTripDialog
extends PreferenceActivity

{
	private static final String TAG = "ResetDialog";

	NativeLib nativeLib;

	/**
	 * Follow state read from the native library: 0 gives the "no active route" summary and an
	 * unchecked box, 1 and -1 show the route file name, 2 shows the follow point name, and any
	 * other value leaves the summary empty.
	 */
	int gFollowTrack=0;

    CheckBoxPreference followActiveRouteButton;
    CheckBoxPreference recordTrackButton;
    CheckBoxPreference resetTripButton;
    
	protected void onResume() {
	    super.onResume();
	}

	protected void onPause() {
	    super.onPause();
	}

	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	  	super.onCreate(savedInstanceState);

      setPreferenceScreen(createPreferenceHierarchy());
	    
	    setContentView(R.layout.prefswithokbutton);
	    
	    Button okButton = (Button) findViewById(R.id.ok);
	    // If the OK button is not found in the content view, it is searched for inside the button
	    // bar layout.
	    if (okButton == null) {
	    	// not found directly, so check in the button bar layout
	    	
	    	LinearLayout buttonBar = (LinearLayout) findViewById(R.id.buttonbar_layout);
	        okButton = (Button) buttonBar.findViewById(R.id.ok);
	    }
	    if (okButton != null) {
	    	okButton.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {

	        	saveDialog();
	    		}
	    	});
	    } else {
	    	Log.d(TAG, "Can't find OkButton: ");
	    }
	    final Button cancelButton = (Button) findViewById(R.id.cancel);
	    cancelButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {

		        	cancelDialog();
	        }
	    });
	
	  }

    private PreferenceScreen createPreferenceHierarchy() {
        final PathAwayApp app = (PathAwayApp) getApplicationContext();
        nativeLib = app.getNativeLib();
		// The activity is registered with the native library before any of the state queries
		// below.
		nativeLib.setActiveActivity(this);

		gFollowTrack = nativeLib.getFollowTrackState();
		final String followRouteName = nativeLib.getFollowRouteName();
		nativeLib.getActiveTrackName();
		final String followPointName = nativeLib.getFollowPointName();

		// Only the last path segment of the route is shown, so "/routes/hike.rte" becomes
		// "hike.rte".
		final String name = new File(followRouteName).getName();

        final PreferenceScreen rootPrefs = getPreferenceManager().createPreferenceScreen(this);

        setTitle(R.string.newtripform);
        
        final PreferenceCategory navPrefCat = new PreferenceCategory(this);
        navPrefCat.setPersistent(false);
        navPrefCat.setTitle(R.string.pw58navigationstring);
        rootPrefs.addPreference(navPrefCat);

        followActiveRouteButton = new CheckBoxPreference(this);
        followActiveRouteButton.setKey("followroute");
        followActiveRouteButton.setPersistent(false);
        followActiveRouteButton.setTitle(R.string.pw54followactiveroutestring);
        
        switch (gFollowTrack) {
        case 0:
        	followActiveRouteButton.setSummary(R.string.pw58noactiveroutestring);
        	break;
        case 1:
        	followActiveRouteButton.setSummary(name);
        	break;
        case -1:
        	followActiveRouteButton.setSummary(name);
        	break;
        case 2:
        	followActiveRouteButton.setSummary(followPointName);
        	break;
        default:
        	followActiveRouteButton.setSummary("");
        	break;
        }
        // Every non-zero state, including -1 and 2, counts as following something and checks the
        // box.
        if (gFollowTrack == 0) {
			followActiveRouteButton.setChecked(false);
		}
		else {
			followActiveRouteButton.setChecked(true);
		}

		navPrefCat.addPreference(followActiveRouteButton);

    	
		resetTripButton = new CheckBoxPreference(this);
      resetTripButton.setKey("resettrip");
      resetTripButton.setPersistent(false);
      resetTripButton.setTitle(R.string.pw58resettripstring);
      resetTripButton.setSummary(R.string.pw58resettriphelp);
      // Resetting the trip is offered checked by default.
      resetTripButton.setChecked(true);

      navPrefCat.addPreference(resetTripButton);

        return (rootPrefs);
    }
//-----------------------------------------		  		  
	  protected void onStop(){
	     super.onStop();
	  }

	  void saveDialog() {
		  // Each checkbox becomes 1 or 0 and is passed to startNewTrip together with the fixed
		  // arguments 0 and -1. For example, unchecking follow and keeping reset gives
		  // startNewTrip(0, 0, -1, 1).
		  int followState = ((followActiveRouteButton.isChecked())?1:0);
		  int resetState = ((resetTripButton.isChecked())?1:0);

		  nativeLib.startNewTrip(0, followState, -1, resetState);
			finish();
	  }

	  /**
	   * Closes without calling the native library, so the trip is left unchanged.
	   */
	  void cancelDialog() {
		  finish();
	  }


	  private void setTypeListItems(ListPreference typeListPref, int lastLocType, int maxLocType) {
	    	
	    }

}
