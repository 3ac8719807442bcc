/*
 * Robolectric tests that drive the database manager screen (ViewTracks) and the screens it opens,
 * checking both what is drawn and what ends up in PathAwayDB or the engine. The static helpers
 * write databases straight into the app's PathAwayDB with fixed times, then open the screen
 * through the drawer row and pick the type in its spinner. Other helpers click list rows, choose
 * entries from the row menu or the popup menu, and confirm alert dialogs. Summaries, filtering,
 * bulk export and duplication finish on worker threads, so tests poll with waitFor instead of
 * idling the main looper once. Globals.edition is process-wide state: some tests switch it to Pro,
 * and the @After method puts it back to Express.
 */
package com.galnevel.PathAwayPro;

import static com.galnevel.PathAwayPro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The database manager (drawer row Tracks): ViewTracks with EditDBInfo, ExportFormatDialog, FileDialog, ViewHtml. */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {
	static final long T0 = 1700000000L;	// creation time of seeded data, epoch seconds

	/**
	 * Runs after every test, so a test that switched to Pro cannot leak that edition into the next
	 * one, whatever order the runner uses.
	 */
	@After
	public void restoreEdition() {
		Globals.edition = Globals.EDITION_EXP;
	}

	// ---- helpers

	static PathAwayDB db() {
		// This is the same database instance the screens use, so rows seeded here appear in
		// ViewTracks and what the screens write can be checked here.
		return ((PathAwayApp) RuntimeEnvironment.getApplication()).getPathAwayDB();
	}

	/* A database as the engine leaves it after recording or import: points {lat, lon[, timeStamp]}, 10 minutes apart */
	static void seed(String name, int type, int subtype, String activity, float[]... pts) {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		// Tracks and routes share UserTrackDBType and differ only by subtype, which decides which
		// spinner entry lists them; point databases use POIListDBType.
		long id = db().addDatabase(ctx, name, type, subtype, 0, activity, T0, 0, 0, null, null);
		DBInfoType info = db().getDBInfo(ctx, name, false);
		// All points go in one transaction, closed after the loop.
		db().iDBStartTransaction(ctx);
		for (int i = 0; i < pts.length; i++) {
			PointInfoType p = new PointInfoType();
			p.dbID = id;
			// Points are numbered from 1, so the first point of "Camps" is "Camps 1", as the CSV
			// export test expects.
			p.name = name + " " + (i + 1);
			p.desc = "";
			p.iconStr = "";
			p.imagesList = "";
			p.latitude = pts[i][0];
			p.longitude = pts[i][1];
			// Creation dates 0, 600 and 1200 seconds after T0 give the "10 min" and "20 min"
			// durations the summaries show for two and three points.
			p.creationDate = T0 + 600 * i;
			// A third value overrides the timestamp; otherwise it is 10000, 10100, 10200 and so
			// on. repairsTrackOrder uses the override to store points whose timestamps are out of
			// creation order.
			p.timeStamp = pts[i].length > 2 ? (long) pts[i][2] : 10000 + 100 * i;
			db().writePoint(ctx, info, -1, p, false);
		}
		db().iDBEndTransaction(ctx);
		// recalculatesStatistics leaves out this refresh for an extra point it writes itself,
		// which is how it gets a header whose totals are out of date.
		db().getDBInfo(ctx, name, true);	// the engine keeps the header's totals
	}

	static void track(String name, String activity, float[]... pts) {
		seed(name, PathAwayDB.UserTrackDBType, PathAwayDB.SUBDBTYPE_TRACK, activity, pts);
	}

	static void route(String name, String activity, float[]... pts) {
		seed(name, PathAwayDB.UserTrackDBType, PathAwayDB.SUBDBTYPE_ROUTE, activity, pts);
	}

	static void pointDB(String name, float[]... pts) {
		seed(name, PathAwayDB.POIListDBType, 0, "Pts", pts);
	}

	/* Opens the drawer's Tracks row and picks the type in the screen's spinner (0 maps, 1 routes, 2 tracks, 3 point databases) */
	static ViewTracks open(PathAwayPro main, int typeIndex) {
		Intent intent = TestSupport.openRow(main, R.string.tracksstring, Globals.ACTIVITY_TRACKS);
		ViewTracks vt = TestSupport.open(ViewTracks.class, intent).get();
		((Spinner) vt.findViewById(R.id.databasesID)).setSelection(typeIndex);
		// Lets the spinner's selection handler reload the list for the new type before the caller
		// reads the rows.
		TestSupport.idle();
		return vt;
	}

	/* The rows as the list's adapter gives them */
	static List<ViewTracks.FileEntry> rows(ViewTracks vt) {
		ListView lv = vt.getListView();
		List<ViewTracks.FileEntry> list = new ArrayList<>();
		// Iterates over the adapter's count, not the visible children, so rows scrolled off screen
		// are included too.
		for (int i = 0; i < lv.getCount(); i++)
			list.add((ViewTracks.FileEntry) lv.getItemAtPosition(i));
		return list;
	}

	static List<String> names(ViewTracks vt) {
		List<String> list = new ArrayList<>();
		for (ViewTracks.FileEntry e : rows(vt))
			list.add(e.name);
		return list;
	}

	/* A row's title and summary as drawn */
	static String rowText(ViewTracks vt, int position) {
		ListView lv = vt.getListView();
		// A null convertView makes the adapter inflate a fresh row, so the text is what the
		// adapter draws now, whatever the screen last drew.
		View row = lv.getAdapter().getView(position, null, lv);
		return ((TextView) row.findViewById(R.id.postTitle)).getText() + " | "
				+ ((TextView) row.findViewById(R.id.timeLabel)).getText();
	}


	/* Waits for the background summaries of all rows */
	static void waitSummaries(ViewTracks vt) throws InterruptedException {
		// A row's comment stays empty until its summary has been computed in the background. The
		// check passes at once on an empty list, because allMatch on an empty stream is true.
		waitFor(() -> rows(vt).stream().allMatch(e -> e.comment.length() > 0));
	}

	/* Waits for the list filter (a worker thread) to publish these rows */
	static void waitNames(ViewTracks vt, String... expected) throws InterruptedException {
		// Compares whole lists in order, so it checks the sort as well as which rows pass the
		// filter.
		waitFor(() -> names(vt).equals(Arrays.asList(expected)));
	}

	/* Taps a row and picks an entry of its options menu */
	static void context(ViewTracks vt, int position, String title) {
		ListView lv = vt.getListView();
		// getChildAt counts only visible children, so the adapter position is shifted by the first
		// visible position.
		View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
		// A row click opens its options as an AlertDialog whose list items are MenuItems.
		lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
		TestSupport.idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = ((AlertDialog) menu).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
				items.performItemClick(items.getChildAt(i), i, i);
				TestSupport.idle();
				return;
			}
		// A missing entry, for example one the edition hides, fails the test here.
		throw new AssertionError("no menu entry " + title);
	}

	/* Opens the screen's popup menu and picks an entry */
	static void popup(ViewTracks vt, int itemID) {
		vt.findViewById(R.id.menu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem item = menu.getMenu().findItem(itemID);
		// Asserting first makes a hidden or disabled entry fail the test instead of being run
		// silently; the listener is then called directly.
		assertTrue(item.isVisible() && item.isEnabled());
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
		TestSupport.idle();
	}

	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/* Picks an activity icon in the SelectIconGrid that from started, and hands it back */
	static void pickIcon(Activity from, String iconID) {
		// The grid is the activity that from started most recently, so the caller must have just
		// tapped the button that opens it.
		SelectIconGrid grid = TestSupport.openNext(from, SelectIconGrid.class).get();
		android.widget.GridView g = grid.findViewById(R.id.gridView);
		// Util.getActivityIndex maps the icon id to its grid position, which is then shifted by
		// the first visible position as in context().
		int position = Util.getActivityIndex(iconID);
		g.performItemClick(g.getChildAt(position - g.getFirstVisiblePosition()), position, position);
		grid.findViewById(R.id.doneButton).performClick();
		// Hands the grid's result to from, just as onActivityResult would receive it.
		TestSupport.returnResult(grid, from);
	}

	static String menuTitle(int... resIDs) {
		StringBuilder b = new StringBuilder();
		for (int id : resIDs)
			b.append(b.length() > 0 ? " " : "").append(RuntimeEnvironment.getApplication().getString(id));
		return b.toString();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	// ---- jobs

	/* Job 1: each type lists its databases with their summaries; the list's ThumbnailAdapter hands out the rows' entries */
	@Test
	public void listsEachTypeWithSummaries() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		// Legs of about 0.79 km (0.01° of longitude at 45°N) and 1.11 km (0.01° of latitude) add
		// up to about 1.90 km in 20 minutes, which is 5.69 km/h.
		track("Morning walk", "Walk", new float[] {45f, -75f}, new float[] {45f, -74.99f}, new float[] {45.01f, -74.99f});
		route("Lake loop", "", new float[] {45f, -75f}, new float[] {45f, -74.99f});
		pointDB("Camps", new float[] {45f, -75f}, new float[] {46f, -75f});
		// A map file placed in the folder the engine names for index 0, which the Maps type lists
		// later; 2500 bytes are shown as "2 kb".
		File map = new File(main.nativeLib.getFolderInfoString(0, "name"), "topo.pwm");
		Files.write(map.toPath(), new byte[2500]);

		ViewTracks vt = open(main, 2);
		// The list adapter is wrapped in the thumbnail adapter, and the rows still come back as
		// FileEntry through getItemAtPosition.
		assertTrue(vt.getListView().getAdapter() instanceof com.commonsware.cwac.thumbnail.ThumbnailAdapter);
		waitSummaries(vt);
		assertEquals("Tracks", vt.getTitle().toString());
		assertEquals(Arrays.asList("Morning walk"), names(vt));
		String row = rowText(vt, 0);
		assertTrue(row, row.startsWith("Morning walk") && row.contains("3 pts") && row.contains("1.9 km - 20 min - 5.69 km/h"));

		((Spinner) vt.findViewById(R.id.databasesID)).setSelection(1);
		TestSupport.idle();
		waitSummaries(vt);
		assertEquals("Routes", vt.getTitle().toString());
		assertEquals(Arrays.asList("Lake loop"), names(vt));
		row = rowText(vt, 0);
		// Two points 600 seconds apart give "10 min"; the distance and speed are only checked by
		// their separators.
		assertTrue(row, row.contains("2 pts") && row.contains(" km - 10 min - "));

		((Spinner) vt.findViewById(R.id.databasesID)).setSelection(3);
		TestSupport.idle();
		waitSummaries(vt);
		assertEquals(Arrays.asList("Camps"), names(vt));
		// A point database row shows only its point count after the separator.
		assertTrue(rowText(vt, 0), rowText(vt, 0).endsWith("| 2 pts"));

		((Spinner) vt.findViewById(R.id.databasesID)).setSelection(0);
		TestSupport.idle();
		waitSummaries(vt);
		assertEquals("Maps", vt.getTitle().toString());
		assertEquals(Arrays.asList("topo.pwm"), names(vt));
		// A map row shows the file size instead of statistics.
		assertTrue(rowText(vt, 0), rowText(vt, 0).endsWith("| 2 kb"));
	}

	/* Job 2 (sort and search are in the Pro edition): sort by name is kept after reopening; search by name */
	@Test
	public void sortsAndSearchesByName() throws Exception {
		// Sort and search are only offered in Pro; restoreEdition resets this afterwards.
		Globals.edition = Globals.EDITION_PRO;
		PathAwayPro main = TestSupport.startApp();
		track("Zed hike", "Hike", new float[] {45f, -75f});
		track("alpha run", "Run", new float[] {45f, -75f});
		track("Mid walk", "Walk", new float[] {45f, -75f});
		ViewTracks vt = open(main, 2);
		popup(vt, R.id.sortbyname);
		// "alpha run" comes first, so the name sort ignores case; a plain character order would
		// put the capitals "M" and "Z" before "a".
		waitNames(vt, "alpha run", "Mid walk", "Zed hike");

		vt.finish();
		vt = open(main, 2);
		// Checked without waiting: the kept sort already applies when the reopened list is first
		// filled.
		assertEquals(Arrays.asList("alpha run", "Mid walk", "Zed hike"), names(vt));
		popup(vt, R.id.sortbynone);
		// With no sort the rows come back in creation order.
		waitNames(vt, "Zed hike", "alpha run", "Mid walk");

		vt.findViewById(R.id.searchButton).performClick();
		assertEquals(View.VISIBLE, vt.findViewById(R.id.searchBar).getVisibility());
		((EditText) vt.findViewById(R.id.search)).setText("WALK");
		// The upper-case "WALK" matches "Mid walk", so the name search ignores case.
		waitNames(vt, "Mid walk");
		// Tapping the search button again closes the bar and brings back every row.
		vt.findViewById(R.id.searchButton).performClick();
		waitNames(vt, "Zed hike", "alpha run", "Mid walk");
	}

	/* Job 2: the activity filter picked in SelectIconGrid; select all and none check every row's box; select all and
	   delete checked delete only the rows shown */
	@Test
	public void filtersByActivityAndSelectsAll() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		track("Zed hike", "Hike", new float[] {45f, -75f});
		track("alpha run", "Run", new float[] {45f, -75f});
		track("Mid hike", "Hike", new float[] {45f, -75f});
		ViewTracks vt = open(main, 2);
		vt.findViewById(R.id.activityfilter).performClick();
		// Only the two Hike tracks remain, still in creation order.
		pickIcon(vt, "Hike");
		waitNames(vt, "Zed hike", "Mid hike");

		popup(vt, R.id.selectall);
		ListView lv = vt.getListView();
		// Only the visible children are checked, since rows that are off screen have no view.
		for (int i = 0; i < lv.getChildCount(); i++)
			assertTrue(((CheckBox) lv.getChildAt(i).findViewById(R.id.bulkCheck)).isChecked());
		assertEquals(View.VISIBLE, vt.findViewById(R.id.moderationBar).getVisibility());
		popup(vt, R.id.selectnone);
		for (int i = 0; i < lv.getChildCount(); i++)
			assertTrue(!((CheckBox) lv.getChildAt(i).findViewById(R.id.bulkCheck)).isChecked());
		vt.findViewById(R.id.menu).performClick();
		// The popup is opened without picking anything, to check that Delete is disabled while no
		// row is checked.
		assertTrue(!ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.delete).isEnabled());

		popup(vt, R.id.selectall);
		// Select all checked only the two Hike rows on show, so "alpha run", hidden by the filter,
		// survives the delete.
		vt.findViewById(R.id.deleteComment).performClick();
		yes();
		assertNull(db().getDBInfo(vt, "Zed hike", false));
		assertNull(db().getDBInfo(vt, "Mid hike", false));
		assertNotNull(db().getDBInfo(vt, "alpha run", false));
	}

	/* The "a:" search matches the start of the activity, not the name; activities shorter than the text must not stop
	   the filter */
	@Test
	public void searchesByActivityPrefix() throws Exception {
		Globals.edition = Globals.EDITION_PRO;
		PathAwayPro main = TestSupport.startApp();
		track("Zed hike", "Hike", new float[] {45f, -75f});
		// "Run" has three letters, fewer than "hike", so comparing a prefix of it must not end the
		// search early.
		track("alpha run", "Run", new float[] {45f, -75f});
		track("Mid walk", "Walk", new float[] {45f, -75f});
		// Its name starts with "Hike" but its activity is Run, so an "a:" search must leave it
		// out.
		track("Hikers Hill Sprint", "Run", new float[] {45f, -75f});
		ViewTracks vt = open(main, 2);
		vt.findViewById(R.id.searchButton).performClick();
		((EditText) vt.findViewById(R.id.search)).setText("a:hike");
		// Only the track whose activity starts with "hike" is kept; the match ignores case.
		waitNames(vt, "Zed hike");
	}

	/* Search and sort are Pro features: the Express edition offers the upgrade, whose result the main activity opens */
	@Test
	public void searchInExpressOffersUpgrade() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		ViewTracks vt = open(main, 2);
		vt.findViewById(R.id.menu).performClick();
		// In Express the sort entries are hidden.
		assertTrue(!ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.sortbyname).isVisible());
		vt.findViewById(R.id.searchButton).performClick();
		// The search bar stays hidden and an upgrade alert is shown instead; confirming it closes
		// the screen.
		assertEquals(View.GONE, vt.findViewById(R.id.searchBar).getVisibility());
		yes();
		assertTrue(vt.isFinishing());
		// The main activity reads returnStatus from this result and starts an ACTION_VIEW intent
		// for the upgrade.
		assertEquals("upgrade", shadowOf(vt).getResultIntent().getStringExtra("returnStatus"));
		TestSupport.returnResult(vt, main);
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
	}

	/* Job 3: a new route named and given an icon in EditDBInfo; a new point database that stores new points */
	@Test
	public void newDatabaseIsSaved() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		ViewTracks vt = open(main, 1);
		// On the routes type the new-database button is on the screen; on point databases it is
		// reached through the popup menu.
		vt.findViewById(R.id.newDatabase).performClick();
		EditDBInfo ed = TestSupport.openNext(vt, EditDBInfo.class).get();
		((EditText) ed.findViewById(R.id.name)).setText("Lakeside");
		ed.findViewById(R.id.selectIconButton).performClick();
		pickIcon(ed, "Hike");
		// The label shows the localized activity name, while the database stores the icon id
		// "Hike".
		assertEquals(ed.getString(R.string.hikeactivity), ((TextView) ed.findViewById(R.id.icon)).getText().toString());
		ed.findViewById(R.id.save).performClick();
		waitFor(ed::isFinishing);
		TestSupport.returnResult(ed, vt);
		DBInfoType saved = db().getDBInfo(vt, "Lakeside", false);
		assertEquals("Hike", saved.activity);
		// The subtype comes from the type picked in the spinner, index 1 being routes.
		assertEquals(PathAwayDB.SUBDBTYPE_ROUTE, saved.subtype);
		assertEquals(Arrays.asList("Lakeside"), names(vt));

		((Spinner) vt.findViewById(R.id.databasesID)).setSelection(3);
		TestSupport.idle();
		popup(vt, R.id.newDatabase);
		ed = TestSupport.openNext(vt, EditDBInfo.class).get();
		((EditText) ed.findViewById(R.id.name)).setText("Finds");
		((CheckBox) ed.findViewById(R.id.storenewpointshere)).setChecked(true);
		ed.findViewById(R.id.save).performClick();
		waitFor(ed::isFinishing);
		TestSupport.returnResult(ed, vt);
		assertEquals(PathAwayDB.POIListDBType, db().getDBInfo(vt, "Finds", false).type);
		// Ticking the store-new-points box makes the engine save new points into this database.
		assertEquals("Finds", main.nativeLib.getStorePointsName());
		// "(*)" after the name marks the database that receives new points.
		assertTrue(rowText(vt, 0).startsWith("Finds (*)"));
	}

	/* Cancel adds nothing, an empty name is refused, and cancelling the edit of an existing database keeps it */
	@Test
	public void cancelledOrNamelessDatabaseIsNotAdded() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		route("Kept", "");
		ViewTracks vt = open(main, 1);
		vt.findViewById(R.id.newDatabase).performClick();
		EditDBInfo ed = TestSupport.openNext(vt, EditDBInfo.class).get();
		((EditText) ed.findViewById(R.id.name)).setText("");
		ed.findViewById(R.id.save).performClick();
		// An empty name brings up an alert and keeps the editor open.
		assertEquals(ed.getString(R.string.pw59databasenamerequiredstring), message());
		assertTrue(!ed.isFinishing());
		ed.findViewById(R.id.cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(ed).getResultCode());
		TestSupport.returnResult(ed, vt);
		// Cancelling the new-database editor adds nothing, so "Kept" is still the only route.
		assertEquals(1, db().getDatabasesDBInfo(vt, null, PathAwayDB.UserTrackDBType, PathAwayDB.SUBDBTYPE_ROUTE, null).length);
		assertEquals(Arrays.asList("Kept"), names(vt));

		context(vt, 0, menuTitle(R.string.trackdlgeditdetails));
		ed = TestSupport.openNext(vt, EditDBInfo.class).get();
		ed.findViewById(R.id.cancel).performClick();
		TestSupport.returnResult(ed, vt);
		// Cancelling the edit of an existing database leaves it as it was.
		assertNotNull(db().getDBInfo(vt, "Kept", false));
		assertEquals(Arrays.asList("Kept"), names(vt));
	}

	/* Job 4: Edit Details renames a route and sets its icon */
	@Test
	public void editDetailsRenamesAndSetsIcon() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		route("Old name", "", new float[] {45f, -75f});
		ViewTracks vt = open(main, 1);
		context(vt, 0, menuTitle(R.string.trackdlgeditdetails));
		EditDBInfo ed = TestSupport.openNext(vt, EditDBInfo.class).get();
		assertEquals("Old name", ((EditText) ed.findViewById(R.id.name)).getText().toString());
		((EditText) ed.findViewById(R.id.name)).setText("New name");
		ed.findViewById(R.id.selectIconButton).performClick();
		pickIcon(ed, "Cycle");
		ed.findViewById(R.id.save).performClick();
		waitFor(ed::isFinishing);
		TestSupport.returnResult(ed, vt);
		// Renaming replaces the old name in the database; it does not add a copy.
		assertNull(db().getDBInfo(vt, "Old name", false));
		assertEquals("Cycle", db().getDBInfo(vt, "New name", false).activity);
		assertEquals(Arrays.asList("New name"), names(vt));
		assertTrue(rowText(vt, 0).startsWith("New name"));

		// a display name the engine keeps (as an import gives) is shown, and edited in place of the name
		route("Ridge", "", new float[] {45f, -75f});
		// Gives "Ridge" a display name in the engine, as an import would.
		main.nativeLib.saveDBInfo("route", "Ridge", null, "Ridge trail", null, false, false);
		vt = open(main, 1);
		// The list shows the display name instead of the database name.
		assertEquals(Arrays.asList("New name", "Ridge trail"), names(vt));
		context(vt, 1, menuTitle(R.string.trackdlgeditdetails));
		ed = TestSupport.openNext(vt, EditDBInfo.class).get();
		assertEquals("Ridge trail", ((EditText) ed.findViewById(R.id.name)).getText().toString());
		((EditText) ed.findViewById(R.id.name)).setText("Ridge path");
		ed.findViewById(R.id.save).performClick();
		waitFor(ed::isFinishing);
		TestSupport.returnResult(ed, vt);
		// Saving changes only the display name; the database is still stored as "Ridge".
		assertEquals(Arrays.asList("New name", "Ridge path"), names(vt));
		assertNotNull(db().getDBInfo(vt, "Ridge", false));
	}

	/* Job 4: delete one after confirming (No keeps it), then delete the checked ones */
	@Test
	public void deletesOneAndChecked() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		route("A", "");
		route("B", "");
		route("C", "");
		ViewTracks vt = open(main, 1);
		// Menu entries that ask for confirmation carry "..." after the string.
		context(vt, 0, menuTitle(R.string.pw42deletestring) + "...");
		// Choosing No leaves all three rows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(3, vt.getListView().getCount());
		context(vt, 0, menuTitle(R.string.pw42deletestring) + "...");
		yes();
		assertNull(db().getDBInfo(vt, "A", false));
		assertEquals(Arrays.asList("B", "C"), names(vt));

		// Bulk edit shows a check box on each row.
		vt.findViewById(R.id.bulkEdit).performClick();
		ListView lv = vt.getListView();
		lv.getChildAt(0).findViewById(R.id.bulkCheck).performClick();
		lv.getChildAt(1).findViewById(R.id.bulkCheck).performClick();
		vt.findViewById(R.id.deleteComment).performClick();
		yes();
		assertNull(db().getDBInfo(vt, "B", false));
		assertNull(db().getDBInfo(vt, "C", false));
		assertEquals(0, vt.getListView().getCount());
	}

	/* Job 5: export one route as GPX into a folder picked with FileDialog; the choices are kept for the next export */
	@Test
	public void exportsOneToChosenFolder() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		route("Lake loop", "", new float[] {45.5f, -75.25f}, new float[] {45.75f, -75.5f});
		// The folder is made before the FileDialog opens so that it appears among its entries.
		File folder = new File(android.os.Environment.getExternalStorageDirectory(), "exports");
		folder.mkdirs();
		ViewTracks vt = open(main, 1);
		context(vt, 0, menuTitle(R.string.pw55exportstring) + "...");
		ExportFormatDialog ex = TestSupport.openNext(vt, ExportFormatDialog.class).get();
		// The file name defaults to the database name.
		assertEquals("Lake loop", ((EditText) ex.findViewById(R.id.filename)).getText().toString());
		((Spinner) ex.findViewById(R.id.fileformatlist)).setSelection(0);
		ex.findViewById(R.id.select).performClick();
		FileDialog fd = TestSupport.openNext(ex, FileDialog.class).get();
		ListView files = fd.getListView();
		for (int i = 0; i < files.getCount(); i++)
			if ("exports".equals(((java.util.Map<?, ?>) files.getItemAtPosition(i)).get("key")))
				files.performItemClick(files.getChildAt(i), i, i);
		// The create button closes the dialog with the folder now open, and its path fills the
		// folder field.
		fd.findViewById(R.id.fdButtonCreate).performClick();
		TestSupport.returnResult(fd, ex);
		assertEquals(folder.getPath(), ((TextView) ex.findViewById(R.id.l_folder)).getText().toString());
		ex.findViewById(R.id.ok).performClick();
		TestSupport.returnResult(ex, vt);

		String gpx = read(new File(folder, "Lake loop.gpx"));
		// GPX coordinates are written with six decimals, latitude then longitude.
		assertTrue(gpx, gpx.contains("lat=\"45.500000\" lon=\"-75.250000\"") && gpx.contains("lat=\"45.750000\" lon=\"-75.500000\""));
		assertEquals(vt.getString(R.string.completedstring), message());
		context(vt, 0, menuTitle(R.string.pw55exportstring) + "...");
		// Exporting again starts the format dialog with the last folder and format in the intent's
		// extras.
		Intent next = shadowOf(vt).getNextStartedActivityForResult().intent;
		assertEquals(folder.getPath(), next.getStringExtra("folder"));
		assertEquals("gpx", next.getStringExtra("format"));
	}

	/* Job 5: export the checked tracks as KMZ in the background to the default folder; each file holds its track */
	@Test
	public void exportsCheckedAsKmz() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		track("North", "", new float[] {46.5f, -75f}, new float[] {46.5f, -74.5f});
		track("South", "", new float[] {44.5f, -75f});
		// With no folder picked, export writes to the root of external storage.
		File folder = android.os.Environment.getExternalStorageDirectory();
		ViewTracks vt = open(main, 2);
		popup(vt, R.id.selectall);
		vt.findViewById(R.id.exportButton).performClick();
		ExportFormatDialog ex = TestSupport.openNext(vt, ExportFormatDialog.class).get();
		// With several databases checked the file name field is hidden, and each file is named
		// after its database.
		assertEquals(View.GONE, ex.findViewById(R.id.filename).getVisibility());
		((Spinner) ex.findViewById(R.id.fileformatlist)).setSelection(2);
		ex.findViewById(R.id.ok).performClick();
		TestSupport.returnResult(ex, vt);
		// The background export clears the progress dialog when it ends, and only then shows its
		// count message.
		waitFor(() -> PathAwayApp.progressDialog == null);
		assertTrue(message(), message().startsWith("2 of 2 "));
		try (java.util.zip.ZipFile kmz = new java.util.zip.ZipFile(new File(folder, "North.kmz"))) {
			String kml = new String(kmz.getInputStream(kmz.getEntry("doc.kml")).readAllBytes(), StandardCharsets.UTF_8);
			// KML writes longitude before latitude, with six decimals.
			assertTrue(kml, kml.contains("-75.000000,46.500000") && kml.contains("-74.500000,46.500000"));
		}
		assertTrue(new File(folder, "South.kmz").length() > 0);
	}

	/* Job 5: share one point database as CSV, all files zipped: the chooser gets the zip through the FileProvider */
	@Test
	public void sharesOneZippedThroughFileProvider() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		pointDB("Camps", new float[] {45.5f, -75.25f});
		ViewTracks vt = open(main, 3);
		context(vt, 0, menuTitle(R.string.pw55exportstring) + "...");
		ExportFormatDialog ex = TestSupport.openNext(vt, ExportFormatDialog.class).get();
		((Spinner) ex.findViewById(R.id.fileformatlist)).setSelection(3);
		((Spinner) ex.findViewById(R.id.sharelist)).setSelection(1);
		((CheckBox) ex.findViewById(R.id.zipallfilescheckbox)).setChecked(true);
		ex.findViewById(R.id.ok).performClick();
		TestSupport.returnResult(ex, vt);
		// Sharing starts a chooser that wraps the share intent.
		Intent chooser = shadowOf(vt).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/zip", share.getType());
		android.net.Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The zip is shared through the app's FileProvider authority, and the Uri points at the
		// cache folder.
		assertEquals("com.galnevel.PathAwayPro.provider", uri.getAuthority());
		assertEquals(Arrays.asList("cache", "Camps.zip"), uri.getPathSegments());
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new File(vt.getCacheDir(), "Camps.zip"))) {
			String csv = new String(zip.getInputStream(zip.getEntry("Camps.csv")).readAllBytes(), StandardCharsets.UTF_8);
			// CSV rows quote the name and give latitude and longitude with six decimals.
			assertTrue(csv, csv.contains("\"Camps 1\",45.500000,-75.250000"));
		}
	}

	/* Job 6: Show Details opens ViewHtml with the database's page */
	@Test
	public void showsDetails() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		track("Morning walk", "Walk", new float[] {45f, -75f}, new float[] {45f, -74.99f}, new float[] {45.01f, -74.99f});
		ViewTracks vt = open(main, 2);
		context(vt, 0, menuTitle(R.string.pointinfoshowdetails));
		ViewHtml vh = TestSupport.openNext(vt, ViewHtml.class).get();
		// ViewHtml loads the page into its WebView with a base URL.
		String html = shadowOf((android.webkit.WebView) vh.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Morning walk") && html.contains("Points: 3"));
		vh.findViewById(R.id.ok).performClick();
		assertTrue(vh.isFinishing());
	}

	/* Job 6: follow forward, reverse and off; the active track log; recording to the followed track is refused */
	@Test
	public void followsAndActivatesTracks() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		track("First", "", new float[] {45f, -75f});
		track("Second", "", new float[] {45f, -75f});
		ViewTracks vt = open(main, 2);
		String forward = menuTitle(R.string.pw50followstring, R.string.trackdlgfollowforward);
		context(vt, 0, forward);
		// The follow state is 1 for forward, -1 for reverse and 0 for off.
		assertEquals(1, main.nativeLib.getFollowTrackState());
		assertEquals("First", main.nativeLib.getFollowRouteName());
		// The followed row is marked with the forward symbol in brackets.
		assertTrue(rowText(vt, 0), rowText(vt, 0).startsWith("First (" + vt.getString(R.string.forwardsymbolstring) + ")"));
		context(vt, 0, menuTitle(R.string.pw50followstring, R.string.trackdlgfollowreverse));
		assertEquals(-1, main.nativeLib.getFollowTrackState());

		context(vt, 0, menuTitle(R.string.trackdlgactivetracklog));
		// The alert string holds several parts separated by "|", and the dialog shows the third
		// one.
		assertEquals(vt.getString(R.string.cantrecordtofollowtrackalert).split("\\|")[2], message());
		// The refusal leaves no active track log.
		assertEquals("", main.nativeLib.getActiveTrackName());
		context(vt, 0, menuTitle(R.string.pw50followstring, R.string.trackdlgfollowoff));
		assertEquals(0, main.nativeLib.getFollowTrackState());

		context(vt, 1, menuTitle(R.string.trackdlgactivetracklog));
		// A track that is not being followed can be set as the active track log.
		assertEquals("Second", main.nativeLib.getActiveTrackName());
		assertTrue(rowText(vt, 1), rowText(vt, 1).startsWith("Second (*)"));
	}

	/* Job 6: store new points in a chosen point database */
	@Test
	public void storesNewPointsHere() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		pointDB("Camps");
		pointDB("Finds");
		ViewTracks vt = open(main, 3);
		context(vt, 1, menuTitle(R.string.pointdbinfocapturecheckbox));
		assertEquals("Finds", main.nativeLib.getStorePointsName());
		assertTrue(rowText(vt, 1), rowText(vt, 1).startsWith("Finds (*)"));
	}

	/* Job 6: show a map, or go to a route's start: the screen closes and the main activity shows it */
	@Test
	public void showsOnMap() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		route("Lake loop", "", new float[] {45.5f, -75.25f}, new float[] {45.75f, -75.5f});
		File map = new File(main.nativeLib.getFolderInfoString(0, "name"), "topo.pwm");
		Files.write(map.toPath(), new byte[10]);
		ViewTracks vt = open(main, 1);
		// Going to a route's start closes the screen with result code 1.
		context(vt, 0, menuTitle(R.string.trackdlggotostartlocation));
		assertTrue(vt.isFinishing());
		assertEquals(1, shadowOf(vt).getResultCode());
		TestSupport.returnResult(vt, main);
		android.content.SharedPreferences engine = main.getSharedPreferences("engine", 0);
		// The main activity centres the map on the route's first point and keeps the centre in the
		// "engine" preferences.
		assertEquals(45.5f, engine.getFloat("mapCenterLat", 0), 1e-4);
		assertEquals(-75.25f, engine.getFloat("mapCenterLon", 0), 1e-4);

		vt = open(main, 0);
		context(vt, 0, menuTitle(R.string.maplistokbutton));
		assertEquals(1, shadowOf(vt).getResultCode());
		TestSupport.returnResult(vt, main);
		// Picking a map keeps its full path, not just the file name.
		assertEquals(map.getPath(), main.nativeLib.getSelectedMapName());
		vt = open(main, 0);
		assertTrue(rowText(vt, 0), rowText(vt, 0).startsWith("topo.pwm (*)"));
	}

	/* Job 6: duplicate a route with its points */
	@Test
	public void duplicatesRoute() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		route("Lake loop", "", new float[] {45.5f, -75.25f}, new float[] {45.75f, -75.5f});
		ViewTracks vt = open(main, 1);
		context(vt, 0, menuTitle(R.string.trackdlgduplicate));
		// Duplication runs in the background behind the progress dialog.
		waitFor(() -> PathAwayApp.progressDialog == null);
		assertEquals(vt.getString(R.string.completedstring), message());
		// The copy gets " copy" added to the name and is listed after the original.
		assertEquals(Arrays.asList("Lake loop", "Lake loop copy"), names(vt));
		DBInfoType copy = db().getDBInfo(vt, "Lake loop copy", false);
		// The copy holds both points of the original.
		assertEquals(2, db().getNumRecords(vt, copy));
	}

	/* Job 6: recalculate the statistics of a track whose header is out of date, shown with the activity filter on */
	@Test
	public void recalculatesStatistics() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		// A second track with another activity, which the Walk filter must hide.
		track("Run", "Run", new float[] {0f, 0f});
		track("Walk", "Walk", new float[] {0f, 0f}, new float[] {0f, 0.01f});
		// A third point is added to Walk straight through the database, leaving the header's
		// totals at two points.
		DBInfoType info = db().getDBInfo(main, "Walk", false);
		PointInfoType p = new PointInfoType();
		p.dbID = info.id;
		p.latitude = 0f;
		p.longitude = 0.02f;
		p.creationDate = T0 + 1200;
		p.timeStamp = 10200;
		db().iDBStartTransaction(main);
		db().writePoint(main, info, -1, p, false);
		db().iDBEndTransaction(main);
		ViewTracks vt = open(main, 2);
		vt.findViewById(R.id.activityfilter).performClick();
		pickIcon(vt, "Walk");
		waitNames(vt, "Walk");
		waitSummaries(vt);
		// The stale header still gives 0.01° at the equator, about 1.11 km, over 10 minutes.
		assertTrue(rowText(vt, 0), rowText(vt, 0).contains("1.11 km - 10 min"));
		context(vt, 0, menuTitle(R.string.pw59recalcstatsstring) + "...");
		assertEquals(vt.getString(R.string.completedstring), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		waitSummaries(vt);
		// After recalculating, the totals cover all three points: 2.22 km over 1200 seconds.
		assertTrue(rowText(vt, 0), rowText(vt, 0).contains("2.22 km - 20 min"));
	}

	/* Job 6: repair renumbers a track's points in the order they were recorded */
	@Test
	public void repairsTrackOrder() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		// Creation order puts the points at 0, 0.01, 0.02 of longitude, but the timestamps put
		// 0.02 second.
		track("Walk", "", new float[] {0f, 0f, 10000}, new float[] {0f, 0.01f, 10200}, new float[] {0f, 0.02f, 10100});
		ViewTracks vt = open(main, 2);
		waitSummaries(vt);
		// Taken in timestamp order the legs are 2.22 + 1.11 = 3.33 km, and no time is shown.
		assertTrue(rowText(vt, 0), rowText(vt, 0).endsWith("3 pts - 3.33 km"));
		context(vt, 0, menuTitle(R.string.repairstring) + "...");
		assertEquals(vt.getString(R.string.completedstring), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		waitSummaries(vt);
		// In creation order the legs are 1.11 + 1.11 = 2.22 km over 20 minutes.
		assertTrue(rowText(vt, 0), rowText(vt, 0).contains("2.22 km - 20 min"));
	}

	/* A track over the antimeridian: its distance is the short way across, not the way round the earth */
	@Test
	public void sumsDistanceAcrossAntimeridian() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		// The two points are 0.02° of longitude apart across the antimeridian, about 2.22 km at
		// the equator, against about 40,000 km the other way round.
		track("Date line", "", new float[] {0f, 179.99f}, new float[] {0f, -179.99f});
		ViewTracks vt = open(main, 2);
		waitSummaries(vt);
		assertTrue(rowText(vt, 0), rowText(vt, 0).contains("2.22 km - 10 min"));
	}

	/* A point database opened on a window of longitudes gives the points inside it */
	@Test
	public void opensPointsWithinLongitudes() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		pointDB("Window", new float[] {10f, 5f}, new float[] {50f, 20f}, new float[] {60f, 35f});
		// Of the three points, at longitudes 5, 20 and 35, two are expected in the window.
		assertEquals(2, db().openSortedByName(main, "Window", 0, 12, 15f, 40f, 70f, 0f, false).numRecords);
	}

	/* A new user creates a route with a point, sees it listed, renames it, exports it to GPX and deletes it */
	@Test
	public void newUserRouteFromStartToDelete() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		ViewTracks vt = open(main, 1);
		vt.findViewById(R.id.newDatabase).performClick();
		EditDBInfo ed = TestSupport.openNext(vt, EditDBInfo.class).get();
		((EditText) ed.findViewById(R.id.name)).setText("Coast");
		// Choosing to edit points saves the new route and closes the editor.
		ed.findViewById(R.id.editpoint).performClick();
		waitFor(ed::isFinishing);
		TestSupport.returnResult(ed, vt);
		// Moves the main looper's clock on one second so that the point list started from the
		// screen is found.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		ViewPoints vp = TestSupport.openNext(vt, ViewPoints.class).get();
		vp.findViewById(R.id.newPoint).performClick();
		EditPoint ep = TestSupport.openNext(vp, EditPoint.class).get();
		((EditText) ep.findViewById(R.id.name)).setText("Lighthouse");
		((EditText) ep.findViewById(R.id.northing)).setText("44.25");
		((EditText) ep.findViewById(R.id.easting)).setText("-66.5");
		ep.findViewById(R.id.save).performClick();
		waitFor(ep::isFinishing);
		TestSupport.returnResult(ep, vp);
		// Going back from the point list returns to the database list, which then shows the new
		// point.
		vp.onBackPressed();
		TestSupport.returnResult(vp, vt);
		waitSummaries(vt);
		assertEquals(Arrays.asList("Coast"), names(vt));
		// Only the count matters here, since a route with one point has no distance.
		assertTrue(rowText(vt, 0), rowText(vt, 0).contains("1 pts"));

		context(vt, 0, menuTitle(R.string.trackdlgeditdetails));
		ed = TestSupport.openNext(vt, EditDBInfo.class).get();
		((EditText) ed.findViewById(R.id.name)).setText("Coast path");
		ed.findViewById(R.id.save).performClick();
		waitFor(ed::isFinishing);
		TestSupport.returnResult(ed, vt);
		assertEquals(Arrays.asList("Coast path"), names(vt));

		context(vt, 0, menuTitle(R.string.pw55exportstring) + "...");
		ExportFormatDialog ex = TestSupport.openNext(vt, ExportFormatDialog.class).get();
		((Spinner) ex.findViewById(R.id.fileformatlist)).setSelection(0);
		ex.findViewById(R.id.ok).performClick();
		TestSupport.returnResult(ex, vt);
		String gpx = read(new File(android.os.Environment.getExternalStorageDirectory(), "Coast path.gpx"));
		// The route is exported as an rte element named after the database, holding the point with
		// its name.
		assertTrue(gpx, gpx.contains("<rte><name>Coast path</name>") && gpx.contains("lat=\"44.250000\" lon=\"-66.500000\"")
				&& gpx.contains("<name>Lighthouse</name>"));

		context(vt, 0, menuTitle(R.string.pw42deletestring) + "...");
		yes();
		// Deleting the last route leaves the list empty and removes it from the database.
		assertEquals(0, vt.getListView().getCount());
		assertNull(db().getDBInfo(vt, "Coast path", false));
	}
}
