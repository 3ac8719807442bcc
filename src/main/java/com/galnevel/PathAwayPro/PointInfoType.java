/*
 * A plain holder of public fields for one point: ids, timestamps, position, elevation, name, icon,
 * description and media strings. It has no behaviour of its own.
 */
package com.galnevel.PathAwayPro;

public class PointInfoType {
	public int version;
	public long id;
	public long dbID;
	public long timeStamp;
    public long modifiedDate;
	public long creationDate;
	public long visitDate;
    /**
     * Latitude and longitude are stored as single-precision floats.
     */
    public float latitude;
	public float longitude;
	public String name;
	public String iconStr;
	public String desc;
	public double precisiontime;
	public int iNMDist;
	public int iCourse;	
	public int iFlags;
	public float elevation;
	public String formattedEleStr;
	public String soundStr;
	public int imageID;
	public String imagesList;
	public String pictStr;
	public String formattedNorthingStr;
	public String formattedEastingStr;
	public String formattedGridStr;
	public int    timeZoneOffset;
	public String execStr;
}
