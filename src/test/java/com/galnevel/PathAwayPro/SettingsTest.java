/*
 * Robolectric tests drive the settings screens as a user would, then check that the values they
 * store survive. Each test opens Settings from the main activity's drawer row and taps preference
 * rows, list entries, edit boxes, spinners and buttons. It then reopens the screens or restarts
 * the app and asserts what was stored. Helpers at the end find rows by key or visible text and
 * idle the main looper after each action, so dialogs, results and rebuilt screens settle before
 * the next step. Several tests change static `Globals` fields first; the instance fields capture
 * them so `restoreEdition` can put them back.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Settings screens from the drawer's Settings row: each change is kept after leaving, reopening and restarting. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * JUnit builds a new instance for each test, so these fields capture the `Globals` values
	 * before the test body changes any of them.
	 */
	private final int edition = Globals.edition;
	private final String regtype = Globals.regtype;
	private final boolean showAds = Globals.showAds;
	private final boolean importInBackground = Globals.useBackgroundThreadForImport;

	/**
	 * Runs after every test, including one that fails, so a changed edition, registration type,
	 * ads flag or import-thread flag does not carry into the next test.
	 */
	@After
	public void restoreEdition() {
		Globals.edition = edition;
		Globals.regtype = regtype;
		Globals.showAds = showAds;
		Globals.useBackgroundThreadForImport = importInBackground;
	}

	@Test
	public void distanceUnitsAndCoordinateFormatKeptAfterRestart() {
		PathAwayPro main = TestSupport.startApp();
		Settings settings = openSettings(main);
		// The root screen object is kept so it can be compared by identity once the units change
		// has come back.
		PreferenceScreen rootBefore = settings.getPreferenceScreen();

		SettingsGeneral general = openRow(settings, "generalPrefsScreen", SettingsGeneral.class);
		// Index 1 of the distance list is checked after the restart both as the stored value "1"
		// and as the miles label reported by `nativeLib`.
		pick(general, "prefsdistance", 1);
		pick(general, "prefscompasstype", 1);
		// The course display row must not be offered on this screen at all.
		assertNull("course display is offered only where it is saved", general.findPreference("gCourseDisplay"));
		tap(general, "usegpsonstartup");
		tap(general, "useBackgroundThreadForImport");
		general.onBackPressed();
		// Changing the distance units makes the back press return "UNITSCHANGED"; after the
		// restart the same exit with no change returns "OK".
		assertEquals("UNITSCHANGED", shadowOf(general).getResultIntent().getStringExtra("result"));
		// Delivering that result to Settings must give it a new `PreferenceScreen` object, which
		// the identity check below proves.
		TestSupport.returnResult(general, settings);
		assertNotSame("units change rebuilds the settings list", rootBefore, settings.getPreferenceScreen());

		SettingsCoords coords = openRow(settings, "coordsPrefsScreen", SettingsCoords.class);
		pick(coords, "prefscoords", 0);
		pick(coords, "prefsdatum", 2);
		tap(coords, "prefscoords_usemapdatum");
		// The coordinates screen is left through the toolbar button, so both exit paths (back key
		// and toolbar) are covered in this test.
		toolbarBack(coords);
		settings.onBackPressed();
		TestSupport.returnResult(settings, main);

		// a new process starts with the field's initial value
		Globals.useBackgroundThreadForImport = true;
		// Setting the flag to true just before the restart proves the value is reloaded at startup
		// rather than left in the static field.
		main = restart(main);
		assertFalse(Globals.useBackgroundThreadForImport);
		settings = openSettings(main);
		general = openRow(settings, "generalPrefsScreen", SettingsGeneral.class);
		assertEquals("1", list(general, "prefsdistance").getValue());
		assertEquals(main.getString(R.string.mistring), main.nativeLib.getDistUnitsLabel());
		assertEquals("1", list(general, "prefscompasstype").getValue());
		assertTrue(check(general, "usegpsonstartup").isChecked());
		// The import-thread box reads unchecked after the restart even though it was tapped
		// before, in line with the flag above.
		assertFalse(check(general, "useBackgroundThreadForImport").isChecked());
		general.onBackPressed();
		// No change this time, so the result is "OK" rather than "UNITSCHANGED".
		assertEquals("OK", shadowOf(general).getResultIntent().getStringExtra("result"));
		coords = openRow(settings, "coordsPrefsScreen", SettingsCoords.class);
		assertEquals("0", list(coords, "prefscoords").getValue());
		assertEquals("2", list(coords, "prefsdatum").getValue());
		assertTrue(check(coords, "prefscoords_usemapdatum").isChecked());
		// the format's datum (NAD27) stays after changing the format away and back
		pick(coords, "prefscoords", 1);
		pick(coords, "prefscoords", 0);
		assertEquals("2", list(coords, "prefsdatum").getValue());
		assertTrue(check(coords, "prefscoords_usemapdatum").isChecked());
	}

	@Test
	public void everyOtherSettingsScreenKeepsItsValue() {
		// All rows below are opened under the Pro edition; `restoreEdition` puts the edition back
		// after the test.
		Globals.edition = Globals.EDITION_PRO;
		PathAwayPro main = TestSupport.startApp();
		Settings settings = openSettings(main);

		// The row key is used exactly as the preference screen defines it.
		SettingsElevProfile profile = openRow(settings, "prfoleview", SettingsElevProfile.class);
		pick(profile, "type", 1);
		tap(profile, "showspeedprofile");
		profile.onBackPressed();
		SettingsTracking tracking = openRow(settings, "trackingview", SettingsTracking.class);
		pick(tracking, "prefstrackingintervaltypes", 1);
		// Interval type 1 is chosen first, then a distance interval typed as text; the same text
		// must come back on reopening.
		type(tracking, "trackingPrefDistIntervalTextField", "0.25");
		toolbarBack(tracking);
		SettingsTimeEstimates time = openRow(settings, "prefstimeform", SettingsTimeEstimates.class);
		type(time, "editTextCustomSpeedPref", "4.5");
		tap(time, "gDashDetailOptions");
		time.onBackPressed();
		SettingsRoute route = openRow(settings, "prefsrouteform", SettingsRoute.class);
		tap(route, "gOffTrackWarningState");
		type(route, "gOffTrackWarningThreshold", "0.3");
		toolbarBack(route);
		SettingsPoint point = openRow(settings, "prefspointform", SettingsPoint.class);
		type(point, "gAutoPtNamingPrefix", "CAMP");
		pick(point, "gAutoPtNamingFormatList", 1);
		point.onBackPressed();
		SettingsRadials radials = openRow(settings, "radialsPrefsScreen", SettingsRadials.class);
		pick(radials, "prefsradialtypes", 2);
		// The comma-separated list "1,3" must be stored and shown exactly as typed.
		type(radials, "radialPrefDistTextField", "1,3");
		toolbarBack(radials);
		// Leaving through the toolbar after real changes still returns "OK" here.
		assertEquals("OK", shadowOf(radials).getResultIntent().getStringExtra("result"));

		// Second pass: each screen is reopened from the same Settings instance, without a restart,
		// and must show what was entered in the first pass.
		profile = openRow(settings, "prfoleview", SettingsElevProfile.class);
		assertEquals("1", list(profile, "type").getValue());
		assertTrue(check(profile, "showspeedprofile").isChecked());
		tracking = openRow(settings, "trackingview", SettingsTracking.class);
		assertEquals("1", list(tracking, "prefstrackingintervaltypes").getValue());
		assertEquals("0.25", edit(tracking, "trackingPrefDistIntervalTextField").getText());
		time = openRow(settings, "prefstimeform", SettingsTimeEstimates.class);
		assertEquals("4.5", edit(time, "editTextCustomSpeedPref").getText());
		assertTrue(check(time, "gDashDetailOptions").isChecked());
		route = openRow(settings, "prefsrouteform", SettingsRoute.class);
		assertTrue(check(route, "gOffTrackWarningState").isChecked());
		assertEquals("0.3", edit(route, "gOffTrackWarningThreshold").getText());
		point = openRow(settings, "prefspointform", SettingsPoint.class);
		assertEquals("CAMP", edit(point, "gAutoPtNamingPrefix").getText());
		assertEquals("1", list(point, "gAutoPtNamingFormatList").getValue());
		radials = openRow(settings, "radialsPrefsScreen", SettingsRadials.class);
		assertEquals("2", list(radials, "prefsradialtypes").getValue());
		assertEquals("1,3", edit(radials, "radialPrefDistTextField").getText());
	}

	@Test
	public void mapDisplayRadioGroupAndNestedCheckboxesKept() {
		PathAwayPro main = TestSupport.startApp();
		Settings settings = openSettings(main);
		SettingsMapDisplay map = openRow(settings, "mapDisplayPrefsScreen", SettingsMapDisplay.class);
		// 6 has the radio pair 7/8 and the child 9 beneath it; 2 has the child 3
		tap(map, "mapDisplay_8");
		assertFalse(check(map, "mapDisplay_7").isChecked());
		// Unchecking parent 2 disables its child 3.
		tap(map, "mapDisplay_2");
		assertFalse(check(map, "mapDisplay_3").isEnabled());
		// Unchecking parent 6 disables its children 9 and, as the reopen shows, 8.
		tap(map, "mapDisplay_6");
		assertFalse(check(map, "mapDisplay_9").isEnabled());
		map.onBackPressed();

		// On reopening, both the checked states and the enabled states must be rebuilt from
		// storage, including children of unchecked parents.
		map = openRow(settings, "mapDisplayPrefsScreen", SettingsMapDisplay.class);
		assertTrue(check(map, "mapDisplay_8").isChecked());
		assertFalse(check(map, "mapDisplay_7").isChecked());
		assertFalse(check(map, "mapDisplay_2").isChecked());
		assertFalse(check(map, "mapDisplay_3").isEnabled());
		assertFalse(check(map, "mapDisplay_8").isEnabled());
		// Items 4 and 5 were never touched and must still read checked and enabled.
		assertTrue(check(map, "mapDisplay_4").isChecked());
		assertTrue(check(map, "mapDisplay_5").isEnabled());
		// re-enabling the parent enables its children with the radio choice kept
		tap(map, "mapDisplay_6");
		assertTrue(check(map, "mapDisplay_8").isEnabled());
		assertTrue(check(map, "mapDisplay_8").isChecked());
	}

	@Test
	public void alarmListAndAlarmSoundsKeptAfterRestart() throws Exception {
		Globals.edition = Globals.EDITION_PRO;
		// An empty `bell.wav` is created in external storage so the file dialog has a row to pick;
		// its content is never read, because the media player is a shadow.
		File sound = new File(Environment.getExternalStorageDirectory(), "bell.wav");
		sound.getParentFile().mkdirs();
		sound.createNewFile();
		PathAwayPro main = TestSupport.startApp();
		Settings settings = openSettings(main);
		SettingsAlarms alarms = openRow(settings, "alarmsPrefsScreen", SettingsAlarms.class);
		// The tap unchecks alarm 2, which therefore started checked.
		tap(alarms, "alarmsDisplay_2");
		assertFalse(check(alarms, "alarmsDisplay_2").isChecked());

		EditAlarmsDialog edit = openRow(alarms, "editAlarmsPrefsScreenPrimary", EditAlarmsDialog.class);
		// alarm 0: a built-in sound, played when picked
		select(edit, R.id.alarmtypespinner, 3);
		assertEquals(AudioManager.STREAM_MUSIC, edit.getVolumeControlStream());
		// alarm 1: a sound file chosen in the file dialog, and turned off
		select(edit, R.id.alarmidspinner, 1);
		select(edit, R.id.alarmtypespinner, Util.getSoundTitleList().length - 1);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.sectioncustomalarmedit).getVisibility());
		// The select-file button starts `FileDialog`; picking the row and pressing Select hands
		// the path back to the editor.
		edit.findViewById(R.id.selectfilebutton).performClick();
		FileDialog files = TestSupport.openNext(edit, FileDialog.class).get();
		clickRow(files, "bell.wav");
		files.findViewById(R.id.fdButtonSelect).performClick();
		TestSupport.returnResult(files, edit);
		// The returned absolute path must appear in the custom file box.
		assertEquals(sound.getPath(), ((EditText) edit.findViewById(R.id.customalarmfile)).getText().toString());
		// the file plays, and its player is released when it ends
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Records the shadow of each `MediaPlayer` created from here on, so the test can inspect
		// the player the play button makes.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Registers the file as a 100 ms clip with no preparation delay. Idling 200 ms, past the
		// clip's end, lets completion fire, and the player must then be in END, that is, released.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getPath()), new ShadowMediaPlayer.MediaInfo(100, 0));
		edit.findViewById(R.id.playsound).performClick();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		((CheckBox) edit.findViewById(R.id.alarmcheckbox)).performClick();
		edit.findViewById(R.id.ok).performClick();
		assertTrue(edit.isFinishing());
		TestSupport.returnResult(edit, alarms);
		// The alarms screen must rebuild its rows from the editor's result: 1 now off, 2 still
		// off, 0 still on.
		assertFalse("alarm 1 turned off in the editor", check(alarms, "alarmsDisplay_1").isChecked());
		assertFalse(check(alarms, "alarmsDisplay_2").isChecked());
		assertTrue(check(alarms, "alarmsDisplay_0").isChecked());
		// Turning off the master row disables the individual alarm rows without changing their
		// checked state.
		tap(alarms, "AllAlarms");
		assertFalse(check(alarms, "alarmsDisplay_0").isEnabled());
		toolbarBack(alarms);
		settings.onBackPressed();

		// After the restart, the master switch, the disabled rows and each alarm's checked state
		// must come back as they were left.
		main = restart(main);
		settings = openSettings(main);
		alarms = openRow(settings, "alarmsPrefsScreen", SettingsAlarms.class);
		assertFalse(check(alarms, "AllAlarms").isChecked());
		assertFalse(check(alarms, "alarmsDisplay_3").isEnabled());
		assertFalse(check(alarms, "alarmsDisplay_1").isChecked());
		assertFalse(check(alarms, "alarmsDisplay_2").isChecked());
		assertTrue(check(alarms, "alarmsDisplay_3").isChecked());
		edit = openRow(alarms, "editAlarmsPrefsScreenPrimary", EditAlarmsDialog.class);
		// The editor opens on alarm 0 and must show its built-in sound at position 3.
		assertEquals(3, ((Spinner) edit.findViewById(R.id.alarmtypespinner)).getSelectedItemPosition());
		select(edit, R.id.alarmidspinner, 1);
		// Switching to alarm 1 must show the custom-file entry, the chosen path and the unchecked
		// box.
		assertEquals(Util.getSoundTitleList().length - 1, ((Spinner) edit.findViewById(R.id.alarmtypespinner)).getSelectedItemPosition());
		assertEquals(sound.getPath(), ((EditText) edit.findViewById(R.id.customalarmfile)).getText().toString());
		assertFalse(((CheckBox) edit.findViewById(R.id.alarmcheckbox)).isChecked());
		// from alarm 1's custom file back to alarm 0's built-in sound and OK: alarm 0 keeps its own file name
		select(edit, R.id.alarmidspinner, 0);
		edit.findViewById(R.id.ok).performClick();
		// After moving from alarm 1 back to alarm 0 and pressing OK, alarm 0's stored file name
		// must stay empty and not take alarm 1's path.
		assertEquals("", main.nativeLib.getPrefsAlarmFileName(0));
	}

	@Test
	public void lineStyleColourPositionMarkerAndDashboardStyleKeptAfterRestart() {
		PathAwayPro main = TestSupport.startApp();
		Settings settings = openSettings(main);

		// track line: half way down the colour picker's hue bar is hue 180; the line keeps its alpha
		LineStyleDialog styles = openRow(settings, "linestyle", LineStyleDialog.class);
		// Opens the style row whose key is "3" in the line style list.
		LineStyleItemDialog item = openRow(styles, "3", LineStyleItemDialog.class);
		// Expected colour: the hue of the current colour is set to 180 with its saturation and
		// value kept, the RGB part is taken from that, and the old alpha is kept. For example,
		// opaque blue 0xFF0000FF is HSV (240, 1, 1); hue 180 gives 0x00FFFF, so `picked` is
		// 0xFF00FFFF.
		int before = item.getIntent().getIntExtra("dataColor", 0);
		float[] hsv = new float[3];
		Color.colorToHSV(before, hsv);
		hsv[0] = 180;
		int picked = (Color.HSVToColor(hsv) & 0xFFFFFF) | (before & 0xFF000000);
		// The check is only meaningful if the starting colour does not already have hue 180.
		assertTrue(picked != before);
		item.findViewById(R.id.editcolor).performClick();
		TestSupport.idle();
		// The colour picker is the latest AlertDialog shown after the edit-colour click.
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
		// A tap halfway down the hue bar selects hue 180, per the comment above.
		touch(hue, hue.getHeight() / 2f);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// After the picker's OK, the red, green and blue sliders must hold the channels of
		// `picked`.
		assertEquals(Color.red(picked), ((SeekBar) item.findViewById(R.id.red)).getProgress());
		assertEquals(Color.green(picked), ((SeekBar) item.findViewById(R.id.green)).getProgress());
		assertEquals(Color.blue(picked), ((SeekBar) item.findViewById(R.id.blue)).getProgress());
		((CheckBox) item.findViewById(R.id.showpoints)).performClick();
		item.findViewById(R.id.ok).performClick();
		TestSupport.returnResult(item, styles);
		toolbarBack(styles);

		// position marker: size and red channel by their sliders
		PositionMarkerDialog marker = openRow(settings, "positionmarker", PositionMarkerDialog.class);
		((SeekBar) marker.findViewById(R.id.size_slider)).setProgress(14);
		((SeekBar) marker.findViewById(R.id.red)).setProgress(0x40);
		marker.findViewById(R.id.ok).performClick();
		TestSupport.returnResult(marker, settings);

		// dashboard style: fill colour and placement in portrait and landscape
		LineStyleItemDialog dash = openRow(settings, "dashboardPref", LineStyleItemDialog.class);
		// Expected fill: the stored fill colour with its lowest byte, the blue channel of an ARGB
		// int, replaced by 0x80. For example, 0xFF112233 becomes 0xFF112280.
		int fill = (dash.getIntent().getIntExtra("dataFillColor", 0) & ~0xFF) | 0x80;
		// The fill button makes the colour sliders act on the fill colour, so setting blue to 0x80
		// is expected to give `fill`.
		dash.findViewById(R.id.fillbutton).performClick();
		((SeekBar) dash.findViewById(R.id.blue)).setProgress(0x80);
		// Placement choices 1 for portrait and 2 for landscape are checked after the restart.
		select(dash, R.id.portraitopt, 1);
		select(dash, R.id.landscapeopt, 2);
		dash.findViewById(R.id.ok).performClick();
		TestSupport.returnResult(dash, settings);
		settings.onBackPressed();

		main = restart(main);
		settings = openSettings(main);
		styles = openRow(settings, "linestyle", LineStyleDialog.class);
		item = openRow(styles, "3", LineStyleItemDialog.class);
		// After the restart the item's starting colour, passed in its intent, must equal the
		// colour picked from the hue bar.
		assertEquals(picked, item.getIntent().getIntExtra("dataColor", 0));
		assertTrue(((CheckBox) item.findViewById(R.id.showpoints)).isChecked());
		styles.onBackPressed();
		marker = openRow(settings, "positionmarker", PositionMarkerDialog.class);
		assertEquals(14, ((SeekBar) marker.findViewById(R.id.size_slider)).getProgress());
		assertEquals(0x40, ((SeekBar) marker.findViewById(R.id.red)).getProgress());
		dash = openRow(settings, "dashboardPref", LineStyleItemDialog.class);
		assertEquals(fill, dash.getIntent().getIntExtra("dataFillColor", 0));
		assertEquals(1, ((Spinner) dash.findViewById(R.id.portraitopt)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) dash.findViewById(R.id.landscapeopt)).getSelectedItemPosition());
	}

	@Test
	public void dashboardItemKeptAfterRestart() {
		PathAwayPro main = TestSupport.startApp();
		// Opens the dashboard-item row from the main activity's drawer; the returned intent is the
		// one the item screen is started with.
		Intent intent = TestSupport.openRow(main, R.string.pw58dashiteminfostring, Globals.ACTIVITY_DASHITEM);
		DashItemDialog item = TestSupport.open(DashItemDialog.class, intent).get();
		tap(item, "showonmap");
		pick(item, "dashitemlist", 3);
		tap(item, "setfont");
		DashFontDialog fonts = TestSupport.openNext(item, DashFontDialog.class).get();
		// The font dialog has two radio groups, one for the data text and one for the units text;
		// one button is chosen in each.
		fonts.findViewById(R.id.dashfontxlarge).performClick();
		fonts.findViewById(R.id.dashfontusmall).performClick();
		fonts.findViewById(R.id.ok).performClick();
		TestSupport.returnResult(fonts, item);
		toolbarBack(item);
		// A changed item must leave through the toolbar with RESULT_OK, which the main activity
		// then receives.
		assertEquals(Activity.RESULT_OK, shadowOf(item).getResultCode());
		TestSupport.returnResult(item, main);

		main = restart(main);
		intent = TestSupport.openRow(main, R.string.pw58dashiteminfostring, Globals.ACTIVITY_DASHITEM);
		item = TestSupport.open(DashItemDialog.class, intent).get();
		// The tap before the restart turned "show on map" off, and it must stay off.
		assertFalse(check(item, "showonmap").isChecked());
		// Entry 3 of the item list must now be the list row's summary, using the names the intent
		// carries.
		assertEquals(intent.getStringArrayExtra("dashStringArray")[3], list(item, "dashitemlist").getSummary());
		tap(item, "setfont");
		fonts = TestSupport.openNext(item, DashFontDialog.class).get();
		// Both font choices must be restored as the checked radio buttons.
		assertEquals(R.id.dashfontxlarge, ((android.widget.RadioGroup) fonts.findViewById(R.id.data)).getCheckedRadioButtonId());
		assertEquals(R.id.dashfontusmall, ((android.widget.RadioGroup) fonts.findViewById(R.id.units)).getCheckedRadioButtonId());
	}

	@Test
	public void foldersListedAddedDisabledAndRemoved() {
		Globals.edition = Globals.EDITION_PRO;
		File base = Environment.getExternalStorageDirectory();
		// Creates two folders in external storage for the picker to list.
		new File(base, "Charts").mkdirs();
		new File(base, "Trips").mkdirs();
		PathAwayPro main = TestSupport.startApp();
		Settings settings = openSettings(main);
		ActivityController<ViewFolders> controller = openFolders(settings);
		ViewFolders folders = controller.get();
		// Baseline row count; the list may already hold folders, such as the maps folder at row 0.
		int count = folders.getListAdapter().getCount();

		folders.findViewById(R.id.newDatabase).performClick();
		FileDialog picker = TestSupport.openNext(folders, FileDialog.class).get();
		((CheckBox) rowView(picker, "Charts").findViewById(R.id.checkbox)).performClick();
		((CheckBox) rowView(picker, "Trips").findViewById(R.id.checkbox)).performClick();
		picker.findViewById(R.id.fdButtonCreate).performClick();
		TestSupport.returnResult(picker, folders);
		assertEquals(count + 2, folders.getListAdapter().getCount());
		// Folder rows in `ViewFolders` show the full path, so they are found by path rather than
		// by name.
		String charts = base.getPath() + "/Charts", trips = base.getPath() + "/Trips";

		((CheckBox) rowView(folders, charts).findViewById(R.id.bulkCheck)).performClick();
		View tripsRow = rowView(folders, trips);
		ListView list = folders.getListView();
		// A click on the Trips row opens its context menu, from which Remove is chosen.
		list.performItemClick(tripsRow, list.getPositionForView(tripsRow), 0);
		TestSupport.idle();
		chooseMenuItem(folders.getString(R.string.pw50removestring));
		assertEquals(count + 1, folders.getListAdapter().getCount());
		folders.onBackPressed();
		// Drives the old screen through pause, stop and destroy so the reopened list is rebuilt
		// from storage.
		controller.pause().stop().destroy();

		folders = openFolders(settings).get();
		assertEquals(count + 1, folders.getListAdapter().getCount());
		// After reopening, Charts is still listed but disabled, and Trips is gone.
		assertFalse(((CheckBox) rowView(folders, charts).findViewById(R.id.bulkCheck)).isChecked());
		assertEquals(null, findRow(folders.getListView(), trips));
	}

	@Test
	public void folderAddedWhenTheScreenIsRecreatedWhileThePickerIsOpen() {
		Globals.edition = Globals.EDITION_PRO;
		new File(Environment.getExternalStorageDirectory(), "Charts").mkdirs();
		PathAwayPro main = TestSupport.startApp();
		ActivityController<ViewFolders> controller = openFolders(openSettings(main));
		int count = controller.get().getListAdapter().getCount();
		controller.get().findViewById(R.id.newDatabase).performClick();
		FileDialog picker = TestSupport.openNext(controller.get(), FileDialog.class).get();
		// Recreating the folders screen while the picker is open replaces the activity instance;
		// `controller.get()` then returns the new one.
		controller.recreate();
		((CheckBox) rowView(picker, "Charts").findViewById(R.id.checkbox)).performClick();
		picker.findViewById(R.id.fdButtonCreate).performClick();
		// The picker's result goes to the recreated screen, which must still add the folder.
		TestSupport.returnResult(picker, controller.get());
		assertEquals(count + 1, controller.get().getListAdapter().getCount());
	}

	@Test
	public void accountRowsOpenTheirScreensOrHandMainTheirStatus() {
		PathAwayPro main = TestSupport.startApp();
		Settings settings = openSettings(main);
		tap(settings, "purchaseScreen");
		// The purchase row starts an activity whose data is the purchase URL.
		assertEquals(Globals.getPurchaseURL(settings), shadowOf(settings).getNextStartedActivity().getDataString());
		tap(settings, "upgradeScreen");
		assertEquals(Globals.getUpgradeURL(settings, null, Globals.EDITION_PRO), shadowOf(settings).getNextStartedActivity().getDataString());
		tap(settings, "aboutPrefsScreen");
		Intent about = shadowOf(settings).getNextStartedActivity();
		AboutDialog aboutDialog = TestSupport.open(AboutDialog.class, about).get();
		assertEquals(Util.getUID(aboutDialog), ((TextView) aboutDialog.findViewById(R.id.uid)).getText().toString());
		tap(settings, "registerScreen");
		// The register row shows a dialog; its registration key button starts `RegisterDialog` for
		// a result.
		ShadowAlertDialog.getLatestDialog().findViewById(R.id.pwregkey).performClick();
		assertEquals(RegisterDialog.class.getName(), shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// the register dialog's account choice closes Settings; the main activity opens the login
		tap(settings, "registerScreen");
		ShadowAlertDialog.getLatestDialog().findViewById(R.id.pwaccount).performClick();
		assertTrue(settings.isFinishing());
		TestSupport.returnResult(settings, main);
		// The main activity must start the login screen with the login request code.
		assertEquals(Globals.ACTIVITY_LOGIN, shadowOf(main).getNextStartedActivityForResult().requestCode);

		settings = openSettings(main);
		// The rate row finishes Settings; the main activity then opens a URL that starts with the
		// rating URL for this product.
		tap(settings, "rateScreen");
		TestSupport.returnResult(settings, main);
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith(
				Globals.getRatingURL(main, "PathAwayExp", Globals.getPathAwayProductID())));

		// a market build with ads: purchase and upgrade are handed to the main activity
		Globals.regtype = "market";
		Globals.showAds = true;
		settings = openSettings(main);
		// In a market build with ads the register row is not on the screen.
		assertEquals(null, settings.getPreferenceScreen().findPreference("registerScreen"));
		tap(settings, "purchaseScreen");
		TestSupport.returnResult(settings, main);
		assertEquals(Globals.getPurchaseURL(main), shadowOf(main).getNextStartedActivity().getDataString());
		settings = openSettings(main);
		tap(settings, "upgradeScreen");
		// Upgrade finishes Settings with "UPGRADE_TO_PRO"; the main activity then opens the Pro
		// upgrade URL.
		assertEquals("UPGRADE_TO_PRO", shadowOf(settings).getResultIntent().getStringExtra("returnStatus"));
		TestSupport.returnResult(settings, main);
		assertEquals(Globals.getUpgradeURL(main, null, Globals.EDITION_PRO), shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void cancelAndUnchangedExitsKeepStoredValues() {
		Globals.edition = Globals.EDITION_PRO;
		PathAwayPro main = TestSupport.startApp();
		Settings settings = openSettings(main);

		// line style: a picker cancel and an item cancel change nothing
		LineStyleDialog styles = openRow(settings, "linestyle", LineStyleDialog.class);
		LineStyleItemDialog item = openRow(styles, "0", LineStyleItemDialog.class);
		// The starting colour and size come from the intent the item is opened with; both must be
		// the same after the cancelled edit.
		int color = item.getIntent().getIntExtra("dataColor", 0), size = item.getIntent().getIntExtra("dataSize", 0);
		((SeekBar) item.findViewById(R.id.size_slider)).setProgress(size + 2);
		item.findViewById(R.id.editcolor).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		item.findViewById(R.id.cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(item).getResultCode());
		TestSupport.returnResult(item, styles);
		// Reopening the same row checks that nothing was written.
		item = openRow(styles, "0", LineStyleItemDialog.class);
		assertEquals(color, item.getIntent().getIntExtra("dataColor", 0));
		assertEquals(size, item.getIntent().getIntExtra("dataSize", 0));

		// alarm editor: Cancel leaves the shown alarm's sound
		SettingsAlarms alarms = openRow(settings, "alarmsPrefsScreen", SettingsAlarms.class);
		EditAlarmsDialog edit = openRow(alarms, "editAlarmsPrefsScreenPrimary", EditAlarmsDialog.class);
		// Alarm 0's sound is read from `nativeLib` before the editor changes the spinner to
		// position 5.
		String sound = main.nativeLib.getPrefsAlarmIDStr(0);
		select(edit, R.id.alarmtypespinner, 5);
		edit.findViewById(R.id.cancel).performClick();
		// Cancel returns "CANCELLED" and must leave alarm 0's stored sound as it was.
		assertEquals("CANCELLED", shadowOf(edit).getResultIntent().getStringExtra("returnStatus"));
		assertEquals(sound, main.nativeLib.getPrefsAlarmIDStr(0));

		// dashboard item: a cancelled font choice and no change return CANCELED and write nothing
		Intent intent = TestSupport.openRow(main, R.string.pw58dashiteminfostring, Globals.ACTIVITY_DASHITEM);
		// Precondition on the stored font index before the cancelled choice below.
		assertTrue(intent.getIntExtra("dataFontIndex", -1) != 6);
		DashItemDialog dash = TestSupport.open(DashItemDialog.class, intent).get();
		tap(dash, "setfont");
		DashFontDialog fonts = TestSupport.openNext(dash, DashFontDialog.class).get();
		fonts.findViewById(R.id.dashfontxxsmall).performClick();
		fonts.findViewById(R.id.cancel).performClick();
		TestSupport.returnResult(fonts, dash);
		dash.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dash).getResultCode());
		// The stored dashboard setting must still equal the font index the item screen was opened
		// with.
		assertEquals(intent.getIntExtra("dataFontIndex", -1), main.nativeLib.dashItemGetSetting(0, 2));
	}

	@Test
	public void invalidNumbersAndTheSystemFolderAreRefused() {
		Globals.edition = Globals.EDITION_PRO;
		PathAwayPro main = TestSupport.startApp();
		Settings settings = openSettings(main);

		// Both speeds are read before the screens are edited so each bad entry can be checked
		// against them.
		float compassSpeed = main.nativeLib.getPrefsUseCompassSpeedBelow(), etaSpeed = main.nativeLib.getETACustomSpeed();
		SettingsGeneral general = openRow(settings, "generalPrefsScreen", SettingsGeneral.class);
		// Text that is not a number shows the invalid-number toast and leaves the stored compass
		// speed unchanged.
		type(general, "editTextCompassSpeed", "fast");
		assertEquals(main.getString(R.string.invalidnumberstring), ShadowToast.getTextOfLatestToast());
		general.onBackPressed();
		assertEquals(compassSpeed, main.nativeLib.getPrefsUseCompassSpeedBelow(), 0);
		SettingsTimeEstimates time = openRow(settings, "prefstimeform", SettingsTimeEstimates.class);
		// An empty entry must also leave the stored custom speed unchanged.
		type(time, "editTextCustomSpeedPref", "");
		time.onBackPressed();
		assertEquals(etaSpeed, main.nativeLib.getETACustomSpeed(), 0);
		SettingsTracking tracking = openRow(settings, "trackingview", SettingsTracking.class);
		// With interval type 1, a non-numeric distance leaves the tracking distance interval at
		// the value the test expects, 0.1.
		pick(tracking, "prefstrackingintervaltypes", 1);
		type(tracking, "trackingPrefDistIntervalTextField", "x");
		tracking.onBackPressed();
		assertEquals(0.1f, main.nativeLib.getTrackingDistInterval(), 0);

		// the maps folder (row 0) can be neither disabled nor removed
		ViewFolders folders = openFolders(settings).get();
		int count = folders.getListAdapter().getCount();
		// The first child view of the list is row 0, the maps folder.
		View first = folders.getListView().getChildAt(0);
		((CheckBox) first.findViewById(R.id.bulkCheck)).performClick();
		assertEquals(main.getString(R.string.pw59systemfoldercantbedisabledstring), ShadowToast.getTextOfLatestToast());
		assertEquals("1", main.nativeLib.getFolderInfoString(0, "state"));
		assertTrue(((CheckBox) first.findViewById(R.id.bulkCheck)).isChecked());
		// Remove on the same row is refused with its own toast, and the row count does not change.
		folders.getListView().performItemClick(first, 0, 0);
		TestSupport.idle();
		chooseMenuItem(folders.getString(R.string.pw50removestring));
		assertEquals(main.getString(R.string.pw59systemfoldercantberemovedstring), ShadowToast.getTextOfLatestToast());
		assertEquals(count, folders.getListAdapter().getCount());
	}

	// ---- driving the screens as a user does

	static Settings openSettings(PathAwayPro main) {
		// Opens Settings as the drawer row starts it, using the main activity's request code for
		// settings.
		return TestSupport.open(Settings.class, TestSupport.openRow(main, R.string.prefsform, Globals.ACTIVITY_SETTINGS)).get();
	}

	/**
	 * Checks that the folders row starts `ViewFolders`, then returns its controller so callers can
	 * recreate or destroy it.
	 */
	static ActivityController<ViewFolders> openFolders(Settings settings) {
		tap(settings, "folderPrefsScreen");
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(ViewFolders.class.getName(), started.getComponent().getClassName());
		return TestSupport.open(ViewFolders.class, started);
	}

	/** Finishes and destroys the main activity and starts the app again. */
	static PathAwayPro restart(PathAwayPro main) {
		// The existing main activity is finished and taken through pause, stop and destroy by the
		// `Instrumentation`, so whatever those callbacks store is done before the new instance
		// starts.
		main.finish();
		android.app.Instrumentation in = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		in.callActivityOnPause(main);
		in.callActivityOnStop(main);
		in.callActivityOnDestroy(main);
		return TestSupport.startApp();
	}

	/** Taps the row with the given key and opens the screen it starts for a result. */
	static <T extends Activity> T openRow(PreferenceActivity from, String key, Class<T> cls) {
		// The started screen is taken from the activity that `from` started next after the tap.
		tap(from, key);
		return TestSupport.openNext(from, cls).get();
	}

	/** Taps a preference row as a list click does. */
	static Preference tap(PreferenceActivity a, String key) {
		// Idling first lets a screen that rebuilt its rows, for example after a returned result,
		// settle before rows are read.
		TestSupport.idle();
		PreferenceScreen screen = a.getPreferenceScreen();
		// The root adapter lists only this screen's rows, category headers included, so the
		// instanceof check skips headers. Rows inside nested screens are not searched.
		ListAdapter rows = screen.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
				// The row's index in the root adapter is what `onItemClick` uses to find and click
				// the preference; no real views are needed.
				screen.onItemClick(null, null, i, 0);
				TestSupport.idle();
				return (Preference) rows.getItem(i);
			}
		// Fails the test if no row on the current screen has this key.
		throw new AssertionError("no row " + key);
	}

	/** Taps a list row and picks an entry in its dialog. */
	static void pick(PreferenceActivity a, String key, int index) {
		tap(a, key);
		// The list dialog the row opens is the latest AlertDialog, and `index` is the entry
		// position in it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		TestSupport.idle();
	}

	/** Taps an edit row, types the text and presses OK. */
	static void type(PreferenceActivity a, String key, String text) {
		// The row opens its edit dialog on tap; the cast fails if the key names a different
		// preference type.
		EditTextPreference p = (EditTextPreference) tap(a, key);
		p.getEditText().setText(text);
		((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	/**
	 * Looks up by key on the whole hierarchy, so it returns null when the key is absent.
	 */
	static CheckBoxPreference check(PreferenceActivity a, String key) {
		return (CheckBoxPreference) a.findPreference(key);
	}

	static ListPreference list(PreferenceActivity a, String key) {
		return (ListPreference) a.findPreference(key);
	}

	static EditTextPreference edit(PreferenceActivity a, String key) {
		return (EditTextPreference) a.findPreference(key);
	}

	/** The navigation button of the toolbar PWPreferenceActivity adds. */
	static void toolbarBack(Activity a) {
		// Takes the first `Toolbar` in a depth-first walk of the window, and then the first
		// `ImageButton` inside it as the navigation button.
		Toolbar bar = find(a.getWindow().getDecorView(), Toolbar.class);
		assertNotNull("no toolbar", bar);
		find(bar, ImageButton.class).performClick();
	}

	/**
	 * Depth-first, parents before children; the given view itself is returned when it already
	 * matches.
	 */
	static <V extends View> V find(View v, Class<V> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}

	static void select(Activity a, int spinnerID, int position) {
		((Spinner) a.findViewById(spinnerID)).setSelection(position);
		TestSupport.idle();
	}

	static void touch(View v, float y) {
		// Sends a down and then an up event at the view's horizontal centre and the given height,
		// recycling each event after dispatch.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent e = MotionEvent.obtain(0, 0, action, v.getWidth() / 2f, y, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		TestSupport.idle();
	}

	/** The list row whose item names text (FileDialog rows by name, ViewFolders rows by path). */
	static View rowView(android.app.ListActivity a, String text) {
		// Only rows laid out as list children are searched, so a row scrolled out of view is not
		// found.
		TestSupport.idle();
		View row = findRow(a.getListView(), text);
		assertNotNull("no row " + text, row);
		return row;
	}

	/**
	 * Returns the first child view containing the text, or null when no child does.
	 */
	static View findRow(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (TestSupport.findText(list.getChildAt(i), text) != null)
				return list.getChildAt(i);
		return null;
	}

	static void clickRow(android.app.ListActivity a, String text) {
		View row = rowView(a, text);
		ListView list = a.getListView();
		// Position and item id come from the list itself, as a real click would supply them.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		TestSupport.idle();
	}

	/** Picks an entry of the context menu on show. */
	static void chooseMenuItem(String title) {
		// The context menu is the latest AlertDialog shown; its entries are matched against the
		// title by `toString()`.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (title.equals(items.getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				TestSupport.idle();
				return;
			}
		throw new AssertionError("no menu item " + title);
	}
}
