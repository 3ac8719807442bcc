/*
 * Keeps a SQLite file with two tables: a databases table of named point sets, tracks and routes of
 * the line type or point lists, with cached bounds and totals, and a points table whose rows
 * belong to a set through dbID. It creates and upgrades the schema, writes and soft-deletes sets
 * and points, purges them, recalculates stats, and backs the file up and restores it. Most
 * operations bracket their work with getSQLDatabase and closeSQLDatabase, which share one handle
 * through the count sqlDBCount, so calls nest and the file closes only when the outermost holder
 * releases it. openSortedByName returns a DBInfoType carrying a points cursor that the seek and
 * getPoint methods walk until closeDB. Backup and restore copy the file on a worker thread while
 * dbLocked blocks new opens, and report to the registered PWListener.
 */
package com.galnevel.PathAwayPro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

public class PathAwayDB
{
	/*The distance in NM is multiplied by this for storage in the databases*/
	public static final int iNM_MULFACTOR = 10000;

	/**** BEGIN WARNING CHANGES BELOW THIS ARE REALLY BAD!!! ****/
	private final static int DBTYPE_LINE  = 13360;
	/**
	 * Both values are stored in the type column of the databases table. UserTrackDBType and
	 * POIListDBType alias them, and queries such as deleteAllRoutePointsByName match on them, so
	 * existing files depend on them staying fixed.
	 */
	private final static int DBTYPE_POINT = 1349471337;

	/**
	 * Values of the subtype column for line-type sets. findRouteRecordByName and
	 * deleteAllRoutePointsByName select subtype 1, and repairDB renumbers route sets by
	 * newtimeStamp but other line sets by creationDate.
	 */
	final static int SUBDBTYPE_TRACK=0;
	final static int SUBDBTYPE_ROUTE=1;

	final static int UserTrackDBType				 = DBTYPE_LINE;
	final static int POIListDBType				 = DBTYPE_POINT;
	/**
	 * These are positions in the column list that getPointsCursor and findRouteRecordByName
	 * request, not positions in the table: id is 0, dbID 1, name 2, and so on through modifiedDate
	 * at 16. The table's own time column is not fetched, so PTINDEX_TIME reads creationDate and
	 * PTINDEX_TIMESTAMP reads newtimeStamp.
	 */
	static final int PTINDEX_ID			= 0;
	static final int PTINDEX_DBID		= 1;
	static final int PTINDEX_DESC		= 3;
	static final int PTINDEX_ICONSTR	= 4;
	
	static final int PTINDEX_LAT		= 7;
	static final int PTINDEX_LONG		= 8;
	static final int PTINDEX_TIME		= 6;
	static final int PTINDEX_ELE		= 9;
	static final int PTINDEX_FLAGS		= 14;
	static final int PTINDEX_NAME		= 2;
	static final int PTINDEX_VERSION	= 5;
	static final int PTINDEX_TIMESTAMP 	= 10;
	static final int PTINDEX_TIMEZONEOFFSET = 11;
	static final int PTINDEX_IMAGEID =12;
	static final int PTINDEX_NMDIST	 =13;
	static final int PTINDEX_IMAGESLIST = 15;

	static final int PTINDEX_MODIFIEDDATE = 16;
/***** END WARNING.. CAUTION.. AVOID BLOCK ****/

	/* Offset added to stored coordinates in edition 17 */
	private static float encryptVal = 3.1415925F;

	/**
	 * Set by the corruption handler in getSQLDatabase after saveCorruptedDB has run. Once it is
	 * true, getSQLDatabase refuses every open for the life of this object.
	 */
	public boolean dbCorrupted = false;
	protected final static String PASSWORD_SECRET="YOUR_PASSWORD_SECRET";
	private static final String DATABASE_NAME = "pathaway";
	/**
	 * Schema version that initDBTables stamps with setVersion. A file reporting 1 to 8 is brought
	 * up to it by cumulative ALTER blocks. A new file reports 0, is built complete by the CREATE
	 * statements and is stamped directly.
	 */
	private static final int DATABASE_VERSION = 9;
	private static final int DATABASE_VERSION_8 = 8;
	private static final int DATABASE_VERSION_7 = 7;
	private static final int DATABASE_VERSION_6 = 6;
	private static final int DATABASE_VERSION_5 = 5;
	private static final int OLDPROTECTED_DATABASE_VERSION=4;

	private static final int DBVERSION_400 = 4;
	private static final int DBVERSION = DBVERSION_400;

	/**
	 * How long beginTransaction waits for dbLocked to clear. It polls every 500 ms, so about 60
	 * polls pass before it forces the lock back to 0.
	 */
	private static int DB_LOCKED_TIMEOUT = 30000;//Milliseconds

	private static final int DATABASE_CREATED = 0;

	/**
	 * 0 leaves the database usable, 1 is set during a backup copy and 2 during a restore. Any
	 * nonzero value makes getSQLDatabase fail, and setDBLockedState(2) also closes the shared
	 * handle.
	 */
	public int dbLocked=0;
	/**
	 * 1 after a good open or table setup, -1 when the constructor could not open the file, -2 when
	 * initDBTables hit an SQLException.
	 */
	int dbState = 0;
	private SQLiteDatabase db = null;
	private int sqlDBCount=0;/* Number of times it has been opened without closing */
	/**
	 * Depth of the SQLite transaction on db. beginTransaction raises it only from 0, so it stays 0
	 * or 1 here, and endTransaction commits when it steps from 1 to 0.
	 */
	private int inTransaction=0;
	/**
	 * Schema version read at open and again after initDBTables. writeDatabaseHeader writes the
	 * totals columns only when it is above 5.
	 */
	private int databaseVersion=0;

	/**
	 * The one listener told about finished backups and restores, called from their worker threads.
	 * addListener replaces any earlier listener.
	 */
	private PWListener callbackListener = null;
	/**
	 * True between iDBStartTransaction and iDBEndTransaction. While it is set, beginTransaction
	 * returns true at once, so inner writes run inside the bulk transaction instead of starting
	 * their own.
	 */
	public boolean gTransactionState=false;
	private final static String DATABASES_TABLE = "databases";
	private final static String POINTS_TABLE = "points";

	public int mergeTotalUpdatePoints=0;
	public int mergeTotalTracks=0;
	public int mergeTotalNewPoints=0;
	/* Database creation sql statement */
	private static final String CREATE_TABLE_DATABASES =
		"create table if not exists " + DATABASES_TABLE + " (" +
       		"id integer primary key autoincrement, " +
       		 "name text, desc text, activity text, version integer, " +
		 "creationDate text, modifiedDate text, " +
       		"latitudeTL float, longitudeTL float, latitudeBR float, longitudeBR float, " +
       		"timeZoneOffset float, modTimeZoneOffset float, type integer, subtype integer, sortID integer, " +
		    "pointListID integer, totalDist float, totalTime float, eleMin float, " +
       		"eleMax float, eleGain float, eleLoss float, eleMaxGain float, eleMaxLoss float, " +
		    "maxSpeed float, area float, totalMovingTime float, numRecords float, " +
       		"totalsFlags integer, totalDistTimerPaused float, totalTimeTimerPaused float, " +
		"targetPointName text, deleted bigint default 0, status  bigint default 0, disabled integer default 0);";

	/**
	 * Both time-like columns exist. timeStamp is the int column from older files, and newtimeStamp
	 * is the bigint the code sorts and filters on; the version 8 upgrade copies timeStamp into
	 * newtimeStamp.
	 */
	private static final String CREATE_TABLE_POINTS =
		"create table if not exists " + POINTS_TABLE + " " +
		"(id integer primary key autoincrement, dbID integer, name text, desc text, iconID text, version integer, " +
		"creationDate bigint, latitude float, longitude float, elevation float, " +
		"time float, timeStamp int, timeZoneOffset int, imageID integer, NMDist float, iFlags integer, " +
		"iCourse integer, imagesList text, modifiedDate bigint, newtimeStamp bigint, deleted bigint default 0, status bigint default 0);";

	/**
	 * Opens the file once and leaves it open with a count of 1. dbState ends as 1 on success, or
	 * -1 if getSQLDatabase refused or failed.
	 */
	public PathAwayDB(Context caContext)
	{
		dbState = 1;
		if(getSQLDatabase(caContext)==false)
			dbState = -1;
	}

