package com.galnevel.PathAwayPro;

import android.database.Cursor;

/**
 * One row of PathAwayDB's databases table (a track, route or point database), plus the state of
 * the point cursor opened on it by openSortedByName and the seekPoint methods.
 */
public class DBInfoType {
	public long id;
	public String name;
	public String desc;
	public String activity;
	public int version;
	public String creationDate;
	public String modifiedDate;
	public double latitudeTL;
	public double longitudeTL;
	public double latitudeBR;
	public double longitudeBR;
	public double timeZoneOffset;
	public double modTimeZoneOffset;
	public int type;
	public int subtype;
	public int DBattributes;
	public long pointListID;
	public double totalDist;
	public double totalTime;
	public double eleMin;
	public double eleMax;
	public double eleGain;
	public double eleLoss;
	public double eleMaxGain;
	public double eleMaxLoss;
	public double maxSpeed;
	public double area;
	public double totalMovingTime;
	public int numRecords;
	public int totalsFlags;
	public double totalDistTimerPaused;
	public double totalTimeTimerPaused;
	public String targetPointName;
	public double minEle;
	public double maxEle;

	// open point cursor
	public Cursor ptCursor;
	public int onRecordNumber;
	public long onRecordID;
	public String orderBy;
	public boolean inTransaction;
}
