/*
 * Shows the registration or trial status and returns the user's choice to the calling activity as
 * a result intent. onCreate queries NativeLib for registration, expiry and trial-day counts, reads
 * the caller's extras, and fills in the version, UID, edition and status text. Each button
 * finishes with a "result" string extra: Newsletter, Rate, Help, Purchase and Register use
 * RESULT_OK, and the try-it button uses RESULT_CANCELED with "CANCEL" and a showagain flag.
 * Registered users see only an OK button, while unregistered users see purchase and, outside
 * market builds, register, plus an alert once the trial has expired. A one-time location data
 * notice is tracked in the default shared preferences.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class TrialDialog extends Activity {

	NativeLib nativeLib;
	
	int appVersionCode = 0;
	String appVersionName = "";
	String appPackageName = "";
	
	String gRegKey = "";
	boolean isRegistered = false;
	boolean isExpired = false;
	int totalTrialDays = 0;
	int daysUsed = 0;
	
	/**
	 * Read and cleared by the OK handler in iMessageBoxOK; when true, dismissing that message
	 * finishes the activity with RESULT_OK.
	 */
	boolean finishAfterMessageDismiss = false;
	boolean gIsMarketApp = false;
	boolean gShowAds = false;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trial_dialog);
        
        nativeLib = ((PathAwayApp)getApplicationContext()).getNativeLib();
		// Makes this activity the active one for NativeLib before the status queries below.
		nativeLib.setActiveActivity(TrialDialog.this);
		
		isRegistered = nativeLib.isRegistered();
        isExpired = nativeLib.isExpired();
        totalTrialDays = nativeLib.getTotalTrialDays();
		daysUsed = nativeLib.getDaysUsed();
		
		gRegKey = nativeLib.getCurrentRegKey();
		
		Bundle extras = getIntent().getExtras();
		// Without extras both flags keep their false defaults.
		if(extras!=null) {
			gIsMarketApp = extras.getBoolean("isMarketApp", false);
			gShowAds = extras.getBoolean("showAds", false);
		}
		
		// This local flag is computed from Globals alone and ignores the showAds extra; it is used
		// only to decide whether registered users get the don't-show-again box. For example,
		// edition 5 sets it true whatever regtype is.
		boolean showAds = ((Globals.regtype.equalsIgnoreCase("free") && (!Globals.REGKEYREQUIRED)) || (Globals.edition == 5) || ((Globals.edition == 20) && Globals.showAds));
        
        
		// set the version number
        PackageManager pm = getPackageManager();
        try {
             PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
             appVersionCode = pi.versionCode;
             appVersionName = pi.versionName;
             appPackageName = pi.packageName;
        }
        catch(NameNotFoundException e) {
        	appVersionCode = 0;
        	appVersionName = "";
        	appPackageName = "";
        }
        TextView tv = (TextView) findViewById(R.id.version);
        if(tv!=null) { 
        	tv.setText(appVersionName);
        }
        
        // set the UID number
        String uid = Util.getUID(TrialDialog.this);
        tv = (TextView) findViewById(R.id.uid);
        if(tv!=null) tv.setText(uid);
        
        // set the edition
        tv = (TextView) findViewById(R.id.edition);
        if(tv!=null) {
        	String edString = Globals.getEditionStr(TrialDialog.this);
        	tv.setText(edString);
        }
        
        // clear or set the status message
        tv = (TextView) findViewById(R.id.status);
        Button statusOKButton = (Button) findViewById(R.id.statusbutton);
        
        
        Button newsletterButton = (Button) findViewById(R.id.newsletter);
        // Hidden here; if shown, tapping it finishes with result "Newsletter" and RESULT_OK, like
        // the other action buttons.
        newsletterButton.setVisibility(View.GONE);
        newsletterButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		Bundle bRes = new Bundle(); 
        		bRes.putString("result", "Newsletter");
        		Intent iRes = new Intent();
	        	iRes.putExtras(bRes);
	        	setResult(RESULT_OK, iRes);
	        	finish();
        	}
        });
        

        Button showRate = (Button) findViewById(R.id.rate);
        showRate.setVisibility(View.GONE);
    	showRate.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			Bundle bRes = new Bundle(); 
    			bRes.putString("result", "Rate");
    			Intent iRes = new Intent();
    			iRes.putExtras(bRes);
    			setResult(RESULT_OK, iRes);
    			finish();
    		}
    	});
    	
    	Button showHelp = (Button) findViewById(R.id.help);
    	showHelp.setVisibility(View.GONE);
    	showHelp.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			Bundle bRes = new Bundle(); 
    			bRes.putString("result", "Help");
    			Intent iRes = new Intent();
    			iRes.putExtras(bRes);
    			setResult(RESULT_OK, iRes);
    			finish();
    		}
    	});
    	
    	Button purchaseButton = (Button) findViewById(R.id.purchase);
        Button tryItButton = (Button) findViewById(R.id.tryit);
        Button regButton = (Button) findViewById(R.id.register);
        
        // Only the try-it button reads this box: when it is checked, the caller receives
        // showagain=false.
        final CheckBox dontShowAgainCB = (CheckBox) findViewById(R.id.dontshowthis);
        
        purchaseButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		Bundle bRes = new Bundle(); 
        		bRes.putString("result", "Purchase");
        		Intent iRes = new Intent();
	        	iRes.putExtras(bRes);
	        	setResult(RESULT_OK, iRes);
	        	finish();
        	}
        });
        
        regButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		Bundle bRes = new Bundle(); 
        		bRes.putString("result", "Register");
        		Intent iRes = new Intent();
	        	iRes.putExtras(bRes);
	        	setResult(RESULT_OK, iRes);
	        	finish();
        	}
        });
        
        tryItButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		Bundle bRes = new Bundle(); 
        		bRes.putString("result", "CANCEL");
        		// For example, an unchecked box sends showagain=true, so the caller may show this
        		// dialog again.
        		bRes.putBoolean("showagain", !dontShowAgainCB.isChecked());
        		Intent iRes = new Intent();
	        	iRes.putExtras(bRes);
	        	setResult(RESULT_CANCELED, iRes);
	        	finish();
        	}
        });
        
    	// Unlike the version, UID and edition views, the status view is used here without a null
    	// check, so the layout must contain R.id.status.
    	if(isRegistered) {
    		// The box is made visible only for registered users whose build is not ad-supported;
    		// otherwise it keeps the visibility set in the layout.
    		if(!showAds) dontShowAgainCB.setVisibility(View.VISIBLE);
    		tryItButton.setText(R.string.okstring);
    		purchaseButton.setVisibility(View.GONE);
    		regButton.setVisibility(View.GONE);
    		tv.setText(getResources().getText(R.string.registeredstring));
    	}
    	else {
    		if(gIsMarketApp) {
    			regButton.setVisibility(View.GONE); //use only thru play store link
    		}
    		if(isExpired) {
    			// Only the label changes; the button still returns RESULT_CANCELED with "CANCEL".
    			tryItButton.setText(R.string.okstring);
    			String msg=getResources().getText(R.string.trialexpiredstring)+" - "+getResources().getText(R.string.pleasepurchasestring);
    			tv.setText(msg);
				// The expiry message appears both in the status line and in a modal alert.
				showAlert(msg);
    		}
    		else {
	        	// The difference is shown unchanged; for example, 30 total days with 12 used gives
	        	// "18".
	        	int daysRemaining = totalTrialDays - daysUsed;
	        	CharSequence daysRemainingStr = getResources().getText(R.string.daysremainingstring);
	        	tv.setText(getResources().getText(R.string.trialstring)+" "+daysRemaining+" "+daysRemainingStr);
    		}
    	}
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TrialDialog.this);
    	boolean locationUsageShown = false;
    	if (prefs!=null)
    		locationUsageShown = prefs.getBoolean("locationusageshown", true);
    	if (!locationUsageShown) {
    		iMessageBoxOK(getResources().getString(R.string.locationdatausagetitlestring), getResources().getString(R.string.locationdatausagestring));
    		try {
				// The flag is written as soon as the notice is shown, not when it is dismissed, so
				// the notice appears only once even if the user backs out.
				SharedPreferences.Editor settingsEditor = prefs.edit();
				settingsEditor.putBoolean("locationusageshown", true);
				settingsEditor.commit();
	    	} catch (Exception e) { e.printStackTrace(); }
    	}
	}
    
    @Override
    public void onBackPressed() {
    	// Back returns no intent, so the caller gets neither a "result" nor a showagain extra,
    	// unlike the try-it button.
    	setResult(RESULT_CANCELED, null);
    	finish();
	}
    
    /**
     * Cancelable alert whose OK button only closes it; the activity stays open.
     */
    private void showAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(TrialDialog.this);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.okstring,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}
    
    private void showNowATrialAlert() {
    	final PathAwayApp appGlobal = (PathAwayApp)getApplicationContext();
		// custom dialog
		final Dialog dialog = new Dialog(TrialDialog.this);
		dialog.setContentView(R.layout.freechangedtotrial_dialog);
		String dlgTitle = getResources().getString(R.string.app_label)+" "+getResources().getString(R.string.trialstring);
		dialog.setTitle(dlgTitle);
		
		Button okButton = (Button) dialog.findViewById(R.id.ok);
		
		okButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		dialog.dismiss();
        	}
        });
		
		dialog.show();
    }
    
    /**
     * On any run other than the first, the notice appears once, until the stored flag is true. The
     * flag is saved true on every call, so a first run marks it as shown without showing it.
     */
    private void checkTrialType() {
		// check to see if a trial notification is required
		if (!nativeLib.firstTime()) {
			boolean frontDialogDisplayed = loadShowTrialNowFreeWarningState();
			if (!frontDialogDisplayed) {
				// The Thread is only used as a Runnable: runOnUiThread calls its run() on the UI
				// thread and never starts a separate thread.
				runOnUiThread(new Thread() {
			        public void run() {
			        	showNowATrialAlert();
			        }
				});
			}
		}
		saveShowTrialNowFreeWarningState(true);
	}
    
    boolean loadShowTrialNowFreeWarningState() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TrialDialog.this);
    	// Without preferences the notice counts as not yet shown.
    	if (prefs == null)
    		return false;
    	return prefs.getBoolean("trialNowFreeShown", false);
    }
    
    void saveShowTrialNowFreeWarningState(boolean shown) {
    	SharedPreferences.Editor settingsEditor = PreferenceManager.getDefaultSharedPreferences(TrialDialog.this).edit();
    	settingsEditor.putBoolean("trialNowFreeShown", shown);
    	// commit writes synchronously, so the flag is stored before this method returns.
    	settingsEditor.commit();
    }
    
    /**
     * result is never changed, so this method returns 0.
     */
    private int iMessageBoxOK(String title, String strMessage) {
		int result = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(strMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The flag is cleared before finishing, so it affects only one dismissal.
				if(finishAfterMessageDismiss) {
					finishAfterMessageDismiss = false;
					setResult(RESULT_OK, null);
					finish();
				}
			}
        });
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
		return(result);
	}
}
