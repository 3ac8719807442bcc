package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PurchaseDialog extends Activity  {

	public ProgressDialog pd;	
	NativeLib nativeLib;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_PROGRESS);		
		this.setContentView(R.layout.viewhtml);
		nativeLib = ((PathAwayApp)getApplicationContext()).getNativeLib();	
		// The native library is pointed at this activity before the page loads.
		nativeLib.setActiveActivity(this);
		
		getIntent().getExtras();
		loadPostFromPermalink();
	}

	protected void loadPostFromPermalink() {
	    String diveStoreUrl = Globals.getPurchaseURL(this);
	    WebView webView = (WebView)findViewById(R.id.webView);
	    webView.loadUrl(diveStoreUrl);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Check if the key event was the Back button and if there's history
    	WebView webView = (WebView)findViewById(R.id.webView);
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Loads every requested address in the same WebView. Returning true stops the default handling
     * from loading it a second time.
     */
    private class PWWebViewClient extends WebViewClient {
    	
 		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String addr) {      
            view.loadUrl(addr);
            return true;}
  	}

}
