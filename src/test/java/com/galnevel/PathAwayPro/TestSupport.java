package com.galnevel.PathAwayPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;
import com.galnevel.PathAwayPro.stubs.StandInServer;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as a user does: start it, open a drawer row, hand a screen's result back. */
public class TestSupport {
	/**
	 * Starts the launcher activity, as the program starts: a new process, so the engine's memory starts empty.
	 * Goes on past the trial screen it opens (kept in startTrial) with "Try it", as a user does.
	 */
	public static PathAwayPro startApp() {
		com.galnevel.PathAwayPro.stubs.ShadowNativeLib.reset();
		PathAwayPro main = Robolectric.buildActivity(PathAwayPro.class).setup().get();
		startTrial = openNext(main, TrialDialog.class).get();
		shadowOf(main).clearNextStartedActivities();
		startTrial.findViewById(R.id.tryit).performClick();
		returnResult(startTrial, main);
		return main;
	}

	/** The trial screen the last startApp went past. */
	public static TrialDialog startTrial;

	/** Clicks the drawer row with the given title and returns the Intent it starts, checking its request code. */
	public static Intent openRow(PathAwayPro main, int titleResID, int requestCode) {
		ExpandableListView list = main.findViewById(R.id.left_drawer);
		String title = main.getString(titleResID);
		android.widget.ExpandableListAdapter rows = list.getExpandableListAdapter();
		for (int i = 0; i < rows.getGroupCount(); i++) {
			android.view.View row = rows.getGroupView(i, false, null, list);
			if (findText(row, title) != null) {
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
				assertNotNull("row " + title + " started nothing", started);
				assertEquals(requestCode, started.requestCode);
				return started.intent;
			}
		}
		throw new AssertionError("no drawer row " + title);
	}

	static TextView findText(android.view.View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return (TextView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				TextView t = findText(((android.view.ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Starts the screen an Intent names, as Android does. */
	public static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Starts the screen that from started for a result. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> openNext(Activity from, Class<T> cls) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("nothing started", started);
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started.intent).setup();
	}

	/** Hands the result a finished screen set back to the screen that started it. */
	public static void returnResult(Activity finished, Activity to) {
		ShadowActivity s = shadowOf(finished);
		shadowOf(to).receiveResult(finished.getIntent(), s.getResultCode(), s.getResultIntent());
		idle();
	}

	/** Runs what is queued on the main thread. */
	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Starts the stand-in server and points the app's settings at it; returns it for stop(). */
	public static StandInServer startServer() throws Exception {
		StandInServer server = new StandInServer();
		String base = server.start();
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("engine", 0).edit()
				.putString("addressLookupURL", base + StandInServer.GEOCODE_PATH).commit();
		android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putString("newsletterServer", base).commit();
		lastBase = base;
		return server;
	}

	static String lastBase;

	/** Starts the stand-in server (startServer) and points the tracker service's stored addresses in RemoteDB at it. */
	public static StandInServer startTracker() throws Exception {
		StandInServer server = startServer();
		android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
		RemoteDB db = new RemoteDB(c);
		RemoteServiceDBInfoType tracker = db.getRemoteServiceDBInfo(c, "PWGPSTracker");
		tracker.retrieveaddress = lastBase + StandInServer.TRACKER_PATH;
		tracker.sendaddress = lastBase + StandInServer.SEND_PATH;
		db.updateRemoteService(c, tracker.id, tracker);
		return server;
	}

	/** The text a screen shows in the TextView with the given id. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits, running the main thread's queue, until background work has done what the test needs. */
	public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		org.junit.Assert.assertTrue(done.getAsBoolean());
	}

	/** Taps the preference row with the given key. */
	public static void clickPref(android.preference.PreferenceActivity screen, String key) {
		idle();
		android.widget.ListView list = screen.getListView();
		android.widget.ListAdapter adapter = list.getAdapter();
		for (int p = 0; p < adapter.getCount(); p++)
			if (adapter.getItem(p) instanceof android.preference.Preference && key.equals(((android.preference.Preference) adapter.getItem(p)).getKey())) {
				list.performItemClick(null, p, adapter.getItemId(p));
				idle();
				return;
			}
		throw new AssertionError("no preference " + key);
	}
}
