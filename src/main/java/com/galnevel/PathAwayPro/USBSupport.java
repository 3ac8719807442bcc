/*
 * Declares USB drive licensing and copy/merge operations, and every method here returns a fixed
 * value without touching any device. The constructor and destroy do nothing, drive counts and
 * copy/merge results are 0, drive lookups and copyFromUSBFile return -1, and
 * getLicenseGrantedState returns 1.
 */
package com.galnevel.PathAwayPro;

import android.content.Context;

import java.util.List;

public class USBSupport {

    /**
     * Never assigned in this class, so the list stays null.
     */
    List<USBDeviceInfo> gUSBDeviceList = null;
	String lastErrorMessage = "";

	public int totalDrives = 0;
	public int drivesCopied = 0;

	public USBSupport(Context appCont, String appName, String appVers) {
	}

	public void destroy() {
	}

	public int getValidDrivesCount(Context appCont) {
		return 0;
	}


	public int renameUsbVolumeLabel(String newName) {
		int ret = 0;
		return ret;
	}


	boolean assignMasterAsLicenseUSBDrive() {
		return false;
	}

	int findMasterLicenseUSBDrive() {
		return -1;
	}


	/**
	 * Always returns 1, whatever drives are attached.
	 */
	public int getLicenseGrantedState() {
		return 1;
	}



	int findUSBWithLicense() {
		return -1;
	}


	public long getDatabaseDateStamp(String dbPathname) {
		return 0;
	}


	/**
	 * Returns -1, unlike copyToUSBFile, which returns 0 in the other direction.
	 */
	public int copyFromUSBFile(String fromPathnameOnUSB, String toPathnameOnExternal) {
		return -1;
	}


	public int copyToUSBFile(String pathnameOnExternal, String fromPathnameOnUSB, boolean displayWarning) {
		return 0;
	}


	public int copyToAllUSBDrives(
			Context appCont,
			String dirPathnameOnExternal,
			String fileNameOnUSB,
			String CFVolName) {
		return 0;
	}

	public int mergeActiveUSBDrive(Context appCont, String pathnameOnUSB, String pathnameOnExternal, long curUSBDbDateStamp) {
		int err = 0;
		return err;
	}

	public int mergeAllUSBDrives(Context appCont, String fileNameOnUSB, String toPathnameOnExternal, long curUSBDbDateStamp) {
		int err = 0;
		return err;
	}

	void setAsMasterLicenseDrive() {
	}
	
}
