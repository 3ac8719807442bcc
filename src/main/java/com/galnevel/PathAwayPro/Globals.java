/*
 * Holds the process-wide state and constants that the rest of the app shares: the current edition,
 * feature switches, login and weather-subscription state, storage locations, and many bit-flag,
 * colour and request-code constants. Every field and method is static, so all callers read and
 * write the same values for the life of the process. The edition field steers much of the
 * behaviour: storage folder names, product IDs, purchase, help and ad file names, and whether Log
 * also copies messages into a file. The login and subscription fields are copied into Intent
 * extras when a dialog intent is built, so they must be set before those builders run. The helper
 * methods cover file logging, path and name parsing, time formatting, external storage probing and
 * the scaling of coordinates between degrees and integers.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.webkit.WebChromeClient;

import com.galnevel.PathAwayPro.inAppUtils.IabHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Never instantiated by the shown code; every member is static, so its values live as long as the
 * process does.
 */
public class Globals {

	/**
	 * Edition in effect, compared by equality against the EDITION_ constants in the storage, URL,
	 * product ID, help, ad and logging helpers below. Starts as EDITION_EXP until other code
	 * assigns it.
	 */
	public static int edition = Globals.EDITION_EXP;
    public static boolean featureRemoteServicesOptions = false;
	public static String gDeviceModel = "";
	public static String gManufacturer = "";
	public static String whachamacallit = "Device";
	public static boolean featureFindParked = true;
	public static boolean featureSMSTracking = false;
	public static boolean featureOnlyGPSTracker = true;
	public static boolean featureMultipleRemoteSendLocations = false;
	public static boolean featurePWCloud = false;
	public static boolean featureWeather = true;
	public static int gDashSpecialOptions = 1;
	public static int gToolbarOptions = 1;
	public static int gToolBarSize = 2;
	public static boolean showAds = false;
	public static int windowPhysicalSize = 4;
	public static float gFontMulFactor = 1.0F;
	public static float gScreenDensity = 1.0F;
	public static boolean gPermissionsPrefsEnableAnagog = false;
	public static int nightMode = 0;
	/**
	 * Cleared by appendLog whenever it cannot create the log folder or file or a write throws.
	 */
	static boolean logFileActive = true;
	/**
	 * Caches that the log file is known to exist, so appendLog skips its existence and size checks
	 * after the first successful write. Reset to false after a failed write, so the next call
	 * checks the file again.
	 */
	static boolean logFileExists = false;
	public static final boolean VERSIONFEATURE_WEBMAPS_XTRAVERSE = false;
	public static boolean VERSIONFEATURE_XTRAVERSE = false;
	public static int tempShowToolbarTimerCount = 0;
    public static boolean DEBUG = false;
    static WebChromeClient gWebChromeClient = null;

	/**
	 * Scale between degrees and the integer coordinates made by FloattoiLoc and read back by
	 * iLoctoFloat, which keeps six decimal places of a degree.
	 */
	public static final int iLOC_MULFACTOR = 1000000;
	public static final int UNDEFINED_ILOC = 251658240;								// UNDEFINED_LOC * iLOC_MULFACTOR
	/**
	 * Lies outside the plus or minus 180 degree range of any latitude or longitude, so it cannot
	 * be mistaken for a real coordinate.
	 */
	public static final double UNDEFINED_LOC = 251.65824;

	public static List<StorageUtils.StorageInfo> gRemovableStorageList = null;
	public static String documentsFolder;
	public static String cacheFileFolder;
	public static File[] extFolders;
	public static boolean gRestrictedExtSDCard = false;

	/**
	 * Starts at -1 until other code stores a reading.
	 */
	public static int batteryPct = -1;
	public static boolean batteryCharging = true;
	public static boolean lastShutdown = true;
	public static USBSupport gUSBSupport;
	public static boolean gInJNIBackgroundThread = false;
	public static boolean gDatabaseOperationInProgress = false;
	
	static final int HTMLFORMATSTYLE_NOHEADERFOOTER = 128;
	static final int HTMLFORMATSTYLE_COMPACT = 1;

	public static int TB_STYLEMASK = 0xf0;
	public static int TOOLBAR_LARGE = 0x04;
	public static int TOOLBAR_SMALL = 0x02;
	public static final int TOOLBAR_SHOWTEXT = 0x01;
	public static int TOOLICON_FORDASH = 0x01;
	public static int TOOLICON_FORTOOLBAR = 0x02;
	public static int TOOLICON_EXTRAWIDE = 0x10;
	public static int TOOLICON_SMALL = 0x20;
	public static final int ROUNDCORNER_TL = 0x01;
	public static final int ROUNDCORNER_TR = 0x02;
	public static final int ROUNDCORNER_BR = 0x04;
	public static final int ROUNDCORNER_BL = 0x08;
	/**
	 * The four single-bit corner flags combined give 0x0F.
	 */
	public static final int ROUNDCORNER_ALL = ROUNDCORNER_TL | ROUNDCORNER_TR | ROUNDCORNER_BL | ROUNDCORNER_BR;
	public static final int DASH_FLOATING = 0;
	public static final int DASH_TILED_TOP = 1;
	public static final int DASH_TILED_RIGHT = 2;
	public static int gTiledDashSingleLineHt = 0;		// height of an item when in single line
	public static int gTiledDashSingleLineWd = 0;		// width of an item when in single line
	public static int gTiledDashMinSize = 0;			// min size of the view for a tiled dash
	public static int gTiledDashMinLineWd = 50;			// min width to allow for a line

	public static int gAllPromoRate = 0;
	public static int gEarlyPromoRate = 0;
	public static int gPromoAllTimesShown = 0;
	public static int g2dayTimesShown = 0;
	public static int g13dayTimesShown = 0;
	public static int g15dayTimesShown = 0;
	public static int TrialExpiredAd_Delay = 10*60*1000;		// 10 minutes
	public static int InterstitialAd_Delay = 5*60*1000;			// 5 minutes

	static final int STARTUP_NEWTRIP = 2;
	static final int STARTUP_CONNECT = 4;
	static final int STARTUPGPS_NEWTRIP = 8;
	static final int STARTUP_CONFIRMSHUTDOWN = 16;

	static final int LOGINPREFS_REMEMBERPASSWORD = 0x01;
	
	public static int mLoginState = -1;				// -1 not logged in, 0 = OK
	public static int mLoginPrefs = 0x01;		// Remember Password
	public static boolean mRememberPasswordOnLogin = true;
	public static int onLineState = -1;

	public static String mLoginType = "PW";
	public static String mLoginReason = "";
	public static String mLoginReasonID = "";
	public static String mLoginUserID = "";
	public static String mLoginUserName = "";
	public static String mLoginPassword = "";
	public static String mLoginSha1 = "";				// SHA1 version of password
	public static Activity accountLoginActivity = null;
	
	// GetSubscriptionState outputs
	public static String mWeatherServiceID = "PW";
	public static String mWeatherSubID = "";
	public static String mWeatherStartDate = "";
	public static String mWeatherExpiryDate = "";
	
	// in app purchases
    public static IabHelper mHelper = null;
    public static String mPWWEAPREANNPrice = "24.99";
    public static String mPWWEAPREMONPrice = "7.99";
	
	static final int WEATHERSUBSCRIBEACCOUNT_GOOGLEPLAY = 1;
	static final int WEATHERSUBSCRIBEACCOUNT_XTRAVERSE = 2;
	static final int WEATHERSUBSCRIBEACCOUNT_PATHAWAY = 3;
	
	/**
	 * A subscription code packs two parts: the high nibble holds the edition and the low nibble
	 * the term. For example WEATHERSUBSCRIBE_PREMIUM | WEATHERSUBSCRIBE_ANNUAL is 0x23; masking it
	 * with 0xf0 gives 0x20 and with 0x0f gives 3.
	 */
	static final int WEATHERSUBSCRIBE_EDITIONMASK = 0xf0;
	static final int WEATHERSUBSCRIBE_TYPEMASK =   0x0f;
	static final int WEATHERSUBSCRIBE_STANDARD = 0x10;
	static final int WEATHERSUBSCRIBE_PREMIUM = 0x20;
	static final int WEATHERSUBSCRIBE_SAMPLE = 1;
	static final int WEATHERSUBSCRIBE_MONTHLY = 2;
	static final int WEATHERSUBSCRIBE_ANNUAL = 3;
	
	static final int WEBMAPS_DOWNLOAD = 128;

