/*
 * Drives the app's licensing, account, notification and receiver paths under Robolectric, mostly
 * through TestSupport helpers that start the main activity, open a row's activity and hand its
 * result back. The trial tests set firstStartTime in the "engine" preferences to choose the
 * trial's age. The newsletter and login tests run against a StandInServer that each test starts
 * and stops in finally. Tests that change static Globals fields restore them in finally so the
 * values do not reach other tests.
 */
package com.galnevel.PathAwayPro;

import static com.galnevel.PathAwayPro.TestSupport.clickPref;
import static com.galnevel.PathAwayPro.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;
import com.galnevel.PathAwayPro.stubs.SignInStandIn;
import com.galnevel.PathAwayPro.stubs.StandInServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Trial, registration, purchase, newsletter, login and weather; the GPS notification; the receivers. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	/**
	 * Used to move firstStartTime 45 days back or 10 days forward.
	 */
	static final long DAY_MS = 24L * 60 * 60 * 1000;



	@Test
	public void trialScreenCountsDaysAndItsButtonsOpenTheirScreens() {
		// the start opens the trial screen; its "Try it" reaches the main screen
		PathAwayPro main = TestSupport.startApp();
		TrialDialog trial = TestSupport.startTrial;
		// The trial screen from the start left RESULT_CANCELED and started nothing from main.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(trial).getResultCode());
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("1.0", text(trial, R.id.version));
		assertEquals(Util.getUID(trial), text(trial, R.id.uid));
		assertEquals(main.getString(R.string.editionstring), text(trial, R.id.edition));
		// A first start with no stored time records one, which gives the full 30-day count.
		assertTrue(main.getSharedPreferences("engine", 0).getLong("firstStartTime", 0) > 0);
		assertEquals("Trial 30 days remaining", text(trial, R.id.status));

		// Each pair is a trial-screen button and the request code main must use to start the class
		// at the same index in opened; the second pair, for example, expects RegisterDialog under
		// ACTIVITY_REGISTRATION.
		int[][] buttons = { {R.id.purchase, Globals.ACTIVITY_PURCHASE}, {R.id.register, Globals.ACTIVITY_REGISTRATION},
				{R.id.newsletter, Globals.ACTIVITY_NEWSLETTER}, {R.id.help, Globals.ACTIVITY_HELP} };
		Class<?>[] opened = {PurchaseDialog.class, RegisterDialog.class, NewsLetterDialog.class, ViewHtml.class};
		for (int b = 0; b < buttons.length; b++) {
			// A fresh trial screen is opened each round because the previous one has already
			// returned its result to main.
			trial = TestSupport.open(TrialDialog.class, TestSupport.openRow(main, R.string.trialstring, Globals.ACTIVITY_TRIAL)).get();
			trial.findViewById(buttons[b][0]).performClick();
			TestSupport.returnResult(trial, main);
			ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(buttons[b][1], next.requestCode);
			assertEquals(opened[b].getName(), next.intent.getComponent().getClassName());
		}
		trial = TestSupport.open(TrialDialog.class, TestSupport.openRow(main, R.string.trialstring, Globals.ACTIVITY_TRIAL)).get();
		trial.findViewById(R.id.rate).performClick();
		TestSupport.returnResult(trial, main);
		// Rate starts an activity whose data is the rating URL for this product.
		assertEquals(Globals.getRatingURL(main, "PathAwayExp", Globals.getPathAwayProductID()),
				shadowOf(main).getNextStartedActivity().getDataString());
		// "try it" closes the trial screen and nothing opens
		trial = TestSupport.open(TrialDialog.class, TestSupport.openRow(main, R.string.trialstring, Globals.ACTIVITY_TRIAL)).get();
		// Earlier starts are cleared so the null check sees only what Try it caused.
		shadowOf(main).clearNextStartedActivities();
		trial.findViewById(R.id.tryit).performClick();
		TestSupport.returnResult(trial, main);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void expiredTrialAlertsAndRefusesFeaturesAndAFutureFirstStartCountsAsToday() {
		android.content.SharedPreferences engine = RuntimeEnvironment.getApplication().getSharedPreferences("engine", 0);
		// 45 days back is past the 30-day trial, so the start shows the expired text on the trial
		// screen and in an alert.
		engine.edit().putLong("firstStartTime", System.currentTimeMillis() - 45 * DAY_MS).commit();
		PathAwayPro main = TestSupport.startApp();
		String expired = main.getString(R.string.trialexpiredstring) + " - " + main.getString(R.string.pleasepurchasestring);
		assertEquals(expired, text(TestSupport.startTrial, R.id.status));
		assertEquals(expired, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// While expired, feature 1 is refused and Settings lacks radialsPrefsScreen.
		assertFalse(main.nativeLib.supportsFeature(1));
		Settings settings = TestSupport.open(Settings.class, TestSupport.openRow(main, R.string.prefsform, Globals.ACTIVITY_SETTINGS)).get();
		assertNull(settings.findPreference("radialsPrefsScreen"));

		// a clock set forward at the first start gains no days
		engine.edit().putLong("firstStartTime", System.currentTimeMillis() + 10 * DAY_MS).remove("lastSeenTime").commit();
		main = TestSupport.startApp();
		assertEquals("Trial 30 days remaining", text(TestSupport.startTrial, R.id.status));
		assertTrue(engine.getLong("firstStartTime", 0) <= System.currentTimeMillis());
		assertTrue(main.nativeLib.supportsFeature(1));
	}

	@Test
	public void registrationKeyIsRefused() {
		PathAwayPro main = TestSupport.startApp();
		RegisterDialog reg = TestSupport.open(RegisterDialog.class,
				TestSupport.openRow(main, R.string.aboutregisterbutton, Globals.ACTIVITY_REGISTRATION)).get();
		shadowOf(main).clearNextStartedActivities();
		((EditText) reg.findViewById(R.id.regkey)).setText("1234-5678-9ABC");
		reg.findViewById(R.id.register).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertEquals(main.getString(R.string.regkeyinvalidalert).split("\\|")[2], shadowOf(alert).getMessage().toString());
		assertFalse(reg.isFinishing());
		assertFalse(main.nativeLib.isRegistered());
		// Backing out returns RESULT_CANCELED, and main starts nothing afterwards.
		reg.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(reg).getResultCode());
		TestSupport.returnResult(reg, main);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void purchasePageAndUpgradeRowCarryNoKey() {
		PathAwayPro main = TestSupport.startApp();
		PurchaseDialog purchase = TestSupport.open(PurchaseDialog.class,
				TestSupport.openRow(main, R.string.purchasestring, Globals.ACTIVITY_PURCHASE)).get();
		String url = Globals.getPurchaseURL(main);
		// The purchase URL ends with the device UID as Bname, and the page's WebView loads exactly
		// that URL.
		assertTrue(url.endsWith("Bname=" + Util.getUID(main)));
		assertEquals(url, shadowOf((WebView) purchase.findViewById(R.id.webView)).getLastLoadedUrl());

		Settings settings = TestSupport.open(Settings.class, TestSupport.openRow(main, R.string.prefsform, Globals.ACTIVITY_SETTINGS)).get();
		clickPref(settings, "upgradeScreen");
		String upgrade = shadowOf(settings).getNextStartedActivity().getDataString();
		// The upgrade row opens the Pro upgrade URL built with a null key, so no oldKey parameter
		// appears.
		assertEquals(Globals.getUpgradeURL(main, null, Globals.EDITION_PRO), upgrade);
		assertFalse(upgrade.contains("oldKey"));
	}

	@Test
	public void newsletterSignUpReachesTheServerAndShowsItsReply() throws Exception {
		StandInServer server = TestSupport.startServer();
		try {
			PathAwayPro main = TestSupport.startApp();
			// Eve's address is empty, so the server refuses her and stores only two subscribers;
			// each reply still closes the form with RESULT_OK once its button is pressed.
			String[][] signUps = { {"Ann", "ann@example.org"}, {"Bob", "bob@example.org"}, {"Eve", ""} };
			for (String[] signUp : signUps) {
				NewsLetterDialog news = TestSupport.open(NewsLetterDialog.class,
						TestSupport.openRow(main, R.string.pw59subscribetonewsletterstring, Globals.ACTIVITY_NEWSLETTER)).get();
				((EditText) news.findViewById(R.id.accountname)).setText(signUp[0]);
				((EditText) news.findViewById(R.id.accountpass)).setText(signUp[1]);
				AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
				news.findViewById(R.id.save).performClick();
				// The reply comes asynchronously, so the test polls until a new alert replaces the
				// one seen before the click.
				TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
				AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals(signUp[1].isEmpty() ? "Please enter a valid email address." : signUp[1] + " is subscribed to the newsletter.",
						shadowOf(reply).getMessage().toString());
				assertFalse(news.isFinishing());
				reply.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				TestSupport.idle();
				assertTrue(news.isFinishing());
				assertEquals(Activity.RESULT_OK, shadowOf(news).getResultCode());
			}
			assertEquals(2, server.subscribers.size());
			assertEquals("Ann", server.subscribers.get("ann@example.org"));
			assertEquals("Bob", server.subscribers.get("bob@example.org"));

			// a reply that comes after the form is closed shows nothing
			NewsLetterDialog news = TestSupport.open(NewsLetterDialog.class,
					TestSupport.openRow(main, R.string.pw59subscribetonewsletterstring, Globals.ACTIVITY_NEWSLETTER)).get();
			((EditText) news.findViewById(R.id.accountname)).setText("Dan");
			((EditText) news.findViewById(R.id.accountpass)).setText("dan@example.org");
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			news.findViewById(R.id.save).performClick();
			// Backing out right after the click closes the form before the reply; settle lets the
			// request finish, and the identity check shows no new alert was raised.
			news.onBackPressed();
			SharingTest.settle();
			assertEquals("Dan", server.subscribers.get("dan@example.org"));
			assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			server.stop();
		}
	}

	@Test
	public void loginReachesSharingScreensAndWeatherStaysUnpaid() throws Exception {
		StandInServer server = TestSupport.startTracker();
		// Saved because a login rewrites its remember bit; finally restores it and clears the
		// other login globals.
		int loginPrefs = Globals.mLoginPrefs;
		try {
			PathAwayPro main = TestSupport.startApp();
			Settings settings = TestSupport.open(Settings.class, TestSupport.openRow(main, R.string.prefsform, Globals.ACTIVITY_SETTINGS)).get();
			clickPref(settings, "weatherScreen");
			TestSupport.returnResult(settings, main);
			WeatherSubscriptionDialog weather = TestSupport.openNext(main, WeatherSubscriptionDialog.class).get();
			((EditText) weather.findViewById(R.id.username)).setText("ann@example.org");
			// With no password the sign-in fails, giving state -1 and the invalid-password text.
			weather.findViewById(R.id.login).performClick();
			assertEquals(main.getString(R.string.pw55invalidpasswordstring), text(weather, R.id.loginstatus));
			assertEquals(-1, Globals.mLoginState);
			((EditText) weather.findViewById(R.id.password)).setText("secret");
			weather.findViewById(R.id.login).performClick();
			assertEquals(main.getString(R.string.loggedinasstring, "ann@example.org"), text(weather, R.id.loginstatus));
			// The purchase listener reports not purchased, so the weather status shows
			// weathernotpurchasedstring.
			weather.findViewById(R.id.buymonthly).performClick();
			assertEquals(main.getString(R.string.weathernotpurchasedstring), text(weather, R.id.weatherstatus));

			// A share owned by ann and naming bob is seeded with IDs from SignInStandIn.userIDFor,
			// so the logged-in account has exactly one share to list.
			StandInServer.Share share = new StandInServer.Share();
			share.ownerID = String.valueOf(SignInStandIn.userIDFor("ann@example.org"));
			share.shareEmail = "bob@example.org";
			share.shareUserID = String.valueOf(SignInStandIn.userIDFor("bob@example.org"));
			server.shares.add(share);
			RemoteSettings sharing = TestSupport.open(RemoteSettings.class,
					TestSupport.openRow(main, R.string.locationsharingstring, Globals.ACTIVITY_REMOTESETTINGS)).get();
			clickPref(sharing, "remoteShareScreen");
			ViewRemotes shares = TestSupport.open(ViewRemotes.class, shadowOf(sharing).getNextStartedActivity()).get();
			ListView list = shares.getListView();
			// The list fills in the background; up to 200 rounds of a 10 ms sleep plus main-looper
			// idling allow about two seconds.
			for (int i = 0; i < 200 && list.getCount() == 0; i++) {
				Thread.sleep(10);
				TestSupport.idle();
			}
			assertEquals(1, list.getCount());

			// a failed sign-in signs the engine out too
			((EditText) weather.findViewById(R.id.password)).setText("");
			weather.findViewById(R.id.login).performClick();
			assertEquals(-1, Globals.mLoginState);
			// This is checked through the engine preferences: loggedInState becomes -1 and
			// loginEmail empty.
			assertEquals(-1, main.getSharedPreferences("engine", 0).getInt("loggedInState", 0));
			assertEquals("", main.getSharedPreferences("engine", 0).getString("loginEmail", null));
		} finally {
			server.stop();
			Globals.mLoginState = -1;
			Globals.mLoginUserID = Globals.mLoginUserName = Globals.mLoginSha1 = Globals.mLoginPassword = "";
			Globals.mLoginPrefs = loginPrefs;
		}
	}

	@Test
	public void gpsNotificationForegroundThenBackground() {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ServiceController<GPSNotificationService> service = Robolectric.buildService(GPSNotificationService.class,
				new Intent(app, GPSNotificationService.class).setAction(GPSNotificationService.ACTION_FOREGROUND)).create().startCommand(0, 1);
		// The foreground action posts notification 2727 with an immutable content intent that
		// opens PathAwayPro.
		Notification shown = shadowOf(nm).getNotification(2727);
		assertEquals(app.getString(R.string.pw59gpsisactive), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(shadowOf(shown.contentIntent).isImmutable());
		assertEquals(PathAwayPro.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		assertFalse(shadowOf(service.get()).isForegroundStopped());

		// The background action stops foreground mode but keeps the notification; only destroying
		// the service removes it.
		service.withIntent(new Intent(app, GPSNotificationService.class).setAction(GPSNotificationService.ACTION_BACKGROUND)).startCommand(0, 2);
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		assertNotNull(shadowOf(nm).getNotification(2727));
		service.destroy();
		assertNull(shadowOf(nm).getNotification(2727));
	}

	@Test
	public void receiversPassConnectivityAndBatteryToTheApp() {
		PathAwayPro main = TestSupport.startApp();
		int edition = Globals.edition;
		try {
			ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			TestSupport.idle();
			// A connected Wi-Fi network must give onLineState 1 | 4, which is 5.
			assertEquals(1 | 4, Globals.onLineState);

			// Level 45 on a scale of 50 is 45 * 100 / 50 = 90 percent, with a discharging status.
			Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
					.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
			main.sendBroadcast(battery);
			TestSupport.idle();
			// With the saved edition the broadcast leaves batteryPct at -1.
			assertEquals(-1, Globals.batteryPct);
			// only edition 17 follows the battery
			Globals.edition = 17;
			main.sendBroadcast(battery);
			TestSupport.idle();
			assertEquals(90, Globals.batteryPct);
			assertFalse(Globals.batteryCharging);
		} finally {
			// Restores the edition and resets the receiver-set globals to the values the other
			// tests expect.
			Globals.edition = edition;
			Globals.onLineState = -1;
			Globals.batteryPct = -1;
			Globals.batteryCharging = true;
		}
	}
}
