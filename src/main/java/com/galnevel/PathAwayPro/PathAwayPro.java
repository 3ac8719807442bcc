/*
 * Main activity that, in onCreate, builds the PathAwayDB tables, starts the native engine through
 * NativeLib in a fixed sequence of calls, and lays out a custom-drawn map view beside a help panel
 * whose size is kept in preferences. GPS fixes from LocationManager go to the engine and trigger a
 * map redraw. Each drawer row launches a screen for a result, and onActivityResult reads the
 * returned status string to open follow-up screens, open web pages or tell the engine to move the
 * map or a point. The engine, app object and map view are shared by all these steps.
 */
package com.galnevel.PathAwayPro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The main activity: starts the databases and the engine, hands it the GPS fixes, shows the map
 * above (portrait) or beside (landscape) the resizable help panel, and opens from the navigation
 * drawer the screens nothing else starts, acting on what they return.
 */
public class PathAwayPro extends Activity {

	/**
	 * Drawer rows, one per screen, by the string resource of their title. startDrawerRow opens
	 * the row's screen.
	 */
	private static final int[] DRAWER_ROWS = {
		R.string.tracksstring, R.string.prefsform, R.string.locationsharingstring,
		R.string.pw42findlocationstring, R.string.pw50downloadmapsstring, R.string.pw57webmapsstring,
		R.string.offlinewebmapsstring, R.string.newtripform, R.string.pw58resettripstring,
		R.string.pw42gotolocationstring, R.string.movepointstring, R.string.pw58dashiteminfostring,
		R.string.remotelocationsstring, R.string.pw59sendlocationstring, R.string.trialstring,
		R.string.aboutregisterbutton, R.string.purchasestring, R.string.pw59subscribetonewsletterstring,
		R.string.pw55loginstring };

	// Zoom levels offered for an offline download (web map zooms run 0..18)
	private static final int OFFLINE_START_ZOOM = 10;
	private static final int OFFLINE_END_ZOOM = 15;
	/**
	 * These three are only passed as extras to OfflineWebmapsDialog; the end zoom actually used
	 * comes back in its "ok" result.
	 */
	private static final int OFFLINE_MAX_ZOOM = 18;

	/**
	 * Help panel size in pixels: the height applies in portrait, the width in landscape; loaded
	 * from preferences in onCreate and saved again by the finishResize methods.
	 */
	public int tiledHelpHeight = 0;
	public int tiledHelpWidth = 0;

	PathAwayApp gApp;
	NativeLib nativeLib;
	View gMapView;
	View gTiledHelp;
	DrawerLayout gDrawerLayout;
	/**
	 * Both receivers are registered in onCreate and unregistered in onDestroy, so they live as
	 * long as this activity.
	 */
	ConnectionChangeReceiver gConnectionReceiver = new ConnectionChangeReceiver();
	PowerConnectionReceiver gPowerReceiver = new PowerConnectionReceiver();
	LocationManager gLocationManager;
	/**
	 * Guards stopGPS so removeUpdates and stopService run only after startGPS has set
	 * gLocationManager.
	 */
	boolean gGPSRunning = false;

	LocationListener gLocationListener = new LocationListener() {
		// Each fix is forwarded and the map redrawn at once; a speed of 10 m/s is passed both as
		// 19.43844 knots and as the raw 10, and the last argument is true when the fix carries no
		// altitude.
		public void onLocationChanged(Location loc) {
			// speed in knots: 1 m/s = 1.943844 kn; elevation is only near when the fix has none
			nativeLib.setGPSLocation(Build.VERSION.SDK_INT >= 26 ? loc.getSpeedAccuracyMetersPerSecond() : 0,
				loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getSpeed() * 1.943844,
				loc.getBearing(), loc.getSpeed(), !loc.hasAltitude());
			gMapView.invalidate();
		}
		// Provider status changes are ignored; the engine only learns of fixes.
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
	};