	/**
	 * Compared with "market" in getEditionStr, getRatingURL, getPurchaseURL and getUpgradeURL; any
	 * other value takes the registration-key branch of those methods.
	 */
	public static String regtype = "regkey";
	/**
	 * The helpers below match editions only by equality, never by range, so the numeric order of
	 * these values carries no meaning here.
	 */
	public static final int EDITION_FREE = 5;
	public static final int EDITION_TRK = 6;
	public static final int EDITION_PTS = 7;
	public static final int EDITION_RTE = 8;
	public static final int EDITION_REM = 9;
	public static final int EDITION_PRK = 12;
	public static final int EDITION_WEA = 13;
	public static final int EDITION_PHO = 14;
	public static final int EDITION_SPORT = 15;
	public static final int EDITION_MARINE = 16;
	public static final int EDITION_CRAWFISHER = 17;
	public static final int EDITION_STD = 30;
	public static final int EDITION_PRO = 35;
	public static final int EDITION_EXP = 25;
	public static final int EDITION_LE = 20;
		
	public static boolean REGKEYREQUIRED = true;
	public static int REGISTRATION_TYPE_ACCOUNT = 1;
	public static int REGISTRATION_TYPE_UID = 0;

	static final int ALARM_CUSTOM = 0xff;

	static final int LINESTYLE_SHOWPOINTS = 0x01;
	static final int LINESTYLE_SHOWTURNS = 0x02;
	
	static final int DEFAULT_TRACKLINESTYLEATTR = 0;
	static final int DEFAULT_TRACKLINEWIDTH = 9;
	static final int DEFAULT_LINESTYLEATTR = 1;
	static final int DEFAULT_MARKERSIZE = 6;

	/**
	 * ARGB colours, each with the top byte 0xff for full opacity.
	 */
	static final int UICOLOR_WHITE     = 0xffffffff;
	static final int UICOLOR_RED       = 0xffff0000;
	static final int UICOLOR_GREEN     = 0xff00ff00;
	static final int UICOLOR_DKGREEN   = 0xff00a000;
	static final int UICOLOR_DKGREEN1  = 0xff008000;
	static final int UICOLOR_DKGREEN2  = 0xff006000;
	static final int UICOLOR_GOLD      = 0xffffd700;
	static final int UICOLOR_BROWN     = 0xff964B00;
	static final int UICOLOR_PURPLE    = 0xffB733D0;
	static final int UICOLOR_DKMAGENTA = 0xff8B008B;
	static final int UICOLOR_DKCYAN    = 0xff008080;
	static final int UICOLOR_BLUE      = 0xff0000ff;
	static final int UICOLOR_LTBLUE    = 0xffa6caf0;
	static final int UICOLOR_MEDBLUE   = 0xff66a7ff;
	static final int UICOLOR_NEONGREEN = 0xff66ff00;
	static final int UICOLOR_NEONBLUE  = 0xff04d9ff;
	static final int UICOLOR_NEONPINK  = 0xffff6ec7;
	static final int UICOLOR_BEIGE     = 0xffdaa520;
	static final int UICOLOR_DARKBEIGE = 0xffb8860b;
	static final int UICOLOR_PINK      = 0xffcc9999;
	static final int UICOLOR_LTYELLOW  = 0xffffffc0;
	static final int UICOLOR_LTGRAY    = 0xffc0c0c0;
	static final int UICOLOR_LTGREEN   = 0xffADCDA3;
	static final int UICOLOR_ORANGE    = 0xffffa500;
	static final int UICOLOR_CYAN      = 0xff00ffff;
	static final int UICOLOR_MAGENTA   = 0xffff00ff;
	static final int UICOLOR_YELLOW    = 0xffffff00;
	static final int UICOLOR_DKRED     = 0xff800000;
	static final int UICOLOR_DKBLUE    = 0xff000080;
	static final int UICOLOR_DKGRAY    = 0xff808080;
	static final int UICOLOR_BLACK     = 0xff000000;
	
	public static int defaultBackgroundColor = UICOLOR_WHITE;
	public static int defaultForegroundColor = UICOLOR_BLACK;

	static final int MARKERFLAG_3D = 0x01;							// set if has z
	
	/**
	 * The flag bits start at 0x100, which leaves the low four bits free for the separate value
	 * read through PWSLFLAG_LEVELMASK.
	 */
	public static final int PWSLFLAG_DOTDOTDOT = 0x100;
	public static final int PWSLFLAG_POPUP = 0x200;
	public static final int PWSLFLAG_MULTISTATE = 0x2000;	
	public static final int PWSLFLAG_CHECKED = 0x1000;	
	public static final int PWSLFLAG_NOEXIT = 0x4000;	
	public static final int PWSLFLAG_LEVELMASK = 0x0F;	

	/**
	 * Each MF_ value is a distinct single bit, so several can be combined in one int and tested
	 * with a mask.
	 */
	public static final int MF_ENABLED = 0x40;
	public static final int MF_GRAYED = 0x80;
	public static final int MF_CHECKED = 0x10;
	public static final int MF_POPUP = 0x100;
	public static final int MF_UNCHECKED = 0x200;
	public static final int MF_EXP_UPGRADE = 0x400;
	public static final int MF_PRO_UPGRADE = 0x800;

	static final int TRACKINGUSERFLAG_HIDE = 1;
	static final int TRACKINGUSERFLAG_HIDELABEL = 4;
	static final int TRACKINGUSERFLAG_MINIMIZED = 8;
    static final int HTTPRECEIVE_USERTRACKING = 0x0002;
    static final int SMSRECEIVE_USERTRACKING = 0x0001;
    static final int HTTPRECEIVE_ENABLEONSTARTUP = 0x0004;
    public static boolean gAnagogEnabled = true;

	public static final int DBATTR_DISABLED = 4;
	
	public static boolean gAnagogFeatures = false;
	public static boolean gAnagogOptInPrompt = true;
	public static boolean gAnagogRunning = false;

	static final int POWER_STAYON = 1;
	static final int POWER_BACKLIGHTON = 2;
	static final int POWER_RUNINBACKGROUND = 4;

	/**
	 * TRACKRECORD_OFF is zero, so it can only be tested by equality, never by masking.
	 */
	public static final int TRACKRECORD_OFF = 0;
	public static final int TRACKRECORD_ON = 1;
	public static final int TRACKRECORD_BYTIME = 4;
	public static final int TRACKRECORD_BYDIST = 8;
	public static final int TRACKRECORD_3DONLY = 16;
	public static final int TRACKTIMER_MANUALSTART = 64;

	static final int TRACKINFO_SPEEDSTOP = 0x2000;
	static final int TRACKINFO_TIMERSTOP = 0x1000;

	public static final int TRACKUP_SCREENPIVOT_Y = 120;

	public static final int POINTTYPE_Survey = 1;
	public static final int POINTTYPE_Picture = 2;
	public static final int POINTTYPE_ChoosePicture = 3;
	public static final int POINTTYPE_RouteTarget = 4;
	public static final int POINTTYPE_Video = 5;
	
	public static final int FILETYPE_ANY = 0xffff;
	public static final int FILETYPE_MAP = 1;
	public static final int FILETYPE_DATA = 2;
	public static final int FILETYPE_MEDIA = 4;

