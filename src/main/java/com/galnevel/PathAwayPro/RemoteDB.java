/*
 * Keeps a local SQLite store of remote services, remote accounts with their latest position, and
 * received location points, and offers create, read, update and delete calls over them. Every
 * public data method takes a reference through getSQLDatabase and hands it back through
 * closeSQLDatabase. The handle opens on the first reference and closes only when the count returns
 * to zero, so nested calls share one open handle, as when the constructor calls the seeding
 * methods. Account queries are limited to Globals.mLoginUserID through the loginID column, which
 * every account write also stores. Browsing runs in its own order: remotesOpen keeps a cursor and
 * a reference, selectRemotesGetCount and selectRemotesGetDBInfo read from it, and
 * selectRemotesClose releases both.
 */
package com.galnevel.PathAwayPro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

/**
 * The constructor opens and closes once for schema work; every later call reopens the handle on
 * demand and closes it again unless another reference is still held.
 */
public class RemoteDB {
	private static final String TAG = "RemoteDB";
	/**
	 * Outcome of the constructor: 0 until it finishes, -1 when the file could not be opened, 1
	 * after schema work succeeded, -2 when an upgrade statement threw.
	 */
	int		dbState = 0;
	
	/**
	 * remoteservices holds service definitions with send and retrieve settings. remotes holds
	 * accounts, each with its last position. remotelocations holds points tied to a remotes row
	 * through its dbID column.
	 */
	private static final String REMOTESERVICES_TABLE = "remoteservices";
	private static final String REMOTES_TABLE = "remotes";
	private static final String REMOTELOCATIONS_TABLE = "remotelocations";

	protected static final String PASSWORD_SECRET = "REPLACE_WITH_SECRET";
	/**
	 * Stored as the SQLite user_version; the constructor compares the file's version with this to
	 * decide which alter statements to run.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String DATABASE_NAME = "pwremote";
	/**
	 * desc is quoted because DESC is an SQL keyword; these column names must match
	 * getRemoteServiceQueryStringTable and the update code.
	 */
	private static final String CREATE_TABLE_REMOTESERVICES =
        "create table if not exists remoteservices (id integer primary key autoincrement, "
        + "name text, 'desc' text, iconID text, version integer, creationDate int,  type integer,"
        + "sendtype text,sendformat text,sendaddress text, sendextracommands text, "
        + "sendAccountName text, sendPassword text, "
        + "retrievetype text, retrieveformat text, retrieveaddress text, retrieveextracommands text, "
        + "retrieveAccountType text, retrieveAccountName text, retrievePassword text, "
        + "retrieveAll integer,  state integer);"; 

	/**
	 * A new file gets every column, loginID and inviteState included, which is why the constructor
	 * runs its alters only when the old version is above 0.
	 */
	private static final String CREATE_TABLE_REMOTES =
		"create table if not exists remotes (id integer primary key autoincrement, "
		+ "dbID integer, loginID integer, name text, 'desc' text, activity text, color integer, version integer, creationDate double, "
		+ "service text, address text, remoteIDType text, accountName text, accountPassword text,  "
		+ "state integer, type integer, inviteState integer, latitude float, longitude float, elevation float, "
		+ "time float, timeStamp double, timeZoneOffset int, "
		+ "speed float, iFlags integer, iCourse integer, comment text, imagesList text, trackInfoFlags integer, "
		+ "iTextColor integer, locFormat integer, locTrackType integer, locTotalTime double, locTotalDistNM double, locRoutePositionNM double, "
		+ "iHDOP integer, iPDOP integer, iVDOP integer);"; 
	

    /**
     * Each row is one location point; dbID links it to a remotes row, and initLocationsIndex adds
     * the timeStamp index.
     */
    private static final String CREATE_TABLE_REMOTELOCATIONS =
        "create table if not exists remotelocations (id integer primary key autoincrement, "
        + "dbID integer, comment text,\tversion integer, creationDate double, "
        + "latitude float, longitude float, elevation float, time float, "
        + "timeStamp double, timeZoneOffset int, "
        + "speed float, iFlags integer, iCourse integer, trackInfoFlags integer);"; 

	/**
	 * Null while no reference is held; getSQLDatabase sets it and closeSQLDatabase clears it.
	 */
	private SQLiteDatabase db = null;
	/**
	 * Number of outstanding getSQLDatabase references; the handle closes when closeSQLDatabase
	 * brings it to zero.
	 */
	private int sqlDBCount = 0;
	/**
	 * Transaction depth kept by beginTransaction and endTransaction; beginTransaction only raises
	 * it from 0, so through those calls it stays 0 or 1.
	 */
	private int inTransaction = 0;

	/**
	 * Cursor kept open between remotesOpen and selectRemotesClose for reading records one by one.
	 */
	private Cursor	gSelectCursor = null;
	/**
	 * Position last read from the browse cursor; selectRemotesGetDBInfo uses it to decide whether
	 * to advance.
	 */
	int			gSelectIndex = 0;

	/**
	 * Takes one reference for all schema work and releases it at the end, so once this returns the
	 * handle is closed unless another reference is still held.
	 */
	public RemoteDB(Context myContext) {
        if (getSQLDatabase(myContext) == null) {
        	dbState = -1;
        	return;
        }
        
        // Read before the tables are created; a new file reports 0, which later selects the
        // seeding branch.
        int currentVersion = db.getVersion();
        
		// Because of if not exists, running these on every construction leaves existing tables and
		// their data untouched.
		db.execSQL(CREATE_TABLE_REMOTESERVICES);
		db.execSQL(CREATE_TABLE_REMOTES);
        db.execSQL(CREATE_TABLE_REMOTELOCATIONS);
    
        initLocationsIndex();
        

        // Upgrade trace: a file at version 5 runs both alters and is stamped 7, one at version 6
        // runs only the inviteState alter, and one at 0 already has both columns from the create
        // statements and is only stamped.
        try {
	        if (currentVersion < DATABASE_VERSION) {
	            if ((currentVersion > 0) && (currentVersion < 6)){
		        	db.execSQL("alter table remotes add loginID integer default '0'");
				}
	            if ((currentVersion > 0) && (currentVersion < 7)){
		        	db.execSQL("alter table remotes add inviteState integer default 0");
				}
	        	// Reached only if every needed alter succeeded; otherwise the catch sets dbState
	        	// to -2 and the stored version is not changed.
	        	db.setVersion(DATABASE_VERSION);
	        }
        	dbState = 1;
        }
        catch (SQLException e) {
        	e.printStackTrace();
        	dbState = -2;
        }

        // A new file gets the default service rows; an existing one gets the tracker service only
        // when no row named PWGPSTracker exists. These nested calls take and release their own
        // references while this one stays held, so the handle stays open.
        if (currentVersion == 0 ) {
        	addDefaultServices(myContext);
        }
        else if (getRemoteServiceDBInfo(myContext, "PWGPSTracker") == null) {
        	addPathAwayGPSTracker(myContext);
        }

        // Supports the per-user filters, since every account query compares loginID.
        db.execSQL("create index if not exists loginID ON remotes (loginID)");
        

        closeSQLDatabase();
	}
	
	
	private void dropLocationsIndex() {
        db.execSQL("drop index if not exists remotelocations.name");
        db.execSQL("drop index if not exists remotelocations.timeStamp");
	}

