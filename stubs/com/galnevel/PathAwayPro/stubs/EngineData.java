/*
 * Part of the stand-in for the native engine (libPathAwayLib): the part that drove PathAwayDB
 * through JNI. Tracks, routes and point databases are rows of PathAwayDB's databases table and
 * their points rows; maps are the files in the enabled data folders (the first is the maps
 * folder). ShadowNativeLib delegates the database, point and folder natives here. State the
 * engine kept (active track, which route or point is followed, store-points database,
 * show-on-map, data folders) is kept in SharedPreferences; the follow state is the shadow's.
 */
package com.galnevel.PathAwayPro.stubs;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnevel.PathAwayPro.DBInfoType;
import com.galnevel.PathAwayPro.Globals;
import com.galnevel.PathAwayPro.PathAwayApp;
import com.galnevel.PathAwayPro.PathAwayDB;
import com.galnevel.PathAwayPro.PointInfoType;
import com.galnevel.PathAwayPro.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class EngineData {
	private static final String TAG = "EngineData";
	// databases table type codes (PathAwayDB's are package-private)
	private static final int DBTYPE_LINE = 13360;
	private static final int DBTYPE_POINT = 1349471337;
	private static final String[] TYPES = {"track", "route", "pointdb"};

	private static PointInfoType gEditPoint;		// point edit buffer, id -1 for a new point
	private static String gEditType, gEditDBName;
	private static String gSelType, gSelDBName;	// selected point
	private static long gSelID = -1;
	private static long gCurrentDBID = -1;		// last created or saved database, answers index -1
	private static String gLastExportDestName;
	private static List<String[]> gFolders;		// {path, state "1"|"0"}, 0 is the maps folder

	/** Clears what the engine keeps in memory, as a new process starts with (ShadowNativeLib.reset). */
	static void reset() {
		gEditPoint = null;
		gEditType = gEditDBName = gSelType = gSelDBName = gLastExportDestName = null;
		gSelID = gCurrentDBID = -1;
		gFolders = null;
	}

	// ---- helpers

	static PathAwayApp app() {
		return (PathAwayApp) ActivityThread.currentApplication();
	}

	static PathAwayDB pdb() {
		return app().getPathAwayDB();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences("enginedata", Context.MODE_PRIVATE);
	}

	static String orEmpty(String v) {
		return v == null ? "" : v;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static int[] typeCodes(String type) {
		if ("track".equals(type))
			return new int[] {DBTYPE_LINE, 0};
		if ("route".equals(type))
			return new int[] {DBTYPE_LINE, 1};
		if ("pointdb".equals(type))
			return new int[] {DBTYPE_POINT, 0};
		return null;
	}

	/* The databases of a type in the engine's order (creation order); their index is the position here */
	static DBInfoType[] dbList(String type) {
		int[] t = typeCodes(type);
		if (t == null || pdb() == null)
			return new DBInfoType[0];
		DBInfoType[] list = pdb().getDatabasesDBInfo(app(), null, t[0], t[1], null);
		return list == null ? new DBInfoType[0] : list;
	}

	static DBInfoType find(DBInfoType[] list, long id, String name) {
		for (DBInfoType d : list)
			if (d.id == id || (name != null && name.equals(d.name)))
				return d;
		return null;
	}

	static int indexOf(DBInfoType[] list, long id) {
		for (int i = 0; i < list.length; i++)
			if (list[i].id == id)
				return i;
		return -1;
	}

	static DBInfoType dbAt(String type, int index) {
		DBInfoType[] list = dbList(type);
		if (index < 0)
			return find(list, gCurrentDBID, null);
		return index < list.length ? list[index] : null;
	}

	static DBInfoType dbNamed(String type, String name) {
		return name == null ? null : find(dbList(type), -1, name);
	}

	static String nameOf(String type, long id) {
		DBInfoType d = find(dbList(type), id, null);
		return d == null ? "" : d.name;
	}

	/* PathAwayDB finds a database by name alone, so names are kept unique over all types */
	static boolean nameTaken(String name, long exceptID) {
		for (String t : TYPES) {
			DBInfoType d = dbNamed(t, name);
			if (d != null && d.id != exceptID)
				return true;
		}
		return false;
	}

	static String uniqueName(String base) {
		String name = base;
		for (int n = 2; nameTaken(name, -1); n++)
			name = base + " " + n;
		return name;
	}

	static String newName(String type) {
		String prefix = "track".equals(type) ? "Track" : "route".equals(type) ? "Route" : "Points";
		int n = dbList(type).length + 1;
		while (nameTaken(prefix + " " + n, -1))
			n++;
		return prefix + " " + n;
	}

	/* Adds a database, returns it or null */
	static DBInfoType addDB(String type, String name, String activity) {
		int[] t = typeCodes(type);
		if (t == null || pdb() == null)
			return null;
		long id = pdb().addDatabase(app(), name, t[0], t[1], 0, activity, now(), 0, 0, null, null);
		return id > 0 ? find(dbList(type), id, null) : null;
	}

	static int deleteDB(DBInfoType d) {
		int rc = pdb().deleteDatabase(app(), d.type, d.subtype, d.id, now(), true);
		if (prefs().getLong("followID", -1) == d.id)
			setFollowState(0);
		SharedPreferences.Editor e = prefs().edit();
		for (String key : new String[] {"activeTrack", "followID", "storePoints"})
			if (prefs().getLong(key, -1) == d.id)
				e.remove(key);
		e.apply();
		return rc;
	}

	/* Recalculates and stores a database's bounds and totals */
	static void refresh(DBInfoType d) {
		pdb().getDBInfo(app(), d.name, true);
	}

	/* All points of a database in its list order: by time stamp, point databases by name */
	static List<PointInfoType> readPoints(DBInfoType d) {
		List<PointInfoType> pts = new ArrayList<PointInfoType>();
		PathAwayDB db = pdb();
		DBInfoType c = db.openSortedByName(app(), d.name, 0, d.type == DBTYPE_POINT ? 3 : 2, false, null, false, 0, 0, 0, 0);
		if (c == null)
			return pts;
		if (c.ptCursor != null && c.ptCursor.getCount() > 0 && db.seekPointFirst(app(), c) == 0)
			do {
				PointInfoType p = db.parsePointInfoType1(c);
				db.parsePointInfoType2(c, p);
				pts.add(p);
			} while (db.seekPointNext(app(), c, 1) == 0);
		db.closeDB(app(), c);
		return pts;
	}

	/* The first point of a database in its list order, null when it has none */
	static PointInfoType firstPoint(String type, int index) {
		DBInfoType d = index < 0 ? null : dbAt(type, index);
		List<PointInfoType> pts = d == null ? null : readPoints(d);
		return pts == null || pts.isEmpty() ? null : pts.get(0);
	}

	static PointInfoType findPoint(DBInfoType d, long id) {
		if (d != null)
			for (PointInfoType p : readPoints(d))
				if (p.id == id)
					return p;
		return null;
	}

	/*
	 * Writes points as new rows of d; appended to a track or route they are numbered after its last
	 * (newtimeStamp is a line's order, numbered as PathAwayDB.repairDBPoints does), and a route
	 * point keeps no time of its own
	 */
	static void writePoints(DBInfoType d, List<PointInfoType> pts, boolean append) {
		long stamp = 10000;
		if (append && d.type == DBTYPE_LINE) {
			List<PointInfoType> old = readPoints(d);
			if (old.size() > 0)
				stamp = old.get(old.size() - 1).timeStamp + 100;
		}
		PathAwayDB db = pdb();
		db.iDBStartTransaction(app());
		for (PointInfoType p : pts) {
			p.dbID = d.id;
			if (append && d.type == DBTYPE_LINE) {
				p.timeStamp = stamp;
				stamp += 100;
				if (d.subtype == 1)	// route
					p.creationDate = 0;
			}
			db.writePoint(app(), d, -1, p, false);
		}
		db.iDBEndTransaction(app());
		refresh(d);
	}

	static PointInfoType newPoint(String name) {
		PointInfoType p = new PointInfoType();
		p.id = -1;
		p.name = name;
		p.desc = "";
		p.iconStr = "GRM:18";
		p.imagesList = "";
		p.latitude = (float) ShadowNativeLib.lastLatitude();
		p.longitude = (float) ShadowNativeLib.lastLongitude();
		p.elevation = (float) ShadowNativeLib.lastElevation();
		p.creationDate = now();
		p.timeStamp = p.creationDate;
		return p;
	}

	static void format(PointInfoType p) {
		p.formattedNorthingStr = String.format(Locale.US, "%.6f", p.latitude);
		p.formattedEastingStr = String.format(Locale.US, "%.6f", p.longitude);
		p.formattedGridStr = "";
		p.formattedEleStr = String.format(Locale.US, "%.1f", p.elevation * eleFactor());
	}

	static float parse(String v, float old) {
		try {
			return Float.parseFloat(v.trim());
		} catch (Exception e) {
			return old;
		}
	}

	static PointInfoType editPoint() {
		if (gEditPoint == null)
			gEditPoint = newPoint("");
		return gEditPoint;
	}

	static PointInfoType selectedPoint() {
		return findPoint(dbNamed(gSelType, gSelDBName), gSelID);
	}

	/* The follow state is the shadow's (getFollowTrackState): 0 none, 1 forward, -1 reverse, 2 point */
	static int followState() {
		return app().getNativeLib().getFollowTrackState();
	}

	static void setFollowState(int state) {
		ShadowNativeLib.setFollowTrackState(state);
	}

	/* Metres to the user's elevation units (feet, metres, yards) */
	static float eleFactor() {
		return (float) (1 / ShadowNativeLib.eleUnitMetres());
	}

	static String eleLabel() {
		return new String[] {"ft", "m", "yd"}[Math.min(Math.max(ShadowNativeLib.elevationUnits(), 0), 2)];
	}

	static DBInfoType followedRoute() {
		int state = followState();
		if (state != 1 && state != -1 || !"route".equals(prefs().getString("followType", "")))
			return null;
		return find(dbList("route"), prefs().getLong("followID", -1), null);
	}

	static void follow(String type, long id, int state) {
		prefs().edit().putLong("followID", id).putString("followType", type).apply();
		setFollowState(state);
	}

	/* A new route of these points, followed forward */
	static void newRoute(List<PointInfoType> pts) {
		DBInfoType r = addDB("route", newName("route"), app().getNativeLib().getCurrentActivityState());
		if (r == null)
			return;
		writePoints(r, pts, true);
		follow("route", r.id, 1);
	}

	static void addToCurrentRoute(PointInfoType p) {
		if (p == null)
			return;
		DBInfoType r = followedRoute();
		if (r == null)
			newRoute(Collections.singletonList(p));
		else
			writePoints(r, Collections.singletonList(p), true);
	}

	/* Copies a point to another database, and deletes the original when moving */
	static int movePoint(String fromType, String fromName, String toType, String toName, long recordID, boolean move) {
		DBInfoType from = dbNamed(fromType, fromName), to = dbNamed(toType, toName);
		PointInfoType p = findPoint(from, recordID);
		if (to == null || p == null)
			return -1;
		if (to.id == from.id)
			return 0;
		writePoints(to, Collections.singletonList(p), true);
		if (move) {
			pdb().setPointDeletedState(app(), recordID, (int) now());
			refresh(from);
		}
		return 0;
	}

	static Set<String> hidden(String type) {
		return new HashSet<String>(prefs().getStringSet("hidden_" + type, new HashSet<String>()));
	}

	/* The disabled column has no reader in PathAwayDB */
	static boolean isDisabled(long id) {
		try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(PathAwayDB.getDatabaseFullName(), null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			Cursor c = sql.rawQuery("select disabled from databases where id=?", new String[] {Long.toString(id)})) {
			return c.moveToFirst() && c.getInt(0) != 0;
		} catch (Exception e) {
			return false;
		}
	}

	static File mapsDir() {
		File dir = new File(app().getExternalFilesDir(null), "maps");
		dir.mkdirs();
		return dir;
	}

	/* Map files of the enabled data folders, by name within each folder */
	static List<File> mapFiles() {
		List<File> maps = new ArrayList<File>();
		for (String[] f : folders()) {
			File[] files = new File(f[0]).listFiles();
			if (!f[1].equals("1") || files == null)
				continue;
			Arrays.sort(files);
			for (File file : files)
				if (file.isFile() && !file.isHidden())
					maps.add(file);
		}
		return maps;
	}

	static File mapAt(int index) {
		List<File> maps = mapFiles();
		return index >= 0 && index < maps.size() ? maps.get(index) : null;
	}

	static List<String[]> folders() {
		if (gFolders == null) {
			gFolders = new ArrayList<String[]>();
			gFolders.add(new String[] {mapsDir().getPath(), "1"});
			for (String line : prefs().getString("folders", "").split("\n"))
				if (line.length() > 2)
					gFolders.add(new String[] {line.substring(2), line.substring(0, 1)});
		}
		return gFolders;
	}

	static String esc(String v) {
		return orEmpty(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String csv(String v) {
		return "\"" + orEmpty(v).replace("\"", "\"\"") + "\"";
	}

	static String coord(float v) {
		return String.format(Locale.US, "%.6f", v);
	}

	static String gpx(String type, String name, List<PointInfoType> pts) {
		String tag = "track".equals(type) ? "trkpt" : "route".equals(type) ? "rtept" : "wpt";
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<gpx version=\"1.1\" creator=\"PathAway\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
		if (tag.equals("trkpt"))
			b.append("<trk><name>").append(esc(name)).append("</name><trkseg>\n");
		else if (tag.equals("rtept"))
			b.append("<rte><name>").append(esc(name)).append("</name>\n");
		for (PointInfoType p : pts) {
			b.append('<').append(tag).append(" lat=\"").append(coord(p.latitude)).append("\" lon=\"").append(coord(p.longitude))
					.append("\"><ele>").append(String.format(Locale.US, "%.1f", p.elevation)).append("</ele>");
			if (p.creationDate > 0)
				b.append("<time>").append(Instant.ofEpochSecond(p.creationDate)).append("</time>");
			if (orEmpty(p.name).length() > 0)
				b.append("<name>").append(esc(p.name)).append("</name>");
			if (orEmpty(p.desc).length() > 0)
				b.append("<desc>").append(esc(p.desc)).append("</desc>");
			if (orEmpty(p.iconStr).length() > 0)
				b.append("<sym>").append(esc(p.iconStr)).append("</sym>");
			b.append("</").append(tag).append(">\n");
		}
		b.append(tag.equals("trkpt") ? "</trkseg></trk>\n" : tag.equals("rtept") ? "</rte>\n" : "");
		return b.append("</gpx>\n").toString();
	}

	static String kml(String type, String name, List<PointInfoType> pts) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>" + esc(name) + "</name>\n");
		if (!"pointdb".equals(type)) {
			b.append("<Placemark><name>").append(esc(name)).append("</name><LineString><coordinates>\n");
			for (PointInfoType p : pts)
				b.append(coord(p.longitude)).append(',').append(coord(p.latitude)).append(',').append(p.elevation).append('\n');
			b.append("</coordinates></LineString></Placemark>\n");
		}
		if (!"track".equals(type))
			for (PointInfoType p : pts)
				b.append("<Placemark><name>").append(esc(p.name)).append("</name><description>").append(esc(p.desc))
						.append("</description><Point><coordinates>").append(coord(p.longitude)).append(',')
						.append(coord(p.latitude)).append(',').append(p.elevation).append("</coordinates></Point></Placemark>\n");
		return b.append("</Document></kml>\n").toString();
	}

	static Element child(Element e, String tag) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && tag.equals(n.getNodeName()))
				return (Element) n;
		return null;
	}

	static String text(Element e, String tag) {
		Element c = child(e, tag);
		return c == null ? null : c.getTextContent().trim();
	}

	/* One database of GPX points; returns 1 when one was made */
	static int importPoints(String type, String name, NodeList nodes) {
		if (nodes.getLength() == 0)
			return 0;
		DBInfoType d = addDB(type, uniqueName(name), "pointdb".equals(type) ? "Pts" : "");
		if (d == null)
			return 0;
		List<PointInfoType> pts = new ArrayList<PointInfoType>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			PointInfoType p = newPoint(orEmpty(text(e, "name")));
			p.latitude = parse(e.getAttribute("lat"), 0);
			p.longitude = parse(e.getAttribute("lon"), 0);
			p.elevation = parse(orEmpty(text(e, "ele")), 0);
			p.desc = orEmpty(text(e, "desc"));
			p.iconStr = text(e, "sym") != null ? text(e, "sym") : "pointdb".equals(type) ? "GRM:18" : "";
			try {
				p.creationDate = Instant.parse(text(e, "time")).getEpochSecond();
			} catch (Exception x) {
				p.creationDate = 0;
			}
			p.timeStamp = "pointdb".equals(type) ? p.creationDate : 10000 + 100L * i;
			pts.add(p);
		}
		writePoints(d, pts, false);
		return 1;
	}

	static String dbHtml(String type, DBInfoType d) {
		DBInfoType info = pdb().getDBInfo(app(), d.name, false);
		if (info == null)
			return null;
		long t = (long) info.totalTime;
		String created = "";
		try {
			created = new Date(Long.parseLong(info.creationDate) * 1000).toString();
		} catch (Exception e) {
		}
		int du = Math.min(Math.max(ShadowNativeLib.distanceUnits(), 0), 2);
		return String.format(Locale.US, "<html><body><h3>%s</h3><p>Type: %s<br>Activity: %s<br>Points: %d<br>"
				+ "Distance: %.2f %s<br>Time: %d:%02d:%02d<br>Elevation: %.1f - %.1f %s<br>Created: %s<br>"
				+ "Bounds: %.5f, %.5f - %.5f, %.5f</p></body></html>", esc(info.name), type,
				esc(app().getString(Util.getActivityIconTitle(orEmpty(info.activity)))), pdb().getNumRecords(app(), info),
				info.totalDist * ShadowNativeLib.nmToUnits(), new String[] {"km", "mi", "nm"}[du],
				t / 3600, t / 60 % 60, t % 60, info.eleMin * eleFactor(), info.eleMax * eleFactor(), eleLabel(), created,
				info.latitudeTL, info.longitudeTL, info.latitudeBR, info.longitudeBR);
	}

	// ---- databases

	public static int getDataInfoCount(String dbType) {
		return "map".equals(dbType) ? mapFiles().size() : dbList(dbType).length;
	}

	public static String getDataInfoString(String dbType, String dbName, int index, int dataType, String field) {
		if ("map".equals(dbType)) {
			File f = mapAt(index);
			if (f == null)
				return null;
			switch (field) {
			case "name": return f.getPath();
			case "activity": return "Map";
			case "showOnMap": return hidden(dbType).contains(f.getPath()) ? "0" : "1";
			case "dbID": return Integer.toString(index);
			case "disabled": return "0";
			case "html":
				return "<html><body><h3>" + esc(f.getName()) + "</h3><p>" + esc(f.getPath()) + "<br>" + f.length()
						+ " bytes<br>" + new Date(f.lastModified()) + "</p></body></html>";
			}
			return null;
		}
		DBInfoType d = dbAt(dbType, index);
		if (d == null)
			return null;
		switch (field) {
		case "name": return d.name;
		case "activity": return orEmpty(d.activity);
		case "showOnMap": return hidden(dbType).contains(Long.toString(d.id)) ? "0" : "1";
		case "dbID": return Long.toString(d.id);
		case "disabled": return isDisabled(d.id) ? "1" : "0";
		case "html": return dbHtml(dbType, d);
		case "displayName": return prefs().getString("displayName_" + d.id, null);
		}
		return null;
	}

	public static int createNewDatabase(String dbType) {
		DBInfoType d = typeCodes(dbType) == null ? null : addDB(dbType, newName(dbType), "pointdb".equals(dbType) ? "Pts" : "");
		if (d == null)
			return -1;
		gCurrentDBID = d.id;
		return indexOf(dbList(dbType), d.id);
	}

	/* newName, displayName and icon may be null */
	public static int saveDBInfo(String dbType, String oldName, String newName, String displayName, String icon, boolean storeNewPoints, boolean isLocked) {
		DBInfoType d = dbNamed(dbType, oldName);
		if (d == null)
			return -1;
		gCurrentDBID = d.id;
		boolean rename = newName != null && newName.length() > 0 && !newName.equals(d.name);
		if (rename && nameTaken(newName, d.id))
			return -1;
		if ((rename || icon != null) && pdb().updateDatabase(app(), d.id, rename ? newName : d.name, icon) != 0)
			return -1;
		if (displayName != null)	// an empty display name is dropped and the name is shown
			prefs().edit().putString("displayName_" + d.id, displayName.length() > 0 ? displayName : null).apply();
		if ("pointdb".equals(dbType)) {
			if (storeNewPoints)
				prefs().edit().putLong("storePoints", d.id).apply();
			else if (newName != null && prefs().getLong("storePoints", -1) == d.id)
				prefs().edit().remove("storePoints").apply();
		}
		return 0;
	}

	public static int newDBInfoCancelled(String dbType, String dbName) {
		DBInfoType d = dbNamed(dbType, dbName);
		return d == null ? -1 : deleteDB(d);
	}

	public static int deleteDatabaseByIndex(String dbType, int index) {
		if ("map".equals(dbType)) {
			File f = mapAt(index);
			return f != null && f.delete() ? 0 : -1;
		}
		DBInfoType d = index < 0 ? null : dbAt(dbType, index);
		return d == null ? -1 : deleteDB(d);
	}

	public static int duplicateDatabase(String dbType, int index) {
		try {
			if ("map".equals(dbType)) {
				File f = mapAt(index);
				String n = f.getName(), ext = n.lastIndexOf('.') > 0 ? n.substring(n.lastIndexOf('.')) : "";
				File to = new File(f.getParent(), n.substring(0, n.length() - ext.length()) + " copy" + ext);
				Files.copy(f.toPath(), to.toPath());
				return 0;
			}
			DBInfoType d = dbAt(dbType, index);
			DBInfoType copy = addDB(dbType, uniqueName(d.name + " copy"), d.activity);
			writePoints(copy, readPoints(d), false);
			return 0;
		} catch (Exception e) {
			Globals.LogException(TAG, "duplicateDatabase", e);
			return -1;
		}
	}

	public static int reloadDBHeader(String dbType, int index) {
		DBInfoType d = index < 0 ? null : dbAt(dbType, index);
		if (d == null)
			return -1;
		refresh(d);
		return 0;
	}

	public static void databaseModified(String dbType, String dbName) {
		DBInfoType d = dbNamed(dbType, dbName);
		if (d != null)
			refresh(d);
	}

	public static int setDatabaseDisabledState(String dbType, long dbID, int disabledState) {
		return pdb().setDatabaseDisabledState(app(), dbID, disabledState);
	}

	public static int getShowDisabledDatabases() {
		return prefs().getInt("showDisabled", 0);
	}

	public static void setShowDisabledDatabases(int setting) {
		prefs().edit().putInt("showDisabled", setting).apply();
	}

	public static void setShowOnMapDBIndex(String dbType, int index, boolean showObject) {
		String key;
		if ("map".equals(dbType)) {
			File f = mapAt(index);
			key = f == null ? null : f.getPath();
		} else {
			DBInfoType d = index < 0 ? null : dbAt(dbType, index);
			key = d == null ? null : Long.toString(d.id);
		}
		if (key == null)
			return;
		Set<String> set = hidden(dbType);
		if (showObject)
			set.remove(key);
		else
			set.add(key);
		prefs().edit().putStringSet("hidden_" + dbType, set).apply();
	}

	public static boolean isDBInBounds(String dbType, String dbName, double latitude, String distUnits) {
		DBInfoType d = dbNamed(dbType, dbName);
		return d != null && latitude >= d.latitudeBR && latitude <= d.latitudeTL;
	}

	public static String getFirstPointDB(String excludeDBName) {
		for (DBInfoType d : dbList("pointdb"))
			if (!d.name.equals(excludeDBName))
				return d.name;
		return null;
	}

	/* The store-points database, else the first point database, else "" */
	public static String getStorePointsName() {
		DBInfoType[] list = dbList("pointdb");
		DBInfoType d = find(list, prefs().getLong("storePoints", -1), null);
		return d != null ? d.name : list.length > 0 ? list[0].name : "";
	}

	// ---- active track, following

	public static int activateTrackLog(String dbType, int index) {
		DBInfoType d = "track".equals(dbType) && index >= 0 ? dbAt(dbType, index) : null;
		if (d == null)
			return -1;
		int state = followState();
		if ((state == 1 || state == -1) && prefs().getLong("followID", -1) == d.id && "track".equals(prefs().getString("followType", "")))
			return -2;	// can't record to the track being followed
		prefs().edit().putLong("activeTrack", d.id).apply();
		return 0;
	}

	public static String getActiveTrackName() {
		return nameOf("track", prefs().getLong("activeTrack", -1));
	}

	/* direction: 1 forward, -1 reverse, 0 stop following */
	public static void followDBIndex(String dbType, int index, int direction) {
		if (typeCodes(dbType) == null)
			return;
		DBInfoType d = index < 0 ? null : dbAt(dbType, index);
		if (direction == 0 || d == null)
			setFollowState(0);
		else
			follow(dbType, d.id, direction);
	}

	public static String getFollowRouteName() {
		int state = followState();
		if (state != 1 && state != -1)
			return "";
		return nameOf(prefs().getString("followType", "route"), prefs().getLong("followID", -1));
	}

	public static String getFollowPointName() {
		return followState() == 2 ? prefs().getString("followPoint", "") : "";
	}

	/* Called as (1|0, follow 1|0, record 1|0|-1 unchanged, reset); no trip counters are kept here */
	public static void startNewTrip(int tripType, int followRoute, int recordTrack, int resetTrip) {
		if (followRoute == 0)
			setFollowState(0);
		if (recordTrack == 1) {
			DBInfoType d = addDB("track", newName("track"), app().getNativeLib().getCurrentActivityState());
			if (d != null)
				prefs().edit().putLong("activeTrack", d.id).apply();
		} else if (recordTrack == 0)
			prefs().edit().remove("activeTrack").apply();
	}

	// ---- points

	/* Selects a point (recordID, -1 for a new one) into the edit buffer */
	public static int editPointInfo(String dbType, String dbName, int recordID) {
		DBInfoType d = dbNamed(dbType, dbName);
		if (d == null)
			return -1;
		gEditType = dbType;
		gEditDBName = dbName;
		gEditPoint = recordID == -1 ? null : findPoint(d, recordID);
		if (gEditPoint == null)
			gEditPoint = newPoint("Point " + (pdb().getNumPointRecords(app(), d.type, d.subtype, d.id, false) + 1));
		format(gEditPoint);
		return 0;
	}

	public static String editPointGetName() { return orEmpty(editPoint().name); }
	public static String editPointGetDisplayName() { return orEmpty(editPoint().name); }
	public static String editPointGetDesc() { return orEmpty(editPoint().desc); }
	public static String editPointGetIconStr() { return orEmpty(editPoint().iconStr); }
	public static String editPointGetImagesListStr() { return orEmpty(editPoint().imagesList); }
	public static String editPointGetGridStr() { return orEmpty(editPoint().formattedGridStr); }
	public static String editPointGetNorthingStr() { return orEmpty(editPoint().formattedNorthingStr); }
	public static String editPointGetEastingStr() { return orEmpty(editPoint().formattedEastingStr); }
	public static String editPointGetElevationStr() { return orEmpty(editPoint().formattedEleStr); }

	public static void editPointSetName(String fieldText) { editPoint().name = orEmpty(fieldText); }
	public static void editPointSetDesc(String fieldText) { editPoint().desc = orEmpty(fieldText); }
	public static void editPointSetIconStr(String fieldText) { editPoint().iconStr = orEmpty(fieldText); }
	public static void editPointSetImagesListStr(String fieldText) { editPoint().imagesList = orEmpty(fieldText); }
	public static void editPointSetGridStr(String fieldText) { editPoint().formattedGridStr = fieldText; }
	public static void editPointSetNorthingStr(String fieldText) { editPoint().formattedNorthingStr = fieldText; }
	public static void editPointSetEastingStr(String fieldText) { editPoint().formattedEastingStr = fieldText; }
	public static void editPointSetElevationStr(String fieldText) { editPoint().formattedEleStr = fieldText; }

	/* Decimal degrees and metres whatever the format */
	public static void editPointSetFormattedLocation(int formatIndex) {
		format(editPoint());
	}

	/* Storage location 0, the buffer's own database, is the only one */
	public static void editPointSetStorageLocation(int newStorageLocation) {
	}

	/* Writes the edit buffer to its database */
	public static void savePointInfo(int saveOptions, int recordNbr) {
		DBInfoType d = dbNamed(gEditType, gEditDBName);
		PointInfoType p = gEditPoint;
		if (d == null || p == null)
			return;
		p.latitude = parse(orEmpty(p.formattedNorthingStr), p.latitude);
		p.longitude = parse(orEmpty(p.formattedEastingStr), p.longitude);
		p.elevation = parse(orEmpty(p.formattedEleStr), p.elevation * eleFactor()) / eleFactor();
		if (p.id == -1)
			writePoints(d, Collections.singletonList(p), true);
		else {
			pdb().writePoint(app(), d, p.id, p, true);
			refresh(d);
		}
	}

	public static String getPointInfoData(String dbType, String dbName, int recordID, int dataType, String field) {
		PointInfoType p = findPoint(dbNamed(dbType, dbName), recordID);
		if (p == null || !"html".equals(field))
			return null;
		return String.format(Locale.US, "<html><body><h3>%s</h3><p>Icon: %s<br>Location: %.6f, %.6f<br>Elevation: %.1f %s<br>"
				+ "Date: %s</p>%s</body></html>", esc(p.name), esc(app().getString(Util.getPOITitle(orEmpty(p.iconStr)))),
				p.latitude, p.longitude, p.elevation * eleFactor(), eleLabel(), p.creationDate > 0 ? new Date(p.creationDate * 1000) : "", orEmpty(p.desc));
	}

	public static int setSelectedPoint(String dbType, String dbName, int recordID, boolean resetSearch, boolean restrictDisabledGeofences) {
		gSelType = dbType;
		gSelDBName = dbName;
		gSelID = recordID;
		return 0;
	}

	public static void setNavigateToSelectedPoint() {
		PointInfoType p = selectedPoint();
		if (p != null) {
			prefs().edit().putString("followPoint", orEmpty(p.name)).apply();
			setFollowState(2);
		}
	}

	public static void addSelectedPointToCurrentRoute() {
		addToCurrentRoute(selectedPoint());
	}

	public static int addPointToEndOfRoute(String dbType, String dbName, int recordID) {
		PointInfoType p = findPoint(dbNamed(dbType, dbName), recordID);
		addToCurrentRoute(p);
		return p == null ? -1 : 0;
	}

	public static void newRouteAtSelectedPoint() {
		PointInfoType p = selectedPoint();
		if (p != null)
			newRoute(Collections.singletonList(p));
	}

	public static void newRouteFromCurrentToSelectedPoint() {
		PointInfoType p = selectedPoint();
		if (p != null)
			newRoute(ShadowNativeLib.lastFixTime() == 0 ? Collections.singletonList(p) : Arrays.asList(newPoint("Start"), p));
	}

	/* action: 0 move, 1 copy; called with toLocation 1 */
	public static int MovePointToDatabase(String fromDBType, String fromDBName, String toDBType, String toDBName, int recordID, int action, int toLocation) {
		return movePoint(fromDBType, fromDBName, toDBType, toDBName, recordID, action == 0);
	}

	/* action: 0 move, 1 copy */
	public static int addPointFromDatabase(String toDBName, String toDBType, String fromDBName, String fromDBType, long recordID, int action) {
		return movePoint(fromDBType, fromDBName, toDBType, toDBName, recordID, action == 0);
	}

	/* upOrDown -1 up|1 down: swaps the point with its neighbour in time stamp order */
	public static int routeMoveRecord(String dbType, String dbName, int recordID, int upOrDown) {
		DBInfoType d = dbNamed(dbType, dbName);
		if (d == null || d.type != DBTYPE_LINE)
			return -1;
		List<PointInfoType> pts = readPoints(d);
		int i = 0;
		while (i < pts.size() && pts.get(i).id != recordID)
			i++;
		if (i == pts.size() || i + upOrDown < 0 || i + upOrDown >= pts.size())
			return -1;
		Collections.swap(pts, i, i + upOrDown);
		PathAwayDB db = pdb();
		db.iDBStartTransaction(app());
		for (int k = 0; k < pts.size(); k++) {
			pts.get(k).timeStamp = 10000 + 100L * k;
			db.writePoint(app(), d, pts.get(k).id, pts.get(k), false);
		}
		db.iDBEndTransaction(app());
		return 0;
	}

	// ---- export, import

	/* Called with destPath without extension, format gpx|kml|kmz|pw and selectedOnly false */
	public static int exportToDataFile(String dbType, String dbName, String destPath, String format, boolean zipAllFiles, boolean selectedOnly) {
		DBInfoType d = dbNamed(dbType, dbName);
		String ext = "pw".equals(format) ? "csv" : orEmpty(format).toLowerCase(Locale.US);
		if (d == null || !Arrays.asList("gpx", "kml", "kmz", "csv").contains(ext))
			return -1;
		File out = new File(destPath.endsWith("." + ext) ? destPath : destPath + "." + ext);
		List<PointInfoType> pts = readPoints(d);
		String text;
		if (ext.equals("gpx"))
			text = gpx(dbType, d.name, pts);
		else if (ext.equals("csv")) {
			StringBuilder b = new StringBuilder("name,latitude,longitude,elevation,time,icon,description\n");
			for (PointInfoType p : pts)
				b.append(csv(p.name)).append(',').append(coord(p.latitude)).append(',').append(coord(p.longitude)).append(',')
						.append(p.elevation).append(',').append(p.creationDate).append(',').append(csv(p.iconStr)).append(',')
						.append(csv(p.desc)).append('\n');
			text = b.toString();
		} else
			text = kml(dbType, d.name, pts);
		out.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(out)) {
			if (ext.equals("kmz")) {
				ZipOutputStream zip = new ZipOutputStream(os);
				zip.putNextEntry(new ZipEntry("doc.kml"));
				zip.write(text.getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
				zip.finish();
			} else
				os.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			Globals.LogException(TAG, "exportToDataFile", e);
			return -1;
		}
		if (zipAllFiles) {	// the data file goes into <destination>.zip
			File zip = new File(out.getPath().substring(0, out.getPath().length() - ext.length()) + "zip");
			try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
				z.putNextEntry(new ZipEntry(out.getName()));
				z.write(Files.readAllBytes(out.toPath()));
				z.closeEntry();
			} catch (Exception e) {
				Globals.LogException(TAG, "exportToDataFile", e);
				return -1;
			}
			out.delete();
			out = zip;
		}
		gLastExportDestName = out.getPath();
		return 0;
	}

	public static String getLastExportDestName() {
		return gLastExportDestName;
	}

	public static void prepareImportDataFiles() {
	}

	/* GPX only: its waypoints become a point database, each route and track a database of its own */
	public static int importDataFile(String type, String filePath) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filePath));
			String base = new File(filePath).getName().replaceFirst("\\.[^.]*$", "");
			int made = importPoints("pointdb", base, doc.getElementsByTagName("wpt"));
			NodeList rtes = doc.getElementsByTagName("rte"), trks = doc.getElementsByTagName("trk");
			for (int i = 0; i < rtes.getLength(); i++) {
				Element e = (Element) rtes.item(i);
				made += importPoints("route", text(e, "name") != null ? text(e, "name") : base, e.getElementsByTagName("rtept"));
			}
			for (int i = 0; i < trks.getLength(); i++) {
				Element e = (Element) trks.item(i);
				made += importPoints("track", text(e, "name") != null ? text(e, "name") : base, e.getElementsByTagName("trkpt"));
			}
			return made > 0 ? 0 : -1;
		} catch (Exception e) {
			Globals.LogException(TAG, "importDataFile", e);
			return -1;
		}
	}

	/* No map here to center */
	public static void centerOnImportBounds() {
	}

	// ---- data folders (ViewFolders)

	public static int getFolderCount() {
		return folders().size();
	}

	/* fields: name, state ("1" enabled), isDefault ("1" for the maps folder at 0) */
	public static String getFolderInfoString(int index, String field) {
		if (index < 0 || index >= folders().size())
			return null;
		if ("name".equals(field))
			return folders().get(index)[0];
		if ("state".equals(field))
			return folders().get(index)[1];
		return index == 0 ? "1" : "0";
	}

	public static int addFolder(String folderPath) {
		for (String[] f : folders())
			if (f[0].equals(folderPath))
				return -1;
		folders().add(new String[] {folderPath, "1"});
		return 0;
	}

	public static int removeFolder(String folder) {
		for (int i = 1; i < folders().size(); i++)
			if (folders().get(i)[0].equals(folder))
				return removeFolderByIndex(i);
		return -1;
	}

	public static int removeFolderByIndex(int index) {
		if (index <= 0 || index >= folders().size())
			return -1;
		folders().remove(index);
		return 0;
	}

	public static int setFolderStateByIndex(int index, int state) {
		if (index <= 0 || index >= folders().size())
			return -1;
		folders().get(index)[1] = state != 0 ? "1" : "0";
		return 0;
	}

	public static int saveFolderPrefs() {
		StringBuilder b = new StringBuilder();
		for (int i = 1; i < folders().size(); i++)
			b.append(folders().get(i)[1]).append(' ').append(folders().get(i)[0]).append('\n');
		prefs().edit().putString("folders", b.toString()).apply();
		return 0;
	}
}
