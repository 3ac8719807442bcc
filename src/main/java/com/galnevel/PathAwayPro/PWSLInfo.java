package com.galnevel.PathAwayPro;

/**
 * One entry of a native selection list (drawer, menu or toolbar item). Built by native code.
 */
public class PWSLInfo {
	public int commandID;
	public int state;
	public int flags;
	public int stringID;
	public String detailText;
	public int bitmapNormalDirectID;
	public int bitmapNormalID;
	public int toolBarFlags;
}
