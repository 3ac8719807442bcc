/*
 * Connects Java code to a native library. A static initializer loads the library once, when the
 * class is initialized. Apart from an Activity field with its setter and getter and a private
 * callback, every method is declared native and has its body in that library. Callers use a
 * NativeLib instance to pass in GPS fixes, touch coordinates, Canvas and Rect objects and HTTP
 * results. They read back numbers, strings, arrays and result objects of same-package classes.
 * Because loading happens during class initialization, it always finishes before the first native
 * call can run.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

// Wrapper for native library
public class NativeLib {
	
	 /** Reference to the currently active activity */
	 Activity activeActivity = null;

    static {
        // On Android the name resolves to the file lib<name>.so in the app's native library
        // directory. The static block runs only once per class loader, however many NativeLib
        // objects are created. If the file cannot be found or loaded, UnsatisfiedLinkError escapes
        // from the first use of the class. The class is then marked as failed, every later use
        // throws NoClassDefFoundError, and no native method here can be reached.
        System.loadLibrary("PathAwayLib");
    }
	 
	 /**
	  * Stores the reference as given, with no null check, so passing null clears it. The field
	  * holds a strong reference, which keeps the Activity reachable for as long as this NativeLib
	  * is, until it is replaced. Storing it here does not hand it to native code. Methods such as
	  * startApplication, initJNIDBMethods and initJNIMethods take their Activity as an explicit
	  * argument instead.
	  */
	 public void setActiveActivity(Activity a){
		 activeActivity = a;
	 }
	 
	 /**
	  * Returns the last value passed to setActiveActivity. It returns null if setActiveActivity
	  * was never called or was last called with null, since nothing else in this class writes the
	  * field.
	  */
	 public Activity getActiveActivity(){
		 return activeActivity;
	 }

    /**
     * Called from the native C code
     */
    private void callback(int depth) {
        // Native code can reach this private method only by looking it up by name and the JNI
        // descriptor (I)V. JNI ignores Java access, so private does not block the call, but
        // renaming the method or changing its parameter type makes that lookup fail at run time.
        // Any depth below 5, negatives included, takes this branch. With depth 3 it prints "In
        // Java, depth = 3, about to enter C" and then "In Java, depth = 3, back from C" back to
        // back. On Android, System.out output goes to logcat.
        if(depth < 5) {
            System.out.println("In Java, depth = " + depth + ", about to enter C");
            System.out.println("In Java, depth = " + depth + ", back from C");
        }
        else {
            // Reached for 5 and above; it prints a single line and returns, so depth 5 prints "In
            // Java, depth = 5, limit exceeded".
            System.out.println("In Java, depth = " + depth + ", limit exceeded");
        }
    }

    /**
     * Native methods implemented by the 'PathAwayLib' native library,
     * which is packaged with this application.
     */
    
    public native int 	startApplication(Activity inActivity, int inStartupOptions, int inOSVersion);
    /**
     * Each native method in this class is an instance method, so the native side also receives
     * this NativeLib object as its jobject argument. Unless the library binds it with
     * RegisterNatives, each method links to an exported symbol named
     * Java_com_galnevel_PathAwayPro_NativeLib_<method>, for example
     * Java_com_galnevel_PathAwayPro_NativeLib_startApplication2. Moving this class to another
     * package, or renaming any native method, compiles cleanly but throws UnsatisfiedLinkError at
     * the first call.
     */
    public native int 	startApplication2();
    /**
     * Takes no arguments, so its native function receives only the JNIEnv pointer and this object,
     * and its JNI descriptor is ()I, the same as startApplication2 and startApplication4.
     */
    public native int 	startApplication3();
    public native int 	startApplication4();
    /**
     * Java offers no call to unload a library. After this returns, the library and whatever native
     * state it keeps stay loaded for as long as the class loader lives, and any later native call
     * here runs against that same loaded copy.
     */
    public native void 	stopApplication();
    /**
     * The descriptor is (III)Landroid/graphics/Bitmap;. Native code can only hand back a Bitmap
     * reference it obtained through JNI, or null. Whatever the caller receives is therefore either
     * null or an android.graphics.Bitmap managed by the Java heap like any other object.
     */
    public native Bitmap getBitmapSection(int bitmapID, int iconFlags, int toolBarFlags);
    
    public native boolean	onHomeButton();
    public native void  handleGPSCompassHeading(double compassDirection);
    public native void 	handleGPSLocationTimer(double gpsLocationTimerValue);
    public native void 	enterForegroundMode();
    public native void 	enterBackgroundMode();
    /**
     * Each boolean arrives in native code as a jboolean, an unsigned 8-bit value that is 1 for
     * true and 0 for false. The descriptor is (ZZZ)V, so the three flags are read by position in
     * the order declared here.
     */
    public native void 	saveRouteDesigner(boolean routeDesignerIsActive, boolean saveChangesFlag, boolean forceMapDirtyFlag);
    public native void 	setPrefsWindSpeedUnits(int windSpeedUnits);
    public native int 	getPrefsWindSpeedUnits();
    public native void 	startNewTrip(int tripType, int followRoute, int recordTrack, int resetTrip);
    /**
     * The Canvas arrives as a reference to the caller's own object, not a copy. The four bounds
     * are edges given as left, top, right and bottom, so a 100-by-40 box at the origin is passed
     * as 0, 0, 100, 40.
     */
    public native void 	drawForeAndFillStyle(Canvas canvas, int left, int top, int right, int bottom, int style, int size, int color, int fillColor);
    public native void 	drawTrackLineStyle(Canvas canvas, int left, int top, int right, int bottom, int style, int size, int color);
    public native void 	drawLineStyle(Canvas canvas, int left, int top, int right, int bottom, int style, int size, int color);
    public native void 	initStartupGlobals();
	/**
	 * A Java null String arrives as a null jstring, not as an empty string. Each of these three
	 * strings can therefore be null on the native side whenever a caller passes null.
	 */
	public native void	startDivertRoute(String fromDB, String fromPoint, String foundDB, int foundTargetIndex);
	public native void  setSearchState(int searchState);
	public native boolean doCalKnownPointsCommand(int command);
	public native void  setCalKnownPointsMode(boolean inMode);
	
    public native int 	startGetSharingUsers(String fileName);	
	/**
	 * The array reaches native code as a jobjectArray. The long callbackPtr is a 64-bit jlong, so
	 * the native parameter must be 64 bits wide as well.
	 */
	public native void 	remoteReceivedSharingUsers(RemoteDBInfoType[] infoRec, long callbackPtr);
	
	public native void  setEdition(int edition, boolean editionActivated, boolean demoMode);
    
    /**
     * The message arrives as a jstring. If native code reads it with GetStringUTFChars, it gets
     * modified UTF-8. In that encoding a character outside the Basic Multilingual Plane, such as
     * U+1F600, becomes two three-byte surrogate encodings, 6 bytes instead of the 4 of standard
     * UTF-8, and U+0000 becomes the two bytes C0 80.
     */
    public native void 	log(String logMessage);

    public native int 	initPrefsMapDisplay();
	public native int 	getPrefsMapDisplayState(int index);
	public native void 	setPrefsMapDisplayFlag(int index, int flags);
	public native void 	setPrefsMapDisplayState(int index, int newState);
	public native int 	getPrefsMapDisplayStringID(int index);
	public native void 	setPrefsMapDisplay();
	public native int 	getPrefsMapDisplayFlags(int index);
	public native int 	getPrefsCoordsDatumIndexForFormat(int format);
	public native int 	getPrefsCoordsDefaultDatumIndex(int coordIndex);
	public native int 	getPrefsCoordsUseMapDatum(int coordIndex);
	public native void 	setRemoteTrackingOptions(int options);
	public native void 	setRemoteAutoCenterInterval(int interval);
	public native int 	initRemoteMapDisplay();
	public native void 	setRemoteMapDisplay();
	public native int 	getRemoteMapDisplayFlags(int index);
	public native int 	getRemoteMapDisplayState(int index);
	public native void 	setRemoteMapDisplayFlag(int index, int flags);
	public native void 	setRemoteMapDisplayState(int index, int newState);
	public native int 	getRemoteMapDisplayStringID(int index);
	public native int 	getPrefsIsTracking();
	public native int 	getReceiveTrackingUserOptions();
	public native int 	getRemoteTrackingOptions();
	public native int 	getRemoteTrackingAutoCenterTimeInterval();
	public native double getReceivePollingInterval();
	public native void 	showRemoteLocations(int state);
	public native void 	setLockDashboardSetting(int setting);
	public native int 	getLockDashboardSetting();

    public native void  setRemoteSendFrequency(int frequencyType, double distInterval, double timeInterval, double retryInterval);
	public native int 	setReceiveTrackingUserOptions(int options, double pollingInterval);
    public native int 	getRemoteSendFrequencyType();
	public native double getRemoteSendFrequencyTimeInterval();
	public native double getRemoteSendFrequencyTimeIntervalMinimum();
    public native double getRemoteSendFrequencyDistInterval();
	public native double getRemoteSendFrequencyDistIntervalMinimum();
	public native double getRemoteSendFrequencyRetryInterval();
    public native int  getAutoPromptPointDataSetting();
	
	public native int	getAutoPtNamingFormat();
	
	public native void  reportExpressOrHigher();
	public native void  reportProEdition();
	
    public native void 	setDashboardOptions(int portraitOpt, int landscapeOpt);
    public native int 	getDashDetailOptions();
    public native int   getDashSpecialOptions();
    public native void  drawPositionMarker(Canvas canvas, int left, int top, int right, int bottom, int style, int size, int color);
    public native void  drawNorthArrow(Canvas canvas, int left, int top, int right, int bottom, int style, int size, int color);
    public native void  setPositionMarker(int type, int size, int color);
    /**
     * Unlike the drawing calls, which take four edges, this takes a left and top corner plus a
     * width and no height. setScreenCoords has the same three-int shape, with descriptor (III)I.
     */
    public native int   setWindowCoords(int left, int top, int width);
    /**
     * The timeStamp is a 64-bit jlong, so the native parameter must be 64 bits wide too. A 32-bit
     * jint tops out at 2,147,483,647, so a value such as 3,000,000,000 would not fit in one.
     */
    public native int  reportNMEA(long timeStamp, String nmeaSentence);
    
	/**
	 * LocationCompareInfo is used here without an import, so it belongs to this same package. The
	 * same holds for PointInfoType, PWSLInfo, FormattedLocCoord, MapInfoType and RemoteDBInfoType.
	 * Native code that finds one of these classes by name must use its JNI path in this package,
	 * so moving or renaming such a class has to be matched on the native side.
	 */
	public native LocationCompareInfo calcDistBetweenFormattedPoints(String grid, String northing, String easting, String oldGrid, String oldNorthing, String oldEasting, int flags);
	public native LocationCompareInfo calcDistFromCurrentFormattedLocation(String dbName, String pointName, String gridStr, int calcResultOptionsIn);
	/**
	 * Latitude, longitude and elevation travel as 32-bit floats with a 24-bit significand. For a
	 * longitude between 64 and 128 degrees, the gap between neighbouring floats is 2^-17, about
	 * 0.0000076 degrees, roughly 0.85 m at the equator. createPointInfoTypeFromCoords and
	 * setGPSLocation take doubles instead.
	 */
	public native LocationCompareInfo calcDistFromCurrentLocation(float lat, float lon, float elv);
	public native String 			  getFormattedDistStr(double distance);
	public native double 			  getDateFromNumDays(double days, int gmtMode);
	public native float 			  convertMagneticToTrueCourse(float magneticCourse);
	/** Take a latitude and longitude and return a PointInfoType object for the point distanceStr away along headingStr */
	public native PointInfoType 	  calcLocation(float latitude, float longitude, String distanceStr, String headingStr);
	public native boolean 			  isGridFormat(int coordIndex);
	
	/**
	 * Unlike calcDistFromCurrentLocation, the coordinates here are 64-bit doubles. useMapDatum is
	 * an int, not a boolean, so the argument part of the descriptor is (DDDI).
	 */
	public native PointInfoType       createPointInfoTypeFromCoords(double latitude, double longitude, double elevation, int useMapDatum);
	
	public native int 	moveTargetToActiveRoute(long databaseDate, long pointDate, String databaseName, int dest, int pointIndex);
	public native String getFollowRouteName();
	public native String getFollowPointName();
	public native int 	setSelectedPoint(String dbType, String dbName, int recordID, boolean resetSearch, boolean restrictDisabledGeofences);
	
	public native PointInfoType       getCurrentGPSLocation();
	
	public native String  getHelpTagName(int index);
	public native float   getRoutePtProximityRadius();
	public native int     getRoutePtProximityState();
	public native double  getCalNudgeFactor();
	public native boolean isInCalNudgeMode();
	public native String  getWebMapMapName();
	public native boolean isInCalKnownPointMode();
	public native void    calKnownSetShowPointState(boolean inState);
	
	public native String 	getPointInfoData(String dbType, String dbName, int recordID, int dataType, String field);
	public native int 		getDataInfoCount(String dbType);
	public native String 	getDataInfoString(String dbType, String dbName, int index, int dataType, String field);
	
    /**
     * The Activity reaches native code as a local reference, valid only until this call returns.
     * Keeping it for later calls requires the native side to create a global reference with
     * NewGlobalRef. The same JNI rule applies to every Activity, Canvas, Rect and String argument
     * in this class.
     */
    public native void 	nativeMethod(Activity inActivity, int styleIn);
    
    public native int 		startDownloadOfflineMaps(int areaType, int endZoom);
    public native int 		calcSpaceRequiredForOfflineMaps(int startZoom, int endZoom);
    public native int 	getToolbarOptions();
    public native void 	setToolbarOptions(int optionIndex, boolean showToolbar);
    /**
     * The Activity comes from this argument, not from activeActivity, so calling setActiveActivity
     * has no effect on what this call or initJNIMethods receives.
     */
    public native void  initJNIDBMethods(Activity inActivity);
    /**
     * A JNIEnv pointer is valid only on the thread that received it. A thread started on the
     * native side must be attached to the VM with AttachCurrentThread before it calls into Java,
     * callback included. On Android it must also be detached before it exits.
     */
    public native int   	startJNIBackgroundThread();
    public native int   	stopJNIBackgroundThread();
    public native void  	createEditionKey(int editionID);
    public native int   	setRemoteStateByIndex(int index, int newState);
    public native int  	setTiledDashHeight(int height);
    public native int  	setTiledDashWidth(int width);
    public native int  	resizeTiledDashWidth(int x);
    public native int  	resizeTiledDashHeight(int dy);
    public native int  	finishResizeTiledDashWidth(int x);
    public native int  	finishResizeTiledDashHeight(int dy);
    public native int  	getTopBarHeight();
    public native int  	setScreenCoords(int left, int top, int width);
    public native int  	getToolbarSize();
    public native int  	getTiledDashWidth();
    public native int  	getTiledDashHeight();
    public native double 	getDistUnitsMultiplyer();
    public native String 	getDistUnitsLabel();
    public native String 	getElevationUnitsFullStr();
    public native String 	getSpeedUnitsLabel();
    /**
     * The Canvas is the caller's own object passed by reference, so anything native code does with
     * it acts on that same Canvas. The start point and dashItem are plain 32-bit ints.
     */
    public native void  	renderDraggingDashItem(Canvas canvas,  int startX, int startY, int dashItem);
    public native void 	  finishWeatherMode(int arg0);
    public native void 	  setWeatherMode(int mode);
    public native void 	  setWeatherForecastIncrement(int increment);
    public native void 	  setWeatherForecastNumHrs(int numHrs);
    public native void 	  setWeatherTransparency(int transparency);
    public native void 	  setWeatherType(int weatherType);
    public native int 	  setWeatherTime(int time);
    public native int  	getWeatherType();
    public native int  	getWeatherTransparency();
    public native int	    getWeatherTime();
    public native int  	getWeatherForecastIncrement();
    public native int  	getWeatherForecastNumHrs();
    public native boolean isInWeatherMode();
    public native String  getCurrentActivityState();
    public native int  	getLibMapSource();
    public native void    flashBatteryTimerState();
    /**
     * Two longs follow the String and the boolean, giving the descriptor (Ljava/lang/String;ZJJ)V.
     * Each long must be received as a 64-bit jlong in that position.
     */
    public native void    notifyActivityStateChange(String activityState, boolean isAutomatic, long timeStamp, long elapsedTime);
    public native void    invalidateXTraverseAccount();
    /**
     * The exported symbol keeps the exact case of the method name, as in
     * Java_com_galnevel_PathAwayPro_NativeLib_GPSUseNMEA. The same applies to
     * GetCustomMapDisplayName and to the methods starting with XTraverse.
     */
    public native int GPSUseNMEA();
    public native int GPSSetUseNMEA(int useNMEA);
    public native int processWeatherAnimationTimer();
    public native void setGPSStatusChange(int inGPSStatus);
    public native void setGPSSatelliteInfo(int inTotalCount, int inUsingCount);
	/**
	 * The descriptor is (FDDDDFFZ)V: one float, four doubles, two floats and a boolean. Native
	 * parameters are matched by position and width. Declaring a double where a float stands, or
	 * dropping one of the four doubles, misreads every argument after it.
	 */
	public native void setGPSLocation(float speedAccuracy,  double latitude, double longitude, double elevation, double speedKnotsTrue, float course,  float speedMPS, boolean elevationNear);
	/**
	 * Uses the same mixed layout in short form: the descriptor is (FDD)V, with the accuracy float
	 * first and then two doubles.
	 */
	public native void setRoughGPSLocation(float horizontalAccuracy, double latitude, double longitude);
    public native void 	autoStartGPS();
    public native void 	turnOffGPS();
    public native void    cancelCalibrationMode();
    public native PointInfoType getDBPointInfo(String dbName, String pointTag, int dataFlags, int location);
    
    public native int recalcDBHeader(String dbName, int fileLocation);
	public native int activateTrackLog(String dbType, int index);
    public native int getSelectedMapIndex();
    public native String getSelectedMapName();
    public native String getActiveTrackName();
    public native String getCurrentCompanyID();
    public native String getCurrentRegKey();
    public native String getRegistrationType();
    /**
     * The encrypted flag is an int rather than a boolean, so it arrives as a 32-bit jint, and the
     * descriptor is (Ljava/lang/String;I)V.
     */
    public native void setRegistrationType(String registrationType, int encrypted);
    public native void setLicenseInfo(String regName, String regCompanyID, int regBuildDate, String regNbr, int regEdition);
    public native boolean isExpired();
    public native boolean isRegistered();
    public native int  getDaysUsed();
    public native int  getTotalTrialDays();
    public native int  getTempRegkey();
    public native int  register(String regKey);
    public native void setUnRegistered();
    
	public native void notifyFileChange(String sBuffer, String dbName1, String dbName2);
    
    /**
     * The descriptor is (IDDFJ)V. The heading is a 32-bit float sitting between two 64-bit doubles
     * and the 64-bit timestamp, and the native side must keep that exact order of widths.
     */
    public native void setSearchParkedCarUpdate(int requestID, double lat, double lon, float hdg, long timestamp);
    public native int  getSearchState();
    
    public native int  	  editPointInfo(String dbType, String dbName, int recordID);
    public native void    editDBInfo(String dbName, String pointTag);
    public native void    editPointSetName(String fieldText);
    public native void    editPointSetDesc(String fieldText);
    public native void    editPointSetEastingStr(String fieldText);
    public native void    editPointSetNorthingStr(String fieldText);
    public native void    editPointSetGridStr(String fieldText);
    public native void    editPointSetIconStr(String fieldText);
    public native void    editPointSaveCatchCount(int catchCount, int catchType);
    public native void    editPointSaveNumberOfTraps(int numberOfTraps);
    public native void    editPointSaveTrapCondition(String trapCondition);
    public native void 	  editPointSetFormattedLocation(int formatIndex);
    public native void    editPointSetElevationStr(String fieldText);
    public native void    editPointSetStorageLocation(int newStorageLocation);
    public native void 	  editPointSetImagesListStr(String fieldText);
    public native void    editPointStartMovePointMode();
    
	public native boolean isDBInBounds(String dbType, String dbName, double latitude, String distUnits);
    
    public native int 	  addNewPoint(String arg0, String arg1);
    public native String  getActivityIconImage();
    public native String  getActivityIconName();
    public native String  getBuildMode();
    public native String  getRoleName();					

    public native void calKnownSetMarkPointModeState(boolean inMarkPointModeState);
    public native boolean calKnownGetShowPointState();
    public native boolean calKnownGetMarkPointModeState();
    public native boolean calKnownSetCurrentPointIndex(int pointIndex);
    public native int calKnownSetNewCoords(int pointIndex, double latitude, double longitude);
    public native int getEdition();
    public native void  newRouteFromCurrentToSelectedPoint();
    public native void  setShowPointLabelsSetting(int state);
    public native void  setShowRoutesLinesSetting(int state);
    public native void  setNavigateToSelectedPoint();
    /**
     * getToolBarSLInfoFromIndex and getToolBarSLInfo share the same int-to-PWSLInfo shape, but
     * each binds to its own exported symbol. Only the name decides which native function runs.
     */
    public native PWSLInfo getToolBarSLInfoFromIndex(int index);
    public native PWSLInfo getToolBarSLInfo(int index);
    public native int calRecenterMap();
    public native void initJNIMethods(Activity inActivity);
    public native int reloadDBHeader(String dbType, int index);
    public native void setNudgeMode(boolean inMode);
    public native boolean doNudgeCommand(int command, double value);
    public native int setPrefsAlarmSound(int index, String soundID, String fileName);
    public native int getPrefsAlarmsDisplayState(int index);
    public native String getPrefsAlarmFileName(int index);
    public native int getPrefsAlarmID(int index);
    public native void setPrefsAlarmsDisplayState(int index, int newState);
    public native int importDataFile(String type, String filePath);
    public native int setWebMapsFolder(String folder);
    public native int getWebMapShowCachedMapsState();
    public native int getWebMapDownloadState();
    public native int addPointFromDatabase(String toDBName, String toDBType, String fromDBName, String fromDBType, long recordID, int action);
    public native int setFolderStateByIndex(int index, int state);
    public native int addFolder(String folderPath);
    public native String getFolderInfoString(int index, String field);
    public native int initPrefsAlarmsDisplay();
    public native String getWebMapsDefaultFolder();
    public native int getManualBackupsOnlySetting();
    public native void setManualBackupsOnlySetting(int setting);
    public native String genHtmlHeader(int arg0);
    public native String genHtmlFooter(int includeFooterLink);
    public native int followRouteSelectTarget(long databaseDate, long pointDate, String databaseName);
    public native boolean supportsFeature(int featureID);
    public native void setAutoPromptPointDataSetting(int inSetting);
    public native void followDBIndex(String dbType, int index, int direction);
    public native float getTrackingElevationCorrection();
    public native float getTrackingDistInterval();
    public native float getPrefsUseCompassSpeedBelow();
    public native float getElevationWarningThreshold();
    public native int   getElevationWarningState();
    public native float getOffTrackWarningThreshold();
    public native int   getOffTrackWarningState();
    public native int   getPrefsGeneralDistUnits();
    public native int   setTrackingDistInterval(float value);
    public native int   setTrackingElevationCorrection(float value);
    public native int   getTrackingTimeIntervalIndex();
    public native int   setTrackingTimeIntervalIndex(int value);
    public native void  setPrefsUseCompassSpeedBelow(float speed);
    public native int   setTrackingTrackRecordBy(int value);
    public native int   getPrefsTrackingTrackRecordBy();
    public native int   getPrefsGeneralCompassType();
    public native void  setPrefsGeneralCompassType(int compassType);
    public native int   getFollowRoutesInSequenceState();
    public native void  setPrefsGeneral(int eleUnits, int distUnits, int stayOn, int autoRotateScreen);
    public native void  setPrefsGeneralPro(int courseDisplay, int areaUnits, int volumeUnits);
    public native int showMap(String name, String dbType, int dbIndex, boolean isActive);
    public native void setWebMapAdjustScale(int scale);
    public native int getWebMapAdjustScale();
    public native void startGeofenceParam(float inGeofenceOutDist);
    public native FormattedLocCoord getFormattedCoords(int coordIndex, float latitude, float longitude);
    public native long editPointGetCreatedDate();
    public native long editPointGetModifiedDate();
    public native int   getShowDisabledDatabases();
    public native String getSearchResultIndex(int index);
    public native double getSearchResultLatitude(int index);
    public native double getSearchResultLongitude(int index);
    public native void setPrefsRouteNavigationType(int sequenceState, int proximityState, float proximityRadius, int manualState);
    /**
     * The descriptor is ()[Ljava/lang/String;. The caller receives either null or a String array
     * that native code created through JNI; the same applies to getDatumStringList and the other
     * String[] getters.
     */
    public native String[] getRecentActivitiesList();
    public native float getPtViewWidthIcons();
    public native float getPtViewWidthText();
    public native int readDataTrackInfo(boolean fullReload);
    public native int getSearchResultsCount();
    /**
     * Returns an array of the same-package PWSLInfo class. getSLInfo has the same int-to-array
     * shape, while getToolBarSLInfo returns a single element.
     */
    public native PWSLInfo[] getContextSLInfo(int contextID);
    public native void  setPrefsStartup(int startupPrefs);
    public native int   getPrefsGeneralStartupPrefs();
    public native float getPtProximityRadius();
    public native void  setShowAllRoutesSetting(int setting);
    public native void  setShowAllTracksSetting(int setting);
    public native int   getShowAllRoutesSetting();
    public native int   getShowAllTracksSetting();
    public native String   getRouteNameLabel();
    public native String   getStorePointsName();
    public native String[] getDatumStringList();
    public native int getXTraverseMapCatalogCount();
    public native MapInfoType getXTraverseMapCatalogItem(int itemIndex);
    public native boolean getXTraverseProductIsActivated(int index);
    public native boolean getXTraverseLibMapProductIsActivated(int index);
    public native int XTraverseRequestProductCatalog(int source, boolean refresh);
    public native int XTraverseDownloadMapCatalogItem(int productIndex);
    public native int setXTraverseLibType(int source, int typeIndex);
    public native String[] getXTraverseMapList();
    public native String[] getXTraverseLibMapList();
    public native int XTraverseDecryptMap(int source, int productIndex, int itemIndex);
    public native void setXTraverseAccountInfo(String name, String password);
    public native String getXTraverseAccountName();
    public native void validateXTraverseAccount();
    public native String getXTraversePassword();
    public native String[] getRemoteReceiveFormatsStringList();
    public native String[] getRemoteSendFormatsStringList();
    public native int    getRemoteCount();
    public native int    getRemoteServicesCount();
    public native String getRemoteInfoString(int index, String remoteToolkit);
    public native String getRemoteServiceInfoString(int index, String settingID);
    public native int addRemote(String newRemote);
    public native int addRemoteService(String newService);
    public native int removeRemoteByIndex(int index);
    public native int removeRemoteServiceByIndex(int index);
    public native int setRemoteServiceStateByIndex(int index, int state);
    public native int saveRemoteServicesPrefs();
    public native boolean XTraverseLibMapProductActivate(int inIndex, boolean inStoreKey);
    public native boolean XTraverseProductActivate(boolean inStoreKey);
    public native String getCoordDatumName(int coordIndex);
    public native String getCoordNameStr(int coordIndex);
    public native int finishMapCalibration(boolean doCenterCalcOnly);
    public native String getFirstPointDB(String excludeDBName);				// Returns the first point database in the list of point databases
    public native int getWebMapType();
    public native String prepareAddressLookupRequest(String address);
    public native String prepareAddressLookupURL();
    public native void addSelectedPointToCurrentRoute();
    public native void resetToolbar();
    public native int getXTraverseStatus();
    public native int clearWebMapsCache(int inCacheType);
    public native int getLineStyleType(String name, boolean isDefault);
    public native int getLineStyleColor(String name, boolean isDefault);
    public native int getLineStyleFillColor(String name, boolean isDefault);
    public native int getLineStyleSize(String name, boolean isDefault);
    public native String getRemoteSendFormatID(int index);
    public native String getRemoteRetrieveFormatID(int index);
    public native void setLineStyleAttr(String name, int style, int size, int color, int fillColor);
    public native String getWebMapsFolder(int usageOptions);
    public native PWSLInfo[] getSLInfo(int listID);
    public native int getShowPointLabelsSetting();
    public native int getShowRoutesLinesSetting();
    public native int getTiledDashSingleLineWidth();
    public native int getTiledDashSingleLineHeight();
    public native String[] getRecentPointIconsList();
    public native int getToolbarHeight(int inPortraitWidth, int optionalInfo);
    public native boolean getUseRecordedTrackSpeed();
    public native float getETACustomSpeed();
    public native int getETAEstimateOn();
    /**
     * The Rect reaches native code as a reference to the caller's own object, not a copy, so any
     * field writes made through JNI are visible to the caller after return. The first three pan
     * calls share the descriptor (Landroid/graphics/Canvas;Landroid/graphics/Rect;II)I.
     * tiledDashStopPan adds a fifth int, doZoom.
     */
    public native int tiledDashStartPan(Canvas hDC, Rect viewRect, int left, int top);
    public native int tiledDashContinuePan(Canvas hDC, Rect viewRect, int left, int top);
    public native int tiledDashEndPan(Canvas hDC, Rect viewRect, int left, int top);
    public native int tiledDashStopPan(Canvas hDC, Rect viewRect, int left, int top, int doZoom);
    public native boolean isTiledDashVisible();
    /**
     * xmlSize is a 64-bit long placed between the int error number and the route name, giving the
     * descriptor (IJLjava/lang/String;)V.
     */
    public native void getDirectionsCompleted(int errorNumber, long xmlSize, String routeName);
    public native int isMapDirty();
    public native void setMapDirty(int dirtyFlags);
    public native String GetCustomMapDisplayName();
    public native void processEmulationTimer();
    
    public native void setProgressState(int inProgressState);
    public native String getProgressMessage();
    public native void setOnlineState(int inOnlineState);
    public native int getProgressPct();
    public native void setLoggedInState(int loggedInState, String email, String userName);
    public native String editPointGetIconStr();
    public native void reloadAllData(boolean fullReload);
    public native PointInfoType getPointInfoFromFormattedCoords(int coordIndex, String northing, String easting, String grid);
    public native void setOrientation(int val);
    public native int routeMoveRecord(String dbType, String dbName, int recordID, int upOrDown);
    public native void routeDesignCommand(int menuIndex, int modalOptions);
    public native void centerOnImportBounds();
    public native int createNewDatabase(String dbType);
    public native String getMessageTitle();
    public native void clearMessage();
    public native boolean isMessageWaiting();
    public native int getFolderCount();
    public native int getPrefsGeneralLocAreaUnits();
    public native int getPrefsGeneralVolumeUnits();
    public native int deleteDatabaseByIndex(String dbType, int index);
    public native void setShowOnMapDBIndex(String dbType, int index, boolean showObject);
    public native int getTargetBackgroundColor(String dbName);

    public native void nativeHttpRequestCompleted(int requestId);
    public native void httpRequestCompleted(int requestId, String responseData, String responseURL);
    /**
     * The descriptor is (ILjava/lang/String;Ljava/lang/String;IIJ)V: two strings, two ints and a
     * trailing 64-bit count. The strings arrive as references, so passing them copies no character
     * data; only a native read of the characters produces a copy.
     */
    public native void httpStringRequestCompleted(int requestID, String incomingStringData, String unsignedJPIURL, int isSigned, int errorCode, long numberOfUnformattedStringData);
    public native void httpStreetAddressSearch(String addressStr);
    /**
     * Receives a single RemoteDBInfoType object by reference, while remoteReceivedSharingUsers
     * takes an array of the same class.
     */
    public native void	remoteReceived(RemoteDBInfoType remoteRecord, long fileSize);
    public native void  onMainActivityRestart();

    /**
     * Being private, it can be called from Java only by code in this class. JNI binding does not
     * depend on access, so it links by the same naming rule as the public methods.
     */
    private native void iConfirmMoveTargetToCurrentRoute(long databaseDate, long pointDate, String databaseName, int dest, int pointIndex);
    public native int MovePointToDatabase(String fromDBType, String fromDBName, String toDBType, String toDBName, int recordID, int action, int toLocation);
    public native int SMSReceivedLocation(String sender, String message);
    public native int XTraverseLibGetSelectedTypeIndex();
    public native int addPointToEndOfRoute(String dbType, String dbName, int recordID);
    public native int attachMainThread();
    public native boolean backToPrevious();
    public native void backupCompleted(int result);
    public native boolean canCalibrateMap(int mapIndex);
    public native int createNewPoint(String dbName, String pointName);
    public native int dashItemGetSetting(int dashItem, int settingID);
    public native void dashItemSetSetting(int dashItem, int setting, int selectedID, int dataFont, int unitsFont, int dashType);
    public native void databaseModified(String dbType, String dbName);
    public native void doConfirmedAction(int actionID, int param, String text, int options);
    public native int drawDashRect(Canvas canvas, int left, int top, int right, int bottom, int flags);
    public native void drawDashboardStyle(Canvas canvas, int left, int top, int right, int bottom, int style, int size, int color, int fillColor);
    public native int drawMapRect(Canvas canvas, int left, int top, int right, int bottom, int flags, int mapIndex);
    public native int drawTiledDashRect(Canvas canvas, int left, int top, int right, int bottom, int dashItem, int flags, int options, boolean isDragging);
    public native int drawTiledDashSizer(Canvas canvas, int left, int top, int right, int bottom);
    public native int drawVectorRect(Canvas canvas, int left, int top, int right, int bottom, int flags);
    public native int duplicateDatabase(String dbType, int index);
    public native String editPointGetDesc();
    public native String editPointGetDisplayName();
    public native String editPointGetEastingStr();
    public native String editPointGetElevationStr();
    public native String editPointGetGridStr();
    public native String editPointGetImagesListStr();
    public native String editPointGetName();
    public native String editPointGetNorthingStr();
    /**
     * executeCommand and executeCommandP have different names, so each binds through its short
     * symbol name. If they shared one overloaded name, the native exports would need the long form
     * with the encoded argument signature appended, such as __I for one int and __II for two.
     */
    public native boolean executeCommand(int commandID);
    public native boolean executeCommandP(int commandID, int param);
    public native int exportToDataFile(String dbType, String dbName, String destPath, String format, boolean zipAllFiles, boolean selectedOnly);
    public native boolean firstTime();
    public native void freeTempMem();
    public native void freeWebMapSettingsData();
    public native String getAutoPtNamingPrefix();
    public native String getAutoPtNamingStartNum();
    public native PointInfoType getCurrentAveragedLocation();
    public native int getDashSpecialOptionsLandscape();
    public native int getDashSpecialOptionsPortrait();
    public native int getFollowRoutesInSequenceManualState();
    public native int getFollowTrackState();
    public native String getFormattedLocStrSingleLine(int coordIndex, double latitude, double longitude);
    public native String getLastExportDestName();
    public native int getMaxOperatorMode();
    public native int getMediaVolumeID();
    public native String getMessageText();
    public native int getMessageType();
    public native int getOperatorMode();
    public native String getOperatorName();
    public native int getPositionMarkerColor();
    public native int getPositionMarkerSize();
    public native int getPositionMarkerType();
    public native String getPrefsAlarmIDStr(int index);
    public native int getPrefsAlarmsDisplayFlag(int index);
    public native int getPrefsAlarmsDisplayStringID(int index);
    public native int getPrefsCoordsLocPositionFormat(int coordIndex);
    public native int getPrefsGeneralAutoRotateScreen();
    public native int getPrefsGeneralCourseDisplay();
    public native int getPrefsGeneralEleUnits();
    public native int getPrefsGeneralStayOn();
    public native int getPrefsProfileShowElev();
    public native int getPrefsProfileShowSpeed();
    public native int getPrefsProfileShowType();
    public native int getPrefsTemperatureUnits();
    public native String getRadialsDistStr();
    public native String getRadialsTimeStr();
    public native int getRadialsType();
    public native int getRegistrationKeyType();
    public native int getRoutePointIndexFromTargetRecordNumber(String dbName, int recordNbr);
    public native int getSolidUIBackgroundColor();
    public native int getSolidUIForegroundColor();
    public native int getSuperMode();
    public native int getToolBarCount();
    public native int getUIBackgroundColor();
    public native int getUIForegroundColor();
    public native int getViewMode();
    public native int getWeatherSubscription();
    public native int getWeatherSubscriptionAccountType();
    public native String getWeatherSubscriptionPassword();
    public native String getWeatherSubscriptionUserName();
    public native String getWebMapAccountInfoHTML();
    public native String getWebMapMapInfoHTML(int mapIndex, int options);
    public native int getWebMapSource();
    public native String getWebMapsTempFolder(int usageOptions);
    /**
     * The coordinates here are doubles between a String and an int, so the descriptor is
     * (Ljava/lang/String;DDI)V.
     */
    public native void gotoCoords(String name, double latitude, double longitude, int options);
    public native void gotoRouteTargetIndex(int routeIndex, int targetIndex);
    public native boolean isValidXTraverseAccount();
    public native void launchMainMenu();
    public native int mainDrawRect(Canvas canvas, int left, int top, int right, int bottom, int flags);
    public native void mapMenuChoose(int menuIndex);
    public native int movePointToNewCoords();
    public native void nativeTouchCancel();
    /**
     * nativeTouchMove and nativeTouchEnd share the descriptor (III)I, and nativeTouchStart adds a
     * tap count for (IIII)I. The rotate and scale calls each pass a single float.
     */
    public native int nativeTouchEnd(int x, int y, int pointerCount);
    public native int nativeTouchMove(int x, int y, int pointerCount);
    public native void nativeTouchRotate(float angle);
    public native void nativeTouchRotateEnd(float angle);
    public native void nativeTouchScale(float scale);
    public native void nativeTouchScaleEnd(float scale);
    public native int nativeTouchStart(int x, int y, int pointerCount, int tapCount);
    public native int newDBInfoCancelled(String dbType, String dbName);
    public native void newRouteAtSelectedPoint();
    /**
     * Calling this leaves activeActivity unchanged; the Java-side reference stays until
     * setActiveActivity replaces it.
     */
    public native void onMainActivityDestroy();
    public native void pointMenuChoose(int menuIndex);
    public native int prepareForJNIBackgroundThread();
    public native void prepareImportDataFiles();
    public native void processRemindedCommand(int commandID, int param);
    public native void processRemoteTimedEvents();
    public native int readDataInfo(boolean fullReload);
    public native void refreshAllMapFiles();
    public native void refreshWeather(int options);
    public native void reinitUserTracking();
    public native void reinitViewScreens();
    public native int removeFolder(String folder);
    public native int removeFolderByIndex(int index);
    public native int removeRemote(String remote);
    public native int removeRemoteService(String service);
    public native void reportZoomBarSize(int left, int top, int width, int height);
    public native void restoreCompleted(int result);
    public native int saveDBInfo(String dbType, String oldName, String newName, String displayName, String icon, boolean storeNewPoints, boolean isLocked);
    public native int saveFolderPrefs();
    public native int savePointHistory();
    public native void savePointInfo(int saveOptions, int recordNbr);
    public native int sendLocation();
    public native void setActivityType(String activityType);
    public native void setBatteryState(int batteryLevel, boolean isCharging);
    public native int setDatabaseDisabledState(String dbType, long dbID, int disabledState);
    public native void setDatabaseLock(int lockState);
    public native void setOperatorMode(int operatorMode);
    public native void setOperatorName(String operatorName);
    public native void setPrefsAlarmsDisplay();
    public native void setPrefsAlarmsDisplayFlag(int index, int flags);
    public native void setPrefsCoords(int coordIndex, int format, int datumIndex, int useMapDatum);
    /**
     * The descriptor is (FILjava/lang/String;Ljava/lang/String;FF)V. namingStartNum is a String
     * rather than a number, and either string can arrive as a null jstring.
     */
    public native void setPrefsPointPrefs(float proximityRadius, int namingFormat, String namingPrefix, String namingStartNum, float widthIcons, float widthText);
    public native void setPrefsProfile(int showType, int showSpeed, int showElev);
    public native void setPrefsRouteWarnings(int offTrackState, float offTrackThreshold, int elevationState, float elevationThreshold);
    public native void setPrefsTemperatureUnits(int temperatureUnits);
    public native void setPrefsTime(boolean useRecordedTrackSpeed, int etaEstimateOn, float etaCustomSpeed, int dashDetailOptions);
    public native void setRadialsDistStr(String radialsDist);
    public native void setRadialsTimeStr(String radialsTime);
    public native void setRadialsType(int radialsType);
    public native void setShowDisabledDatabases(int setting);
    public native void setUserRole(String role);
    public native void setViewPortSize(int width, int height);
    public native void setWeatherAnimationState(int state);
    public native void setWeatherSubscription(String subscription);
    public native void setWebMapSource(int source, int type, int downloadState, int showCachedState);
    public native void showCalibrateMapDialog(int mapIndex);
    public native int startAveraging(int options);
    public native void startTapAndHold();
    public native int stopAveraging();
    public native boolean supportsLocalMaps();
    /**
     * Like every native method here, this runs synchronously on whatever thread calls it and
     * returns only when the native body finishes. JNI never moves the call to another thread.
     */
    public native void tempRestoreToolbar();
}