	/**
	 * The map area, drawn by the engine once it is loaded.
	 */
	class MapView extends View {
		public MapView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Until the app reports it can draw, the view stays blank instead of calling the
			// engine; the rectangle passed is the whole view.
			if(gApp.canDrawOnScreen())
				nativeLib.mainDrawRect(canvas, 0, 0, getWidth(), getHeight(), 0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the application object to be a PathAwayApp, which holds the shared
		// database and NativeLib.
		gApp = (PathAwayApp) getApplicationContext();
		gApp.setMainActivity(this);
		// The database is set up and stored in gApp before any engine startup call runs.
		PathAwayDB pathAwayDB = new PathAwayDB(this);
		pathAwayDB.initDBTables(this);
		gApp.setPathAwayDB(pathAwayDB);

		nativeLib = gApp.getNativeLib();
		nativeLib.setActiveActivity(this);
		nativeLib.setEdition(Globals.edition, false, false);
		// The four startApplication stages run in this order, then initStartupGlobals;
		// setAppLoading(0) is called only after all have returned.
		nativeLib.startApplication(this, 0, Build.VERSION.SDK_INT);
		nativeLib.startApplication2();
		nativeLib.startApplication3();
		nativeLib.startApplication4();
		nativeLib.initStartupGlobals();
		Util.getUseBackgroundThreadForImport(this);
		gApp.setAppLoading(0);

		registerReceiver(gConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(gPowerReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		setContentView(R.layout.pathawaypro_main);
		// The home button opens the drawer, handled in onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// map, sizer and help panel in a column in portrait, in a row otherwise
		int orientation = getResources().getConfiguration().orientation;
		boolean portrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Sizer thickness is 12 dp: on a density 3.0 screen that is 36 pixels.
		int sizerSize = (int) (12 * metrics.density);
		LinearLayout content = (LinearLayout) findViewById(R.id.main_content);
		content.setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		gMapView = new MapView(this);
		// Weight 1 with zero size along the layout axis lets the map fill what the other children
		// leave; indexes 0 and 1 put the map and then the sizer ahead of views the layout already
		// holds.
		content.addView(gMapView, 0, new LinearLayout.LayoutParams(portrait ? LayoutParams.MATCH_PARENT : 0, portrait ? 0 : LayoutParams.MATCH_PARENT, 1));
		content.addView(new TiledHelpSizerView(this, orientation), 1,
			new LinearLayout.LayoutParams(portrait ? LayoutParams.MATCH_PARENT : sizerSize, portrait ? sizerSize : LayoutParams.MATCH_PARENT));
		gTiledHelp = findViewById(R.id.tiledhelp);
		// Each dimension has its own saved value, so portrait and landscape keep separate sizes;
		// with none saved, a 1920-pixel-tall screen starts with a 480-pixel panel.
		tiledHelpHeight = PreferenceManager.getDefaultSharedPreferences(this).getInt("tiledHelpHeight", metrics.heightPixels / 4);
		tiledHelpWidth = PreferenceManager.getDefaultSharedPreferences(this).getInt("tiledHelpWidth", metrics.widthPixels / 4);
		// Only the dimension along the current axis is applied; the other field keeps its loaded
		// value.
		if(portrait)
			resizeTiledHelpHeight(tiledHelpHeight);
		else
			resizeTiledHelpWidth(tiledHelpWidth);

		// Rows without a StringTable id show their title as the detail text
		PWSLInfo[] rows = new PWSLInfo[DRAWER_ROWS.length];
		// commandID holds the title resource itself, and the index into DRAWER_ROWS is the group
		// position the click listener uses, so the array order is the drawer order.
		for(int i = 0; i < rows.length; i++) {
			rows[i] = new PWSLInfo();
			rows[i].commandID = DRAWER_ROWS[i];
			rows[i].stringID = stringIDFor(DRAWER_ROWS[i]);
			if(rows[i].stringID == 0)
				rows[i].detailText = getString(DRAWER_ROWS[i]);
		}
		gDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ExpandableListView drawerList = (ExpandableListView) findViewById(R.id.left_drawer);
		ExpandableDrawerAdapter drawerAdapter = new ExpandableDrawerAdapter(this, rows);
		drawerAdapter.setInflater(getLayoutInflater(), this);
		drawerList.setAdapter(drawerAdapter);
		drawerList.setBackgroundColor(drawerAdapter.backColor);
		// The click is consumed by returning true so the group does not expand, and the drawer
		// closes before the screen opens.
		drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				gDrawerLayout.closeDrawers();
				startDrawerRow(DRAWER_ROWS[groupPosition]);
				return true;
			}
		});

