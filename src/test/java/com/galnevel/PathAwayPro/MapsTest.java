/*
 * Drives the map screens reached from the main drawer through Robolectric, as a user would, and
 * checks what each one leaves behind: stored preferences, files in the map cache, result intents,
 * and the state read back from the app's NativeLib. Each test starts the app with TestSupport,
 * opens a screen from a drawer row, and acts on its views or dialogs. When a screen returns a
 * result, the test hands it back to its opener with TestSupport.returnResult before asserting. The
 * list helpers find rows and dialog items by their visible text rather than by a fixed position.
 */
package com.galnevel.PathAwayPro;

import static com.galnevel.PathAwayPro.TestSupport.text;
import static com.galnevel.PathAwayPro.TestSupport.waitFor;
import static com.galnevel.PathAwayPro.TestSupport.clickPref;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.galnevel.PathAwayPro.stubs.ShadowNativeLib;
import com.galnevel.PathAwayPro.stubs.StandInServer;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Web maps, their cache, offline maps, map products and find location, from the drawer rows. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {
	/** The engine stand-in keeps its messages in static fields, which Robolectric does not reset between tests. */
	@Before
	@After
	public void clearEngineMessages() {
		ShadowNativeLib.reset();
	}

	/**
	 * Every engine assertion reads through the NativeLib held by the running application. The cast
	 * throws ClassCastException if the Robolectric application is not a PathAwayApp.
	 */
	static NativeLib engine() {
		return ((PathAwayApp) RuntimeEnvironment.getApplication()).getNativeLib();
	}


	/**
	 * findPreference returns null for an unknown key, so a mistyped key fails here with a
	 * NullPointerException rather than with an assertion message.
	 */
	static CharSequence summary(PreferenceActivity screen, String key) {
		return screen.findPreference(key).getSummary();
	}

	/**
	 * The cast requires the preference under this key to be a CheckBoxPreference.
	 */
	static boolean checked(PreferenceActivity screen, String key) {
		return ((CheckBoxPreference) screen.findPreference(key)).isChecked();
	}

	/** Picks the item with the given text from the list of the dialog shown last. */
	static void pick(String text) {
		// Only the most recent dialog is searched. Items are compared with contentEquals on their
		// string form, so the match must be exact, unlike the prefix match of rowOf.
		ListView items = latestAlert().getListView();
		for (int p = 0; p < items.getCount(); p++)
			if (text.contentEquals(items.getItemAtPosition(p).toString())) {
				shadowOf(items).performItemClick(p);
				// Idling the main looper runs the click's listener, and anything it posts, before
				// the caller asserts.
				TestSupport.idle();
				return;
			}
		throw new AssertionError("no item " + text);
	}

	/** Opens a list preference and picks an entry from its dialog. */
	static void choose(PreferenceActivity screen, String key, String entry) {
		clickPref(screen, key);
		pick(entry);
	}

	static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * getButton gives null for a button the dialog does not have. Idling afterwards lets the
	 * button's handler run.
	 */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		TestSupport.idle();
	}

	/** The list position of the row with a text starting with text, or -1. */
	static int rowOf(ListView list, String text) {
		// Each row view is built fresh from the adapter with no recycled view, so a row is found
		// whether or not the ListView has laid it out. The first row whose text starts with the
		// prefix wins.
		for (int p = 0; p < list.getAdapter().getCount(); p++)
			if (hasText(list.getAdapter().getView(p, null, list), text))
				return p;
		return -1;
	}

	static boolean hasText(View v, String text) {
		// The search is depth-first: a TextView whose text starts with the prefix matches;
		// otherwise each child of a ViewGroup is searched in order.
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (hasText(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	static void clickRow(ListView list, String text) {
		int p = rowOf(list, text);
		assertTrue("no row " + text, p >= 0);
		// The freshly built view is passed as the clicked view, so the click works even for a row
		// that is off screen.
		list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
		TestSupport.idle();
	}



	static FindLocationDialog search(Intent row, String address) throws InterruptedException {
		// After the search click, waitFor polls until the empty-list placeholder row is gone,
		// which means results have been listed. The answer is waited for rather than assumed to be
		// there right after the click.
		FindLocationDialog find = TestSupport.open(FindLocationDialog.class, row).get();
		((EditText) find.findViewById(R.id.searchtext)).setText(address);
		find.findViewById(R.id.search).performClick();
		waitFor(() -> rowOf(find.getListView(), find.getString(R.string.pw59listisemptystring)) < 0);
		return find;
	}

	/** Where the engine stand-in keeps the map centre that gotoCoords set. */
	static void assertCentre(double latitude, double longitude) {
		// The "engine" preferences hold the centre as floats, and a missing key reads as 0. The
		// 1e-4 tolerance absorbs float rounding: near 131 degrees one float step is about 1.5e-5.
		android.content.SharedPreferences centre = RuntimeEnvironment.getApplication().getSharedPreferences("engine", 0);
		assertEquals(latitude, centre.getFloat("mapCenterLat", 0), 1e-4);
		assertEquals(longitude, centre.getFloat("mapCenterLon", 0), 1e-4);
	}

	// ---- jobs

	@Test
	public void webMapSettingsKeptAcrossReopening() {
		PathAwayPro main = TestSupport.startApp();
		Intent row = TestSupport.openRow(main, R.string.pw57webmapsstring, Globals.ACTIVITY_WEBMAPS);
		WebMapsSettingsPro pro = TestSupport.open(WebMapsSettingsPro.class, row).get();
		// Each choose goes through the list preference's own dialog, so the stored entry is the
		// one the dialog commits.
		choose(pro, "webmapSource", pro.getString(R.string.pw42terraserverstring));
		choose(pro, "webmapType", pro.getString(R.string.pw42aerialphotocolorstring));
		clickPref(pro, "download_preference");
		clickPref(pro, "offline_preference");
		clickPref(pro, "zoomMap");
		// The second open with the same intent creates a new activity. What it shows therefore
		// comes from stored settings, not from the first instance's views.
		pro.onBackPressed();

		pro = TestSupport.open(WebMapsSettingsPro.class, row).get();
		assertEquals(pro.getString(R.string.pw42terraserverstring), summary(pro, "webmapSource"));
		assertEquals(pro.getString(R.string.pw42aerialphotocolorstring), summary(pro, "webmapType"));
		assertFalse(checked(pro, "download_preference"));
		assertFalse(checked(pro, "offline_preference"));
		assertTrue(checked(pro, "zoomMap"));
	}

	@Test
	public void webMapCacheFolderChosenAndCleared() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		WebMapsSettingsPro pro = TestSupport.open(WebMapsSettingsPro.class,
				TestSupport.openRow(main, R.string.pw57webmapsstring, Globals.ACTIVITY_WEBMAPS)).get();
		clickPref(pro, "manageCache");
		WebMapsCacheDialog cache = TestSupport.openNext(pro, WebMapsCacheDialog.class).get();
		// mkdirs returns false when the folder already exists, so this assertion also requires
		// that MapCache was not made before.
		File chosen = new File(Environment.getExternalStorageDirectory(), "MapCache");
		assertTrue(chosen.mkdirs());
		cache.findViewById(R.id.select).performClick();
		FileDialog chooser = TestSupport.openNext(cache, FileDialog.class).get();
		// Selecting the folder row, pressing the chooser's create button and returning the
		// chooser's result make the cache dialog take the folder. As the next assertions show, the
		// dialog appends PWWebMaps to the chosen path.
		clickRow(chooser.getListView(), "MapCache");
		chooser.findViewById(R.id.fdButtonCreate).performClick();
		TestSupport.returnResult(chooser, cache);
		String folder = new File(chosen, "PWWebMaps").getPath();
		assertEquals(folder, text(cache, R.id.filename));
		// The engine must hold the same folder that the dialog's field shows.
		assertEquals(folder, engine().getWebMapsFolder(-1));

		File tile = new File(folder, "google/12/1/2.png");
		assertTrue(tile.getParentFile().mkdirs());
		// A tile inside a provider subfolder gives the clear something to delete. Clearing must
		// remove that subfolder but keep the cache folder itself.
		Files.write(tile.toPath(), new byte[] {1, 2, 3});
		cache.findViewById(R.id.clearcache).performClick();
		// Clearing asks for confirmation first, and only the positive answer goes ahead.
		press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		// The clear completes later, behind a ProgressDialog. The test waits until the latest
		// alert carries the cleared message, then checks that a ProgressDialog was shown along the
		// way.
		waitFor(() -> cache.getString(R.string.pw59cachecleared).equals(shadowOf(latestAlert()).getMessage()));
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		assertFalse(new File(folder, "google").exists());
		assertTrue(new File(folder).isDirectory());
	}

	@Test
	public void offlineMapsZoomChosenWithEstimate() {
		PathAwayPro main = TestSupport.startApp();
		OfflineWebmapsDialog offline = TestSupport.open(OfflineWebmapsDialog.class,
				TestSupport.openRow(main, R.string.offlinewebmapsstring, Globals.ACTIVITY_DOWNLOADOFFLINEMAPS)).get();
		// zoom 10 to 15: 1365 tiles of the engine's count, 5 KB and 1 s each
		assertEquals("15", text(offline, R.id.zoom_value));
		// 1365 is 1+4+16+64+256+1024, one term for each zoom from 10 through 15. At 5 KB a tile
		// that is 6825 KB, shown as 7 MB; at 1 s a tile it is 1365 s, about 22.75 min, shown as
		// 23.
		assertEquals("7 MB", text(offline, R.id.estsizemb));
		assertEquals("23 min", text(offline, R.id.esttime));
		SeekBar bar = offline.findViewById(R.id.zoom_bar);
		bar.setProgress(35);
		// The listener is also called directly with fromUser set to true, as a drag would call it,
		// whatever setProgress itself reports.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 35, true);
		assertEquals("17", text(offline, R.id.zoom_value));
		// For zooms 10 through 17 the same series runs to 4^7, giving 21845 tiles. 21845 s is
		// about 364 min, and 21845 × 5 KB = 109225 KB, shown as 109 MB, which fits a division by
		// 1000.
		assertEquals("109 MB", text(offline, R.id.estsizemb));
		assertEquals("364 min", text(offline, R.id.esttime));
		offline.findViewById(R.id.ok).performClick();
		Bundle result = shadowOf(offline).getResultIntent().getExtras();
		assertEquals("ok", result.getString("result"));
		assertEquals(10, result.getInt("startZoom"));
		assertEquals(17, result.getInt("endZoom"));
		// Handing the OK result back to the main screen must queue a message for the engine.
		TestSupport.returnResult(offline, main);
		assertTrue(engine().isMessageWaiting());
	}

	@Test
	public void mapProductActivationRefused() {
		PathAwayPro main = TestSupport.startApp();
		DownloadMapsDialog products = TestSupport.open(DownloadMapsDialog.class,
				TestSupport.openRow(main, R.string.pw50downloadmapsstring, Globals.ACTIVITY_DOWNLOADMAPS)).get();
		// The products screen opens the login dialog by itself on start, so openNext finds it
		// without any click.
		AccountLoginDialog login = TestSupport.openNext(products, AccountLoginDialog.class).get();
		((EditText) login.findViewById(R.id.username)).setText("ann@example.org");
		((EditText) login.findViewById(R.id.password)).setText("secret");
		login.findViewById(R.id.save).performClick();
		TestSupport.returnResult(login, products);
		Spinner list = products.findViewById(R.id.databasesID);
		// Until the product list arrives, the spinner shows the downloading entry.
		assertEquals(products.getString(R.string.pw59downloadingproductsstring), list.getSelectedItem());
		// idleFor moves the main looper's clock on by three seconds and runs the messages posted
		// with delays up to then. By that point the two products are listed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(2, list.getCount());
		list.setSelection(1);
		TestSupport.idle();
		// The spinner choice is passed to the engine as the selected type index.
		assertEquals(1, engine().XTraverseLibGetSelectedTypeIndex());

		clickRow(products.getListView(), products.getString(R.string.pw59activateproductstring));
		// The confirmation names the product currently selected in the spinner.
		assertEquals("Activate the web map " + list.getSelectedItem() + "?", shadowOf(latestAlert()).getMessage());
		press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		// The refusal comes as a new alert, the engine still reports product 1 as not activated,
		// and the activate row stays offered for another try.
		assertEquals(products.getString(R.string.pw50servicenotactivatedstring), shadowOf(latestAlert()).getMessage());
		assertFalse(engine().getXTraverseLibMapProductIsActivated(1));
		assertTrue(rowOf(products.getListView(), products.getString(R.string.pw59activateproductstring)) >= 0);
	}

	@Test
	public void addressFoundShownOnMapAndKeptInHistory() throws Exception {
		// The server is stopped in finally, so a failed assertion does not leave it running for
		// later tests.
		StandInServer server = TestSupport.startServer();
		try {
			PathAwayPro main = TestSupport.startApp();
			Intent row = TestSupport.openRow(main, R.string.pw42findlocationstring, Globals.ACTIVITY_FINDLOCATION);
			FindLocationDialog find = search(row, "Uluru");
			clickRow(find.getListView(), "Uluru, Northern Territory, Australia");
			// The result row opens a list of actions. Show on map finishes the dialog with a
			// result, and the main screen turns it into the map centre once returnResult delivers
			// it.
			pick(find.getString(R.string.pw42showonmapstring));
			assertTrue(find.isFinishing());
			TestSupport.returnResult(find, main);
			assertCentre(-25.3444, 131.0369);

			// A new dialog instance must list the earlier search, so the history outlives the
			// dialog that made it. Picking an entry copies it into the search field.
			find = TestSupport.open(FindLocationDialog.class, row).get();
			find.findViewById(R.id.historybutton).performClick();
			pick("Uluru");
			assertEquals("Uluru", text(find, R.id.searchtext));
		} finally {
			server.stop();
		}
	}

	// ---- rules and error paths

	@Test
	public void newWebMapSourceResetsTypeAndEachScreenKeepsItsOwnSource() {
		PathAwayPro main = TestSupport.startApp();
		Intent row = TestSupport.openRow(main, R.string.pw57webmapsstring, Globals.ACTIVITY_WEBMAPS);
		WebMapsSettingsPro pro = TestSupport.open(WebMapsSettingsPro.class, row).get();
		// Google with hybrid first sets a type the next source does not use. Switching the source
		// then resets the type, here to topo.
		choose(pro, "webmapSource", pro.getString(R.string.pw42googlestring));
		choose(pro, "webmapType", pro.getString(R.string.pw42hybridstring));
		choose(pro, "webmapSource", "OpenTopoMap.org");
		assertEquals(pro.getString(R.string.pw42topostring), summary(pro, "webmapType"));
		pro.onBackPressed();
		// After Back the engine's type reads 0, matching the reset type.
		assertEquals(0, engine().getWebMapType());
		pro = TestSupport.open(WebMapsSettingsPro.class, row).get();
		assertEquals("OpenTopoMap.org", summary(pro, "webmapSource"));

		// the other settings screen numbers the sources its own way (nothing in the app starts it)
		Intent plainIntent = new Intent(main, WebMapsSettings.class);
		WebMapsSettings plain = TestSupport.open(WebMapsSettings.class, plainIntent).get();
		// The plain screen is opened with an explicit intent, and its pick must survive reopening
		// under its own numbering.
		choose(plain, "webmapSource", plain.getString(R.string.pw59arcgisworldtopostring));
		plain.onBackPressed();
		plain = TestSupport.open(WebMapsSettings.class, plainIntent).get();
		assertEquals(plain.getString(R.string.pw59arcgisworldtopostring), summary(plain, "webmapSource"));
	}

	@Test
	public void plainWebMapsSourceAfterTheProEntryKeepsItsOwnValue() {
		// Globals.edition is static and outlives this test. Its value is saved here and restored
		// in finally, even when an assertion fails.
		int edition = Globals.edition;
		Globals.edition = Globals.EDITION_PRO;
		try {
			PathAwayPro main = TestSupport.startApp();
			WebMapsSettings plain = TestSupport.open(WebMapsSettings.class, new Intent(main, WebMapsSettings.class)).get();
			choose(plain, "webmapSource", plain.getString(R.string.pw59chartbundleusairstring));
			assertEquals(plain.getString(R.string.pw59aerostring), summary(plain, "webmapType"));
			plain.onBackPressed();
			// Even in the Pro edition, the engine's source after Back must be the plain screen's
			// own value for this entry.
			assertEquals(7, engine().getWebMapSource());
		} finally {
			Globals.edition = edition;
		}
	}

	@Test
	public void cacheClearStaysInsideTheCacheAndBackRefusesAFolderThatCannotBeMade() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		WebMapsSettingsPro pro = TestSupport.open(WebMapsSettingsPro.class,
				TestSupport.openRow(main, R.string.pw57webmapsstring, Globals.ACTIVITY_WEBMAPS)).get();
		clickPref(pro, "manageCache");
		WebMapsCacheDialog cache = TestSupport.openNext(pro, WebMapsCacheDialog.class).get();
		File maps = new File(Environment.getExternalStorageDirectory(), "Maps");
		// A tile inside PWWebMaps and a map file beside it in the same parent. Clearing with the
		// parent typed in must remove only the tile.
		File tile = new File(maps, "PWWebMaps/osm/3/1/1.png"), mine = new File(maps, "mymap.kap");
		assertTrue(tile.getParentFile().mkdirs());
		Files.write(tile.toPath(), new byte[] {1});
		Files.write(mine.toPath(), new byte[] {1});
		EditText field = cache.findViewById(R.id.filename);
		// The path is typed straight into the field, not chosen through the file dialog, and the
		// clear acts on what the field holds.
		field.setText(maps.getPath());

		cache.findViewById(R.id.clearcache).performClick();
		// Declining first must leave the tile in place.
		press(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(tile.exists());
		cache.findViewById(R.id.clearcache).performClick();
		press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> cache.getString(R.string.pw59cachecleared).equals(shadowOf(latestAlert()).getMessage()));
		assertFalse(tile.exists());
		assertTrue(mine.exists());

		String before = engine().getWebMapsFolder(-1);
		// A folder under a regular file can never be created, so Back must refuse it. The dialog
		// stays open, an alert ends with the read-only message, and the engine keeps the folder it
		// had.
		field.setText(new File(mine, "sub").getPath());
		cache.onBackPressed();
		assertFalse(cache.isFinishing());
		assertTrue(shadowOf(latestAlert()).getMessage().toString().endsWith(cache.getString(R.string.folderreadonlystring)));
		assertEquals(before, engine().getWebMapsFolder(-1));
	}

	@Test
	public void offlineCancelStartsNothingAndDescendingZoomsComeBackAsEndZoom() {
		PathAwayPro main = TestSupport.startApp();
		OfflineWebmapsDialog offline = TestSupport.open(OfflineWebmapsDialog.class,
				TestSupport.openRow(main, R.string.offlinewebmapsstring, Globals.ACTIVITY_DOWNLOADOFFLINEMAPS)).get();
		offline.findViewById(R.id.cancel).performClick();
		// Cancel reports CANCEL as the result, and handing that back to the main screen queues
		// nothing for the engine.
		assertEquals("CANCEL", shadowOf(offline).getResultIntent().getStringExtra("result"));
		TestSupport.returnResult(offline, main);
		assertFalse(engine().isMessageWaiting());

		// a start above the maximum: the zooms run downward
		offline = TestSupport.open(OfflineWebmapsDialog.class, new Intent(main, OfflineWebmapsDialog.class)
				.putExtra("startZoom", 15).putExtra("endZoom", 10).putExtra("maxZoom", 3).putExtra("areaType", 0)).get();
		// The range 15 down to 10 covers the same six levels as 10 to 15, so the size estimate is
		// the same 7 MB.
		assertEquals("7 MB", text(offline, R.id.estsizemb));
		SeekBar bar = offline.findViewById(R.id.zoom_bar);
		bar.setProgress(35);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 35, true);
		offline.findViewById(R.id.ok).performClick();
		Bundle result = shadowOf(offline).getResultIntent().getExtras();
		assertEquals(15, result.getInt("startZoom"));
		// The bar position that gave end zoom 17 when counting up gives 8 here, and maxZoom is not
		// echoed back.
		assertEquals(8, result.getInt("endZoom"));
		assertFalse(result.containsKey("maxZoom"));
	}

	@Test
	public void mapStoreLoginCancelledOrRefusedAndActivationDeclined() {
		PathAwayPro main = TestSupport.startApp();
		DownloadMapsDialog products = TestSupport.open(DownloadMapsDialog.class,
				TestSupport.openRow(main, R.string.pw50downloadmapsstring, Globals.ACTIVITY_DOWNLOADMAPS)).get();
		AccountLoginDialog login = TestSupport.openNext(products, AccountLoginDialog.class).get();
		((EditText) login.findViewById(R.id.username)).setText("ann@example.org");
		// Cancelling the login stores no account name, and the products list shows the not-set-up
		// entry instead of loading.
		login.findViewById(R.id.cancel).performClick();
		TestSupport.returnResult(login, products);
		assertEquals("", engine().getXTraverseAccountName());
		Spinner list = products.findViewById(R.id.databasesID);
		assertEquals(products.getString(R.string.pw59accountnotsetupstring), list.getSelectedItem());

		// no password: the sign-in is refused
		products.findViewById(R.id.accountButton).performClick();
		login = TestSupport.openNext(products, AccountLoginDialog.class).get();
		((EditText) login.findViewById(R.id.username)).setText("ann@example.org");
		login.findViewById(R.id.save).performClick();
		TestSupport.returnResult(login, products);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(products.getString(R.string.pw59accountnotsetupstring), shadowOf(latestAlert()).getMessage());
		// After a refused sign-in, the status bit tested with mask 16 must stay clear.
		assertEquals(0, engine().getXTraverseStatus() & 16);
		assertEquals(products.getString(R.string.pw59accountnotsetupstring), list.getSelectedItem());

		products.findViewById(R.id.accountButton).performClick();
		login = TestSupport.openNext(products, AccountLoginDialog.class).get();
		// The login dialog reopens with the username of the refused attempt, so only the password
		// needs typing.
		assertEquals("ann@example.org", text(login, R.id.username));
		((EditText) login.findViewById(R.id.password)).setText("secret");
		login.findViewById(R.id.save).performClick();
		TestSupport.returnResult(login, products);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		clickRow(products.getListView(), products.getString(R.string.pw59activateproductstring));
		AlertDialog confirm = latestAlert();
		press(confirm, AlertDialog.BUTTON_NEGATIVE);
		// After No, the latest dialog is still the confirmation itself: no further alert follows
		// and nothing is queued for the engine.
		assertSame(confirm, latestAlert());
		assertFalse(engine().isMessageWaiting());
	}

	@Test
	public void unknownAddressListsNothingAndHistoryGrowsAcrossReopening() throws Exception {
		StandInServer server = TestSupport.startServer();
		try {
			PathAwayPro main = TestSupport.startApp();
			Intent row = TestSupport.openRow(main, R.string.pw42findlocationstring, Globals.ACTIVITY_FINDLOCATION);
			FindLocationDialog find = TestSupport.open(FindLocationDialog.class, row).get();
			((EditText) find.findViewById(R.id.searchtext)).setText("Oz");
			find.findViewById(R.id.search).performClick();
			// An address with no matches is reported by a toast carrying the status text, and the
			// list keeps its empty placeholder row.
			waitFor(() -> "Error: ZERO_RESULTS".equals(ShadowToast.getTextOfLatestToast()));
			clickRow(find.getListView(), find.getString(R.string.pw59listisemptystring));
			// Clicking the placeholder opens nothing: no dialog has been shown in this test at
			// all, and the screen stays open.
			assertNull(ShadowDialog.getLatestDialog());
			assertFalse(find.isFinishing());

			// search waits for results, so this second search has completed before the dialog is
			// reopened.
			search(row, "Paris");
			find = TestSupport.open(FindLocationDialog.class, row).get();
			find.findViewById(R.id.historybutton).performClick();
			ListView history = latestAlert().getListView();
			// History keeps the failed search too and lists the newest first, so Paris comes
			// before Oz.
			assertEquals(2, history.getCount());
			assertEquals("Paris", history.getItemAtPosition(0));
			assertEquals("Oz", history.getItemAtPosition(1));
		} finally {
			server.stop();
		}
	}

	@Test
	public void coordinatesShownOnMapAndOffsetRefusedBelowPro() {
		PathAwayPro main = TestSupport.startApp();
		FindLocationDialog find = TestSupport.open(FindLocationDialog.class,
				TestSupport.openRow(main, R.string.pw42findlocationstring, Globals.ACTIVITY_FINDLOCATION)).get();
		((Spinner) find.findViewById(R.id.searchtypespinner)).setSelection(1);
		TestSupport.idle();
		assertEquals(View.VISIBLE, find.findViewById(R.id.sectionsearchcoords).getVisibility());
		((EditText) find.findViewById(R.id.northing)).setText("45.9763");
		((EditText) find.findViewById(R.id.easting)).setText("7.6586");

		find.findViewById(R.id.calclocationsectionbutton).performClick();
		// Below Pro, the offset calculator is refused with a toast and its section stays hidden.
		// Pressing its calculate button anyway leaves the northing as it was typed.
		assertEquals(find.getString(R.string.featureonlyinprostring), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, find.findViewById(R.id.subsectioncalclocation).getVisibility());
		((EditText) find.findViewById(R.id.calcdistance)).setText("100");
		((EditText) find.findViewById(R.id.calcheading)).setText("90");
		find.findViewById(R.id.calclocationbutton).performClick();
		assertEquals("45.9763", text(find, R.id.northing));

		// Show on map finishes the dialog with the typed coordinates, which become the engine's
		// centre once the result reaches the main screen.
		find.findViewById(R.id.showonmap).performClick();
		assertTrue(find.isFinishing());
		TestSupport.returnResult(find, main);
		assertCentre(45.9763, 7.6586);
	}
}