	private void dropPointsIndex()
	{
		db.execSQL("drop index if  exists points.longitude");
		db.execSQL("drop index if  exists points.name");
		db.execSQL("drop index if  exists points.newtimeStamp");

	}
	/**
	 * Creates the indexes on dbID, longitude, name and newtimeStamp, which match the filters and
	 * sort orders used by getPointsCursor and the point queries. Each uses if not exists, so the
	 * call that initDBTables repeats on every run adds nothing after the first time.
	 */
	private void initPointsIndex()
	{

		db.execSQL("create index if not exists dbID ON points (dbID)");
		db.execSQL("create index if not exists longitude ON points (longitude)");
		db.execSQL("create index if not exists name ON points (name)");
		db.execSQL("create index if not exists newtimeStamp ON points (newtimeStamp)");
	}
	public int getCurrentDBVersion()
	{
		// Reads the version straight from db, so the caller must already hold an open handle.
		int curVers = db.getVersion();//database is open when this is called (should be)
		return curVers;
	}
	/**
	 * Opens, reads the stored version and closes again. It returns true only for 1 to 8, so both a
	 * brand new file, stamped 0 by getSQLDatabase, and a current file report false.
	 */
	public boolean dbNeedsUpgrade(Context caContext)
	{
		if(getSQLDatabase(caContext)==false)
			return(false);
		int curVers = db.getVersion();
		closeSQLDatabase();

		if(curVers < DATABASE_VERSION && curVers !=0 )
		{
			return(true);
		}
		return(false);
	}
	/**
	 * Creates any missing tables, then brings an older file forward with cumulative ALTER blocks.
	 * For example, a file at version 6 skips the first block, runs the blocks for 6, 7 and 8, and
	 * is stamped 9. Version 0 means a new file, so every block is skipped because the CREATE
	 * statements already produced all columns. The handle is closed at the end and dbState is
	 * returned.
	 */
	public int initDBTables(Context caContext)
	{
		if(getSQLDatabase(caContext)==false)
			return(-1);

		// Read before the CREATE statements, so a new file still reports 0 here.
		int curVers = getCurrentDBVersion();
		try
		{
			db.execSQL(CREATE_TABLE_DATABASES);
			db.execSQL("create index if not exists name ON " + DATABASES_TABLE + " (name)");
			db.execSQL(CREATE_TABLE_POINTS);
			if(curVers < DATABASE_VERSION)
			{
				// The ALTER steps append columns in the same order that CREATE_TABLE_DATABASES
				// lists them. This keeps the positional reads in parseDBInfoType and getDatabases
				// valid on upgraded files.
				if(curVers > 0 && curVers <= DATABASE_VERSION_5)
				{
					db.execSQL("alter table " + DATABASES_TABLE +  " add totalDist float;");
					db.execSQL("alter table " + DATABASES_TABLE +  " add totalTime float;");
					db.execSQL("alter table " + DATABASES_TABLE +  " add eleMin float;");
					db.execSQL("alter table " + DATABASES_TABLE +  " add eleMax float;");
					db.execSQL("alter table " + DATABASES_TABLE +  " add eleGain float;");
					db.execSQL("alter table " + DATABASES_TABLE +  " add eleLoss float;");
					db.execSQL("alter table " + DATABASES_TABLE +  " add eleMaxGain float;");
					db.execSQL("alter table " + DATABASES_TABLE +  " add eleMaxLoss float;");
					db.execSQL("alter table " + DATABASES_TABLE +  " add maxSpeed float;");
					db.execSQL("alter table " + DATABASES_TABLE +  " add area float;");
					db.execSQL("alter table " + DATABASES_TABLE +  " add totalMovingTime float;");
					db.execSQL("alter table " + DATABASES_TABLE +  " add numRecords float;");
					db.execSQL("alter table " + DATABASES_TABLE +  " add totalsFlags integer;");
				}
				if(curVers > 0 && curVers <= DATABASE_VERSION_6)
				{
					db.execSQL("alter table " + DATABASES_TABLE +  " add totalDistTimerPaused float;");
					db.execSQL("alter table " + DATABASES_TABLE +  " add totalTimeTimerPaused float;");
				}
				if(curVers > 0 && curVers <= DATABASE_VERSION_7)
				{
					db.execSQL("alter table " + DATABASES_TABLE +  " add targetPointName text;");
				}
				if(curVers > 0 && curVers <= DATABASE_VERSION_8)
				{
					db.execSQL("alter table " + DATABASES_TABLE +  " add deleted  bigint default 0;");
					db.execSQL("alter table " + DATABASES_TABLE +  " add status  bigint default 0;");

					// Wrapped on its own so that a file that already has this column does not
					// abort the rest of the version 8 steps; a failure here is only logged.
					try
					{
						db.execSQL("alter table " + POINTS_TABLE +  " add modifiedDate bigint;");
					}
					catch (SQLException q)
					{
						Globals.Log("PathAway", "Upgrading Database error: " + q.getMessage());
						q.printStackTrace();
					}
					db.execSQL("alter table " + POINTS_TABLE +  " add newtimeStamp bigint");
					db.execSQL("alter table " + POINTS_TABLE +  " add deleted  bigint default 0;");
					db.execSQL("alter table " + POINTS_TABLE +  " add status  bigint default 0;");
					
					// Carries old timestamps into the bigint column that the rest of the code
					// sorts on, before the old index is dropped.
					db.execSQL("UPDATE " + POINTS_TABLE + " SET " + "newtimeStamp=timeStamp;");
					db.execSQL("drop index if exists points.timeStamp;");
					// In the EDITION_CRAWFISHER edition, existing latitudes, longitudes and
					// bounding corners are shifted by a fixed offset. This is the same kind of
					// offset that point writes add and point reads subtract in that edition, and
					// matching icons are renamed.
					if(Globals.edition == Globals.EDITION_CRAWFISHER)
					{
						db.execSQL("UPDATE " + POINTS_TABLE + " SET " + "latitude=latitude+3.1415926, " + "longitude=longitude+3.1415926;");
						db.execSQL("UPDATE " + DATABASES_TABLE + " SET " + "latitudeTL=latitudeTL+3.1415926, " + "longitudeTL=longitudeTL+3.1415926,"+
							"latitudeBR=latitudeBR+3.1415926, " + "longitudeBR=longitudeBR+3.1415926;");
						db.execSQL("UPDATE " +  POINTS_TABLE + " SET " + "iconID='Trap' where iconID='GRM:18';");
					}

				}
				
				// Reached only when every statement above succeeded. An exception skips the stamp,
				// so the file keeps its old version for the next run.
				db.setVersion(DATABASE_VERSION);

			}
			dbState = 1;
			initPointsIndex();
		}
		catch (android.database.SQLException e)
		{
			e. printStackTrace();
			Globals.Log("PathAway", "Database failed to initialize: " + e.getMessage());
			dbState = -2;
		}
		// Cached for writeDatabaseHeader, which uses it to decide whether the totals columns
		// exist.
		databaseVersion = db.getVersion();
		closeSQLDatabase();
		return(dbState);
	}
	/**
	 * The three history setters write through updateTextField, which updates the points row whose
	 * id is dbID and marks it changed.
	 */
	long updatePrevVisitDates(Context caContext, long dbID, String historyListStr)
	{
		return(updateTextField(caContext, "visitedHistory", dbID, historyListStr));
	}
	long updatePrevDataHistory(Context caContext, long dbID, String historyListStr)
	{
		return(updateTextField(caContext, "formerData", dbID, historyListStr));
	}
	long updatePrevPointsHistory(Context caContext, long dbID, String historyListStr)
	{
		return(updateTextField(caContext, "formerPoints", dbID, historyListStr));
	}
	/**
	 * Renames a set, and sets its activity when one is given, or inserts a new set row when dbID
	 * is -1. The insert's row ID and the update's row count both collapse to 0. A caller therefore
	 * gets 0 for success, including an update that matched no row, and -1 only for a failure or a
	 * refused open; the new row ID is not returned.
	 */
	public int updateDatabase(Context caContext, long dbID, String name, String activity)
	{
		if(getSQLDatabase(caContext)==false)
			return(-1);

		// beginTransaction may wait up to DB_LOCKED_TIMEOUT for a backup lock. When it refuses,
		// the open count taken above has to be released before returning.
		if(beginTransaction()==false)
		{
			closeSQLDatabase();
			return(-1);
		}
		long newDBID;
		Globals.LogD("PathAway", "updateDatabase ID: " + dbID + " name=" + name + " activity: " + activity);
		try
		{

		
			ContentValues createValues = new ContentValues();
			createValues.put("name", name);
	
			if(activity!=null)
				createValues.put("activity", activity);
	
			if(dbID != -1)
			{
				String whereExp = "id=" + dbID;
				newDBID = db.update(DATABASES_TABLE, createValues, whereExp, null);
			}
			else
			{
				newDBID = db.insert(DATABASES_TABLE, null, createValues);
			}
		}
		catch(Exception e)
		{
			Globals.LogException("PathAway", "updateDatabase error: ", e);
			newDBID = -1L;
		}
		endTransaction();
		if(newDBID == -1L)
			newDBID = -1;
		else newDBID = 0;
		closeSQLDatabase();
		return((int)newDBID);
	}
	/**
	 * Bit 4 of attributes is the hidden flag: it goes to the disabled column and is cleared from
	 * the value stored as sortID. For attributes 5, disabled becomes 1 and sortID becomes 1. A
	 * dbID of -1 is refused with -1, and the result mapping is the same as in updateDatabase.
	 */
	public int updateDBAttributes(Context caContext, 
		int iType, int iSortType, long dbID, int attributes)
	{
	
		if(getSQLDatabase(caContext)==false)
			return(-1);

		if(beginTransaction()==false)
		{
			closeSQLDatabase();
			return(-1);
		}
		long newDBID;
		boolean bHidden = (attributes&4)!=0;
		attributes &= ~4;//Don't store 4 in attrib. field

		try
		{
		
			ContentValues createValues = new ContentValues();
			createValues.put("sortID", attributes);
			createValues.put("disabled", bHidden==true ? 1 : 0);
			// status 1 marks the row as changed; every write in this class that sets status uses
			// 1.
			createValues.put("status", 1);
			if(dbID != -1)
			{
			
				String whereExp = "id=" + dbID;
				newDBID = db.update(DATABASES_TABLE, createValues, whereExp, null);
			
			}
			else
			{
				newDBID = -1;
			}
		}
		catch(Exception e)
		{
			Globals.LogException("PathAway", "updateDBAttributes error: ", e);
			newDBID = -1;
		}
		endTransaction();
		if(newDBID == -1L)
			newDBID = -1;
		else newDBID = 0;
		closeSQLDatabase();
		return((int)newDBID);
	}
    /* Set point to be deleted or not deleted
     * returns 0 for success, -1 on error
     */
    public int setPointDeletedState(Context caContext, long recordID, int iState)
    {
        int nRowsUpdated;
		if(getSQLDatabase(caContext)==false)
			return(-1);

		if(beginTransaction()==false)
		{
			closeSQLDatabase();
			return(-1);
		}

        ContentValues values = new ContentValues();
        values.put("deleted", iState);
	    // The points table keeps modifiedDate as whole seconds since the epoch, which is why every
	    // points write here divides currentTimeMillis by 1000.
	    values.put("modifiedDate",  System.currentTimeMillis()/1000);
        values.put("status", 1);
        nRowsUpdated = db.update(POINTS_TABLE, values, "id=" + recordID, null);
        endTransaction();
	    closeSQLDatabase();
        // iState is stored as given, so any nonzero value hides the point from the deleted=0
        // queries and makes it a target for a later purge.
        return (nRowsUpdated > 0 ? 0 : -1);
    }
	/**
	 * Searches undeleted points with exactly this name in every set. It returns the first one
	 * whose set is a line set of the route subtype and also passes getDBInfoByID's deleted and
	 * disabled filters. It returns null when nothing matches or on any error.
	 */
	public PointInfoType findRouteRecordByName(Context caContext, String pointName, int direction, int targetDBID)
	{
		Cursor	pointsCursor = null;

		if(this.getSQLDatabase(caContext)==false)
			return(null);

		try
		{
			pointsCursor = db.query(POINTS_TABLE, new String[] { "id", "dbID", "name", "desc", "iconID", 
				"version", "creationDate", "latitude", "longitude", "elevation", "newtimeStamp", "timeZoneOffset",
				"imageID", "NMDist", "iFlags", "imagesList", 
				"modifiedDate"}, "name=? and (deleted=0)", new String[] { pointName }, null, null, "newtimeStamp ASC");
	
			// The query orders by newtimeStamp, so among several matching route points the
			// earliest wins.
			if(pointsCursor!=null && pointsCursor.getCount() > 0)
			{
				if(pointsCursor.moveToFirst() == false)
				{
					pointsCursor.close();
					closeSQLDatabase();
					return(null);
				}
				do
				{	//Get database info based on point record dbID
					// getDBInfoByID uses the handle opened above without opening its own. It
					// returns null for a set that is deleted, or disabled while
					// Globals.showDisabled is false, and such points are passed over.
					Cursor dbiCursor = getDBInfoByID(pointsCursor.getInt(1));
					if(dbiCursor!=null)
					{
						dbiCursor.moveToFirst();
						DBInfoType dbInfo = parseDBInfoType(dbiCursor);
						dbiCursor.close();
						//Make sure the record was found in a route database
						if(dbInfo.type ==  UserTrackDBType && dbInfo.subtype == SUBDBTYPE_ROUTE)
						{

							//Found route record return..
							PointInfoType refPointInfo = parsePointInfoType(pointsCursor);
							pointsCursor.close();
							closeSQLDatabase();
							return(refPointInfo);

						}

					}

				}while(pointsCursor.moveToNext());//See if there are more DBs

			} /* * We have a Points Cursor */
		}

		catch (Exception e)
		{
			Globals.LogException("PathAway", "DB parsePointInfoType1 failed: ", e);
		}
		if(pointsCursor!=null)
			pointsCursor.close();
		closeSQLDatabase();
		return(null);
	}
	/**
	 * Writes a set's description, bounds, sortID and, when the schema has them, its cached totals.
	 * It updates row DBrowID, or inserts a row when DBrowID is -1. totalsFlags gates parts of
	 * this: bit 2 writes numRecords unless it is -1, and bit 4 writes the distance, time, speed
	 * and elevation totals. Returns 0 on success, including an update that matched no row, and -1
	 * on failure.
	 */
	public int writeDatabaseHeader(Context caContext, long DBrowID, String desc, 
			String breakOffTimeStr, String activity, double latitudeTL, double longitudeTL, double latitudeBR,
			double longitudeBR, int sortID,
			int numRecords, double totalDist,
			double totalTime, double maxSpeed,
			int totalsFlags, double totalDistTimerPaused, 
			double totalTimeTimerPaused, double minEle, double maxEle, String targetPointName, boolean bDataChanged)
	{
		if(this.getSQLDatabase(caContext)==false)
			return(-1);

		ContentValues cValues = new ContentValues();
		
		// A null description is stored as an empty string. A null activity or target name leaves
		// that column as it was.
		if(desc!=null)
			cValues.put("desc", desc);
		else
			cValues.put("desc", "");

		if(targetPointName!=null)
			cValues.put("targetPointName", targetPointName);
		if(activity!=null)
			cValues.put("activity", activity);

		cValues.put("latitudeTL", latitudeTL);
		cValues.put("longitudeTL", longitudeTL);
		cValues.put("latitudeBR", latitudeBR);
		cValues.put("longitudeBR", longitudeBR);
		cValues.put("sortID", sortID);
		if(bDataChanged==true)
			cValues.put("status", 1);//set data changed
		
		if(databaseVersion > PathAwayDB.DATABASE_VERSION_5)
		{
			// With the 0xC7 that calcDBStats produces, both tests pass. With totalsFlags 0, only
			// totalsFlags itself is written and the stored totals stay as they were.
			if(numRecords!=-1 && (totalsFlags&2)!=0)
			{
				cValues.put("numRecords", numRecords);
			}
			if((totalsFlags&4)!=0)
			{
				cValues.put("totalDist", totalDist);
				cValues.put("totalTime", totalTime);
				cValues.put("maxSpeed", maxSpeed);
				cValues.put("totalDistTimerPaused", totalDistTimerPaused);
				cValues.put("totalTimeTimerPaused", totalTimeTimerPaused);
				cValues.put("eleMin", minEle);
				cValues.put("eleMax", maxEle);
			}
			cValues.put("totalsFlags", totalsFlags);
		}
		long lRows;
		if(beginTransaction()==false)
		{
			lRows = -1;
		}
		else
		{

			if (DBrowID != -1)
			{
				String whereExp = "id=" + DBrowID;

				lRows = db.update(DATABASES_TABLE, cValues, whereExp, null);
			}
			else
			{
				lRows = db.insert(DATABASES_TABLE, null, cValues);
			}//Update or Insert?
			endTransaction();

		}
		// Insert row IDs and update counts both become 0, so the new row ID is not passed back.
		if(lRows != -1)
			lRows = 0;
		else lRows = -1;
		this.closeSQLDatabase();
		return((int)lRows);
		
	}
	/**
	 * Soft-deletes every live point of set dbID by storing deleteTime in deleted; points already
	 * deleted keep their earlier time. It returns -1 both when the open is refused and when no
	 * live point existed. No transaction is opened here.
	 */
	public int deleteAllPointsInDatabase(Context caContext, int iType, int iSubType, long dbID, long deleteTime,
                                         boolean bDatabaseDeleted)
	{

		if(this.getSQLDatabase(caContext)==false)
			return(-1);

		String whereExp = "dbID=" + dbID + " and (deleted=0)";
		ContentValues values = new ContentValues();
		values.put("deleted",  deleteTime);
		values.put("status", 1);
		values.put("modifiedDate",  System.currentTimeMillis()/1000);
		int lResult = db.update(POINTS_TABLE, values, whereExp, null);
		closeSQLDatabase();
		return(lResult > 0 ? 0 : -1);
	}
	/**
	 * Stores setDisabled in the disabled column. getDBInfoByID filters on that column unless
	 * Globals.showDisabled is set. Returns 0 only when the row exists.
	 */
	public int setDatabaseDisabledState(Context caContext, long dbID, long setDisabled)
	{

		if(this.getSQLDatabase(caContext)==false)
			return(-1);
		/*SQLITE doesnt except boolean TRUE FALSE but 1 0*/
		String whereExp = "id=" + dbID;
		ContentValues values = new ContentValues();
		values.put("disabled",  setDisabled);
		values.put("status", 1);
		// The databases table keeps modifiedDate as text, so the seconds are written as a string
		// here, unlike the number written to points.
		values.put("modifiedDate", Long.toString((long) (System.currentTimeMillis()/1000L)));
		long lRows = db.update(DATABASES_TABLE, values, whereExp, null);
		closeSQLDatabase();
		return(lRows > 0 ? 0 : -1);
	}
	/**
	 * Soft-deletes the set row and, only when that row was still live, gives its live points the
	 * same deleteTime. A second call leaves the first deleteTime in place and returns -1.
	 */
	public int deleteDatabase(Context caContext, int iType, int iSubType, long dbID, long deleteTime,
                              boolean bDatabaseDeleted)
	{

		if(this.getSQLDatabase(caContext)==false)
			return(-1);
		String whereExp = "id=" + dbID + " and (deleted=0)";
		if(Globals.DEBUG == true)
		{
			Cursor dbiCursor = db.query(DATABASES_TABLE, new String[] { "id", "deleted", "modifiedDate"}, 
					"id=" + dbID, null, null, null, null);

			dbiCursor.getCount();
			dbiCursor.moveToFirst();
			dbiCursor.close();
		}
		ContentValues values = new ContentValues();
		values.put("deleted",  deleteTime);
		values.put("modifiedDate",  Long.toString(System.currentTimeMillis()/1000));
		long lRows = db.update(DATABASES_TABLE, values, whereExp, null);
		if(lRows > 0)
		{
			whereExp = "dbID=" + dbID + " and (deleted=0)";
			ContentValues pointValues = new ContentValues();
			pointValues.put("deleted",  deleteTime);
			pointValues.put("status", 1);
			pointValues.put("modifiedDate",  System.currentTimeMillis()/1000);
			db.update(POINTS_TABLE, pointValues, whereExp, null);

		}
		closeSQLDatabase();
		return(lRows > 0 ? 0 : -1);
	}
	/**
	 * Delegates to repairDB with rebuild false, so the timestamps are renumbered but the cached
	 * header is not refreshed.
	 */
	public int rebuildTimeStamps(Context caContext, String name, long iType)
	{
		return(this.repairDB(caContext, name, false));
	}
	/**
	 * Hard-deletes only the points of dbID that were already soft-deleted; live points are
	 * untouched. -1 means nothing was removed or the open failed.
	 */
	public int purgeAllPointsInDatabase(Context caContext, long dbID)
	{
		int lResult;
		if(this.getSQLDatabase(caContext)==false)
		{
			return(-1);
		}
		String whereExp = "(dbID=" + dbID + ") and (deleted!=0)";
	    lResult = db.delete(POINTS_TABLE, whereExp, null);
		closeSQLDatabase();
		return(lResult > 0 ? 0 : -1);
	}
	/**
	 * Removes the set row only if it has been soft-deleted, and then removes its soft-deleted
	 * points. Live points that still carry this dbID stay.
	 */
	public int purgeDatabase(Context caContext, long dbID)
	{
		int lResult;
		if(this.getSQLDatabase(caContext)==false)
		{
			return(-1);
		}
		String whereExp = "(id=" + dbID + ") and (deleted!=0)";
	    lResult = db.delete(DATABASES_TABLE, whereExp, null);
		if(lResult > 0)
		{
			whereExp = "(dbID=" + dbID + ") and (deleted!=0)";
			db.delete(POINTS_TABLE, whereExp, null);
		}
		closeSQLDatabase();
		return(lResult > 0 ? 0 : -1);
	}
	/**
	 * Hard-deletes every soft-deleted point in every set; returns -1 when there were none.
	 */
	public int purgeAllDeletedPointsInDatabase(Context caContext)
	{
		int lResult;
		if(this.getSQLDatabase(caContext)==false)
		{
			return(-1);
		}
		String whereExp = "(deleted!=0)";//only deleted points!
	    lResult = db.delete(POINTS_TABLE, whereExp, null);
		closeSQLDatabase();
		return(lResult > 0 ? 0 : -1);
	}
	/**
	 * Hard-deletes every soft-deleted set, then every soft-deleted point in any set. The second
	 * step runs only when at least one set row was removed.
	 */
	public int purgeAllDeletedDatabases(Context caContext)
	{
		int lResult;
		if(this.getSQLDatabase(caContext)==false)
		{
			return(-1);
		}
		String whereExp = "(deleted!=0)";//only deleted DBs!
	    lResult = db.delete(DATABASES_TABLE, whereExp, null);
		if(lResult > 0)
		{
			whereExp = "(deleted!=0)";//deleted points too
			db.delete(POINTS_TABLE, whereExp, null);
		}
		closeSQLDatabase();
		return(lResult > 0 ? 0 : -1);
	}
	/**  
	 * Adds a database record to the databases table
	 * returns the new row ID or 0 on failure
	 */
	public long addDatabase(Context caContext, String caName, int iType, int iSubType,
			int DBVersion, String activity, long time, int timeZoneOffset, int sortID, 
			String targetPointName, String originalDBStr)
	{
		long lRowID;
		
		// A refused open returns -1, not the 0 used for a failed insert, so callers must treat
		// both values as failure.
		if(this.getSQLDatabase(caContext)==false)
			return(-1);
		Cursor dbiCursor;
	
		ContentValues createValues;

        // Create row's content
        createValues = new ContentValues();
		createValues.put("name", caName);
		createValues.put("type", iType);
		// subType here and subtype in the schema name the same column, because SQLite column names
		// ignore case.
		createValues.put("subType", iSubType);
		createValues.put("version", DBVersion);
		createValues.put("activity", activity);
		createValues.put("targetPointName", targetPointName);
		createValues.put("creationDate", Long.toString(time));
		createValues.put("modifiedDate", Long.toString(time));
		createValues.put("timeZoneOffset", timeZoneOffset);
		createValues.put("sortID", sortID);

		try
		{
			// The name is quoted by doubling any single quotes. A live set with the same name,
			// type and subtype is looked up, but the insert below still goes ahead, so names are
			// not kept unique.
			dbiCursor = db.query(DATABASES_TABLE, new String[] { "id"}, 
				"name='" +  String.valueOf(caName).replace("'", "''") + "' AND type=" + iType + " AND subtype =" + iSubType + " and (deleted=0)", null, null, null, null);
			if(dbiCursor!=null)
			{
				if(dbiCursor.getCount() > 0)
				{
					/* There is already a DB with this name */
					dbiCursor.moveToFirst();
					dbiCursor.getLong(0);
				}
				dbiCursor.close();
			}
		}catch(Exception e){Globals.LogException("PathAway", "addDatabase check error: ", e);}
		// insert the database...
        lRowID = db.insert(DATABASES_TABLE, null, createValues);
		if(lRowID == -1)
			lRowID = 0;
			
		this.closeSQLDatabase();
 		return(lRowID);
	} // addDatabase
	
