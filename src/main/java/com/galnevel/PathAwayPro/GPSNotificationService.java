package com.galnevel.PathAwayPro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

	/**
	 * Service that shows the "GPS is active" status bar notification, either
 	 * as a foreground service or as a plain notification.  The startForeground
 	 * and stopForeground APIs are looked up by reflection so that the service
 	 * still loads where they are not available.
 	 */
	public class GPSNotificationService extends Service {
		
		/**
		 * Parameter types that getMethod must match exactly: startForeground(int, Notification)
		 * and stopForeground(boolean).
		 */
		private static final Class[] mStartForegroundSignature = new Class[] {
	    	int.class, Notification.class};
	    private static final Class[] mStopForegroundSignature = new Class[] {
	    	boolean.class};
				
		private NotificationManager mNM;
		private Method mStartForeground;
	    private Method mStopForeground;
	    /**
	     * Argument arrays are reused on every reflective call instead of being allocated each
	     * time.
	     */
	    private Object[] mStartForegroundArgs = new Object[2];
	    private Object[] mStopForegroundArgs = new Object[1];
		    
	    static final String ACTION_FOREGROUND = "com.galnevel.PathAway.FOREGROUND";
		static final String ACTION_BACKGROUND = "com.galnevel.PathAway.BACKGROUND";
		/**
		 * Records the mode chosen by the last command, so onDestroy knows whether to leave the
		 * foreground or cancel the plain notification.
		 */
		private boolean isForeground = false;

		// Channel ID for the PathAway GPS notification on API 26 and above
		String gpsChannel = "com.galnevel.PathAway";
 
	    // This is a wrapper around the startForeground method, called only
	    // if it was found by reflection.
	    void startForegroundCompat(int id, Notification notification) {
	        // If the reflective lookup failed, this does nothing.
	        if (mStartForeground != null) {
	            mStartForegroundArgs[0] = Integer.valueOf(id);
	            mStartForegroundArgs[1] = notification;
	            try {
	                mStartForeground.invoke(this, mStartForegroundArgs);
	            } catch (InvocationTargetException e) {
	                // Should not happen.
	                Log.w("PathAway", "Unable to invoke startForeground", e);
	            } catch (IllegalAccessException e) {
	                // Should not happen.
	                Log.w("PathAway", "Unable to invoke startForeground", e);
	            }
	        }
	    }
		    
	    // This is a wrapper around the stopForeground method, called only
	    // if it was found by reflection.
	    void stopForegroundCompat(int id) {
	        if (mStopForeground != null) {
	            // TRUE also removes the notification when leaving the foreground, so the id
	            // argument is not needed.
	            mStopForegroundArgs[0] = Boolean.TRUE;
	            try {
	                mStopForeground.invoke(this, mStopForegroundArgs);
	            } catch (InvocationTargetException e) {
	                // Should not happen.
	                Log.w("PathAway", "Unable to invoke stopForeground", e);
	            } catch (IllegalAccessException e) {
	                // Should not happen.
	                Log.w("PathAway", "Unable to invoke stopForeground", e);
	            }
	        }
	    }

	    @Override
	    public IBinder onBind(Intent intent) {
	        return null;
	    }
		    
	    public void onCreate() {
	        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	        // Without a NotificationManager the lookup is skipped, and later start calls return
	        // before handling any command.
	        if(mNM == null) return;

		    // Look the methods up by reflection to avoid verify errors on
	        // devices with an earlier version of the API.
	        try {
	            mStartForeground = getClass().getMethod("startForeground",
	                    mStartForegroundSignature);
	            mStopForeground = getClass().getMethod("stopForeground",
	                    mStopForegroundSignature);
	        } catch (NoSuchMethodException e) {
	            // Running on an older platform.
	            mStartForeground = mStopForeground = null;
	        }
	    }

	    @Override
	    public void onDestroy() {
	        // Make sure our notification is gone.
	    	if(isForeground)
    			stopForeground(true);
    		else if(mNM != null)
        	    mNM.cancel(2727);
	    }

	    @Override
	    public void onStart(Intent intent, int startId) {
	        if(mNM == null) return;
	        handleCommand(intent);
	    }

	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	    	// With START_STICKY the system may recreate the service and pass a null intent, which
	    	// handleCommand treats as a foreground request.
	    	if(mNM == null) return START_STICKY;
	    	handleCommand(intent);
	        return START_STICKY;
	    }
	    
	    /*
	     * Builds the PendingIntent that opens the main activity when the
	     * notification is tapped.
	     * @param message
	     * @return PendingIntent
	     */
	    PendingIntent getDialogPendingIntent(String message) {
	    	// The request code is the message's hashCode, so different messages get distinct
	    	// PendingIntents and the same message reuses one.
	    	return PendingIntent.getActivity(this, message.hashCode(), 
	    		(new Intent(this,com.galnevel.PathAwayPro.PathAwayPro.class))
	    			.putExtra(Intent.EXTRA_TEXT, message)
	    			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
	    		PendingIntent.FLAG_IMMUTABLE);
	    } 

	    void handleCommand(Intent intent) {
	    	// A null intent, or one with no action, is handled as ACTION_FOREGROUND.
	    	String action = (intent != null) ? intent.getAction() : null;
	    	if(action == null)
	    		action = ACTION_FOREGROUND;
        	if(ACTION_FOREGROUND.equals(action) || ACTION_BACKGROUND.equals(action)) {
	        
      		    CharSequence text = getText(R.string.pw59gpsisactive);
       		    NotificationCompat.Builder b;

        		Resources r = getResources();

        		NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        		if(r == null || nMgr == null) return;

        		// Channels exist only from API 26, so older versions never use this id.
        		String chan = "";
        	    if(Build.VERSION.SDK_INT >= 26)
        	    	chan = createChannel();

        		b = new NotificationCompat.Builder(this,chan);
        		// The PendingIntent to launch our activity if the user selects this notification
        		b.setContentIntent(
                        getDialogPendingIntent("Tapped the notification entry.") )
                    .setSmallIcon(R.mipmap.ic_launcherfree)
                    .setTicker(text)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(text);
        		Notification notification = b.build();
        		// Both modes use id 2727, the same id onDestroy cancels, so switching modes
        		// replaces the single notification.
        		if(ACTION_FOREGROUND.equals(action)) {
        			isForeground = true;
        			/* Move this service to the foreground. */
        			startForeground(2727, notification);
        	    } else if(ACTION_BACKGROUND.equals(action)) {
        			isForeground = false;
        			/* Hide this service from the foreground, and show it as a status bar notification instead. */
        			stopForegroundCompat(2727);
        			nMgr.notify(2727, notification);
	    		}
	    	}
	    }

		    
		/**
		 * If the channel already exists, the system keeps the user's settings for it, so
		 * importance and lights apply only on first creation.
		 */
		private synchronized String createChannel() {
    		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE) ;
    		
    		String name = gpsChannel;
    		// LOW importance shows the notification without making a sound.
    		int importance = NotificationManager.IMPORTANCE_LOW;
    		NotificationChannel mChannel = new NotificationChannel(gpsChannel, name, importance) ;
    		
    		mChannel.enableLights(true) ;
    		mChannel.setLightColor(Color.BLUE) ;
        	if(mNotificationManager != null)
        	    mNotificationManager.createNotificationChannel(mChannel);
        	else
        		stopSelf();
        	
        	return gpsChannel;
		}
	}