	public static final int ACTIVITY_TRACKS = 1;
	public static final int ACTIVITY_EDITPOINT = 2;
	public static final int ACTIVITY_POINTS = 3;
	public static final int ACTIVITY_ADDPICTUREPOINT = 20;
	public static final int ACTIVITY_FOLDERS = 21;
	public static final int ACTIVITY_CALIBRATEMAP = 22;
	public static final int ACTIVITY_EDITCALPOINT = 23;
	public static final int ACTIVITY_EDITNUDGEFACTOR = 24;
	public static final int ACTIVITY_REMOTESETTINGS = 25;
	public static final int ACTIVITY_VIEWREMOTELOCATIONS = 26;
	public static final int ACTIVITY_SENDLOCATION = 27;
	public static final int ACTIVITY_FINDLOCATION = 28;
	public static final int ACTIVITY_IMPORTDIALOG = 29;
	public static final int ACTIVITY_DOWNLOADMAPS = 30;
	public static final int ACTIVITY_DOWNLOADOFFLINEMAPS = 31;
	public static final int ACTIVITY_EXPORTDIALOG = 32;
	public static final int ACTIVITY_RATING = 33;
	public static final int ACTIVITY_NEWSLETTER = 34;
	public static final int ACTIVITY_FULLSCREENAD = 35;
	public static final int ACTIVITY_WEATHERSUBSCRIPTION = 36;
	/**
	 * Shares the value 36 with ACTIVITY_WEATHERSUBSCRIPTION, so a result carrying this code cannot
	 * tell the two requests apart.
	 */
	public static final int ACTIVITY_LOGIN = ACTIVITY_WEATHERSUBSCRIPTION;
	public static final int ACTIVITY_NEWACCOUNT = 37;
	public static final int ACTIVITY_WEATHERPURCHASE = 38;
	public static final int ACTIVITY_SETTINGSMAPDISPLAY = 39;
	public static final int ACTIVITY_EDIT_DBINFO = 40;
	public static final int ACTIVITY_SELECTACTIVITY = 41;
	public static final int ACTIVITY_SHARELOCATIONS = 42;
	public static final int ACTIVITY_EDITPOINT_NOTES = 43;
	public static final int ACTIVITY_EDITPOINT_TRAPCONDITION = 44;
	public static final int ACTIVITY_EDITPOINT_CATCHCOUNT = 45;
	public static final int ACTIVITY_MOVEPOINT = 46;
	public static final int ACTIVITY_GOTO_ROUTEPOINT = 47;
	public static final int ACTIVITY_EDITPOINT_NUMTRAPS = 48;
	public static final int ACTIVITY_DIVERT = 49;
	public static final int ACTIVITY_PRIVACY = 50;
	public static final int ACTIVITY_VIEW_LOGFILE = 51;
	public static final int ACTIVITY_SELECTCOMPANY = 52;
	public static final int ACTIVITY_INSTALLAPP = 53;
	public static final int ACTIVITY_VIEWFLASHDRIVES = 54;
	public static final int ACTIVITY_VIEWBACKUPS = 55;
	public static final int ACTIVITY_MERGEFOLDER = 56;
	public static final int ACTIVITY_MERGEFILE = 57;

	/**
	 * This second run of codes fills 4 to 19, between the first three codes and the run that
	 * starts at 20, so no two ACTIVITY_ codes collide except the ACTIVITY_LOGIN alias.
	 */
	public static final int ACTIVITY_IMPORT = 4;
	public static final int ACTIVITY_EXPORT = 5;
	public static final int ACTIVITY_DASHITEM = 6;
	public static final int ACTIVITY_WEBMAPS = 7;
	public static final int ACTIVITY_SETTINGS = 8;
	public static final int ACTIVITY_NEWROUTE = 9;
	public static final int ACTIVITY_NEWTRIP = 10;
	public static final int ACTIVITY_RESETTRIP = 11;
	public static final int ACTIVITY_MAPS = 12;
	public static final int ACTIVITY_VIEW_POINTINFO = 13;
	public static final int ACTIVITY_VIEW_DBINFO = 14;
	public static final int ACTIVITY_REGISTRATION = 15;
	public static final int ACTIVITY_HELP = 16;
	public static final int ACTIVITY_PURCHASE = 17;
	public static final int ACTIVITY_TRIAL = 18;
	public static final int ACTIVITY_SHOW_MEDIA = 19;
	
	static final int EDITPOINT_NOTES = 1;
	static final int EDITPOINT_TRAPCONDITION = 16;
	static final int EDITPOINT_CATCHCOUNT = 32;
	static final int EDITPOINT_NUMTRAPS = 64;

	/**
	 * ENTIREMAP_DIRTY is MAP_DIRTY | VECTOR_DIRTY, so testing either bit against it succeeds.
	 */
	public static final int MAP_DIRTY = 1;
	public static final int VECTOR_DIRTY = 2;
	public static final int ENTIREMAP_DIRTY = 3;

	static final int CUSTOMDATATYPE_POSITIONMARKER = 0;
	static final int CUSTOMDATATYPE_TRACKLINE = 1;
	static final int CUSTOMDATATYPE_LINE = 2;
	static final int CUSTOMDATATYPE_FOREANDFILL = 4;
	static final int CUSTOMDATATYPE_NORTHARROW = 8;
	static final int CUSTOMDATATYPE_DASHBOARD = 16;
	
	static final int XTRAVERSE_ACCOUNTVALIDATED = 1;
	static final int XTRAVERSE_GETTINGACCOUNTINFO = 2;
	static final int XTRAVERSE_HAVELOGININFO = 4;
	static final int XTRAVERSE_ACCOUNTERRORLOGIN = 8;
	static final int XTRAVERSE_HAVEPRODUCTLIST = 16;
	static final int XTRAVERSE_ACCOUNTVALIDATEDOFFLINE = 32;
	static final int XTRAVERSE_ACTIVATINGPRODUCT = 64;
	
	public static final int FEATURE_RADIALS = 1;
	public static final int FEATURE_REMOTETRACKING = 2;
	public static final int FEATURE_COLORCONTROL = 3;
	public static final int FEATURE_TimeEstimateControl = 4;
	public static final int FEATURE_AdvancedTrackingControl = 5;
	public static final int FEATURE_AlarmControl = 6;
	public static final int FEATURE_AdvancedRouting = 7;
	public static final int FEATURE_PointSettings = 8;
	public static final int FEATURE_Pace = 9;
	public static final int FEATURE_FOLDERS = 10;
	
	static final int OPERATORMODE_BOAT = 1;
	static final int OPERATORMODE_ADVANCED = 2;
	static final int OPERATORMODE_MASTER = 3;
	public static final int PREFS_SECTION_GENERAL = 0;
	public static final int PREFS_SECTION_COORDS = 1;
	public static final int PREFS_SECTION_TIME = 2;
	public static final int PREFS_SECTION_MAP = 3;
	public static final int PREFS_SECTION_TRACK = 4;
	public static final int PREFS_SECTION_ALARM = 5;
	public static final int PREFS_SECTION_ROUTE = 6;
	public static final int PREFS_SECTION_POINTS = 7;
	public static final int PREFS_SECTION_RADIALS = 8;
	public static final int PREFS_SECTION_COLORS = 9;

	/**
	 * The sign gives the direction along the track; FOLLOWTRACK_TOPOINT is a separate mode value.
	 */
	public static final int FOLLOWTRACK_BACKWARD = -1;
	public static final int FOLLOWTRACK_FORWARD = 1;
	public static final int FOLLOWTRACK_TOPOINT = 2;
    
	public static final int TrackPosition_On = 0;
	public static final int TrackPosition_Before = 1;				// before recording started
	public static final int TrackPosition_Past = 2;					// past time final on record time
	public static final int TrackPosition_End = 3;					// past end dist
	
	public static final int EXPORT_FILE = 0;
	public static final int EXPORT_CLOUD = 1;

	public static boolean gHasNudgeItems = true;
	public static boolean gHasCalibrateMaps = true;
	public static boolean gHasInteractiveHelp = true;
	public static boolean gHasRouteDesigner = true;

	/**
	 * One bit per total that is present. The values are listed out of order (0x80 before 0x40),
	 * but each is still a distinct bit.
	 */
	public static final int TOTALSFLAGS_HAVE_LATLON_EXTENTS = 0x01;
	public static final int TOTALSFLAGS_HAVE_NUMRECORDS = 0x02;
	public static final int TOTALSFLAGS_HAVE_TOTALTIMEDIST = 0x04;
	public static final int TOTALSFLAGS_HAVE_ELECHANGE = 0x08;
	public static final int TOTALSFLAGS_HAVE_TOTALSTOPTIME = 0x10;
	public static final int TOTALSFLAGS_HAVE_AREA = 0x20;
	public static final int TOTALSFLAGS_HAVE_MAXSPEED = 0x80;
	public static final int TOTALSFLAGS_HAVE_ELEMINMAX = 0x40;
	public static final int TOTALSFLAGS_HAVE_ELEMAXGAINLOSS = 0x100;

	public static final int PROP_CSV = 0;
	public static final int PROP_LONGITUDE = 1;
	public static final int PROP_DATETIME = 2;
	public static final int PROP_NAME = 3;
	public static final int PROP_TIME = 4;
	public static final int PROP_NMDIST = 5;
	public static final int PROP_FLAGS = 6;
	public static final int PROP_HDOP = 7;
	public static final int PROP_PDOP = 8;
	public static final int PROP_VDOP = 9;
	public static final int PROP_LATITUDE = 10;
	public static final int PROP_ELEVATION = 11;
	public static final int PROP_TLBRLONGITUDE = 12;
	public static final int PROP_SQLQUERY = 13;

