package com.galnevel.PathAwayPro;

/**
 * One downloadable map of the XTraverse map catalog. Built by native code; downloadState is set
 * by DownloadMapsDialog (non-zero when the file is already there).
 */
public class MapInfoType {
	public String name;
	public String fileName;
	public String outFileName;
	public String outPath;
	public String baseUrl;
	public String activity;
	public double scale;
	public int downloadState;
}
