package com.galnevel.PathAwayPro;

/**
 * One row of RemoteDB's remotes table: a contact or device shared with or received from, with its
 * last location. Native code reads it by field name, so the names must stay.
 */
public class RemoteDBInfoType {
	public int id;
	public int dbID;
	public int type;
	public String name;
	public String desc;
	public String iconstr;
	public int version;
	public double creationDate;
	public double latitude;
	public double longitude;
	public double elevation;
	public double speed;
	public int iFlags;
	public int state;
	public int iCourse;
	public double locationTime;
	public String service;
	public String address;
	public String remoteIDType;
	public String accountName;
	public String accountPassword;
	public int color;
	public int trackInfoFlags;
	public String comment;
	public double timeStamp;
	public double timeZoneOffset;
	public int iTextColor;
	public int locFormat;
	public int locTrackType;
	public double locTotalTime;
	public double locTotalDistNM;
	public double locRoutePositionNM;
	public int iHDOP;
	public int iPDOP;
	public int iVDOP;
	public int inviteState;
	public int numRecords;
	public int onRecordNumber;
}
