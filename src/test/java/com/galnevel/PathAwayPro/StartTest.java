/*
 * Exercises the main activity under Robolectric; three of the four tests start it through
 * TestSupport.startApp, which passes the trial screen and resets the engine. One test opens the
 * drawer, clicks each listed row, checks its request code and checks that the screen it starts
 * stays open. Another checks the brightness step used for child rows. Another feeds a GPS fix
 * through the shadow LocationManager and follows it into the engine and then into the notification
 * service. The last sends coordinates back from EditCoords and reads the map centre stored in the
 * engine preferences.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import androidx.drawerlayout.widget.DrawerLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import java.util.concurrent.TimeUnit;

/** The main activity: its drawer rows, the GPS fixes it hands the engine, the results it acts on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void drawerRowsStartTheirScreens() throws Exception {
		// Pairs each row's title resource with the request code its click must use; openRow finds
		// a row by its displayed title, so the title text must match exactly.
		int[][] rows = {
			{R.string.tracksstring, Globals.ACTIVITY_TRACKS}, {R.string.prefsform, Globals.ACTIVITY_SETTINGS},
			{R.string.locationsharingstring, Globals.ACTIVITY_REMOTESETTINGS}, {R.string.pw42findlocationstring, Globals.ACTIVITY_FINDLOCATION},
			{R.string.pw50downloadmapsstring, Globals.ACTIVITY_DOWNLOADMAPS}, {R.string.pw57webmapsstring, Globals.ACTIVITY_WEBMAPS},
			{R.string.offlinewebmapsstring, Globals.ACTIVITY_DOWNLOADOFFLINEMAPS}, {R.string.newtripform, Globals.ACTIVITY_NEWTRIP},
			{R.string.pw58resettripstring, Globals.ACTIVITY_RESETTRIP}, {R.string.pw42gotolocationstring, Globals.ACTIVITY_EDITPOINT},
			{R.string.movepointstring, Globals.ACTIVITY_MOVEPOINT}, {R.string.pw58dashiteminfostring, Globals.ACTIVITY_DASHITEM},
			{R.string.remotelocationsstring, Globals.ACTIVITY_VIEWREMOTELOCATIONS}, {R.string.pw59sendlocationstring, Globals.ACTIVITY_SENDLOCATION},
			{R.string.trialstring, Globals.ACTIVITY_TRIAL}, {R.string.aboutregisterbutton, Globals.ACTIVITY_REGISTRATION},
			{R.string.purchasestring, Globals.ACTIVITY_PURCHASE}, {R.string.pw59subscribetonewsletterstring, Globals.ACTIVITY_NEWSLETTER},
			{R.string.pw55loginstring, Globals.ACTIVITY_LOGIN} };
		PathAwayPro main = TestSupport.startApp();
		shadowOf(main).clickMenuItem(android.R.id.home);
		// the drawer slides in as frames are drawn
		View decor = main.getWindow().getDecorView();
		// The canvas matches the decor view's size, and 30 passes of 20 ms move the main looper's
		// clock 600 ms, drawing a frame each time, so the drawer can finish sliding before
		// isDrawerOpen is checked.
		Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			decor.draw(frame);
		}
		assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
		for (int[] row : rows) {
			Intent started = TestSupport.openRow(main, row[0], row[1]);
			// Loads the started screen's class from the Intent's component, so each row's target
			// starts without being named here; asSubclass throws if the class is not an Activity.
			Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
			Activity screen = TestSupport.open(cls, started).get();
			// The row's title is the failure message, so a screen that finishes at once names its
			// row.
			assertFalse(main.getString(row[0]), screen.isFinishing());
		}
	}

	/** The drawer shades its child rows from the background colour by a small step in brightness. */
	@Test
	public void childRowShadeIsASmallBrightnessStep() {
		float[] hsv = new float[3];
		// 0xFF808080 has brightness 128/255, about 0.50, and a step of .1 lifts it to about 0.60.
		Color.colorToHSV(Util.adjustColorBrightness(0xFF808080, .1f), hsv);
		assertEquals(0.6f, hsv[2], 0.01f);
		// white can't get brighter, so it gets darker
		Color.colorToHSV(Util.adjustColorBrightness(0xFFFFFFFF, .1f), hsv);
		// 1.0 minus .1 gives 0.9.
		assertEquals(0.9f, hsv[2], 0.01f);
	}

	@Test
	public void gpsFixReachesEngineAndNotificationShows() {
		// Granted before the activity is built, so the grant is in place when the activity starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		PathAwayPro main = TestSupport.startApp();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(49.2827);
		fix.setLongitude(-123.1207);
		fix.setAltitude(70);
		// A Location left without a time is dated zero; the current time gives a fresh fix.
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		// Runs the queued main-thread work so the simulated fix has reached the engine before it
		// is read back.
		TestSupport.idle();
		PointInfoType here = main.nativeLib.getCurrentGPSLocation();
		assertEquals(49.2827, here.latitude, 1e-4);
		assertEquals(-123.1207, here.longitude, 1e-4);

		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GPSNotificationService.class.getName(), service.getComponent().getClassName());
		// Robolectric records a started service without running it, so the test builds it from the
		// same Intent and calls onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(GPSNotificationService.class, service).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(2727);
		assertNotNull(shown);
		// Compares against the string resource, so the check holds in any locale.
		assertEquals(main.getString(R.string.pw59gpsisactive), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void pointResultsCentreTheMapOrMoveThePoint() {
		PathAwayPro main = TestSupport.startApp();
		// The map centre is stored here as floats, hence the 1e-5 tolerance below.
		SharedPreferences engine = main.getSharedPreferences("engine", 0);
		// goto: the map centres on the coordinates entered
		EditCoords coords = TestSupport.open(EditCoords.class,
				TestSupport.openRow(main, R.string.pw42gotolocationstring, Globals.ACTIVITY_EDITPOINT)).get();
		((EditText) coords.findViewById(R.id.northing)).setText("48.5");
		((EditText) coords.findViewById(R.id.easting)).setText("-123.25");
		coords.findViewById(R.id.save).performClick();
		TestSupport.returnResult(coords, main);
		assertEquals(48.5, engine.getFloat("mapCenterLat", 0), 1e-5);
		assertEquals(-123.25, engine.getFloat("mapCenterLon", 0), 1e-5);

		// cancel: the map stays where it is
		coords = TestSupport.open(EditCoords.class, TestSupport.openRow(main, R.string.pw42gotolocationstring, Globals.ACTIVITY_EDITPOINT)).get();
		((EditText) coords.findViewById(R.id.northing)).setText("10");
		coords.findViewById(R.id.cancel).performClick();
		TestSupport.returnResult(coords, main);
		// The northing typed before cancel is not applied, so the latitude from the goto step
		// remains.
		assertEquals(48.5, engine.getFloat("mapCenterLat", 0), 1e-5);

		// move: the edited point takes the coordinates, the map stays
		coords = TestSupport.open(EditCoords.class, TestSupport.openRow(main, R.string.movepointstring, Globals.ACTIVITY_MOVEPOINT)).get();
		((EditText) coords.findViewById(R.id.northing)).setText("47.0");
		((EditText) coords.findViewById(R.id.easting)).setText("-122.0");
		coords.findViewById(R.id.save).performClick();
		TestSupport.returnResult(coords, main);
		assertEquals("47.0", main.nativeLib.editPointGetNorthingStr());
		assertEquals("-122.0", main.nativeLib.editPointGetEastingStr());
		// Moving a point leaves the map centre from the goto step unchanged.
		assertEquals(48.5, engine.getFloat("mapCenterLat", 0), 1e-5);
	}
}