	public static boolean showDisabled = true;			// show toolbar and dash buttons disabled

	public static boolean useBackgroundThreadForImport = true;

	/**
	 * Consecutive, distinct codes, so a permission result can be matched to the request that asked
	 * for it.
	 */
	public static final int PW_PERMISSIONS_REQUEST_WRITE_STORAGE = 12936;
	public static final int PW_PERMISSIONS_REQUEST_CAMERA = 12937;
	public static final int PW_PERMISSIONS_REQUEST_SMS = 12938;
	public static final int PW_PERMISSIONS_REQUEST_SMSSEND = 12939;
	public static final int PW_PERMISSIONS_REQUEST_LOCATION = 12940;
	public static final int PW_PERMISSIONS_REQUEST_VIDEOCAMERA = 12941;
    public static final int PW_PERMISSIONS_REQUEST_BACKGROUND_LOCATION = 12942;
    public static boolean requestedBackgroundLocationPermission = false;

    public static final int UPGRADEFEATURE_LE = 1;
	public static final int UPGRADEFEATURE_EXPRESS = 2;
	public static final int UPGRADEFEATURE_PRO = 3;
	
	/**
	 * Single-bit values, so more than one source could be held in one mask.
	 */
	static final int ADSOURCE_ADMOB = 1;
	static final int ADSOURCE_AIRPUSH = 2;
	static final int ADSOURCE_INMOBI = 4;
	
	public static int adSource = ADSOURCE_ADMOB;

	/**
	 * Only zeroes tempShowToolbarTimerCount; no other state is touched.
	 */
	public static void resetIdle () {
		tempShowToolbarTimerCount = 0;
	}

	/**
	 * Prepends the app package, so s must be a class name relative to it (a nested class needs the
	 * '$' form). Class.forName also initializes the class when it is found, so its static
	 * initializers run as a side effect. A missing class gives false; any other Throwable from
	 * loading is not caught.
	 */
	public static boolean classExists (String s) {
		boolean isvalid = false;
		try {
			@SuppressWarnings("unused")
			Class<?> c = Class.forName ("com.galnevel.PathAwayPro." + s);
			isvalid = true;
		}
		catch (ClassNotFoundException e) {
		}
		return isvalid;
	}
	
	/**
	 * Same lookup as classExists, but returns the Class object itself, or null when no class of
	 * that name is in the package.
	 */
	public static Class<?> getClass (String s) {
		Class<?> c = null;
		try {
			 c = Class.forName ("com.galnevel.PathAwayPro." + s);
		 	} catch (ClassNotFoundException e) {
				return null;
		}
		return c;
	}
	
	/**
	 * Returns the smaller of the requested height and a height derived from the aspect ratio,
	 * never below zero. dashWd is not read.
	 */
	static int restrictTiledDashHeight (int reqHt, int dashWd, int useSize, int useAspect1, int useAspect2) {
		// Integer arithmetic truncates. For example useSize 300, aspect 2 over 3 gives 200.
		int calcHt = (useSize * useAspect1 / useAspect2);
		int gDashHeightStep = gTiledDashSingleLineHt;
		if (gDashHeightStep > 0)
			calcHt = (calcHt + gDashHeightStep)/gDashHeightStep*gDashHeightStep;
		// The request is first raised to gTiledDashMinSize; that raised value wins whenever it
		// does not exceed calcHt. For example, with calcHt 210, a request of 150 gives 150 and a
		// request of 400 gives 210.
		if (reqHt < gTiledDashMinSize)
			reqHt= gTiledDashMinSize;
		if (reqHt <= calcHt)
			calcHt = reqHt;
		if (calcHt < 0)
			calcHt = 0;
		return calcHt;
	}

	/**
	 * Caps the requested width at half the dash height, after raising it to gTiledDashMinSize. For
	 * example, dashHt 180 allows at most 90, so a request of 120 gives 90 and a request of 60
	 * gives 60. The horiz* parameters are not read.
	 */
	static int restrictTiledDashWidth (int reqWd, int dashHt, int horizAreaMul, int horizStaticWd, int horizStaticHt) {
		int calcWd = dashHt/2;
		if (reqWd < gTiledDashMinSize)
			reqWd= gTiledDashMinSize;
		if (reqWd <= calcWd)
			calcWd = reqWd;
		if (calcWd < 0)
			calcWd = 0;
		return calcWd;
	}

	/**
	 * A status text from the report wins; only an empty one is replaced by "BD" or "OK" derived
	 * from the code. A null statusStr throws at the length check.
	 */
	static String getFormattedTrapStatusStr (String statusVal, String statusStr) {
		// statusStr is whatever the report had (blank if none)
		String statusDraw = statusStr;
		if (statusStr.length() <= 0) {												// not manually specified so derive from the status code
			// indexOf is a substring test on the whole list, so "NF" gives "BD", and so does any
			// fragment of the list such as "X" or ",N". Any code not found in it gives "OK".
			if	(("XX,NF,ST").indexOf(statusVal) >= 0) {
				statusDraw = "BD";
			} else {
				statusDraw = "OK";
			}
		}
		return statusDraw;
	}

	/**
	 * Always writes to the Android debug log. The file copy through appendLog happens only when
	 * DEBUG is set or the edition is EDITION_CRAWFISHER.
	 */
	public static void Log (String tag, String msg) {
		android.util.Log.d (tag, msg);
        if (DEBUG || (edition == EDITION_CRAWFISHER))
        	appendLog (msg);
	}

	/**
	 * Logs only when DEBUG is set, in which case Log also writes the message to the file.
	 */
	public static void LogD (String tag, String msg) {
		if (DEBUG)
			Log(tag, msg);
	}

	/**
	 * The one-line message goes through Log and so obeys its file rule. The full stack trace is
	 * always appended to the file, whatever DEBUG or the edition is.
	 */
	public static void LogException (String tag, String functionName, Exception ex) {
		String msg =  functionName + ": " + ex.getMessage();
        Log (tag, msg);
        ex.printStackTrace();
        // getStackTraceString includes the causes, so the file holds more than the message line
        // written above.
        appendLog(android.util.Log.getStackTraceString(ex));
	}

	/**
	 * Same flow as LogException for an OutOfMemoryError. The message text gets ". Out of Memory: "
	 * in place of ": ".
	 */
	public static void LogOutOfMemoryError (String tag, String functionName, OutOfMemoryError ex) {
		String msg =  functionName + ". Out of Memory: " + ex.getMessage();
        Log (tag, msg);
        ex.printStackTrace();
        appendLog(android.util.Log.getStackTraceString(ex));
	}

