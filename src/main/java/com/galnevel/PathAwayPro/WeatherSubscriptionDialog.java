/*
 * Shows an account login section and a weather subscription section in one activity, each made
 * visible by a boolean extra. onCreate fills the fields from the launching intent's extras,
 * falling back to Globals for the login type and preferences, and wires the buttons. doLogin
 * checks the typed name and password through SignInStandIn.signIn and writes the outcome into the
 * shared Globals.mLogin* fields and the native library; logout clears part of that state the same
 * way. purchase starts a subscription flow through the shared Globals.mHelper, which it creates on
 * first use.
 */
package com.galnevel.PathAwayPro;

import com.galnevel.PathAwayPro.inAppUtils.IabHelper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galnevel.PathAwayPro.stubs.SignInStandIn;

import java.security.MessageDigest;

/**
 * The account login page and the weather subscription page, built by
 * Globals.getPathAwayLoginDialogIntent and getWeatherSubscriptionDialogIntent. A login updates the
 * Globals.mLogin* fields and finishes with RESULT_OK when purchases are hidden.
 */
public class WeatherSubscriptionDialog extends Activity {

	/**
	 * Product IDs that the monthly and annual buttons pass to launchSubscriptionPurchaseFlow.
	 */
	static final String SKU_WEATHER_MONTHLY = "pwweapremon";
	static final String SKU_WEATHER_ANNUAL = "pwweapreann";

