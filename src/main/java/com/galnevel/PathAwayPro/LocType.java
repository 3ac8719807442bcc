/*
 * Holds a plain latitude, longitude and elevation as floats.
 */
package com.galnevel.PathAwayPro;

public class LocType {
    public float latitude;
    public float longitude;
    public float elevation;
}