	/**
	 * Run on every construction; if not exists turns repeats into no-ops.
	 */
	private void initLocationsIndex() {
        db.execSQL("create index if not exists timeStamp ON remotelocations (timeStamp)");
	}
	
	
	/**
	 * Builds the same path getSQLDatabase opens: the mass-storage directory string followed by the
	 * fixed file name. No separator is added, so the directory string must already end with one
	 * for the path to point inside it.
	 */
	public static String getDatabaseFullName() {
        String dirPath = Globals.getMassDir();
        return dirPath + getDatabaseName();
	}
	
	// Opens the database on first use and counts nested opens.
	public synchronized SQLiteDatabase getSQLDatabase(Context myContext) {
		if (db == null) {
			String dirPath = Globals.getMassDir();
			
			File dir = new File(dirPath);
			// Missing parent directories are created first, because opening the database creates
			// the file but not the folders above it.
			dir.mkdirs();
			File file = new File(dirPath + RemoteDB.getDatabaseName());
			try {
				db = SQLiteDatabase.openOrCreateDatabase(file, null);
			} catch (Exception e) {
				Log.e(TAG, "openSQLDatabase error exception.");
				e.printStackTrace();
			}

			// If the open threw, db is still null here, and the null return tells the caller to
			// stop.
			sqlDBCount = 1;
		}
		else
			sqlDBCount += 1;
		return db;
	}

	public synchronized void closeSQLDatabase() {
		// Extra closes once the count is zero, or with no handle, do nothing.
		if ((db == null) || (sqlDBCount == 0))
			return;
		if (--sqlDBCount <= 0) {
			try {
				// A transaction still open when the last reference goes is marked successful and
				// ended, so its changes are committed before the file closes.
				if (inTransaction > 0)
					endTransaction();
			} catch (Exception e) {
				Log.e(TAG, "closeSQLDatabase endTransaction exception.");
				e.printStackTrace();
			}
			sqlDBCount = 0;
			try {
				db.close();
			} catch (Exception e) {
				Log.e(TAG, "closeSQLDatabase db.close() exception.");
				e.printStackTrace();
			}
			db = null;
		}
	}

	/**
	 * Changes only the state column of one service row.
	 */
	public int updateRemoteServiceState(Context myContext,
			int dbID, int state) {
		if (getSQLDatabase(myContext) == null)
			return -1;

		int result = -1;
		long dbResult = -1L;
		ContentValues initialValues = new ContentValues();
		initialValues.put("state", state);

		if (dbID != -1) {
			dbResult = db.update(REMOTESERVICES_TABLE, initialValues, "id="
					+ dbID, null);
		}

		// An update that matches no row leaves dbResult at 0 and gives -1; every other outcome
		// gives 0.
		if ((int) dbResult != 0)
			result = 0;

		closeSQLDatabase();

		return result;
	}

	/**
	 * Writes every editable service column, always with version 1. A dbID of -1 inserts a new row;
	 * any other value updates that row. Returns the row id on success: updating id 5 returns 5,
	 * and an insert returns the new id. It returns -1 when the update matched no row or the insert
	 * failed.
	 */
	public int updateRemoteService(Context myContext, int dbID,
			RemoteServiceDBInfoType remoteDBInfo) {

		if (getSQLDatabase(myContext) == null)
			return -1;

		int result = -1;
		long dbResult = -1L;
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", remoteDBInfo.name);
		initialValues.put("type", remoteDBInfo.type);
		initialValues.put("version", 1);
		initialValues.put("iconID", remoteDBInfo.iconID);
		initialValues.put("desc", remoteDBInfo.desc);

		initialValues.put("sendtype", remoteDBInfo.sendtype);
		initialValues.put("sendformat", remoteDBInfo.sendformat);
		initialValues.put("sendaddress", remoteDBInfo.sendaddress);
		initialValues.put("sendextracommands", remoteDBInfo.sendextracommands);
		initialValues.put("sendAccountName", remoteDBInfo.sendAccountName);
		initialValues.put("sendPassword", remoteDBInfo.sendPassword);

		initialValues.put("retrievetype", remoteDBInfo.retrievetype);
		initialValues.put("retrieveformat", remoteDBInfo.retrieveformat);
		initialValues.put("retrieveaddress", remoteDBInfo.retrieveaddress);
		initialValues.put("retrieveextracommands", remoteDBInfo.retrieveextracommands);
		initialValues.put("retrieveAccountType", remoteDBInfo.retrieveAccountType);
		initialValues.put("retrieveAccountName", remoteDBInfo.retrieveAccountName);
		initialValues.put("retrievePassword", remoteDBInfo.retrievePassword);
		initialValues.put("retrieveAll", remoteDBInfo.retrieveAll);
		
		initialValues.put("state", remoteDBInfo.state);

		if (dbID != -1) {
			dbResult = db.update(REMOTESERVICES_TABLE, initialValues, "id="
					+ dbID, null);
			if ((int) dbResult == 0)
				dbResult = -1;
			else
				dbResult = dbID;
		} else {
			dbResult = db.insert(REMOTESERVICES_TABLE, null, initialValues);
		}

		result = (int) dbResult;

		closeSQLDatabase();

		return result;
	}
	
	
	/**
	 * Builds the default location-sharing service record, named PWGPSTracker with type 3, using
	 * HTTP GET and PW2 format in both directions, and inserts it as a new row through
	 * updateRemoteService.
	 */
	public void addPathAwayGPSTracker(Context myContext){
		RemoteServiceDBInfoType remoteServiceDBInfo = new RemoteServiceDBInfoType();
		remoteServiceDBInfo.name = "PWGPSTracker";
		remoteServiceDBInfo.type = 3;
		remoteServiceDBInfo.iconID = "";
		remoteServiceDBInfo.desc = "PathAway Location Sharing";
		
		remoteServiceDBInfo.sendtype = "HTTP GET";
		remoteServiceDBInfo.sendformat = "PW2";
		remoteServiceDBInfo.sendaddress = "https://tracker.example/gpstracker/updatelocation.php";
		remoteServiceDBInfo.sendextracommands = "";
		remoteServiceDBInfo.sendAccountName = "";
		remoteServiceDBInfo.sendPassword = "";
		
		remoteServiceDBInfo.retrievetype = "HTTP GET";
		remoteServiceDBInfo.retrieveformat = "PW2";
		remoteServiceDBInfo.retrieveaddress = "https://tracker.example/gpstracker/getcurrentlocation.php";
		remoteServiceDBInfo.retrieveextracommands = "";
		remoteServiceDBInfo.retrieveAccountType = "";
		remoteServiceDBInfo.retrieveAccountName = "";
		remoteServiceDBInfo.retrievePassword = "";
		remoteServiceDBInfo.retrieveAll = 0;

		remoteServiceDBInfo.state = 1;

        updateRemoteService(myContext, -1, remoteServiceDBInfo);

	}

	
	/**
	 * Seeds a new database; the tracker service is the only row it inserts.
	 */
	public void addDefaultServices(Context myContext) {
   
		RemoteServiceDBInfoType remoteServiceDBInfo = new RemoteServiceDBInfoType();
		
		addPathAwayGPSTracker(myContext);
	}

