// Stand-in for the native engine libPathAwayLib behind NativeLib's native methods: a Robolectric
// shadow of NativeLib. It is plain: no map drawing, no track recording, no route navigation.
// Settings live in the SharedPreferences file "engine"; databases, points and folders are answered
// by EngineData. Licence checks stay refused: no key registers and no map product activates.
package com.galnevel.PathAwayPro.stubs;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.Toast;

import com.galnevel.PathAwayPro.FormattedLocCoord;
import com.galnevel.PathAwayPro.Globals;
import com.galnevel.PathAwayPro.LocationCompareInfo;
import com.galnevel.PathAwayPro.MapInfoType;
import com.galnevel.PathAwayPro.NativeLib;
import com.galnevel.PathAwayPro.PWSLInfo;
import com.galnevel.PathAwayPro.PointInfoType;
import com.galnevel.PathAwayPro.R;
import com.galnevel.PathAwayPro.RemoteDB;
import com.galnevel.PathAwayPro.RemoteDBInfoType;
import com.galnevel.PathAwayPro.RemoteServiceDBInfoType;
import com.galnevel.PathAwayPro.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps the last fix, point averaging and a first-in-first-out queue of pending messages in static
 * fields shared by every shadowed NativeLib instance, and reset() clears the fix, the message
 * queue and EngineData between tests, while each setting is a typed entry in the engine
 * preferences written through put. setGPSLocation records each fix and, once the polling interval
 * in minutes has passed since the last poll, may pull the locations of users sharing with this
 * account from the tracker service. sendLocation pushes the fix to each active send entry through
 * the same HTTP helper, trackerGet. Alerts reach the app as queued title and text pairs, which it
 * reads with the message getters and drops with clearMessage. Account validation reports a busy
 * status for one second of uptime, and the next status query after that settles it by signing in.
 */
@Implements(NativeLib.class)
public class ShadowNativeLib {
	private static final String TAG = "ShadowNativeLib";
	private static final int LEVEL1 = 1, RADIOSTART = 0x10, RADIOSTOP = 0x40;
	private static final double EARTH_NM = 3440.065, EARTH_M = 6371008.8;
	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	private static final int TRIAL_DAYS = 30;

	// {stringID, flags}: stringIDs are StringTable ids (index = id - 100)
	private static final int[][] MAP_DISPLAY = { {1264, Globals.PWSLFLAG_CHECKED}, {1271, Globals.PWSLFLAG_CHECKED},
			{1272, Globals.PWSLFLAG_CHECKED}, {1273, LEVEL1}, {1275, Globals.PWSLFLAG_CHECKED}, {1274, LEVEL1},
			{1281, Globals.PWSLFLAG_CHECKED}, {1283, LEVEL1 | RADIOSTART | Globals.PWSLFLAG_CHECKED}, {1284, LEVEL1 | RADIOSTOP},
			{1285, LEVEL1 | Globals.PWSLFLAG_CHECKED}, {1309, 0} };
	private static final int[][] REMOTE_DISPLAY = { {1287, Globals.PWSLFLAG_CHECKED}, {1291, LEVEL1 | Globals.PWSLFLAG_CHECKED},
			{868, LEVEL1}, {869, LEVEL1}, {870, LEVEL1}, {1357, 0}, {1356, Globals.PWSLFLAG_CHECKED} };
	private static final int[] ALARM_STRINGS = {1298, 1299, 1300, 1317, 1320, 1348};
	private static final String[] ALARM_SOUNDS = {"beephigh1", "beepmed1", "beeplow", "doublebeephigh1", "beepmed2,beephigh1", "beephigh2"};
	private static final int[] DASH_ITEMS = {1379, 1377, 1378, 1383, 1386, 1407, 1392, 1391};
	private static final int[] CONTEXT_STRINGS = {1227, 1263, 1177};
	private static final String[] DATUMS = {"WGS 84", "NAD83", "NAD27 CONUS", "ED50", "OSGB36"};
	private static final String[] SEND_FORMATS = {"PathAway Location Sharing", "PathAway (original)", "NMEA", "Plain text"};
	private static final String[] SEND_FORMAT_IDS = {"PW2", "PW", "NMEA", "TEXT"};
	private static final String[] RECEIVE_FORMATS = {"PathAway Location Sharing", "PathAway (original)"};
	private static final String[] RECEIVE_FORMAT_IDS = {"PW2", "PW"};

	private static double gLat, gLon, gEle;
	private static long gFixTime, gLastPoll;
	private static boolean gAveraging;
	private static int gAvgCount;
	private static double gAvgLat, gAvgLon, gAvgEle;
	private static int gEdition = -1;
	private static boolean gFirstTime, gInJNIThread;
	private static int gSearchState, gProgress, gOnlineState = -1, gBatteryLevel;
	private static boolean gCharging;
	private static final ConcurrentLinkedQueue<String[]> gMessages = new ConcurrentLinkedQueue<String[]>();

	@Resetter
	public static void reset() {
		gLat = gLon = gEle = 0;
		gFixTime = gLastPoll = 0;
		gAveraging = false;
		gAvgCount = 0;
		gEdition = -1;
		gFirstTime = gInJNIThread = false;
		gSearchState = gProgress = gBatteryLevel = 0;
		gOnlineState = -1;
		gMessages.clear();
		EngineData.reset();
	}

	// ---- for EngineData: last fix (degrees, metres, epoch ms; time 0 = no fix yet), units, messages, follow state
	public static double lastLatitude() { return gLat; }
	public static double lastLongitude() { return gLon; }
	public static double lastElevation() { return gEle; }
	public static long lastFixTime() { return gFixTime; }
	/** 0 kilometres, 1 statute miles, 2 nautical miles (the order of prefsdistancestringlist) */
	public static int distanceUnits() { return getInt("distUnits", 0); }
	/** 0 feet, 1 metres, 2 yards */
	public static int elevationUnits() { return getInt("eleUnits", 0); }
	public static void postMessage(String title, String text) { gMessages.add(new String[] {title, text}); }
	/** 0 none, 1 forward, -1 reverse, 2 point */
	public static void setFollowTrackState(int state) { put("followTrackState", state); }

	// ---- helpers
	private static Context ctx() { return ActivityThread.currentApplication(); }
	private static SharedPreferences prefs() { return ctx().getSharedPreferences("engine", Context.MODE_PRIVATE); }
	private static int getInt(String key, int def) { return prefs().getInt(key, def); }
	private static float getFloat(String key, float def) { return prefs().getFloat(key, def); }
	private static String getStr(String key, String def) { return prefs().getString(key, def); }

