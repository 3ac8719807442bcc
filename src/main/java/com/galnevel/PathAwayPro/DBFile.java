/*
 * Copies the app's database file to and from backup folders, rotates and prunes old backups, and
 * sets aside damaged copies. Each copy first goes through copyDatabase into a .tmp file and is
 * renamed into place only afterwards, so a failed copy leaves the existing files as they were. The
 * backup and restore entry points that return at once start a new thread, and the real status
 * reaches the single registered PWListener. gDateStampFileName, fileSearchCount and
 * lastErrorMessage are instance fields shared between the caller and those worker threads, so a
 * backup's name depends on the flag value the worker reads.
 */
package com.galnevel.PathAwayPro;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DBFile
{
	/**
	 * backupDatabaseInline reads this flag to insert a .yyyyMMdd stamp before the extension. The
	 * backupDatabase overloads set it, and the restore paths clear it.
	 */
	boolean gDateStampFileName = false;
	/**
	 * Upper bound on matching .bak/.bak1 files in a backup folder. Each backup deletes at most one
	 * oldest file once the count exceeds this bound.
	 */
	int MAX_BACKUPS = 40;
	/**
	 * Only one listener is kept, and addListener replaces it. When it is null, the worker threads
	 * finish without reporting.
	 */
	private PWListener callbackListener = null;
	/**
	 * Set from the exception message of a failed copy or restore step. It is not cleared on
	 * success, so it can still describe an earlier failure.
	 */
	public String lastErrorMessage = "";
	public int lastErrorCode = 0;
	/**
	 * Number of backup files matched by the last getBackup scan, which backupDatabaseInline uses
	 * to decide on pruning.
	 */
	int fileSearchCount = 0;
	
	public void addListener(PWListener l)
	{
		callbackListener = l;
	}

	
    /**
     * Copies fromfileName to toFileName in 32 KiB chunks and reports percent progress through
     * PathAwayApp.setProgress about every 1% of the source length. Returns 0 on success or -1 on
     * IOException, in which case the partial destination is deleted.
     */
    private int copyDatabase(String fromfileName, String toFileName)
    {
		long lengthToCopy, lengthCopied;
		int chunkLength, count, progressInternal;
		int returnStatus = -1;
		FileInputStream fromFile = null;
		FileOutputStream toFile = null;
		
        try
        {
        	chunkLength = 32768;
            byte[] buffer = new byte[chunkLength];
            count = 0;
            progressInternal = 0;
            
            lengthCopied = 0;
            File fileTo = new File(fromfileName);
            // The source length sets the progress step. A 10485760-byte file gives 10485760 / 100
            // = 104857 bytes, so progress is posted after every fourth 32768-byte chunk. Files
            // under 100 bytes give a step of 0 and post after every chunk.
            lengthToCopy = fileTo.length();
            
            fromFile = new FileInputStream(fromfileName);
            BufferedInputStream in = new BufferedInputStream(fromFile);
            
            toFile = new FileOutputStream(toFileName);
            BufferedOutputStream out = new BufferedOutputStream(toFile);
            
            while ((count = in.read(buffer)) > 0) //<-- Make backup copy
            {
            	out.write(buffer, 0, count);
            	lengthCopied += (long)count;
            	progressInternal += count;
            	if(progressInternal >= (int)(lengthToCopy / 100L))
            	{
            		progressInternal = 0;
            		PathAwayApp.setProgress((int)((lengthCopied * 100) / lengthToCopy));
            	}
            }
            // Flushing and closing before status 0 is set means that a failure while writing
            // buffered bytes still yields -1.
            out.flush();
            out.close();
            returnStatus = 0; // all OK
            in.close();
            
        } catch(IOException e) {
        	returnStatus = -1;
        	Globals.LogException("PathAway",
        			"CopyDatabase error: "+toFileName+" ",e);
        	lastErrorMessage = e.getMessage( );
        } finally {
        	// The raw streams are closed here as well so that they are released on the error path
        	// too. Exceptions from these closes are ignored.
        	try { if(fromFile != null) fromFile.close(); } catch(IOException e) {}
        	try { if(toFile != null) toFile.close(); } catch(IOException e) {}
        }
        
        // Deleting the destination after a failure avoids leaving a truncated .tmp or backup file
        // behind, as long as the delete succeeds.
        if(returnStatus != 0)
        {
        	try
        	{
        		File f = new File(toFileName);
        		f.delete();
        	}
        	catch(Exception e){}
        }
        
        return(returnStatus);
    }
    
    /**
     * Backs up the live database into toFolderIn, under its own name plus .bak, on a new thread
     * and returns 0 immediately. The listener gets the status folded to 0 or -1 together with
     * lastErrorMessage. Date stamping follows whatever gDateStampFileName currently holds.
     */
    public int doubleBackupDatabase(final String toFolderIn)
    {
    	new Thread() 
		{
			public void run()
			{
				int retval;
				String databaseName;
				
				databaseName = PathAwayDB.getDatabaseName();
				retval = backupDatabaseInline(PathAwayDB.getDatabaseFullName(), toFolderIn, databaseName, ".bak");
				
				if(callbackListener != null)
				{
					retval = retval < 0 ? -1 : 0;
					callbackListener.databaseDoubleBackupCompleted(retval,lastErrorMessage);
				}
			}
		}.start();
            
        return(0);
    }
    
    /**
     * Starts a background backup of the live database into the mass-storage directory as
     * backupName.bak, or as backupName.yyyyMMdd.bak when datestamp is true. Returns 0 at once, and
     * the outcome arrives through databaseBackupCompleted.
     */
    public int backupDatabase(String backupName, boolean datestamp)
    {
    	String databaseName = "";
    	
		gDateStampFileName = datestamp;
		
		databaseName = Globals.getMassDir();

		return(backupDatabase(PathAwayDB.getDatabaseFullName(),databaseName, backupName,".bak"));
    }
    
    /**
     * Same as the two-argument form, with date stamping turned off.
     */
    public int backupDatabase(String backupName)
    {
    	String databaseName = "";
    	
		gDateStampFileName = false;
		
		databaseName = Globals.getMassDir();
		
		return(backupDatabase(PathAwayDB.getDatabaseFullName(),databaseName,backupName,".bak"));
    }
	
	/**
	 * Leaves gDateStampFileName untouched, so the stamp setting from the last call that set or
	 * cleared it still applies.
	 */
	public int backupDatabase(String toFolderIn, String backupName)
	{
		return(backupDatabase(PathAwayDB.getDatabaseFullName(),toFolderIn,backupName,".bak"));
	}
    
    /**
     * The source is copied to massDir/name.tmp first, so the live database is untouched if the
     * copy fails. Then the live file moves to name.bak and the tmp file takes its place. Returns
     * 0, -1 if the copy fails, or -2 if a rename fails. fromFolderIn must end with a
     * separator because names are joined by concatenation.
     */
    public int restoreDatabaseInline(String fromFolderIn, String fromDatabaseName)
	{
		File fromFile,toFile,backupFile,tmpFile;
		int retStatus = -1;
		String backupName,toFileName,backupFileName,tmpFileName,fromFileName,massDir;

		// Restore never reads this flag. Clearing it means any later backup started through the
		// folder overload runs without a date stamp.
		gDateStampFileName = false;
		
		toFileName = PathAwayDB.getDatabaseFullName();
		
		toFile = new File(toFileName);
		
		massDir = Globals.getMassDir();
		backupName = PathAwayDB.getDatabaseName();
		tmpFileName = massDir+backupName+".tmp";
		tmpFile = new File(tmpFileName);
		fromFileName = fromFolderIn+fromDatabaseName;
		fromFile = new File(fromFileName);

		// A .tmp file left by an earlier run is removed so that the copy starts from an empty
		// file.
		if(tmpFile.exists())
		{
			try
			{
				Globals.LogD("PathAway","RestoreDatabase Deleting: "+tmpFileName);
				tmpFile.delete();
			}
			catch(Exception e)
			{
				Globals.LogException("PathAway","RestoreDatabase Failed to delete "+tmpFileName+": ", e);
				e.printStackTrace();
			}
		}
		
		// Copy fromFileName to the temporary tmpFileName, then rename and delete:
		Globals.Log("PathAway","RestoreDatabase copying "+fromFileName+" to "+tmpFileName);
		retStatus = copyDatabase(fromFileName,tmpFileName);
		
		if(retStatus == 0)
		{
			Globals.Log("PathAway","DBFile RestoreDatabase Finished copying "+fromFileName+" to "+tmpFileName);
			
			// Do renaming and deleting:
			// (1) Rename existing database to database.bak (need to delete existing database.db.bak):
			if(toFile.exists())
			{
				backupFileName = massDir+backupName+".bak";
				backupFile = new File(backupFileName);

				try
				{
					if(backupFile.exists())
					{
						Globals.Log("PathAway","RestoreDatabase deleting old backup "+backupFileName);
						backupFile.delete();
					}
				}
				catch(Exception e)
				{
					Globals.LogException("PathAway","RestoreDatabase Failed to delete "+backupFileName+": ", e);
					lastErrorMessage = e.getMessage( );
				}
				
				Globals.Log("PathAway","RestoreDatabase rename "+toFileName+" to "+backupFileName);
				// If the live file cannot be moved aside, the status becomes -2 and the tmp rename
				// below is skipped, so the restored data stays in the .tmp file.
				if(!toFile.renameTo(backupFile))
					retStatus = -2;
			}

			// (2) rename tmp to database:
			try
			{
				Globals.Log("PathAway","RestoreDatabase rename "+tmpFileName+" to "+toFileName);
				// Checking retStatus first means the live name is replaced only after the old file
				// was moved to .bak, or when no live file existed.
				if(retStatus == 0 && !tmpFile.renameTo(toFile))
					retStatus = -2;
			}
			catch(Exception e)
			{
				retStatus = -2;
				Globals.LogException("PathAway","RestoreDatabase Failed to rename "+tmpFileName+" to "+toFileName+" ", e);
				lastErrorMessage = e.getMessage( );
			}
		}
		else
		{
			Globals.Log("PathAway","RestoreDatabase ERROR copying "+fromFileName+" to "+tmpFileName);
		}
		return(retStatus);
	}
    
	/**
	 * Runs restoreDatabaseInline on a new thread and returns 0 at once. The real status (0, -1 or
	 * -2) goes to databaseRestoreCompleted when a listener is set.
	 */
	public int restoreDatabase(final String fromFolderIn, final String fromDatabaseName)
	{
		gDateStampFileName = false;
		
		new Thread() 
		{
			public void run()
			{
				int retval;
				
				retval = restoreDatabaseInline(fromFolderIn, fromDatabaseName);
				
				if(callbackListener != null)
				{
					callbackListener.databaseRestoreCompleted(retval);
				}
			}
		}.start();
			
		return(0);
	}

	/**
	 * Scans dir for readable non-directory files whose names start with filePrefix and end in .bak
	 * or .bak1, and counts them into fileSearchCount. Returns the one with the latest modification
	 * time, or with returnOldest the earliest one. Returns null if dir cannot be listed or nothing
	 * matches.
	 */
	File getBackup(String dir, String filePrefix, boolean returnOldest)
	{
		File theOne=null;
		File[] fileList;
		boolean newer;
		long lastModifiedDate,latestDate=0;

		fileSearchCount = 0;
		
	    // Iterate over the dir and remember the most recent (or oldest) date:
	    fileList = (new File(dir)).listFiles();
		
		if (fileList == null)
		{
			return(null);
		}

		for (File f : fileList)
		{
			if (f.canRead() && !f.isDirectory())
			{
				String name = f.getName();				
				// Prefix matching also counts dated copies such as name.yyyyMMdd.bak and the
				// name.bak1 rotation file, so pruning covers them as well.
				if(name.startsWith(filePrefix))
				{
					if(name.endsWith(".bak") || name.endsWith(".bak1"))
					{
						fileSearchCount++;
						lastModifiedDate = f.lastModified();
						
						newer = lastModifiedDate > latestDate;
						if(returnOldest)
						{
							// A latestDate of 0 marks that nothing has been chosen yet, so in
							// oldest mode the first match is always taken. Later matches replace
							// it only when strictly older.
							newer = lastModifiedDate < latestDate || latestDate == 0;
						}
						
						if(newer)
						{
							latestDate = lastModifiedDate;
							theOne = f;
						}
					}
				}
			}
		}
	    
	    return(theOne);
	}
	
	/**
	 * Makes one backup of fromFileName in toFolderIn, rotates older copies, then prunes the
	 * folder. Names are joined by plain concatenation, so toFolderIn must end with a separator.
	 * Returns the copy status, 0 or -1, and returns -1 for any exception, such as a backup folder
	 * that cannot be created.
	 */
	@SuppressWarnings("resource")
	public int backupDatabaseInline(String fromFileName, String toFolderIn, String backupName, String extension)
	{
		int retStatus = -1;
		long now;
		String backupFileName,tmpFileName;
		File toFile,backupFile,tmpFile;

        SimpleDateFormat sdf;
        Date date;
        
		if(extension == null)
			extension = "";
		
		try
		{
			// With stamping on, name plus .bak becomes name.yyyyMMdd.bak, so there is one stamped
			// file per day, and a second backup on the same day rotates it.
			if(gDateStampFileName)
			{
				now = Globals.getCurrentTimeSeconds();
		        date = new Date(now*1000L);
				sdf = new SimpleDateFormat("yyyyMMdd");
				backupFileName = toFolderIn+backupName+"."+sdf.format(date)+extension;
			}
			else
			{
				backupFileName = toFolderIn+backupName+extension;
			}
			
			backupFile = new File(backupFileName);

			tmpFileName = toFolderIn+backupName+".tmp";
			tmpFile = new File(tmpFileName);
			
			toFile = new File(backupFileName);

			// Force creation of the parent so renameTo (below) will
			// succeed.
			File parentDir = toFile.getParentFile();
			// Creating the folder first lets the copy and renames below write into a folder that
			// did not exist yet. If creation fails, the exception goes to the outer catch and the
			// method returns -1.
			if (!parentDir.exists())
			{
				if (!parentDir.mkdirs())
				{
					throw new java.lang.IllegalStateException("Couldn't create backup folder: " + parentDir);
				}
			}

			if(tmpFile.exists())
			{
				try
				{
					Globals.Log("PathAway","BackupDatabase Deleting: "+tmpFileName);
					tmpFile.delete();
				}
				catch(Exception e)
				{
					Globals.LogException("PathAway","BackupDatabase Failed to delete "+tmpFileName+": ", e);
				}
			}
			
			// Copy fromFileName to the temporary tmpFileName, then rename and delete:
			Globals.Log("PathAway","BackupDatabase copying "+fromFileName+" to "+tmpFileName);
			// The copy goes to name.tmp first, so an existing backup stays intact if the copy
			// fails.
			retStatus = copyDatabase(fromFileName,tmpFileName);
			
			if(retStatus == 0)
			{
				Globals.Log("PathAway","DBFile BackupDatabase Finished copying "+fromFileName+" to "+tmpFileName);
				
				// Do renaming and deleting:
				// (1) Rename "old" backup file to backup.bak1 (the previous backup.bak1 becomes a dated backup):
				if(backupFile.exists())
				{
					// Rotation shifts each generation down one step. The old .bak1 is renamed to
					// name.yyyyMMdd.bak using its own modification date, replacing any file with
					// that name. Then the current backup becomes .bak1, and the tmp file becomes
					// the new backup.
					String oldBackup = toFolderIn+backupName+".bak1";
					File oldBackupFile = new File(oldBackup);

					try
					{
						if(oldBackupFile.exists())
						{
							Globals.Log("PathAway","BackupDatabase renaming old backup "+oldBackup);
					        Date d = new Date(oldBackupFile.lastModified());
							sdf = new SimpleDateFormat("yyyyMMdd");
							String datedBackup = toFolderIn+backupName+"."+sdf.format(d)+".bak";
							File datedBackupFile = new File(datedBackup);
							
							if(datedBackupFile.exists())
							{
								Globals.Log("PathAway","BackupDatabase renaming dated backup "+oldBackup);
								datedBackupFile.delete();
							}
							
							oldBackupFile.renameTo(datedBackupFile);
						}
					}
					catch(Exception e)
					{
						Globals.LogException("PathAway","BackupDatabase Failed to delete "+oldBackup+": ", e);
					}
					
					Globals.Log("PathAway","BackupDatabase rename "+backupFileName+" to "+oldBackup);
					backupFile.renameTo(oldBackupFile);
				}
				
				// (2) rename tmp to backup:
				try
				{
					Globals.Log("PathAway","BackupDatabase rename "+tmpFileName+" to "+backupFileName);
					tmpFile.renameTo(backupFile);
				}
				catch(Exception e)
				{
					retStatus = -1;
					Globals.LogException("PathAway","BackupDatabase Failed to rename "+tmpFileName+" to "+backupFileName+" ", e);
				}
			}
			
			// Pruning runs even when the copy failed. It removes only the single oldest match, and
			// only when more than MAX_BACKUPS match, so 41 matches leave 40.
			File f = getBackup(toFolderIn,backupName,true);
			if(f != null)
			{
				if(fileSearchCount > MAX_BACKUPS)
				{
					// Delete oldest backup:
					try
					{
						f.delete();
					}
					catch (Exception e)
					{
						Globals.LogException("PathAway","BackupDatabase Failed to delete Old Backup in "+toFolderIn,e);
					}
				}
			}
		}
		catch(Exception e)
		{
			Globals.LogException("PathAway","BackupDatabase Failed: ", e);
			return(-1);
		}
		
		return(retStatus);
	}
	
    /**
     * Background wrapper around backupDatabaseInline. It returns 0 at once and passes the status
     * unchanged to databaseBackupCompleted when a listener is set.
     */
    int backupDatabase(final String fromFileName, final String toFolderIn, final String backupName,final String extension)
	{
		new Thread() 
		{
			public void run() 
			{
				int retval;
				retval = backupDatabaseInline(fromFileName,toFolderIn, backupName, extension);
				
				if(callbackListener != null)
				{
					callbackListener.databaseBackupCompleted(retval);
				}
			}
		}.start();
			
		return(0);
	}


	/**
	 * Sets a damaged database aside by copying it to the first free name from
	 * theDBFullName.BAD1.db to .BAD99.db; for example, .BAD3.db is used when BAD1 and BAD2 exist.
	 * If the copy succeeds, the original is renamed to that same name, which moves it off the live
	 * path when the rename succeeds.
	 */
	public void saveCorruptedDB(String theDBFullName)
	{
		int retval;
		String baseName = null,s;
		File theCorruptFile = null;
		
		for(retval=0;retval<99;retval++)
		{
			s = theDBFullName+".BAD"+Integer.toString(retval+1)+".db";
			theCorruptFile = new File(s);
			if(!theCorruptFile.exists())
			{
				baseName = s;
				break;
			}
		}
		// When all 99 names are taken, the fixed .BAD.db name is used instead, and the copy
		// overwrites it.
		if(retval >= 99)
		{
			baseName = theDBFullName+".BAD.db";
			theCorruptFile = new File(baseName);
		}

		retval = copyDatabase(theDBFullName,baseName);
		if(retval == 0)
		{
			File f = new File(theDBFullName);
			f.renameTo(theCorruptFile);
		}
	}
}