		// Without fine location permission, GPS starts later from onRequestPermissionsResult, and
		// only if the user grants it.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			startGPS();
		else
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, Globals.PW_PERMISSIONS_REQUEST_LOCATION);

		// an unregistered copy opens on the trial screen; its result is handled as the drawer row's
		if(savedInstanceState == null && !nativeLib.isRegistered())
			startDrawerRow(R.string.trialstring);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// every other screen makes itself the active activity and leaves it so
		nativeLib.setActiveActivity(this);
		// The map is redrawn on each return to the foreground.
		gMapView.invalidate();
	}

	@Override
	protected void onDestroy() {
		// stopGPS does nothing when GPS never started, such as when location permission was
		// refused.
		stopGPS();
		unregisterReceiver(gConnectionReceiver);
		unregisterReceiver(gPowerReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button was enabled in onCreate for opening the drawer.
		if(item.getItemId() == android.R.id.home) {
			gDrawerLayout.openDrawer(Gravity.START);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked because the request in onCreate asks for one
		// permission; a denial leaves GPS off.
		if(requestCode == Globals.PW_PERMISSIONS_REQUEST_LOCATION && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			startGPS();
	}

	/**
	 * GPS fixes go to the engine; the notification service keeps the app in the foreground while
	 * they do.
	 */
	void startGPS() {
		gLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Updates come from the GPS provider only, asked for every 1000 ms with no minimum
		// distance.
		gLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gLocationListener);
		startService(new Intent(this, GPSNotificationService.class).setAction(GPSNotificationService.ACTION_FOREGROUND));
		gGPSRunning = true;
	}

	void stopGPS() {
		if(!gGPSRunning)
			return;
		gLocationManager.removeUpdates(gLocationListener);
		stopService(new Intent(this, GPSNotificationService.class));
		gGPSRunning = false;
	}

	/**
	 * Only the field and layout change here; finishResizeTiledHelpHeight is what persists the
	 * size.
	 */
	void resizeTiledHelpHeight(int height) {
		tiledHelpHeight = height;
		gTiledHelp.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
	}

	void resizeTiledHelpWidth(int width) {
		tiledHelpWidth = width;
		gTiledHelp.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
	}

	void finishResizeTiledHelpHeight(int height) {
		resizeTiledHelpHeight(height);
		// commit writes synchronously, so the size is stored when this returns.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("tiledHelpHeight", height).commit();
	}

	void finishResizeTiledHelpWidth(int width) {
		resizeTiledHelpWidth(width);
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("tiledHelpWidth", width).commit();
	}

	/**
	 * The StringTable id that maps to the string resource resID, or 0 if there is none.
	 */
	static int stringIDFor(int resID) {
		// Linear search over ids 100 to 1999, up to 1900 lookups per row; the lowest matching id
		// wins.
		for(int id = 100; id < 2000; id++)
			if(StringTable.lookupStringResID(id) == resID)
				return id;
		return 0;
	}

	/**
	 * EditCoords for action "goto" or "move"; the coordinates are in the primary coordinate format.
	 */
	Intent editCoordsIntent(String action, String pointName, String grid, String northing, String easting, String ele) {
		// The old* extras carry the same starting values as the editable ones.
		return new Intent(this, EditCoords.class).putExtra("action", action).putExtra("PointName", pointName)
			.putExtra("isGrid", nativeLib.isGridFormat(0)).putExtra("datumName", nativeLib.getCoordDatumName(0))
			.putExtra("CoordName", nativeLib.getCoordNameStr(0)).putExtra("eleUnits", nativeLib.getElevationUnitsFullStr())
			.putExtra("gridStr", grid).putExtra("northingStr", northing).putExtra("eastingStr", easting).putExtra("eleStr", ele)
			.putExtra("oldGridStr", grid).putExtra("oldNorthingStr", northing).putExtra("oldEastingStr", easting);
	}

	/**
	 * Opens the screen for a drawer title resource, each with its own request code so
	 * onActivityResult can tell them apart; a title not listed does nothing. onCreate also calls
	 * it for the trial screen.
	 */
	void startDrawerRow(int titleID) {
		switch(titleID) {
		case R.string.tracksstring:
			startActivityForResult(new Intent(this, ViewTracks.class).putExtra("dbType", "track"), Globals.ACTIVITY_TRACKS);
			break;
		case R.string.prefsform:
			startActivityForResult(new Intent(this, Settings.class), Globals.ACTIVITY_SETTINGS);
			break;
		case R.string.locationsharingstring:
			startActivityForResult(new Intent(this, RemoteSettings.class), Globals.ACTIVITY_REMOTESETTINGS);
			break;
		case R.string.pw42findlocationstring:
			startActivityForResult(new Intent(this, FindLocationDialog.class), Globals.ACTIVITY_FINDLOCATION);
			break;
		case R.string.pw50downloadmapsstring:
			startActivityForResult(new Intent(this, DownloadMapsDialog.class), Globals.ACTIVITY_DOWNLOADMAPS);
			break;
		case R.string.pw57webmapsstring:
			startActivityForResult(new Intent(this, WebMapsSettingsPro.class), Globals.ACTIVITY_WEBMAPS);
			break;
		case R.string.offlinewebmapsstring:
			// areaType and endZoom are read back from the "ok" result in onActivityResult.
			startActivityForResult(new Intent(this, OfflineWebmapsDialog.class).putExtra("startZoom", OFFLINE_START_ZOOM)
				.putExtra("endZoom", OFFLINE_END_ZOOM).putExtra("maxZoom", OFFLINE_MAX_ZOOM).putExtra("areaType", 0),
				Globals.ACTIVITY_DOWNLOADOFFLINEMAPS);
			break;
		case R.string.newtripform:
			startActivityForResult(new Intent(this, NewTripDialog.class), Globals.ACTIVITY_NEWTRIP);
			break;
		case R.string.pw58resettripstring:
			startActivityForResult(new Intent(this, ResetTripDialog.class), Globals.ACTIVITY_RESETTRIP);
			break;
		case R.string.pw42gotolocationstring: {
			// Starts from the current GPS position formatted in format 0, with an empty point name
			// and elevation.
			PointInfoType current = nativeLib.getCurrentGPSLocation();
			FormattedLocCoord coords = nativeLib.getFormattedCoords(0, current.latitude, current.longitude);
			startActivityForResult(editCoordsIntent("goto", "", coords.gridStr, coords.latStr, coords.longStr, ""), Globals.ACTIVITY_EDITPOINT);
			break;
		}
		case R.string.movepointstring:
			// the point being edited in the engine (the one selected on the map)
			nativeLib.editPointSetFormattedLocation(0);
			startActivityForResult(editCoordsIntent("move", nativeLib.editPointGetName(), nativeLib.editPointGetGridStr(),
				nativeLib.editPointGetNorthingStr(), nativeLib.editPointGetEastingStr(), nativeLib.editPointGetElevationStr()),
				Globals.ACTIVITY_MOVEPOINT);
			break;
		case R.string.pw58dashiteminfostring: {
			// dashboard item 0: the items it can show, and its settings in dashItemSetSetting's order
			PWSLInfo[] items = nativeLib.getSLInfo(Globals.ACTIVITY_DASHITEM);
			String[] names = new String[items.length];
			int[] ids = new int[items.length];
			for(int i = 0; i < items.length; i++) {
				// Each item's StringTable id is resolved to a resource for its visible name; names
				// and ids are parallel arrays by index.
				names[i] = getString(StringTable.lookupStringResID(items[i].stringID));
				ids[i] = items[i].commandID;
			}
			startActivityForResult(new Intent(this, DashItemDialog.class).putExtra("dashIndex", 0)
				.putExtra("dashStringArray", names).putExtra("dashIDArray", ids).putExtra("popupCount", items.length)
				.putExtra("setting", nativeLib.dashItemGetSetting(0, 0)).putExtra("selectedID", nativeLib.dashItemGetSetting(0, 1))
				.putExtra("dataFontIndex", nativeLib.dashItemGetSetting(0, 2)).putExtra("unitsFontIndex", nativeLib.dashItemGetSetting(0, 3))
				.putExtra("dashType", nativeLib.dashItemGetSetting(0, 4)), Globals.ACTIVITY_DASHITEM);
			break;
		}
		case R.string.remotelocationsstring:
			// ViewRemotes serves both this row and the next, told apart by remoteType and by
			// request code.
			startActivityForResult(new Intent(this, ViewRemotes.class).putExtra("remoteType", "received"), Globals.ACTIVITY_VIEWREMOTELOCATIONS);
			break;
		case R.string.pw59sendlocationstring:
			startActivityForResult(new Intent(this, ViewRemotes.class).putExtra("remoteType", "sendLocation"), Globals.ACTIVITY_SENDLOCATION);
			break;
		case R.string.trialstring:
			// isMarketApp is true only when Globals.regtype is exactly "market".
			startActivityForResult(new Intent(this, TrialDialog.class).putExtra("isMarketApp", Globals.regtype.equals("market"))
				.putExtra("showAds", Globals.showAds), Globals.ACTIVITY_TRIAL);
			break;
		case R.string.aboutregisterbutton:
			startActivityForResult(new Intent(this, RegisterDialog.class), Globals.ACTIVITY_REGISTRATION);
			break;
		case R.string.purchasestring:
			startActivityForResult(new Intent(this, PurchaseDialog.class), Globals.ACTIVITY_PURCHASE);
			break;
		case R.string.pw59subscribetonewsletterstring:
			startActivityForResult(new Intent(this, NewsLetterDialog.class), Globals.ACTIVITY_NEWSLETTER);
			break;
		case R.string.pw55loginstring:
			// Same login intent as the "MyAccount" result in onActivityResult.
			startActivityForResult(Globals.getPathAwayLoginDialogIntent(this, "login", Globals.mLoginType, "", ""), Globals.ACTIVITY_LOGIN);
			break;
		}
	}

	/**
	 * Hands the url to whatever app handles ACTION_VIEW.
	 */
	void viewURL(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Settings and ViewTracks answer in "returnStatus", TrialDialog, RegisterDialog and
	 * OfflineWebmapsDialog in "result".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Absent data or extras give an empty status that matches no case, so only the final
		// redraw runs; "returnStatus" wins over "result" when both are present.
		Bundle b = (data != null) ? data.getExtras() : null;
		String status = (b != null) ? b.getString("returnStatus", b.getString("result", "")) : "";
		// Null when unregistered; only the three upgrade cases use it.
		String regKey = nativeLib.isRegistered() ? nativeLib.getCurrentRegKey() : null;
		// Cases match on the status alone, whatever the resultCode, and only some also check
		// requestCode.
		switch(status) {
		case "Purchase":
			startActivityForResult(new Intent(this, PurchaseDialog.class), Globals.ACTIVITY_PURCHASE);
			break;
		case "Register":
			// RegisterDialog answers "Register" too, once registered
			if(requestCode == Globals.ACTIVITY_TRIAL)
				startActivityForResult(new Intent(this, RegisterDialog.class), Globals.ACTIVITY_REGISTRATION);
			break;
		case "Newsletter":
			startActivityForResult(new Intent(this, NewsLetterDialog.class), Globals.ACTIVITY_NEWSLETTER);
			break;
		case "Rate":
			// EDITION_PRO gives "PathAwayPro", EDITION_EXP gives "PathAwayExp", and any other
			// edition "PathAwayLE".
			viewURL(Globals.getRatingURL(this, Globals.edition == Globals.EDITION_PRO ? "PathAwayPro" :
				(Globals.edition == Globals.EDITION_EXP ? "PathAwayExp" : "PathAwayLE"), Globals.getPathAwayProductID()));
			break;
		case "Help":
		// Both statuses open the same help file under Globals.getMassDir().
		case "WhatsNew":
			startActivityForResult(new Intent(this, ViewHtml.class).putExtra("infoType", "log")
				.putExtra("DBName", Globals.getMassDir() + Globals.getHelpFilename()), Globals.ACTIVITY_HELP);
			break;
		case "MyAccount":
			startActivityForResult(Globals.getPathAwayLoginDialogIntent(this, "login", Globals.mLoginType, "", ""), Globals.ACTIVITY_LOGIN);
			break;
		case "Weather":
			startActivityForResult(Globals.getWeatherSubscriptionDialogIntent(this, true), Globals.ACTIVITY_WEATHERSUBSCRIPTION);
			break;
		case "UPGRADE_TO_LE":
			viewURL(Globals.getPurchaseURL(this));
			break;
		case "UPGRADE_TO_EXP":
			viewURL(Globals.getUpgradeURL(this, regKey, Globals.EDITION_EXP));
			break;
		case "UPGRADE_TO_PRO":
			viewURL(Globals.getUpgradeURL(this, regKey, Globals.EDITION_PRO));
			break;
		case "upgrade":
			// Here the target edition comes from the result's "edition" int instead of a fixed
			// constant.
			viewURL(Globals.getUpgradeURL(this, regKey, b.getInt("edition")));
			break;
		case "CalibrateMap":
			nativeLib.showCalibrateMapDialog(b.getInt("dbIndex"));
			break;
		case "POINTS_SHOWONMAP":
			// Point results carry float coordinates while the remote result below carries doubles,
			// so each is read with the matching getter.
			nativeLib.gotoCoords(b.getString("desc"), b.getFloat("latitude"), b.getFloat("longitude"), b.getInt("flags"));
			break;
		case "REMOTE_SHOWONMAP":
			nativeLib.gotoCoords(b.getString("dbName"), b.getDouble("latitude"), b.getDouble("longitude"), 0);
			break;
		case "SENDLOCATION":
			nativeLib.sendLocation();
			break;
		case "POINT_ADDED":
		case "POINT_SAVED":
			// A move result writes the four edited strings back into the engine's edit point and
			// moves it; any other request converts the strings to latitude and longitude and
			// passes them to gotoCoords.
			if(requestCode == Globals.ACTIVITY_MOVEPOINT) {
				nativeLib.editPointSetGridStr(b.getString("gridStr"));
				nativeLib.editPointSetNorthingStr(b.getString("northingStr"));
				nativeLib.editPointSetEastingStr(b.getString("eastingStr"));
				nativeLib.editPointSetElevationStr(b.getString("eleStr"));
				nativeLib.movePointToNewCoords();
			} else {
				PointInfoType point = nativeLib.getPointInfoFromFormattedCoords(0, b.getString("northingStr"), b.getString("eastingStr"), b.getString("gridStr"));
				nativeLib.gotoCoords(null, point.latitude, point.longitude, 0);
			}
			break;
		// An "ok" status from any screen starts an offline download with its areaType and endZoom
		// extras.
		case "ok":
			nativeLib.startDownloadOfflineMaps(b.getInt("areaType"), b.getInt("endZoom"));
			break;
		}
		// Redraws after every result, handled or not, so engine changes made above show at once.
		gMapView.invalidate();
	}
}