	/**
	 * Appends one timestamped line to a log file under external storage. It creates the folder and
	 * file on first use and starts the file over once it is too large. Failures are printed and
	 * swallowed, so logging never throws to the caller.
	 */
	public static void appendLog (String text) {
	   File logFile = null;
	   String massdir = Environment.getExternalStorageDirectory() + "/" + Globals.getStorageDir();

   	try {
       		  // The storage folder name appears twice: once as the folder and once as the file
       		  // prefix. For a folder named D the file is <external>/D/DLog.txt.
       		  logFile = new File(massdir + "/" + Globals.getStorageDir() + "Log.txt");
   	} 
   	catch (Exception e) {
   		e.printStackTrace();
   		return;
   	}
	   	
     	boolean overwrite = false;
	   	
	   	// The existence and size checks run only until a write succeeds; after that logFileExists
	   	// skips them for the rest of the process.
	   	if (!logFileExists) {
	   	   if (!logFile.exists()) {
	       		  try {
	    			  // see if we need to create the directory structure
	    			  File fdir = new File(massdir); 
	    			  // The folder tree is created only when it is missing. If mkdirs fails,
	    			  // nothing is written and logFileActive is cleared.
	    			  if (!fdir.exists()) {
	    				  boolean madeDirs = fdir.mkdirs();
	    				  if (!madeDirs) {
	    					  logFileActive = false;			// can't create directory, done!
	    					  return;
	    				  }
	    			  }
	    			  logFile.createNewFile();
	       		  } catch (Exception e) {
	       			  e.printStackTrace();
	       			  logFileActive = false;
	       			  return;			
				}
	   	   } else {
	   		   long fileLen = logFile.length();
	   		   // The size check applies only outside DEBUG and only to an existing file. Past
	   		   // 100,000,000 bytes, the write below opens without append, which truncates the file
	   		   // so it holds just this new line.
	   		   if (!Globals.DEBUG && (fileLen > 100 * 1000 * 1000))
	   			   overwrite = true;			// max log file size of roughly 100 mb
	   	   }
	   	}
	   	
		BufferedWriter buf = null;
		try {
		    // BufferedWriter for performance, appends unless the file is being overwritten
		    buf = new BufferedWriter(new FileWriter(logFile, !overwrite)); 
			Date now = new Date();
			// Formats in the device's default time zone, with milliseconds, and marks each line
			// with " J> " after the time.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			buf.append(sdf.format(now) + " J> ");
		    buf.append(text);
		    buf.newLine();
		    buf.close();
		    // Set only after a full successful write, so the next call skips straight to
		    // appending.
		    logFileExists = true;
		} catch (Exception e) {
			e.printStackTrace();
		    logFileActive = false;
		    // Clearing the flag makes the next call check and, if needed, recreate the file.
		    logFileExists = false;
		} finally {
			// Closing again after the close in the try is harmless; it matters when append or
			// newLine threw before that close ran.
			if (buf != null) {
				try {
					buf.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The string is a Unix time in seconds. The result is -1 when it is missing, zero or
	 * unparsable (parseLong throws NumberFormatException for null too), -2 when it is already
	 * past, and otherwise the whole days remaining, rounded down.
	 */
	public static int getNumDaysLeft (String expiredTSStr) {
		long expiry_tick = 0;
		
		try {
			expiry_tick = Long.parseLong(expiredTSStr) *1000;			// value is given in seconds
		} catch (NumberFormatException ex) {
			// not set
		}
		
		long nowTick = System.currentTimeMillis();
		int numDaysLeft = -1;
		if (expiry_tick != 0)  {
			if (nowTick > expiry_tick)
				numDaysLeft = -2;
			else
				numDaysLeft =  (int) ((expiry_tick - nowTick)/86400000);				// milliseconds in a day
		}
		return numDaysLeft;
	}

	/**
	 * Truncates the milliseconds, so 1999 ms past a second counts as that second.
	 */
	public static long getCurrentTimeSeconds () {
		long nowms = System.currentTimeMillis();
		return (nowms)/1000;
	}
	
	/**
	 * Returns the text after the last '/' with its last extension removed. "/a/b/track.gpx" gives
	 * "track" and "archive.tar.gz" gives "archive.tar".
	 */
	public static String genShortName (String _givenName) {
		// strip path and final extension from the name
		int lastSlash_lastNameStPt = _givenName.lastIndexOf('/');
		int lastPeriod = _givenName.lastIndexOf('.');
		
		String filename;
		
		int stPt = lastSlash_lastNameStPt;
		if (stPt >= 0)
			stPt += 1;
		else
			stPt = 0;

		// A period must lie after the name's first character to count as an extension. "/a.b/file"
		// gives "file" because its period is in the folder part, and ".hidden" stays ".hidden"
		// because its period is at the start.
		if (lastPeriod > stPt)
			filename = _givenName.substring(stPt, lastPeriod);
		else
			filename = _givenName.substring(stPt);
		return filename;
	}
	
	/**
	 * Returns the text after the last '/', or the input unchanged when it has no slash. A trailing
	 * slash gives an empty string.
	 */
	public static String stripPathFromName(String _fileNameGiven) {
		int lastSlash = _fileNameGiven.lastIndexOf('/');
		if (lastSlash >= 0) {
			lastSlash += 1;
			_fileNameGiven = _fileNameGiven.substring(lastSlash);
		}
		return _fileNameGiven;
	}

	public static String getCrawfisherRouteCodeName (String name) {
		// the code name is the part before a dash found at index 2 to 11
		String lclcodename = null;
		int dashpt = name.indexOf('-');
		// "AB-route" gives "AB". "A-x" gives null, because its dash sits at index 1, and so does a
		// dash at index 12 or later. Only the first dash is considered.
		if ((dashpt >= 2) && (dashpt < 12)) {
			lclcodename = name.substring(0, dashpt);
		}
		return lclcodename;
	}       

	public static String genCrawfisherRouteName (String raw_name) {
		// drops a code name prefix ending in a dash at index 2 to 11
		String lclName;
		int dashpt = raw_name.indexOf('-');
		// Uses the same first-dash rule as getCrawfisherRouteCodeName, so the two split a name the
		// same way: "AB-route" gives "route", while "A-x" is returned whole.
		if ((dashpt >= 2) && (dashpt < 12)) {
			lclName = raw_name.substring(dashpt+1);
		} else {
			lclName = raw_name;
		}
		return lclName;
	}       

	/**
	 * Formats the time of day only; showDate is not read. The 12-hour pattern carries no AM/PM
	 * marker, so 1 PM and 1 AM both read "1:00:00".
	 */
	public static String getPrettyTime (long timeSecs, boolean isClipboard, boolean use24HourClock, boolean showDate) {
		Date clockTime = new Date (timeSecs*1000);
		SimpleDateFormat simpleDateFmt;
			if (!use24HourClock)
				simpleDateFmt = new SimpleDateFormat ("h:mm:ss"); 
			else
				simpleDateFmt = new SimpleDateFormat (	"HH:mm:ss");
		// Clipboard text is given in GMT; otherwise the device's default zone applies.
		if (isClipboard)
			simpleDateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			
		return simpleDateFmt.format(clockTime);
	}
	
	/**
	 * Seconds are turned into milliseconds for Date. The result looks like "yyyy-MM-dd HH:mm:ss"
	 * in GMT or in the default zone.
	 */
	public static String getPrettyDateTime (long timeSec, boolean isGMT) {
		Date clockTime = new Date (timeSec*1000);
		String dstr = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat (dstr);
		
		if (isGMT)
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		return simpleDateFormat.format(clockTime);
	}
	
	/**
	 * Compact form with no separators inside the date or time; the z pattern adds the zone's short
	 * name, such as GMT when isGMT is set.
	 */
	public static String getFormattedDateTime (long timeSec, boolean isGMT) {
		Date clockTime = new Date (timeSec*1000);
		String dstr = "yyyyMMdd HHmmss z";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat (dstr);
		
		if (isGMT)
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		return simpleDateFormat.format(clockTime);
	}
	
	/**
	 * Builds an intent for WeatherSubscriptionDialog that always offers weather purchases and
	 * carries the current login and subscription fields as extras. The values are read when this
	 * runs, so later changes to the fields do not reach an intent that was already built.
	 */
	static Intent getWeatherSubscriptionDialogIntent (Context appContext, boolean userAsked) {
		Intent wsintent = new Intent(appContext, WeatherSubscriptionDialog.class);
		boolean showLoginPage = false;
		// With service "XT" the login page is shown unless the user asked for the dialog. For any
		// other service it is shown whenever the login state is not 0, the logged-in value.
		if (mWeatherServiceID.equals("XT")) {
			showLoginPage = !userAsked;
		} else {
			showLoginPage = (mLoginState != 0);
		}
		
		wsintent.putExtra("showLogin", showLoginPage);
		wsintent.putExtra("showWeatherPurchases", true);
		wsintent.putExtra("loginType", Globals.mLoginType);
		// The reason extras are always blank here, unlike getPathAwayLoginDialogIntent, which
		// passes the caller's reason.
		wsintent.putExtra("loginReason", "");
		wsintent.putExtra("loginReasonID", "");
		wsintent.putExtra("loginUserID", Globals.mLoginUserID);
		wsintent.putExtra("loginUserName", Globals.mLoginUserName);
		wsintent.putExtra("loginPassword", Globals.mLoginPassword); 
		wsintent.putExtra("loginSha1", Globals.mLoginSha1);
		wsintent.putExtra("loginState", Globals.mLoginState);
		wsintent.putExtra("loginPrefs", Globals.mLoginPrefs);

		wsintent.putExtra("weatherServiceID", Globals.mWeatherServiceID);
		wsintent.putExtra("weatherSubID", Globals.mWeatherSubID);
		wsintent.putExtra("weatherStartDate", Globals.mWeatherStartDate);
		wsintent.putExtra("weatherExpiryDate", Globals.mWeatherExpiryDate);
		
		return wsintent;
	} 

	/**
	 * Opens the same dialog class in login-only form: the login page is on, weather purchases are
	 * off, and none of the weather subscription extras are added. Mode, type and reason come from
	 * the caller; the user fields come from the current statics.
	 */
	static Intent getPathAwayLoginDialogIntent (Context appContext, String loginMode, String loginType, String reasonID, String reason) {
		Intent wsintent = new Intent(appContext, WeatherSubscriptionDialog.class);
		wsintent.putExtra("showLogin", true);
		wsintent.putExtra("showWeatherPurchases", false);
		wsintent.putExtra("loginMode", loginMode);
		wsintent.putExtra("loginType", loginType);
		wsintent.putExtra("loginReasonID", reasonID);
		wsintent.putExtra("loginReason", reason);
		wsintent.putExtra("loginUserID", Globals.mLoginUserID);
		wsintent.putExtra("loginUserName", Globals.mLoginUserName);
		wsintent.putExtra("loginPassword", Globals.mLoginPassword); 
		wsintent.putExtra("loginSha1", Globals.mLoginSha1);	
		wsintent.putExtra("loginState", Globals.mLoginState);
		wsintent.putExtra("loginPrefs", Globals.mLoginPrefs);
		
		return wsintent;
	}
	
	/**
	 * Folder name under external storage used by appendLog and getMassDir. getPictureFolder
	 * returns a differently cased name for the non-Crawfisher editions, so the two must not be
	 * swapped.
	 */
	public static String getStorageDir () {
		if (edition == Globals.EDITION_CRAWFISHER) {
			return "Crawfisher"; 
		} else {
			return "PathAway";
		}
	}

	public static String getPictureFolder () {
		if (Globals.edition == EDITION_CRAWFISHER) {
			return "Crawfisher"; 
		}
		else {
			return "pathaway"; 
		}
	}
	
	/**
	 * Always ends with '/', so callers append file names directly.
	 */
	public static String getMassDir () {
		String massDir = Environment.getExternalStorageDirectory() + "/";

		if (edition == Globals.EDITION_CRAWFISHER)
			massDir +=  "Crawfisher/";
		else
			massDir +=  "PathAway/";
		return (massDir);
	}
	
	/**
	 * Prefers the second external folder, which exists only when gRestrictedExtSDCard is set and
	 * extFolders has at least two entries; otherwise it uses getMassDir. Any exception is logged
	 * and gives null.
	 */
	public static String getBackupFolder () {
		String bkPathname = "";
		try {
			if (Globals.getExternalFolderCount() > 1) {
				bkPathname = Globals.getExternalFolder(1) + "/";
			} else {
				bkPathname = getMassDir();
			}
		} catch (Exception ex) {
			LogException("PathAway", "Failed GetBackupFolder", ex);
			bkPathname = null;
		}
		return (bkPathname);
	}

	/**
	 * The expiry day itself counts as valid: the date parses to local midnight at its start, and
	 * one day is added, so the license holds until the following midnight. Unparsable or null
	 * input yields false.
	 */
	public static boolean checkValidLicense (String expDate) {
		// expDate is in yyyy-MM-dd Format
		boolean isValidLicense = false;
		int now = (int) ((System.currentTimeMillis())/1000L);
		
		SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date d1 = input.parse(expDate);
		    long millis = d1.getTime();
		    // Seconds since the epoch are stored in an int.
		    int licexpSeconds = (int)((millis) / 1000L);
		    // add the one day
		    licexpSeconds += (24*60*60);
		    if (now < licexpSeconds)
		    	isValidLicense = true;
		} catch (Exception ex) {}
		return isValidLicense;
	}

	/**
	 * Modes from OPERATORMODE_MASTER (3) upward use a separate database named after the base name
	 * plus "Master.db"; lower modes use the default database name.
	 */
	public static String getDBNameForOperatorMode (int operatorMode) {
		String dbFileName = null;
		if (operatorMode >= OPERATORMODE_MASTER)
			dbFileName = PathAwayDB.getDatabaseNameNoExt() + "Master.db"; 
		else
			dbFileName = PathAwayDB.getDatabaseName();
		return dbFileName;
	}

	/**
	 * Compares case-insensitively with "m_" followed by the company name, so "M_Name" matches
	 * "m_name". Null gives false.
	 */
	public static boolean isMasterOperatorName (String opName) {
		String masterToCheck = "m_" + Config.gCompanyName;
		return (opName != null) && (opName.toLowerCase().equals (masterToCheck.toLowerCase())); 
	}

	/**
	 * Returns the stored user ID only while the login state is 0; in any other state it returns
	 * null, even if a value is stored.
	 */
	public static String iGetUserID () {
		String userid = null;
		if (mLoginState == 0) {
			userid = mLoginUserID;
		} 
		return userid;
	}

	/**
	 * Same rule as iGetUserID, for the user name.
	 */
	public static String iGetUsername () {
		String username = null;
		if (mLoginState == 0) {
			username = mLoginUserName;
		} 
		return username;
	}

	/**
	 * The prefix test is case-sensitive, so a model that starts with the manufacturer's name in a
	 * different case still gets the "manufacturer-model" form.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + "-" + model;
		}
	}

	/**
	 * Shows a cancelable dialog and returns at once, before the user answers. The result is always
	 * 0, and the OK button only dismisses the dialog.
	 */
	public static int messageBoxOK(Context ctx, String title, String msg) {
		int result = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    }
		});
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.show();
		return result;
	}

