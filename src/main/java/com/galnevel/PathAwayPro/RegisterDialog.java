/*
 * Activity that collects a registration key, and for edition 17 an operator name, then submits
 * them to the native library. onCreate reads the current registration state from nativeLib and
 * fills the labels and fields. It wires the Enter/Done key and the register button to doRegister,
 * and the try-it button to a cancelled result. doRegister passes the key to nativeLib.register and
 * shows any pending native message in an alert. It finishes with RESULT_OK either at once or,
 * through finishAfterMessageDismiss, when that alert's OK button is pressed; Back always finishes
 * with RESULT_CANCELED.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog that shows the registration of the app
 *
 */
public class RegisterDialog extends Activity {
	
	int appVersionCode = 0;
	String appVersionName = "";
	String appPackageName = "";
	String gOperatorName = "";
	String gRegKey = "";
	boolean isRegistered = false;
	boolean isExpired = false;
	int totalTrialDays = 0;
	int daysUsed = 0;
	/**
	 * Set by doRegister when a successful registration also produced a message; the alert's OK
	 * handler clears it and then finishes the activity.
	 */
	boolean finishAfterMessageDismiss = false;
	NativeLib nativeLib;
	/**
	 * Starts at 1, is replaced from nativeLib in onCreate for edition 17 and again after a
	 * successful register, and chooses the licence label suffix.
	 */
	int gMaxOperatorMode = 1;
	/**
	 * Assigned only in edition 17, where the text watcher and the name dialog use it.
	 */
	EditText operatorNameET = null;
	EditText regkeyET = null;
		
    @Override
    protected void onCreate(Bundle icicle) {
    	
        super.onCreate(icicle);
	        
        this.setContentView(R.layout.register_dialog);
        nativeLib = ((PathAwayApp)getApplicationContext()).getNativeLib();
		nativeLib.setActiveActivity(this);
		regkeyET = (EditText)findViewById(R.id.regkey);
		
        // Edition 17 gathers a key and an operator name; every other edition instead loads the
        // key, registered and expired flags, and trial-day counts.
        if ( Globals.edition == 17) {
        	// Get max operator mode
	        gMaxOperatorMode = nativeLib.getMaxOperatorMode();
	        
	        // The temporary key is loaded only below operator mode 3 or when Globals.DEBUG is set;
	        // a zero result leaves gRegKey empty.
	        if ( gMaxOperatorMode < 3 || Globals.DEBUG ) {
	    	// Get current regkey
		        int tempRegkey = nativeLib.getTempRegkey();
		        if ( tempRegkey != 0 ) {
		        	nativeLib.getCurrentCompanyID();
		        	gRegKey = String.valueOf(tempRegkey);
		        }
		    }
	        
	        //Get Operator Name
	        if ( Config.gUSBCFVolumeName.length() > 0 ) {
	        	// Use operator name from flash drive
	            gOperatorName = Config.gUSBCFVolumeName;
	        }
	       
	        // Name sources in priority order are the CF volume name, then the name stored in
	        // nativeLib, then the other USB volume name; each later source is tried only while the
	        // name is still empty.
	        if ( gOperatorName.length() <= 0 ) {
	            gOperatorName = nativeLib.getOperatorName();
	        }
	        
	        if ( gOperatorName.length() <= 0 && Config.gUSBVolumeName.length() > 0 ) {
	        	// Use operator name from flash drive
	            gOperatorName = Config.gUSBVolumeName;
	        }
	        
			// Only below operator mode 3: if a CF volume name exists and differs from the chosen
			// name, the user picks between the two in an alert, which can only happen when the
			// name came from nativeLib or the other volume.
			if ( gOperatorName.length() > 0 && nativeLib.getOperatorMode() < 3 ) {
				if ( !Config.gUSBCFVolumeName.equals(gOperatorName) && Config.gUSBCFVolumeName.length() > 0 ) {
					
					// Name is different, show alert asking to choose name
					confirmChangingOperatorName(Config.gUSBCFVolumeName,gOperatorName);
								
				} 
			}
        } else {
        		
        	gRegKey = nativeLib.getCurrentRegKey();
        	isRegistered = nativeLib.isRegistered();
        	isExpired = nativeLib.isExpired();
        	totalTrialDays = nativeLib.getTotalTrialDays();
        	daysUsed = nativeLib.getDaysUsed();
		}
        
        getIntent().getExtras();
        
		PackageManager pm = this.getPackageManager();
	    // A missing package leaves the version fields at their empty defaults, so versionLabel
	    // shows an empty string.
	    try {
	    	PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
	    	appVersionCode = info.versionCode; 
	    	appVersionName = info.versionName;
	    	appPackageName = info.packageName;
	    } catch (PackageManager.NameNotFoundException e) {
	    } 
	    		    
	    Button tryItButton  = (Button)findViewById(R.id.tryit);
	    Button buttonDoReg = (Button)findViewById(R.id.register);   
	    
	    TextView versionLabel = (TextView)findViewById(R.id.version);
	    versionLabel.setText(appVersionName);
	    TextView editionLabel = (TextView)findViewById(R.id.edition);
	    TextView regStatusLabel = (TextView)findViewById(R.id.status);
	    TextView uidLabel = (TextView)findViewById(R.id.uid);

	    if ( Globals.edition == 17 ) {
	    	operatorNameET = (EditText)findViewById(R.id.operatorname);
	    	setEditTextMaxLength(operatorNameET,15);
	    	operatorNameET.setText(gOperatorName);
	    	operatorNameET.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable s) {
					String strCheck = s.toString();
					
					if(!strCheck.matches("[a-zA-Z0-9-_ ]*")) {
						strCheck = removeIllegalChar(strCheck).trim();
						int i = operatorNameET.getSelectionStart();
						int j = operatorNameET.getSelectionStart();
						// setText fires this watcher again, so text with several disallowed
						// characters is cleaned one character per pass until it matches; the saved
						// selection is clamped to the shorter text before being restored.
						operatorNameET.setText(strCheck);
						if ( i > strCheck.length() ) {
							i = strCheck.length();						
						}
						if ( j > strCheck.length() ) {
							j = strCheck.length();						
						}
						operatorNameET.setSelection(i,j);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					
				}
	    		
	    	});
	    	