	NativeLib nativeLib;
	/**
	 * Besides showing the weather section, this decides whether a successful login finishes the
	 * activity or keeps it open.
	 */
	boolean gShowWeatherPurchases = false;
	/**
	 * Defaults to Globals.mLoginType and is copied back into it only when a login succeeds.
	 */
	String gLoginType = "";
	EditText usernameTV = null;
	EditText passwordTV = null;
	CheckBox rememberCB = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_subscription_dialog);

		// The same native library instance later receives every setLoggedInState call made by
		// login and logout.
		nativeLib = ((PathAwayApp)this.getApplicationContext()).getNativeLib();
		nativeLib.setActiveActivity(this);

		// A launch without extras gets an empty Bundle, so every lookup below falls back to its
		// default: both sections hidden and the fields empty.
		Bundle extras = getIntent().getExtras();
		if (extras == null)
			extras = new Bundle();
		boolean showLogin = extras.getBoolean("showLogin", false);
		gShowWeatherPurchases = extras.getBoolean("showWeatherPurchases", false);
		gLoginType = extras.getString("loginType", Globals.mLoginType);
		// A bit set; only the LOGINPREFS_REMEMBERPASSWORD bit is read here, to pre-check the
		// remember box.
		int loginPrefs = extras.getInt("loginPrefs", Globals.mLoginPrefs);

		setTitle(showLogin ? R.string.pw55loginstring : R.string.weatherforecastsstring);
		findViewById(R.id.loginsection).setVisibility(showLogin ? View.VISIBLE : View.GONE);
		findViewById(R.id.weathersection).setVisibility(gShowWeatherPurchases ? View.VISIBLE : View.GONE);

		((TextView) findViewById(R.id.loginreason)).setText(extras.getString("loginReason", ""));
		usernameTV = (EditText) findViewById(R.id.username);
		usernameTV.setText(extras.getString("loginUserName", ""));
		passwordTV = (EditText) findViewById(R.id.password);
		passwordTV.setText(extras.getString("loginPassword", ""));
		rememberCB = (CheckBox) findViewById(R.id.rememberpassword);
		rememberCB.setChecked((loginPrefs & Globals.LOGINPREFS_REMEMBERPASSWORD) != 0);
		// Reflects whatever login state Globals already holds at launch, which can be state 0 from
		// an earlier login.
		showLoginState();

		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doLogin();
			}
		});
		findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Logout sets the state to -1 and clears the user ID and hash, but leaves
				// mLoginUserName, mLoginPassword and the remember bit as they were.
				Globals.mLoginState = -1;
				Globals.mLoginUserID = "";
				Globals.mLoginSha1 = "";
				nativeLib.setLoggedInState(Globals.mLoginState, "", "");
				showLoginState();
			}
		});

		// An empty weatherSubID means no subscription; otherwise the status text is formatted with
		// the ID and the weatherExpiryDate extra.
		String subID = extras.getString("weatherSubID", "");
		TextView statusTV = (TextView) findViewById(R.id.weatherstatus);
		if (subID.length() == 0)
			statusTV.setText(R.string.weathernotsubscribedstring);
		else
			statusTV.setText(getString(R.string.weathersubscribedstring, subID, extras.getString("weatherExpiryDate", "")));
		Button buyMonthly = (Button) findViewById(R.id.buymonthly);
		buyMonthly.setText(getString(R.string.weatherbuymonthlystring, Globals.mPWWEAPREMONPrice));
		buyMonthly.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				purchase(SKU_WEATHER_MONTHLY);
			}
		});
		Button buyAnnual = (Button) findViewById(R.id.buyannual);
		buyAnnual.setText(getString(R.string.weatherbuyannualstring, Globals.mPWWEAPREANNPrice));
		buyAnnual.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				purchase(SKU_WEATHER_ANNUAL);
			}
		});

		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Close reports success whenever state 0 holds at that moment, even if the login
				// came from before this screen opened.
				setResult(Globals.mLoginState == 0 ? RESULT_OK : RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * State 0 shows "logged in as" with Globals.mLoginUserName and the logout button; any other
	 * state blanks the status and hides logout.
	 */
	void showLoginState() {
		TextView statusTV = (TextView) findViewById(R.id.loginstatus);
		if (Globals.mLoginState == 0)
			statusTV.setText(getString(R.string.loggedinasstring, Globals.mLoginUserName));
		else
			statusTV.setText("");
		findViewById(R.id.logout).setVisibility(Globals.mLoginState == 0 ? View.VISIBLE : View.GONE);
	}

	void doLogin() {
		// The name is trimmed, but the password is used exactly as typed, spaces included.
		String userName = usernameTV.getText().toString().trim();
		String password = passwordTV.getText().toString();
		long userID = SignInStandIn.signIn(userName, password);
		// A negative ID means failure: the state drops to -1 even if a login was active, while the
		// stored user ID, name and hash stay as they were.
		if (userID < 0) {
			Globals.mLoginState = -1;
			nativeLib.setLoggedInState(Globals.mLoginState, "", "");
			((TextView) findViewById(R.id.loginstatus)).setText(R.string.pw55invalidpasswordstring);
			return;
		}
		Globals.mLoginState = 0;
		Globals.mLoginType = gLoginType;
		// On success the ID is kept as decimal text, and the password only as its SHA-1 hex unless
		// the box below is checked.
		Globals.mLoginUserID = Long.toString(userID);
		Globals.mLoginUserName = userName;
		Globals.mLoginSha1 = sha1(password);
		Globals.mRememberPasswordOnLogin = rememberCB.isChecked();
		// The remember box sets or clears the LOGINPREFS_REMEMBERPASSWORD bit and keeps the typed
		// password only while it is set.
		if (Globals.mRememberPasswordOnLogin) {
			Globals.mLoginPrefs |= Globals.LOGINPREFS_REMEMBERPASSWORD;
			Globals.mLoginPassword = password;
		} else {
			Globals.mLoginPrefs &= ~Globals.LOGINPREFS_REMEMBERPASSWORD;
			Globals.mLoginPassword = "";
		}
		// The user name fills both name arguments.
		nativeLib.setLoggedInState(Globals.mLoginState, userName, userName);

		// When opened for login only, the activity returns RESULT_OK at once; with the weather
		// section showing, it stays open so the user can buy next.
		if (!gShowWeatherPurchases) {
			setResult(RESULT_OK);
			finish();
		} else {
			showLoginState();
		}
	}

	void purchase(String sku) {
		// Created lazily on the first purchase and kept in Globals, so later purchases reuse it.
		if (Globals.mHelper == null)
			Globals.mHelper = new IabHelper(getApplicationContext());
		Globals.mHelper.launchSubscriptionPurchaseFlow(this, sku, Globals.ACTIVITY_WEATHERPURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(boolean purchased, String sku) {
				// Only a not-purchased result changes the screen; a purchase leaves the status
				// text as it was.
				if (!purchased)
					((TextView) findViewById(R.id.weatherstatus)).setText(R.string.weathernotpurchasedstring);
			}
		});
	}

	/**
	 * Hex-encodes the SHA-1 digest of the UTF-8 bytes with two lowercase digits per byte, so byte
	 * 10 becomes "0a" and a successful result has 40 characters; any exception is logged and gives
	 * an empty string.
	 */
	static String sha1(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception ex) {
			Globals.LogException("PathAway", "sha1", ex);
			return "";
		}
	}
}
