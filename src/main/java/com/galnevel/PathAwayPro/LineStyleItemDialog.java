/*
 * Shows a screen for editing one drawing style: line colour, fill colour, size, the style bits in
 * dataIndex, and two dash-placement options. onCreate reads the starting values and defaults from
 * the intent extras, wires the controls, and calls setColorValues. setColorValues copies the
 * active colour into the RGBA sliders and labels and sends the full style to the preview.
 * colorState chooses whether the four sliders edit dataColor or dataFillColor, and every colour
 * path ends in setColorValues. OK returns the edited values with RESULT_OK, and Cancel returns
 * RESULT_CANCELED with only a "CANCEL" marker.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import yuku.ambilwarna.AmbilWarnaDialog;

public class LineStyleItemDialog extends Activity {
    private SeekBar mR;
    private SeekBar mG;
    private SeekBar mB;
    private SeekBar mT;
    private TextView mRValue;
    private TextView mGValue;
    private TextView mBValue;
    private TextView mTValue;
    private TextView mSValue;
    private TextView mFillRValue;
    private TextView mFillGValue;
    private TextView mFillBValue;
    private TextView mFillTValue;
    private Integer mTempColor;
    private PositionMarkerControlView mPreview;
    private static final int ALPHA = 255;
    
    
    /**
     * Style bit flags: bit 1 is "show points" and bit 2 is "show turns". The whole value is sent
     * to the preview through setStyle and returned on OK.
     */
    int dataIndex = 0;
    int dataSize = 0;
    int dataColor = 0;
    int dataFillColor = 0;
    int defaultColor = Color.RED;
    int defaultFillColor = Color.RED;
    int defaultSize = 3;
    int defaultStyle = 0;
    /**
     * Dash placement values 1, 2 and 0, edited through the spinners and returned unchanged if
     * those spinners stay hidden.
     */
    int dashPortraitOpt = 0;
    int dashLandscapeOpt = 0;
    /**
     * Bitmask that controls which sections appear: bit 4 hides the size row and shows the
     * colour/fill toggles, and bit 0x10 shows the dash spinners. The point and turn checkboxes
     * appear only when the value is exactly 1. It stays 1 only when there are no extras, because a
     * bundle without the key gives 0.
     */
    int dataType = 1;
    int colorState = 0;  // 0-line color, 1-fill color
    /**
     * The order of these strings sets the spinner positions that the dash option mappings below
     * rely on.
     */
    int[] iDashListItems = {
            R.string.topstring,
            R.string.rightstring,
            R.string.overlaystring
    };
    
    /**
     * Builds one ARGB colour from all four sliders, whichever slider moved. For example, R=255,
     * G=0, B=0, T=128 gives 0x80FF0000. setColorValue then stores that colour into the active slot
     * and refreshes the controls.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged( final SeekBar seekBar, int progress, final boolean fromUser ) {
            final int red = mR.getProgress();
            final int green = mG.getProgress();
            final int blue = mB.getProgress();
            final int alpha = mT.getProgress();
            final int color = Color.argb(alpha, red, green, blue);

            mRValue.setText(Integer.toString(red));
            mGValue.setText(Integer.toString(green));
            mBValue.setText(Integer.toString(blue));
            mTValue.setText(Integer.toString(alpha));
            setColorValue(color);
        }

        @Override
        public void onStartTrackingTouch( final SeekBar seekBar ) {
        }

        @Override
        public void onStopTrackingTouch( final SeekBar seekBar ) {
        }
    };
    /**
     * Size changes bypass setColorValues and go straight into dataSize and the preview.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekBarSizeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged( final SeekBar seekBar, int progress, final boolean fromUser ) {
            dataSize = seekBar.getProgress();
            mSValue.setText(Integer.toString(dataSize));
            mPreview.setSize(dataSize);
        }

        @Override
        public void onStartTrackingTouch( final SeekBar seekBar ) {
        }

        @Override
        public void onStopTrackingTouch( final SeekBar seekBar ) {
        }
    };

    /**
     * Finds the four colour sliders again and attaches the given listener; passing null detaches
     * them.
     */
    private void setColorListeners( SeekBar.OnSeekBarChangeListener theListener ) {
        mR = (SeekBar) findViewById(R.id.red);
        mR.setOnSeekBarChangeListener(theListener);
        mG = (SeekBar) findViewById(R.id.green);
        mG.setOnSeekBarChangeListener(theListener);
        mB = (SeekBar) findViewById(R.id.blue);
        mB.setOnSeekBarChangeListener(theListener);
        mT = (SeekBar) findViewById(R.id.transparency);
        mT.setOnSeekBarChangeListener(theListener);
    }
    
    /**
     * Needs mPreview already assigned, because it is dereferenced below. It is therefore first
     * called from onCreate after the preview lookup.
     */
    private void setColorValues() {
        int color;
        if( colorState == 0 )
            color = dataColor;
        else
            color = dataFillColor;
        // detach listeners so the programmatic updates below don't feed back
        setColorListeners( null );
        mR = (SeekBar) findViewById(R.id.red);
        mR.setProgress(Color.red(color));
        mG = (SeekBar) findViewById(R.id.green);
        mG.setProgress(Color.green(color));
        mB = (SeekBar) findViewById(R.id.blue);
        mB.setProgress(Color.blue(color));
        mT = (SeekBar) findViewById(R.id.transparency);
        mT.setProgress(Color.alpha(color));
        
        mRValue = (TextView) findViewById(R.id.red_value);
        mRValue.setText(Integer.toString(Color.red(color)));
        mGValue = (TextView) findViewById(R.id.green_value);
        mGValue.setText(Integer.toString(Color.green(color)));
        mBValue = (TextView) findViewById(R.id.blue_value);
        mBValue.setText(Integer.toString(Color.blue(color)));
        mTValue = (TextView) findViewById(R.id.transparency_value);
        mTValue.setText( Integer.toString( Color.alpha(color) ) );
        // The preview always receives both colours, whichever one the sliders are editing.
        mPreview.setColor( dataColor );
        mPreview.setFillColor( dataFillColor );
        mPreview.setSize(dataSize);
        mPreview.setStyle(dataIndex);
        
        setColorListeners( mSeekBarChangeListener );
    }
    
    private void notifyColorChanged() {
        setColorValues();
    }
    
    /**
     * Writes the colour into the slot chosen by colorState, then resynchronises the sliders,
     * labels and preview.
     */
    public void setColorValue( int iColor ) {
        if( colorState == 0 )
            dataColor = iColor;
        else
            dataFillColor = iColor;
        setColorValues();
    }
    
    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.linestyle_dialog);
        Bundle extras = getIntent().getExtras();
        if( extras != null) {
            dataType = extras.getInt("dataType");
            dataIndex = extras.getInt("dataIndex");
            dataSize = extras.getInt("dataSize");
            dataColor = extras.getInt("dataColor");
            dataFillColor = extras.getInt("dataFillColor");
            defaultStyle = extras.getInt("defaultStyle");
            defaultSize = extras.getInt("defaultSize");
            defaultColor = extras.getInt("defaultColor");
            defaultFillColor = extras.getInt("defaultFillColor");
            dashPortraitOpt = extras.getInt("portraitOpt");
            dashLandscapeOpt = extras.getInt("landscapeOpt");
            // If the extras lack "titleID", the generic colour-style title is used, the same as
            // when there are no extras at all.
            int titleID = extras.getInt("titleID", R.string.colorstyleform);
            setTitle( getResources().getText(titleID) );
        } else {
            setTitle( getResources().getText(R.string.colorstyleform) );
        }
        mSValue =  (TextView) findViewById(R.id.size_value);
        mSValue.setText(Integer.toString(dataSize));
        SeekBar mSSlider = (SeekBar) findViewById(R.id.size_slider);
        mSSlider.setProgress(dataSize);
        mSSlider.setOnSeekBarChangeListener( mSeekBarSizeChangeListener );
        
        ToggleButton colorButton = (ToggleButton) findViewById(R.id.colorbutton);
        colorButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                ToggleButton pointView = (ToggleButton) view;
                // Checking the colour button selects line colour, and unchecking it switches to
                // fill. The fill button is set to the opposite state so exactly one toggle stays
                // checked.
                colorState = pointView.isChecked() ? 0 : 1;
                ToggleButton fillButton = (ToggleButton) findViewById(R.id.fillbutton);
                fillButton.setChecked( colorState == 1 );
                setColorValues();
            }
        });

        ToggleButton fillButton = (ToggleButton) findViewById(R.id.fillbutton);
        fillButton.setOnClickListener( new View.OnClickListener() { 
            @Override
            public void onClick(final View v) {
                ToggleButton pointView = (ToggleButton) v;
                // Mirror of the colour button: checking fill selects fill colour and unchecks the
                // colour button.
                colorState = pointView.isChecked() ? 1 : 0;
                ToggleButton colorButton = (ToggleButton) findViewById(R.id.colorbutton);
                colorButton.setChecked( colorState == 0 );
                setColorValues();
            }
        });
        
        TableRow secondRow = (TableRow) findViewById( R.id.sizesection );
        // For example, a dataType of 5 (1 | 4) hides the size row and, through the block below,
        // shows the colour/fill toggles.
        if( (this.dataType & 4) != 0 ) // hide the size section
            secondRow.setVisibility( View.GONE );
        else
            secondRow.setVisibility( View.VISIBLE );

        if( (this.dataType & 4) != 0 ) {
            LinearLayout colorToggleSection = (LinearLayout) findViewById( R.id.colortogglesection );
            colorToggleSection.setVisibility( View.VISIBLE );
            colorButton.setVisibility( View.VISIBLE );
            fillButton.setVisibility( View.VISIBLE );
            // colorState is still 0 at this point, so the colour toggle starts checked and fill
            // starts unchecked.
            colorButton.setChecked( colorState == 0);
            fillButton.setChecked( colorState == 1);
            colorToggleSection.setVisibility( View.VISIBLE );
        }
        CheckBox showPointsView = (CheckBox)findViewById(R.id.showpoints);
        // An exact comparison, not a bit test, so a dataType of 5 hides both checkboxes even
        // though bit 1 is set.
        if( dataType == 1 ) {
            showPointsView.setVisibility( View.VISIBLE );
            showPointsView.setChecked((dataIndex & 1) != 0);
        } else {
            showPointsView.setVisibility( View.GONE );
        }
        showPointsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                final CheckBox pointView = (CheckBox) v;
                if( pointView.isChecked() ) {
                    dataIndex = dataIndex | 1;
                } else {
                    dataIndex = dataIndex & ~1;
                }
                // Resends the changed style bits to the preview through setColorValues.
                notifyColorChanged();
            }
        });
        
        CheckBox showTurnsView = (CheckBox)findViewById(R.id.showturns);
        if( dataType == 1 ) {
            showTurnsView.setVisibility( View.VISIBLE );
            showTurnsView.setChecked((dataIndex & 2) != 0);
        } else {
            showTurnsView.setVisibility( View.GONE );
        }
        showTurnsView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                final CheckBox turnsView = (CheckBox) v;
                if( turnsView.isChecked() ) {
                    dataIndex = dataIndex | 2;
                } else {
                    dataIndex = dataIndex & ~2;
                }
                notifyColorChanged();
            }
        });
        
        // The "cancel" view acts as the Cancel button; its listener is attached at the end of
        // onCreate.
        Button doneButton = (Button)findViewById(R.id.cancel);
        Button okButton = (Button) findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reads the size from the slider again instead of trusting the field, so the
                // returned size matches what the slider shows.
                SeekBar mSS =  (SeekBar) findViewById(R.id.size_slider);
                dataSize =  mSS.getProgress();
                Bundle bundle = new Bundle();
                bundle.putString("result", "OK");
                bundle.putInt("dataIndex", dataIndex);
                bundle.putInt("dataSize", dataSize);
                bundle.putInt("dataColor", dataColor);
                bundle.putInt("dataFillColor", dataFillColor );
                bundle.putInt("portraitOpt", dashPortraitOpt );
                bundle.putInt("landscapeOpt", dashLandscapeOpt );
                Intent mIntent = new Intent();
                mIntent.putExtras(bundle);
                setResult(RESULT_OK, mIntent);
                finish();
            }
        });

        final ViewGroup regionRow = (ViewGroup) findViewById( R.id.dashtypegroup );
        final Spinner portraitopt = (Spinner) findViewById( R.id.portraitopt );
        final Spinner landscapeopt = (Spinner) findViewById( R.id.landscapeopt );
        // Bit 0x10 enables the portrait and landscape dash spinners; otherwise the whole group is
        // hidden and both options are returned unchanged.
        if( (dataType & 0x10) != 0 ) {
            regionRow.setVisibility( View.VISIBLE );
            final int count = iDashListItems.length;
            final String[] optionList = new String[count];
            for( int i = 0; i < count; i++ ) {
                optionList[i] = getResources().getString( iDashListItems[i] );
            }
            // Both spinners share one adapter, so they list the same three options in the same
            // order.
            final ArrayAdapter<String> adapt = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, optionList );
            adapt.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
            portraitopt.setAdapter( adapt );
            // spinner positions 0,1,2 map to option values 1,2,0
            final int iSelect = (dashPortraitOpt == 1) ? 0 : (dashPortraitOpt == 2) ? 1 : 2 ;
            // Any value other than 1 or 2, including 0, is shown at position 2.
            portraitopt.setSelection( iSelect );
            portraitopt.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
                    // Inverse of the mapping above: position 2 becomes 0, so 0, 1 and 2
                    // round-trip, while any other starting value comes back as 0 once a selection
                    // is reported.
                    dashPortraitOpt = (position == 0) ? 1 : (position == 1) ? 2 : 0 ;
                }

                @Override
                public void onNothingSelected( AdapterView<?> parent ) {
                }
            });

            landscapeopt.setAdapter( adapt );
            // Same value-to-position mapping as for portrait.
            final int iSelectLand = (dashLandscapeOpt == 1) ? 0 : (dashLandscapeOpt == 2) ? 1 : 2 ;
            landscapeopt.setSelection( iSelectLand );
            landscapeopt.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
                    dashLandscapeOpt = (position == 0) ? 1 : (position == 1) ? 2 : 0 ;
                }

                @Override
                public void onNothingSelected( AdapterView<?> parent ) {
                }
            });
        } else {
            regionRow.setVisibility( View.GONE );
        }
        
        
        // Must be looked up before setColorValues runs and before the colour listeners exist,
        // because both use mPreview.
        mPreview = (PositionMarkerControlView) findViewById(R.id.preview);
        mPreview.setDataType( dataType );
        setColorValues();
        
        Button editColorButton = (Button) findViewById(R.id.editcolor);
        editColorButton.setOnClickListener( new View.OnClickListener() { 
            @Override
            public void onClick(final View v ) {
                // The picker starts from whichever colour the toggles currently select.
                int iColor = (colorState == 0) ? dataColor : dataFillColor;
                AmbilWarnaDialog dialog = new AmbilWarnaDialog(LineStyleItemDialog.this, iColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk( AmbilWarnaDialog dialog, int thisColor ) {
                        // keep the current alpha, take RGB from the picker
                        if( colorState == 0 )
                            dataColor = (thisColor & 0xFFFFFF) | (dataColor & ~0xFFFFFF);
                        else
                            dataFillColor = (thisColor & 0xFFFFFF) | (dataFillColor & ~0xFFFFFF);
                        // For example, dataColor 0x80FF0000 with a picked colour 0xFF00FF00
                        // becomes 0x8000FF00. The refresh then moves the sliders to match the new
                        // value.
                        notifyColorChanged();
                    }

                    @Override
                    public void onCancel( AmbilWarnaDialog dialog ) {
                    }
                });
                dialog.show();
            }
        });

        Button defaultButton = (Button) findViewById(R.id.setdefault);
        defaultButton.setOnClickListener( new View.OnClickListener() { 
            @Override
            public void onClick(final View v) {
                // Restores colours, size and style bits from the defaults passed in. It leaves
                // colorState and the dash options as they are.
                dataFillColor = defaultFillColor;
                dataColor = defaultColor;
                dataSize = defaultSize;
                dataIndex = defaultStyle;
                SeekBar sizeSlider = (SeekBar) findViewById(R.id.size_slider);
                // Moving the slider also runs the size listener when the value actually changes,
                // which keeps the size label in step.
                sizeSlider.setProgress(dataSize);
                notifyColorChanged();
                // The checkboxes are updated after the refresh. setChecked does not fire their
                // click listeners, so dataIndex is not changed a second time.
                CheckBox showPoints = (CheckBox)findViewById(R.id.showpoints);
                showPoints.setChecked( (dataIndex & 1) != 0);
                CheckBox showTurns = (CheckBox)findViewById(R.id.showturns);
                showTurns.setChecked( (dataIndex & 2) != 0);
            }
        });
        
        doneButton.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(final View v) {
                // Returns only the "CANCEL" marker, so the caller gets none of the edited values.
                Bundle bundle = new Bundle();
                bundle.putString("result", "CANCEL");
                Intent mIntent = new Intent();
                mIntent.putExtras(bundle);
                setResult(RESULT_CANCELED, mIntent);
                finish();
            }
        });
    }
}
