/*
 * An Application subclass that holds state shared by the whole process. This includes a static
 * application context, the main activity, the lazily made NativeLib, the database, two bitmaps, a
 * loading stage and license, online and battery flags. canDrawOnScreen and the online and battery
 * setters send work to the native library only when it exists and the loading stage is 0. Static
 * progress dialog helpers post their updates through the main activity's runOnUiThread, so
 * setMainActivity must be called before any of them.
 */
package com.galnevel.PathAwayPro;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Debug;

public class PathAwayApp extends Application {
	private static final String TAG = "App";
	/**
	 * Null until onCreate runs, after which getAppContext returns the application context.
	 */
	private static Context context;

	/**
	 * Static even though it is set through an instance method, so the static progress helpers can
	 * reach it. It stays null until setMainActivity is called.
	 */
	private static PathAwayPro mainActivity = null;

	public void setMainActivity(PathAwayPro mainActivity) {
  	    PathAwayApp.mainActivity = mainActivity;
	  }
	  
	public PathAwayPro getMainActivity()  {
		return mainActivity;
	}

	public static Context getAppContext() {
		return context;
	}	
	
	/**
	 * Loading stage, where 0 means fully loaded. getNativeLib sets it to 2 when it creates the
	 * library.
	 */
	private int appLoading = 0;
	private boolean registrationDone = true;
	private boolean trialDone = true;
	private boolean licenseValid = true;
	private int latestUpdateVersion = 0;
		
	private NativeLib nativeLib = null;
	public PathAwayDB pathAwayDB = null;
	 
	private Bitmap mMapBitmap = null;
	private Bitmap mVectorBitmap = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		licenseValid = true;
		context = getApplicationContext();
	}
	
	// Some things are not yet ready to draw to the screen. Other draw calls use this method to know when
	// they can really draw.
	boolean canDrawOnScreen() {
		
		if(nativeLib == null ) return false;
		if(Globals.gDatabaseOperationInProgress || Globals.gInJNIBackgroundThread) return false;
		if(getAppLoading() != 0) return false;  // not fully loaded
		if(Globals.edition == 17 && !(nativeLib.isRegistered())) return false;
		
		return true;
	}
	
	public void setNativeLib(NativeLib lib)
	{
		nativeLib = lib;
	}
	
	public void setInvalidLicense( boolean invalid )
	{
		Globals.LogD("App", "setLicense: " +invalid );
		licenseValid = !invalid;
	}
	
	public boolean isLicenseValid()
	{
		if( !licenseValid )
		{
			Globals.LogD("App", "Not Licensed");
		}
		return licenseValid;
	}
	
	public NativeLib getNativeLib() {
  	    	if( nativeLib == null ) {
  	    		// In DEBUG builds this blocks until a debugger attaches.
  	    		if(Globals.DEBUG) Debug.waitForDebugger();  // Wait for the debugger BEFORE creating the new NativeLib()
  	    		nativeLib = new NativeLib();
  	    		setAppLoading( 2 );
  	    	}
  	    return nativeLib;
  	}
	
	public void setPathAwayDB(PathAwayDB db) {
		pathAwayDB = db;
	}
	
	public PathAwayDB getPathAwayDB() {
  	    	return pathAwayDB;
  	}
	 
	/**
	 * Returns the same bitmap it was given, so calls can be chained.
	 */
	public Bitmap setMapBitmap(Bitmap bitmap){
		mMapBitmap = bitmap;
		return mMapBitmap;
	}

	public Bitmap getMapBitmap(){
		return mMapBitmap;
	}
	
	public Bitmap setVectorBitmap(Bitmap bitmap){
		mVectorBitmap = bitmap;
		return mVectorBitmap;
	}

	public Bitmap getVectorBitmap(){
		return mVectorBitmap;
	}
	
	public void setAppLoading(int loadingStage) {appLoading = loadingStage;}
	
	public int getAppLoading() {return appLoading;}
	
	public static ProgressDialog progressDialog = null;
	
	/**
	 * Replaces any earlier static dialog but does not show the new one; the caller must show it.
	 * Its max of 100 lets setProgress take a percentage.
	 */
	public static void createProgressDialog(Context context, String title, String message) {
		progressDialog = new ProgressDialog(context);
	    progressDialog.setTitle(title);
	    progressDialog.setMessage(message);
	    progressDialog.setIndeterminate(false);
	    progressDialog.setCancelable(false);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    progressDialog.setMax(100);
	}
	
	public static void finishProgress() {
		if(progressDialog != null) progressDialog.dismiss();
		progressDialog = null;
	}
	
    public static void setProgress(int pct){
    	if (progressDialog == null) {
    		return;
        }
    	
	    // The Thread is never started. runOnUiThread uses it only as a Runnable, so run executes
	    // on the main thread.
	    Thread t = new Thread(){
	        public void run(){
        		// Checked again inside run because finishProgress may clear the dialog before the
        		// posted update runs.
        		if(progressDialog != null) progressDialog.setProgress(pct);
	        }
	    };
	    mainActivity.runOnUiThread(t);  // t.start() does not allows us to update UI from a non-UI thread.
	}
    
    public static boolean progressDialogShowing() {
    	if (progressDialog != null && progressDialog.isShowing()) return true;
    	return false;
    }
    
