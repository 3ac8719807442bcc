/*
 * Lets the user create or edit a remote service entry. onCreate copies the settings the caller
 * passed as intent extras into fields. It then fills the check boxes, text fields and four
 * spinners from those fields, and the spinner listeners write the user's picks back into them. The
 * send and retrieve format lists and their IDs come from the native library, while the send and
 * retrieve types come from fixed arrays. Save and the back key both run saveData, which reads the
 * widgets back into the fields and, if a name was entered, returns every setting to the caller as
 * result extras; Cancel returns RESULT_CANCELED instead.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class EditRemoteServiceInfo extends Activity {

    NativeLib nativeLib;
    public String thumbnailPath = null;
    public String imagePath = null;
    public String imageTitle = null;
    public String finalResult = null;
    public Boolean newStart = true;
    public Boolean storeNewPointsHere = true;
    private Boolean isNew = false;
    public Boolean isLargeScreen = false;
    public Boolean isCustomPubDate = false;
    
    //---- styles ---------------------------------------------------
    int styleStart = -1;
    
    
    int cursorLoc = 0;
    int screenDensity = 0;
    
    int coordIndex = 0;
    /**
     * Capability bit mask: bit 0 means the service can send and bit 1 that it can retrieve.
     * saveData sets or clears just these two bits and keeps any others.
     */
    int gDBType = 0;
    /**
     * Passed back to the caller untouched. It starts at 1, but whenever extras are present it is
     * overwritten by the "state" extra, which is 0 if that key is absent.
     */
    int gDBState = 1;
    String folder = "";
    String name = "";
    String notes = "";
    String iconStr = "";
    String sendFormatStr = "";
    String retrieveFormatStr = "";
    String sendAddrStr = "";
    String retrieveAddrStr = "";    
    String sendaccountNameStr = "";
    String sendpasswordStr = "";
    String retrieveaccountNameStr = "";
    String retrievepasswordStr = "";
    String sendTypeStr = "";
    String retrieveTypeStr = "";
    int remoteIDType = 0;
    String remoteIDStr = "";    

	/**
	 * Display names from the native library. An item's position is the index passed to
	 * getRemoteSendFormatID or getRemoteRetrieveFormatID to get its format ID.
	 */
	String[] sendListItems;
	String[] retrieveListItems;
    /**
     * The selected string itself, not an ID, is what gets stored in sendTypeStr or retrieveTypeStr
     * and returned to the caller.
     */
    final String[] sendTypeListItems = { "SMS", "HTTP Get", "HTTP Post"};
    final String[] retrieveTypeListItems = { "HTTP Get", "HTTP Post"};
	
    /**
     * returnID is echoed back as "ID" and originalName as "oldname" in the result bundle.
     */
    int returnID = 0;
	String originalName = "";
	
	
	//==============================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Bundle extras;
		int cursorIndex;
		String editStr;
		
    	super.onCreate(savedInstanceState);
    	
	    	// Read the service settings passed in by the caller
	    	extras = getIntent().getExtras();
	        
	        if (extras != null)
	       	{
	        	// Keys read with a "" default keep their field non-null, which the spinner loops
	        	// below rely on when they call equals on those fields; keys read without a default
	        	// may yield null.
	        	isNew = extras.getBoolean("isNew", false);
	        	returnID = extras.getInt("ID");
	        	originalName = extras.getString("name");
	  	       	notes = extras.getString("notes");
	  	       	gDBType = extras.getInt("type");
	  	       	gDBState = extras.getInt("state");
	  	       	iconStr = extras.getString("iconStr");
	  	       	sendFormatStr= extras.getString("sendFormat", "");	
	  	       	sendTypeStr= extras.getString("sendType", "");	
	  	       	sendAddrStr= extras.getString("sendAddr");	
	  	       	retrieveTypeStr= extras.getString("retrieveType", "");	  	       	
	  	       	retrieveAddrStr= extras.getString("retrieveAddr");	
	  	       	retrieveFormatStr= extras.getString("retrieveFormat", "");	
	  	       	sendaccountNameStr= extras.getString("sendaccountName");	
	  	       	sendpasswordStr= extras.getString("sendpassword");	
	  	       	retrieveaccountNameStr= extras.getString("retrieveaccountName");	
	  	       	retrievepasswordStr= extras.getString("retrievepassword");	  	       		  	       	
	        } 

    	// The layout must be set before any findViewById call below, or those lookups would find
    	// no views.
    	setContentView(R.layout.editremoteservice);
    	
        // get a pointer to the NDK library
        nativeLib = ((PathAwayApp) getApplicationContext()).getNativeLib();
    	nativeLib.setActiveActivity(this);

    	// For a new entry both originalName and name are generated from the clock in seconds, e.g.
    	// 5000 ms gives 5000 / 1000 = 5 and the name "PWR5". For an edit, the name passed in is
    	// kept.
    	if (isNew)
    	{
    	    this.setTitle("New");	   	    	    		
    	    // Generate a prospective name for the new service from the current time
    	    originalName = name = "PWR" + Long.toString(System.currentTimeMillis() / 1000l);
    	}
    	else
    	{
    	    this.setTitle("Edit");
    		name = originalName;
    	}
    	
    	// Set the can send (bit 0), Can retrieve (bit 1) flags
	   	((CheckBox)findViewById(R.id.cansendcheckbox)).setChecked((gDBType & 1) != 0);
	   	((CheckBox)findViewById(R.id.canretrievecheckbox)).setChecked((gDBType & 2) != 0);
		
	    // populate the send format Spinner
	    Spinner spinner = (Spinner) findViewById(R.id.sendformatspinner);
	    // The order of this native list defines the positions used for the ID lookups below and in
	    // the listener.
	    sendListItems = nativeLib.getRemoteSendFormatsStringList();
	    
	    // Set the spinner to the current send format
	    String returnedStr;
	    
	    // If no format ID matches, the spinner falls back to position 0. If several match, the
	    // last one wins because the loop keeps scanning.
	    cursorIndex = 0;
	    for (int loc = 0; loc < sendListItems.length; loc++)
	    {
	    	returnedStr = nativeLib.getRemoteSendFormatID(loc);
	    	if (sendFormatStr.equals(returnedStr))
	    		cursorIndex = loc;
	    }
	
	
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
	            android.R.layout.simple_spinner_item, sendListItems);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    spinner.setSelection(cursorIndex);
	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	           public void onItemSelected(AdapterView<?> parent, View v,
	                   int position, long id) {
	        	   
	        	    // Update current send format
	           		String returnedStr = nativeLib.getRemoteSendFormatID(position);
	           		// A null ID leaves the previous format in place rather than storing null.
	           		if (returnedStr != null)
	           		{
	           			sendFormatStr = returnedStr;	           			
	           		}
	           }

	        public void onNothingSelected(AdapterView<?> arg0) {

	        }
	    }); 
	    
	    
	    // Send TYpe spinner
	    spinner = (Spinner) findViewById(R.id.sendtypespinner);
	   	
	    // Set the spinner to the current send type    
	    cursorIndex = 0;
	    // Send type matching ignores case, so an incoming "sms" still selects the SMS entry.
	    for (int loc = 0; loc <sendTypeListItems.length; loc++)
	    {
	    	editStr = sendTypeListItems[loc];
	    	if (sendTypeStr.equalsIgnoreCase(editStr))
	    		cursorIndex = loc;
	    }

	    adapter = new ArrayAdapter<String>(this,
	            android.R.layout.simple_spinner_item, sendTypeListItems);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    spinner.setSelection(cursorIndex); 
	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	           public void onItemSelected(AdapterView<?> parent, View v,
	                   int position, long id) {
	        	   
	        	    // Update current send type
	           		sendTypeStr = sendTypeListItems[position];	           				           		
	           		// Re-run the visibility rule on every type change so the send address row
	           		// hides or shows at once.
	           		setSendLayoutOptions();	           		
	           }

	        public void onNothingSelected(AdapterView<?> arg0) {

	        }
	    });         


	    // Retrieve type spinner    
	    spinner = (Spinner) findViewById(R.id.retrievetypespinner);
	    
	    // Set the spinner to the current retrieve type    
	    cursorIndex = 0;
	    for (int loc = 0; loc <retrieveTypeListItems.length; loc++)
	    {
	    	editStr = retrieveTypeListItems[loc];
	    	// Unlike the send type, this match is case-sensitive; an unknown value selects "HTTP
	    	// Get" at position 0.
	    	if (retrieveTypeStr.equals(editStr))
	    		cursorIndex = loc;
	    }
	    
	    adapter = new ArrayAdapter<String>(this,
	            android.R.layout.simple_spinner_item, retrieveTypeListItems);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    spinner.setSelection(cursorIndex); 
	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	           public void onItemSelected(AdapterView<?> parent, View v,
	                   int position, long id) {
	        	   
	        	    // Update current retrieve type
	           		retrieveTypeStr = retrieveTypeListItems[position];
	           }

	        public void onNothingSelected(AdapterView<?> arg0) {

	        }
	    });           	    
	    
    
	    // populate the retrieve format Spinner
	    spinner = (Spinner) findViewById(R.id.retrieveformatspinner);
	    retrieveListItems = nativeLib.getRemoteReceiveFormatsStringList();
	    
	    // Set the spinner to the current retrieve format
	    cursorIndex = 0;
	    // Same fallback as the send formats: position 0 when nothing matches, otherwise the last
	    // match.
	    for (int loc = 0; loc < retrieveListItems.length; loc++)
	    {
	    	returnedStr = nativeLib.getRemoteRetrieveFormatID(loc);
	    	if (retrieveFormatStr.equals(returnedStr))
	    		cursorIndex = loc;
	    }
	
	
	    adapter = new ArrayAdapter<String>(this,
	            android.R.layout.simple_spinner_item, retrieveListItems);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    spinner.setSelection(cursorIndex);
	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	           public void onItemSelected(AdapterView<?> parent, View v,
	                   int position, long id) {
	        	   
	        	    // Update current retrieve format
	           		String returnedStr = nativeLib.getRemoteRetrieveFormatID(position);
	           		// A null ID keeps the previously stored retrieve format.
	           		if (returnedStr != null)
	           		{
	           			retrieveFormatStr = returnedStr;	           			
	           		}
	           }

	        public void onNothingSelected(AdapterView<?> arg0) {

	        }
	    }); 
	    
	    
	    // Set text fields
	    ((EditText)findViewById(R.id.name)).setText(notes); 
	    ((EditText)findViewById(R.id.retrieveaddress)).setText(retrieveAddrStr);
	    ((EditText)findViewById(R.id.sendaddress)).setText(sendAddrStr);	    	    
	    ((EditText)findViewById(R.id.accountname)).setText(sendaccountNameStr);	    
	    ((EditText)findViewById(R.id.accountpass)).setText(sendpasswordStr);
	    
	    // Set the dynamic options 
	    setSendLayoutOptions();


		//---- set up the buttons ----------------------------
		final Button saveButton = (Button) findViewById(R.id.save);
		// Save and the back key share saveData, so validation and the result bundle are identical
		// on both paths.
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveData();
			} 
		});		

		final Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle mBundle = new Bundle();
				// The "returnStatus" extra lets the caller tell a cancel apart from the DB_ADDED
				// and DB_SAVED statuses that saveData returns.
				mBundle.putString("returnStatus", "DBINFOEDIT_CANCELLED");
				Intent I = new Intent();
				I.putExtras(mBundle);    
				setResult(RESULT_CANCELED,I);
				finish();							
			} 
		});	
	
    } // --------------[ end of onCreate ]----------------------------------------------------------

	
	/**
	 * Hides the send address label and field only when the send type is exactly "SMS"; every other
	 * type shows them. It runs once at the end of onCreate so the first layout matches the loaded
	 * type, and again from the send type listener.
	 */
	public void setSendLayoutOptions()
	{
	    // The send address is not used for SMS
	    int visibility = (sendTypeStr.equals("SMS")) ? View.GONE : View.VISIBLE;
		
	    ((TextView)findViewById(R.id.l_sendaddress)).setVisibility(visibility);
	    ((EditText)findViewById(R.id.sendaddress)).setVisibility(visibility);	    
	}//---------------[ end of setSendLayoutOptions ]-----------------------------------------------

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	    // Because requestCode must be 0, the clause requestCode == 4 can never hold here, so the
	    // body only runs when data is non-null.
	    if ((data != null || requestCode == 4) && requestCode == 0)
	    {
	        data.getExtras();
	    }	
	}//---------------[ end of onActivityResult ]--------------------------------------------------	

	 
	 /**
	  * Returns false on every path. The result reaches the caller through setResult, not through
	  * the return value.
	  */
	 public boolean saveData()
	 {
		 // Set or clear only bits 0 and 1. For example, gDBType 3 with retrieve unchecked becomes
		 // 3 & ~2 = 1, while higher bits pass through unchanged.
		 if (((CheckBox)findViewById(R.id.cansendcheckbox)).isChecked())
			 gDBType |= 1;
		 else
			 gDBType &= ~1;
		
		 if (((CheckBox)findViewById(R.id.canretrievecheckbox)).isChecked())
			 gDBType |= 2;
		 else
			 gDBType &= ~2;			 
			 
		 // The widget with id name holds the notes text, and that text is what must be non-empty
		 // below.
		 notes = ((EditText)findViewById(R.id.name)).getText().toString(); 
		 sendAddrStr = ((EditText)findViewById(R.id.sendaddress)).getText().toString();
		 sendaccountNameStr = ((EditText)findViewById(R.id.accountname)).getText().toString();		 		 
		 sendpasswordStr = ((EditText)findViewById(R.id.accountpass)).getText().toString();
		 retrieveAddrStr = ((EditText)findViewById(R.id.retrieveaddress)).getText().toString();
		 // Only one account name and password pair is on screen, so the retrieve credentials are
		 // copied from the send ones.
		 retrieveaccountNameStr = sendaccountNameStr;
		 retrievepasswordStr = sendpasswordStr;
		 
		// Check this is valid and if so save it and exit
		 if (!checkSettings())
		 {
		 	finalResult = "invalidSettings";
		 	// Note: Currently impossible to reach this case
		 }
		// check the name is not empty
		 else if (notes.equals(""))
		 {
		 	// An empty name shows an error dialog whose OK button only closes it. The activity
		 	// stays open and nothing is returned.
		 	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.errorstring);
			builder.setMessage(R.string.pw59namerequiredstring);
			builder.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener()  {
				public void onClick(DialogInterface dialog, int whichButton) {
							}
					});
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
		 }
		 else
		 {
		 
			 // Builds the result on a new thread, so saveData returns at once. The thread sets
			 // RESULT_OK with every setting under the same keys the caller sent, plus "oldname"
			 // and "folder", then finishes the activity.
			 Thread thread = new Thread() 
			 {
				  public void run() {
			      	Bundle mBundle = new Bundle();
					String path = folder + "/" + name;		
					
		      		// The status follows isNew, so a new entry reports DB_ADDED and an edited one
		      		// reports DB_SAVED.
		      		mBundle.putString("returnStatus", isNew ? "DB_ADDED" : "DB_SAVED");

					mBundle.putInt("ID", returnID);
					mBundle.putString("oldname", originalName);		// pass back the old name
					mBundle.putString("folder", folder);
					mBundle.putString("name", name);
					mBundle.putString("notes", notes);
					mBundle.putString("iconStr", iconStr);
					mBundle.putInt("type", (int) gDBType);
					mBundle.putInt("state", (int) gDBState);
					mBundle.putString("sendType", sendTypeStr);
					mBundle.putString("sendFormat", sendFormatStr);
					mBundle.putString("sendAddr", sendAddrStr);
					mBundle.putString("retrieveAddr", retrieveAddrStr);    
					mBundle.putString("retrieveType", retrieveTypeStr);    
					mBundle.putString("retrieveFormat", retrieveFormatStr);					
					mBundle.putString("sendaccountName",sendaccountNameStr);					
					mBundle.putString("sendpassword", sendpasswordStr);				
					mBundle.putString("retrieveaccountName", retrieveaccountNameStr);					
					mBundle.putString("retrievepassword", retrievepasswordStr);					
					
					Intent mIntent = new Intent();
					mIntent.putExtras(mBundle);    
					setResult(RESULT_OK, mIntent);
					finish();				     
    			} // -------[ end run ]----------------------------------------------------
			}; 
			thread.start();
		
		}
		
		return false;
	 }


 	/**
 	 * Back does not call super, so it never simply closes. It saves like the Save button, and with
 	 * an empty name it only shows the error dialog.
 	 */
 	@Override
 	public void onBackPressed() { 
 		
		saveData();
 	}
 	

	/**
	 * Returns true for every input. saveData calls it before the empty-name check and treats false
	 * as invalid settings.
	 */
	public boolean checkSettings()
	{
		return true;		
	}


}// ----------------------- [ end of EditRemoteServiceInfo ] ---------------------------------------------
