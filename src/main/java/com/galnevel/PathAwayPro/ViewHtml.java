/*
 * Shows one HTML page in a WebView, chosen by the intent extras: a text file rendered line by
 * line, point info, or a data item's HTML from nativeLib. The bottom bar's OK button finishes with
 * RESULT_CANCELED and "CONTINUE". Edit is visible only when canEdit is set, and it finishes with
 * RESULT_OK, "edit" and the DBName and DBType extras. The Back key steps back through WebView
 * history before it finishes the activity.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ViewHtml extends Activity
{
	private String id="";
	private boolean showOnline=false;
	private boolean downloadIfMissing=false;
	/**
	 * Defaults to -2 when the intent carries extras but no "index".
	 */
	int gDBIndex=0;
	int gDataType=0;
	String gActivity="";
	String gDBType="";
	/**
	 * Selects the content source in loadPostFromPermalink; null or missing becomes "database".
	 */
	String gInfoType=null;
	String gDBName=null;
	public String[] authors;
	String title=null;
	String html=null;
	NativeLib nativeLib;
	public ProgressDialog pd;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.viewhtml);
		PathAwayApp application=(PathAwayApp) getApplicationContext();
		nativeLib=application.getNativeLib();
		nativeLib.setActiveActivity(this);

		Bundle extras=getIntent().getExtras();
		boolean canEdit=false;
		
		if (extras != null)
		{
			id=extras.getString("id", "");
			gDBIndex=extras.getInt("index", -2);
			gDataType=extras.getInt("dataType", 0);
			gInfoType=extras.getString("infoType", "database");
			gDBName=extras.getString("DBName", "");
			gDBType=extras.getString("DBType", "");
			gActivity=extras.getString("activity", "");
			canEdit=extras.getBoolean("canEdit", false);
		}
		else
		{
			gInfoType="database";
		}
		int iconResID=0;
		String iconText=null;
		
		if (gInfoType==null)
			gInfoType="database";
		if (gActivity!="")
		{
			iconResID=Util.getActivityIconResID(gActivity);
			iconText=getString(Util.getActivityIconTitle(gActivity));
		}

		setTitle("");
		
		RelativeLayout tb=(RelativeLayout)findViewById(R.id.bottombar);
		Button btnEdit=(Button)findViewById(R.id.edit);
		tb.setVisibility(View.VISIBLE);
		
		Button btnOk=(Button)findViewById(R.id.ok);
		if (canEdit==true)
			btnEdit.setVisibility(View.VISIBLE);
		else
			btnEdit.setVisibility(View.GONE);
		
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Bundle bundle=new Bundle();
				bundle.putString("result", "CONTINUE");
				Intent mIntent=new Intent();
				mIntent.putExtras(bundle);
				// OK reports RESULT_CANCELED with result "CONTINUE"; only Edit returns RESULT_OK.
				setResult(RESULT_CANCELED, mIntent);
				finish();
			}
		});

		btnEdit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Bundle bundle=new Bundle();
				bundle.putString("result", "edit");
				bundle.putString("DBName", gDBName);
				bundle.putString("DBType", gDBType);
				Intent mIntent=new Intent();
				mIntent.putExtras(bundle);
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});
		
		loadPostFromPermalink();
	}

	/**
	 * "remote" and "point" make the same nativeLib call; any other value, including "database",
	 * reads the item's name and HTML. A null html leaves the WebView untouched.
	 */
	protected void loadPostFromPermalink()
	{
			if (gInfoType.equals("log")==true)
			{
				title="Log";
				html=fileToHtml();
			}
			else if (gInfoType.equals("remote")==true)
			{
				title=(String)getResources().getText(R.string.pointstring);
				html=nativeLib.getPointInfoData(gDBType, gDBName, gDBIndex, gDataType, "html");
			}
			else if (gInfoType.equals("point")==true)
			{
				title=(String)getResources().getText(R.string.pointstring);
				html=nativeLib.getPointInfoData(gDBType, gDBName, gDBIndex, gDataType, "html");
			}
			else
			{
				title=nativeLib.getDataInfoString(gDBType, gDBName, gDBIndex, gDataType, "name");
				html=nativeLib.getDataInfoString(gDBType, gDBName, gDBIndex, gDataType, "html");
			}
					
			if (html!=null)
				displayResults();
	}
	
	private void displayResults()
	{
		WebView webView=(WebView) findViewById(R.id.webView);
		// File access and JavaScript are enabled before the stored html is loaded with an empty
		// base URL.
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		
		webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
	}

	/**
	 * Treats gDBName as a file path; each line is HTML-escaped and ends with a break, e.g. "a<b"
	 * becomes "a&lt;b<br/>". An IOException returns the localized file-not-found string.
	 */
	private String fileToHtml()
	{
		StringBuilder contents = new StringBuilder();
		String line=null;
		
		try
		{
			BufferedReader input = new BufferedReader(new FileReader(new File(gDBName)));
			while ((line=input.readLine())!=null)
			{
				contents.append(TextUtils.htmlEncode(line));
				contents.append("<br/>");
			}
			input.close();
			return contents.toString();
		}
		catch (IOException ex)
		{
			return getResources().getString(R.string.pw59filenotfoundstring);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		WebView myWebView;
		myWebView=(WebView) findViewById(R.id.webView);
		
		// Back steps WebView history, then reloads the stored html; returning true consumes the
		// key.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
		{
			if (myWebView.canGoBack())
			{
				myWebView.goBack();
				displayResults();
			} else
			{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Loads followed links in the same view and clears the cache once a page has finished loading.
	 */
	private class SBWebViewClient extends WebViewClient
	{
		/**
		 * Returning true keeps the link inside this WebView, which loads it itself.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			view.loadUrl(url);
			return true;
		}

		public void onPageFinished(WebView view, String url)
		{
			view.clearCache(true);
		}
	}
}