public static void setProgressTitle(final String msg){
	    Thread t = new Thread(){
	        public void run(){
                if(progressDialog != null) progressDialog.setTitle(msg);
	        }
	    };
	    mainActivity.runOnUiThread(t);
    }
    
public static void setProgressMessage(final String msg){
	    Thread t = new Thread(){
	        public void run(){
                if(progressDialog != null) progressDialog.setMessage(msg);
	        }
	    };
	    mainActivity.runOnUiThread(t);
    }
    

    public void setOnlineState(int onLineState) {
		if(nativeLib != null) {
			// The global is updated even while loading, so getOnlineState shows the new state.
			// Nothing at all is stored while nativeLib is null.
			Globals.onLineState = onLineState;
        	// Only pass the state to the library once loading has finished.
        	if(getAppLoading() == 0)	nativeLib.setOnlineState(onLineState);
        }	
    }
    
    
    public void setBatteryState(int batteryPct, boolean isCharging) {
    	// Only for edition 17, once the library is loaded
  		if(Globals.edition != 17 || nativeLib == null ||
		getAppLoading() != 0) return;
		
    	// The globals are updated only when the state is forwarded. A call that was gated out
    	// leaves them unchanged, so the next getBatteryState sees a difference and tries again.
    	Globals.batteryPct = batteryPct;
    	Globals.batteryCharging = isCharging;
    	nativeLib.setBatteryState(batteryPct, isCharging);
    }
    
    public void getBatteryState() {
    	
    	if(Globals.edition != 17) return;
    	
    	// Passing a null receiver returns the sticky battery-changed intent without registering
    	// anything.
    	Intent iBatteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	int iCurrentLevel = iBatteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    	int iBatteryLevel = iBatteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    	int iScaleLevel   = iBatteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

    	// Integer division truncates: level 45 on scale 100 gives 45, and level 2 on scale 3 gives
    	// 66.
    	int batteryPct = iBatteryLevel * 100 / iScaleLevel;
    	int isCharging = iCurrentLevel == BatteryManager.BATTERY_STATUS_CHARGING ? 1 : 0;
    	Globals.LogD("GetBatteryState","Battery Status: "+batteryPct+"%" + " Charging: "+(isCharging != 0 ? "Yes" : "No"));
    	
    	// Did it Change?
    	if(Globals.batteryPct != batteryPct || Globals.batteryCharging !=(isCharging != 0)) {
    		setBatteryState(batteryPct, isCharging != 0);
    	}

    }
    
    public int getOnlineState() {
    		return Globals.onLineState;
    }
    
    public int getLatestUpdateVersion() { return(latestUpdateVersion); }
    public void setLatestUpdateVersion(int vers) {    	latestUpdateVersion = vers;    }
}