	private static void put(Object... keysAndValues) {
		SharedPreferences.Editor e = prefs().edit();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			String k = (String) keysAndValues[i];
			Object v = keysAndValues[i + 1];
			if (v instanceof Integer) e.putInt(k, (Integer) v);
			else if (v instanceof Float) e.putFloat(k, (Float) v);
			else if (v instanceof Double) e.putFloat(k, ((Double) v).floatValue());
			else if (v instanceof Long) e.putLong(k, (Long) v);
			else if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
			else e.putString(k, (String) v);
		}
		e.apply();
	}

	private static String str(int resID) { return ctx().getString(resID); }

	/** posts an alert string of the form "kind|title|text|button", or plain text under the given title */
	private static void postAlert(String title, int resID) {
		String[] parts = str(resID).split("\\|");
		if (parts.length >= 3)
			postMessage(parts[1], parts[2]);
		else
			postMessage(title, parts[0]);
	}

	private static String deg(double v) { return String.format(Locale.US, "%.6f", v); }

	private static double parse(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	/** nautical miles to the distance unit */
	static double nmToUnits() {
		switch (distanceUnits()) {
		case 1: return 1.150779;
		case 2: return 1.0;
		default: return 1.852;
		}
	}

	/** metres in one elevation unit */
	static double eleUnitMetres() {
		switch (elevationUnits()) {
		case 1: return 1.0;
		case 2: return 0.9144;
		default: return 0.3048;
		}
	}

	private static double distNM(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * EARTH_NM * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private static PointInfoType point(double lat, double lon, double ele) {
		PointInfoType pt = new PointInfoType();
		pt.latitude = (float) lat;
		pt.longitude = (float) lon;
		pt.elevation = (float) ele;
		pt.formattedGridStr = "";
		pt.formattedNorthingStr = deg(lat);
		pt.formattedEastingStr = deg(lon);
		pt.formattedEleStr = String.format(Locale.US, "%.0f", ele / eleUnitMetres());
		return pt;
	}

	private static int listFlags(String key, int[][] table, int i) {
		return (i >= 0 && i < table.length) ? getInt(key + i, table[i][1]) : 0;
	}

	private static int listString(int[][] table, int i) {
		return (i >= 0 && i < table.length) ? table[i][0] : 0;
	}

	private static String[] list(String key) {
		String s = getStr(key, "");
		return s.length() == 0 ? new String[0] : s.split("\\|");
	}

	private static long firstStart() {
		long t = prefs().getLong("firstStartTime", 0);
		if (t == 0) {
			t = System.currentTimeMillis();
			put("firstStartTime", t);
			gFirstTime = true;
		}
		// a first start stored in the future (the clock was set forward then) counts from now
		if (t > System.currentTimeMillis())
			put("firstStartTime", t = System.currentTimeMillis());
		return t;
	}

	private static int edition() { return gEdition >= 0 ? gEdition : Globals.edition; }

	private static Paint paint(int color, Paint.Style style, float width) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		p.setStyle(style);
		p.setStrokeWidth(width);
		return p;
	}

	private static void drawLine(Canvas canvas, int left, int top, int right, int bottom, int size, int color) {
		canvas.drawLine(left, (top + bottom) / 2f, right, (top + bottom) / 2f, paint(color, Paint.Style.STROKE, Math.max(1, size)));
	}

	private static void drawBox(Canvas canvas, int left, int top, int right, int bottom, int size, int color, int fillColor) {
		canvas.drawRect(left, top, right, bottom, paint(fillColor, Paint.Style.FILL, 0));
		canvas.drawRect(left, top, right, bottom, paint(color, Paint.Style.STROKE, Math.max(1, size)));
	}

	// ---- lifecycle
	@Implementation protected static void __staticInitializer__() {}

	@Implementation
	protected int startApplication(Activity inActivity, int inStartupOptions, int inOSVersion) {
		firstStart();
		Globals.LogD(TAG, "startApplication options " + inStartupOptions);
		return 0;
	}
	@Implementation protected int startApplication2() { return 0; }
	@Implementation protected int startApplication3() { return 0; }
	@Implementation protected int startApplication4() { return 0; }
	@Implementation protected void initStartupGlobals() {}
	@Implementation protected void setEdition(int edition, boolean editionActivated, boolean demoMode) { gEdition = edition; }
	@Implementation protected int prepareForJNIBackgroundThread() { return 0; }
	@Implementation protected int startJNIBackgroundThread() { gInJNIThread = true; return 0; }
	@Implementation protected int stopJNIBackgroundThread() { gInJNIThread = false; return 0; }
	@Implementation protected int attachMainThread() { return 0; }
	@Implementation protected boolean firstTime() { firstStart(); return gFirstTime; }
	@Implementation protected void setProgressState(int inProgressState) { gProgress = inProgressState; }
	@Implementation protected int getProgressPct() { return gProgress; }
	@Implementation protected void setOnlineState(int inOnlineState) { gOnlineState = inOnlineState; }
	@Implementation protected void setBatteryState(int batteryLevel, boolean isCharging) { gBatteryLevel = batteryLevel; gCharging = isCharging; }
	@Implementation protected void freeWebMapSettingsData() {}
	@Implementation protected void remoteReceivedSharingUsers(RemoteDBInfoType[] infoRec, long callbackPtr) {}

	/**
	 * Sends the last fix, with the signed-in account id, to the tracker service of each active send
	 * entry (type 0): one request to the service's sendaddress each. The failure message only when
	 * nothing was sent.
	 */
	@Implementation
	protected int sendLocation() {
		int sent = 0;
		RemoteDB db = new RemoteDB(ctx());
		if (Globals.mLoginState == 0 && gFixTime != 0 && db.remotesOpen(ctx(), -1, 0) == 0) {
			int count = db.selectRemotesGetCount(ctx());
			for (int i = 0; i < count; i++) {
				RemoteDBInfoType entry = db.selectRemotesGetDBInfo(ctx(), i);
				RemoteServiceDBInfoType service = db.getRemoteServiceDBInfo(ctx(), entry.service);
				if (entry.state != 1 || service == null)
					continue;
				JSONObject reply = trackerGet(service.sendaddress + "?accountid=" + Uri.encode(Globals.mLoginUserID) + "&latitude=" + deg(gLat)
						+ "&longitude=" + deg(gLon) + "&elevation=" + String.format(Locale.US, "%.1f", gEle) + "&time=" + gFixTime / 1000);
				if (reply != null && "SUCCESS".equals(reply.optString("status")))
					sent++;
			}
			db.selectRemotesClose(ctx());
		}
		if (sent > 0)
			return 0;
		postAlert(str(R.string.pw59sendlocationstring), R.string.pw42locationsendfailedstring);
		return -1;
	}

	/**
	 * With "Receive from the web" on (bit 2) and signed in: asks the tracker for the users sharing
	 * with this account and writes the last location of each as a received row, updating that
	 * account's row when there is one.
	 */
	private static void receiveRemoteLocations() {
		if ((getInt("receiveOptions", 0) & 2) == 0 || Globals.mLoginState != 0)
			return;
		gLastPoll = System.currentTimeMillis();
		RemoteDB db = new RemoteDB(ctx());
		RemoteServiceDBInfoType tracker = db.getRemoteServiceDBInfo(ctx(), "PWGPSTracker");
		JSONObject reply = tracker == null ? null : trackerGet(tracker.retrieveaddress + "?op=getsharingwithmeusers&accountid="
				+ Uri.encode(Globals.mLoginUserID) + "&email=" + Uri.encode(Globals.mLoginUserName));
		JSONArray users = reply == null ? null : reply.optJSONArray("data");
		for (int i = 0; users != null && i < users.length(); i++) {
			JSONObject u = users.optJSONObject(i);
			if (u == null || !u.has("latitude"))
				continue;
			String userID = u.optString("userID"), email = u.optString("shareUserEmail");
			double time = u.optLong("time");
			RemoteDBInfoType old = db.getRemoteDBInfoByUserID(ctx(), 1, userID);
			db.remoteWriteRecord(ctx(), old == null ? -1 : old.id, email, "", email, userID, time, u.optDouble("latitude"),
					u.optDouble("longitude"), u.optDouble("elevation", 0), time, 0, 0, old == null ? 0 : old.trackInfoFlags,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "");
		}
	}

	/** GETs a tracker address; its JSON reply, or null when there was none. */
	private static JSONObject trackerGet(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			StringBuilder body = new StringBuilder();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;)
					body.append(line);
			} finally {
				c.disconnect();
			}
			return new JSONObject(body.toString());
		} catch (Exception e) {
			Globals.LogD(TAG, "tracker request failed: " + url + " " + e);
			return null;
		}
	}

	@Implementation
	protected int showMap(String name, String dbType, int dbIndex, boolean isActive) {
		if ("map".equals(dbType)) {
			if (name == null || !new File(name).exists()) {
				postAlert(str(R.string.mapdlgshowmap), R.string.pw59mapnotfoundstring);
				return -1;
			}
			put("selectedMapName", name);
		} else {
			// a track or route: go to its start
			PointInfoType start = EngineData.firstPoint(dbType, dbIndex);
			if (start != null)
				gotoCoords(name, start.latitude, start.longitude, 0);
		}
		return 0;
	}
	@Implementation protected String getSelectedMapName() { return getStr("selectedMapName", ""); }
	@Implementation protected boolean canCalibrateMap(int mapIndex) { return false; }
	@Implementation protected void showCalibrateMapDialog(int mapIndex) {}
	@Implementation protected boolean supportsLocalMaps() { return true; }
	@Implementation protected int GPSUseNMEA() { return getInt("useNMEA", 0); }

	// ---- messages
	@Implementation protected boolean isMessageWaiting() { return !gMessages.isEmpty(); }
	@Implementation protected String getMessageTitle() { String[] m = gMessages.peek(); return m == null ? "" : m[0]; }
	@Implementation protected String getMessageText() { String[] m = gMessages.peek(); return m == null ? "" : m[1]; }
	@Implementation protected void clearMessage() { gMessages.poll(); }

	// ---- licence, trial, edition
	@Implementation
	protected int register(String regKey) {
		postAlert(str(R.string.aboutregisterbutton), R.string.regkeyinvalidalert);
		return -1;
	}
	@Implementation protected boolean isRegistered() { return false; }
	@Implementation protected String getCurrentRegKey() { return ""; }
	@Implementation protected int getTempRegkey() { return 0; }
	@Implementation protected String getCurrentCompanyID() { return ""; }
	@Implementation protected int getTotalTrialDays() { return TRIAL_DAYS; }
	/** counts from the first start to the latest time seen, so setting the clock back gains no days */
	@Implementation
	protected int getDaysUsed() {
		long first = firstStart(), now = Math.max(System.currentTimeMillis(), prefs().getLong("lastSeenTime", 0));
		put("lastSeenTime", now);
		return (int) (Math.max(0, now - first) / DAY_MS);
	}
	@Implementation protected boolean isExpired() { return getDaysUsed() >= TRIAL_DAYS; }
	@Implementation protected int getMaxOperatorMode() { return 1; }
	@Implementation protected int getOperatorMode() { return 1; }
	@Implementation protected String getOperatorName() { return getStr("operatorName", ""); }
	@Implementation
	protected void setLoggedInState(int loggedInState, String email, String userName) {
		put("loggedInState", loggedInState, "loginEmail", email == null ? "" : email, "loginUserName", userName == null ? "" : userName);
	}
	@Implementation protected void setOperatorName(String operatorName) { put("operatorName", operatorName == null ? "" : operatorName); }

	@Implementation
	protected boolean supportsFeature(int featureID) {
		if (!isRegistered() && isExpired())
			return false;
		return edition() >= Globals.EDITION_PRO || (edition() >= Globals.EDITION_EXP && featureID != Globals.FEATURE_FOLDERS);
	}

	@Implementation
	protected void reportProEdition() {
		Toast.makeText(ctx(), R.string.featureonlyinprostring, Toast.LENGTH_LONG).show();
	}

	// ---- map store account (signed in by SignInStandIn) and products (activation refused)
	private static final String[] MAP_PRODUCTS = {"Topo Maps", "Nautical Charts"};
	private static long gXTBusyUntil;

	/** 2 for one second after validateXTraverseAccount, then 1|16 (signed in, product list ready) or 0 */
	@Implementation
	protected int getXTraverseStatus() {
		int status = getInt("xtStatus", 0);
		if ((status & 2) != 0 && SystemClock.uptimeMillis() >= gXTBusyUntil) {
			status = SignInStandIn.signIn(getXTraverseAccountName(), getXTraversePassword()) >= 0 ? 1 | 16 : 0;
			put("xtStatus", status);
			if (status == 0)
				postAlert(str(R.string.pw55accountsettingsform), R.string.pw59accountnotsetupstring);
		}
		return status;
	}
	@Implementation protected void setXTraverseAccountInfo(String name, String password) { put("xtAccount", name == null ? "" : name, "xtPassword", password == null ? "" : password); }
	@Implementation protected String getXTraverseAccountName() { return getStr("xtAccount", ""); }
	@Implementation protected String getXTraversePassword() { return getStr("xtPassword", ""); }

	@Implementation
	protected void validateXTraverseAccount() {
		gXTBusyUntil = SystemClock.uptimeMillis() + 1000;
		put("xtStatus", 2);
	}
	@Implementation protected int getLibMapSource() { return 8; }
	@Implementation protected int XTraverseLibGetSelectedTypeIndex() { return getInt("xtType", 0); }
	@Implementation protected int setXTraverseLibType(int source, int typeIndex) { put("xtType", typeIndex); return 0; }
	@Implementation protected String[] getXTraverseLibMapList() { return (getXTraverseStatus() & 16) != 0 ? MAP_PRODUCTS.clone() : new String[0]; }
	@Implementation protected int XTraverseRequestProductCatalog(int source, boolean refresh) { return 0x2000; }
	@Implementation protected int getXTraverseMapCatalogCount() { return 0; }
	@Implementation protected MapInfoType getXTraverseMapCatalogItem(int itemIndex) { return null; }
	@Implementation protected boolean getXTraverseProductIsActivated(int index) { return false; }
	@Implementation protected boolean getXTraverseLibMapProductIsActivated(int index) { return false; }

	@Implementation
	protected boolean XTraverseLibMapProductActivate(int inIndex, boolean inStoreKey) {
		postAlert("X-Traverse", R.string.pw50servicenotactivatedstring);
		return false;
	}

	@Implementation
	protected int XTraverseDecryptMap(int source, int productIndex, int itemIndex) {
		postAlert("X-Traverse", R.string.pw50servicenotactivatedstring);
		return -1;
	}

	// ---- location
	@Implementation
	protected void setGPSLocation(float speedAccuracy, double latitude, double longitude, double elevation, double speedKnotsTrue, float course, float speedMPS, boolean elevationNear) {
		gLat = latitude;
		gLon = longitude;
		gEle = elevation;
		gFixTime = System.currentTimeMillis();
		if (gAveraging) {
			gAvgCount++;
			gAvgLat += latitude;
			gAvgLon += longitude;
			gAvgEle += elevation;
		}
		// received locations are polled at most once per polling interval (minutes)
		if (gFixTime - gLastPoll >= getFloat("receivePolling", 5f) * 60000)
			receiveRemoteLocations();
	}

	@Implementation
	protected PointInfoType getCurrentGPSLocation() {
		PointInfoType pt = point(gLat, gLon, gEle);
		pt.timeStamp = gFixTime / 1000;
		return pt;
	}

	@Implementation
	protected int startAveraging(int options) {
		gAveraging = true;
		gAvgCount = 0;
		gAvgLat = gAvgLon = gAvgEle = 0;
		return 0;
	}
	@Implementation protected int stopAveraging() { gAveraging = false; return 0; }

	@Implementation
	protected PointInfoType getCurrentAveragedLocation() {
		if (gAvgCount == 0)
			return null;
		PointInfoType pt = point(gAvgLat / gAvgCount, gAvgLon / gAvgCount, gAvgEle / gAvgCount);
		pt.id = gAvgCount;
		return pt;
	}

	@Implementation
	protected FormattedLocCoord getFormattedCoords(int coordIndex, float latitude, float longitude) {
		FormattedLocCoord c = new FormattedLocCoord();
		c.gridStr = "";
		c.latStr = deg(latitude);
		c.longStr = deg(longitude);
		c.hasGrid = 0;
		return c;
	}

	@Implementation
	protected String getFormattedLocStrSingleLine(int coordIndex, double latitude, double longitude) {
		return deg(latitude) + ", " + deg(longitude);
	}

	@Implementation
	protected PointInfoType getPointInfoFromFormattedCoords(int coordIndex, String northing, String easting, String grid) {
		double lat = parse(northing), lon = parse(easting);
		return point(Double.isNaN(lat) ? 0 : lat, Double.isNaN(lon) ? 0 : lon, 0);
	}

	/** Moves the point by distanceStr (elevation units, as the screens label it) along headingStr (degrees). */
	@Implementation
	protected PointInfoType calcLocation(float latitude, float longitude, String distanceStr, String headingStr) {
		double dist = parse(distanceStr), heading = parse(headingStr);
		if (Double.isNaN(dist) || Double.isNaN(heading))
			return null;
		double d = dist * eleUnitMetres() / EARTH_M, b = Math.toRadians(heading);
		double p1 = Math.toRadians(latitude), l1 = Math.toRadians(longitude);
		double p2 = Math.asin(Math.sin(p1) * Math.cos(d) + Math.cos(p1) * Math.sin(d) * Math.cos(b));
		double l2 = l1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(p1), Math.cos(d) - Math.sin(p1) * Math.sin(p2));
		double lon = (Math.toDegrees(l2) + 540) % 360 - 180;
		return point(Math.toDegrees(p2), lon, 0);
	}

	@Implementation
	protected LocationCompareInfo calcDistBetweenFormattedPoints(String grid, String northing, String easting, String oldGrid, String oldNorthing, String oldEasting, int flags) {
		LocationCompareInfo info = new LocationCompareInfo();
		double lat1 = parse(northing), lon1 = parse(easting), lat2 = parse(oldNorthing), lon2 = parse(oldEasting);
		info.distToNM = (Double.isNaN(lat1 + lon1 + lat2 + lon2)) ? 0 : distNM(lat1, lon1, lat2, lon2);
		info.distToStr = String.format(Locale.US, "%.2f", info.distToNM * nmToUnits());
		info.distToUnits = " " + getDistUnitsLabel();
		return info;
	}

	@Implementation
	protected void gotoCoords(String name, double latitude, double longitude, int options) {
		put("mapCenterLat", latitude, "mapCenterLon", longitude, "mapCenterName", name == null ? "" : name);
	}

	@Implementation protected boolean isGridFormat(int coordIndex) { return false; }
	@Implementation protected String getCoordNameStr(int coordIndex) { return str(R.string.pw43ddddddstring); }
	@Implementation protected String getCoordDatumName(int coordIndex) { return DATUMS[Math.min(getPrefsCoordsDefaultDatumIndex(coordIndex), DATUMS.length - 1)]; }

	// ---- units
	@Implementation
	protected String getDistUnitsLabel() {
		int[] ids = {R.string.kmstring, R.string.mistring, R.string.nmstring};
		return str(ids[Math.min(Math.max(distanceUnits(), 0), 2)]);
	}

	@Implementation
	protected String getSpeedUnitsLabel() {
		int[] ids = {R.string.kphstring, R.string.mphstring, R.string.knotsstring};
		return str(ids[Math.min(Math.max(distanceUnits(), 0), 2)]);
	}

	@Implementation
	protected String getElevationUnitsFullStr() {
		int[] ids = {R.string.pw41feetstring, R.string.pw41metresstring, R.string.pw41yardsstring};
		return str(ids[Math.min(Math.max(elevationUnits(), 0), 2)]);
	}
	@Implementation protected double getDistUnitsMultiplyer() { return nmToUnits(); }

	// ---- general settings (argument order as the callers pass it)
	@Implementation
	protected void setPrefsGeneral(int eleUnits, int distUnits, int stayOn, int autoRotateScreen) {
		put("eleUnits", eleUnits, "distUnits", distUnits, "stayOn", stayOn, "autoRotate", autoRotateScreen);
	}
	@Implementation protected void setPrefsGeneralPro(int courseDisplay, int areaUnits, int volumeUnits) { put("courseDisplay", courseDisplay, "areaUnits", areaUnits, "volumeUnits", volumeUnits); }
	@Implementation protected int getPrefsGeneralDistUnits() { return distanceUnits(); }
	@Implementation protected int getPrefsGeneralEleUnits() { return elevationUnits(); }
	@Implementation protected int getPrefsGeneralStayOn() { return getInt("stayOn", 0); }
	@Implementation protected int getPrefsGeneralAutoRotateScreen() { return getInt("autoRotate", 0); }
	@Implementation protected int getPrefsGeneralCourseDisplay() { return getInt("courseDisplay", 0); }
	@Implementation protected int getPrefsGeneralLocAreaUnits() { return getInt("areaUnits", 0); }
	@Implementation protected int getPrefsGeneralVolumeUnits() { return getInt("volumeUnits", 0); }
	@Implementation protected void setPrefsStartup(int startupPrefs) { put("startupPrefs", startupPrefs); }
	@Implementation protected int getPrefsGeneralStartupPrefs() { return getInt("startupPrefs", 0); }
	@Implementation protected void setPrefsGeneralCompassType(int compassType) { put("compassType", compassType); }
	@Implementation protected int getPrefsGeneralCompassType() { int t = getInt("compassType", 0); return (t == 0 || t == 1) ? t : 0; }
	@Implementation protected void setPrefsWindSpeedUnits(int windSpeedUnits) { put("windUnits", windSpeedUnits); }
	@Implementation protected int getPrefsWindSpeedUnits() { return getInt("windUnits", 0); }
	@Implementation protected void setPrefsTemperatureUnits(int temperatureUnits) { put("tempUnits", temperatureUnits); }
	@Implementation protected int getPrefsTemperatureUnits() { return getInt("tempUnits", 0); }
	@Implementation protected void setPrefsUseCompassSpeedBelow(float speed) { put("compassBelowSpeed", speed); }
	@Implementation protected float getPrefsUseCompassSpeedBelow() { return getFloat("compassBelowSpeed", 1.0f); }

	// ---- coordinates (per slot; output is always decimal degrees)
	@Implementation
	protected void setPrefsCoords(int coordIndex, int format, int datumIndex, int useMapDatum) {
		put("coordFormat" + coordIndex, format, "coordDatum" + coordIndex, datumIndex, "coordUseMapDatum" + coordIndex, useMapDatum, "formatDatum" + format, datumIndex);
	}
	@Implementation protected int getPrefsCoordsLocPositionFormat(int coordIndex) { return Math.max(0, getInt("coordFormat" + coordIndex, 2)); }
	@Implementation protected int getPrefsCoordsDefaultDatumIndex(int coordIndex) { return Math.max(0, getInt("coordDatum" + coordIndex, 0)); }
	@Implementation protected int getPrefsCoordsUseMapDatum(int coordIndex) { return getInt("coordUseMapDatum" + coordIndex, 0); }
	/** The datum last saved with this format, or -1 (leave the datum alone) for a format never saved */
	@Implementation protected int getPrefsCoordsDatumIndexForFormat(int format) { return getInt("formatDatum" + format, -1); }
	@Implementation protected String[] getDatumStringList() { return DATUMS.clone(); }

	// ---- map display, remote map display and alarm lists
	@Implementation protected int initPrefsMapDisplay() { return MAP_DISPLAY.length; }
	@Implementation protected int getPrefsMapDisplayFlags(int index) { return listFlags("mapDisplay", MAP_DISPLAY, index); }
	@Implementation protected int getPrefsMapDisplayStringID(int index) { return listString(MAP_DISPLAY, index); }
	@Implementation protected void setPrefsMapDisplayFlag(int index, int flags) { put("mapDisplay" + index, flags); }
	@Implementation protected void setPrefsMapDisplay() {}
	@Implementation protected int initRemoteMapDisplay() { return REMOTE_DISPLAY.length; }
	@Implementation protected int getRemoteMapDisplayFlags(int index) { return listFlags("remoteDisplay", REMOTE_DISPLAY, index); }
	@Implementation protected int getRemoteMapDisplayStringID(int index) { return listString(REMOTE_DISPLAY, index); }
	@Implementation protected void setRemoteMapDisplayFlag(int index, int flags) { put("remoteDisplay" + index, flags); }
	@Implementation protected void setRemoteMapDisplay() {}

	@Implementation protected int initPrefsAlarmsDisplay() { return ALARM_STRINGS.length; }
	@Implementation protected int getPrefsAlarmsDisplayStringID(int index) { return (index >= 0 && index < ALARM_STRINGS.length) ? ALARM_STRINGS[index] : 0; }

	/** index -1 is "all alarms" (0/1); the alarms are one flat level, so a flag word is 0 or Globals.PWSLFLAG_CHECKED */
	@Implementation
	protected int getPrefsAlarmsDisplayFlag(int index) {
		if (index < 0)
			return getInt("alarmsAll", 1);
		return getInt("alarmOn" + index, 1) != 0 ? Globals.PWSLFLAG_CHECKED : 0;
	}

	/** takes both SettingsAlarms' flag word and EditAlarmsDialog's 0/1 */
	@Implementation
	protected void setPrefsAlarmsDisplayFlag(int index, int flags) {
		if (index < 0)
			put("alarmsAll", flags != 0 ? 1 : 0);
		else
			put("alarmOn" + index, ((flags & Globals.PWSLFLAG_CHECKED) != 0 || flags == 1) ? 1 : 0);
	}
	@Implementation protected void setPrefsAlarmsDisplay() {}

	@Implementation
	protected int setPrefsAlarmSound(int index, String soundID, String fileName) {
		put("alarmCustom" + index, soundID == null, "alarmFile" + index, fileName == null ? "" : fileName);
		if (soundID != null)
			put("alarmSound" + index, soundID);
		return 0;
	}

	@Implementation
	protected String getPrefsAlarmIDStr(int index) {
		return getStr("alarmSound" + index, (index >= 0 && index < ALARM_SOUNDS.length) ? ALARM_SOUNDS[index] : ALARM_SOUNDS[0]);
	}

	@Implementation
	protected int getPrefsAlarmID(int index) {
		return prefs().getBoolean("alarmCustom" + index, false) ? 255 : Math.max(0, Util.findAlarmSoundIndex(getPrefsAlarmIDStr(index)));
	}
	@Implementation protected String getPrefsAlarmFileName(int index) { return getStr("alarmFile" + index, ""); }

	// ---- selection lists: getSLInfo gives the dashboard items (commandID = item id 1..n)
	@Implementation
	protected PWSLInfo[] getSLInfo(int listID) {
		PWSLInfo[] rows = new PWSLInfo[DASH_ITEMS.length];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new PWSLInfo();
			rows[i].commandID = i + 1;
			rows[i].stringID = DASH_ITEMS[i];
		}
		return rows;
	}

	@Implementation
	protected PWSLInfo[] getContextSLInfo(int contextID) {
		PWSLInfo[] rows = new PWSLInfo[CONTEXT_STRINGS.length];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new PWSLInfo();
			rows[i].commandID = contextID + i + 1;
			rows[i].stringID = CONTEXT_STRINGS[i];
			rows[i].flags = 0x100;
		}
		return rows;
	}

	// ---- tracking, route, point, time, radials, profile settings
	@Implementation protected int setTrackingTrackRecordBy(int value) { put("trackRecordBy", value); return 0; }
	@Implementation protected int getPrefsTrackingTrackRecordBy() { return getInt("trackRecordBy", 1 | 4); }
	@Implementation protected int setTrackingTimeIntervalIndex(int value) { put("trackTimeIndex", value); return 0; }
	@Implementation protected int getTrackingTimeIntervalIndex() { return Math.max(0, getInt("trackTimeIndex", 0)); }
	@Implementation protected int setTrackingDistInterval(float value) { put("trackDistInterval", value); return 0; }
	@Implementation protected float getTrackingDistInterval() { return getFloat("trackDistInterval", 0.1f); }
	@Implementation protected int setTrackingElevationCorrection(float value) { put("eleCorrection", value); return 0; }
	@Implementation protected float getTrackingElevationCorrection() { return getFloat("eleCorrection", 0f); }

	@Implementation
	protected void setPrefsRouteWarnings(int offTrackState, float offTrackThreshold, int elevationState, float elevationThreshold) {
		put("offTrackState", offTrackState, "offTrackThreshold", offTrackThreshold, "eleWarnState", elevationState, "eleWarnThreshold", elevationThreshold);
	}
	@Implementation protected int getOffTrackWarningState() { return getInt("offTrackState", 0); }
	@Implementation protected float getOffTrackWarningThreshold() { return getFloat("offTrackThreshold", 0.1f); }
	@Implementation protected int getElevationWarningState() { return getInt("eleWarnState", 0); }
	@Implementation protected float getElevationWarningThreshold() { return getFloat("eleWarnThreshold", 100f); }

	@Implementation
	protected void setPrefsRouteNavigationType(int sequenceState, int proximityState, float proximityRadius, int manualState) {
		put("routeSequence", sequenceState, "routeProximity", proximityState, "routeProximityRadius", proximityRadius, "routeManual", manualState);
	}
	@Implementation protected int getFollowRoutesInSequenceState() { return getInt("routeSequence", 1); }
	@Implementation protected int getRoutePtProximityState() { return getInt("routeProximity", 0); }
	@Implementation protected float getRoutePtProximityRadius() { return getFloat("routeProximityRadius", 0.05f); }
	@Implementation protected int getFollowRoutesInSequenceManualState() { return getInt("routeManual", 0); }
	@Implementation protected int getFollowTrackState() { return getInt("followTrackState", 0); }

	@Implementation
	protected void setPrefsPointPrefs(float proximityRadius, int namingFormat, String namingPrefix, String namingStartNum, float widthIcons, float widthText) {
		put("ptProximity", proximityRadius, "ptNamingFormat", namingFormat, "ptNamingPrefix", namingPrefix == null ? "" : namingPrefix,
				"ptNamingStart", namingStartNum == null ? "" : namingStartNum, "ptWidthIcons", widthIcons, "ptWidthText", widthText);
	}
	@Implementation protected float getPtProximityRadius() { return getFloat("ptProximity", 0.05f); }
	@Implementation protected int getAutoPtNamingFormat() { return Math.max(0, getInt("ptNamingFormat", 0)); }
	@Implementation protected String getAutoPtNamingPrefix() { return getStr("ptNamingPrefix", "WP"); }
	@Implementation protected String getAutoPtNamingStartNum() { return getStr("ptNamingStart", "1"); }
	@Implementation protected float getPtViewWidthIcons() { return getFloat("ptWidthIcons", 5f); }
	@Implementation protected float getPtViewWidthText() { return getFloat("ptWidthText", 1f); }

	@Implementation
	protected void setPrefsTime(boolean useRecordedTrackSpeed, int etaEstimateOn, float etaCustomSpeed, int dashDetailOptions) {
		put("useRecordedSpeed", useRecordedTrackSpeed, "etaOn", etaEstimateOn, "etaSpeed", etaCustomSpeed, "dashDetail", dashDetailOptions);
	}
	@Implementation protected boolean getUseRecordedTrackSpeed() { return prefs().getBoolean("useRecordedSpeed", false); }
	@Implementation protected int getETAEstimateOn() { return Math.max(0, getInt("etaOn", 0)); }
	@Implementation protected float getETACustomSpeed() { return getFloat("etaSpeed", 3f); }
	@Implementation protected int getDashDetailOptions() { return getInt("dashDetail", 0); }
	@Implementation protected void setDashboardOptions(int portraitOpt, int landscapeOpt) { put("dashPortrait", portraitOpt, "dashLandscape", landscapeOpt); }
	@Implementation protected int getDashSpecialOptionsPortrait() { return getInt("dashPortrait", 1); }
	@Implementation protected int getDashSpecialOptionsLandscape() { return getInt("dashLandscape", 1); }

	@Implementation
	protected void dashItemSetSetting(int dashItem, int setting, int selectedID, int dataFont, int unitsFont, int dashType) {
		put("dash" + dashItem + ".0", setting, "dash" + dashItem + ".1", selectedID, "dash" + dashItem + ".2", dataFont,
				"dash" + dashItem + ".3", unitsFont, "dash" + dashItem + ".4", dashType);
	}

	/** settingID 0..4 in dashItemSetSetting's order: setting, selected item id, data font, units font, type */
	@Implementation
	protected int dashItemGetSetting(int dashItem, int settingID) {
		int[] defaults = {0, dashItem % DASH_ITEMS.length + 1, 3, 3, 0};
		return (settingID >= 0 && settingID < defaults.length) ? getInt("dash" + dashItem + "." + settingID, defaults[settingID]) : 0;
	}

	@Implementation protected void setRadialsType(int radialsType) { put("radialsType", radialsType); }
	@Implementation protected int getRadialsType() { int t = getInt("radialsType", 0); return (t >= 0 && t <= 2) ? t : 0; }
	@Implementation protected void setRadialsDistStr(String radialsDist) { put("radialsDist", radialsDist == null ? "" : radialsDist); }
	@Implementation protected String getRadialsDistStr() { return getStr("radialsDist", "1,2,5"); }
	@Implementation protected void setRadialsTimeStr(String radialsTime) { put("radialsTime", radialsTime == null ? "" : radialsTime); }
	@Implementation protected String getRadialsTimeStr() { return getStr("radialsTime", "0:15,0:30,1:00"); }

	@Implementation protected void setPrefsProfile(int showType, int showSpeed, int showElev) { put("profileType", showType, "profileSpeed", showSpeed, "profileElev", showElev); }
	@Implementation protected int getPrefsProfileShowType() { int t = getInt("profileType", 0); return (t == 0 || t == 1) ? t : 0; }
	@Implementation protected int getPrefsProfileShowSpeed() { return getInt("profileSpeed", 0); }
	@Implementation protected int getPrefsProfileShowElev() { return getInt("profileElev", 1); }

	// ---- line styles and position marker ({type, size, color, fill})
	private static int[] lineStyleDefault(String name) {
		if ("trackline".equals(name) || "othertrack".equals(name))
			return new int[] {0, 9, 0xFF0000FF, 0xFF0000FF};
		if ("dashboard".equals(name) || "pointlabel".equals(name))
			return new int[] {0, 1, 0xFF000000, 0xFFFFFFFF};
		return new int[] {1, 5, 0xFFFF0000, 0xFFFF0000};
	}

	private static int lineStyle(String name, boolean isDefault, int field) {
		String[] keys = {"type", "size", "color", "fill"};
		int def = lineStyleDefault(name)[field];
		return isDefault ? def : getInt("ls." + name + "." + keys[field], def);
	}
	@Implementation protected int getLineStyleType(String name, boolean isDefault) { return lineStyle(name, isDefault, 0); }
	@Implementation protected int getLineStyleSize(String name, boolean isDefault) { return lineStyle(name, isDefault, 1); }
	@Implementation protected int getLineStyleColor(String name, boolean isDefault) { return lineStyle(name, isDefault, 2); }
	@Implementation protected int getLineStyleFillColor(String name, boolean isDefault) { return lineStyle(name, isDefault, 3); }

	@Implementation
	protected void setLineStyleAttr(String name, int style, int size, int color, int fillColor) {
		put("ls." + name + ".type", style, "ls." + name + ".size", size, "ls." + name + ".color", color, "ls." + name + ".fill", fillColor);
	}
	@Implementation protected void setPositionMarker(int type, int size, int color) { put("markerType", type, "markerSize", size, "markerColor", color); }
	@Implementation protected int getPositionMarkerType() { return getInt("markerType", 0); }
	@Implementation protected int getPositionMarkerSize() { return getInt("markerSize", 10); }
	@Implementation protected int getPositionMarkerColor() { return getInt("markerColor", 0xFFFF0000); }
	@Implementation protected int getSolidUIForegroundColor() { return 0xFF202020; }
	@Implementation protected int getUIBackgroundColor() { return 0xFFFFFFFF; }

	// ---- activities
	@Implementation
	protected void setActivityType(String activityType) {
		String a = activityType == null ? "" : activityType;
		StringBuilder recent = new StringBuilder(a);
		int n = 1;
		for (String r : list("recentActivities"))
			if (!r.equals(a) && n++ < 5)
				recent.append('|').append(r);
		put("activity", a, "recentActivities", a.length() == 0 ? "" : recent.toString());
	}
	@Implementation protected String getCurrentActivityState() { return getStr("activity", ""); }
	@Implementation protected String[] getRecentActivitiesList() { return list("recentActivities"); }
	@Implementation protected String[] getRecentPointIconsList() { return list("recentPointIcons"); }

	// ---- location sharing settings (argument order as the callers pass it)
	@Implementation protected void setRemoteTrackingOptions(int options) { put("remoteTracking", options); }
	@Implementation protected int getRemoteTrackingOptions() { return getInt("remoteTracking", 0); }

	@Implementation
	protected void setRemoteSendFrequency(int frequencyType, double distInterval, double timeInterval, double retryInterval) {
		put("sendType", frequencyType, "sendTime", timeInterval, "sendDist", distInterval, "sendRetry", retryInterval);
	}
	@Implementation protected int getRemoteSendFrequencyType() { int t = getInt("sendType", 0); return (t >= 0 && t <= 2) ? t : 0; }
	@Implementation protected double getRemoteSendFrequencyTimeInterval() { return getFloat("sendTime", 5f); }
	@Implementation protected double getRemoteSendFrequencyDistInterval() { return getFloat("sendDist", 0.5f); }
	@Implementation protected double getRemoteSendFrequencyRetryInterval() { return getFloat("sendRetry", 5f); }
	@Implementation protected double getRemoteSendFrequencyTimeIntervalMinimum() { return 0.17; }
	@Implementation protected double getRemoteSendFrequencyDistIntervalMinimum() { return 0.01; }
	@Implementation protected int setReceiveTrackingUserOptions(int options, double pollingInterval) { put("receiveOptions", options, "receivePolling", pollingInterval); receiveRemoteLocations(); return 0; }
	@Implementation protected int getReceiveTrackingUserOptions() { return getInt("receiveOptions", 0); }
	@Implementation protected double getReceivePollingInterval() { return getFloat("receivePolling", 5f); }
	@Implementation protected void setRemoteAutoCenterInterval(int interval) { put("autoCenterInterval", interval); }
	@Implementation protected int getRemoteTrackingAutoCenterTimeInterval() { return getInt("autoCenterInterval", 10); }
	@Implementation protected String[] getRemoteSendFormatsStringList() { return SEND_FORMATS.clone(); }
	@Implementation protected String[] getRemoteReceiveFormatsStringList() { return RECEIVE_FORMATS.clone(); }
	@Implementation protected String getRemoteSendFormatID(int index) { return (index >= 0 && index < SEND_FORMAT_IDS.length) ? SEND_FORMAT_IDS[index] : null; }
	@Implementation protected String getRemoteRetrieveFormatID(int index) { return (index >= 0 && index < RECEIVE_FORMAT_IDS.length) ? RECEIVE_FORMAT_IDS[index] : null; }

	// ---- web maps and address search
	private static String filesPath(String name) { return new File(ctx().getFilesDir(), name).getAbsolutePath(); }
	@Implementation protected String getWebMapsDefaultFolder() { return filesPath("PWWebMaps"); }
	@Implementation protected String getWebMapsFolder(int usageOptions) { return getStr("webMapsFolder", getWebMapsDefaultFolder()); }
	@Implementation protected String getWebMapsTempFolder(int usageOptions) { return filesPath("PWWebMapsTemp"); }
	@Implementation protected int setWebMapsFolder(String folder) { put("webMapsFolder", folder == null ? "" : folder); return 0; }

	@Implementation
	protected void setWebMapSource(int source, int type, int downloadState, int showCachedState) {
		put("webMapSource", source, "webMapType", type, "webMapDownload", downloadState, "webMapShowCached", showCachedState);
	}
	@Implementation protected int getWebMapSource() { return Math.max(0, getInt("webMapSource", 2)); }
	@Implementation protected int getWebMapType() { return Math.max(0, getInt("webMapType", 0)); }
	@Implementation protected int getWebMapDownloadState() { return getInt("webMapDownload", 1); }
	@Implementation protected int getWebMapShowCachedMapsState() { return getInt("webMapShowCached", 1); }
	@Implementation protected void setWebMapAdjustScale(int scale) { put("webMapAdjustScale", scale); }
	@Implementation protected int getWebMapAdjustScale() { return getInt("webMapAdjustScale", 0); }

	/** tiles of one start-level tile down to the end level */
	@Implementation
	protected int calcSpaceRequiredForOfflineMaps(int startZoom, int endZoom) {
		long count = 0;
		for (int z = 0; z <= Math.abs(endZoom - startZoom) && count < Integer.MAX_VALUE; z++)
			count += 1L << (2 * Math.min(z, 30));
		return (int) Math.min(count, Integer.MAX_VALUE);
	}

	@Implementation
	protected int startDownloadOfflineMaps(int areaType, int endZoom) {
		postMessage(str(R.string.offlinewebmapsstring), str(R.string.pw50failedtodownloadmaptilestring));
		return -1;
	}

	@Implementation protected void setSearchState(int searchState) { gSearchState = searchState; }
	@Implementation protected int getSearchState() { return gSearchState; }
	@Implementation protected String prepareAddressLookupURL() { return getStr("addressLookupURL", ""); }

	@Implementation
	protected String prepareAddressLookupRequest(String address) {
		try {
			return "address=" + URLEncoder.encode(address, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	// ---- drawing: a plain background or one solid shape, no map
	@Implementation
	protected int mainDrawRect(Canvas canvas, int left, int top, int right, int bottom, int flags) {
		canvas.drawRect(left, top, right, bottom, paint(0xFFF2EFE9, Paint.Style.FILL, 0));
		return 0;
	}

	@Implementation
	protected Bitmap getBitmapSection(int bitmapID, int iconFlags, int toolBarFlags) {
		Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawCircle(16, 16, 12, paint(getSolidUIForegroundColor(), Paint.Style.FILL, 0));
		return bitmap;
	}

	@Implementation
	protected void drawTrackLineStyle(Canvas canvas, int left, int top, int right, int bottom, int style, int size, int color) {
		drawLine(canvas, left, top, right, bottom, size, color);
	}

	@Implementation
	protected void drawLineStyle(Canvas canvas, int left, int top, int right, int bottom, int style, int size, int color) {
		drawLine(canvas, left, top, right, bottom, size, color);
	}

	@Implementation
	protected void drawPositionMarker(Canvas canvas, int left, int top, int right, int bottom, int style, int size, int color) {
		float r = Math.min(Math.max(size, 2), Math.min(right - left, bottom - top) / 2f);
		canvas.drawCircle((left + right) / 2f, (top + bottom) / 2f, r, paint(color, Paint.Style.FILL, 0));
	}

	@Implementation
	protected void drawNorthArrow(Canvas canvas, int left, int top, int right, int bottom, int style, int size, int color) {
		Path arrow = new Path();
		arrow.moveTo((left + right) / 2f, top);
		arrow.lineTo(right, bottom);
		arrow.lineTo(left, bottom);
		arrow.close();
		canvas.drawPath(arrow, paint(color, Paint.Style.FILL, 0));
	}

	@Implementation
	protected void drawDashboardStyle(Canvas canvas, int left, int top, int right, int bottom, int style, int size, int color, int fillColor) {
		drawBox(canvas, left, top, right, bottom, size, color, fillColor);
	}

	@Implementation
	protected void drawForeAndFillStyle(Canvas canvas, int left, int top, int right, int bottom, int style, int size, int color, int fillColor) {
		drawBox(canvas, left, top, right, bottom, size, color, fillColor);
	}

	// ---- databases, points and folders: EngineData
	@Implementation protected int MovePointToDatabase(String fromDBType, String fromDBName, String toDBType, String toDBName, int recordID, int action, int toLocation) { return EngineData.MovePointToDatabase(fromDBType, fromDBName, toDBType, toDBName, recordID, action, toLocation); }
	@Implementation protected int activateTrackLog(String dbType, int index) { return EngineData.activateTrackLog(dbType, index); }
	@Implementation protected int addPointFromDatabase(String toDBName, String toDBType, String fromDBName, String fromDBType, long recordID, int action) { return EngineData.addPointFromDatabase(toDBName, toDBType, fromDBName, fromDBType, recordID, action); }
	@Implementation protected int addPointToEndOfRoute(String dbType, String dbName, int recordID) { return EngineData.addPointToEndOfRoute(dbType, dbName, recordID); }
	@Implementation protected void addSelectedPointToCurrentRoute() { EngineData.addSelectedPointToCurrentRoute(); }
	@Implementation protected int createNewDatabase(String dbType) { return EngineData.createNewDatabase(dbType); }
	@Implementation protected void databaseModified(String dbType, String dbName) { EngineData.databaseModified(dbType, dbName); }
	@Implementation protected int deleteDatabaseByIndex(String dbType, int index) { return EngineData.deleteDatabaseByIndex(dbType, index); }
	@Implementation protected int duplicateDatabase(String dbType, int index) { return EngineData.duplicateDatabase(dbType, index); }
	@Implementation protected int editPointInfo(String dbType, String dbName, int recordID) { return EngineData.editPointInfo(dbType, dbName, recordID); }
	@Implementation protected String editPointGetDesc() { return EngineData.editPointGetDesc(); }
	@Implementation protected String editPointGetDisplayName() { return EngineData.editPointGetDisplayName(); }
	@Implementation protected String editPointGetEastingStr() { return EngineData.editPointGetEastingStr(); }
	@Implementation protected String editPointGetElevationStr() { return EngineData.editPointGetElevationStr(); }
	@Implementation protected String editPointGetGridStr() { return EngineData.editPointGetGridStr(); }
	@Implementation protected String editPointGetIconStr() { return EngineData.editPointGetIconStr(); }
	@Implementation protected String editPointGetImagesListStr() { return EngineData.editPointGetImagesListStr(); }
	@Implementation protected String editPointGetName() { return EngineData.editPointGetName(); }
	@Implementation protected String editPointGetNorthingStr() { return EngineData.editPointGetNorthingStr(); }
	@Implementation protected void editPointSetDesc(String fieldText) { EngineData.editPointSetDesc(fieldText); }
	@Implementation protected void editPointSetEastingStr(String fieldText) { EngineData.editPointSetEastingStr(fieldText); }
	@Implementation protected void editPointSetElevationStr(String fieldText) { EngineData.editPointSetElevationStr(fieldText); }
	@Implementation protected void editPointSetFormattedLocation(int formatIndex) { EngineData.editPointSetFormattedLocation(formatIndex); }
	@Implementation protected void editPointSetGridStr(String fieldText) { EngineData.editPointSetGridStr(fieldText); }
	@Implementation protected void editPointSetIconStr(String fieldText) { EngineData.editPointSetIconStr(fieldText); }
	@Implementation protected void editPointSetImagesListStr(String fieldText) { EngineData.editPointSetImagesListStr(fieldText); }
	@Implementation protected void editPointSetName(String fieldText) { EngineData.editPointSetName(fieldText); }
	@Implementation protected void editPointSetNorthingStr(String fieldText) { EngineData.editPointSetNorthingStr(fieldText); }
	@Implementation protected void editPointSetStorageLocation(int newStorageLocation) { EngineData.editPointSetStorageLocation(newStorageLocation); }
	@Implementation protected int exportToDataFile(String dbType, String dbName, String destPath, String format, boolean zipAllFiles, boolean selectedOnly) { return EngineData.exportToDataFile(dbType, dbName, destPath, format, zipAllFiles, selectedOnly); }
	@Implementation protected int movePointToNewCoords() { EngineData.savePointInfo(0, 0); return 0; }
	@Implementation protected void followDBIndex(String dbType, int index, int direction) { EngineData.followDBIndex(dbType, index, direction); }
	@Implementation protected String getActiveTrackName() { return EngineData.getActiveTrackName(); }
	@Implementation protected int getDataInfoCount(String dbType) { return EngineData.getDataInfoCount(dbType); }
	@Implementation protected String getDataInfoString(String dbType, String dbName, int index, int dataType, String field) { return EngineData.getDataInfoString(dbType, dbName, index, dataType, field); }
	@Implementation protected String getFirstPointDB(String excludeDBName) { return EngineData.getFirstPointDB(excludeDBName); }
	@Implementation protected String getFollowPointName() { return EngineData.getFollowPointName(); }
	@Implementation protected String getFollowRouteName() { return EngineData.getFollowRouteName(); }
	@Implementation protected String getPointInfoData(String dbType, String dbName, int recordID, int dataType, String field) { return EngineData.getPointInfoData(dbType, dbName, recordID, dataType, field); }
	@Implementation protected String getStorePointsName() { return EngineData.getStorePointsName(); }
	@Implementation protected int importDataFile(String type, String filePath) { return EngineData.importDataFile(type, filePath); }
	@Implementation protected void prepareImportDataFiles() { EngineData.prepareImportDataFiles(); }
	@Implementation protected boolean isDBInBounds(String dbType, String dbName, double latitude, String distUnits) { return EngineData.isDBInBounds(dbType, dbName, latitude, distUnits); }
	@Implementation protected int newDBInfoCancelled(String dbType, String dbName) { return EngineData.newDBInfoCancelled(dbType, dbName); }
	@Implementation protected void newRouteAtSelectedPoint() { EngineData.newRouteAtSelectedPoint(); }
	@Implementation protected void newRouteFromCurrentToSelectedPoint() { EngineData.newRouteFromCurrentToSelectedPoint(); }
	@Implementation protected int reloadDBHeader(String dbType, int index) { return EngineData.reloadDBHeader(dbType, index); }
	@Implementation protected int routeMoveRecord(String dbType, String dbName, int recordID, int upOrDown) { return EngineData.routeMoveRecord(dbType, dbName, recordID, upOrDown); }
	@Implementation protected int saveDBInfo(String dbType, String oldName, String newName, String displayName, String icon, boolean storeNewPoints, boolean isLocked) { return EngineData.saveDBInfo(dbType, oldName, newName, displayName, icon, storeNewPoints, isLocked); }
	@Implementation protected void savePointInfo(int saveOptions, int recordNbr) { EngineData.savePointInfo(saveOptions, recordNbr); }
	@Implementation protected int setDatabaseDisabledState(String dbType, long dbID, int disabledState) { return EngineData.setDatabaseDisabledState(dbType, dbID, disabledState); }
	@Implementation protected int setSelectedPoint(String dbType, String dbName, int recordID, boolean resetSearch, boolean restrictDisabledGeofences) { return EngineData.setSelectedPoint(dbType, dbName, recordID, resetSearch, restrictDisabledGeofences); }
	@Implementation protected void setShowOnMapDBIndex(String dbType, int index, boolean showObject) { EngineData.setShowOnMapDBIndex(dbType, index, showObject); }
	@Implementation protected void setNavigateToSelectedPoint() { EngineData.setNavigateToSelectedPoint(); }
	@Implementation protected int getShowDisabledDatabases() { return EngineData.getShowDisabledDatabases(); }
	@Implementation protected void setShowDisabledDatabases(int setting) { EngineData.setShowDisabledDatabases(setting); }
	@Implementation protected String getLastExportDestName() { return EngineData.getLastExportDestName(); }
	@Implementation protected void startNewTrip(int tripType, int followRoute, int recordTrack, int resetTrip) { EngineData.startNewTrip(tripType, followRoute, recordTrack, resetTrip); }
	@Implementation protected void centerOnImportBounds() { EngineData.centerOnImportBounds(); }
	@Implementation protected int addFolder(String folderPath) { return EngineData.addFolder(folderPath); }
	@Implementation protected int getFolderCount() { return EngineData.getFolderCount(); }
	@Implementation protected String getFolderInfoString(int index, String field) { return EngineData.getFolderInfoString(index, field); }
	@Implementation protected int removeFolder(String folder) { return EngineData.removeFolder(folder); }
	@Implementation protected int removeFolderByIndex(int index) { return EngineData.removeFolderByIndex(index); }
	@Implementation protected int saveFolderPrefs() { return EngineData.saveFolderPrefs(); }
	@Implementation protected int setFolderStateByIndex(int index, int state) { return EngineData.setFolderStateByIndex(index, state); }
}