	/* Returns the IDs of all undeleted databases of the given type and subtype
	 */
	public long[] getDatabaseIDs(Context caContext, int iType, int iSubtype)
	{
		int index;
		Cursor trackCursor;

		if(this.getSQLDatabase(caContext)==false)
			return(null);
		trackCursor = db.query(DATABASES_TABLE, new String[] { "id"}, 
				"type=" + iType + " AND subtype =" + iSubtype + " and (deleted=0)", null, null, null, null);
		int iRecords=0;
		
		if(trackCursor==null)
		{
			return(null);
		}
		try
		{
			iRecords = trackCursor.getCount();
		}
		catch (Exception e)
		{
			Globals.Log("PathAway", "getDatabaseIDs error: " + e.getMessage());
			e.printStackTrace();
		}
		if(iRecords <= 0)
		{
			trackCursor.close();
			this.closeSQLDatabase();
			return(null);
		}
		trackCursor.moveToFirst();
		long []dbIDArray = new long[iRecords];
		for(index=0; index< iRecords; index ++)
		{
			dbIDArray[index] = trackCursor.getLong(0);
			trackCursor.moveToNext();
		}

		trackCursor.close();
		this.closeSQLDatabase();

		return(dbIDArray);

	}

	/**
	 * Selects every column, so every reader of these rows depends on the physical column order.
	 */
	private String[] getDatabaseFieldList()
	{
		String[] dbFieldArray =  new String[] { "*"};
		return(dbFieldArray);
	}
	/**
	 * Reads a databases row by position, in the order CREATE_TABLE_DATABASES declares: id at 0,
	 * name at 1, through targetPointName at 32. The deleted, status and disabled columns after it
	 * are not read. The cursor must already be on a row, and numRecords ends up as the stored
	 * value, replacing the -1 set first.
	 */
	private DBInfoType parseDBInfoType(Cursor dbiCursor)
	{
		DBInfoType dbInfo = new DBInfoType();
		dbInfo.numRecords = -1;
		dbInfo.onRecordNumber = -1;
		dbInfo.id = dbiCursor.getLong(0);
		dbInfo.name = dbiCursor.getString(1);

		dbInfo.desc = dbiCursor.getString(2);
		dbInfo.activity = dbiCursor.getString(3);
		dbInfo.version = dbiCursor.getInt(4);
		dbInfo.creationDate = dbiCursor.getString(5);
		dbInfo.modifiedDate = dbiCursor.getString(6);
		dbInfo.latitudeTL = dbiCursor.getDouble(7);
		dbInfo.longitudeTL = dbiCursor.getDouble(8);
		dbInfo.latitudeBR = dbiCursor.getDouble(9);
		dbInfo.longitudeBR = dbiCursor.getDouble(10);
		dbInfo.timeZoneOffset = dbiCursor.getDouble(11);
		dbInfo.modTimeZoneOffset = dbiCursor.getDouble(12);
		dbInfo.type = dbiCursor.getInt(13);
		dbInfo.subtype = dbiCursor.getInt(14);
		dbInfo.DBattributes = dbiCursor.getInt(15);/* sortID column */

		dbInfo.pointListID = dbiCursor.getLong(16);
		dbInfo.totalDist = dbiCursor.getDouble(17);
		dbInfo.totalTime = dbiCursor.getDouble(18);

		dbInfo.eleMin = dbiCursor.getDouble(19);
		dbInfo.eleMax = dbiCursor.getDouble(20);
		dbInfo.eleGain = dbiCursor.getDouble(21);
		dbInfo.eleLoss = dbiCursor.getDouble(22);
		
		dbInfo.eleMaxGain = dbiCursor.getDouble(23);
		dbInfo.eleMaxLoss = dbiCursor.getDouble(24);
		dbInfo.maxSpeed = dbiCursor.getDouble(25);
		dbInfo.area = dbiCursor.getDouble(26);

		dbInfo.totalMovingTime = dbiCursor.getDouble(27);
		dbInfo.numRecords = dbiCursor.getInt(28);
		dbInfo.totalsFlags = dbiCursor.getInt(29);
		dbInfo.totalDistTimerPaused = dbiCursor.getDouble(30);
		dbInfo.totalTimeTimerPaused = dbiCursor.getDouble(31);
		
		dbInfo.targetPointName = dbiCursor.getString(32);
		return(dbInfo);
	}

