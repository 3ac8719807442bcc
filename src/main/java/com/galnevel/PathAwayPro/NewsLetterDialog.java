package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Newsletter sign-up form. Save copies the entered name and email into gUserName and gPassword,
 * sends them to the newsletter server and shows its reply.
 */
public class NewsLetterDialog extends Activity  {

	// JNI object reference
    NativeLib nativeLib; 				// JNI library interface
    
    String gUserName = new String("");
    String gPassword = new String("");
    String gAccountType = new String("");
	
    EditText usernameTV = null;
    EditText passwordTV = null;
      
    /**
     * When set, pressing OK in the iMessageBoxOK dialog also closes this activity with RESULT_OK.
     * The flag is cleared first, so this happens once per setting.
     */
    boolean finishAfterMessageDismiss = false;
    
	// onCreate()
	// Called when the Android activity starts up
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.newslettersignup);
	       
		nativeLib = ((PathAwayApp)this.getApplicationContext()).getNativeLib();
		nativeLib.setActiveActivity(this);
		
		TextView message = (TextView) findViewById(R.id.l_section1);
		message.setText("");    
		usernameTV = (EditText) findViewById(R.id.accountname);
		passwordTV = (EditText) findViewById(R.id.accountpass);
		
		Button saveButton   = (Button) findViewById(R.id.save);
        Button cancelButton = (Button) findViewById(R.id.cancel);
        
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// Do the save action
            	gUserName = usernameTV.getText().toString();            	
            	gPassword = passwordTV.getText().toString();            	
            	
            	// the server's reply is shown; its OK closes the form
            	new HttpGetToString(handler, Globals.getNewsletterURL(NewsLetterDialog.this) + "&name=" + Uri.encode(gUserName)
            		+ "&email=" + Uri.encode(gPassword), 0).start();
            }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	Bundle resultsBundle = new Bundle();
            		
            	resultsBundle.putString("result", "CANCEL");
            		
            	Intent mIntent = new Intent();
        		mIntent.putExtras(resultsBundle);
        		// Cancel and Back both finish with RESULT_CANCELED and no intent.
        		setResult(RESULT_CANCELED,null);						

        		finish();	
            }
        });
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that comes after the form was closed has no window to show in.
			if (isFinishing()) return;
			HttpGetStringInfo result = (HttpGetStringInfo) msg.obj;
			finishAfterMessageDismiss = (result.err == 0);
			iMessageBoxOK(getString(R.string.pw59subscribetonewsletterstring),
				finishAfterMessageDismiss ? result.outString.trim() : getString(R.string.pw42failedtoconnecttointernetstring));
		}
	};

	// Back button acts as a cancel
	@Override
	public void onBackPressed() {
		
		setResult(RESULT_CANCELED,null);
		finish();
	}
	
	private int iMessageBoxOK(String title, String msg) {
				
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {			
				if (finishAfterMessageDismiss) { 
					finishAfterMessageDismiss = false;

					setResult(RESULT_OK,null);
					finish();
				} 
			}});
		// Dismissing the dialog without OK skips the handler, so finishAfterMessageDismiss stays
		// set.
		builder.setCancelable(true);				
		builder.create().show();        	
		// Always returns 0. The user's response is handled later in the click handler, not
		// returned here.
		return 0;
	}
}