	/**
	 * Matches by name, so every service row with that name is removed; returns 0 when at least one
	 * row went and -1 otherwise.
	 */
	public int deleteRemoteService(Context myContext, String name) {
		if (getSQLDatabase(myContext) == null)
			return -1;

		// sqlEscapeString wraps the value in single quotes and doubles any quote inside, so it can
		// be joined straight into the where clause; O'Neil becomes 'O''Neil'.
		name = DatabaseUtils.sqlEscapeString(name);
		int dbResult = db.delete(REMOTESERVICES_TABLE, "name=" + name, null);

		closeSQLDatabase();

		return ((dbResult > 0) ? 0 : -1);
	}

	
	/**
	 * Expects a cursor positioned on a row whose columns come in the order of
	 * getRemoteServiceQueryStringTable; the reads go by position, so both lists must change
	 * together.
	 */
	public RemoteServiceDBInfoType ParseRemoteServiceDBRecord(Cursor cursor) {
		RemoteServiceDBInfoType remoteServiceDBInfo = new RemoteServiceDBInfoType();

		int index = 0;
		
		remoteServiceDBInfo.id = cursor.getInt(index++);
		remoteServiceDBInfo.type = cursor.getInt(index++);
		remoteServiceDBInfo.name = cursor.getString(index++);
		remoteServiceDBInfo.desc = cursor.getString(index++);
		remoteServiceDBInfo.iconID = cursor.getString(index++);
		remoteServiceDBInfo.version = cursor.getInt(index++);
		remoteServiceDBInfo.creationDate = cursor.getString(index++);

		remoteServiceDBInfo.sendtype = cursor.getString(index++);
		remoteServiceDBInfo.sendformat = cursor.getString(index++);
		remoteServiceDBInfo.sendaddress = cursor.getString(index++);
		remoteServiceDBInfo.sendextracommands = cursor.getString(index++);
		remoteServiceDBInfo.sendAccountName = cursor.getString(index++);
		remoteServiceDBInfo.sendPassword = cursor.getString(index++);

		remoteServiceDBInfo.retrievetype = cursor.getString(index++);
		remoteServiceDBInfo.retrieveformat = cursor.getString(index++);
		remoteServiceDBInfo.retrieveaddress = cursor.getString(index++);
		remoteServiceDBInfo.retrieveextracommands = cursor.getString(index++);
		remoteServiceDBInfo.retrieveAccountType = cursor.getString(index++);
		remoteServiceDBInfo.retrieveAccountName = cursor.getString(index++);
		remoteServiceDBInfo.retrievePassword = cursor.getString(index++);
		remoteServiceDBInfo.retrieveAll = cursor.getInt(index++);
		remoteServiceDBInfo.state = cursor.getInt(index++);

		// A missing or empty name falls back to the id, so id 7 yields the name "7".
		if ((remoteServiceDBInfo.name == null) || (remoteServiceDBInfo.name.length() == 0))
			remoteServiceDBInfo.name = Integer.toString(remoteServiceDBInfo.id);
		
		return remoteServiceDBInfo;
	}

	private String[] getRemoteServiceQueryStringTable() {
		String stringTable[] = { "id", "type", "name", "desc", "iconID",
				"version", "creationDate", "sendtype", "sendformat",
				"sendaddress", "sendextracommands", "sendAccountName",
				"sendPassword", "retrievetype", "retrieveformat",
				"retrieveaddress", "retrieveextracommands", "retrieveAccountType",
				"retrieveAccountName", "retrievePassword", "retrieveAll", "state"};
		return stringTable;
	}

	/**
	 * Type 1 or 2 filters by type; any other value gives no where clause and returns every
	 * service. Returns null rather than an empty array when nothing matches.
	 */
	public RemoteServiceDBInfoType[] getRemoteServiceDBInfo(Context myContext,
			int type) {
		if (getSQLDatabase(myContext) == null)
			return null;

		String querystring = null;
		if (type == 1)
			querystring = "type=1";
		else if (type == 2)
			querystring = "type=2";

		Globals.LogD(TAG, "getRemoteServiceDBInfo: ");
		Cursor cursor = db.query(REMOTESERVICES_TABLE,
				getRemoteServiceQueryStringTable(), querystring, null, null,
				null, null);
		if (cursor == null) {
			Globals.LogD(TAG, "getRemoteServiceDBInfo: NULL Cursor");
			closeSQLDatabase();
			return null;
		}

		int count = cursor.getCount();
		if (count <= 0) {
			cursor.close();
			closeSQLDatabase();
			return null;
		}

		cursor.moveToFirst();
		RemoteServiceDBInfoType[] remoteServiceDBInfos = new RemoteServiceDBInfoType[count];

		for (int i = 0; i < count; i++) {
			remoteServiceDBInfos[i] = ParseRemoteServiceDBRecord(cursor);
			cursor.moveToNext();
		}

		cursor.close();
		closeSQLDatabase();

		return remoteServiceDBInfos;
	}

	
	
