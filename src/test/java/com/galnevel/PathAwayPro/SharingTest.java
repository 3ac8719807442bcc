package com.galnevel.PathAwayPro;

import static com.galnevel.PathAwayPro.TestSupport.waitFor;
import static com.galnevel.PathAwayPro.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import com.galnevel.PathAwayPro.stubs.StandInServer;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Location sharing: send and auto settings, shares with the tracker stand-in, received locations. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
	StandInServer server;
	/**
	 * Application context used for every RemoteDB read and string lookup in the helpers.
	 */
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Clears the global login fields so each test begins signed out; logIn later fills them
		// through the login screen.
		Globals.mLoginState = -1;
		Globals.mLoginUserID = "";
		Globals.mLoginUserName = "";
		server = TestSupport.startTracker();
		// Granting contacts up front lets the share editor open straight to its form; the contacts
		// test denies it again to exercise the permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
				Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@After
	public void tearDown() {
		// Runs once per test, matching the start in setUp.
		server.stop();
	}

	// ---- job 1: send settings and the auto settings screens, kept across reopening

	@Test
	public void sendSettingsKeptAcrossReopening() throws Exception {
		// Each later step reopens the send editor from this same RemoteSettings instance, so
		// reopening is checked against stored data rather than the editor's own fields.
		RemoteSettings rs = openSharing(TestSupport.startApp());
		clickTitle(rs, R.string.sendsettingsstring);
		EditRemoteInfo ed = TestSupport.openNext(rs, EditRemoteInfo.class).get();
		((EditText) ed.findViewById(R.id.othersendremoteid)).setText("Ann walking");
		save(ed, rs);

		// After the first save exactly one row is read back with argument 0, carrying the typed ID
		// text as its accountName.
		RemoteDBInfoType[] own = new RemoteDB(app).getRemoteDBInfo(app, 0);
		assertEquals(1, own.length);
		assertEquals("Ann walking", own[0].accountName);
		clickTitle(rs, R.string.sendsettingsstring);
		ed = TestSupport.openNext(rs, EditRemoteInfo.class).get();
		assertEquals("Ann walking", text(ed, R.id.othersendremoteid));

		// an inactive send account stays inactive when its settings are saved
		new RemoteDB(app).updateRemoteState(app, own[0].id, 0);
		clickTitle(rs, R.string.sendsettingsstring);
		save(TestSupport.openNext(rs, EditRemoteInfo.class).get(), rs);
		assertEquals(0, new RemoteDB(app).getRemoteDBInfo(app, 0)[0].state);

		// notes stored with the send account are kept when its settings are saved
		own = new RemoteDB(app).getRemoteDBInfo(app, 0);
		// The description is only set through RemoteDB, never through the editor, so a save that
		// rebuilt the row from its form fields alone would lose it.
		own[0].desc = "Blue jacket";
		new RemoteDB(app).updateRemote(app, own[0].id, own[0]);
		clickTitle(rs, R.string.sendsettingsstring);
		save(TestSupport.openNext(rs, EditRemoteInfo.class).get(), rs);
		assertEquals("Blue jacket", new RemoteDB(app).getRemoteDBInfo(app, 0)[0].desc);

		// a new send entry of another service, left at the Email ID type, needs no ID text
		ed = TestSupport.open(EditRemoteInfo.class, new Intent(app, EditRemoteInfo.class).putExtra("isNew", true)
				.putExtra("remoteType", "send").putExtra("service", "").putExtra("remoteIDType", "Email")).get();
		assertEquals(View.GONE, ed.findViewById(R.id.othersendremoteid).getVisibility());
		ed.findViewById(R.id.save).performClick();
		waitFor(ed::isFinishing);
		assertEquals("Email", shadowOf(ed).getResultIntent().getStringExtra("remoteIDType"));
	}

	@Test
	public void autoSettingsKeptAcrossReopening() throws Exception {
		// Every value is set on one set of sub-screen instances and checked on new ones, so the
		// asserts prove the values were stored, not just held in views.
		RemoteSettings rs = openSharing(TestSupport.startApp());
		RemoteSettingsAutoSend send = openSub(rs, R.string.pw59autosendsettingsstring, RemoteSettingsAutoSend.class);
		// A click toggles the check box, so this relies on sending being off before the test.
		click(send, send.findPreference("sendlocation"));
		enter(send, "sendFrequencyTime", "12");
		// Index 1 of the list dialog is expected back as the stored value "1".
		choose(send, "frequencyTypesList", 1);
		enter(send, "sendFrequencyDist", "2.5");
		enter(send, "sendRetry", "3");
		send.onBackPressed();
		RemoteSettingsAutoRetrieve retrieve = openSub(rs, R.string.pw59autoretrievesettingsstring, RemoteSettingsAutoRetrieve.class);
		click(retrieve, retrieve.findPreference("httpreceive"));
		enter(retrieve, "pollingInterval", "7");
		retrieve.onBackPressed();
		RemoteSettingsAutoCenter center = openSub(rs, R.string.pw59remoteautocenterremotesstring, RemoteSettingsAutoCenter.class);
		click(center, center.findPreference("autocenter"));
		enter(center, "autoCenterTextField", "30");
		center.onBackPressed();
		RemoteSettingsMapDisplay display = openSub(rs, R.string.pw41mapdisplaystring, RemoteSettingsMapDisplay.class);
		click(display, display.findPreference("remoteDisplay_5"));
		display.onBackPressed();

		send = openSub(rs, R.string.pw59autosendsettingsstring, RemoteSettingsAutoSend.class);
		assertTrue(((CheckBoxPreference) send.findPreference("sendlocation")).isChecked());
		assertEquals("1", ((ListPreference) send.findPreference("frequencyTypesList")).getValue());
		// Numeric text fields come back formatted with two decimals: 12 becomes 12.00, 2.5 becomes
		// 2.50, 3 becomes 3.00. Here the send screen's own field is read instead of
		// findPreference.
		assertEquals("12.00", send.sendFreqencyTimePref.getText());
		assertEquals("2.50", ((EditTextPreference) send.findPreference("sendFrequencyDist")).getText());
		assertEquals("3.00", ((EditTextPreference) send.findPreference("sendRetry")).getText());
		retrieve = openSub(rs, R.string.pw59autoretrievesettingsstring, RemoteSettingsAutoRetrieve.class);
		assertTrue(((CheckBoxPreference) retrieve.findPreference("httpreceive")).isChecked());
		assertEquals("7.00", ((EditTextPreference) retrieve.findPreference("pollingInterval")).getText());
		center = openSub(rs, R.string.pw59remoteautocenterremotesstring, RemoteSettingsAutoCenter.class);
		assertTrue(((CheckBoxPreference) center.findPreference("autocenter")).isChecked());
		// The auto-center interval is the exception: 30 stays 30, with no decimals.
		assertEquals("30", ((EditTextPreference) center.findPreference("autoCenterTextField")).getText());
		display = openSub(rs, R.string.pw41mapdisplaystring, RemoteSettingsMapDisplay.class);
		assertTrue(((CheckBoxPreference) display.findPreference("remoteDisplay_5")).isChecked());
		// Only remoteDisplay_5 was clicked, yet remoteDisplay_0 is expected checked as well.
		assertTrue(((CheckBoxPreference) display.findPreference("remoteDisplay_0")).isChecked());
	}

	@Test
	public void autoSettingsRaiseValuesBelowTheMinimum() throws Exception {
		RemoteSettings rs = openSharing(TestSupport.startApp());
		RemoteSettingsAutoSend send = openSub(rs, R.string.pw59autosendsettingsstring, RemoteSettingsAutoSend.class);
		// Out-of-range and unparsable values are entered here and checked on reopened screens.
		enter(send, "sendFrequencyTime", "0.01");
		enter(send, "sendRetry", "abc");
		send.onBackPressed();
		RemoteSettingsAutoCenter center = openSub(rs, R.string.pw59remoteautocenterremotesstring, RemoteSettingsAutoCenter.class);
		enter(center, "autoCenterTextField", "0");
		center.onBackPressed();

		send = openSub(rs, R.string.pw59autosendsettingsstring, RemoteSettingsAutoSend.class);
		// 0.01 is raised to 0.17, the lowest value the send screen keeps.
		assertEquals("0.17", ((EditTextPreference) send.findPreference("sendFrequencyTime")).getText());
		// Text that is not a number ends up as 1.00.
		assertEquals("1.00", ((EditTextPreference) send.findPreference("sendRetry")).getText());
		center = openSub(rs, R.string.pw59remoteautocenterremotesstring, RemoteSettingsAutoCenter.class);
		// An auto-center value of 0 is raised to 1.
		assertEquals("1", ((EditTextPreference) center.findPreference("autoCenterTextField")).getText());
	}

	// ---- job 2: shares with the tracker

	@Test
	public void shareAddEditActivateResendRemove() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		logIn(main, "ann@example.org");
		ViewRemotes vr = openShares(main);
		addShare(vr, "Bob", "bob@example.org", DialogInterface.BUTTON_POSITIVE);
		StandInServer.Share s = server.shares.get(0);
		assertEquals("bob@example.org", s.shareEmail);
		assertEquals("Bob", s.displayName);
		assertEquals(1, s.inviteState);
		assertEquals("Bob", share("bob@example.org").name);

		// Row 0 is the only share, so every menu call below acts on it.
		menu(vr, 0, R.string.trackdlgeditdetails);
		EditRemoteInfo ed = TestSupport.openNext(vr, EditRemoteInfo.class).get();
		assertEquals("Bob", text(ed, R.id.retrieveremoteid));
		((EditText) ed.findViewById(R.id.retrieveremoteid)).setText("Bobby");
		save(ed, vr);
		// Renaming in the editor reaches both the tracker share and the local row.
		assertEquals("Bobby", s.displayName);
		assertEquals("Bobby", share("bob@example.org").name);

		// The activate item toggles: first to state 0 with the row unchecked, then back to 1 with
		// it checked, on both sides each time.
		menu(vr, 0, R.string.pw50activatestring);
		assertEquals(0, s.state);
		assertEquals(0, share("bob@example.org").state);
		assertFalse(rowCheck(vr, 0));
		menu(vr, 0, R.string.pw50activatestring);
		assertEquals(1, s.state);
		assertEquals(1, share("bob@example.org").state);
		assertTrue(rowCheck(vr, 0));
		menu(vr, 0, R.string.resendinvitationstring);
		// Two invitations counted: the one from adding and the one from this resend.
		assertEquals(2, s.invitesSent);

		menu(vr, 0, R.string.pw50removestring);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(server.shares.isEmpty());
		assertNull(share("bob@example.org"));
		// The list still has one row after the only share is removed.
		assertEquals(1, vr.getListView().getCount());

		// a plus sign in the email and an ampersand in the name reach the tracker intact
		addShare(vr, "Bob & Co", "bob+walks@example.org", DialogInterface.BUTTON_POSITIVE);
		assertEquals("bob+walks@example.org", server.shares.get(0).shareEmail);
		assertEquals("Bob & Co", server.shares.get(0).displayName);

		// notes stored with a share are kept when its details are saved
		RemoteDBInfoType bob = share("bob+walks@example.org");
		bob.desc = "Walks the dog";
		new RemoteDB(app).updateRemote(app, bob.id, bob);
		// The list is reopened so the edit starts from the row as stored, not from the adapter
		// state before the description was written.
		vr = openShares(main);
		menu(vr, 0, R.string.trackdlgeditdetails);
		save(TestSupport.openNext(vr, EditRemoteInfo.class).get(), vr);
		assertEquals("Walks the dog", share("bob+walks@example.org").desc);
	}

	@Test
	public void acceptShareOfferedByAnotherUserAndSyncBothWays() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		logIn(main, "ann@example.org");
		// The negative answer adds the share without the invitation step; the test then signs in
		// as the invited user on the same device.
		addShare(openShares(main), "Carl", "carl@example.org", DialogInterface.BUTTON_NEGATIVE);

		logIn(main, "carl@example.org");
		ViewRemotes vr = openShares(main);
		RemoteDBInfoType offer = share("ann@example.org");
		// The invited user's row for the offer comes in with inviteState 17 and the not-accepted
		// status text.
		assertEquals(17, offer.inviteState);
		assertEquals(app.getString(R.string.youhavenotacceptedinvitationstring), rowText(vr, 0, R.id.status));
		menu(vr, 0, R.string.acceptinvitationstring);
		// Accepting moves the tracker share to inviteState 2 and the row status to the sharing
		// text.
		assertEquals(2, server.shares.get(0).inviteState);
		assertEquals(app.getString(R.string.sharinglocationstring), rowText(vr, 0, R.id.status));

		// the owner's list takes the tracker's id and state, and keeps its own name
		logIn(main, "ann@example.org");
		vr = openShares(main);
		RemoteDBInfoType mine = share("carl@example.org");
		assertEquals("Carl", mine.name);
		// The owner's row stores the tracker's shareUserID in its accountPassword field, and its
		// display name stays as the owner typed it.
		assertEquals(server.shares.get(0).shareUserID, mine.accountPassword);
		assertEquals(2, mine.inviteState);
		assertEquals(1, vr.getListView().getCount());
	}

	@Test
	public void shareEditorCancelOrEmptyEmailAddsNothingAndRefusesADuplicate() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		logIn(main, "ann@example.org");
		ViewRemotes vr = openShares(main);
		vr.findViewById(R.id.newDatabase).performClick();
		EditRemoteInfo ed = TestSupport.openNext(vr, EditRemoteInfo.class).get();
		((EditText) ed.findViewById(R.id.retrieveremoteid)).setText("Nobody");
		// Cancel must finish with RESULT_CANCELED; the result is still delivered to the list to
		// prove it adds nothing.
		ed.findViewById(R.id.cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(ed).getResultCode());
		TestSupport.returnResult(ed, vr);
		settle();
		// Null for argument 8 means no share rows at all, the same query the share helper narrows
		// by email.
		assertNull(new RemoteDB(app).getRemoteDBInfo(app, 8));

		vr.findViewById(R.id.newDatabase).performClick();
		ed = TestSupport.openNext(vr, EditRemoteInfo.class).get();
		((EditText) ed.findViewById(R.id.retrieveremoteid)).setText("Nobody");
		// A name without an email is refused with an alert, and the editor stays open.
		ed.findViewById(R.id.save).performClick();
		settle();
		assertEquals("Please enter a valid email address", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(ed.isFinishing());
		assertNull(new RemoteDB(app).getRemoteDBInfo(app, 8));
		assertTrue(server.shares.isEmpty());

		addShare(vr, "Bob", "bob@example.org", DialogInterface.BUTTON_NEGATIVE);
		vr.findViewById(R.id.newDatabase).performClick();
		ed = TestSupport.openNext(vr, EditRemoteInfo.class).get();
		((EditText) ed.findViewById(R.id.retrieveremoteid)).setText("Bob again");
		((EditText) ed.findViewById(R.id.accountname)).setText("bob@example.org");
		// A second share with an email already shared is refused with a message naming it; the
		// first share's row and tracker name are untouched.
		save(ed, vr);
		assertEquals("You are already sharing with bob@example.org", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, new RemoteDB(app).getRemoteDBInfo(app, 8).length);
		assertEquals(1, server.shares.size());
		assertEquals("Bob", server.shares.get(0).displayName);
	}

	@Test
	public void shareListKeepsReceivedLocationsAndShowsThemOnMap() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		// The other user shares with the test user and sends a fix, so after signing in, accepting
		// and polling there is a received-location row to find.
		shareAndSend(main, "bob@example.org", "ann@example.org", 47.5, 8.5);
		logIn(main, "ann@example.org");
		ViewRemotes vr = openShares(main);
		menu(vr, 0, R.string.acceptinvitationstring);
		// Polls every 5 minutes; only the fix sent before accepting is expected here.
		receiveOn(main, "5");
		int shareID = share("bob@example.org").id;
		// The received row is a different record from the share, looked up by the tracker owner's
		// user ID with argument 1.
		int receivedID = new RemoteDB(app).getRemoteDBInfoByUserID(app, 1, server.shares.get(0).ownerID).id;

		// the share row shows the received location; its Show on map reaches the main screen through Location sharing
		RemoteSettings rs = openSharing(main);
		clickTitle(rs, R.string.sharewithstring);
		vr = TestSupport.openNext(rs, ViewRemotes.class).get();
		settle();
		assertEquals(1, vr.getListView().getCount());
		// The share row's view id is the share's record id.
		assertEquals(shareID, vr.getListView().getChildAt(0).getId());
		// Activate turns the share off, and Show on map turns it back on before returning.
		menu(vr, 0, R.string.pw50activatestring);
		assertEquals(0, share("bob@example.org").state);
		menu(vr, 0, R.string.pw42showonmapstring);
		assertEquals(1, share("bob@example.org").state);
		// The list's result goes to Location sharing, which finishes and passes it on; the main
		// screen then centers the map on the sender's last fix.
		TestSupport.returnResult(vr, rs);
		assertTrue(rs.isFinishing());
		TestSupport.returnResult(rs, main);
		android.content.SharedPreferences engine = app.getSharedPreferences("engine", 0);
		assertEquals(47.5, engine.getFloat("mapCenterLat", 0), 0.0001);
		assertEquals(8.5, engine.getFloat("mapCenterLon", 0), 0.0001);

		// removing the share keeps the received location, also when the list is opened again
		vr = openShares(main);
		menu(vr, 0, R.string.pw50removestring);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Removing the share deletes its row by record id.
		assertNull(new RemoteDB(app).selectRemotesGetDBInfoByRecordID(app, shareID));
		openShares(main);
		// The list is opened again, with its sync, before checking that the received location
		// survived.
		assertNotNull(new RemoteDB(app).selectRemotesGetDBInfoByRecordID(app, receivedID));
		// One row remains under argument 4 after the share is gone.
		assertEquals(1, new RemoteDB(app).getRemoteDBInfo(app, 4).length);
	}

	// ---- job 3: received locations and send location now

	@Test
	public void receivedLocationsHideShowRemoveAndShowOnMap() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		// Two senders share with the same user, at different fixes, so the received list has two
		// rows to tell apart.
		shareAndSend(main, "bob@example.org", "ann@example.org", 47.5, 8.5);
		shareAndSend(main, "dora@example.org", "ann@example.org", 46.0, 7.0);
		logIn(main, "ann@example.org");
		// A polling interval of 0 makes each later fix of the signed-in user trigger a poll.
		receiveOn(main, "0");
		ViewRemotes vr = TestSupport.open(ViewRemotes.class, drawerRow(main, R.string.remotelocationsstring, Globals.ACTIVITY_VIEWREMOTELOCATIONS)).get();
		ListView list = vr.getListView();
		assertEquals(2, list.getCount());
		assertEquals("bob@example.org", rowText(vr, 0, R.id.postTitle));
		int bob = list.getChildAt(0).getId();
		// The second row is the other sender, told apart by its longitude 7.0.
		assertEquals(7.0, received(list.getChildAt(1).getId()).longitude, 0.0001);

		// The row check box and the activate item both flip bit 0 of trackInfoFlags: the click
		// sets it to 1, the two activates take it to 0 and back to 1.
		list.getChildAt(0).findViewById(R.id.bulkCheck).performClick();
		settle();
		assertEquals(1, received(bob).trackInfoFlags & 1);
		menu(vr, 0, R.string.pw50activatestring);
		assertEquals(0, received(bob).trackInfoFlags & 1);
		menu(vr, 0, R.string.pw50activatestring);
		assertEquals(1, received(bob).trackInfoFlags & 1);

		// Removing the second row leaves one row in the list and one row under argument 4.
		menu(vr, 1, R.string.pw50removestring);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list.getCount());
		assertEquals(1, new RemoteDB(app).getRemoteDBInfo(app, 4).length);

		menu(vr, 0, R.string.pw42showonmapstring);
		// Show on map clears bit 0 and returns REMOTE_SHOWONMAP, which the main screen turns into
		// a map center and center name.
		assertEquals(0, received(bob).trackInfoFlags & 1);
		assertEquals("REMOTE_SHOWONMAP", shadowOf(vr).getResultIntent().getStringExtra("returnStatus"));
		TestSupport.returnResult(vr, main);
		android.content.SharedPreferences engine = app.getSharedPreferences("engine", 0);
		assertEquals(47.5, engine.getFloat("mapCenterLat", 0), 0.0001);
		assertEquals(8.5, engine.getFloat("mapCenterLon", 0), 0.0001);
		assertEquals("bob@example.org", engine.getString("mapCenterName", ""));

		// Bob moves; Ann's next fix (polling every 0 minutes) moves his row
		logIn(main, "bob@example.org");
		// The sender sends a new fix; the receiving user's next fix, with polling at 0 minutes,
		// fetches it and moves the stored row.
		fix(main, 47.6, 8.6);
		TestSupport.returnResult(send(main), main);
		logIn(main, "ann@example.org");
		fix(main, 40.0, 10.0);
		assertEquals(47.6, received(bob).latitude, 0.0001);
	}

	@Test
	public void sendLocationNowReachesTheTracker() throws Exception {
		PathAwayPro main = TestSupport.startApp();
		// A fix is set while signed out, so the first send has nothing to send under.
		fix(main, 49.25, -123.1);
		ViewRemotes vr = send(main);
		// The send button stays visible on the screen, which is already finishing.
		assertEquals(View.VISIBLE, vr.findViewById(R.id.sendLocationButton).getVisibility());
		assertTrue(vr.isFinishing());
		TestSupport.returnResult(vr, main);
		// not signed in: nothing could be sent
		assertEquals(app.getString(R.string.pw42locationsendfailedstring), main.nativeLib.getMessageText());
		main.nativeLib.clearMessage();

		logIn(main, "ann@example.org");
		TestSupport.returnResult(send(main), main);
		assertFalse(main.nativeLib.isMessageWaiting());
		StandInServer.Location kept = server.locations.get(Globals.mLoginUserID);
		assertEquals(49.25, kept.latitude, 1e-6);
		assertEquals(-123.1, kept.longitude, 1e-6);
	}

	// ---- permission flow of AbstractPermissionActivity, through EditRemoteInfo

	@Test
	public void contactsPermissionGrantedOffersPickerDeniedStillEdits() throws Exception {
		// Registers the Contacts provider below under the contacts authority, so the picker's
		// returned URI resolves to its one row.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		PathAwayPro main = TestSupport.startApp();
		logIn(main, "ann@example.org");
		ViewRemotes vr = openShares(main);

		// Denied before opening, so the editor asks for contacts first; its form is not there yet,
		// hence no Save button.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
		vr.findViewById(R.id.newDatabase).performClick();
		EditRemoteInfo ed = TestSupport.openNext(vr, EditRemoteInfo.class).get();
		assertNull(ed.findViewById(R.id.save));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// The permission is granted before the answer is handed in, so the contacts section shows
		// and its button starts an ACTION_PICK.
		answerPermission(ed, PackageManager.PERMISSION_GRANTED);
		assertEquals(View.VISIBLE, ed.findViewById(R.id.section_contacts).getVisibility());
		ed.findViewById(R.id.selectcontact).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(ed).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picked URI's row fills both name and email from the provider's display_name and
		// data1 columns.
		shadowOf(ed).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/5")));
		assertEquals("Dora", text(ed, R.id.retrieveremoteid));
		assertEquals("dora@example.org", text(ed, R.id.accountname));
		save(ed, vr);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Dora", share("dora@example.org").name);

		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
		vr.findViewById(R.id.newDatabase).performClick();
		ed = TestSupport.openNext(vr, EditRemoteInfo.class).get();
		// A denied answer hides the contacts section, but the form still works and saves a share
		// typed by hand.
		answerPermission(ed, PackageManager.PERMISSION_DENIED);
		assertEquals(View.GONE, ed.findViewById(R.id.section_contacts).getVisibility());
		((EditText) ed.findViewById(R.id.retrieveremoteid)).setText("Eve");
		((EditText) ed.findViewById(R.id.accountname)).setText("eve@example.org");
		save(ed, vr);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Eve", share("eve@example.org").name);
	}

	/** The contacts provider, answering a picked email row. */
	public static class Contacts extends ContentProvider {
		/**
		 * Nothing to set up; the provider holds no data of its own.
		 */
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores the URI, projection, selection and sort, and answers any query with one row: id
		 * 5, contact 7, a display name and the email in data1.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] {"_id", "contact_id", "display_name", "data1"});
			c.addRow(new Object[] {5, 7, "Dora", "dora@example.org"});
			return c;
		}
		/**
		 * The remaining operations are not used by the tests and change nothing.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	// ---- helpers

	/** Logs in through the drawer's login row, as a user does. */
	void logIn(PathAwayPro main, String user) throws Exception {
		// The login screen is the WeatherSubscriptionDialog activity, opened from the drawer's
		// login row.
		WeatherSubscriptionDialog login = TestSupport.open(WeatherSubscriptionDialog.class,
				drawerRow(main, R.string.pw55loginstring, Globals.ACTIVITY_LOGIN)).get();
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText("secret");
		// Login is expected to finish at once; returning its result lets the main screen take the
		// new user.
		login.findViewById(R.id.login).performClick();
		assertTrue(login.isFinishing());
		TestSupport.returnResult(login, main);
	}

	/** Opens a drawer row, scrolling the drawer to it first. */
	static Intent drawerRow(PathAwayPro main, int title, int requestCode) {
		// The drawer is an ExpandableListView, which has child views only for rows on screen, so
		// each position is scrolled to before the children are searched.
		ExpandableListView list = main.findViewById(R.id.left_drawer);
		for (int top = 0; top < list.getCount(); top++) {
			list.setSelection(top);
			TestSupport.idle();
			for (int i = 0; i < list.getChildCount(); i++)
				if (TestSupport.findText(list.getChildAt(i), main.getString(title)) != null) {
					// The child index is turned back into an adapter position by adding the first
					// visible position.
					int position = list.getFirstVisiblePosition() + i;
					list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
					ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
					// The row must start its screen for result with the expected request code; the
					// returned intent is then opened by the caller.
					assertEquals(requestCode, started.requestCode);
					return started.intent;
				}
		}
		// Reached only if no visible child shows the title at any scroll position.
		throw new AssertionError("no drawer row " + main.getString(title));
	}

	/**
	 * Opens the Location sharing screen from the drawer.
	 */
	static RemoteSettings openSharing(PathAwayPro main) {
		return TestSupport.open(RemoteSettings.class, drawerRow(main, R.string.locationsharingstring, Globals.ACTIVITY_REMOTESETTINGS)).get();
	}

	/** Opens the share list from the Location sharing menu and waits for its sync with the tracker. */
	ViewRemotes openShares(PathAwayPro main) throws Exception {
		RemoteSettings rs = openSharing(main);
		clickTitle(rs, R.string.sharewithstring);
		ViewRemotes vr = TestSupport.openNext(rs, ViewRemotes.class).get();
		// The list syncs with the tracker on opening, so settle waits for that before rows are
		// read.
		settle();
		return vr;
	}

	/** Hands the main screen a GPS fix a second after the last, as the location manager does. */
	static void fix(PathAwayPro main, double lat, double lon) {
		// Advances the main looper by one second so each fix comes later than the previous one.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		// Both wall-clock and elapsed time are set, so the fix carries a current timestamp for the
		// app's checks.
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Runs the main looper so the simulated fix is delivered to the app's listeners.
		TestSupport.idle();
	}

	/** Opens Send location from the drawer and presses Send location now; returns the finished screen. */
	static ViewRemotes send(PathAwayPro main) {
		// The caller must hand the result to the main screen, as the tests do with returnResult.
		ViewRemotes vr = TestSupport.open(ViewRemotes.class, drawerRow(main, R.string.pw59sendlocationstring, Globals.ACTIVITY_SENDLOCATION)).get();
		vr.findViewById(R.id.sendLocationButton).performClick();
		return vr;
	}

	/** from signs in, shares with to and sends location now at the given fix. */
	void shareAndSend(PathAwayPro main, String from, String to, double lat, double lon) throws Exception {
		logIn(main, from);
		// Uses the recipient's email as its display name too, and declines the invitation
		// question.
		addShare(openShares(main), to, to, DialogInterface.BUTTON_NEGATIVE);
		fix(main, lat, lon);
		// The send's result goes back to the main screen so its message handling runs.
		TestSupport.returnResult(send(main), main);
	}

	/** Turns "Receive from the web" on with the given polling interval (minutes). */
	static void receiveOn(PathAwayPro main, String minutes) {
		RemoteSettings rs = openSharing(main);
		RemoteSettingsAutoRetrieve retrieve = openSub(rs, R.string.pw59autoretrievesettingsstring, RemoteSettingsAutoRetrieve.class);
		// A click toggles the check box, so this expects receiving to be off when called.
		click(retrieve, retrieve.findPreference("httpreceive"));
		enter(retrieve, "pollingInterval", minutes);
		retrieve.onBackPressed();
	}

	/** Adds a share through the editor, answering the invitation question with button. */
	void addShare(ViewRemotes vr, String name, String email, int button) throws Exception {
		vr.findViewById(R.id.newDatabase).performClick();
		EditRemoteInfo ed = TestSupport.openNext(vr, EditRemoteInfo.class).get();
		((EditText) ed.findViewById(R.id.retrieveremoteid)).setText(name);
		((EditText) ed.findViewById(R.id.accountname)).setText(email);
		// Saving triggers the invitation question, answered with the given button; answer then
		// settles.
		save(ed, vr);
		answer(button);
	}

	/** Presses Save and hands the result back once the editor has finished. */
	void save(EditRemoteInfo ed, Activity caller) throws Exception {
		ed.findViewById(R.id.save).performClick();
		// Save may wait for background work before finishing, so this waits for isFinishing, then
		// delivers the result and settles any tracker call the caller starts.
		waitFor(ed::isFinishing);
		TestSupport.returnResult(ed, caller);
		settle();
	}

	/**
	 * Hands the editor the answer to its last request directly, as the system would, after
	 * checking the request was for contacts.
	 */
	void answerPermission(EditRemoteInfo ed, int result) {
		ShadowActivity.PermissionsRequest req = shadowOf(ed).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_CONTACTS, req.requestedPermissions[0]);
		// The request code is copied from the request so the editor matches it with its own call.
		ed.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {result});
	}

	/** Long-presses a list row and picks the context menu item with the given title. */
	void menu(ViewRemotes vr, int row, int title) throws Exception {
		// Picks the row by index among visible children; a plain item click on the row brings up
		// its action dialog.
		ListView list = vr.getListView();
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(vr.getString(title))) {
				items.performItemClick(null, i, i);
				// Settle because menu actions may start tracker requests or database work.
				settle();
				return;
			}
		fail("no menu item " + vr.getString(title));
	}

	void answer(int button) throws Exception {
		// Presses a button on the newest alert dialog, then settles.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}


	/**
	 * Whether the row's check box is ticked; the row index counts visible children.
	 */
	static boolean rowCheck(ViewRemotes vr, int row) {
		return ((android.widget.CheckBox) vr.getListView().getChildAt(row).findViewById(R.id.bulkCheck)).isChecked();
	}

	/**
	 * Reads the text of one view inside a visible list row.
	 */
	static String rowText(ViewRemotes vr, int row, int id) {
		return ((TextView) vr.getListView().getChildAt(row).findViewById(id)).getText().toString();
	}

	/**
	 * Entries on the sharing screens show their title followed by "...", so the match adds that
	 * suffix.
	 */
	static void clickTitle(PreferenceActivity a, int title) {
		ListView list = a.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (((Preference) list.getItemAtPosition(i)).getTitle().toString().equals(a.getString(title) + "...")) {
				click(a, (Preference) list.getItemAtPosition(i));
				return;
			}
		// Fails when no entry has the title.
		fail("no entry " + a.getString(title));
	}

	/**
	 * Clicks a sub-screen entry and opens the activity it started.
	 */
	static <T extends Activity> T openSub(RemoteSettings rs, int title, Class<T> cls) {
		clickTitle(rs, title);
		return TestSupport.openNext(rs, cls).get();
	}

	/** Clicks a preference in its screen's list, as a tap does. */
	static void click(PreferenceActivity a, Preference p) {
		ListView list = a.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == p) {
				// A click on the list position makes the preference handle it as a tap, opening
				// its dialog or sub-screen.
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				TestSupport.idle();
				return;
			}
		// Fails if the preference is not on the list.
		fail("not listed: " + p.getKey());
	}

	/** Types a value into a text preference's dialog and presses OK. */
	static void enter(PreferenceActivity a, String key, String value) {
		EditTextPreference p = (EditTextPreference) a.findPreference(key);
		// The click opens the preference's dialog; its text is set before the positive button
		// commits it.
		click(a, p);
		p.getEditText().setText(value);
		((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	/** Picks entry index in a list preference's dialog. */
	static void choose(PreferenceActivity a, String key, int index) {
		ListPreference p = (ListPreference) a.findPreference(key);
		click(a, p);
		((AlertDialog) p.getDialog()).getListView().performItemClick(null, index, index);
		TestSupport.idle();
	}

	/**
	 * Reads a remote row by record id, for example a received location by its view id.
	 */
	RemoteDBInfoType received(int id) {
		return new RemoteDB(app).selectRemotesGetDBInfoByRecordID(app, id);
	}

	/** The logged-in user's share row with this email, or null. */
	RemoteDBInfoType share(String email) {
		// Narrows the query used for shares with argument 8 to one email; null when no row
		// matches.
		return new RemoteDB(app).getRemoteDBInfo(app, 8, null, email, null, null);
	}


	/** Runs the main thread until no request to the tracker or background work of these screens is running. */
	static void settle() throws InterruptedException {
		// At most 500 rounds of idle and a 10 ms sleep, about five seconds of sleeping, before the
		// test fails.
		for (int i = 0; i < 500; i++) {
			TestSupport.idle();
			// Checked a second time after another idle, because a runnable drained by the first
			// idle can start a new background thread.
			if (!appThreadRunning()) {
				TestSupport.idle();
				if (!appThreadRunning())
					return;
			}
			Thread.sleep(10);
		}
		fail("the app's background work did not end");
	}

	/**
	 * Background work is found by stack: any thread other than this one with a frame in
	 * HttpGetToString, ViewRemotes or EditRemoteInfo counts as running.
	 */
	static boolean appThreadRunning() {
		// startsWith on the class name also matches nested and anonymous classes of those three.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			if (t.getKey() != Thread.currentThread())
				for (StackTraceElement e : t.getValue())
					if (e.getClassName().startsWith(HttpGetToString.class.getName()) || e.getClassName().startsWith(ViewRemotes.class.getName())
							|| e.getClassName().startsWith(EditRemoteInfo.class.getName()))
						return true;
		// No other thread is in one of those classes.
		return false;
	}
}
