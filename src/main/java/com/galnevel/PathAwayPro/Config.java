package com.galnevel.PathAwayPro;

/**
 * Build configuration. The licence values start empty; nothing here makes a licence.
 */
public class Config {
	// Must equal PathAwayDB.encryptVal, which is subtracted again when points are read.
	public static float encryptVal = 3.1415925F;
	public static int iEncryptVal = 0;

	public static String gUSBCFVolumeName = "";
	public static String gUSBVolumeName = "";
	public static String gCompanyName = "";
	public static String gLicenseExpiryDate = "";
}