	/**
	 * Returns the first row with exactly that name, or null when none matches.
	 */
	public RemoteServiceDBInfoType getRemoteServiceDBInfo(Context myContext,
			String name) {
		if (getSQLDatabase(myContext) == null)
			return null;

		RemoteServiceDBInfoType remoteServiceDBInfo = null;

		name = DatabaseUtils.sqlEscapeString(name);
		String querystring = "name=" + name;

		Cursor cursor = db.query(REMOTESERVICES_TABLE,
				getRemoteServiceQueryStringTable(), querystring, null, null,
				null, null);
		if (cursor == null) {
			closeSQLDatabase();
			return null;
		}

		if (cursor.getCount() >= 1) {
			cursor.moveToFirst();

			remoteServiceDBInfo = ParseRemoteServiceDBRecord(cursor);
		}

		cursor.close();

		closeSQLDatabase();

		return remoteServiceDBInfo;
	}

	/**
	 * Changes only trackInfoFlags of one remotes row, with the same result rule as
	 * updateRemoteServiceState.
	 */
	public int updateRemoteShowState(Context myContext,
			int dbID, int trackInfoFlags) {
		if (getSQLDatabase(myContext) == null)
			return -1;

		int result = -1;
		long dbResult = -1L;
		ContentValues initialValues = new ContentValues();

		initialValues.put("trackInfoFlags", trackInfoFlags);

		if (dbID != -1) {
			dbResult = db.update(REMOTES_TABLE, initialValues, "id="
					+ dbID, null);
		}

		if ((int) dbResult != 0)
			result = 0;

		closeSQLDatabase();

		return result;
	}
	
	/**
	 * Changes only the state column of one remotes row; an update matching no row gives -1.
	 */
	public int updateRemoteState(Context myContext, int dbID, int state) {
		if (getSQLDatabase(myContext) == null)
			return -1;

		int result = -1;
		long dbResult = -1L;
		ContentValues initialValues = new ContentValues();

		initialValues.put("state", state);

		if (dbID != -1) {
			dbResult = db.update(REMOTES_TABLE, initialValues, "id="
					+ dbID, null);
		}

		if ((int) dbResult != 0)
			result = 0;

		closeSQLDatabase();

		return result;
	}


	
	/**
	 * Changes only inviteState of one remotes row; an update matching no row gives -1.
	 */
	public int updateRemoteInviteState(Context myContext, int dbID, int inviteState) {
		if (getSQLDatabase(myContext) == null)
			return -1;

		int result = -1;
		long dbResult = -1L;
		ContentValues initialValues = new ContentValues();

		initialValues.put("inviteState", inviteState);

		if (dbID != -1) {
			dbResult = db.update(REMOTES_TABLE, initialValues, "id="
					+ dbID, null);
		}

		if ((int) dbResult != 0)
			result = 0;

		closeSQLDatabase();

		return result;
	}

	/**
	 * Inserts the account when dbID is -1 and updates it otherwise, stamping version 1 and the
	 * signed-in user; position fields are not written here. Returns -1 only when an update matched
	 * no row, and 0 otherwise.
	 */
	public int updateRemote(Context myContext, int dbID,
			RemoteDBInfoType remoteDBInfo) {
		if (getSQLDatabase(myContext) == null)
			return -1;

		int result = -1;
		long dbResult = -1L;
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", remoteDBInfo.name);
		initialValues.put("type", remoteDBInfo.type);
		initialValues.put("version", 1);
		initialValues.put("activity", remoteDBInfo.iconstr);
		initialValues.put("desc", remoteDBInfo.desc);

		initialValues.put("service", remoteDBInfo.service);
		initialValues.put("remoteIDType", remoteDBInfo.remoteIDType);
		initialValues.put("address", remoteDBInfo.address);
		initialValues.put("accountName", remoteDBInfo.accountName);
		initialValues.put("accountPassword", remoteDBInfo.accountPassword);

		initialValues.put("color", remoteDBInfo.color);
		initialValues.put("state", remoteDBInfo.state);
		// Ties the row to the signed-in user, so the loginID filters in the query methods find it
		// again.
		initialValues.put("loginID", Globals.mLoginUserID);

		if (dbID != -1) {
			dbResult = db.update(REMOTES_TABLE, initialValues, "id=" + dbID,
					null);
		} else {
			dbResult = (int)db.insert(REMOTES_TABLE, null, initialValues);
		}

		if ((int) dbResult != 0)
			result = 0;

		closeSQLDatabase();

		return result;
	}

	/**
	 * Performs the same write as the object overload but from separate values. An inviteState of
	 * -1 leaves that column out, so an update keeps the stored value.
	 */
	public int updateRemote(Context myContext, int dbID, int type, String name,
			String iconstr, String desc, String service, String address,
			String remoteIDType, String accountName, String accountPassword,
			int color, int state, int inviteState) {
		if (getSQLDatabase(myContext) == null)
			return -1;

		int result = -1;
		long dbResult = -1L;
		ContentValues initialValues = new ContentValues();

		initialValues.put("name", name);
		initialValues.put("type", type);
		initialValues.put("version", 1);
		initialValues.put("activity", iconstr);
		initialValues.put("desc", desc);

		initialValues.put("service", service);
		initialValues.put("remoteIDType", remoteIDType);
		initialValues.put("address", address);
		initialValues.put("accountName", accountName);
		initialValues.put("accountPassword", accountPassword);

		initialValues.put("color", color);
		initialValues.put("state", state);
		initialValues.put("loginID", Globals.mLoginUserID);
		if (inviteState != -1)
			initialValues.put("inviteState", inviteState);

		if (dbID != -1) {
			dbResult = db.update(REMOTES_TABLE, initialValues, "id=" + dbID,
					null);
		} else {
			dbResult = (int)db.insert(REMOTES_TABLE, null, initialValues);
		}

		if ((int) dbResult != 0)
			result = 0;

		closeSQLDatabase();

		return result;
	}

