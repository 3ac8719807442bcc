package com.galnevel.PathAwayPro;

/**
 * Database backup and restore callbacks from DBFile and PathAwayDB. Called on worker threads.
 */
public interface PWListener {
	void databaseBackupCompleted(int result);
	void databaseDoubleBackupCompleted(int result, String errorMessage);
	void databaseRestoreCompleted(int result);
}