	/**
	 * Reports 0 unless gRestrictedExtSDCard is set, even when extFolders holds entries;
	 * getBackupFolder relies on this count.
	 */
	public static int getExternalFolderCount() {
		int count = 0;
		if (gRestrictedExtSDCard) {
			if (extFolders != null)
				count = extFolders.length;
		}
		return count;
	}

	/**
	 * Fixed count matching the two index cases handled by getExternalMediaName: 1 and any other
	 * value.
	 */
	public static int getExternalMediaCount() {
		return 2;
	}

	/**
	 * Only the upper bound is checked, so i must be zero or more; a negative index throws. Null is
	 * returned when there is no array, the index is too large or the entry is null.
	 */
	public static String getExternalFolder(int i) {
		String pathName = null;
		if (extFolders == null)
			return null;
		if (i < extFolders.length) {
			File folder = extFolders[i];
			if (folder != null) {
				pathName = folder.getAbsolutePath();
			}
		}
		return pathName;
	}

	/**
	 * Index 1 uses the second-card probe. Any other index first tries a manufacturer-specific
	 * path, then probes a fixed list of locations in order and returns the first that exists, or
	 * null if none does.
	 */
	public static String getExternalMediaName (int i) {
		if (i == 1) {
			return getSecondExternalMediaName();
		} else {
			String mediaPathname = null;

			// A case-sensitive substring test on the stored manufacturer and model strings, so
			// these must hold lower-case text to match.
			if (Globals.gManufacturer.contains("samsung") || (Globals.gDeviceModel.contains("samsung"))) {
				mediaPathname = Globals.documentsFolder + "/external_sd";
			} else if (Globals.gManufacturer.contains("motorola") || (Globals.gDeviceModel.contains("motorola"))) {
				mediaPathname = "/mnt/sdcard-ext";
			}

			// The manufacturer path is used only when it exists on disk; otherwise the general
			// probe below runs.
			if (mediaPathname != null && (new File(mediaPathname).exists())) {
				return mediaPathname;
			}	// preferred path for the manufacturer

			// Order matters: the first existing path in this chain wins, even if a later one is
			// the real card.
			mediaPathname = null;
			if ((new File("mnt/sdcard-ext")).exists()) {
				mediaPathname = "mnt/sdcard-ext";
			} else if ((new File(Globals.documentsFolder + "/ext_sd")).exists()) {
				mediaPathname = Globals.documentsFolder + "/ext_sd";
			} else if ((new File("/ext_sd")).exists()) {
				mediaPathname = "/ext_sd";
			} else if ((new File(Globals.documentsFolder + "/external_sd")).exists()) {
				mediaPathname = Globals.documentsFolder + "/external_sd";
			} else if ((new File(Globals.documentsFolder + "/ext-sd")).exists()) {
				mediaPathname = Globals.documentsFolder + "/ext-sd";
			} else if ((new File("/mnt/ext-sd")).exists()) {
				mediaPathname = "/mnt/ext-sd";
			} else if ((new File("/mnt/sdcard2")).exists()) {
				mediaPathname = "/mnt/sdcard2";
			} else if ((new File("/ext-sd")).exists()) {
				mediaPathname = "/ext-sd";
			} else if ((new File("/sdcard2")).exists()) {
				mediaPathname = "/sdcard2";
			} else if ((new File("/sdcard1")).exists()) {
				mediaPathname = "/sdcard1";
			} else if ((new File("/mnt/sdcard1")).exists()) {
				mediaPathname = "/mnt/sdcard1";
			} else if (new File(Globals.documentsFolder + "/sd").exists()) {
				mediaPathname = Globals.documentsFolder + "/sd";
			} else if ((new File("/extStorages/SdCard")).exists()) {
				mediaPathname = "/extStorages/SdCard";
			} else if ((new File("/extStorage/SdCard")).exists()) {
				mediaPathname = "/extStorage/SdCard";
			} else if ((new File("/extStorages")).exists()) {
				mediaPathname = "/extStorages";
			} else if ((new File("/extStorage")).exists()) {
				mediaPathname = "/extStorage";
			} else if ((new File("/mnt/extStorages/SdCard")).exists()) {
				mediaPathname = "/mnt/extStorages/SdCard";
			} else if ((new File("/mnt/extStorage/SdCard")).exists()) {
				mediaPathname = "/mnt/extStorage/SdCard";
			} else if ((new File("/mnt/extStorages")).exists()) {
				mediaPathname = "/mnt/extStorages";
			} else if ((new File("/mnt/extStorage")).exists()) {
				mediaPathname = "/mnt/extStorage";
			}

			return mediaPathname;
		}
	}

