package com.galnevel.PathAwayPro;

/**
 * Distance between two locations, as the native calcDist* methods return it.
 */
public class LocationCompareInfo {
	public double distToNM;
	public String distToStr;
	public String distToUnits;
}