	/**
	 * Removes only the remotes row; unlike deleteReceivedLocation, it leaves the points in
	 * remotelocations that carry this id.
	 */
	public int deleteRemote(Context myContext, int dbID) {
		if (getSQLDatabase(myContext) == null)
			return -1;

		int dbResult = db.delete(REMOTES_TABLE, "id=" + dbID, null);

		closeSQLDatabase();

		return ((dbResult > 0) ? 0 : -1);
	}
	
	/**
	 * Rows with no service or no account name are deleted outright. Other rows are kept with their
	 * position zeroed, which also drops them from the remoteType 4 query, since that query needs a
	 * non-zero latitude or longitude.
	 */
	public int deleteReceivedLocation(Context myContext, 	int dbID, String service, String accountName, 
			double latitude, double longitude) {
		if (getSQLDatabase(myContext) == null)
			return -1;
		
		int dbResult = 0;

		if ((service == null) || (service.length() == 0) || (accountName == null) || (accountName.length() == 0))
			dbResult = db.delete(REMOTES_TABLE, "id=" + dbID, null);
		else {
			// Clear the location of the remote; its location points are deleted below
			ContentValues initialValues = new ContentValues();
			initialValues.put("latitude", 0.0);
			initialValues.put("longitude", 0.0);
			dbResult = (int) db.update(REMOTES_TABLE, initialValues, "id="
					+ dbID, null);

		}
		
		// Location points are removed only when the remotes row was deleted or updated; an id that
		// matches no row leaves them and gives -1.
		if (dbResult > 0)
			db.delete(REMOTELOCATIONS_TABLE, "dbID=" + dbID, null);


		closeSQLDatabase();

		return ((dbResult > 0) ? 0 : -1);
	}
	
	/**
	 * Reads by position in the order of getRemoteQueryStringTable, so id is column 0, time is
	 * column 15 and inviteState is column 35. numRecords and onRecordNumber are set to -1 because
	 * they do not come from the row.
	 */
	public RemoteDBInfoType ParseRemoteDBRecord(Cursor cursor) {
		String secVal = "";
		RemoteDBInfoType remoteDBInfo = new RemoteDBInfoType();
		remoteDBInfo.numRecords = -1;
		remoteDBInfo.onRecordNumber = -1;

		int index = 0;

		remoteDBInfo.id = 0;
		// Column 0 is first read as text into a local and then again as an int for id; index has
		// already moved on, so dbID still comes from column 1.
		secVal = cursor.getString(index++);

		remoteDBInfo.id = cursor.getInt(0);
		remoteDBInfo.dbID = cursor.getInt(index++);
		remoteDBInfo.type = cursor.getInt(index++);
		remoteDBInfo.name = cursor.getString(index++);
		remoteDBInfo.desc = cursor.getString(index++);
		remoteDBInfo.iconstr = cursor.getString(index++);
		remoteDBInfo.version = cursor.getInt(index++);
		remoteDBInfo.creationDate = cursor.getDouble(index++);
		remoteDBInfo.latitude = cursor.getFloat(index++);
		remoteDBInfo.longitude = cursor.getFloat(index++);
		remoteDBInfo.elevation = cursor.getFloat(index++);
		remoteDBInfo.speed = cursor.getFloat(index++);
		remoteDBInfo.iFlags = cursor.getInt(index++);
		remoteDBInfo.state = cursor.getInt(index++);
		remoteDBInfo.iCourse = cursor.getInt(index++);
		remoteDBInfo.locationTime = cursor.getDouble(index++);
		remoteDBInfo.service = cursor.getString(index++);
		// Whatever service was stored, the returned object always reports PWGPSTracker; the read
		// above still moves index past the column.
		remoteDBInfo.service = "PWGPSTracker";
		remoteDBInfo.address = cursor.getString(index++);
		remoteDBInfo.remoteIDType = cursor.getString(index++);
		remoteDBInfo.accountName = cursor.getString(index++);
		remoteDBInfo.accountPassword = cursor.getString(index++);
		remoteDBInfo.color = cursor.getInt(index++);
		remoteDBInfo.trackInfoFlags = cursor.getInt(index++);
		remoteDBInfo.comment = cursor.getString(index++);
		remoteDBInfo.timeStamp = cursor.getDouble(index++);
		remoteDBInfo.timeZoneOffset = cursor.getInt(index++);
		remoteDBInfo.iTextColor = cursor.getInt(index++);

		remoteDBInfo.locFormat = cursor.getInt(index++);
		remoteDBInfo.locTrackType = cursor.getInt(index++);
		remoteDBInfo.locTotalTime = cursor.getDouble(index++);
		remoteDBInfo.locTotalDistNM = cursor.getDouble(index++);
		remoteDBInfo.locRoutePositionNM = cursor.getDouble(index++);

		remoteDBInfo.iHDOP = cursor.getInt(index++);
		remoteDBInfo.iPDOP = cursor.getInt(index++);
		remoteDBInfo.iVDOP = cursor.getInt(index++);

		remoteDBInfo.inviteState = cursor.getInt(index++);
		
		return remoteDBInfo;
	}

	/**
	 * The order here sets the positions ParseRemoteDBRecord reads, so a new column must go into
	 * both at the same place.
	 */
	private String[] getRemoteQueryStringTable() {
		String stringTable[] = { "id", "dbID", "type", "name", "desc", 
				"activity", "version", "creationDate", 
				"latitude", "longitude", "elevation", "speed", "iFlags", "state", "iCourse", "time",
				"service", "address", "remoteIDType", "accountName", "accountPassword", 
				"color", "trackInfoFlags", "comment", 
				"timeStamp", "timeZoneOffset", "iTextColor", 
				"locFormat", "locTrackType", "locTotalTime", "locTotalDistNM", "locRoutePositionNM", 
				"iHDOP", "iPDOP", "iVDOP", "inviteState"};
		return stringTable;
	}