	/**
	 * Checks three absolute paths and then the documents folder, in that order, and returns the
	 * first that exists, or null.
	 */
	public static String getSecondExternalMediaName () {
		String mediaPathname = null;
		if (new File("/storage/extSdCard").exists()) {
			mediaPathname = "/storage/extSdCard";
		} else if (new File("/mnt/storage/extSdCard").exists()) {
			mediaPathname = "/mnt/storage/extSdCard";
		} else if (new File("/extSdCard").exists()) {
			mediaPathname = "/extSdCard";
		} else {
			String extSdCardFolder = Globals.documentsFolder + "/extSdCard";
			if (new File(extSdCardFolder).exists()) {
				mediaPathname = extSdCardFolder;
			}
		}
		return mediaPathname;
	}

	/**
	 * Creates one shared client lazily and hands out the same instance until closeWebChromeClient
	 * drops it.
	 */
	static WebChromeClient getWebChromeClient () {
		if (gWebChromeClient == null)
			gWebChromeClient = new WebChromeClient ();
		return gWebChromeClient;
	}

	/**
	 * Dropping the reference makes the next getWebChromeClient call create a fresh client.
	 */
	static void closeWebChromeClient () {
		if (gWebChromeClient != null)
		 	gWebChromeClient = null;
		gWebChromeClient = null;
	}

	/**
	 * Non-market builds always get the generic edition string. Market builds get an
	 * edition-specific string for PRO, EXP, or LE when ads are off; every other case falls back to
	 * the generic one.
	 */
	public static String getEditionStr (Context context) {
		int strID = R.string.editionstring;
		if (regtype.equals("market")) {
			if (Globals.edition == EDITION_PRO)
				strID = R.string.proeditionstring;
			else if (Globals.edition == EDITION_EXP)
				strID = R.string.expresseditionstring;
			else if (Globals.edition == EDITION_LE && !showAds)
				strID = R.string.leeditionstring;
		}
		return context.getString(strID);
	}

	/**
	 * Maps the edition to its product ID. Any edition not listed, including FREE, TRK, PTS, RTE,
	 * REM, STD and LE, gets the LE ID. The result also feeds the newsletter, rating and
	 * subscription parameters.
	 */
	public static String getPathAwayProductID () {
		String productID = "PW5LEAndroid";
		if (Globals.edition == EDITION_PRO)
			productID = "PW5PROAndroid";
		else if (Globals.edition == EDITION_EXP)
			productID = "PW5EXPAndroid";
		else if (Globals.edition == EDITION_PRK)
			productID = "PW5PRKAndroid";
		else if (Globals.edition == EDITION_WEA) 
			productID = "PW5WEAAndroid";
		else if (Globals.edition == EDITION_PHO) 
			productID = "PW5PHOAndroid";
		else if (Globals.edition == EDITION_MARINE) 
			productID = "PW5MARINEAndroid";
		else if (Globals.edition == EDITION_CRAWFISHER) 
			productID = "CR7CRAWFISHERAndroid";
		else if (Globals.edition == EDITION_SPORT) 
			productID = "PW5SPORTAndroid";
		return productID;
	}
	
	/**
	 * A PRO edition accepts only the PRO ID, EXP accepts EXP or PRO, and every other edition
	 * accepts any of the three. A null prodID throws.
	 */
	public static boolean isValidRegistration (String prodID) {
		boolean isValid = false;
		if (edition == Globals.EDITION_PRO) {
			if (prodID.equals("PW5PROAndroid"))
				isValid = true;
		} else if (edition == Globals.EDITION_EXP) {
			if (prodID.equals("PW5EXPAndroid") || prodID.equals("PW5PROAndroid"))
				isValid = true;
		} else {
			if (prodID.equals("PW5PROAndroid") || prodID.equals("PW5EXPAndroid") || prodID.equals("PW5LEAndroid"))
				isValid = true;
		}
		return isValid;
	}
	
	public static String getPathAwayInstallUrl (Context context) {
		String url;
		if (Globals.edition == EDITION_CRAWFISHER) {
			url = "https://www.vendor.example/crawfisher";
		} else {
			url = "https://www.vendor.example/";
		}
		return url;
	}
	
	public static String getPathAwayLoginUrl (Context context) {
		String url;
		if (edition == EDITION_CRAWFISHER) {
			url = "https://www.vendor.example/crawaccount/bggetuser6.php";
		} else {
			url = "https://www.vendor.example/account/bggetuser6.php"; 
		}
		return url;
	}

	/**
	 * The user name and hash are inserted verbatim, with no URL encoding, after "mobile=1".
	 */
	public static String getPathAwayLoginParam (Context context, String username, String password) {
		String param = "mobile=1&username=" + username+"&sha1="+password;
		return param;
	}

	/**
	 * Uses the same endpoint as login for the current edition.
	 */
	public static String getWeatherUnsubscribeURL (Context context) {
		String url;
		url = getPathAwayLoginUrl(context); 
		return (url);
	}
		
	/**
	 * Also returns the edition's login endpoint.
	 */
	public static String getPathAwayForgotPasswordURL (Context context) {
		String url;
		url = getPathAwayLoginUrl(context);
		return (url);
	}
	
	public static String getWeatherSubscriptionStateUrl (Context context) {
		String url = "https://www.vendor.example/account/weathersubscribegetstate.php";
		return (url);
	}

	public static String getWeatherSubscribeURL (Context context) {
		String url;
		url = "https://www.vendor.example/account/purchase.php";
		return (url);
	}
	
	/**
	 * mailingID is not read. The product ID comes from the current edition, and the mode, user
	 * name and hash are inserted verbatim.
	 */
	public static String getWeatherSubscribeParam (Context context, String mailingID, String username, String password, String mode) {
		String url;
		url = "purchaseType="+mode+"&mobile=1&UILang=EN&username="+username+"&sha1="+password+"&pID="+getPathAwayProductID();
		return (url);
	}

	public static String getNewPathAwayAccountURL (Context context) {
		String url;
		if (edition == EDITION_CRAWFISHER) {
			url = "https://www.vendor.example/crawaccount/newaccount.php";
		} else {
			url = "https://www.vendor.example/account/pathawaynewaccount.php"; 
		}
		return (url);
	}

	/**
	 * A "newsletterServer" preference overrides the default host; the path and product ID are
	 * appended to whichever host is used. The UID is fetched but not used in the result.
	 */
	public static String getNewsletterURL (Context context) {
		String uid = Util.getUID(context);
		// the "newsletterServer" setting may point the sign-up at another server
		String server = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("newsletterServer", "https://www.vendor.example");
		return server+"/mobilesubscribe.php?product="+getPathAwayProductID();
	}

	/**
	 * Market builds choose a store page by the product name passed in, with any unknown name
	 * falling to the free app's page. Other builds use a web feedback page keyed by the current
	 * edition's product ID, not by pathAwayProduct.
	 */
	public static String getRatingURL (Context context, String pathAwayProduct, String templateProductID) {
		String uid = Util.getUID(context);
		String url =  "";
		if (Globals.regtype.equals("market")) {
			if (pathAwayProduct.equals("PathAwayPro"))
				url = "market://details?id=com.galnevel.PathAwayPro";
			else if (pathAwayProduct.equals("PathAwayExp"))
				url = "market://details?id=com.galnevel.PathAway";
			else if (pathAwayProduct.equals("PathAwayLE"))
				url = "market://details?id=com.galnevel.PathAwayLE";
			else
				url = "market://details?id=com.galnevel.PathAwayFree";
		} else {
			url = "https://www.vendor.example/mfeedback.php?feedbacktype=rating&platform=Android&product="+getPathAwayProductID();
		}
		return url;
	}