	    	uidLabel.setVisibility(View.GONE);
	    	
	    	TextView regkeyLabel = (TextView)findViewById(R.id.l_uid);
	    	regkeyLabel.setVisibility(View.GONE);
	    	regkeyLabel = (TextView)findViewById(R.id.l_regkey);	    	
	    	// The suffix appears only when a key is present: gMaxOperatorMode 1 gives Boat
	    	// Operator, 2 gives Advanced Operator, and any other value gives Master Mode.
	    	regkeyLabel.setText("License Key"+(gRegKey.length() == 0?"":" - "+(gMaxOperatorMode==1?"Boat Operator":(gMaxOperatorMode==2)?"Advanced Operator":"Master Mode")+""));
	    			    	
	    	regkeyET.setHint("Enter License Key");
	    	regkeyET.setInputType(0x00000012);
	    	setEditTextMaxLength(regkeyET,30);
	    	if ( Config.gCompanyName.length() > 0 ) {
	    		editionLabel.setText(Config.gCompanyName+" - Expiry: "+Config.gLicenseExpiryDate);
	    	} else {
	    		editionLabel.setText("No License File found");
	    	}
	    } else {
	    	editionLabel.setText(Globals.getEditionStr(this));
		    Util.getUID(this);
		    uidLabel.setText("");
		    tryItButton.setVisibility(View.GONE);
	    }

	    regkeyET.setText(gRegKey);
	    regkeyET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                // Calls doRegister on a hardware Enter key event or the soft keyboard's Done
	                // action; returning false lets the default editor handling still run.
	                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
	                		|| (actionId == EditorInfo.IME_ACTION_DONE)) {// Perform action on key press
	                	doRegister();                                        
	                }
	                return false;
	            }
	        });
	    
	    buttonDoReg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doRegister();
				
			}
		}); 
	    tryItButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Bundle conData = new Bundle();
				conData.putString("result", "CANCEL");
				Intent intent = new Intent();
				intent.putExtras(conData);
				// Finishes with RESULT_CANCELED and no result data.
				setResult(RESULT_CANCELED, null);
				finish();								
			}
		});
		
	    LinearLayout bl = (LinearLayout)findViewById(R.id.buttonbar_layout);
	    EditText et = (EditText)findViewById(R.id.regkey);
		// A registered install locks the key field and hides all registration buttons; only
		// editions other than 17 show the registered text.
		if (isRegistered) {
			et.setText(gRegKey);
			et.setEnabled(false);
		    tryItButton.setVisibility(View.GONE);
		    buttonDoReg.setVisibility(View.GONE);
		    bl.setVisibility(View.GONE);
		    if ( Globals.edition != 17 )
		    	regStatusLabel.setText(R.string.registeredstring);
		} else if ( Globals.edition != 17 ) {
			// An expired trial hides the try-it button, so registering is the only way on.
			if ( isExpired ) {
				tryItButton.setVisibility(View.GONE);	    
			    regStatusLabel.setText(getResources().getText(R.string.trialexpiredstring)+
			    		" - "+getResources().getText(R.string.pleasepurchasestring));
			} else {
				// Remaining days, e.g. 30 total and 12 used gives 18, shown as "Trial 18 days
				// remaining".
				int daysRemaining = totalTrialDays-daysUsed;
				String regMsg = getResources().getText(R.string.trialstring)+" "+
				daysRemaining+" "+getResources().getText(R.string.daysremainingstring);				
			    regStatusLabel.setText("Trial "+daysRemaining+" days remaining");
			}
		}
        	    
    }
    
    /**
     * Removes only the first character that fails the pattern, e.g. "a#b$c" becomes "ab$c"; input
     * with no such character comes back unchanged.
     */
    private String removeIllegalChar(String s) {
    	String firstPart = s;
        for(int i=0;i<s.length();i++) {
            String temp = String.valueOf(s.charAt(i));
            if(!temp.matches("[a-zA-Z0-9-_ ]*")) {
                firstPart = s.substring(0,i);
                String lastPart = s.substring(i+1);
                firstPart += lastPart;
                break;
            }
        }
        return firstPart;
    }
    
    /**
     * Replaces any existing input filters on the field with this single length limit.
     */
    public static void setEditTextMaxLength(EditText editText, int length) {
    	InputFilter[] FilterArray = new InputFilter[1];
    	FilterArray[0] = new InputFilter.LengthFilter(length);
    	editText.setFilters(FilterArray);
	}
    
    @Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED, null);
		finish();
		return;
	}
    
	private void doRegister() {
		
		// Re-reads the key field at submit time, so edits made after onCreate are what gets
		// registered.
		regkeyET = (EditText)findViewById(R.id.regkey);
		gRegKey = regkeyET.getText().toString();
		
		if ( Globals.edition == 17 ) {
			EditText etUserName = (EditText)findViewById(R.id.operatorname);
			gOperatorName = etUserName.getText().toString();
			gOperatorName = gOperatorName.trim();
			// The operator name is trimmed and capped at 30 characters before any fallback is
			// applied.
			if ( gOperatorName.length() > 30) {				
				try {
					gOperatorName = gOperatorName.substring(0,30);
				} catch (Exception e) {							
			    }				
			}
			// An empty name falls back to the CF volume name, then to the USB volume name, before
			// being stored in nativeLib.
			if ( gOperatorName.length() == 0 && Config.gUSBCFVolumeName != null ) {
				gOperatorName = Config.gUSBCFVolumeName;
			}
			if ( gOperatorName.length() == 0 && Config.gUSBVolumeName != null ) {
				gOperatorName = Config.gUSBVolumeName;
			}
			nativeLib.setOperatorName(gOperatorName);
		}
		
		int registerResult = nativeLib.register(gRegKey);
		
		// The assignment runs only when register returned 0. A pending message is then dropped
		// below mode 3 or in debug, so on success a message can only appear at mode 3 or above
		// outside debug.
		if ( registerResult == 0 && ((gMaxOperatorMode = nativeLib.getMaxOperatorMode()) < 3 || Globals.DEBUG)) {		
	        // Clear any pending message unless in master mode.
			nativeLib.clearMessage();
		}
		
		// With a message waiting, the alert is shown and the message cleared, and a successful
		// register defers finishing to the alert's OK button. Without one, success finishes at
		// once with RESULT_OK carrying the result and operator name, and failure leaves the dialog
		// open.
		if ( nativeLib.isMessageWaiting() ) {
			iMessageBoxOK(nativeLib.getMessageTitle(),nativeLib.getMessageText());
			nativeLib.clearMessage();
			if ( registerResult == 0 ) {
				finishAfterMessageDismiss = true;
			}				
		} else {
			if ( registerResult == 0 ) {
				
				Bundle conData = new Bundle();
				conData.putString("result", "Register");
				conData.putString("operatorName", gOperatorName);
				Intent intent = new Intent();
				intent.putExtras(conData);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
	  
	/**
	 * Always returns 0; the OK handler finishes with RESULT_OK and no data only when doRegister
	 * set finishAfterMessageDismiss.
	 */
	private int iMessageBoxOK(String aTitle,String aMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(aTitle);
		builder.setMessage(aMessage);
		  
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if ( finishAfterMessageDismiss ) {
					finishAfterMessageDismiss = false;
					setResult(RESULT_OK, null);
			        finish();
				}
			}						
		 });
		 builder.setCancelable(true);
		 AlertDialog alert = builder.create();
		 alert.show();
		 return 0;
	}
	
	/**
	 * Uses the two names as button labels: choosing one stores it in gOperatorName and the
	 * operator name field, Cancel keeps the current values, and the alert cannot be cancelled with
	 * Back.
	 */
	private void confirmChangingOperatorName(final String USBCFVolumeName, final String newOperatorName) {	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("*** WARNING ***");	
		builder.setMessage("The operator name on the Flash drive is different from the entered name.\nEntered name: "+newOperatorName+"\nFlash Drive Name: "+USBCFVolumeName+"\nPlease confirm the Operator name.");	
		builder.setPositiveButton(newOperatorName,new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
				  gOperatorName = newOperatorName;
				  EditText etUserName = (EditText)findViewById(R.id.operatorname);
				  etUserName.setText(gOperatorName);
				  dialog.dismiss();
			  }
		});
		builder.setNeutralButton(USBCFVolumeName,new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
				  gOperatorName = USBCFVolumeName;
				  EditText etUserName = (EditText)findViewById(R.id.operatorname);
				  etUserName.setText(gOperatorName);
				  dialog.dismiss();
			  }
		});
										
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int whichButton) {
				 dialog.dismiss();
			 }
		});
										
		builder.setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();		
	}  

}