	/**
	 * Builds the where clause for a list kind, always limited to the signed-in user. 0 gives type
	 * 0 rows, 1 gives type 1 rows with a non-empty service, 2 gives type 1 rows with an empty
	 * account name, 4 gives type 1 or 8 rows with a known position, and 8 gives type 8 rows. Any
	 * other value returns null, which the query treats as no filter at all, across every user.
	 */
	private String getRemoteQueryStr(int remoteType) {
		if (remoteType == 0)
			return "type=0 AND loginID='" + Globals.mLoginUserID +"'";
		else if(remoteType == 1)
			return "type=1 AND service!='' AND loginID='" + Globals.mLoginUserID +"'";
		else if(remoteType == 2)
			return "type=1 AND accountName='' AND loginID='" + Globals.mLoginUserID +"'";
		else if (remoteType == 4)
			return "(type=1 OR type=8) AND (latitude != 0 OR longitude != 0) AND loginID='" + Globals.mLoginUserID +"'";
		else if (remoteType == 8)
			return "type=8 AND loginID='" + Globals.mLoginUserID +"'";

		return null;
	}

	
	/**
	 * Inserts a type 0 row for the signed-in user, with service PWGPSTracker, remoteIDType Other,
	 * state 1 and empty text fields; always returns 0, whatever updateRemote reported.
	 */
	public int setDefaultSendAccount(Context myContext){
    	RemoteDBInfoType remoteDBInfo = new RemoteDBInfoType();
    	remoteDBInfo.type = 0;
		remoteDBInfo.service = "PWGPSTracker";
		remoteDBInfo.name = "";
		remoteDBInfo.iconstr = "";
		remoteDBInfo.desc = "";
		remoteDBInfo.remoteIDType = "Other";
		remoteDBInfo.address = "";
		remoteDBInfo.accountName = "";
		remoteDBInfo.accountPassword = "";
		remoteDBInfo.color = 0;
		remoteDBInfo.state = 1;
		updateRemote(myContext, -1, remoteDBInfo);
		return 0;
	}

	/**
	 * Returns null when nothing matches, except for remoteType 0: there an empty result first gets
	 * a default send account inserted, and the query runs again.
	 */
	public RemoteDBInfoType[] getRemoteDBInfo(Context myContext, int remoteType) {
		if (getSQLDatabase(myContext) == null)
			return null;

		String querystring = getRemoteQueryStr(remoteType);
		Cursor cursor = db.query(REMOTES_TABLE, getRemoteQueryStringTable(),
				querystring, null, null, null, null);
		if (cursor == null) {
			Globals.LogD(TAG, "getRemoteDBInfo: NULL Cursor");
			closeSQLDatabase();
			return null;
		}

		int count = cursor.getCount();
		if (count <= 0) {
			if(remoteType != 0){
				cursor.close();
				closeSQLDatabase();
				return null;
			}else{
				// setDefaultSendAccount takes and releases its own reference, while this method's
				// reference keeps the handle open, so db is still usable for the second query.
				setDefaultSendAccount(myContext);
				cursor.close();
				cursor = db.query(REMOTES_TABLE, getRemoteQueryStringTable(), querystring, null, null, null, null);
				count = cursor.getCount();
			}
		}
		cursor.moveToFirst();

		RemoteDBInfoType[] remoteDBInfos = new RemoteDBInfoType[count];

		for (int i = 0; i < count; i++) {
			remoteDBInfos[i] = ParseRemoteDBRecord(cursor);
			cursor.moveToNext();
		}

		cursor.close();
		closeSQLDatabase();

		return remoteDBInfos;
	}

	/**
	 * Picks one lookup key by priority: a non-empty accountPassword other than "0", then a
	 * non-empty accountName, then name even when it is empty. With all three unusable it returns
	 * null. For example, accountPassword "0" with accountName bob searches accountName='bob' for
	 * the given type and user.
	 */
	public RemoteDBInfoType getRemoteDBInfo(Context myContext, int type,
			String name, String accountName, String accountPassword,
			String address) {
		if (getSQLDatabase(myContext) == null)
			return null;

		RemoteDBInfoType remoteDBInfo = null;
		String querystring = null;

		if ((accountPassword != null) && (accountPassword.length() > 0) && !accountPassword.equals("0")) {
			accountPassword = DatabaseUtils.sqlEscapeString(accountPassword);
			querystring = "type=" + type + " AND accountPassword="
					+ accountPassword + " AND loginID='" + Globals.mLoginUserID +"'";
		} else if ((accountName != null) && (accountName.length() > 0)) {
			accountName = DatabaseUtils.sqlEscapeString(accountName);
			querystring = "type=" + type + " AND accountName=" + accountName + " AND loginID='" + Globals.mLoginUserID +"'";
		} else if (name != null) {
			name = DatabaseUtils.sqlEscapeString(name);
			querystring = "type=" + type + " AND name=" + name + " AND loginID='" + Globals.mLoginUserID +"'";
		} else {
			closeSQLDatabase();
			return remoteDBInfo;
		}

		Cursor cursor = db.query(REMOTES_TABLE, getRemoteQueryStringTable(),
				querystring, null, null, null, null);
		if (cursor == null) {
			closeSQLDatabase();
			return null;
		}

		if (cursor.getCount() >= 1) {
			cursor.moveToFirst();

			remoteDBInfo = ParseRemoteDBRecord(cursor);
		}

		cursor.close();

		closeSQLDatabase();

		return remoteDBInfo;
	}

	/**
	 * Looks the user id up in the accountPassword column for the given type and the signed-in
	 * user, and returns the first match or null.
	 */
	public RemoteDBInfoType getRemoteDBInfoByUserID(Context myContext, int type,
			String userID) {
		if (getSQLDatabase(myContext) == null)
			return null;

		if (userID == null) {
			closeSQLDatabase();
			return null;
		}

		RemoteDBInfoType remoteDBInfo = null;
		String querystring = null;

		userID = DatabaseUtils.sqlEscapeString(userID);
		querystring = "type=" + type + " AND accountPassword="
					+ userID + " AND loginID='" + Globals.mLoginUserID +"'";

		Cursor cursor = db.query(REMOTES_TABLE, getRemoteQueryStringTable(),
				querystring, null, null, null, null);
		if (cursor == null) {
			closeSQLDatabase();
			return null;
		}

		if (cursor.getCount() >= 1) {
			cursor.moveToFirst();

			remoteDBInfo = ParseRemoteDBRecord(cursor);
		}

		cursor.close();

		closeSQLDatabase();

		return remoteDBInfo;
	}

