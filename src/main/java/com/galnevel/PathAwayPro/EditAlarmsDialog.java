/*
 * Lets the user edit the sound and enabled flag of each alarm stored in the native preferences
 * layer. onCreate asks nativeLib how many alarms there are, then fills one spinner with alarm
 * names and another with built-in sound titles, whose last entry stands for a custom file. Picking
 * another alarm first saves the one being left through doSaveItem, then loads the new alarm's
 * sound and flag. alarmIndex and alarmSoundID are the state shared between the spinners, the play
 * button and the save methods. OK saves the current alarm, calls setPrefsAlarmsDisplay and
 * finishes; Cancel finishes with RESULT_CANCELED.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditAlarmsDialog extends Activity  {
	 
	 /**
	  * Position in the sound-type spinner: values below gBuiltInSoundCount are built-in sounds,
	  * and gBuiltInSoundCount itself means a custom file.
	  */
	 int     alarmSoundID = 0; 	
	 /**
	  * Position of the alarm being edited, passed as the key to every nativeLib get and set call.
	  */
	 int     alarmIndex = 0;
	 int     gBuiltInSoundCount = 0;
	 int     gAlarmsDisplayCount = 0;
	 String  gSoundFileName = "";
	 /**
	  * Folder the file chooser opens in; it starts null, becomes the external storage path in
	  * onCreate, and then becomes the parent folder of each chosen file.
	  */
	 String  gFolder = null;
	 int[]   gAlarmsDisplayList;
	 NativeLib nativeLib;

	 public void onCreate(Bundle savedInstanceState) { 
	    super.onCreate(savedInstanceState);
	    Bundle extras = getIntent().getExtras(); 

	    setContentView(R.layout.editalarms);

	    final Spinner spinS, spinS2;

	    PathAwayApp appState = ((PathAwayApp)getApplicationContext());
	    nativeLib = appState.getNativeLib();
	    nativeLib.setActiveActivity(this);

	    this.setTitle(R.string.pw59editalarmsstring);

	    //-----
	    //get list of alarm strings in the prefs data file
	    
	    gAlarmsDisplayCount = nativeLib.initPrefsAlarmsDisplay();
	    gAlarmsDisplayList = new int[gAlarmsDisplayCount];

	    //-----
	    //init file selection folder
	    
	    if (gFolder == null || (gFolder.length() == 0))
	      gFolder = Environment.getExternalStorageDirectory().getAbsolutePath();

	    //listener for button that invokes file selector dialog
		Button fileButton = (Button)findViewById(R.id.selectfilebutton);
		if (fileButton != null) 
		  fileButton.setOnClickListener(new OnClickListener() { 
		    public void onClick(View v) { 
		  	  Intent fdIntent = new Intent(getBaseContext(), FileDialog.class);
		      fdIntent.putExtra("START_PATH", gFolder);
		      //can user select directories or not
		      fdIntent.putExtra("SELECTION_MODE", 1);
		      // Request code 1 sends the chosen path to the case 1 branch of onActivityResult.
		      startActivityForResult(fdIntent, 1);
		    } 
		  } ); 
		
		//clear the soundfile field
		
		EditText editText = (EditText) this.findViewById(R.id.customalarmfile);    
		// Starts empty; initAlarmSoundControls fills it with the stored file name when the alarm
		// uses a custom sound.
		editText.setText("");

	    //-----
	    //alarm selection spinner
	    
        spinS = (Spinner) findViewById(R.id.alarmidspinner);

        final List<String> list = new ArrayList<String>();
        list.clear();             
        for (int i = 0; i < gAlarmsDisplayCount; i++) {
          String fieldName;
          // Each alarm's native string ID is mapped to an Android resource; an unmapped ID (0)
          // shows "Error" instead of failing.
          int id = StringTable.lookupStringResID(nativeLib.getPrefsAlarmsDisplayStringID(i));
		  if (id != 0)
		    fieldName = getResources().getString(id);
		  else
		    fieldName = "Error"; 
		  list.add(fieldName);
        }      
        
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinS.setAdapter(dataAdapter);
        spinS.setSelection(0);
        
        alarmIndex = 0;
        spinS.setSelection(alarmIndex);
        spinS.setOnItemSelectedListener(
        		new AdapterView.OnItemSelectedListener() {
        		  @Override
        		  public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
        			// Saving before alarmIndex changes writes the edits back to the alarm being
        			// left; when the spinner reports its first selection, this saves alarm 0 with
        			// the values initAlarmSoundOptions has just loaded.
        			doSaveItem();
        			alarmIndex = position;
        			initAlarmSoundOptions();
        		  	}
        		  @Override
        		  public void onNothingSelected(AdapterView<?> parent) {
        		  }
        		});
        
   	    //-----
	    //alarm type spinner
	    
        spinS2 = (Spinner) findViewById(R.id.alarmtypespinner);

        int[] builtinsounds = Util.getSoundTitleList();
        String[] builtinsoundstrings = new String[builtinsounds.length];
        for(int i = 0 ; i < builtinsounds.length ; i++) 
        	builtinsoundstrings[i] = getResources().getString(builtinsounds[i]);
        // The last title is the custom-file entry, so it is not counted; for example, 6 titles
        // give a count of 5, so positions 0 to 4 are built-in and position 5 is custom.
        gBuiltInSoundCount = builtinsounds.length - 1;
        dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, builtinsoundstrings);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinS2.setAdapter(dataAdapter);

        alarmSoundID = 0;
        
        spinS2.setOnItemSelectedListener(
        		new AdapterView.OnItemSelectedListener() {
        		  @Override
        		  public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
        		  
        		    // The spinner position is used directly as alarmSoundID, so choosing an entry
        		    // shows or hides the filename box and plays a preview.
        		    alarmSoundID = position;
        			initAlarmSoundControls();

        			//play alarm sound
        			if (alarmSoundID < gBuiltInSoundCount)
         	          playSoundResourceIndex(alarmSoundID);
        		    else
         	          playSoundFile();
        		  }
        		  @Override
        		  public void onNothingSelected(AdapterView<?> parent) {
        		  }
        		});
        
        // Runs only after both spinners have adapters, because it calls setSelection on the type
        // spinner to show alarm 0's stored sound and checkbox.
        initAlarmSoundOptions();
        
        //-----
        //OK button
        
	    Button button = (Button)findViewById(R.id.ok);
	    button.setOnClickListener(new OnClickListener() {
	      public void onClick(View v) {
       	    // Hides the soft keyboard if the focused view still has a window, so it does not stay
       	    // up after the activity finishes.
       	    View vFocus = EditAlarmsDialog.this.getCurrentFocus();
    	    if (vFocus != null) {
    	        IBinder iBinder = vFocus.getWindowToken();
    	        if (iBinder != null) {
    	          getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    	          InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	          manager.hideSoftInputFromWindow(iBinder, InputMethodManager.HIDE_NOT_ALWAYS);                               
    	        }
    	    }
	    
	        doSave();
	      }
	    } );
	    
        //-----
        //Cancel button
        
	    button = (Button)findViewById(R.id.cancel);
	    button.setOnClickListener(new OnClickListener() {
	      public void onClick(View v) {
	        Bundle resultBundle = new Bundle();
	        resultBundle.putString("returnStatus", "CANCELLED");
	        Intent resultIntent = new Intent();
	        resultIntent.putExtras(resultBundle);
	        // Nothing is saved here, but alarms already left by changing the alarm spinner were
	        // saved through doSaveItem at that point.
	        setResult(RESULT_CANCELED, resultIntent);
	        finish();
	      }
	    } );
	    
        //-----
        //Play button
        
	    button = (Button)findViewById(R.id.playsound);
	    button.setOnClickListener(new OnClickListener() {
	      public void onClick(View v) {
  			// Uses the same built-in or custom split as the type spinner's listener.
  			if (alarmSoundID < gBuiltInSoundCount)
  	          playSoundResourceIndex(alarmSoundID);
  		    else
  	          playSoundFile();
	      }
	    } );
	    
    } //onCreate
        
    //-----

    protected void playSoundResourceIndex(int soundID) {
    	Util.playSoundResourceIndex(this, soundID, 0);
    }
    
    //-----

    protected void playSoundFile() {
    	// Plays whatever gSoundFileName holds, which is the stored name or the last file chosen,
    	// and not necessarily the text now in the box.
    	Util.playSoundFile(gSoundFileName);
    }
    
    //-----

    private void initAlarmSoundControls() {

      LinearLayout ll = (LinearLayout)findViewById(R.id.sectioncustomalarmedit);

      // Choosing the custom entry reloads the stored file name for alarmIndex into the box, which
      // replaces any text not yet saved.
      if (alarmSoundID < gBuiltInSoundCount) { 
    		  
      	//built-in sound - invisible filename box
    	ll.setVisibility(View.GONE);
      }
      else { 

      	//custom sound - show filename box

      	gSoundFileName = nativeLib.getPrefsAlarmFileName(alarmIndex);
      	EditText editText = (EditText) this.findViewById(R.id.customalarmfile);    
    	editText.setText(gSoundFileName);
      	ll.setVisibility(View.VISIBLE);
      }
    }
    
    //-----

    private void initAlarmSoundOptions() {

  	    //-----
  	    //alarm type (built-in or custom wav file) spinner
  	    
        Spinner alarmTypeSpinner = (Spinner)findViewById(R.id.alarmtypespinner);

        // A stored ID of 255 marks a custom sound file; any other value is a built-in sound, found
        // by its string form.
        int soundID = nativeLib.getPrefsAlarmID(alarmIndex);

        if (soundID != 255) { //built-in sound (255 = custom sound)
        	alarmSoundID = Util.findAlarmSoundIndex(nativeLib.getPrefsAlarmIDStr(alarmIndex));
            // A sound string that is not found falls back to the first built-in sound.
            if (alarmSoundID < 0)
        	  alarmSoundID = 0; //if not found, set to 0
            if (alarmSoundID >= 0)
                alarmTypeSpinner.setSelection(alarmSoundID);
        }
        else { //custom wav filename selection

      	  //use filename box instead of built-in sound selection
      	  alarmSoundID = gBuiltInSoundCount;
          // Custom alarms select the last type-spinner entry, at index gBuiltInSoundCount.
          alarmTypeSpinner.setSelection(alarmSoundID);
        }
        
        // Called directly because setSelection may not trigger the listener when the position does
        // not change, and the filename box would then be left stale.
        initAlarmSoundControls();

	    //-----
	    //alarm checkbox (enabled/disabled)
    	CheckBox alarmCheckBox = (CheckBox)findViewById(R.id.alarmcheckbox);

        int flag = nativeLib.getPrefsAlarmsDisplayFlag(alarmIndex);
    	// Only the PWSLFLAG_CHECKED bit drives the checkbox.
    	alarmCheckBox.setChecked((flag & SettingsAlarms.PWSLFLAG_CHECKED) != 0);
        
    }

    //-----

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      
      // Returns early when no data came back, except for request code 4, so the cases below can
      // read data.
      if ((data == null) && (requestCode != 4))
    	return;  

      switch (requestCode) {
      case 0:
        Bundle resultBundle = data.getExtras();
        break;
      case 1:
        //file selector dialog result
        if (resultCode == Activity.RESULT_OK) {
          String filePath = data.getStringExtra("RESULT_PATH");
          File file = new File(filePath);
          // Remembers the folder for the next chooser; for example, picking
          // /sdcard/sounds/beep.wav sets gFolder to /sdcard/sounds.
          gFolder = file.getParent(); //save folder for next call
          gSoundFileName = filePath;

      	  //update filename box
      	  EditText editText = (EditText) this.findViewById(R.id.customalarmfile);    
      	  // Only updates the box; nothing is stored until doSaveItem reads the box.
      	  editText.setText(gSoundFileName);
        }
      }
    }

    //-----
    
    public void doSaveItem() {
    
      //save alarm sound
      if (alarmSoundID < gBuiltInSoundCount) {
     	String soundID = Util.getSoundIDByIndex(alarmSoundID);
     	// For a built-in sound, the stored custom file name is passed back unchanged, so switching
     	// to built-in and back to custom keeps the file.
     	nativeLib.setPrefsAlarmSound(alarmIndex, soundID, nativeLib.getPrefsAlarmFileName(alarmIndex));
      }
      else {
        EditText editText = (EditText) this.findViewById(R.id.customalarmfile);    
        gSoundFileName = editText.getText().toString();
        // For a custom sound, the sound ID is null and the file name is taken from the box text.
        nativeLib.setPrefsAlarmSound(alarmIndex, null, gSoundFileName);
      }
      
      //save alarm in-use flag
      {
        int flag = nativeLib.getPrefsAlarmsDisplayFlag(alarmIndex);
        CheckBox alarmCheckBox = (CheckBox)findViewById(R.id.alarmcheckbox);
        // Only the CHECKED bit follows the checkbox; the level and radio bits are kept.
        if (alarmCheckBox.isChecked())
          flag |= SettingsAlarms.PWSLFLAG_CHECKED;
        else
          flag &= ~SettingsAlarms.PWSLFLAG_CHECKED;
        nativeLib.setPrefsAlarmsDisplayFlag(alarmIndex, flag);
      }
    }
    
    //-----
    
    public void doSave() {
   
      // Saves the current alarm first, since otherwise only changing the alarm spinner saves
      // anything; then setPrefsAlarmsDisplay runs, and the activity finishes without calling
      // setResult.
      doSaveItem();
      nativeLib.setPrefsAlarmsDisplay();
      finish();
    }
    
    //-----
    
    public boolean onContextItemSelected(MenuItem menuItem) {
      // Always returns false, so no context menu item is handled here.
      boolean bRet = false;
      
      return bRet;
    }
    
}
