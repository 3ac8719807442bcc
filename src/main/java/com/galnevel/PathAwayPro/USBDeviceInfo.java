/*
 * Holds one USB mass-storage device's identity together with its license, merge and copy state. It
 * is built with a device name and filled in by callers.
 */
package com.galnevel.PathAwayPro;

import com.github.mjdev.libaums.UsbMassStorageDevice;

class USBDeviceInfo {
	UsbMassStorageDevice usbMassStorageDevice;
	String volumeName = null;
	String serialNumber = null;
	String deviceName = null;
	String CFVolumeName = "";
	boolean permitted = false;
	boolean initialized = false;
	boolean isLicenseDevice = false;
	boolean licenseIsMaster = false;
    boolean hasValidLicense = false;
    String companyName = "";
	String companyID = "";
	String licenseExpiryDate = "";
	int licenseCount = 0;
	int randKey = 0;
	int mergeDBState = 0;
	int copyState = 0;
	long dbDateStamp = 0L;
	int usbChunkSize = 1337;
    
	USBDeviceInfo(String name) {
		deviceName = name;
	}
	
	/**
	 * Null arguments leave the current value unchanged, and non-null ones are trimmed. For
	 * example, setDeviceInfo(null, " 123 ", null) changes only serialNumber, setting it to "123".
	 */
	public void setDeviceInfo(String volName, String serNum, String devName) {
		if(volName!=null)
			volumeName = volName.trim();
		if(serNum!=null)
			serialNumber = serNum.trim();
		if(devName!=null)
			deviceName = devName.trim();
	}
}