	/**
	 * Works like the user-id lookup but matches the accountName column.
	 */
	public RemoteDBInfoType getRemoteDBInfoByAccountName(Context myContext, int type,
			String accountName) {
		if (getSQLDatabase(myContext) == null)
			return null;

		if (accountName == null) {
			closeSQLDatabase();
			return null;
		}

		RemoteDBInfoType remoteDBInfo = null;
		String querystring = null;

		accountName = DatabaseUtils.sqlEscapeString(accountName);
		querystring = "type=" + type + " AND accountName="
					+ accountName + " AND loginID='" + Globals.mLoginUserID +"'";

		Cursor cursor = db.query(REMOTES_TABLE, getRemoteQueryStringTable(),
				querystring, null, null, null, null);
		if (cursor == null) {
			closeSQLDatabase();
			return null;
		}

		if (cursor.getCount() >= 1) {
			cursor.moveToFirst();

			remoteDBInfo = ParseRemoteDBRecord(cursor);
		}

		cursor.close();

		closeSQLDatabase();

		return remoteDBInfo;
	}

	/**
	 * Starts a browse over rows of one type for the signed-in user, and also of one state when
	 * state is 0 or above. On success it returns 0 and keeps both the cursor and a database
	 * reference, which selectRemotesClose must release.
	 */
	public int remotesOpen(Context myContext, int state, int type) {
		if (getSQLDatabase(myContext) == null)
			return -1;

		gSelectCursor = null;
		int retry = 0;
		for (;;) { 
			if (gSelectCursor != null)
				gSelectCursor.close();
			if (state >= 0)
				gSelectCursor = db.query(REMOTES_TABLE,
						getRemoteQueryStringTable(), "type=" + type + " AND state=" + state + " AND loginID='" + Globals.mLoginUserID +"'", null, null, null, null);
			else
				gSelectCursor = db.query(REMOTES_TABLE,
						getRemoteQueryStringTable(),  "type=" + type + " AND loginID='" + Globals.mLoginUserID +"'", null, null, null, null);
			// A null cursor releases this call's reference and reports -1.
			if (gSelectCursor == null) {
				closeSQLDatabase();
				if (type == 0){
					getRemoteDBInfo(myContext, type);
					if (state >= 0)
						gSelectCursor = db.query(REMOTES_TABLE,
								getRemoteQueryStringTable(), "type=" + type + " AND state=" + state + " AND loginID='" + Globals.mLoginUserID +"'", null, null, null, null);
					else
						gSelectCursor = db.query(REMOTES_TABLE,
								getRemoteQueryStringTable(),  "type=" + type + " AND loginID='" + Globals.mLoginUserID +"'", null, null, null, null);
				}
				return -1;
			}

			int count = gSelectCursor.getCount();

			// Only an empty own-accounts list gets a default send account
			if ((count != 0) || (type != 0))
				break;
			
			// For an empty type 0 list, each pass inserts a default account and queries again.
			// retry allows three passes in all, after which the loop leaves with the cursor from
			// the last query.
			setDefaultSendAccount(myContext);
			
			if (count != 0)
				break;
			if (retry++ >= 2)
				break;				
		}
		
		// The cursor starts on the first row, matching gSelectIndex 0, so record 0 can be read
		// without moving.
		gSelectCursor.moveToFirst();

		gSelectIndex = 0;

		return 0;
	}

	/**
	 * Returns -1 when no browse is open.
	 */
	public int selectRemotesGetCount(Context myContext) {
		if (gSelectCursor == null)
			return -1;

		return gSelectCursor.getCount();
	}

	/**
	 * Only sequential reads move the cursor: record 0 rewinds, and the number one past the last
	 * read advances one row. Any other number is stored but leaves the cursor in place, so reading
	 * 0, 1, 2 and then 5 returns the row at position 2 for record 5.
	 */
	public RemoteDBInfoType selectRemotesGetDBInfo(Context myContext, int record) {
		if (gSelectCursor == null)
			return null;

		if (record == 0) {
			gSelectCursor.moveToFirst();
			gSelectIndex = 0;
		} else if (record == gSelectIndex + 1) {
			gSelectCursor.moveToNext();
		}

		gSelectIndex = record;

		return ParseRemoteDBRecord(gSelectCursor);
	}

	/**
	 * Looks a row up by id alone, without the loginID filter, through its own cursor; the browse
	 * cursor is not touched.
	 */
	public RemoteDBInfoType selectRemotesGetDBInfoByRecordID(Context myContext, int dbID) {
		if (getSQLDatabase(myContext) == null)
			return null;

		String querystring = null;
		RemoteDBInfoType remoteDBInfo = null;

		querystring = "id=" + dbID;

		Cursor cursor = db.query(REMOTES_TABLE, getRemoteQueryStringTable(),
				querystring, null, null, null, null);
		if (cursor == null) {
			closeSQLDatabase();
			return null;
		}

		if (cursor.getCount() >= 1) {
			cursor.moveToFirst();

			remoteDBInfo = ParseRemoteDBRecord(cursor);
		}

		cursor.close();

		closeSQLDatabase();

		return remoteDBInfo;
	}

	/**
	 * Closes the browse cursor and releases the reference remotesOpen kept.
	 */
	public int selectRemotesClose(Context myContext) {
		if (gSelectCursor != null) {
			gSelectCursor.close();
			gSelectCursor = null;
		}
		closeSQLDatabase();
		return 0;
	}

