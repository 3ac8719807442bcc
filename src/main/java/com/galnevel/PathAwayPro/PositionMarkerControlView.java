/*
 * Custom view that previews one drawing style from the native library. The constructor sizes its
 * rects from the screen height and loads a background bitmap. onDraw paints that bitmap, then
 * hands the whole measured area to the nativeLib draw routine that dataType selects, passing the
 * current style, size and colours. The colour, fill colour, size and style setters store their
 * value and invalidate so the preview redraws. Touch handling tracks a tap inside mCheckboxRect
 * and flips isCheckDrawn when the finger lifts without a horizontal drag beyond the touch slop.
 */
package com.galnevel.PathAwayPro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.io.InputStream;

public class PositionMarkerControlView extends View { 
	
	private static final String TAG = "PositionMarkerControl";
	/**
	 * Set only when ACTION_DOWN lands inside mCheckboxRect; cleared on every ACTION_UP, so each
	 * gesture is judged on its own.
	 */
	boolean isTouchDown = false;
	int currX;
	int downX;
	private int fillColor = Color.BLACK;
	private int color = Color.WHITE;
	private int size = 6;
	private int style = 1;
	/**
	 * Selects the draw routine in onDraw: 0, 1, 2 and 8 pick specific routines, any other value
	 * with bit 0x10 set picks the dashboard style, and everything else the fore-and-fill style.
	 */
	private int dataType = 0;
	boolean isMovementDetected = false;
	/**
	 * Toggled by each tap that starts inside mCheckboxRect and ends without a horizontal drag.
	 */
	boolean isCheckDrawn = false;
	Rect mViewRect;
	Rect  mCheckboxRect;
	Paint mPaint;
	Bitmap bgBitmap;
	NativeLib nativeLib;
	int mHeight;
	
	public PositionMarkerControlView(Context context) {
		this(context, null);
	}
	public PositionMarkerControlView(Context context, AttributeSet attrs) {
		super(context, attrs);

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		mHeight = metrics.heightPixels;
		
		// Screens whose pixel height is exactly 320 or 240 get the 32-pixel geometry; every other
		// height uses the 48-pixel one.
		if (mHeight == 320 || mHeight == 240) {
			mViewRect = new Rect(0, 0, 32, 32);
			mCheckboxRect = new Rect(0, 12, 25, 32);
		} else {
			mViewRect = new Rect(0, 0, 48, 48);
			mCheckboxRect = new Rect(0, 20, 38, 48);
		}	
			
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.rgb(0x60,0x33,0x11));

		// The cast requires the application object to be a PathAwayApp and fails with
		// ClassCastException otherwise.
		nativeLib = ((PathAwayApp) getContext().getApplicationContext()).getNativeLib();
		
		bgBitmap = loadBitmap(R.drawable.world);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	  // Takes whatever size the parent offers, whatever the spec mode, so the native routines in
	  // onDraw get the full allotted width and height.
	  int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
	  int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
	  setMeasuredDimension(measuredWidth, measuredHeight);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{	
		 final int x = (int) event.getX();
		 final int y = (int) event.getY();

		 switch (event.getAction()) {
		 case MotionEvent.ACTION_DOWN:
			 downX = x;
			 if (mCheckboxRect.contains(x, y)) {
				 isTouchDown = true;
			 }
			 break;

		 case MotionEvent.ACTION_MOVE:

			 currX = (int)event.getX();
			 final int delX = Math.abs(currX - downX); // uses only the horizontal direction 
			 // Once the horizontal distance from the down point exceeds the slop, the gesture
			 // counts as a drag and the release will not toggle; e.g. down at x=10, move to x=40,
			 // slop 16 gives 30 > 16.
			 if (delX > ViewConfiguration.getTouchSlop())
			 {
				 isMovementDetected = true;
			 }

			 break;

		 case MotionEvent.ACTION_UP:
			 // A toggle needs both a down inside mCheckboxRect and no drag; the flags are then
			 // reset for the next gesture.
			 if (!isMovementDetected && isTouchDown)
			 {
				 if (!isCheckDrawn) {
					 isCheckDrawn = true;
				 } else {
					 isCheckDrawn = false;
				 }
				 invalidate();
			 }
			 isTouchDown = false;
			 isMovementDetected = false;
			 break;
		 }
		 // Returning true for every action keeps this view receiving the MOVE and UP events that
		 // follow a DOWN.
		 return true;
	}
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int h = getMeasuredHeight();
		int w = getMeasuredWidth();
		
		// Exceptions from the native draw calls are logged here instead of propagating out of
		// onDraw.
		try {
			
			if (bgBitmap != null) {
				canvas.drawBitmap(bgBitmap,0,0,null);
			}

			if ( dataType == 1 ) {
				nativeLib.drawTrackLineStyle(canvas, 0, 0, w, h, style, size, color);
			} else if ( dataType == 2 ) {
				nativeLib.drawLineStyle(canvas, 0, 0, w, h, style, size, color);
			} else if ( dataType == 0 ) {
				nativeLib.drawPositionMarker(canvas, 0, 0, w, h, style, size, color);
			} else if ( dataType == 8 ) {
				// The north arrow is given only half the measured width.
				nativeLib.drawNorthArrow(canvas, 0, 0, w/2, h, style, size, color);
			} else if (( dataType & 0x10 ) != 0) {	
				nativeLib.drawDashboardStyle(canvas, 0, 0, w, h, style, size, color, fillColor);
			} else {
				nativeLib.drawForeAndFillStyle(canvas, 0, 0, w, h, style, size, color, fillColor);				
			}
			
		} catch (Exception e) { 
			Log.e(TAG, "Error OnDraw", e);		
		}
	}
	
    /**
     * Decodes a raw resource at full resolution and returns null if decoding fails or memory runs
     * out; the stream is closed in every case, and onDraw skips a null bitmap.
     */
    private Bitmap loadBitmap(int id )
    {
    	Bitmap bMap = null;
    	InputStream inputStream = null;
    	try {
    		
    		inputStream = getResources().openRawResource(id);

    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inJustDecodeBounds = false;
    		options.inSampleSize = 1;

    		bMap = BitmapFactory.decodeStream(inputStream, null, options);

    	} catch (IllegalArgumentException e) {
    		Log.e(TAG, "Illegal argument exception.");
    	} catch (OutOfMemoryError e) {
    		Log.e(TAG, "Out of memory error :(");
    	} catch (Exception e) {
			Log.e(TAG, "Failed loadBitmap");			
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					Log.e(TAG, "Failed to close bitmap stream");
				}
			}
		}

    	return bMap;
    }
    
	//interface method to pass back OnChangeChecked Event
	public interface onCheckedChange {
        void onCheckClick(View v);
    }
	
	public void setColor(int color) {
		this.color = color;
		invalidate();
	}
	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
		invalidate();
	}
	public int getColor() {
		return color;
	}
	public int getFillColor() {
		return fillColor;
	}
	public void setSize(int size) {
		this.size = size;
		invalidate();
	}
	public int getSize() {
		return size;
	}
	public void setStyle(int style) {
		this.style = style;
		invalidate();
	}
	public int getStyle() {
		return style;
	}
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
		
}