	/* Get info of all databases of a type and subtype, or of all databases when the type is 0.
	   Returns null when there are none.
	*/
	public DBInfoType[] getDatabasesDBInfo(Context caContext, 
			String caName, int iTypeType, int iSubType, String name)
	{
		if(this.getSQLDatabase(caContext)==false)
			return(null);
		String expression;
		if(iTypeType !=0)
		{
			expression = "type=" + iTypeType + " AND subtype=" + iSubType + " and (deleted=0)";
		}
		else
		{
			expression = null;	
		}

		Cursor dbiCursor = db.query(DATABASES_TABLE, this.getDatabaseFieldList(), 
				expression, null, null, null, null);
		if(dbiCursor==null)
		{
			Globals.LogD("PathAway", "getDatabasesDBInfo: NULL Cursor");
			closeSQLDatabase();
			return(null);
		}
		int iRecords=0;
		
		try
		{
			iRecords = dbiCursor.getCount();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if(iRecords <= 0)
		{
			dbiCursor.close();
			this.closeSQLDatabase();
			return(null);
		}
		dbiCursor.moveToFirst();
		DBInfoType[] dbInfoArray = new DBInfoType[iRecords];
		for(int index=0; index< iRecords; index ++)
		{
			new DBInfoType();
			dbInfoArray[index] = this.parseDBInfoType(dbiCursor);
			dbiCursor.moveToNext();
		}
		dbiCursor.close();
		this.closeSQLDatabase();
	
		return(dbInfoArray);
	}
	
	/**
	 * Returns the undeleted databases as a list of field maps
	 */
	public Vector<HashMap<String, Object>> getDatabases(Context caContext)
	{
		Cursor dbiCursor;
		if(this.getSQLDatabase(caContext)==false)
			return(null);

		dbiCursor = db.query(DATABASES_TABLE, this.getDatabaseFieldList(), "(deleted=0)", null, null, null, null);
	
		if(dbiCursor==null)
		{
			return(null);
		}
		int iRecords = 0;
		try
		{
			iRecords = dbiCursor.getCount();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if(iRecords <= 0)
		{
			dbiCursor.close();
			this.closeSQLDatabase();
			return(null);
		}
		dbiCursor.moveToFirst();
		Vector<HashMap<String, Object>> vDatabases = new Vector<HashMap<String, Object>>();
	    for(int index=0; index< iRecords; index ++)
		{
		    HashMap<String, Object> dbMap = new HashMap<String, Object>();
		    dbMap.put("id", dbiCursor.getString(0));
		    dbMap.put("name", dbiCursor.getString(1));

		    dbMap.put("type",  dbiCursor.getInt(13));
		    dbMap.put("subtype",  dbiCursor.getInt(14));
		    dbMap.put("pointListID",  dbiCursor.getLong(16));
		    dbMap.put("desc", dbiCursor.getString(2));
		    dbMap.put("activity",  dbiCursor.getString(3));

		    dbMap.put("version",  dbiCursor.getInt(4));
		    dbMap.put("creationDate",  dbiCursor.getString(5));
		    dbMap.put("modifiedDate",  dbiCursor.getString(6));
		    
		    dbMap.put("latitudeTL",  dbiCursor.getDouble(7));
		    dbMap.put("longitudeTL",  dbiCursor.getDouble(8));
		    dbMap.put("latitudeBR",  dbiCursor.getDouble(9));
		    dbMap.put("longitudeBR",  dbiCursor.getDouble(10));

		    dbMap.put("timeZoneOffset",  dbiCursor.getDouble(11));
		    dbMap.put("modTimeZoneOffset",  dbiCursor.getDouble(12));
		    
		    dbMap.put("sortID",  dbiCursor.getInt(15));

		    dbMap.put("totalsFlags",  dbiCursor.getInt(29));
		    dbMap.put("numRecords",  dbiCursor.getInt(28));
		    dbMap.put("totalDist",  dbiCursor.getDouble(17));
		    dbMap.put("totalTime",  dbiCursor.getDouble(18));
		    dbMap.put("eleMin",  dbiCursor.getDouble(19));
		    dbMap.put("eleMax",  dbiCursor.getDouble(20));
		    dbMap.put("eleGain",  dbiCursor.getDouble(21));
		    dbMap.put("eleLoss",  dbiCursor.getDouble(22));
		    dbMap.put("eleMaxGain",  dbiCursor.getDouble(23));
		    dbMap.put("eleMaxLoss",  dbiCursor.getDouble(24));
		    dbMap.put("maxSpeed",  dbiCursor.getDouble(25));
		    dbMap.put("area",  dbiCursor.getDouble(26));
		    dbMap.put("totalMovingTime",  dbiCursor.getDouble(27));
		    dbMap.put("targetPointName",  dbiCursor.getString(32));
		    
		    vDatabases.add(dbMap);
			dbiCursor.moveToNext();
		}//For database...
		
		dbiCursor.close();
		closeSQLDatabase();
		return(vDatabases);
	}//get Database list.



	/**
	 * Releases every nested open at once, so the file closes whatever the count was; afterwards db
	 * is null until the next getSQLDatabase.
	 */
	void closeAllSQLDatabases()
	{
		while(sqlDBCount > 0)
		{
			closeSQLDatabase();
		}
	}

	public void addListener(PWListener thisListner)
	{
		callbackListener = thisListner;
	}
	/**
	 * Closes quietly, so the cleanup in copyDatabase's error path cannot raise a second exception.
	 */
	private static void closeStream(Closeable stream)
	{
		if(stream == null)
			return;
		try
		{
			stream.close();
		}
		catch(IOException e){}
	}
	/**
	 * Copies the file byte for byte in 4096-byte blocks and returns 0 on success. On an
	 * IOException it closes both streams, deletes the partial target and returns -1. It does not
	 * itself keep writers away from the file; the backup and restore paths do that with dbLocked.
	 */
	private int copyDatabase(String fromPath, String toPath)
	{
		int ret = 0;
		InputStream dbSrc = null;
		OutputStream dbDst = null;
		try
		{
			new File(fromPath).length();
			
			dbSrc = new FileInputStream(fromPath);
			dbDst = new FileOutputStream(toPath);

			/* Transfer bytes from in to out */
			byte[] buf = new byte[4096];
			int len;
			while ((len = dbSrc.read(buf)) > 0)
			{
				dbDst.write(buf, 0, len);
			}
			dbDst.flush();
			dbDst.close();

			dbSrc.close();

		}
		catch(IOException e)
		{
			Globals.Log("PathAway", "CopyDatabase error: " +  toPath + " " + e.getMessage());
			closeStream(dbSrc);
			closeStream(dbDst);
			e.printStackTrace();
				
			ret = -1;
		}

		if(ret!=0)//There was an issue with the copy.. Delete the destination
		{
			File toFile = new File(toPath);
			toFile.delete();
		}
		return(ret);
	}
    /* Backup with the default database name and ".bak" suffix */
    public int backupDatabase(String toDir)
    {
        return(backupDatabase(toDir, getDatabaseName(), ".bak"));
    }
    /**
     * Value 2 also releases every open count, so nothing holds the file while a restore replaces
     * it. Values 0 and 1 only change the flag.
     */
    public void setDBLockedState(int value)
    {
        dbLocked = value;
        if(value == 2 ) {
            this.closeAllSQLDatabases();
        }
    }
	
	
	/*
	Backup the database to the mass storage directory with a ".bak" suffix.
	 */
	int backupDatabase()
    {
        return(this.backupDatabase(Globals.getMassDir(),  getDatabaseName() , ".bak"));
    }
	
	/**
	 * Copies toDir+dbName to a .tmp file beside the live file, then swaps: the live file is
	 * renamed to .bak, replacing any older .bak, and the .tmp takes the live name. It returns 0 on
	 * success, -1 when the copy failed and the live file was left untouched, or -2 when a rename
	 * failed. The lock is cleared as soon as the copy ends, before the swap.
	 */
	int restoreDatabaseInline(String toDir, String dbName)
	{
		setDBLockedState(2);

		String currentDBPath  = getDatabaseFullName();
		String currentDBName = getDatabaseName();
		File backupFile = new File(currentDBPath);
		
		String massDirStr = Globals.getMassDir();
		// With the live name PathAwayAndroid.db, this is PathAwayAndroid.db.tmp in the mass
		// storage directory.
		String toFullPath = massDirStr +  currentDBName + ".tmp";
		File toFile = new File(toFullPath);
		String dbFromName = toDir + dbName;
		new File(dbFromName);
		int ret;
		// A .tmp left over from an earlier attempt is removed before copying.
		if(toFile.exists() == true)
		{
			try
			{
				Globals.Log("PathAway", "DB RestoreDatabase Deleting: " + toFullPath);
				toFile.delete();				
			}
			catch (Exception e)
			{
				Globals.Log("PathAway", "DB RestoreDatabase Failed to delete " + toFullPath + ": " + e.getMessage());
				e.printStackTrace();
			}
		}
		Globals.Log("PathAway", "DB RestoreDatabase copying " + dbFromName + " to " + toFullPath);
		ret = copyDatabase(dbFromName, toFullPath);/* can take a long time */
		setDBLockedState(0);
		if (ret == 0)//Success.. now try to rename .db file to .bak
		{//Rename *.db to *.bak
			Globals.Log("PathAway", "DB RestoreDatabase Finished copying " + dbFromName + " to " + toFullPath);
			if (backupFile.exists() == true)
			{
				String bakfilePath = massDirStr
						+  currentDBName + ".bak";
				File bakFile = new File(bakfilePath);
				try
				{
					if (bakFile.exists() == true)
					{
						Globals.Log("PathAway", "DB RestoreDatabase deleting old backup " + bakfilePath);
						bakFile.delete();
					}
				}
				catch (Exception e)
				{
					Globals.Log("PathAway", "DB RestoreDatabase Failed to delete " + bakfilePath + ": " + e.getMessage());
					e.printStackTrace();
				}
				Globals.Log("PathAway", "DB RestoreDatabase rename " + currentDBPath + " to " + bakfilePath);
				// A -2 here stops the final rename, so the live file stays under the .bak name and
				// the .tmp is left beside it.
				if(!backupFile.renameTo(bakFile)) // Rename
					ret = -2;
			}

			try
			{
				Globals.Log("PathAway", "DB RestoreDatabase rename " + toFullPath + " to " + currentDBPath);
				// The swap goes ahead only if the live file was moved aside. When there was no
				// live file, the .tmp simply takes its name.
				if(ret == 0 && !toFile.renameTo(backupFile))
					ret = -2;

			}
			catch (Exception e)
			{
				Globals.Log("PathAway", "DB RestoreDatabase Failed to rename " + toFullPath + 
					" to " + currentDBPath + " " + e.getMessage());
				e.printStackTrace();
				ret = -2;
			}

		}
		else
		{
			Globals.Log("PathAway", "DB RestoreDatabase ERROR copying " + dbFromName + " to " + toFullPath);
		}
		return (ret);

	}
	/**
	 * Sets the restore lock, which closes the shared handle, before the worker starts, so no open
	 * can begin during the copy. The listener gets the result code of restoreDatabaseInline, and
	 * this method returns 0 right away.
	 */
	int restoreDatabase(final String fromFolder, final String fromDatabaseName)
	{
		setDBLockedState(2);
		new Thread() {
			@Override
			public void run()
			{
				int ret = restoreDatabaseInline(fromFolder, fromDatabaseName);
				if(callbackListener != null)
				{
					callbackListener.databaseRestoreCompleted(ret);
				}
			}
		}.start();
		return(0);
	}

	/**
	 * Copies the live file to toDir+dbName+.tmp and then rotates. An existing backup at
	 * toDir+dbName+backupSuffix becomes .bak1, replacing an older .bak1, and the .tmp takes the
	 * backup name. For backupDatabase(toDir) that gives PathAwayAndroid.db.bak, with the previous
	 * backup kept as PathAwayAndroid.db.bak1. Returns 0, the copy's -1, -2 when a rename threw, or
	 * -1 when the backup folder could not be created.
	 */
	int backupDatabaseInline(String toDir, String dbName, String backupSuffix)
	{
		try
		{

			// A null suffix makes the backup name toDir+dbName with nothing appended.
			if (backupSuffix == null)
			{
				backupSuffix = "";
			}
			final String currentDBPath =  getDatabaseFullName();
	
			String bakFromPath = toDir + dbName + backupSuffix;
			File bkupFile = new File(bakFromPath);
			String dbToName = toDir + dbName + ".tmp";
			File toFile = new File(dbToName);

			bkupFile = new File(bakFromPath);
			/* Create directories if they don't exist */
			File to_parent = bkupFile.getParentFile();

			if ((to_parent.exists() == false)
					&& (to_parent.mkdirs() == false))
			{
			
				// The IllegalStateException is caught at the bottom of this method, which clears
				// the lock and returns -1.
				throw new IllegalStateException("DB backupDatabase Couldn't create backup folder: " + to_parent);
			}

			if (toFile.exists() == true)
			{
				try
				{
					Globals.Log("PathAway", "DB BackupDatabase Deleting: " + dbToName);
					toFile.delete();
				}
				catch (Exception e)
				{
					Globals.Log("PathAway", "DB BackupDatabase Failed to delete " + dbToName + ": " + e.getMessage());
					e.printStackTrace();
				}
			}
			Globals.Log("PathAway", "DB BackupDatabase copying " + currentDBPath + " to " + dbToName);
			int ret = copyDatabase(currentDBPath, dbToName);/* can take a long time */
			// The lock is released as soon as the copy finishes, so the database is usable again
			// while the backup files are renamed.
			setDBLockedState(0);
			if (ret == 0)//Success.. now rename the old backup to .bak1
			{
				Globals.Log("PathAway", "DB BackupDatabase Finished copying " + currentDBPath + " to " + dbToName);
				if (bkupFile.exists() == true)
				{
					String bakfilePath = toDir + dbName + ".bak1";
					File bakFile = new File(bakfilePath);
					try
					{
						if (bakFile.exists() == true)
						{
							Globals.Log("PathAway", "DB BackupDatabase deleting old backup " + bakfilePath);
							bakFile.delete();
						}
					}
					catch (Exception e)
					{
						Globals.Log("PathAway", "DB BackupDatabase Failed to delete " + bakfilePath + ": " + e.getMessage());
						e.printStackTrace();
					}
					Globals.Log("PathAway", "DB BackupDatabase rename " + bakFromPath + " to " + bakfilePath);
					bkupFile.renameTo(bakFile); // Rename
				}

				try
				{
					Globals.Log("PathAway", "DB BackupDatabase rename " + dbToName + " to " + bakFromPath);
					// renameTo reports failure by returning false rather than throwing, so only
					// the catch below can produce -2.
					toFile.renameTo(bkupFile);

				}
				catch (Exception e)
				{
					Globals.Log("PathAway", "DB BackupDatabase Failed to rename " + dbToName + 
						" to " + bakFromPath + " " + e.getMessage());
					e.printStackTrace();
					ret = -2;
				}

			}
			else
			{
				Globals.Log("PathAway", "DB BackupDatabase ERROR copying " + currentDBPath + " to " + dbToName);
			}

			return (ret);


		}
		catch(Exception e)
		{
			Globals.Log("PathAway", "DB BackupDatabase Failed: " + e.getMessage());
			setDBLockedState(0);
			e.printStackTrace();
		}

		return -1;
	}
    /* Backs up the database in a background thread, the listener is told when done */
	int backupDatabase(final String toFolder, final String databaseName, final String ext)
	{
		setDBLockedState(1);
		new Thread() {
			@Override
			public void run()
			{
				int ret = backupDatabaseInline(toFolder, databaseName, ext);
				if(callbackListener != null)
				{
					callbackListener.databaseBackupCompleted(ret);
				}
			}/* Threaded */
		}.start();
		return(0);
	} // backupDatabase end
    /* Called when the database is reported corrupted: keeps a copy of it in the mass storage directory
     * under the first free PathAwayAndroid.BADn.db name.
     */
	void saveCorruptedDB()
	{
		int ret;

		String dbToName = null;
		File dbToFile = null;
		String dbFullPath = getDatabaseFullName();
		String massDirStr = Globals.getMassDir();
		int i;
		// With BAD1.db and BAD2.db present, the loop stops at i=2 and picks BAD3.db.
		for(i=0; i<99; i++)
		{
			dbToName = massDirStr + "PathAwayAndroid.BAD" + Integer.toString(i + 1) +
				".db";
			dbToFile = new File(dbToName);
			if(dbToFile.exists()==false)
				break;

		}//fileName found
		if(i>=99)
		{

			dbToName = massDirStr + "PathAwayAndroid.BAD.db";
			dbToFile = new File(dbToName);
		}
		ret = copyDatabase(dbFullPath, dbToName);

		if(ret == 0)
		{
			closeSQLDatabase();
			File fromFile = new File(dbFullPath);
			fromFile.renameTo(dbToFile);

		}
	}

	/**
	 * The name is fixed. getDatabaseFullName prefixes Globals.getMassDir(), the path that backup,
	 * restore and saveCorruptedDB treat as the live file. getSQLDatabase instead builds its path
	 * from the external storage directory and Globals.getStorageDir().
	 */
	public static String getDatabaseName()
    {
        return(getDatabaseNameNoExt() + ".db");
    }
	public static String getDatabaseFullName()
    {
        return(Globals.getMassDir() + getDatabaseName());
    }

	public static String getOldProtectedDatabaseName()
	{
		return("pathaway");
	}
	public static String getDatabaseNameNoExt()
	{
		return("PathAwayAndroid");
	}
	/**
	 * Opens the file on first use; later calls only raise sqlDBCount, so every true return must be
	 * paired with one closeSQLDatabase. It refuses while dbLocked is nonzero or after corruption
	 * was reported. A file that did not exist before is created and stamped version 0, so
	 * initDBTables treats it as new. The method is synchronized with closeSQLDatabase, so the
	 * count and the handle change together.
	 */
	public synchronized boolean getSQLDatabase(Context caContext)
	{
		boolean bExists;

		if(this.dbLocked != 0)
			return(false);
		if(dbCorrupted == true)
			return(false);/* Has been copied. Must restart app to recover. */
		if(db==null)
		{
			String state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state))
			{
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
			}
			String msFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() 
					 + "/" + Globals.getStorageDir() + "/";

			File f = new File(msFilePath);
			/* If we can't create the storage folder, create one in the downloads folder */
			if(!f.isDirectory())
			{
				if(f.mkdirs()==false)
				{
					Log.e("PathAway", "openSQLDatabase Can't create Storage Folder. Trying Downloads Dir");
					String dlFilePath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ).getAbsolutePath()
							 + "/" + Globals.getStorageDir() + "/";
					File dlFile = new File(dlFilePath);
					if(!dlFile.isDirectory())
					{
						if(dlFile.mkdirs()==false)
						{
							Log.e("PathAway", "openSQLDatabase Can't create Storage Folder in Downloads.");
						}
					}
				}
			}
			String QDBName = msFilePath + getDatabaseName();
			File msDBFile = new File(QDBName);
			bExists = msDBFile.exists();
			try
			{
				// From Honeycomb on, the open registers a corruption handler and turns off
				// localized collators. Older platforms use plain openOrCreateDatabase without
				// either.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					db = SQLiteDatabase.openDatabase(msDBFile.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY |
							SQLiteDatabase.NO_LOCALIZED_COLLATORS, 
							new DatabaseErrorHandler()
					{
						@Override
						public void onCorruption(SQLiteDatabase dbObj)
						{
							// The flag check stops a second report from copying the file again.
							if(PathAwayDB.this.dbCorrupted == false)
							{
								PathAwayDB.this.saveCorruptedDB();// keep this first!!!!
								PathAwayDB.this.dbCorrupted = true;
							}

						}

					});
				}
				else
				{
					db = SQLiteDatabase.openOrCreateDatabase(msDBFile, null);
				}
				if(db != null)
				{
					if (bExists == false)/*fresh DB starts at version 0*/

						db.setVersion(0);
					databaseVersion = db.getVersion();
				}

			}
			catch (Exception e)
			{
				Log.e("PathAway", "openSQLDatabase error exception.");
				e.printStackTrace();
			}
			if(db == null)
				return(false);
			// The count starts at 1 for this caller; later calls made while db is set just add to
			// it.
			sqlDBCount = 1;/* Opened for first time*/
		}
		else
		{
			sqlDBCount++;

		}
		return(true);

	}//open SQdatabase
	
	/**
	 * Drops one open count and does nothing more until the count reaches 0. At 0, any transaction
	 * still open is committed, because endTransaction always marks success, and then the handle is
	 * closed and cleared. Extra calls after that return at once.
	 */
	public synchronized void closeSQLDatabase()
	{
		if(db==null || sqlDBCount == 0)
			return;

		sqlDBCount--;
		if(sqlDBCount > 0)/* Wait until count = 0 */
			return;
		try
		{
			if(inTransaction > 0)
				endTransaction();
		}
		catch (Exception e)
		{
			 Log.e("PathAway", "closeSQLDatabase endTransaction exception.");
			e.printStackTrace();
		}
		sqlDBCount = 0;
		try
		{
			db.close();
		}
		catch (Exception e)
		{
			Log.e("PathAway", "closeSQLDatabase db.close() exception.");
			e.printStackTrace();
		}
		db = null;
		
	}
	/**
	 * Needs db already open and leaves it open. Returns a cursor over the row, not yet positioned,
	 * which the caller must move and close. Returns null when the set is missing, deleted or
	 * hidden by the disabled filter.
	 */
	public Cursor getDBInfoByID(long id)
	{
		Cursor dbiCursor;

		String expression = "id=" + id + " AND deleted=0";
		if(Globals.showDisabled==false)
			expression += " and disabled=0 ";
		
		dbiCursor = db.query(DATABASES_TABLE, this.getDatabaseFieldList(), 
				expression, null, null, null, null);
		if(dbiCursor==null)
		{
			return(null);
		}
	
		int iRecords=0;
		try
		{
			iRecords = dbiCursor.getCount();
		}
		catch(Exception e)
		{
			Globals.LogException("PathAway", "ERROR getDBInfoByID.", e);
		}
		
		if(iRecords < 1)
		{
			dbiCursor.close();
			return(null);
		}
		return(dbiCursor);
	}
	
	/**Read in database info (name, activity, etc.) by database name.
	 * The bounds and totals are recalculated and saved when the stored bounds are invalid
	 * or when allowRecalc is set.
	 */
	public DBInfoType getDBInfo(Context caContext, String name, boolean allowRecalc)
	{
		if(this.getSQLDatabase(caContext)==false)
			return(null);

		// sqlEscapeString wraps the name in single quotes and doubles any quote inside it, so a
		// name like Joe's Route becomes 'Joe''s Route'.
		String qName = DatabaseUtils.sqlEscapeString(name);
		Cursor dbiCursor = db.query(DATABASES_TABLE, this.getDatabaseFieldList(), 
				"name=" + qName + " AND (deleted=0)", null, null, null, null);
		if(dbiCursor==null)
		{
			closeSQLDatabase();
			return(null);
		}

		int iRecords=0;
		try
		{
			iRecords = dbiCursor.getCount();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		DBInfoType dbInfo = null;
		if(iRecords >= 1)
		{
			dbiCursor.moveToFirst();
			dbInfo = parseDBInfoType(dbiCursor);

			// The returned object starts with no cursor and no position; openSortedByName fills
			// these in.
			dbInfo.ptCursor = null;
			dbInfo.numRecords = -1;
			dbInfo.onRecordNumber = -1;
			dbInfo.inTransaction = false;/* This could be leftover from last close w/o end trans*/

			/* Recalc bound rect in case it wasn't saved properly */
			if((dbInfo.latitudeTL > 90
					|| dbInfo.longitudeTL > 180 
					|| (dbInfo.latitudeTL == 0 && dbInfo.longitudeTL == 0 
					&& dbInfo.latitudeBR == 0 && dbInfo.longitudeBR == 0)) ||
							allowRecalc)
			{
				// calcDBStats sums distance and time only for UserTrackDBType, point to point in
				// cursor order, so tracks are read by newtimeStamp. Other sets are read by
				// longitude.
				String orderBy;
				if(dbInfo.type == UserTrackDBType)
					orderBy = "newtimeStamp ASC";
				else orderBy = "longitude ASC";
				/* Get the bounding rect and records totals, dis, time for this database.*/
				DBInfoType refDBInfo = calcDBStats(caContext, dbInfo.type, dbInfo.id, orderBy);
				if(refDBInfo!=null)
				{
					dbInfo.latitudeTL = refDBInfo.latitudeTL;
					dbInfo.longitudeTL = refDBInfo.longitudeTL;
					dbInfo.latitudeBR = refDBInfo.latitudeBR;
					dbInfo.longitudeBR = refDBInfo.longitudeBR;
					
					dbInfo.numRecords = refDBInfo.numRecords;
					dbInfo.DBattributes = refDBInfo.DBattributes;

					dbInfo.totalsFlags = refDBInfo.totalsFlags;
					
					// Written with bDataChanged false, so refreshing cached stats does not set
					// status or mark the set as changed.
					this.writeDatabaseHeader(caContext, dbInfo.id, dbInfo.desc, null, dbInfo.activity, dbInfo.latitudeTL,
						dbInfo.longitudeTL, dbInfo.latitudeBR, dbInfo.longitudeBR, dbInfo.DBattributes, dbInfo.numRecords,
	                        refDBInfo.totalDist, refDBInfo.totalTime, refDBInfo.maxSpeed, dbInfo.totalsFlags,
	                        dbInfo.totalDistTimerPaused, dbInfo.totalTimeTimerPaused, refDBInfo.minEle, refDBInfo.maxEle,
	                        dbInfo.targetPointName, false);
				}//Refreshed stats

			}
		}
		dbiCursor.close();
		this.closeSQLDatabase();
		return(dbInfo);
	}//getDBInfo

    /* Opens a point database by name and creates a points cursor on it.
    *
    * name: name of database that is to be opened.
    * sortType: 0=no cursor, 1 or 12=by longitude, 2=by time stamp, 3=by name.
    * allowRecalc: allow the database to be refreshed with new stats.
    * pathAwayFilter: filter to use to restrict points results from returned cursor
    * exactMatch: The match for the filter must exactly match name
    * For sortType 12 the points are restricted to longitudes between leftLong and rightLong.
    */
	public DBInfoType openSortedByName(Context caContext, String name,
                                       int iType, int sortType, boolean 
                                       allowRecalc, String pathAwayFilter, boolean exactMatch, 
									float leftLong, float rightLong,	float topLat, float bottomLat)
	{
	
		String orderBy;
		
		long databaseID;
		
		DBInfoType dbInfo = getDBInfo(caContext, name, allowRecalc);
		if(dbInfo==null)
			return(null);
		databaseID = dbInfo.id;
		// Opened again because getDBInfo released its own count; this is the count kept until
		// closeDB.
		if(this.getSQLDatabase(caContext)==false)
			return(null);

		dbInfo.ptCursor = null;
	
		orderBy = "";
		if(sortType != 0)
		{

			if(sortType == 1 || sortType == 12)
			{
				orderBy = "longitude ASC";
			}
			else if(sortType == 2)
			{
				orderBy = "newtimeStamp ASC";
			}
			else if(sortType == 3)
			{
				orderBy = "name ASC";
			}

			String whereExp;
			if(sortType == 12)
			{
				// The bounds become a raw SQL condition, because mode 12 is passed on to
				// getPointsCursor.
				String leftLongStr = Float.toString(leftLong);
				String rightLongStr = Float.toString(rightLong);
				whereExp = "longitude >= " + leftLongStr + " AND longitude <= " + rightLongStr;
			}
			else whereExp = pathAwayFilter;
		
			if(dbInfo.ptCursor!=null)
			{
				dbInfo.ptCursor.close();
				dbInfo.ptCursor = null;
			}
			// getPointsCursor filters only on dbID, deleted and whereExp, so the type arguments do
			// not narrow the result.
			dbInfo.ptCursor = getPointsCursor(caContext, dbInfo.type, dbInfo.type, databaseID, orderBy, sortType, 
                    whereExp, exactMatch, 1);
	
			// numRecords becomes the cursor's row count, or -1 when no cursor could be made.
			if(dbInfo.ptCursor != null)
			{
				dbInfo.numRecords = 0;
				try
				{
					dbInfo.numRecords = dbInfo.ptCursor.getCount();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else dbInfo.numRecords = -1;
		}
		// Position 0 is the cursor's first row, but onRecordID -1 means no record has been read
		// yet; the seek methods fill it in.
		dbInfo.onRecordNumber = 0;
		dbInfo.onRecordID = -1;
		dbInfo.orderBy = orderBy;
		return(dbInfo);

	}//open Sorted by database.
	public DBInfoType openSortedByName(Context caContext, String name,
                                       int iType, int sortType, float leftLong,
                                       float rightLong, float topLat, float bottomLat, boolean allowRecalc)
	{
		return(openSortedByName(caContext, name,
			iType, sortType, allowRecalc, null, false, 
			leftLong, rightLong, topLat, bottomLat));
	}

	/* Find point in a database by name, sorted by name
	*/
	public DBInfoType findPointByName(Context caContext, String name, String strFilter, boolean exactName)
	{
		return(openSortedByName(caContext, name,
			0, 3, false, strFilter, exactName, 0f, 0f, 0f, 0f));

	}
	

	/** Recalculate and save the stats of every database whose stored bounds are invalid
	 */
	public int upgradeDBTables(Context caContext)
	{
		if(this.getSQLDatabase(caContext)==false)
			return(-1);


		Cursor dbiCursor = db.query(DATABASES_TABLE, this.getDatabaseFieldList(), 
				null, null, null, null, null);
		if(dbiCursor==null)
		{
			Globals.LogD("PathAway", "getDatabasesDBInfo: NULL Cursor");
			closeSQLDatabase();
			return(-1);
		}
		int iRecords=0;
		
		try
		{
			iRecords = dbiCursor.getCount();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if(iRecords <= 0)
		{
			dbiCursor.close();
			this.closeSQLDatabase();
			return(-1);
		}
		dbiCursor.moveToFirst();
		DBInfoType[] dbInfoArray = new DBInfoType[iRecords];
		for(int index=0; index < iRecords; index ++)
		{
			new DBInfoType();
			dbInfoArray[index] = this.parseDBInfoType(dbiCursor);
			dbiCursor.moveToNext();
		}
		dbiCursor.close();
		for(int index=0; index < iRecords; index ++)
		{
			DBInfoType dbInfo = dbInfoArray[index];
			if(dbInfo.latitudeTL > 90
					|| dbInfo.longitudeTL > 180 
					|| (dbInfo.latitudeTL == 0 && dbInfo.longitudeTL == 0 
					&& dbInfo.latitudeBR == 0 && dbInfo.longitudeBR == 0))
			{
				String orderBy;
				if(dbInfo.type == UserTrackDBType)
					orderBy = "newtimeStamp ASC";
				else orderBy = "longitude ASC";
				/* Get the bounding rect and records totals, dis, time for this database.*/
				DBInfoType refDBInfo = this.calcDBStats(caContext, dbInfo.type, dbInfo.id, orderBy);
				if(refDBInfo!=null)
				{
					dbInfo.totalsFlags = refDBInfo.totalsFlags;
					this.writeDatabaseHeader(caContext, dbInfo.id, dbInfo.desc, null, dbInfo.activity, refDBInfo.latitudeTL,
						refDBInfo.longitudeTL, refDBInfo.latitudeBR, refDBInfo.longitudeBR, dbInfo.DBattributes, refDBInfo.numRecords,
						refDBInfo.totalDist, refDBInfo.totalTime, refDBInfo.maxSpeed, dbInfo.totalsFlags,
						refDBInfo.totalDistTimerPaused, refDBInfo.totalTimeTimerPaused, refDBInfo.minEle, refDBInfo.maxEle,
						dbInfo.targetPointName, false);


				}//Header has been refreshed.

			}//Bounds were invalid
		}
		this.closeSQLDatabase();
		return(0);
	}
	/**
	 * Closes and forgets the points cursor without changing the open count; the next seek rebuilds
	 * it through ensurePointCursorExists.
	 */
	public void closePtCursor(Context caContext,  DBInfoType dbInfo)
	{
		if(dbInfo == null)
			return;
		if(dbInfo.ptCursor!=null)
		{
			dbInfo.ptCursor.close();
			dbInfo.ptCursor = null;
		}

	}
    /* Called when the database and dbInfo object are no longer needed*/
	public void closeDB(Context caContext,  DBInfoType dbInfo)
	{
		closePtCursor(caContext, dbInfo);
		if(dbInfo.inTransaction==true)
		{
			endTransaction();
            dbInfo.inTransaction=false;
		}
		closeSQLDatabase();
	}
    
    /* Waits for a database lock to be released, then starts a transaction if none is active.
    */
	public boolean beginTransaction()
	{
		if(this.dbLocked >= 1)
		{
			/* If the lock is held past the timeout it is cleared */
            long lockTime = System.currentTimeMillis();
			while(dbLocked >= 1 && System.currentTimeMillis() < lockTime + DB_LOCKED_TIMEOUT )
            {
                try
                {
                    Thread.sleep(500);
                    Globals.LogD("PathAway", "Waiting for dbLock 2: " + System.currentTimeMillis() + " " + lockTime);
                }catch(Exception e){}

            }
            if(dbLocked >= 1 ) {
                Globals.Log("PathAway", "getSQLDatabase TIMEOUT waiting for unlock");
                dbLocked = 0;
            }
		}
		/* A bulk transaction is already active */ 
		if(gTransactionState==true)
		{
			return(true);
		}
		try
		{
			if(inTransaction==0)
			{
                db.beginTransaction();
				inTransaction++;
			}
			return(true);
		}
		catch(Exception e)
		{
			Globals.LogException("PathAway", "ERROR beginTransaction.", e);
			
		}
		return(false);
	}
    /* Calls beginTransaction for a specific open database
    */
	public boolean beginTransaction(SQLiteDatabase db1)
	{

		try
		{
			db1.beginTransaction();
			return(true);
		}
		catch(Exception e)
		{
			Globals.LogException("PathAway", "ERROR beginTransaction.", e);
			
		}
		return(false);
	}
    /* Ends a transaction for a specific open database
    */
	public void endTransaction(SQLiteDatabase db1)

	{
		try
		{
			db1.setTransactionSuccessful();
			db1.endTransaction();
		}
		catch(Exception e)
		{
			Globals.LogException("PathAway", "ERROR endTransaction.", e);
			
		}
	}
	/**
	 * Commits and ends the SQLite transaction when the count falls from 1 to 0, and does nothing
	 * when none is open. It does not check gTransactionState, so a call made during a bulk
	 * transaction ends that transaction as well.
	 */
	public void endTransaction()
	{
	
		if(inTransaction==1)
		{
			inTransaction--;
			try
			{
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			catch(Exception e)
			{
				Globals.LogException("PathAway", "ERROR endTransaction.", e);
			}
		}
		else if(inTransaction > 0)
		{
			inTransaction--;
		}
	}
	/**
	 * Builds one points row and inserts it when ptID is -1, or updates row ptID otherwise. Any
	 * points cursor on dbInfo is closed first and its position reset, so the next seek rebuilds
	 * it. With dbAlreadyOpen true, the caller must already hold the handle and any transaction,
	 * because nothing here opens, closes or begins one. Returns the new or updated ID, or 0 on
	 * failure.
	 */
	public long writePointParam(Context caContext, DBInfoType dbInfo, long dbID, long ptID, int ptVersion, String name, 
                                String iconStr, String desc, long ptTime, float ptLat, float ptLong, float ptEle,
                                long newTimeStamp, int timeZoneOffset, int imageID, int NMDist, int iCourse, int iFlags,
                                int iReserved0, int iReserved1, int iReserved2, String imagesList, boolean dbAlreadyOpen)
	{
		long lNewRecordID;
		if(dbAlreadyOpen == false)
		{
			if(this.getSQLDatabase(caContext)==false)
			return(0);
		}

		// Create row's content
		ContentValues createValues = new ContentValues();

		createValues.put("dbID", dbID);
		// A null name, desc, iconStr or imagesList leaves that column unchanged on update and NULL
		// on insert.
		if(name!=null)
		createValues.put("name", name);

		if(desc!=null )
			createValues.put("desc", desc);
		if(iconStr!=null)
			createValues.put("iconID", iconStr);
		createValues.put("version", ptVersion);
		
		// In the EDITION_CRAWFISHER edition, Config.encryptVal is added to both coordinates before
		// storage; parsePointInfoType and calcDBStats subtract encryptVal when they read.
		if(Globals.edition == Globals.EDITION_CRAWFISHER)
		{
			createValues.put("latitude", ptLat+Config.encryptVal);
			createValues.put("longitude", ptLong+Config.encryptVal);
			createValues.put("elevation", ptEle);
		}
		else
		{
			createValues.put("latitude", ptLat);
			createValues.put("longitude", ptLong);
			createValues.put("elevation", ptEle);
		}

		createValues.put("time", (double) ptTime);

		createValues.put("timeZoneOffset", timeZoneOffset);

		createValues.put("imageID", imageID);

		// NMDist arrives as an int and is stored in a float column; getPointNMDist and
		// parsePointInfoType truncate it back to int.
		createValues.put("NMDist", (float) NMDist);
		createValues.put("iCourse", iCourse);
		createValues.put("iFlags", iFlags);
		
		if(imagesList!=null)
		{
			createValues.put("imagesList", imagesList);
		}
		createValues.put("modifiedDate",  System.currentTimeMillis()/1000);
	
		createValues.put("status", 1);

		// -1 means no timestamp, which leaves newtimeStamp as it was on update and NULL on insert.
		if(newTimeStamp!=-1)
		{
			createValues.put("newtimeStamp", newTimeStamp);
		}
		
		try
		{
			if(dbInfo.ptCursor!=null)
			{
				
				dbInfo.ptCursor.close();
				dbInfo.ptCursor = null;
				dbInfo.onRecordNumber = -1;
			}
		}
		catch(Exception e)
		{
			Globals.LogException("PathAway", "ERROR writePointParam dbInfo.ptCursor.close(: ", e);
			
		}

		// Insert it into the database
		try
		{
			if(ptID == -1)
			{
                // On insert, a transaction is begun only when this call opened the handle;
                // closeSQLDatabase below commits it when the count drops to 0.
                if(dbAlreadyOpen==false && beginTransaction()==false)
                    lNewRecordID = -1;
                else lNewRecordID = 0;

				if(lNewRecordID != -1)
				{
				    // creationDate is written only on insert, so an update keeps the original.
				    createValues.put("creationDate", ptTime);
					lNewRecordID = db.insert(POINTS_TABLE, null, createValues);
				}
				
			}
			else
			{
				String whereExp = "id=" + ptID;
				int iRowsDeleted = db.update(POINTS_TABLE, createValues, whereExp, null);
				if(iRowsDeleted >= 1)
					lNewRecordID = ptID;
					else lNewRecordID = -1;
			}

		}
		catch(Exception e)
		{
			Globals.LogException("PathAway", "ERROR writePointParam write point: ", e);
			
			lNewRecordID = -1;
		}
		// Failures become 0. SQLite autoincrement IDs start at 1, so 0 cannot be a real row.
		if (lNewRecordID == -1)
			lNewRecordID = 0;
		dbInfo.onRecordID = -1;
        if(dbAlreadyOpen==false)
            this.closeSQLDatabase();
		
		return(lNewRecordID);
	}//writePointParam
	/** Write a track point with a specific time.
	* returns point ID or 0 on failure
	*/
	public long writeTrackPoint(Context caContext, DBInfoType dbInfo, long dbID, long ptID, long ptTime, int ptLat, int ptLong, 
		int ptEle, int NMFlags, boolean dbAlreadyOpen, int reserved1)
	{

		return(writePointParam(caContext, dbInfo, dbInfo.id, ptID, 0, null, null, null, ptTime,
			Globals.iLoctoFloat(ptLat), Globals.iLoctoFloat(ptLong), 
			ptEle, ptTime/*newTimeStamp*/, 0/*tz*/, 0, 0, 0, NMFlags, 
			0, 0, 0, null, dbAlreadyOpen));
	}
    /* Call when going into bulk transfers
    */
    public int iDBStartTransaction(Context caContext)
    {

        if(this.getSQLDatabase(caContext)==false)
            return(-1);
        if(beginTransaction()==false)
        {
            return -1;
        }

        gTransactionState=true;
       
        return(0);
    }
   /* Call when bulk transfers are done
   */
    public int iDBEndTransaction(Context caContext)
    {

            endTransaction();
            closeSQLDatabase();
            gTransactionState=false;
        
        return(0);
    }    

	/** Write a point to the points table, updating it when ptID is not -1.
	* returns point ID or 0 on failure
	*/
	public long writePoint(Context caContext, DBInfoType dbInfo, long ptID, PointInfoType pointInfo, boolean autoCommit)
	{
		long lNewRecordID;
		
		if(this.getSQLDatabase(caContext)==false)
			return(0);
		
		// Create row's content
		ContentValues createValues = new ContentValues();

		createValues.put("dbID", pointInfo.dbID);
		createValues.put("name", pointInfo.name);
		createValues.put("desc", pointInfo.desc);
		createValues.put("iconID", pointInfo.iconStr);
		createValues.put("version", pointInfo.version);
		
		if(Globals.edition == Globals.EDITION_CRAWFISHER)
		{
			createValues.put("latitude", pointInfo.latitude+Config.encryptVal);
			createValues.put("longitude", pointInfo.longitude+Config.encryptVal);
		}
		else
		{
			createValues.put("latitude", pointInfo.latitude);
			createValues.put("longitude", pointInfo.longitude);

		}
		createValues.put("elevation", pointInfo.elevation);

		createValues.put("time", (double) pointInfo.creationDate);
		createValues.put("timeZoneOffset", pointInfo.timeZoneOffset);
		createValues.put("imageID", pointInfo.imageID);

		createValues.put("NMDist", (float) pointInfo.iNMDist); 
		createValues.put("iCourse", pointInfo.iCourse);
		createValues.put("iFlags", pointInfo.iFlags);
		
		createValues.put("imagesList", pointInfo.imagesList);

		
		createValues.put("modifiedDate",  System.currentTimeMillis()/1000);
		createValues.put("status", 1);
		// A timeStamp of -1 leaves newtimeStamp unchanged on update.
		if(pointInfo.timeStamp!=-1)
			createValues.put("newtimeStamp", pointInfo.timeStamp);
		
		try
		{
			if(dbInfo.ptCursor!=null)
			{
				
				dbInfo.ptCursor.close();
				dbInfo.ptCursor = null;
				dbInfo.onRecordNumber = -1;
			}
		}
		catch(Exception e){}

		// Insert it into the database
		if(ptID != -1)
		{
			String whereExp = "id=" + ptID;
			int iRowsDeleted = db.update(POINTS_TABLE, createValues, whereExp, null);
			if(iRowsDeleted >= 1)
				lNewRecordID = ptID;
				else lNewRecordID = -1;
		}
		else
		{
			if(beginTransaction()==false)
			{
				lNewRecordID = -1;
			}
			else
			{
				createValues.put("creationDate", pointInfo.creationDate);
				lNewRecordID = db.insert(POINTS_TABLE, null, createValues);
			}
		}
		if (lNewRecordID == -1)
			lNewRecordID = 0;
		
		dbInfo.onRecordID = -1;
		// pointInfo.id receives the result, which is 0 on failure.
		pointInfo.id = lNewRecordID;
		this.closeSQLDatabase();

		
		return(lNewRecordID);
	}//write Point SQL



	/* Update a text field of a point record
	* returns the record ID or -1 on failure
	*/
	public long updateTextField(Context caContext, String textName, long dbID, String value)
	{
		long lNewRecordID;

		if(this.getSQLDatabase(caContext)==false)
			return(0);


		// Create row's content
		ContentValues createValues = new ContentValues();
		createValues.put(textName, value);
		createValues.put("status", 1);

		createValues.put("modifiedDate",  System.currentTimeMillis()/1000);

		if(dbID != -1)
		{
			String whereExp = "id=" + dbID;
			int iRowsDeleted = db.update(POINTS_TABLE, createValues, whereExp, null);
			if(iRowsDeleted >= 1)
				lNewRecordID = dbID;
				else lNewRecordID = -1;
		}
		else lNewRecordID = -1;
		
		this.closeSQLDatabase();
		return(lNewRecordID);
	}
	public long updatePointDesc(Context caContext, long dbID, String value, boolean autoCommit)
	{
		return(this.updateTextField(caContext, "desc", dbID, value));
	}

	/**
	 * Soft-deletes part of a set by newtimeStamp. With pointID1 -1, every live point before
	 * pointID2 is marked; otherwise every live point at or after pointID1. For example, pointID1
	 * -1 and pointID2 20000 mark points stamped 10000 through 19999. Returns 0 when any row
	 * changed and -1 when none did; a refused open also returns 0.
	 */
	public int deleteDBRecordsByTime(Context caContext, int iType, int iSubtype,
                                     long dbID, long pointID1, long pointID2, long deleteTime)
	{
		if(this.getSQLDatabase(caContext)==false)
			return(0);

        ContentValues values = new ContentValues();
        values.put("deleted", deleteTime);
	    values.put("status", 1);
		values.put("modifiedDate",  System.currentTimeMillis()/1000);
        int nRowsUpdated;
        if(pointID1==-1)
            nRowsUpdated = db.update(POINTS_TABLE, values, "dbID=" + dbID + " AND newtimeStamp <" + pointID2 + " and (deleted=0)", null);
        else
	    	nRowsUpdated = db.update(POINTS_TABLE, values, "dbID=" + dbID + " AND newtimeStamp >=" + pointID1 + " and (deleted=0)", null);
        closeSQLDatabase();
        return (nRowsUpdated > 0 ? 0 : -1);
	}


	/**
	 * Reassigns to toDBID every live point of fromDBID whose newtimeStamp is at least pointID, and
	 * marks each one changed. A fromDBID of -1 moves nothing and returns -1; a refused open
	 * returns 0.
	 */
	public int moveDBRecordsByTime(Context caContext, int iType, int iSubtype,
                                   long fromDBID, long toDBID, long pointID, long pointIDEnd)
	{
		if(this.getSQLDatabase(caContext)==false)
			return(0);
		int nRowsUpdated = 0;

        ContentValues values = new ContentValues();
        values.put("dbID", toDBID);
	    values.put("status", 1);
		values.put("modifiedDate",  System.currentTimeMillis()/1000);

        if(fromDBID != -1)
	    	nRowsUpdated = db.update(POINTS_TABLE, values, "dbID=" + fromDBID + " AND newtimeStamp >=" + pointID + " and (deleted=0)", null);

        closeSQLDatabase();
        return (nRowsUpdated > 0 ? 0 : -1);
	}
    /* Mark point as being deleted
    */
	public int deleteDBRecord(Context caContext, int iType, int iSubtype,
                              long dbID, long pointID, long deleteTime)
	{
        int nRowsUpdated;
    	ContentValues values = new ContentValues();
    	values.put("deleted",  deleteTime);
	    values.put("status", 1);
		values.put("modifiedDate",  System.currentTimeMillis()/1000);
	    nRowsUpdated= db.update(POINTS_TABLE, values, "dbID=" + dbID + " AND id=" + pointID + 
            " and (deleted=0)", null);
    	return (nRowsUpdated > 0 ? 0 : -1);
	}
	/* Remove a point that has been marked deleted
	*/
	public int purgeDBRecord(Context caContext, long dbID, int pointID)
	{
		int nRowsUpdated = db.delete(POINTS_TABLE, "dbID=" + dbID + " AND id=" + pointID + 
                " and (deleted!=0)", null);
		return (nRowsUpdated > 0 ? 0 : -1);
	}
	/**
	 * Soft-deletes through deleteDBRecord, so the same open handle is required.
	 */
	public int deletePoint(Context caContext, DBInfoType dbInfo, long ptID, long deleteTime)
	{
        return(deleteDBRecord(caContext, dbInfo.type, dbInfo.subtype, dbInfo.id, ptID, deleteTime));
		
	}
	/*
	* Returns a cursor on the undeleted points of a database, positioned on the first point.
	* Mode 12 adds whereExp as a raw condition, otherwise whereExp is matched against name (and desc).
	*/
	public Cursor getPointsCursor(Context caContext, int iType, int iSubType, long dbID, 
                                  String orderBy, int mode, String whereExp, boolean exactMatch, int db_state)
	{
		// Needs db already open and leaves it open; the caller closes the returned cursor. The
		// column list below fixes the PTINDEX positions.
		String selection = "(dbID=" + dbID + ") and (deleted=0)";

		if(whereExp !=null)
		{
			if(mode == 12)
			{ 
				selection = selection.concat(" and (" + whereExp + ")");
			}
			else
			{
				// For whereExp O'Hara in a non-exact search, the condition becomes name like
				// '%O''Hara%' OR desc like '%O''Hara%'. In mode 12, whereExp is pasted in
				// unchanged, so it must already be valid SQL.
				String safeExp = whereExp.replace("'", "''");
				if(exactMatch == false)
					selection = selection.concat(" and (name like '%" + safeExp + "%' OR desc like '%" + safeExp + "%')");
				else selection = selection.concat(" and (name = '" + safeExp  + "' )");
			}
		}
		try
		{
			Cursor pointsCursor = db.query(POINTS_TABLE, new String[] { "id", "dbID", "name", "desc", "iconID", 
				"version", "creationDate", "latitude", "longitude", "elevation", "newtimeStamp", "timeZoneOffset",
				"imageID", "NMDist", "iFlags", "imagesList", 
				"modifiedDate"}, selection, null, null, null, orderBy);
	
			if(pointsCursor==null)
				return(null);
			// On an empty result, moveToFirst returns false but the cursor is still returned, and
			// getCount reports 0.
			pointsCursor.moveToFirst();
			return(pointsCursor);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Globals.LogD("PathAway", "ERROR getPointsCursor: " + e);
			return(null);
		}
	}///get Points Cursor
	/**
	 * numRecords is set from the cursor only when ensurePointCursorExists creates it, so an
	 * existing cursor's count is returned as cached.
	 */
	public int getRecordCount(Context caContext, DBInfoType dbInfo)
	{
		if(ensurePointCursorExists(caContext, dbInfo)!=0)
			return(-1);
		return(dbInfo.numRecords);
	}
	/**
	Moves the cursor to the first point in the database.
	This can be called with a null ptCursor
	* returns 0 on success, -1 on error
	*/
	public int seekPointFirst(Context caContext, DBInfoType dbInfo)
	{


		if(ensurePointCursorExists(caContext, dbInfo)!=0)
			return(-1);
		dbInfo.ptCursor.moveToFirst();
		dbInfo.onRecordNumber = 0;
		dbInfo.onRecordID = dbInfo.ptCursor.getInt(0);
		
		return(0);

	}//seek Point First

    /*Move forward by step point records in dbInfo cursor.
    */
	public int seekPointNext(Context caContext, DBInfoType dbInfo, int step)
	{
		int iPointNumber;
		if(ensurePointCursorExists(caContext, dbInfo)!=0)
			return(-1);
		try
		{
			iPointNumber= dbInfo.ptCursor.getCount();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return(-1);
		}
		if(dbInfo.onRecordNumber >= iPointNumber - 1)
			return(-1);/*No more points*/
        if(step > 1)
        {
            if(dbInfo.onRecordNumber + step >= iPointNumber)
                step = iPointNumber - dbInfo.onRecordNumber - 1;

            if(dbInfo.ptCursor.move(step) == false)
                return(-1);
            dbInfo.onRecordNumber += step;
        }
        else
        {
            if(dbInfo.ptCursor.moveToNext() == false)
                return(-1);
            dbInfo.onRecordNumber++;
        }
		dbInfo.onRecordID = dbInfo.ptCursor.getInt(0);
		return(0);	
	}//seek Waypoint

	/* Moves to the first point whose longitude is at least fLeftLong and returns its longitude, or -200 if none */
	public float seekFirstLongitude(Context caContext, DBInfoType dbInfo, float fLeftLong)
	{
		if(ensurePointCursorExists(caContext, dbInfo)!=0)
			return(-1);

		dbInfo.ptCursor.moveToFirst();
		int iPointNumber=0;
		try
		{
			iPointNumber= dbInfo.ptCursor.getCount();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return(-1);
		}
		for(int i=0; i < iPointNumber; i++)
		{
			float fCurLong = this.getPointLongitude(dbInfo);
			if(fCurLong >= fLeftLong)
			{
				dbInfo.onRecordNumber = i;
				dbInfo.onRecordID = dbInfo.ptCursor.getInt(0);
				return(fCurLong);
			}
			if(dbInfo.ptCursor.moveToNext()==false)
				return(-200);
		}
		dbInfo.onRecordNumber = -1;
		dbInfo.onRecordID = -1;
		return(-200);

	}
	
	
	/*Move to the previous point record in dbInfo cursor.
	 * @return 0 on success.
	 */
	public int seekPointPrev(Context caContext, DBInfoType dbInfo)
	{
		
		int iPointNumber;
	
		if(ensurePointCursorExists(caContext, dbInfo)!=0)//Open database and set pointCursor to first point
			return(-1);
	
		try
		{
			iPointNumber= dbInfo.ptCursor.getCount();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return(-1);
		}
		if(dbInfo.onRecordNumber <= 0 || dbInfo.onRecordNumber >= iPointNumber)
			return(-1);

		dbInfo.ptCursor.moveToPrevious();
		dbInfo.onRecordNumber--;	
		dbInfo.onRecordID = dbInfo.ptCursor.getInt(0);
	
		return(0);	
	}//seek Waypoint
    /* Creates the points cursor if it doesn't exist yet.
    */
	public int ensurePointCursorExists(Context caContext, DBInfoType ptDBInfo)
	{
		
		endTransaction();
		ptDBInfo.inTransaction = false;
	
		if(ptDBInfo.ptCursor==null)
		{
		
			ptDBInfo.ptCursor = 
				getPointsCursor(caContext, ptDBInfo.type, ptDBInfo.subtype, ptDBInfo.id, ptDBInfo.orderBy, 0, 
                        null, false, /*db_state*/1);

			if(ptDBInfo.ptCursor==null)
			{
				
				ptDBInfo.numRecords = -1;
				return(-1);
			}
			int iPointNumber;
			try
			{
				iPointNumber= ptDBInfo.ptCursor.getCount();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return(-1);
			}
			ptDBInfo.numRecords = iPointNumber;

		}
		return(0);
	}
	/**
	Seek to last point in the database
	*
	*/
	public int seekPointLast(Context caContext, DBInfoType dbInfo)
	{


		if(ensurePointCursorExists(caContext, dbInfo)!=0)
			return(-1);

		if(dbInfo.numRecords <= 0)
			return(-1);


		dbInfo.ptCursor.moveToLast();
		int iPointNumber;
		try
		{
			iPointNumber= dbInfo.ptCursor.getCount();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return(-1);
		}
		dbInfo.onRecordNumber = iPointNumber - 1;
		dbInfo.onRecordID = dbInfo.ptCursor.getInt(0);


		return(0);
	}//seek point by index
    /* Set the point to the record number within the orderBy field;
    */
	public int seekPointRecordNumber(Context caContext, DBInfoType dbInfo, int iRecordNumber)
	{


		if(ensurePointCursorExists(caContext, dbInfo)!=0)
			return(-1);
		if(iRecordNumber >= dbInfo.numRecords)
			return(-1);

		if(dbInfo.ptCursor.moveToPosition(iRecordNumber)==false)
			return(-1);


		dbInfo.onRecordNumber = iRecordNumber;
		dbInfo.onRecordID = dbInfo.ptCursor.getInt(0);
		return(0);

	}//seek point by index

	/**
	Move the cursor to the point with record ID ptUID.
	* returns 0 when found, -1 when not found, -200 when the cursor could not be moved
	*/
	public int seekPointRecordID(Context caContext, DBInfoType dbInfo, long ptUID)
	{

		if(ensurePointCursorExists(caContext, dbInfo)!=0)
			return(-1);
		dbInfo.ptCursor.moveToFirst();
		int iPointNumber=0;
		try
		{
			iPointNumber= dbInfo.ptCursor.getCount();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return(-1);
		}
		for(int i=0; i < iPointNumber; i++)
		{
			long curDBUID = dbInfo.ptCursor.getInt(0);
			if(curDBUID == ptUID)
			{
				dbInfo.onRecordNumber = i;
				dbInfo.onRecordID = curDBUID;
				return(0);
			}
			if(dbInfo.ptCursor.moveToNext()==false)
				return(-200);
		}
		return(-1);

	}
	/**
	 * Counts live points in the set whose name is neither empty nor starts with '<'. A NULL name
	 * makes the comparison NULL in SQL, so unnamed points are left out too.
	 */
	public int getNumPointRecordsWithPointName(Context caContext, long DBID)
	{
		int pointRecords = 0;

		if(this.getSQLDatabase(caContext)==false)
			return(-1);

		Cursor countCursor = db.rawQuery("select count(*) from " + 
			POINTS_TABLE + " where (dbID=" + DBID + ") and (deleted=0) AND name != '' AND name NOT LIKE '<%'", null);
	
		if(countCursor==null)
		{
			closeSQLDatabase();
			return(0);
		}
	
		countCursor.moveToFirst();
	
		pointRecords = countCursor.getInt(0);
		countCursor.close();
		this.closeSQLDatabase();
		return(pointRecords);

	}
	/**
	 * Counts live points of the set with an SQL count rather than a cursor.
	 */
	public int getNumPointRecords(Context caContext, int iType, int iSubType, long dbID, boolean deleted)
	{
		int pointRecords = 0;
	
		if(this.getSQLDatabase(caContext)==false)
			return(-1);

		Cursor countCursor = db.rawQuery("select count(*) from " + 
		POINTS_TABLE + " where (dbID=" + dbID + ") and (deleted=0)", null);
	
		if(countCursor==null)
		{
			closeSQLDatabase();
			return(0);
		}
	
		countCursor.moveToFirst();
	
		pointRecords = countCursor.getInt(0);
		countCursor.close();
		this.closeSQLDatabase();
		return(pointRecords);

	}

	/* Calls getNumPointRecordsWithPointName
	*/
	public int getNumRecordsWithPointName(Context caContext,  DBInfoType ptDBInfo)
	{
		if(this.getSQLDatabase(caContext)==false)
			return(-1);

		int iCount = getNumPointRecordsWithPointName(caContext, ptDBInfo.id);
		closeSQLDatabase();
		return(iCount);
	}
	/**
	 * With a cursor present, numRecords is refreshed from it. Without one, the cached value is
	 * used unless it is negative, in which case the points are counted; a refused open then caches
	 * -1.
	 */
	public int getNumRecords(Context caContext, DBInfoType ptDBInfo)
	{

		if(ptDBInfo.ptCursor!=null)
		{
			try
			{
				ptDBInfo.numRecords = ptDBInfo.ptCursor.getCount();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return(-1);
			}
		}
		else
		{
			if(ptDBInfo.numRecords < 0)
				ptDBInfo.numRecords = getNumPointRecords(caContext, ptDBInfo.type, ptDBInfo.subtype, ptDBInfo.id, false);
		}
		return(ptDBInfo.numRecords);

	}
	/**
	 * The point getters read the current row of dbInfo.ptCursor by PTINDEX position, so a seek
	 * must have placed the cursor on a row first. Latitude and longitude come back as stored,
	 * without removing the EDITION_CRAWFISHER offset that parsePointInfoType removes.
	 */
	public String getPointName(DBInfoType dbInfo)
	{

		return(dbInfo.ptCursor.getString(PTINDEX_NAME));
	}
	public String getPointDesc(DBInfoType dbInfo)
	{

		return(dbInfo.ptCursor.getString(PTINDEX_DESC));
	}
	public String getPointIcon(DBInfoType dbInfo)
	{

		return(dbInfo.ptCursor.getString(PTINDEX_ICONSTR));
	}
	/** @return returns String comma delmited string containing images attached to this point
	**/
	public String getPointImagesList(DBInfoType dbInfo)
	{

		return(dbInfo.ptCursor.getString(PTINDEX_IMAGESLIST));
	}
	
	public int getPointID(DBInfoType dbInfo)
	{

		return(dbInfo.ptCursor.getInt(PTINDEX_ID));
	}
	public float getPointLatitude(DBInfoType dbInfo)
	{

		return(dbInfo.ptCursor.getFloat(PTINDEX_LAT));
	}
	public float getPointLongitude(DBInfoType dbInfo)
	{

		return(dbInfo.ptCursor.getFloat(PTINDEX_LONG));
	}
	public float getPointElevation(DBInfoType dbInfo)
	{

		return(dbInfo.ptCursor.getFloat(PTINDEX_ELE));
	}
	
	/**
	 * Reads creationDate, the column at PTINDEX_TIME, not the time column.
	 */
	public long getPointDate(DBInfoType dbInfo)
	{

		return(dbInfo.ptCursor.getLong(PTINDEX_TIME));
	}

	public int getPointFlags(DBInfoType dbInfo)
	{

		return(dbInfo.ptCursor.getInt(PTINDEX_FLAGS));
	}

	public int getPointCourse(DBInfoType ptDBInfo)
	{

		return(0);
	}
	
	public int getPointNMDist(DBInfoType ptDBInfo)
	{
		return((int) ptDBInfo.ptCursor.getFloat(PTINDEX_NMDIST));
	}

	public int getPointTimeZone(DBInfoType ptDBInfo)
	{
		return(ptDBInfo.ptCursor.getInt(PTINDEX_TIMEZONEOFFSET));
	}
	/** Get new time stamp.*/
	public long getPointTimeStamp(DBInfoType ptDBInfo)
	{
		return(ptDBInfo.ptCursor.getLong(PTINDEX_TIMESTAMP));
	}
	/**
	 * Returns the record ID of an undeleted point with this name in a database other than dbID, or -1.
	 */
	public long getRecordIDByPointName(Context caContext, long dbID, String pointName)
	{

		Cursor pointCursor;
		long ptID = -1;
		if(this.getSQLDatabase(caContext)==false)
			return(-1);
		try
		{

			pointCursor = db.query(POINTS_TABLE, new String[] { "id", "dbID", "iconID"},
				"name='" +  String.valueOf(pointName).replace("'", "''") + "' and dbID != '" + dbID + "' and deleted=0" , 
				 null, null, null, null);

			int iPointNumber;
			try
			{
				iPointNumber = pointCursor.getCount();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				iPointNumber = 0;
			}
			if(iPointNumber <= 0)
			{
				pointCursor.close();
				this.closeSQLDatabase();
				return(-1);

			}
			pointCursor.moveToFirst();
			ptID = pointCursor.getLong(0);
			pointCursor.close();
		}
		catch(Exception e){Globals.LogException("PathAway", "DB getRecordIDByPointName failed: ", e);}
		this.closeSQLDatabase();
		return(ptID);
	}


	/**
	 * Fills only the text fields that parsePointInfoType leaves out: desc, iconStr and imagesList,
	 * from dbInfo's current row.
	 */
	public int parsePointInfoType2(DBInfoType dbInfo, PointInfoType pointInfo)
	{

		Cursor pn = dbInfo.ptCursor;
	
		pointInfo.desc = pn.getString(PTINDEX_DESC);
	
		pointInfo.iconStr = pn.getString(PTINDEX_ICONSTR);
	
		pointInfo.imagesList = pn.getString(PTINDEX_IMAGESLIST);
	
		return(0);
	}
	
	/**
	 * Copies the current row into a new PointInfoType and removes the EDITION_CRAWFISHER offset
	 * from the coordinates. creationDate comes from PTINDEX_TIME and timeStamp from newtimeStamp.
	 * desc, icon and images are filled by parsePointInfoType2.
	 */
	public PointInfoType parsePointInfoType(Cursor pointsCursor)
	{
		PointInfoType pointInfo=new PointInfoType();
	
		pointInfo.id = pointsCursor.getInt(PTINDEX_ID);
	
		pointInfo.dbID = pointsCursor.getInt(PTINDEX_DBID);
		pointInfo.name = pointsCursor.getString(PTINDEX_NAME);

		pointInfo.version = pointsCursor.getInt(PTINDEX_VERSION);
	
		pointInfo.creationDate =  pointsCursor.getLong(PTINDEX_TIME);
	
		if(Globals.edition == Globals.EDITION_CRAWFISHER)
		{
			pointInfo.latitude = pointsCursor.getFloat(PTINDEX_LAT)-encryptVal;
			pointInfo.longitude = pointsCursor.getFloat(PTINDEX_LONG)-encryptVal;
		}
		else
		{
			pointInfo.latitude = pointsCursor.getFloat(PTINDEX_LAT);
			pointInfo.longitude = pointsCursor.getFloat(PTINDEX_LONG);

		}

		pointInfo.elevation = pointsCursor.getFloat(PTINDEX_ELE);
		pointInfo.timeStamp = pointsCursor.getLong(PTINDEX_TIMESTAMP);
	
		pointInfo.timeZoneOffset = 	pointsCursor.getInt(PTINDEX_TIMEZONEOFFSET);
	
		pointInfo.imageID =	pointsCursor.getInt(PTINDEX_IMAGEID);
		pointInfo.iNMDist =	(int) pointsCursor.getFloat(PTINDEX_NMDIST);
		pointInfo.iFlags = pointsCursor.getInt(PTINDEX_FLAGS);
	
		pointInfo.modifiedDate = pointsCursor.getLong(PTINDEX_MODIFIEDDATE);

		return(pointInfo);
	}
	public PointInfoType parsePointInfoType1(DBInfoType ptDBInfo)
	{

		return(this.parsePointInfoType(ptDBInfo.ptCursor));	
	}


	    /* Calculates the bound rect, numRecords, total distance, time and max speed
    of a database from all of its points.
    */
	public DBInfoType calcDBStats(Context caContext, int iType, long DBID, String orderBy)
	{

		if(this.getSQLDatabase(caContext)==false)
			return(null);
		DBInfoType dbInfo = new DBInfoType();

		double prevLat=0, prevLong=0;
		Cursor dbPointsCursor=getPointsCursor(caContext, iType, 0,
			DBID, orderBy, 0, null, false, 1);

		if(dbPointsCursor==null)
		{

			this.closeSQLDatabase();
			return(null);
		}
	
		int iPointNumber=0;
		try
		{
			iPointNumber= dbPointsCursor.getCount();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(iPointNumber <= 0)
		{
			dbPointsCursor.close();

			this.closeSQLDatabase();
			return(null);
		}
		dbInfo.numRecords = iPointNumber;
		dbPointsCursor.moveToFirst();
		double totalDist = 0.0;
		double totalDistTimerPaused = 0.0;
		double totalTimeTimerPaused = 0.0;
		double timeTimerPaused = 0.0;
		boolean timerPaused = false;
		
		double maxSpeed = 0.0;
		boolean validTime = true;
		double startTime = 0.0, endTime = 0.0;
		for(int curPointNo=0; curPointNo < iPointNumber; curPointNo++)
		{

			double pn_latitude;
			double pn_longitude;
			
			if(Globals.edition == Globals.EDITION_CRAWFISHER)
			{
				pn_latitude = dbPointsCursor.getFloat(PTINDEX_LAT)-encryptVal;
				pn_longitude = dbPointsCursor.getFloat(PTINDEX_LONG)-encryptVal;
			}
			else
			{
				pn_latitude = dbPointsCursor.getFloat(PTINDEX_LAT);
				pn_longitude = dbPointsCursor.getFloat(PTINDEX_LONG);

			}

			double pn_elevation = dbPointsCursor.getFloat(PTINDEX_ELE);
			
			int pn_flags = dbPointsCursor.getInt(PTINDEX_FLAGS);

			 
			 if(curPointNo==0)
			 {
				 dbInfo.latitudeTL = pn_latitude;
				 dbInfo.latitudeBR = pn_latitude;
				 dbInfo.longitudeTL = pn_longitude;
				 dbInfo.longitudeBR = pn_longitude;
				 // The elevation range starts from the first point even if it is paused; later
				 // paused points are left out.
				 dbInfo.maxEle = pn_elevation;
				 dbInfo.minEle = pn_elevation;
			 }
			 else
			 {
				 if(pn_latitude > dbInfo.latitudeTL)
				 { 
					 dbInfo.latitudeTL = pn_latitude;
				 }
				 if(pn_latitude < dbInfo.latitudeBR) 
				 {
					 dbInfo.latitudeBR = pn_latitude;
				 }
				 if(pn_longitude < dbInfo.longitudeTL) 
				 {
					 dbInfo.longitudeTL = pn_longitude;
				 }
				 if(pn_longitude > dbInfo.longitudeBR) 
				 {
					 dbInfo.longitudeBR = pn_longitude;
				 }
				 if(timerPaused == false)// We don't count elevation when timer is paused
				 {
					 if(dbInfo.maxEle < pn_elevation) 
					 {
						 dbInfo.maxEle = pn_elevation;
					 }
					 if(dbInfo.minEle > pn_elevation) 
					 {
						 dbInfo.minEle = pn_elevation;
					 }
				 }

			 }

			if(iType == UserTrackDBType)
			{
				// Times come from creationDate and are treated as seconds, as the 3600 factor
				// below shows.
				double pnTime =  dbPointsCursor.getLong(PTINDEX_TIME);
				dbPointsCursor.getFloat(PTINDEX_NMDIST);
				double calcDist;
				
				if(curPointNo == 0)
				{
					if(pnTime <= 0L)
					{
						validTime = false;
					}
					endTime = pnTime;
					startTime = endTime;

					totalDist = 0;
					calcDist = 0;
				
				}
				else
				{
				
					//CalcCourseDistance returns NM
					calcDist = CalcCourseDistance(prevLat, prevLong, pn_latitude, pn_longitude) * PathAwayDB.iNM_MULFACTOR;
					
					if(pnTime < 0L)
					{
						validTime = false;
					}

					if(timerPaused == true)
					{
						totalDistTimerPaused += calcDist;
					}
					else
					{
						totalDist += calcDist;
					}
				}
				// A first time at or below 0, a later negative time, or a time running backwards
				// sets validTime false for the rest of the pass, and the final totalTime and
				// maxSpeed are then 0.
				if(validTime == true)
				{
					if(pnTime < endTime)
					{
						validTime = false;
					}
					
					// For example, 0.5 NM is 5000 scaled units; over 1800 s the speed is 5000 /
					// 1800 * 3600 = 10000, which the final division turns into 1 NM per hour.
					// Equal times are skipped, so there is no division by zero.
					if(timerPaused == false && calcDist > 0 && curPointNo > 0 && pnTime > endTime)
					{

						/*Max speed in NM / Hour */
						double speed = calcDist / (pnTime - endTime) * 3600.0;
						
						if(speed > maxSpeed)
							maxSpeed = speed;
					}
					
					endTime = pnTime;
					
					if(pnTime <= 0L)
					{
						validTime = false;
					}
				}
				
				// Flag 0x1000 on a point marks the timer as paused from that point on. The first
				// unflagged point after such a run adds the time elapsed since the first flagged
				// point to totalTimeTimerPaused. A pause still open at the last point is not
				// added.
				if((pn_flags & 0x1000) != 0)
				{
					if(timerPaused==false)
					{
						timeTimerPaused = pnTime; //Store time for difference
						timerPaused = true;
					}
				}
				else if(timerPaused==true)
				{
					totalTimeTimerPaused += pnTime - timeTimerPaused; /* add the time the timer was paused */
					timerPaused = false;
				}
	
			}		
			
	        dbPointsCursor.moveToNext();
			prevLat = pn_latitude;
			prevLong = pn_longitude;
		}//Waypoint record...

		// Bit 2 marks numRecords as valid. ORed below with 0xC5, it gives 0xC7, which also
		// includes bit 4, so writeDatabaseHeader stores both numRecords and the totals.
		dbInfo.totalsFlags = 2;
		
		if(validTime == true)
		{

			// For example, points at 1000 s and 4600 s with a 600 s pause give 4600 - 1000 - 600 =
			// 3000 s; a negative result is clamped to 0.
			dbInfo.totalTime = endTime-startTime - totalTimeTimerPaused;
			dbInfo.totalTimeTimerPaused = totalTimeTimerPaused;
			if(dbInfo.totalTime < 0.0)
				dbInfo.totalTime = 0.0;
			dbInfo.maxSpeed = maxSpeed/(double) PathAwayDB.iNM_MULFACTOR;
		}//Time is valid
		else
		{
			dbInfo.maxSpeed = 0L;
			dbInfo.totalTime = 0L;
		}
		dbInfo.totalDist = totalDist/(double) PathAwayDB.iNM_MULFACTOR;
		dbInfo.totalDistTimerPaused = totalDistTimerPaused/(double) PathAwayDB.iNM_MULFACTOR;

		/* Totals and records flag */
		if(iPointNumber > 0)
			dbInfo.totalsFlags |= 0xc5;
		dbPointsCursor.close();
		this.closeSQLDatabase();
	   
		return(dbInfo);
	
	}
    /* Marks as deleted the points with name sUID in every route database.
    Returns the number of points marked.
    */
	public int deleteAllRoutePointsByName(Context caContext, String pointName, String sUID, long deleteTimeStamp)
	{
		if(this.getSQLDatabase(caContext)==false)
			return(-1);
		String[] iTypeField = new String[] { "id", "name", "type", "subtype"};

		Cursor dbiCursor = db.query(DATABASES_TABLE, iTypeField, 
				"type=" + PathAwayDB.DBTYPE_LINE + " and subtype=" + 
				PathAwayDB.SUBDBTYPE_ROUTE + " AND (deleted=0)", null, null, null, null);
		if(dbiCursor==null)
		{
			Globals.LogD("PathAway", "getDatabasesDBInfo: NULL Cursor");
			closeSQLDatabase();
			return(-1);
		}
		int iRecords=0;
		
		try
		{
			iRecords = dbiCursor.getCount();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if(iRecords <= 0)
		{
			dbiCursor.close();
			this.closeSQLDatabase();
			return(-1);
		}

		dbiCursor.moveToFirst();
		int dbType = PathAwayDB.DBTYPE_LINE;
		int dbSubType = PathAwayDB.SUBDBTYPE_ROUTE;
		// Columns are located by name here because this query selects only four columns, not the
		// full row.
		int dbTypeFieldID = dbiCursor.getColumnIndex("type");
		int dbSubTypeFieldID = dbiCursor.getColumnIndex("subtype");

		int dbIDRef = dbiCursor.getColumnIndex("id");
		int nameSum = 0;

		int  iDBID;

		for(int index=0; index < iRecords; index ++)
		{
			iDBID =  dbiCursor.getInt(dbIDRef);
			dbType =  dbiCursor.getInt(dbTypeFieldID);
			dbSubType =  dbiCursor.getInt(dbSubTypeFieldID);
			ContentValues values = new ContentValues();
			values.put("deleted",  deleteTimeStamp);
			values.put("modifiedDate",  System.currentTimeMillis()/1000);
			values.put("status", 1);
			int iCount = db.update(POINTS_TABLE, values, "dbID=" + iDBID + " AND name='" + String.valueOf(sUID).replace("'", "''") + "' and (deleted=0)", null);
			if(iCount > 0 )
			{
				nameSum+= iCount;
			}
			dbiCursor.moveToNext();
		}
		dbiCursor.close();
		this.closeSQLDatabase();
		return(nameSum);
	}
	/** Rebuilds the time stamps of the points of the named database.
	 * When rebuild is set and the repair succeeds the database info is reread.
	 * returns 0 on success, -1 on error
	 */
	public int repairDB(Context caContext, String name, boolean rebuild)
	{
		if(this.getSQLDatabase(caContext)==false)
			return(-1);
		String qName = DatabaseUtils.sqlEscapeString(name);
		Cursor dbiCursor = db.query(DATABASES_TABLE, this.getDatabaseFieldList(), 
				"name=" + qName + " AND (deleted=0)", null, null, null, null);
		if(dbiCursor==null)
		{
			closeSQLDatabase();
			return(-1);
		}
		int iRecords=0;
		try
		{
			iRecords = dbiCursor.getCount();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(iRecords <= 0)
		{
			dbiCursor.close();
			this.closeSQLDatabase();
			return(-1);
		}
		
		dbiCursor.moveToFirst();
		DBInfoType dbInfo = parseDBInfoType(dbiCursor);
		String orderBy;
		if(dbInfo.type == UserTrackDBType)
		{
			if(dbInfo.subtype == SUBDBTYPE_ROUTE)
				orderBy = "newtimeStamp ASC";
			else
				orderBy = "creationDate ASC";
		}
		else
			orderBy = "longitude ASC";
		int declineReason = this.repairDBPoints(caContext, dbInfo.type, dbInfo.id, orderBy);
		dbiCursor.close();
		if(declineReason == 0 && rebuild)
		{
			getDBInfo(caContext, name, rebuild);
		}
		this.closeSQLDatabase();
		return (declineReason);
	}//repair database

	/* Renumber the time stamps of each track point in the given order
	   returns 0 on success, -1 on error
	*/
	public int repairDBPoints(Context caContext, int type, long dbID, String orderBy)
	{

		final long increment = 100;
		int iRecords=0;
		Cursor dbPointsCursor;

        
        long newtimeStamp = 10000;

		if(this.getSQLDatabase(caContext)==false)
			return(-1);
		dbPointsCursor = getPointsCursor(caContext, type, 0,
			dbID, orderBy, 0, null, false, 1);
			
		if(dbPointsCursor==null)
		{
			this.closeSQLDatabase();
			return(-1);
		}
		
		try
		{
			iRecords = dbPointsCursor.getCount();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	
		if(iRecords <= 0)
		{
			dbPointsCursor.close();
			this.closeSQLDatabase();
			return(-1);
			}
		if(beginTransaction()==false)
		{
			dbPointsCursor.close();
			this.closeSQLDatabase();
			return(-1);
		}


		dbPointsCursor.moveToFirst();

		for(int index=0; index < iRecords; index ++)
		{
			if(type == UserTrackDBType)
			{
   			    int pointIDRef = dbPointsCursor.getInt(PTINDEX_ID);
                ContentValues newTimeStampValue = new ContentValues();
                newTimeStampValue.put("newtimeStamp", newtimeStamp);
				newTimeStampValue.put("modifiedDate",  System.currentTimeMillis()/1000);
           	    String whereExp = "id=" + pointIDRef;
                // Each update stamps modifiedDate but does not set status, so renumbering alone
                // does not mark points as changed.
                db.update(POINTS_TABLE, newTimeStampValue, whereExp, null);
				newtimeStamp += increment;
			}
			dbPointsCursor.moveToNext();
		}//routpoint loop.
		endTransaction();
		dbPointsCursor.close();
		this.closeSQLDatabase();

		return (0);
	}//repairDatabasePoints
		
	
    /* Calculates distance in NM */
    double CalcCourseDistance(double lat1, double lon1, double lat2, double lon2)
    {
        double dist;
        
        if ((lat1 == lat2) && (lon1 == lon2))
            return 0.0;
        
        double rlat1 = lat1 * Math.PI / 180.0;
        double rlat2 = lat2 * Math.PI / 180.0;

        double dlon = lon1 * Math.PI / 180.0 - lon2 * Math.PI / 180.0;

        double fTemp;
        if (Math.abs(dlon) > Math.PI)
        {
            fTemp = Math.cos(dlon);
            dist = Math.acos(Math.sin (rlat1) * Math.sin (rlat2) + Math.cos (rlat1) *
                        Math.cos (rlat2) * fTemp) * 180.0 * 60.0 / Math.PI;

        }
        else
        {
            fTemp = Math.cos (dlon);
            dist = Math.acos (Math.sin (rlat1) * Math.sin (rlat2) + Math.cos (rlat1) * 
                        Math.cos (rlat2) * fTemp) * 180.0 * 60.0 / Math.PI;
        }
        return dist;
    }// CalcCourseDistance()

	/**
	 * From here to the end of the class, each method returns a fixed value (0, 0L, false or null)
	 * without touching the database or any file, and none of them changes the merge counters.
	 */
	private int archiveTrackRecords(long dbRecID, long type, SQLiteDatabase destMergeDB, SQLiteDatabase srcMergeDB, boolean refreshStats)
	{
		return(0);
	}
	public int addPrevVisitDate(Context caContext, long DBID, long startTime, long endTime, boolean doCommit)
	{
		return(0);
	}
	public int updatePrevVisitDate(Context caContext, long DBID, long startTime, boolean doCommit)
	{
		return(0);
	}
	public int updatePrevVisitDates(Context caContext, long DBID, String visitDatesStr, boolean doCommit)
	{
		return(0);
	}
	public String getPrevVisitDates(Context caContext, long DBID, boolean doCommit)
	{
		return(null);
	}
	public int updatePrevDataHistory(Context caContext, long DBID, String visitDatesStr, boolean doCommit)
	{
		return(0);
	}
	public String getPrevDataHistory(Context caContext, long DBID, boolean doCommit)
	{
		return(null);
	}
	public int updatePrevPointsHistory(Context caContext, long DBID, String visitDatesStr, boolean doCommit)
	{
		return(0);
	}
	public int addPrevDataHistory(Context caContext, long DBID, String visitDatesStr, boolean doCommit)
	{
		return(0);
	}
	public String getPrevPointsHistory(Context caContext, long DBID, boolean doCommit)
	{
		return(null);
	}
	public int addPrevPointsHistory(Context caContext, long DBID, String visitDatesStr, boolean doCommit)
	{
		return(0);
	}
	public int doubleBackupDatabase(String dbDir)
	{
		return(0);
	}
	public long[] updateAllRoutesWithModifiedPoint(Context caContext, String dbPointName, String modifiedDBName)
	{
		return(null);
	}
	public int getMergedCount(Context caContext, long dbRecordID)
	{
		return(0);
	}

	public int archiveTracks(Context caContext, String archName, String folderPath, String sourceDBName, String tmpDBPath, boolean createNewfile, boolean archiveTracks)
	{
		return(0);
	}
	public long getLastMergeDate(Context caContext)
	{
		return(0);
	}
    public long getMergeSession(Context caContext_)
    {
    	return(0);
    }
    public int finishMergeSession(Context caContext)
    {
    	return(0);
    }
    long startMergeSessionDateStamp(Context caContext)
    {
    	return(0);
    }
	public int clearAllRecordUpdateFlags(Context caContext)
	{
		return(0);
	}
    boolean databaseHasChanges(Context caContext)
    {
    	return(false);
    }

	public int mergeDatabase(Context caContext_, final String srcMergeSubPath, final String srcDBName,
							  final String destDBFolder, String destDBName, String newDBNamePrefixParam, long mergeSession, boolean deleteSourceDir)
	{
		return(0);
	}
    public long getDatabaseDateStamp(String dbPath)
	{
		return(0L);
	}
}