	/**
	 * Stores a received position as a type 1, state 1 row for the signed-in user; dbID -1 inserts
	 * and any other value updates that row. Returns the count of updated rows, the new row id, or
	 * -1 from a failed insert.
	 */
	public int remoteWriteRecord(Context myContext, int dbID, String name,
			String activity, String accountName, String accountPassword, 
			double time, double latitude, double longitude, double elevation, double timeStamp, double timeZoneOffset,
			int color, int trackInfoFlags, int iCourse, double speed,
			int iHDOP, int iPDOP, int iVDOP,
			int iTextColor, int locFormat, int locTrackType, double locTotalTime, double locTotalDistNM, double locRoutePositionNM,
    		String comment) {
		if (getSQLDatabase(myContext) == null)
			return -1;

		long dbResult = 0;
		ContentValues initialValues = new ContentValues();

		// A null or empty name is left out, so an update keeps the stored name.
		if ((name != null) && (name.length() > 0)) {
			initialValues.put("name", name);
		}
		initialValues.put("type", 1);
		initialValues.put("version", 1);
		initialValues.put("activity", activity);
		initialValues.put("accountName", accountName);
		initialValues.put("accountPassword", accountPassword);

		initialValues.put("color", color);
		initialValues.put("state", 1);

		initialValues.put("comment", comment);
		
		// Coordinates are narrowed to float, which near 49 degrees moves in steps of about
		// 0.0000038 degrees, so finer digits are lost.
		initialValues.put("latitude", (float)latitude);
		initialValues.put("longitude", (float)longitude);
		initialValues.put("elevation", (float)elevation);
		initialValues.put("time", (float)time);
		initialValues.put("timeStamp", (double)timeStamp);
		// The cast truncates toward zero, so -3.5 is stored as -3.
		initialValues.put("timeZoneOffset", (int)timeZoneOffset);
		initialValues.put("speed", speed);

		initialValues.put("iFlags", 0);
		initialValues.put("iCourse", iCourse);
		initialValues.put("imagesList", "");

		initialValues.put("trackInfoFlags", trackInfoFlags);
		initialValues.put("iTextColor", iTextColor);
		initialValues.put("locFormat", locFormat);
		initialValues.put("locTrackType", locTrackType);
		initialValues.put("locTotalTime", locTotalTime);
		initialValues.put("locTotalDistNM", locTotalDistNM);
		initialValues.put("locRoutePositionNM", locRoutePositionNM);
		initialValues.put("iHDOP", iHDOP);
		initialValues.put("iPDOP", iPDOP);
		initialValues.put("iVDOP", iVDOP);
		initialValues.put("loginID", Globals.mLoginUserID);

		if (dbID != -1) {
			dbResult = db.update(REMOTES_TABLE, initialValues, "id=" + dbID,
					null);
		} else {
			// creationDate is set only on insert, from the same time value, so later updates keep
			// the first one.
			initialValues.put("creationDate", (float)time);
			dbResult = (int) db.insert(REMOTES_TABLE, null, initialValues);
		}

		closeSQLDatabase();

		return (int)dbResult;
	}
	
	
	/**
	 * Writes an info object to remotes, taking type, state and inviteState from the object;
	 * otherwise it behaves like remoteWriteRecord, returning the updated count or the new id.
	 */
	public int remoteWriteDBInfoType(Context myContext, int dbID, RemoteDBInfoType remoteDBInfo) {
		if (getSQLDatabase(myContext) == null)
			return -1;

		long dbResult = 0;
		ContentValues initialValues = new ContentValues();

		if ((remoteDBInfo.name != null) && (remoteDBInfo.name.length() > 0)) {
			initialValues.put("name", remoteDBInfo.name);
		}
		initialValues.put("type", remoteDBInfo.type);
		initialValues.put("version", 1);
		initialValues.put("activity", remoteDBInfo.iconstr);
		initialValues.put("accountName", remoteDBInfo.accountName);
		initialValues.put("accountPassword", remoteDBInfo.accountPassword);

		initialValues.put("color", remoteDBInfo.color);
		initialValues.put("state", remoteDBInfo.state);

		initialValues.put("comment", remoteDBInfo.comment);
		
		initialValues.put("latitude", (float)remoteDBInfo.latitude);
		initialValues.put("longitude", (float)remoteDBInfo.longitude);
		initialValues.put("elevation", (float)remoteDBInfo.elevation);
		initialValues.put("time", (float)remoteDBInfo.locationTime);
		initialValues.put("timeStamp", (double)remoteDBInfo.timeStamp);
		initialValues.put("timeZoneOffset", (int)remoteDBInfo.timeZoneOffset);
		initialValues.put("speed", (double)remoteDBInfo.speed);

		initialValues.put("iFlags", remoteDBInfo.iFlags);
		initialValues.put("iCourse", remoteDBInfo.iCourse);
		initialValues.put("imagesList", "");

		initialValues.put("trackInfoFlags", remoteDBInfo.trackInfoFlags);
		initialValues.put("iTextColor", remoteDBInfo.iTextColor);
		initialValues.put("locFormat", remoteDBInfo.locFormat);
		initialValues.put("locTrackType", remoteDBInfo.locTrackType);
		initialValues.put("locTotalTime", remoteDBInfo.locTotalTime);
		initialValues.put("locTotalDistNM", remoteDBInfo.locTotalDistNM);
		initialValues.put("locRoutePositionNM", remoteDBInfo.locRoutePositionNM);
		initialValues.put("iHDOP", remoteDBInfo.iHDOP);
		initialValues.put("iPDOP", remoteDBInfo.iPDOP);
		initialValues.put("iVDOP", remoteDBInfo.iVDOP);

		initialValues.put("inviteState", remoteDBInfo.inviteState);
		
		initialValues.put("loginID", Globals.mLoginUserID);

    	Log.d("RemoteDB", "RemoteDB remoteWriteDBInfoType: " + dbID + " " + remoteDBInfo.name);
		if (dbID != -1) {
			dbResult = db.update(REMOTES_TABLE, initialValues, "id=" + dbID, null);
		} else {
			// On insert, creationDate comes from timeStamp narrowed to float, and the new row id,
			// or -1 on failure, is written back into remoteDBInfo.id.
			initialValues.put("creationDate", (float)remoteDBInfo.timeStamp);
			dbResult = (int) db.insert(REMOTES_TABLE, null, initialValues);
			remoteDBInfo.id = (int) dbResult;
		}


		closeSQLDatabase();

		return (int)dbResult;
	}
	
	/**
	 * Needs a held reference, since it calls db directly. A second call while a transaction is
	 * open does nothing, so transactions never nest through this method.
	 */
	public void beginTransaction() {
		if (inTransaction == 0) {
			db.beginTransaction();
			++inTransaction;
		}
	}

	/**
	 * At depth 1 the transaction is marked successful before it ends, so its work is committed;
	 * this method has no rollback path.
	 */
	public void endTransaction() {
		if (inTransaction == 1) {
			--inTransaction;
			db.setTransactionSuccessful();
			db.endTransaction();
		} else if (inTransaction > 0)
			--inTransaction;
	}
	
	
	/**
	 * Fixed file name used both when opening the database and by getDatabaseFullName.
	 */
	public static String getDatabaseName(){
		return "PWRemoteAndroid.db";
	}
}
