/*
 * Lets the user choose how deep to zoom for an offline map download and shows an estimate of its
 * size and time. onCreate reads the zoom range and area type from the launching intent. If the
 * caller's scale is inverted, it flips each value to 18 minus itself, and it sets up a slider with
 * five ticks per zoom level. Moving the slider updates endZoom and calls displayUsageStats, which
 * asks the native library for a count and turns it into the text. OK returns the range on the
 * caller's scale with RESULT_OK, and Cancel returns RESULT_CANCELED.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class OfflineWebmapsDialog extends Activity {
    NativeLib nativeLib;
    int dataIndex = 0;
    int unitsIndex = 0;
    /**
     * These defaults apply only when the intent has no extras. If extras exist, all four values
     * are read from them, and Bundle.getInt gives 0 for any missing key.
     */
    int startZoom = 10;
    int endZoom = 18;
    int maxZoom = 20;
    int areaType = 0;
    /**
     * Set when the caller's start zoom is above its max zoom. The fields then hold 18 minus the
     * caller's values, so the slider math always counts upward from startZoom. Every value sent to
     * the native library or back to the caller is flipped again.
     */
    boolean invertZoom = false;
    
    private SeekBar zoomBar;
    private TextView zoomBarValue;

    
    private void displayUsageStats() {
    	int requiredTileCount;
    	// In inverted mode the native call gets the caller's own scale back; for example, a
    	// startZoom of 10 is passed as 8.
    	if(invertZoom)	requiredTileCount = nativeLib.calcSpaceRequiredForOfflineMaps(18 - startZoom, 18 - endZoom);
    	else requiredTileCount = nativeLib.calcSpaceRequiredForOfflineMaps(startZoom, endZoom);
        // Each counted tile adds five size units, shown with the KB label below 1000 and with the
        // MB label from 1000 up.
        int spaceRequired = requiredTileCount * 5;
        
        TextView sizeTextView = (TextView) findViewById(R.id.estsizemb);
        TextView timeTextView = (TextView) findViewById(R.id.esttime);
        String spaceStr;
        String timeStr;
        
        if(spaceRequired < 1000) {
        	spaceStr = Integer.toString(spaceRequired)+" "+ getResources().getText(R.string.gpsadvancedkblabel);
        }
        else {
        	// Rounds to the nearest thousand: 1499 becomes 1999/1000 = 1, while 1500 becomes
        	// 2000/1000 = 2.
        	spaceRequired = (int)((spaceRequired + 500) / 1000);
        	spaceStr = Integer.toString(spaceRequired) + " " + getResources().getText(R.string.pw58mbstring);
        }
        sizeTextView.setText(spaceStr);
        
        // Time estimate counts one second per tile; shown in minutes above 120 tiles
        if(requiredTileCount > 120) {
        	// Adding 30 rounds to the nearest minute: 150 tiles gives 180/60 = 3, and 130 tiles
        	// gives 160/60 = 2.
        	int requiredTime = (int) ((requiredTileCount + 30) / 60);
        	timeStr = Integer.toString(requiredTime) + " " + getResources().getText(R.string.pw59minuteshortstring);
        }
        else timeStr = Integer.toString(requiredTileCount) + " " + getResources().getText(R.string.pw59secstring);
        timeTextView.setText(timeStr);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get back the reference to the native Lib if it exists.
        nativeLib = ((PathAwayApp) getApplicationContext()).getNativeLib();
        nativeLib.setActiveActivity(this);
        
        setContentView(R.layout.offline_webmaps_dialog);
        setTitle(R.string.pw59downloadforofflineusestring);
        Bundle extras = getIntent().getExtras();			
		if (extras != null) {
				startZoom = extras.getInt("startZoom");
				endZoom = extras.getInt("endZoom");
				maxZoom = extras.getInt("maxZoom");
				areaType = extras.getInt("areaType");
		    	// Example: start 8, end 2 and max 0 arrive, and become start 10, end 16 and max
		    	// 18.
		    	if(startZoom > maxZoom){
		    		invertZoom = true;
		    		startZoom = 18 - startZoom;
			    	endZoom = 18 - endZoom;
			    	maxZoom = 18 - maxZoom;
		    	}
			}
		
		RadioGroup areaTypeSelector = (RadioGroup) findViewById(R.id.areatype);
		// Relies on the radio button ids running in order from R.id.visibleview, so that areaType
		// is an offset. The group is hidden, so the user can't change the choice.
		areaTypeSelector.check(areaType + R.id.visibleview);
		areaTypeSelector.setVisibility(View.GONE);
    	
    	 // Get the seekbar settings
        zoomBar = (SeekBar) findViewById(R.id.zoom_bar);
        if(zoomBar != null) {
        	// When start equals max there is no range to pick, so the slider is hidden and endZoom
        	// keeps the value passed in.
        	if(maxZoom == startZoom) zoomBar.setVisibility(View.GONE);
        	else {
        		// Start 10, max 18 and end 16 give a slider max of 40 and a progress of 30. The
        		// listener is attached only after this setProgress call.
        		zoomBar.setMax((maxZoom - startZoom) * 5);
        		zoomBar.setProgress((endZoom - startZoom) * 5);
        		zoomBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        	}
        }
        zoomBarValue = (TextView) findViewById(R.id.zoom_value);
        // Shows the estimate for the range as passed in, before the user touches the slider.
        displayUsageStats();
        if(zoomBarValue != null) zoomBarValue.setText(Integer.toString(endZoom));

		// Watch for button clicks.
		Button button = (Button)findViewById(R.id.cancel);
		
		button = (Button)findViewById(R.id.ok);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
	    			// Return the values from the dialog box back to the main activity.
	    			int checkedRadioButton = ((RadioGroup) findViewById(R.id.areatype)).getCheckedRadioButtonId();
	    			areaType = checkedRadioButton - R.id.visibleview;
	    			
	    			Bundle bundle = new Bundle();
					bundle.putString("result", "ok" );
					bundle.putInt("areaType", areaType);
					// Flips back to the caller's scale; for example, internal start 10 and end 16
					// go out as 8 and 2.
					if(invertZoom){
						bundle.putInt( "endZoom", 18 - endZoom );
		    			bundle.putInt("startZoom", 18 - startZoom);
					}else{
						bundle.putInt( "endZoom", endZoom );
		    			bundle.putInt("startZoom", startZoom);
					}
					
					Intent mIntent = new Intent();
					mIntent.putExtras(bundle);
					setResult(RESULT_OK, mIntent);

					// Close
					finish();
			}
		});
        
    	// Watch for button clicks.
		button = (Button)findViewById(R.id.cancel);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("result", "CANCEL" );

				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				setResult(RESULT_CANCELED, mIntent);

				// Close
				finish();
			}
		});
    }
    
    private final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
                // Truncating (progress+1)/5 moves to the next level one tick before each multiple
                // of five: progress 3 gives 0, progress 4 gives 1, and progress 40 gives 8.
                int barvalue = (int)((float)(progress + 1) / 5);
        		endZoom = startZoom + barvalue;   // NOTE the +1 to provide tie breaker after division
        		zoomBarValue.setText(Integer.toString(endZoom));
                
                displayUsageStats();
			}
			
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}     
    };

}
