/*
 * Acts as a drag handle that resizes the main activity's tiled help panel as the finger moves. On
 * touch down it records the raw screen position and the panel's current height and width from the
 * main activity. Each move takes the offset from that start point, subtracts it from the starting
 * size, and bounds the result through Globals; the activity is asked to resize only when the
 * bounded value differs from its current one. Portrait orientation drives the height from vertical
 * drags, and any other orientation drives the width from horizontal drags. On release the current
 * size is bounded again and passed to the activity's finish method.
 */
package com.galnevel.PathAwayPro;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.LinearLayout;

class TiledHelpSizerView extends LinearLayout {

	NativeLib nativeLib;
	
	/**
	 * mX/mY hold the latest raw touch position, and startX/startY hold the position at touch down;
	 * every offset is measured from the start values.
	 */
	float mX, mY;
	float startX, startY;
	
	/**
	 * Density and screen size are read once in the constructor, and the orientation is fixed by
	 * the caller, so later rotation does not change them.
	 */
	float gScreenDensity=(float)1.0;
	int screenWd = 0;
	int screenHt = 0;
	
	int startHeight = 0;
	int startWidth = 0;
	
	long mStartTime;
	boolean isTouchDown = false;
	boolean isTapAndHold = false;
	
	int gOrientation = Configuration.ORIENTATION_PORTRAIT;
	
	public TiledHelpSizerView(Context context, int orient) {
		super(context);
		nativeLib = ((PathAwayApp)context.getApplicationContext()).getNativeLib();
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		gScreenDensity = metrics.density;
		screenWd = metrics.widthPixels;
		screenHt = metrics.heightPixels;
		gOrientation = orient;
		setBackgroundColor(Color.BLACK);
	}	
	
    // respond to touch events  
    private void touch_start(float x, float y) {  
    	mX = x;  
    	startX = x;  
        mY = y;  
        startY = y;
        isTouchDown = true;
        isTapAndHold = false;
        PathAwayPro mainActivity = ((PathAwayApp)getContext().getApplicationContext()).getMainActivity();
        // The sizes are captured here so each move computes from the size at touch down, not from
        // the size left by the previous move.
        startHeight = mainActivity.tiledHelpHeight;
        startWidth = mainActivity.tiledHelpWidth;
        mStartTime = SystemClock.uptimeMillis();
    }  
    
    private void touch_move(float x, float y) {  
    	PathAwayPro mainActivity = ((PathAwayApp)getContext().getApplicationContext()).getMainActivity();
    	mX = x;  
        mY = y;
        	if(gOrientation == Configuration.ORIENTATION_PORTRAIT) {
            int curTiledHelpHeight = mainActivity.tiledHelpHeight;
        	// Dragging up makes diffY negative and grows the panel: with start height 300 and y
        	// going from 500 to 450, diffY is -50 and newHeight is 350.
        	int diffY = (int)(mY - startY);
        	int newHeight = startHeight - diffY;
        	int boundedSize = Globals.restrictTiledDashHeight(newHeight, screenWd, screenHt, 3, 4);
            // Repeated move events that land on the same bounded size make no resize call.
            if (curTiledHelpHeight != boundedSize)
        		mainActivity.resizeTiledHelpHeight(boundedSize);
        	}
        	else {
            	int diffX = (int)(mX - startX);
            	int curTiledHelpWidth = mainActivity.tiledHelpWidth;
            	// Dragging left grows the width in the same way: with start width 200 and x going
            	// from 400 to 380, newWidth is 220.
            	int newWidth = startWidth - diffX;
            	int boundedWidth = Globals.restrictTiledDashWidth(newWidth, screenWd, screenHt, 3, 4);
            	if(boundedWidth != curTiledHelpWidth)
            		mainActivity.resizeTiledHelpWidth(boundedWidth);
        	}
    }  
    
    private void touch_up(float x, float y) {  
    	PathAwayPro mainActivity = ((PathAwayApp)getContext().getApplicationContext()).getMainActivity();
    	mX = x;  
        mY = y;
        isTouchDown = false;
        final int minSizeDP = 7;
		final int maxSizeDP = 8;
		// On release the size already applied during the moves is bounded again rather than
		// recomputed from the offset.
		if(gOrientation == Configuration.ORIENTATION_PORTRAIT) {
			int diffY = (int)(mY - startY);
			int curTiledHelpHeight = mainActivity.tiledHelpHeight;
			int boundedSize = curTiledHelpHeight;
			if(diffY>0)
 				boundedSize = Globals.restrictTiledDashHeight(curTiledHelpHeight, screenWd, screenHt, minSizeDP, maxSizeDP);
 			else
 				boundedSize = Globals.restrictTiledDashHeight(curTiledHelpHeight, screenWd, screenHt, minSizeDP, maxSizeDP);
 			mainActivity.finishResizeTiledHelpHeight(boundedSize);
		}
		else {
			int curTiledHelpWidth = mainActivity.tiledHelpWidth;
			int boundedWidth = Globals.restrictTiledDashWidth(curTiledHelpWidth, screenWd, screenHt, minSizeDP, maxSizeDP);
			mainActivity.finishResizeTiledHelpWidth(boundedWidth);
		}
    }

    @Override 
    public boolean onTouchEvent(MotionEvent event) {	
    	// Raw screen coordinates are used, not view-relative ones, so the offset does not depend
    	// on where this view sits.
    	float x = event.getRawX();
	    float y = event.getRawY();

	    switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	            touch_start(x, y);
	            break;
	        case MotionEvent.ACTION_MOVE:
	            touch_move(x, y);
	            break;
	        case MotionEvent.ACTION_UP:
	            touch_up(x, y);
	            break;
	        // Other actions, including ACTION_CANCEL, return false, so a cancelled gesture never
	        // reaches touch_up and the finish method is not called.
	        default:
	        	return false; 
	    }
	    return true;
    }
    
}
