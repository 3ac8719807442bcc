package com.galnevel.PathAwayPro;

/**
 * A coordinate formatted in the user's coordinate format. Built by native code; gridStr is null
 * or unused when hasGrid is 0.
 */
public class FormattedLocCoord {
	public String gridStr;
	public String latStr;
	public String longStr;
	public int hasGrid;
}
