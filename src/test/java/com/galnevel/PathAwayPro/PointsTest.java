/*
 * Exercises point databases end to end. ViewTracks makes a point database and ViewPoints lists its
 * points. EditPoint, SelectIconGrid, SelectMoveToDialog, EditDBInfo, NewRouteDialog, EditCoords,
 * NewTripDialog and ResetTripDialog change them, each opened by the click that would open it on a
 * phone and answered through TestSupport.returnResult. Outcomes are checked twice: in the visible
 * lists, and directly in PathAwayDB's SQLite file through the read-only rows helper. The follow,
 * activity and track state reported by the app's NativeLib is checked as well. Deleting only marks
 * a row, so the queries filter on the deleted column.
 */
package com.galnevel.PathAwayPro;

import static com.galnevel.PathAwayPro.TestSupport.text;
import static com.galnevel.PathAwayPro.TestSupport.clickPref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The points of a database (ViewPoints, opened with ViewTracks' "View points") and the screens
 * they open; new trip and reset trip from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {
	/** A spinner pick reaches its listener once, from layout, as on a phone */
	@Before
	public void realSpinnerSelection() {
		// The property is set before each test and cleared after it, so the real selection
		// behaviour applies only to this class and does not leak into other tests in the same JVM.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void shadowSpinnerSelection() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void listSearchSwitchAndNewDatabase() throws Exception {
		// A new database shows a single placeholder row, not an empty list.
		ViewPoints vp = viewPoints(newPointDB(TestSupport.startApp()), 0);
		assertEquals(List.of(vp.getString(R.string.pw41emptystring)), names(vp));
		addPoint(vp, "Swan", "44.1", "-78.1");
		addPoint(vp, "Heron", "45.5", "-79.25");
		addPoint(vp, "Crane", "43", "-77");
		// Points are listed by name, not in the order they were added: Swan was added first.
		assertEquals(List.of("Crane", "Heron", "Swan"), names(vp));

		vp.findViewById(R.id.searchButton).performClick();
		// The button opens a search field. "er" occurs inside Heron, starts no name, and is absent
		// from Crane and Swan, so the filter matches substrings.
		setText(vp, R.id.search, "er");
		assertEquals(List.of("Heron"), names(vp));
		// A second click closes the search, and the full list returns.
		vp.findViewById(R.id.searchButton).performClick();
		assertEquals(List.of("Crane", "Heron", "Swan"), names(vp));

		Spinner spinner = vp.findViewById(R.id.databasesID);
		// The spinner lists each point database, followed by a last entry that creates a new one.
		assertEquals(List.of("Points 1", vp.getString(R.string.pointeditnewdatabase)), items(spinner));
		newDBFromSpinner(vp, "Lakes");
		// The new database is inserted before that last entry and becomes the selection, so its
		// empty list is shown.
		assertEquals(List.of("Points 1", "Lakes", vp.getString(R.string.pointeditnewdatabase)), items(spinner));
		assertEquals("Lakes", spinner.getSelectedItem());
		assertEquals(List.of(vp.getString(R.string.pw41emptystring)), names(vp));
		assertEquals(2, rows("select id from databases where name in ('Points 1', 'Lakes') and deleted=0").size());

		// Selecting Points 1 again reloads its three points.
		spinner.setSelection(0);
		TestSupport.idle();
		assertEquals(List.of("Crane", "Heron", "Swan"), names(vp));
	}

	@Test
	public void addAndEditPoint() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		ViewPoints vp = viewPoints(newPointDB(main), 0);
		vp.findViewById(R.id.newPoint).performClick();
		EditPoint ep = TestSupport.openNext(vp, EditPoint.class).get();
		setText(ep, R.id.name, "Heron");
		setText(ep, R.id.notes, "Nest by the dam");
		setText(ep, R.id.northing, "45.5");
		setText(ep, R.id.easting, "-79.25");
		setText(ep, R.id.elevation, "328");
		ep.findViewById(R.id.selectIconButton).performClick();
		SelectIconGrid icons = TestSupport.openNext(ep, SelectIconGrid.class).get();
		GridView grid = icons.findViewById(R.id.gridView);
		// The grid position of the icon id is used both as the child index and as the click
		// position.
		int beach = Util.getPOIIndex("GRM:8244");
		grid.performItemClick(grid.getChildAt(beach), beach, 0);
		icons.findViewById(R.id.doneButton).performClick();
		TestSupport.returnResult(icons, ep);
		// Back in EditPoint, the icon field shows the icon's title string, while the database
		// keeps its id.
		assertEquals(ep.getString(Util.getPOITitle("GRM:8244")), text(ep, R.id.icon));
		save(ep, vp);

		assertEquals(List.of("Heron"), names(vp));
		List<String[]> pts = rows("select p.name, p.desc, p.iconID, p.latitude, p.longitude, p.elevation from points p, databases d"
				+ " where p.dbID=d.id and d.name='Points 1' and p.deleted=0");
		assertEquals(1, pts.size());
		assertEquals("Heron", pts.get(0)[0]);
		// Notes are stored wrapped in HTML, so only the opening and the text inside are checked.
		assertTrue(pts.get(0)[1], pts.get(0)[1].startsWith("<html><body>") && pts.get(0)[1].contains("Nest by the dam"));
		assertEquals("GRM:8244", pts.get(0)[2]);
		assertEquals(45.5, Double.parseDouble(pts.get(0)[3]), 1e-4);
		assertEquals(-79.25, Double.parseDouble(pts.get(0)[4]), 1e-4);
		// 328 × 0.3048 = 99.97, inside the 0.1 tolerance of 100.
		assertEquals(100.0, Double.parseDouble(pts.get(0)[5]), 0.1);	// 328 ft in metres

		contextItem(vp, 0, R.string.editpointstring);
		ep = TestSupport.openNext(vp, EditPoint.class).get();
		assertEquals("Heron", text(ep, R.id.name));
		assertEquals("Nest by the dam", text(ep, R.id.notes).trim());
		// Coordinates come back formatted with six decimals.
		assertEquals("45.500000", text(ep, R.id.northing));
		setText(ep, R.id.name, "Great Heron");
		setText(ep, R.id.easting, "-79.5");
		save(ep, vp);
		assertEquals(List.of("Great Heron"), names(vp));
		// The edit updates the same row rather than adding one, and keeps the icon chosen before.
		pts = rows("select name, longitude, iconID from points where deleted=0");
		assertEquals(1, pts.size());
		assertEquals("Great Heron", pts.get(0)[0]);
		assertEquals(-79.5, Double.parseDouble(pts.get(0)[1]), 1e-4);
		assertEquals("GRM:8244", pts.get(0)[2]);

		// notes with markup characters come back as typed
		contextItem(vp, 0, R.string.editpointstring);
		ep = TestSupport.openNext(vp, EditPoint.class).get();
		// Because the notes are stored inside HTML, these characters must be escaped on save and
		// restored on load for the next check to pass.
		setText(ep, R.id.notes, "Nest <by> the dam & weir");
		save(ep, vp);
		contextItem(vp, 0, R.string.editpointstring);
		ep = TestSupport.openNext(vp, EditPoint.class).get();
		assertEquals("Nest <by> the dam & weir", text(ep, R.id.notes).trim());

		// the point just edited, moved through the drawer's Move point (EditCoords)
		Intent intent = TestSupport.openRow(main, R.string.movepointstring, Globals.ACTIVITY_MOVEPOINT);
		EditCoords ec = TestSupport.open(EditCoords.class, intent).get();
		// EditCoords opens on the point edited last, shown by its name.
		assertEquals("Great Heron", text(ec, R.id.pointname));
		assertEquals("45.500000", text(ec, R.id.northing));
		setText(ec, R.id.northing, "46");
		ec.findViewById(R.id.save).performClick();
		TestSupport.returnResult(ec, main);
		// Only the northing changed: the easting from the earlier edit is still -79.5.
		pts = rows("select name, latitude, longitude from points where deleted=0");
		assertEquals(1, pts.size());
		assertEquals(46.0, Double.parseDouble(pts.get(0)[1]), 1e-4);
		assertEquals(-79.5, Double.parseDouble(pts.get(0)[2]), 1e-4);
	}

	/**
	 * Take photo asks a camera for a file the app offers it; a picked photo whose EXIF says it is
	 * turned gets a turned thumbnail, kept with the point and shown again when it is edited.
	 */
	@Test
	public void attachPhotos() throws Exception {
		ViewPoints vp = viewPoints(newPointDB(TestSupport.startApp()), 0);
		addPoint(vp, "Heron", "45.5", "-79.25");
		contextItem(vp, 0, R.string.editpointstring);
		EditPoint ep = TestSupport.openNext(vp, EditPoint.class).get();

		// a phone with a camera app and its public pictures folder on external storage
		shadowOf(ep.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// Registering an activity for the capture intent lets the intent resolve, so Take photo
		// finds a camera to start.
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(ep.getPackageManager()).addResolveInfoForIntent(capture, camera);
		// FileProvider keeps the roots it read in a static map: drop those of earlier tests' folders
		java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		// The field is private, so reflection opens it, and get(null) works because the field is
		// static.
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();

		ep.findViewById(R.id.addPictureButton).performClick();
		pickMenuItem(ep.getString(R.string.pw59takephoto));
		// The camera is never run; only the intent that would start it is inspected.
		ShadowActivity.IntentForResult shot = shadowOf(ep).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(ep.getPackageName() + ".provider", output.getAuthority());
		// The app creates the target file before starting the camera and keeps its path in
		// mCurrentPhotoPath. The URI it hands out uses its own provider authority and ends with
		// that file's name.
		File photo = new File(ep.mCurrentPhotoPath);
		assertTrue(photo.exists());
		assertTrue(output.getPath().endsWith(photo.getName()));
		// The write grant lets the camera write through the content URI.
		assertTrue((shot.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

		// the picked photo: 40x20, stored turned by 90 degrees
		File picked = new File(ep.getFilesDir(), "heron.jpg");
		Bitmap bm = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(picked)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(picked.getPath());
		// Orientation 90 asks viewers to turn the 40×20 image, so an upright thumbnail is 20 wide
		// and 40 high, which is what assertThumbnail checks.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		ep.findViewById(R.id.addPictureButton).performClick();
		pickMenuItem(ep.getString(R.string.jselect_photo));
		ShadowActivity.IntentForResult pick = shadowOf(ep).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picker is not run either: its answer is delivered straight away as an OK result
		// carrying the file URI.
		shadowOf(ep).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		TestSupport.idle();
		assertThumbnail(ep, 20, 40);
		save(ep, vp);
		// imagesList holds each image URI followed by a comma, so a single photo is its URI plus
		// one trailing comma.
		assertEquals(Uri.fromFile(picked) + ",", rows("select imagesList from points where deleted=0").get(0)[0]);

		contextItem(vp, 0, R.string.editpointstring);
		// A fresh EditPoint must rebuild the turned thumbnail from the saved list.
		assertThumbnail(TestSupport.openNext(vp, EditPoint.class).get(), 20, 40);
	}

	@Test
	public void deletePoints() throws Exception {
		ViewPoints vp = viewPoints(newPointDB(TestSupport.startApp()), 0);
		for (String name : new String[] {"Crane", "Heron", "Swan", "Teal"})
			addPoint(vp, name, "45", "-79");
		// Rows are sorted by name, so row 1 is Heron. The delete only marks its row as deleted.
		contextItem(vp, 1, R.string.pw42deletepointstring);
		confirm(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Crane", "Swan", "Teal"), names(vp));
		assertEquals(List.of("Heron"), column(rows("select name from points where deleted!=0")));

		vp.findViewById(R.id.bulkEdit).performClick();
		// Bulk edit shows a checkbox on each row. Of Crane, Swan and Teal, rows 0 and 2 are Crane
		// and Teal, which leaves Swan.
		check(vp, 0);
		check(vp, 2);
		vp.findViewById(R.id.deleteComment).performClick();
		confirm(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Swan"), names(vp));
		assertEquals(List.of("Swan"), column(rows("select name from points where deleted=0")));
	}

	@Test
	public void moveCopyAndAddFromAnotherDatabase() throws Exception {
		ViewTracks vt = newPointDB(TestSupport.startApp());
		ViewPoints vp = viewPoints(vt, 0);
		addPoint(vp, "Heron", "45.5", "-79.25");
		addPoint(vp, "Swan", "44.1", "-78.1");

		// move to a database made from the dialog's last entry
		contextItem(vp, 0, R.string.pointdlgmoveto);
		SelectMoveToDialog move = TestSupport.openNext(vp, SelectMoveToDialog.class).get();
		assertEquals("Heron", text(move, R.id.movepoints));
		Spinner spinner = move.findViewById(R.id.databasesID);
		assertEquals("Points 1", spinner.getSelectedItem());
		// The last spinner entry creates a database and opens EditDBInfo from the move dialog.
		spinner.setSelection(spinner.getCount() - 1);
		TestSupport.idle();
		EditDBInfo ed = TestSupport.openNext(move, EditDBInfo.class).get();
		setText(ed, R.id.name, "Lakes");
		ed.findViewById(R.id.save).performClick();
		// EditDBInfo does not finish within the click, so the test polls until it does before
		// handing its result back.
		waitFinish(ed);
		TestSupport.returnResult(ed, move);
		// The new database becomes the move dialog's selection.
		assertEquals("Lakes", spinner.getSelectedItem());
		move.findViewById(R.id.move).performClick();
		TestSupport.returnResult(move, vp);
		assertEquals(List.of("Swan"), names(vp));
		// Move takes the point out of Points 1 and puts it into Lakes.
		assertEquals(List.of("Heron"), pointsOf("Lakes"));

		contextItem(vp, 0, R.string.pointdlgmoveto);
		move = TestSupport.openNext(vp, SelectMoveToDialog.class).get();
		((Spinner) move.findViewById(R.id.databasesID)).setSelection(1);
		TestSupport.idle();
		// Copy leaves Swan in Points 1 and adds a copy to Lakes.
		move.findViewById(R.id.copy).performClick();
		TestSupport.returnResult(move, vp);
		assertEquals(List.of("Swan"), names(vp));
		assertEquals(List.of("Heron", "Swan"), pointsOf("Lakes"));

		// Back: ViewTracks lists the database made there, each row with its point count
		vp.onBackPressed();
		TestSupport.returnResult(vp, vt);
		TracksTest.waitSummaries(vt);
		assertEquals(List.of("Points 1", "Lakes"), TracksTest.names(vt));
		// Points 1 now has only Swan, and Lakes has Heron and Swan: these are the counts the row
		// texts end with.
		assertTrue(TracksTest.rowText(vt, 0), TracksTest.rowText(vt, 0).endsWith("| 1 pts"));
		assertTrue(TracksTest.rowText(vt, 1), TracksTest.rowText(vt, 1).endsWith("| 2 pts"));

		// add one from the other point database, picked in ViewPoints' selection mode
		vp = viewPoints(vt, 0);
		// Add opens a second ViewPoints in selection mode on the other database, which lists the
		// points of Lakes.
		vp.findViewById(R.id.addButton).performClick();
		ViewPoints pick = TestSupport.openNext(vp, ViewPoints.class).get();
		assertEquals(List.of("Heron", "Swan"), names(pick));
		ListView list = pick.getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The picked Heron is moved, not copied: Lakes keeps only Swan, and Points 1 now has both.
		pick.findViewById(R.id.move).performClick();
		TestSupport.returnResult(pick, vp);
		assertEquals(List.of("Heron", "Swan"), names(vp));
		assertEquals(List.of("Swan"), pointsOf("Lakes"));
		assertEquals(List.of("Heron", "Swan"), pointsOf("Points 1"));
	}

	@Test
	public void routesFromPoints() throws Exception {
		ViewTracks vt = newPointDB(TestSupport.startApp());
		ViewPoints vp = viewPoints(vt, 0);
		addPoint(vp, "Swan", "44.1", "-78.1");
		Thread.sleep(1000);	// points made a second apart, as by hand
		addPoint(vp, "Crane", "43", "-77");
		// Sorted by name, the rows are Crane, Heron and Swan, which fixes the row numbers used
		// below.
		addPoint(vp, "Heron", "45.5", "-79.25");
		NativeLib nativeLib = ((PathAwayApp) vp.getApplication()).getNativeLib();

		// new route at Swan, skiing: nothing followed and no position, so "at the point" is the choice
		contextItem(vp, 2, R.string.pointinfoaddtoroutebutton);
		NewRouteDialog route = TestSupport.openNext(vp, NewRouteDialog.class).get();
		// With nothing followed, the addtocurrent and toselected options are not present at all.
		assertNull(route.findPreference("addtocurrent"));
		assertNull(route.findPreference("toselected"));
		assertTrue(((CheckBoxPreference) route.findPreference("atselected")).isChecked());
		clickPref(route, "activity");
		// The activity is picked in SelectIconGrid by its id, and the summary then shows its
		// localized title.
		pickActivity(route, "Ski");
		assertEquals(route.getString(R.string.skiactivity), route.findPreference("activity").getSummary().toString());
		route.findViewById(R.id.ok).performClick();
		TestSupport.returnResult(route, vp);
		// Confirming starts following a new route named Route 1 with the picked activity.
		assertEquals("Ski", nativeLib.getCurrentActivityState());
		assertEquals("Route 1", nativeLib.getFollowRouteName());

		// Crane added to the followed route
		contextItem(vp, 0, R.string.pointinfoaddtoroutebutton);
		route = TestSupport.openNext(vp, NewRouteDialog.class).get();
		// Now that a route is followed, adding to it is offered and ticked by default.
		assertTrue(((CheckBoxPreference) route.findPreference("addtocurrent")).isChecked());
		route.findViewById(R.id.ok).performClick();
		TestSupport.returnResult(route, vp);
		// routeOf sorts by newtimeStamp, so this is the order in which the points joined the
		// route.
		assertEquals(List.of("Swan", "Crane"), routeOf("Route 1"));

		// navigate to Heron
		contextItem(vp, 1, R.string.pointinfoaddtoroutebutton);
		route = TestSupport.openNext(vp, NewRouteDialog.class).get();
		// Choosing to go to the point only clears addtocurrent, so the followed route is not
		// extended.
		clickPref(route, "topointonly");
		assertFalse(((CheckBoxPreference) route.findPreference("addtocurrent")).isChecked());
		route.findViewById(R.id.ok).performClick();
		TestSupport.returnResult(route, vp);
		// The follow state changes to 2, and the followed point is Heron.
		assertEquals(2, nativeLib.getFollowTrackState());
		assertEquals("Heron", nativeLib.getFollowPointName());

		// the route listed with its activity, its points and distance but no time or speed of its own
		vp.onBackPressed();
		TestSupport.returnResult(vp, vt);
		((Spinner) vt.findViewById(R.id.databasesID)).setSelection(1);
		TestSupport.idle();
		TracksTest.waitSummaries(vt);
		String row = TracksTest.rowText(vt, 0);
		// (?s) lets .* cross line breaks. The pattern allows only the count and a distance in km
		// after "2 pts", so no time or speed may follow.
		assertTrue(row, row.startsWith("Route 1") && row.matches("(?s).*\\| .*2 pts - [0-9.]+ km"));
		ImageView icon = vt.getListView().getAdapter().getView(0, null, vt.getListView()).findViewById(R.id.avatar);
		// The row icon comes from the route's activity.
		assertEquals(R.drawable.activities_ski, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// the route's points in route order, Swan moved down
		ViewPoints rp = viewPoints(vt, 0);
		assertEquals(List.of("Swan", "Crane"), names(rp));
		// Moving Swan down swaps it with Crane both in the list and in the stored order that
		// routeOf reads. Moving it up then restores the first order.
		contextItem(rp, 0, R.string.pointdlgmovedown);
		assertEquals(List.of("Crane", "Swan"), names(rp));
		assertEquals(List.of("Crane", "Swan"), routeOf("Route 1"));
		contextItem(rp, 1, R.string.pointdlgmoveup);
		assertEquals(List.of("Swan", "Crane"), names(rp));
	}

	@Test
	public void showPointOnMap() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		ViewTracks vt = newPointDB(main);
		ViewPoints vp = viewPoints(vt, 0);
		addPoint(vp, "Heron", "45.5", "-79.25");
		// Show on map finishes ViewPoints with its status and database name. ViewTracks passes the
		// result on by finishing too, and the engine centre becomes the point's coordinates.
		contextItem(vp, 0, R.string.pw42showonmapstring);
		assertTrue(vp.isFinishing());
		Intent result = shadowOf(vp).getResultIntent();
		assertEquals("POINTS_SHOWONMAP", result.getStringExtra("returnStatus"));
		assertEquals("Points 1", result.getStringExtra("dbName"));
		TestSupport.returnResult(vp, vt);
		assertTrue(vt.isFinishing());
		SharedPreferences engine = main.getSharedPreferences("engine", 0);
		assertEquals(45.5, engine.getFloat("mapCenterLat", 0), 1e-4);
		assertEquals(-79.25, engine.getFloat("mapCenterLon", 0), 1e-4);
	}

	@Test
	public void newTripAndResetTrip() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		ViewPoints vp = viewPoints(newPointDB(main), 0);
		addPoint(vp, "Swan", "44.1", "-78.1");
		// A route started at Swan sets the follow state to 1.
		contextItem(vp, 0, R.string.pointinfoaddtoroutebutton);
		NewRouteDialog route = TestSupport.openNext(vp, NewRouteDialog.class).get();
		route.findViewById(R.id.ok).performClick();
		TestSupport.returnResult(route, vp);
		NativeLib nativeLib = main.nativeLib;
		assertEquals(1, nativeLib.getFollowTrackState());

		Intent intent = TestSupport.openRow(main, R.string.newtripform, Globals.ACTIVITY_NEWTRIP);
		NewTripDialog trip = TestSupport.open(NewTripDialog.class, intent).get();
		// The new-trip dialog starts from the current state: following Route 1, with recording and
		// a trip reset both ticked.
		CheckBoxPreference follow = (CheckBoxPreference) trip.findPreference("followroute");
		assertTrue(follow.isChecked());
		assertEquals("Route 1", follow.getSummary().toString());
		assertTrue(((CheckBoxPreference) trip.findPreference("recordtrack")).isChecked());
		assertTrue(((CheckBoxPreference) trip.findPreference("resettrip")).isChecked());
		clickPref(trip, "activity");
		pickActivity(trip, "Canoe");
		// OK starts Track 1 with the picked activity, which is stored in the track's databases
		// row, while the route is still followed.
		trip.findViewById(R.id.ok).performClick();
		assertTrue(trip.isFinishing());
		assertEquals("Canoe", nativeLib.getCurrentActivityState());
		assertEquals(1, nativeLib.getFollowTrackState());
		assertEquals("Track 1", nativeLib.getActiveTrackName());
		assertEquals(List.of("Canoe"), column(rows("select activity from databases where name='Track 1' and deleted=0")));

		intent = TestSupport.openRow(main, R.string.pw58resettripstring, Globals.ACTIVITY_RESETTRIP);
		ResetTripDialog reset = TestSupport.open(ResetTripDialog.class, intent).get();
		follow = (CheckBoxPreference) reset.findPreference("followroute");
		assertEquals("Route 1", follow.getSummary().toString());
		// Unticking follow route before OK makes the reset stop following, while the active track
		// is kept.
		clickPref(reset, "followroute");
		assertFalse(follow.isChecked());
		reset.findViewById(R.id.ok).performClick();
		assertTrue(reset.isFinishing());
		assertEquals(0, nativeLib.getFollowTrackState());
		assertEquals("Track 1", nativeLib.getActiveTrackName());

		// nothing followed now: the route name the engine answers is "" and the dialogs still open
		reset = TestSupport.open(ResetTripDialog.class, TestSupport.openRow(main, R.string.pw58resettripstring, Globals.ACTIVITY_RESETTRIP)).get();
		assertEquals(reset.getString(R.string.pw58noactiveroutestring), reset.findPreference("followroute").getSummary().toString());
		trip = TestSupport.open(NewTripDialog.class, TestSupport.openRow(main, R.string.newtripform, Globals.ACTIVITY_NEWTRIP)).get();
		assertFalse(((CheckBoxPreference) trip.findPreference("followroute")).isChecked());
	}

	// ---- rules and error paths

	/** Cancel, No and Back that must change nothing. */
	@Test
	public void cancelsChangeNothing() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		ViewTracks vt = newPointDB(main);
		vt.findViewById(R.id.newDatabase).performClick();	// a second database, to add from
		EditDBInfo ed = TestSupport.openNext(vt, EditDBInfo.class).get();
		setText(ed, R.id.name, "Marsh");
		ed.findViewById(R.id.save).performClick();
		waitFinish(ed);
		TestSupport.returnResult(ed, vt);
		ViewPoints vp = viewPoints(vt, 0);
		addPoint(vp, "Heron", "45.5", "-79.25");
		// Every column of every point row, deleted ones included, is kept for comparison at the
		// end.
		List<String[]> before = rows("select * from points");

		vp.findViewById(R.id.newPoint).performClick();
		EditPoint ep = TestSupport.openNext(vp, EditPoint.class).get();
		setText(ep, R.id.name, "Swan");
		ep.findViewById(R.id.cancel).performClick();
		TestSupport.returnResult(ep, vp);

		contextItem(vp, 0, R.string.pw42deletepointstring);
		// Answering No to the delete confirmation must leave the point unmarked.
		confirm(AlertDialog.BUTTON_NEGATIVE);

		// the move dialog: a database made from its last entry, its details cancelled, then the move cancelled
		contextItem(vp, 0, R.string.pointdlgmoveto);
		SelectMoveToDialog move = TestSupport.openNext(vp, SelectMoveToDialog.class).get();
		Spinner moveTo = move.findViewById(R.id.databasesID);
		moveTo.setSelection(moveTo.getCount() - 1);
		TestSupport.idle();
		ed = TestSupport.openNext(move, EditDBInfo.class).get();
		ed.findViewById(R.id.cancel).performClick();
		TestSupport.returnResult(ed, move);
		// Cancelling EditDBInfo leaves no new database behind, so the spinner lists the same
		// entries as before.
		assertEquals(List.of("Points 1", "Marsh", move.getString(R.string.pointeditnewdatabase)), items(moveTo));
		move.findViewById(R.id.cancel).performClick();
		TestSupport.returnResult(move, vp);

		contextItem(vp, 0, R.string.pointinfoaddtoroutebutton);
		NewRouteDialog route = TestSupport.openNext(vp, NewRouteDialog.class).get();
		route.findViewById(R.id.cancel).performClick();
		TestSupport.returnResult(route, vp);

		// a database made from the spinner, its details cancelled: it goes again, the list stays on Points 1
		Spinner spinner = vp.findViewById(R.id.databasesID);
		spinner.setSelection(spinner.getCount() - 1);
		TestSupport.idle();
		ed = TestSupport.openNext(vp, EditDBInfo.class).get();
		setText(ed, R.id.name, "Lakes");
		ed.findViewById(R.id.cancel).performClick();
		TestSupport.returnResult(ed, vp);
		assertEquals("Points 1", spinner.getSelectedItem());
		assertEquals(List.of("Points 1", "Marsh", vp.getString(R.string.pointeditnewdatabase)), items(spinner));
		assertEquals(List.of("Heron"), names(vp));
		// The databases table holds only the two databases made on purpose.
		assertEquals(List.of("Points 1", "Marsh"), column(rows("select name from databases where deleted=0 order by id")));

		// selection mode: Move before a row is picked, Cancel and Back add nothing
		vp.findViewById(R.id.addButton).performClick();
		ViewPoints pick = TestSupport.openNext(vp, ViewPoints.class).get();
		// Move with no row picked does nothing, and the screen stays open.
		pick.findViewById(R.id.move).performClick();
		assertFalse(pick.isFinishing());
		pick.findViewById(R.id.cancel).performClick();
		TestSupport.returnResult(pick, vp);
		vp.findViewById(R.id.addButton).performClick();
		pick = TestSupport.openNext(vp, ViewPoints.class).get();
		pick.onBackPressed();
		// Back in selection mode reports CANCELLED.
		assertEquals("CANCELLED", shadowOf(pick).getResultIntent().getStringExtra("returnStatus"));
		TestSupport.returnResult(pick, vp);

		Intent intent = TestSupport.openRow(main, R.string.movepointstring, Globals.ACTIVITY_MOVEPOINT);
		EditCoords ec = TestSupport.open(EditCoords.class, intent).get();
		setText(ec, R.id.northing, "10");
		// The changed northing is thrown away by Cancel.
		ec.findViewById(R.id.cancel).performClick();
		TestSupport.returnResult(ec, main);

		NewTripDialog trip = TestSupport.open(NewTripDialog.class, TestSupport.openRow(main, R.string.newtripform, Globals.ACTIVITY_NEWTRIP)).get();
		// Cancelling the new-trip dialog must start no track and no following.
		trip.findViewById(R.id.cancel).performClick();

		assertEquals(List.of("Heron"), names(vp));
		// Comparing every row before and after catches a change to any column, including the
		// deleted flag.
		assertEquals(flat(before), flat(rows("select * from points")));
		assertTrue(rows("select id from databases where type=13360").isEmpty());	// no route, no track
		// Follow state 0 shows that the cancelled route dialog started nothing.
		assertEquals(0, main.nativeLib.getFollowTrackState());
	}

	/** Back reports the database shown and that it changed; the placeholder row offers nothing. */
	@Test
	public void backReportsChangesAndEmptyListOffersNothing() throws Exception {
		ViewTracks vt = newPointDB(TestSupport.startApp());
		ViewPoints vp = viewPoints(vt, 0);
		vp.findViewById(R.id.addButton).performClick();
		// With a single point database there is nothing to add from, so no selection screen starts
		// and an error alert appears instead.
		ShadowActivity.IntentForResult started = shadowOf(vp).getNextStartedActivityForResult();
		assertFalse(started != null && started.requestCode == 13);	// no selection from another database
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No other point database to Add From.", shadowOf(error).getMessage());

		ListView list = vp.getListView();
		// Clicking the placeholder row opens no menu: the latest alert is still the error.
		list.performItemClick(list.getChildAt(0), 0, 0);
		TestSupport.idle();
		assertSame(error, ShadowAlertDialog.getLatestAlertDialog());	// no menu for the Empty row
		vp.findViewById(R.id.bulkEdit).performClick();
		// Bulk edit shows no checkbox on the placeholder row.
		assertEquals(android.view.View.GONE, list.getChildAt(0).findViewById(R.id.bulkEditGroup).getVisibility());

		addPoint(vp, "Heron", "45.5", "-79.25");
		vp.findViewById(R.id.searchButton).performClick();
		setText(vp, R.id.search, "Swan");
		// A search without matches shows its own placeholder text, which differs from the empty
		// one.
		assertEquals(List.of("No Records Found"), names(vp));

		vp.onBackPressed();
		Intent result = shadowOf(vp).getResultIntent();
		assertEquals("OK", result.getStringExtra("returnStatus"));
		// Adding Heron counts as a change, so modified is true. After this result ViewTracks stays
		// open, unlike after show on map.
		assertTrue(result.getBooleanExtra("modified", false));
		assertEquals("pointdb", result.getStringExtra("dbType"));
		assertEquals("Points 1", result.getStringExtra("dbName"));
		TestSupport.returnResult(vp, vt);
		assertFalse(vt.isFinishing());
	}

	/** Pin-point averaging and calculate-location are Pro parts: refused at the default edition. */
	@Test
	public void proPartsRefused() throws Exception {
		ViewPoints vp = viewPoints(newPointDB(TestSupport.startApp()), 0);
		vp.findViewById(R.id.newPoint).performClick();
		EditPoint ep = TestSupport.openNext(vp, EditPoint.class).get();
		String refused = ep.getString(R.string.featureonlyinprostring);
		String northing = text(ep, R.id.northing);
		// Both section toggles and the calculate button are refused in turn, each with its own
		// alert, which is dismissed before the next click.
		for (int button : new int[] {R.id.pinpointsectionbutton, R.id.calclocationsectionbutton, R.id.calclocationbutton}) {
			ep.findViewById(button).performClick();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(refused, shadowOf(alert).getMessage());
			alert.dismiss();
		}
		assertEquals(android.view.View.GONE, ep.findViewById(R.id.subsectionpinpoint).getVisibility());
		assertEquals(android.view.View.GONE, ep.findViewById(R.id.subsectioncalclocation).getVisibility());
		// Nothing was calculated, so the northing is as first shown.
		assertEquals(northing, text(ep, R.id.northing));
	}

	/** An icon id the table doesn't hold comes back unchanged when nothing is picked, by Done or by leaving. */
	@Test
	public void iconPickerKeepsUnknownIcon() {
		PathAwayPro main = TestSupport.startApp();
		// "Flag, Blue" is not an id in the icon table, and the recent list is empty.
		Intent intent = new Intent(main, SelectIconGrid.class).putExtra("selectedID", "Flag, Blue").putExtra("recentList", new String[0]);
		org.robolectric.android.controller.ActivityController<SelectIconGrid> icons = TestSupport.open(SelectIconGrid.class, intent);
		icons.get().findViewById(R.id.doneButton).performClick();
		// The result is read after the activity has gone through pause, stop and destroy, and it
		// must still hold the original id.
		icons.pause().stop().destroy();
		assertEquals("Flag, Blue", shadowOf(icons.get()).getResultIntent().getStringExtra("selectedIcon"));
	}

	/** An icon picked and left with the back button is handed back, as with Done. */
	@Test
	public void iconPickerBackReturnsPick() {
		PathAwayPro main = TestSupport.startApp();
		Intent intent = new Intent(main, SelectIconGrid.class).putExtra("selectedID", "Flag, Blue").putExtra("recentList", new String[0]);
		SelectIconGrid icons = TestSupport.open(SelectIconGrid.class, intent).get();
		GridView grid = icons.findViewById(R.id.gridView);
		int beach = Util.getPOIIndex("GRM:8244");
		grid.performItemClick(grid.getChildAt(beach), beach, 0);
		// Back after a pick behaves like Done: it returns RESULT_OK and the picked id.
		icons.onBackPressed();
		assertTrue(icons.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(icons).getResultCode());
		assertEquals("GRM:8244", shadowOf(icons).getResultIntent().getStringExtra("selectedIcon"));

		// the list picker does the same
		SelectIcon list = TestSupport.open(SelectIcon.class, new Intent(main, SelectIcon.class).putExtra("selectedID", "Flag, Blue")).get();
		// The list picker uses the same position for this icon, and a null view is enough for its
		// click.
		list.getListView().performItemClick(null, beach, 0);
		list.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("GRM:8244", shadowOf(list).getResultIntent().getStringExtra("selectedIcon"));
	}

	// ---- helpers

	/** Opens ViewTracks from the drawer on point databases and makes one with its New button. */
	static ViewTracks newPointDB(PathAwayPro main) throws Exception {
		// After selecting spinner position 3, the database is saved with no name typed, which
		// gives the default name Points 1 that the tests expect.
		Intent intent = TestSupport.openRow(main, R.string.tracksstring, Globals.ACTIVITY_TRACKS);
		ViewTracks vt = TestSupport.open(ViewTracks.class, intent).get();
		((Spinner) vt.findViewById(R.id.databasesID)).setSelection(3);
		TestSupport.idle();
		vt.findViewById(R.id.newDatabase).performClick();
		EditDBInfo ed = TestSupport.openNext(vt, EditDBInfo.class).get();
		ed.findViewById(R.id.save).performClick();
		waitFinish(ed);
		TestSupport.returnResult(ed, vt);
		return vt;
	}

	/** ViewTracks' "View points" of a row */
	static ViewPoints viewPoints(ViewTracks vt, int row) {
		// View points is an item of the row's context menu.
		contextItem(vt, row, R.string.pw54viewpointsstring);
		return TestSupport.openNext(vt, ViewPoints.class).get();
	}

	/**
	 * Only the name and coordinates are filled in; the rest of EditPoint is left at its defaults.
	 */
	static void addPoint(ViewPoints vp, String name, String northing, String easting) throws Exception {
		vp.findViewById(R.id.newPoint).performClick();
		EditPoint ep = TestSupport.openNext(vp, EditPoint.class).get();
		setText(ep, R.id.name, name);
		setText(ep, R.id.northing, northing);
		setText(ep, R.id.easting, easting);
		save(ep, vp);
	}

	/** The spinner's last entry, the new database named in EditDBInfo */
	static void newDBFromSpinner(ViewPoints vp, String name) throws Exception {
		Spinner spinner = vp.findViewById(R.id.databasesID);
		// The last entry is the new-database one, which opens EditDBInfo.
		spinner.setSelection(spinner.getCount() - 1);
		TestSupport.idle();
		EditDBInfo ed = TestSupport.openNext(vp, EditDBInfo.class).get();
		setText(ed, R.id.name, name);
		ed.findViewById(R.id.save).performClick();
		waitFinish(ed);
		TestSupport.returnResult(ed, vp);
	}

	/** EditPoint answers from a thread of its own */
	static void save(EditPoint ep, ViewPoints vp) throws Exception {
		// The save click returns before EditPoint finishes. waitFinish polls until it does, and
		// then the result goes to ViewPoints.
		ep.findViewById(R.id.save).performClick();
		waitFinish(ep);
		TestSupport.returnResult(ep, vp);
	}

	static void waitFinish(Activity a) throws InterruptedException {
		// The loop polls up to 500 times at 10 ms, about five seconds, before the assertion fails.
		for (int i = 0; i < 500 && !a.isFinishing(); i++)
			Thread.sleep(10);
		assertTrue(a.isFinishing());
	}

	/** Taps a list row and picks the item of the context menu it opens. */
	static void contextItem(ListActivity a, int row, int titleID) {
		ListView list = a.getListView();
		// getChildAt counts only views on screen, so the row index is shifted by the first visible
		// position. The item id comes from the list.
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
		pickMenuItem(a.getString(titleID));
	}

	static void pickMenuItem(String title) {
		// Idling first lets the menu posted by the click show. Titles are then matched by prefix,
		// and the first match is clicked.
		TestSupport.idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getTitle().toString().startsWith(title)) {
				shadowOf(menu).clickOnItem(i);
				TestSupport.idle();
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	static void confirm(int button) {
		// Acts only on the latest alert, then idles so the button's handler runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		TestSupport.idle();
	}

	static void check(ViewPoints vp, int row) {
		ListView list = vp.getListView();
		// The row's bulk checkbox exists only while bulk edit is on, and the row must be on
		// screen.
		list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.bulkCheck).performClick();
	}


	/** Picks an activity in the SelectIconGrid the dialog opened, Done, and hands it back. */
	static void pickActivity(Activity from, String activityID) {
		SelectIconGrid icons = TestSupport.openNext(from, SelectIconGrid.class).get();
		GridView grid = icons.findViewById(R.id.gridView);
		int cell = Util.getActivityIndex(activityID);
		// setSelection scrolls the cell into view. After idling, the child index is shifted by the
		// first visible position.
		grid.setSelection(cell);
		TestSupport.idle();
		grid.performItemClick(grid.getChildAt(cell - grid.getFirstVisiblePosition()), cell, 0);
		icons.findViewById(R.id.doneButton).performClick();
		TestSupport.returnResult(icons, from);
	}

	static void assertThumbnail(EditPoint ep, int width, int height) {
		Gallery gallery = ep.findViewById(R.id.gallery);
		// Exactly one image is expected. Its cell view is built fresh and its bitmap measured.
		assertEquals(1, gallery.getAdapter().getCount());
		ImageView cell = (ImageView) gallery.getAdapter().getView(0, null, gallery);
		Bitmap thumb = ((BitmapDrawable) cell.getDrawable()).getBitmap();
		assertEquals(width, thumb.getWidth());
		assertEquals(height, thumb.getHeight());
	}

	static void setText(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}


	/** The titles the list shows */
	static List<String> names(ViewPoints vp) {
		ListView list = vp.getListView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.postTitle)).getText().toString());
		return names;
	}

	static List<String> items(Spinner spinner) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++)
			items.add((String) spinner.getItemAtPosition(i));
		return items;
	}

	/** Names of the undeleted points of a database in PathAwayDB, by name */
	static List<String> pointsOf(String dbName) {
		// Only undeleted points of an undeleted database with that name are returned, sorted by
		// point name.
		return column(rows("select p.name from points p, databases d where p.dbID=d.id and d.name=? and d.deleted=0"
				+ " and p.deleted=0 order by p.name", dbName));
	}

	/** The same in time order, the order of a route */
	static List<String> routeOf(String dbName) {
		return column(rows("select p.name from points p, databases d where p.dbID=d.id and d.name=? and d.deleted=0"
				+ " and p.deleted=0 order by p.newtimeStamp", dbName));
	}

	/** Rows of a query on PathAwayDB's file */
	static List<String[]> rows(String sql, String... args) {
		List<String[]> rows = new ArrayList<String[]>();
		// Each query opens a new read-only connection to the app's database file, and
		// try-with-resources closes the cursor and then the database. Every value is read as a
		// string, so callers parse numbers themselves, and a NULL column gives null.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(PathAwayDB.getDatabaseFullName(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery(sql, args)) {
			while (c.moveToNext()) {
				String[] row = new String[c.getColumnCount()];
				for (int i = 0; i < row.length; i++)
					row[i] = c.getString(i);
				rows.add(row);
			}
		}
		return rows;
	}

	static List<String> column(List<String[]> rows) {
		List<String> values = new ArrayList<String>();
		for (String[] row : rows)
			values.add(row[0]);
		return values;
	}

	static List<String> flat(List<String[]> rows) {
		List<String> values = new ArrayList<String>();
		for (String[] row : rows)
			values.add(String.join("|", row));
		return values;
	}
}