	/**
	 * For each edition the URL is either a store page (market builds) or a web purchase page whose
	 * purchaseType is that edition's product ID and whose Bname is the device UID. Editions not
	 * listed fall to the LE pair.
	 */
	public static String getPurchaseURL (Context context) {
		String url =  "";
		String uid = Util.getUID(context);
		if (Globals.edition == EDITION_PRO) {
			if (Globals.regtype.equals("market")) {
				url = "market://details?id=com.galnevel.PathAwayPro";
			} else {								// reg key 
				url = "https://www.vendor.example/account/purchase.php?purchaseType=PW5PROAndroid&mobile=1&UILang=EN&Bname="+uid;
			}
		} else if (Globals.edition == EDITION_PRK) {
			if (Globals.regtype.equals("market")) {
				url = "market://details?id=com.galnevel.FindParkedCar";
			} else {								// reg key 
				url = "https://www.vendor.example/account/purchase.php?purchaseType=PW5PRKAndroid&mobile=1&UILang=EN&Bname="+uid;
			}
		} else if (Globals.edition == EDITION_WEA) {
			if (Globals.regtype.equals("market")) {
				url = "market://details?id=com.galnevel.WeatherMaps";
			} else {								// reg key 
				url = "https://www.vendor.example/account/purchase.php?purchaseType=PW5WEAAndroid&mobile=1&UILang=EN&Bname="+uid;
			}
		} else if (Globals.edition == EDITION_PHO) {
			if (Globals.regtype.equals("market")) {
				url = "market://details?id=com.galnevel.PhotoTraveler";
			} else {								// reg key 
				url = "https://www.vendor.example/account/purchase.php?purchaseType=PW5PHOAndroid&mobile=1&UILang=EN&Bname="+uid;
			}
		} else if (Globals.edition == EDITION_MARINE) {
			if (Globals.regtype.equals("market")) {
				url = "market://details?id=com.galnevel.marine";
			} else {								// reg key 
				url = "https://www.vendor.example/account/purchase.php?purchaseType=PW5MARINEAndroid&mobile=1&UILang=EN&Bname="+uid;
			}
		} else if (Globals.edition == EDITION_CRAWFISHER) {
			if (Globals.regtype.equals("market")) {
				url = "market://details?id=com.galnevel.crawfisher";
			} else {								// reg key 
				url = "https://www.vendor.example/crawaccount/purchase.php?purchaseType=CR7CRAWFISHERAndroid&mobile=1&UILang=EN&Bname="+uid;
			}
		} else if (Globals.edition == EDITION_SPORT) {
			if (Globals.regtype.equals("market")) {
				url = "market://details?id=com.galnevel.sport";
			} else {								// reg key 
				url = "https://www.vendor.example/account/purchase.php?purchaseType=PW5SPORTAndroid&mobile=1&UILang=EN&Bname="+uid;
			}
		} else if (Globals.edition == EDITION_EXP) {
			if (Globals.regtype.equals("market")) {
				url = "market://details?id=com.galnevel.PathAway";
			} else {								// reg key 
				url = "https://www.vendor.example/account/purchase.php?purchaseType=PW5EXPAndroid&mobile=1&UILang=EN&Bname="+uid;
			}
		} else {
			if (Globals.regtype.equals("market")) {
				url = "market://details?id=com.galnevel.PathAwayLE";
			} else {								// reg key 
				url = "https://www.vendor.example/account/purchase.php?purchaseType=PW5LEAndroid&mobile=1&UILang=EN&Bname="+uid;			}
		}
		return (url);

	}
	
	/**
	 * The current static edition EXP takes precedence over the currentedition argument and always
	 * points at the PRO upgrade page, even in market builds. oldUser carries the device UID, and
	 * oldKey carries oldUserID when it is given.
	 */
	public static String getUpgradeURL(Context context, String oldUserID, int currentedition) {
		String url =  "";
		String uid = Util.getUID(context);
		if (Globals.edition == EDITION_EXP) {
			if (oldUserID == null) {
				url = "https://www.vendor.example/account/purchase.php?purchaseType=PW5PROAndroidupgrade&mobile=1&UILang=EN&Bname="+uid+"&oldUser="+uid;
			} else {
				url = "https://www.vendor.example/account/purchase.php?purchaseType=PW5PROAndroidupgrade&mobile=1&UILang=EN&Bname="+uid+"&oldUser="+uid+"&oldKey="+oldUserID;
			}
		} else if (currentedition == EDITION_PRO) {
			if (Globals.regtype.equals("market")) {
				url = "market://details?id=com.galnevel.PathAwayPro";
			} else {								// reg key 
				if (oldUserID == null) {
					url = "https://www.vendor.example/account/purchase.php?purchaseType=PW5PROAndroidupgrade&mobile=1&UILang=EN&Bname="+uid+"&oldUser="+uid;
				} else {
					url = "https://www.vendor.example/account/purchase.php?purchaseType=PW5PROAndroidupgrade&mobile=1&UILang=EN&Bname="+uid+"&oldUser="+uid+"&oldKey="+oldUserID;
				}
			}
		} else {
			if (Globals.regtype.equals("market")) {
				url = "market://details?id=com.galnevel.PathAway";
			} else {								// reg key 
				url = "https://www.vendor.example/account/purchase.php?purchaseType=PW5EXPAndroid&mobile=1&UILang=EN&Bname="+uid+"&oldUser="+uid+"&oldKey="+oldUserID;
			}
		}
		return (url);

	}

	/**
	 * Only LE and PRO have their own manual; every other edition gets the EXP manual.
	 */
	public static String getHelpFilename() {

		String filename = "";

		if (edition == Globals.EDITION_LE) {
			filename = "PW5LEAndroidManual.html";
		} else if (edition == Globals.EDITION_PRO) {
			filename = "PW5PROAndroidManual.html";
		} else {
			filename = "PW5EXPAndroidManual.html"; 
		}

		return filename;
	}

	/**
	 * LE editions pick by adType: below 4 the buy banner, 4 or 5 the express upgrade, 6 and above
	 * the pro upgrade. EXP uses the pro upgrade for 4 to 8 inclusive and its own buy banner
	 * otherwise. PRO always gets its buy banner, and every other edition gets null, meaning no
	 * banner.
	 */
	public static String getAdFilename(int adType) {

		String filename = null;

		if (edition == Globals.EDITION_LE) {
			if (adType < 4) {
				filename = "adbannerbuyle.png";
			} else if (adType < 6) {
				filename = "adbannerupgradetoexpress.png";
			} else {
				filename = "adbannerupgradetopro.png";
			}
		} else if (edition == Globals.EDITION_EXP) {
			if (adType >= 4 && adType <= 8) {
				filename = "adbannerupgradetopro.png";
			} else {
				filename = "adbannerbuyexp.png";
			}
		} else if (edition == Globals.EDITION_PRO) {
			filename = "adbannerbuypro.png";
		} else {
			// no ads
		}

		return filename;
	}
	

	/**
	 * Converts a float coordinate (in degrees) to an integer representing that coordinate times 1 million so
	 * it can be stored in the database or sent to server.
	 * 
	 * @param loc coordinate in degrees
	 * @return coordinate times 1 million
	 */
	public static int FloattoiLoc (float loc) {
		// round instead of truncate
		loc += (loc < 0) ? -0.0000005f : 0.0000005f;
		// The half-unit offset, away from zero, turns the cast's truncation into rounding. For
		// example 0.0000006 becomes 0.0000011, times a million is 1.1, which gives 1; -0.0000004
		// becomes -0.9, which truncates to 0. Float keeps only about seven significant digits, so
		// larger degrees lose their last digits before scaling.
		return (int)(loc * iLOC_MULFACTOR);
	}
	
	/**
	 * Converts an integer coordinate into a float coordinate (to convert from what is sent/returned from the database
	 * to what we use in the program).  It just divides by 1mil.
	 * 
	 * @param iLoc coordinate times 1 million
	 * @return coordinate in degrees
	 */
	public static float iLoctoFloat (int iLoc) {
		// The result is limited to float precision: 123456789 comes back as about 123.45679, not
		// the exact 123.456789.
		return ((float)(iLoc / (float)iLOC_MULFACTOR));
	}
}
