package com.galnevel.PathAwayPro;

/**
 * Removable storage volumes (Globals.gRemovableStorageList).
 */
public class StorageUtils {
	public static class StorageInfo {
	}
}
