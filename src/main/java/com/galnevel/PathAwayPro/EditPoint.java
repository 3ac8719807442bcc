/*
 * Edits a single map point in an Android screen. onCreate reads the point's fields from the
 * launching intent's extras and hides form sections according to editScope and the running
 * edition. It then splits the notes into display text and an optional trailing XML block of trap
 * fields, and wires every button. Photos and videos come back through onActivityResult and pass
 * through addMedia, which keeps selectedImageIDs, imageUrl and imgThumbs aligned by position for
 * the Gallery's ImageAdapter. saveData rebuilds notes, the image list and the coordinate strings,
 * puts them in a result Bundle and finishes, while cancelButtonPressed returns only a cancelled
 * status.
 */
package com.galnevel.PathAwayPro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fields are declared in several places in the class body, including between the averaging,
 * formatting and media methods; their initializers all run when the activity object is
 * constructed, before onCreate.
 */
public class EditPoint extends Activity {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the
	 * link-text result there is matched by the literal case 2 rather than a named constant.
	 */
	static final int ACTIVITY_PICKPHOTO = 3;
	static final int REQUEST_TAKE_PHOTO = 4;
	static final int ACTIVITY_SELECTICON = 5;
	static final int ACTIVITY_PICKVIDEO = 6;
	static final int ACTIVITY_VIDEOCAPTURE = 7;
	static final int ACTIVITY_TRAPCONDITION = 8;
	static final int ACTIVITY_NUMCAUGHT = 9;
	/**
	 * Values 2 and 5 make onCreate launch the camera for a photo or a video at once; a successful
	 * capture then calls saveData and a cancelled one calls cancelButtonPressed, so the screen
	 * closes by itself in both cases.
	 */
	private int pointType = 0;
	/**
	 * With 0 the full form is used, including location, icon and media. With 1 those sections are
	 * hidden and saveData returns only the name and notes.
	 */
	private int editScope = 0;
	
	private static String TAG = "EditPoint";
	public String thumbnailPath = null;
	public String imagePath = null;
	public String imageTitle = null;
	/**
	 * URI strings kept in the same order as selectedImageIDs; addMedia inserts at selectedImageCtr
	 * in both, so index i in each refers to the same attachment.
	 */
	public Vector<String> imageUrl = new Vector<String>();
	public Vector<Object> thumbnailUrl = new Vector<Object>();
	public String finalResult = null;
	public Boolean newStart = true;

	/**
	 * Reset to "0" at the start of onCreate whether or not extras are present.
	 */
	public String id = "";
	String name; 
	public Boolean isNew = false;
	String gridStr;
	String northingStr;
	String eastingStr;
	String eleStr;
	String iconStr;
	String notes;
	String pointDisplayName;
	public String imgHTML;
	public String newID;
	public String sImagePlacement;
	public String sMaxImageWidth;
	Boolean isGrid = false;
	/**
	 * Filled from nativeLib in onCreate and forwarded to the icon chooser as its "recentList"
	 * extra.
	 */
	String[] gRecentList = null;
	/**
	 * A trap code is stored as a two-character condition followed by an optional status suffix, so
	 * a stored "GDAB" splits into gTrapCondition "GD" and gTrapStatus "AB"; the two are
	 * concatenated again when shown in the dialog and when saved.
	 */
	String gTrapCondition = "GD";
	String gTrapStatus = "";
	int screenDensity = 0;
	/**
	 * Passed as the first argument to nativeLib.getPointInfoFromFormattedCoords in calcLocation.
	 */
	int coordIndex = 0;
	
	/**
	 * Set by createImageFile or doTakePictureWithPermission just before the camera is launched,
	 * and read back in the REQUEST_TAKE_PHOTO result to find the file the camera wrote.
	 */
	public String mCurrentPhotoPath = "";
	public String mediaErrorMsg = "";
	/**
	 * Parallel to imageUrl and imgThumbs; ImageAdapter.getCount uses its size, and saveData joins
	 * its first selectedImageCtr entries into the images string.
	 */
	private Vector<Uri> selectedImageIDs = new Vector<Uri>();
	/**
	 * Picks the starting folder in createImageFile (0 for public pictures, otherwise 1) and the
	 * directory branch used on older devices in doTakePictureWithPermission.
	 */
	private boolean storePicsInPublicFolder = true;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		LinearLayout l;
		LinearLayout ls;
		String datumName = "";
		String eleUnits = "";
		String CoordName = "";
		// When the intent has no extras every point field keeps its default, so name and notes
		// stay null and the location labels show empty coordinate and datum names.
		Bundle extras = getIntent().getExtras();
		id = "0";
		if (extras != null) {
			editScope = extras.getInt("EditScope", 0);
			isNew = extras.getBoolean("isNew", false);
			pointType = extras.getInt("pointType", 0);
			name = extras.getString("PointName");
	     	notes = extras.getString("notes");
	     	iconStr = extras.getString("iconStr", "");
	     	// Coordinates, elevation, images and display name arrive only for full edits. The old*
	     	// copies made here are the baseline saveData compares against to report coordsChanged.
	     	if (editScope == 0) {
	     		isGrid = extras.getBoolean("isGrid",false );
		     	datumName = extras.getString("datumName");
		     	gridStr = extras.getString("gridStr");
		     	northingStr = extras.getString("northingStr");
		     	eastingStr = extras.getString("eastingStr");
		     	eleStr = extras.getString("eleStr");
				images = extras.getString("images");
				oldGridStr = gridStr;
				oldNorthingStr = northingStr;
				oldEastingStr = eastingStr;
		     	eleUnits = extras.getString("eleUnits");
		     	CoordName = extras.getString("CoordName");
		     	pointDisplayName = extras.getString("pointDisplayName","");
	     	}
		}
		
		// The layout must be inflated before any findViewById call below, since each lookup
		// searches this content view.
		setContentView(R.layout.editpoint);
		l = (LinearLayout)findViewById(R.id.sectionpinpoint);
		ls = (LinearLayout)findViewById(R.id.sectioncalclocation);
		LinearLayout lscp = (LinearLayout)findViewById(R.id.sectioncrawfisher);

		// Name-and-notes editing hides the icon, media, location, pinpoint, calc-location and trap
		// sections, leaving only name, notes and the save and cancel buttons.
		if (editScope == 1) {
			lscp.setVisibility(View.GONE);
			l.setVisibility(View.GONE);
			ls.setVisibility(View.GONE);
			
			RelativeLayout rl = (RelativeLayout)findViewById(R.id.section_icon);
			rl.setVisibility(View.GONE);
			rl = (RelativeLayout)findViewById(R.id.section_media);
			rl.setVisibility(View.GONE);
			rl = (RelativeLayout)findViewById(R.id.section_location);
			rl.setVisibility(View.GONE);
		} else {
			//hide unsupported controls
			if (Globals.edition == Globals.EDITION_CRAWFISHER ||
					Globals.edition == Globals.EDITION_MARINE) {
				TextView tv = (TextView)findViewById(R.id.l_elevation);
				EditText v = (EditText)findViewById(R.id.elevation);
				TextView elevUnits = (TextView)findViewById(R.id.eleunits);						
				tv.setVisibility(View.GONE);
				v.setVisibility(View.GONE);
				elevUnits.setVisibility(View.GONE);						
			}
			// In this edition the trap section appears only for points whose icon is "Trap"; those
			// points also lose the icon chooser, and their catch count and status buttons start at
			// "0" and "OK/GD" until parsed notes overwrite them.
			if (Globals.edition == Globals.EDITION_CRAWFISHER) {
				lscp.setVisibility(View.VISIBLE);
				if (iconStr.equals("Trap")) {
					setCrawfisherPoint();
					RelativeLayout rl = (RelativeLayout)findViewById(R.id.section_icon);
					rl.setVisibility(View.GONE);
					Button cb = (Button)findViewById(R.id.numcaught);
					cb.setText("0");
					cb = (Button)findViewById(R.id.trapstatus);
					cb.setText("OK/GD");
				}
				else
					lscp.setVisibility(View.GONE); //not supported in other icons
				ToggleButton btn;
				//hide unused editing controls 
				btn = (ToggleButton)findViewById(R.id.bold);
				btn.setVisibility(View.GONE);						
				btn = (ToggleButton)findViewById(R.id.em);
				btn.setVisibility(View.GONE);						
				btn = (ToggleButton)findViewById(R.id.underline);
				btn.setVisibility(View.GONE);						
				btn = (ToggleButton)findViewById(R.id.strike);
				btn.setVisibility(View.GONE);						
				RelativeLayout rl = (RelativeLayout)findViewById(R.id.section_media);
				rl.setVisibility(View.GONE);
				l.setVisibility(View.GONE);
				ls.setVisibility(View.GONE);						
			}
			else {
				lscp.setVisibility(View.GONE);
		        l.setVisibility(View.VISIBLE); 	
		        ls.setVisibility(View.VISIBLE); 	
			}
		}
		
        // The horizontal dpi is truncated to int and drives thumbnail and gallery cell size; for
        // example an xdpi of 320.5 gives screenDPI 320.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenDPI = (int)metrics.xdpi; 

        // Media state is emptied before the images extra is replayed through addMedia further
        // down, so the first stored URI lands at index 0.
        selectedImageIDs.clear();
        selectedImageCtr = 0;
        imageUrl.clear();
        
		if (isNew)
			setTitle(getResources().getText(R.string.pw42selectpointnewpoint));
		else
			setTitle(getResources().getText(R.string.editpointstring));

        // The shared NativeLib comes from the application object, and this activity is registered
        // with it before any native call is made from this screen.
        nativeLib = ((PathAwayApp)this.getApplicationContext()).getNativeLib(); 
        
        nativeLib.setActiveActivity(this);
        
        gRecentList = nativeLib.getRecentPointIconsList();

		EditText et;
		TextView tv;
		
		et = (EditText)findViewById(R.id.name);
		EditText et_notes = (EditText)findViewById(R.id.notes);
		TextView tv_icon = (TextView)findViewById(R.id.icon);
		EditText et_grid = (EditText)findViewById(R.id.grid);
		EditText et_northing = (EditText)findViewById(R.id.northing);
		EditText et_easting = (EditText)findViewById(R.id.easting);
		EditText et_elevation = (EditText)findViewById(R.id.elevation);
	
		tv = (TextView)findViewById(R.id.l_section_location);
		// The section header joins the localized location label, the coordinate system name and
		// the datum name with " - ".
		tv.setText(getResources().getText(R.string.pw53locationstring) + " - " + CoordName + " - " + datumName);
		
		tv = (TextView)findViewById(R.id.eleunits);
		tv.setText(eleUnits);
		
		// The grid field and its label appear only for grid-based coordinates, and in that mode
		// the northing and easting labels are set to their grid wording.
		if (!isGrid) {
			et_grid.setVisibility(View.GONE);
			tv = (TextView)findViewById(R.id.l_grid);
			tv.setVisibility(View.GONE);
		}
		else {
			et_grid.setVisibility(View.VISIBLE);
			tv = (TextView)findViewById(R.id.l_grid);
			tv.setVisibility(View.VISIBLE);
			
			tv = (TextView)findViewById(R.id.l_northing);
			tv.setText(R.string.pw50northingstring);
			tv = (TextView)findViewById(R.id.l_easting);
			tv.setText(R.string.pw50eastingstring);
		}
		
		et.setText(name);
		
		// For trap points the editable name field is hidden, and a read-only label shows
		// pointDisplayName, or name when the display name is null or empty.
		if (Globals.edition == Globals.EDITION_CRAWFISHER && iconStr.equals("Trap")) {
			et.setVisibility(View.GONE);
			TextView tvDN = (TextView)findViewById(R.id.pointdisplayname);
			tvDN.setText((pointDisplayName != null && pointDisplayName.length() > 0)?pointDisplayName:name);
			tvDN.setVisibility(View.VISIBLE);
		}

		// Stored notes may hold display text, then the five-character marker "?xml?", then trap
		// XML. For "abc?xml?<numt>4</numt>" the marker is at 3, so xmlData is "<numt>4</numt>" and
		// notes becomes "abc"; a marker at index 0 leaves notes empty.
		if (notes != null && notes.length() > 0) {
			int i = notes.indexOf("?xml?");
			if (i >= 0) {
				xmlData = notes.substring(i + 5);
				if (i > 0)
					notes = notes.substring(0,i);
				else
					notes = "";
				try {
					// Any parse exception is swallowed, so fields set from elements read before
					// the error keep their values and the rest stay at their layout defaults.
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(xmlData));
					//parse the xml in data buffer
					String data = "";
					String tag = null;
					int eventType = xpp.getEventType();
					// Text seen after a start tag is collected and handed to setXMLDataText at the
					// matching end tag. tag is then cleared, so for "<a><b>x</b></a>" only b
					// receives "x" and the outer end tag is ignored.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
							tag = xpp.getName();
							data = "";
							break;
						case XmlPullParser.TEXT:
							if (tag != null)
								data += xpp.getText();
							break;
						case  XmlPullParser.END_TAG:
							if (tag != null)
								setXMLDataText(tag, data);
							tag = null;
							break;
						}
						eventType = xpp.next();
					}
				}
				catch (Exception ex) {
				}
			}
			// Notes wrapped as "<html><body>...</body></html>", which saveData writes, are
			// rendered as formatted text; anything else is shown as plain text. For example
			// "\"hi\"" becomes hi, and the length check keeps a lone quote character from being
			// taken as both ends.
			if (notes != null && notes.length() > 0) {
				// "<html><body>" is 12 characters, so stPos skips it; if the closing wrapper is
				// missing, everything after the opening one is used.
				if (notes.startsWith("<html><body>")) {
					int stPos = 12;
					int ndPos = notes.indexOf("</body></html>", stPos);
					if (ndPos > 0)
						et_notes.setText(Html.fromHtml(notes.substring(stPos, ndPos)));
					else
						et_notes.setText(Html.fromHtml(notes.substring(stPos)));
				}
				else {
					//if notes is quoted strip quotes
					if (notes.length() > 1 && notes.charAt(0) == '"' && notes.charAt(notes.length() - 1) == '"')
						notes = notes.substring(1, notes.length() - 1);
					et_notes.setText(notes);
				}
			}
		}
		if (editScope == 0) {
			tv_icon.setText(Util.getPOITitle(iconStr));
			et_grid.setText(gridStr);
			et_easting.setText(eastingStr);
			et_northing.setText(northingStr);
			et_elevation.setText(eleStr);
			
			ImageView imageView = (ImageView) findViewById(R.id.avatar);
			imageView.setImageResource(Util.getPOIResID(iconStr));
			
			//loop through list of uris in images string and add them to gallery display
			if (images != null && !images.equals("")) {
				// The images extra is a comma-separated URI list. saveData writes a trailing
				// comma, and String.split drops trailing empty strings, so "a,b," yields two
				// entries; each encoded path is passed to addMedia as the string tested for
				// "video".
				String[] uriList = images.split(",");
				for (int i = 0; i < uriList.length; i++) {
					Uri uri = Uri.parse(uriList[i]);
					addMedia(uri.getEncodedPath(), uri);
				}
			}
			// setup view listeners
			final Button selectIconButton = (Button) findViewById(R.id.selectIconButton);
			// The chosen icon comes back under ACTIVITY_SELECTICON, where both the icon title and
			// its picture are updated.
			selectIconButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//start icon list activity using intent
					Intent i = new Intent(EditPoint.this, Globals.getClass("SelectIconGrid"));
					i.putExtra("selectedID", iconStr);
					i.putExtra("recentList", gRecentList);
					startActivityForResult(i, ACTIVITY_SELECTICON);
				}
			});
	
			final Button addPictureButton = (Button) findViewById(R.id.addPictureButton);
			// The button is registered for a context menu, and a normal tap performs a long click,
			// so any tap opens the four-item menu built in onCreateContextMenu.
			registerForContextMenu(addPictureButton);
	        addPictureButton.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        			((Button)v).performLongClick();
			    	}
				});
		}
        Button saveB = (Button) findViewById(R.id.save);
        saveB.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		saveData();
	        }
		});
        Button cancelB = (Button) findViewById(R.id.cancel);
        cancelB.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		cancelButtonPressed();
	        }
		});

        //set event handler for text changes on notes field - for formatting buttons
        et_notes.addTextChangedListener(new TextWatcher() {
			// Whenever the notes change, each checked format toggle is applied to the run from
			// styleStart to the cursor. Existing spans of that kind are removed first, so a run
			// being typed stays covered by a single span.
			@Override
			public void afterTextChanged(Editable arg0) {
				//get toggle button states
        		ToggleButton t = (ToggleButton)findViewById(R.id.bold);
        		Boolean bold = t.isChecked();
        		t = (ToggleButton)findViewById(R.id.em);
        		Boolean em = t.isChecked();
        		t = (ToggleButton)findViewById(R.id.underline);
        		Boolean underline = t.isChecked();
        		t = (ToggleButton)findViewById(R.id.strike);
        		Boolean strike = t.isChecked();
        		//loop through selected text and turn formats based on current selection of buttons and cursor 
        		int endLoc = Selection.getSelectionStart(et_notes.getText());

        		// A negative selection start is clamped to 0, and with the cursor at 0 there is no
        		// typed character to format, so only cursorLoc is updated.
        		if (endLoc < 0) endLoc = 0;
            	if (endLoc > 0) {
            		//if appending to format span,then extend end of format span, else add new format span at cursor
                    if (styleStart > endLoc || endLoc > (cursorLoc + 1)) {
                    	// A new run starts when the cursor is before the anchor or jumped more
                    	// than one character since the last change. After a paste of 4 characters
                    	// at cursor 5, endLoc is 9, so the run starts at 5; otherwise it starts at
                    	// the character just typed, endLoc - 1.
                    	if ((endLoc - cursorLoc) > 1)
                    		styleStart = cursorLoc;
                    	else
                    		styleStart = endLoc - 1;
                    }
            		//check toggle button states and turn formatting on or off here
            		if (bold) {
            			// Bold spans are removed from the run but other StyleSpans, such as
            			// italic, are kept, because bold and italic share the StyleSpan class.
            			StyleSpan[] ss = (StyleSpan[])arg0.getSpans(styleStart, endLoc, StyleSpan.class);
                  	  	for (int k = 0; k < ss.length; k++){
                  	  		if (ss[k].getStyle() == Typeface.BOLD) {
                  	  			arg0.removeSpan(ss[k]);
                  	  		}
                  	  	}
            			arg0.setSpan(new StyleSpan(Typeface.BOLD), styleStart, endLoc, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            		}
            		if (em) {
            			StyleSpan[] ss = (StyleSpan[])arg0.getSpans(styleStart, endLoc, StyleSpan.class);
                  	  	for (int k = 0; k < ss.length; k++){
                  	  		if (ss[k].getStyle() == Typeface.ITALIC) {
                  	  			arg0.removeSpan(ss[k]);
                  	  		}
                  	  	}
            			arg0.setSpan(new StyleSpan(Typeface.ITALIC), styleStart, endLoc, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            		}
            		if (underline) {
            			UnderlineSpan[] ss = (UnderlineSpan[])arg0.getSpans(styleStart, endLoc, UnderlineSpan.class);
            			for (int k = 0; k < ss.length; k++) {
                  	  		arg0.removeSpan(ss[k]);
            			}
            			arg0.setSpan(new UnderlineSpan(), styleStart, endLoc, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            		}
            		if (strike) {
            			StrikethroughSpan[] ss = (StrikethroughSpan[])arg0.getSpans(styleStart, endLoc, StrikethroughSpan.class);
            			for (int k = 0; k < ss.length; k++) {
                  	  		arg0.removeSpan(ss[k]);
            			}
            			arg0.setSpan(new StrikethroughSpan(), styleStart, endLoc, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            		}
            	}
            	// The cursor is stored after each change; the next change compares its cursor with
            	// this value to tell a one-character insertion from a jump.
            	cursorLoc = Selection.getSelectionStart(et_notes.getText()); 
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
        });
        //wire up format buttons' events and procedures
        final ToggleButton boldButton = (ToggleButton) findViewById(R.id.bold);
        // The tag strings passed to formatBtnClick only choose its branch. Pressing a toggle with
        // no selection also sets styleStart to the cursor, which is where the text watcher begins
        // formatting newly typed text.
        boldButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		formatBtnClick(boldButton, "strong");
	        }
		});
        // The link and strikethrough buttons are hidden for every edition; strike keeps its
        // listener but cannot be pressed while hidden.
        final Button linkButton = (Button) findViewById(R.id.link);
        linkButton.setVisibility(View.GONE);
        final ToggleButton emButton = (ToggleButton) findViewById(R.id.em);
        emButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		formatBtnClick(emButton, "em");
	        }
		});
        final ToggleButton underlineButton = (ToggleButton) findViewById(R.id.underline);
        underlineButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		formatBtnClick(underlineButton, "u");
	        }
		});
        final ToggleButton strikeButton = (ToggleButton) findViewById(R.id.strike);
        strikeButton.setVisibility(View.GONE);
        strikeButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		formatBtnClick(strikeButton, "strike");
	        }
		});
        
        if (editScope == 0) {
			// Editions below pro get a pro badge on both location tools, and each tool's handler
			// shows reportProEdition instead of running.
			if (Globals.edition < Globals.EDITION_PRO) {
	      		ImageView b = (ImageView)findViewById(R.id.calclocproicon);
	      		b.setImageResource(R.drawable.profeature);
	      		b.setVisibility(View.VISIBLE);
	      		b = (ImageView)findViewById(R.id.pinpointproicon);
	      		b.setImageResource(R.drawable.profeature);
	      		b.setVisibility(View.VISIBLE);
			}
	        // Opening the pinpoint subsection hides the calc-location section button; closing it
	        // stops averaging first if it is running, so no timer keeps updating a hidden section.
	        Button b = (Button)findViewById(R.id.pinpointsectionbutton);
			b.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (Globals.edition < Globals.EDITION_PRO) {
						reportProEdition();
					}
					else {
						LinearLayout l = (LinearLayout)findViewById(R.id.subsectionpinpoint);
						if (l.getVisibility() == View.GONE) {
							l.setVisibility(View.VISIBLE);
							Button b = (Button)findViewById(R.id.calclocationsectionbutton);
							b.setVisibility(View.GONE);
						}
						else {
							if (pinPointAveraging)
								stopPinPoint();
							l.setVisibility(View.GONE);
						}
					}
				}
			});
	
	        
	        // The same button starts and stops averaging, depending on pinPointAveraging. Starting
	        // clears focus from the current field and asks for confirmation first.
	        Button pb = (Button)findViewById(R.id.startpinpointbutton);
			pb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Button pb = (Button)findViewById(R.id.startpinpointbutton);
					if (pinPointAveraging) {
						stopPinPoint();
					}
					else {	
						View view = getCurrentFocus();
			            if (view != null)
			            	view.clearFocus();
						//confirm before starting point averaging
						confirmStartAveraging();
					}
				}
			});
	    	    	
			tv = (TextView)findViewById(R.id.calcdistunits);
			tv.setText(eleUnits);
			
	        // Opening calc-location stops any averaging run and closes the pinpoint subsection so
	        // only one location tool is active. Focus then moves to a dummy view at the bottom of
	        // the layout.
	        b = (Button)findViewById(R.id.calclocationsectionbutton);
	        b.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (Globals.edition < Globals.EDITION_PRO)
						reportProEdition();
					else {
						LinearLayout l = (LinearLayout)findViewById(R.id.subsectioncalclocation);
						if (l.getVisibility() == View.GONE) {
							if (pinPointAveraging)
								stopPinPoint();
							l = (LinearLayout)findViewById(R.id.subsectionpinpoint);
							l.setVisibility(View.GONE);
							l = (LinearLayout)findViewById(R.id.subsectioncalclocation);
							l.setVisibility(View.VISIBLE);
							TextView dummy = (TextView)findViewById(R.id.bottom); //move focus to dummy view at bottom
							EditText ed = (EditText)findViewById(R.id.calcdistance);
							dummy.requestFocus();
						}
						else {
							l.setVisibility(View.GONE);
						}
					}
				}
			});
			
			Button cb = (Button)findViewById(R.id.calclocationbutton);
			cb.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (Globals.edition < Globals.EDITION_PRO)
						reportProEdition();
					else
						calcLocation();
				}
			});

			// Every parallel media collection and the counter are emptied together; clearing only
			// some of them would let later addMedia calls insert at positions that no longer match
			// the gallery.
			final Button clearPictureButton = (Button) findViewById(R.id.clearPicture);
			clearPictureButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					imageUrl.clear();
					thumbnailUrl.clear();
					selectedImageIDs = new Vector<Uri>();
					selectedImageCtr = 0;
					imgThumbs.clear();
					Gallery gallery = (Gallery) findViewById(R.id.gallery);
					gallery.setVisibility(View.GONE);
		    	    gallery.setAdapter(null);
		    	    clearPictureButton.setVisibility(View.GONE);
				}
			});
			
			// runOnUiThread runs the Runnable immediately when called on the UI thread, as
			// onCreate is, so the Thread here is used only as a Runnable and is never started.
			if (pointType == 2) {
		        runOnUiThread(new Thread() {
		            @Override
		            public void run() {
		                doTakePicture();
		            }
		        });
			}
			else if (pointType == 5) {
		        runOnUiThread(new Thread() {
		            @Override
		            public void run() {
		                doVideoCapture();
		            }
		        });
			}
        }
        
	}
	/**
	 * Wires the trap status and catch-count buttons to their dialogs. The count button's text is
	 * parsed as the dialog's starting value, and text that is not a number falls back to 0.
	 */
	private void setCrawfisherPoint() {
		if (Globals.edition == Globals.EDITION_CRAWFISHER) {
			Button b = (Button)findViewById(R.id.trapstatus);
			b.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					iEditPointTrapConditionDialog(name, gTrapCondition + gTrapStatus);
				}
			});
			b = (Button)findViewById(R.id.numcaught);
			b.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Button b = (Button)findViewById(R.id.numcaught);
					Bundle data = new Bundle();
					String s = b.getText().toString();
					Integer i = 0;
					if (s != null) {
						try {
							i = Integer.valueOf(s);
						} catch (Exception ex) {};
					}
					iEditPointCatchCountDialog(name, i);
				}
			});
		}
	}

	/**
	 * The value escapes & before < and >, so the entities produced for < and > are not escaped
	 * twice. concatXML("cat", "3<4") returns "<cat>3&lt;4</cat>"; the tag name itself is not
	 * escaped.
	 */
	private String concatXML(String tag, String data) {
		return ("<" + tag + ">" + data.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + tag +">");
	}
	/**
	 * The dialog receives the combined condition and status code. Its result is split the same way
	 * setXMLDataText splits a stored "stat" value, so it must be at least two characters long for
	 * substring(0, 2) to succeed.
	 */
	void iEditPointTrapConditionDialog(String trapName, String trapCondition) {
		Bundle data = new Bundle();
		data.putString("trapCondition", trapCondition);
		data.putString("name", trapName);
		final SelectTrapCondition dialog = new SelectTrapCondition(this, data);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		dialog.getWindow().setGravity(Gravity.RIGHT);
		dialog.show();
		dialog.setDialogResult(new OnDialogResult(){
		public void finish(Bundle result){
			dialog.dismiss();
			String newCondition = result.getString("trapCondition"); 
			Button b;
			// The button text is the formatted status, a slash, then the two-character condition,
			// the same layout onCreate uses for its "OK/GD" default.
			gTrapCondition = newCondition.substring(0, 2);
			if (newCondition.length() > 2)
				gTrapStatus = newCondition.substring(2);
			else
				gTrapStatus = "";
			String gTrapStatusStr = Globals.getFormattedTrapStatusStr(gTrapCondition,gTrapStatus);
			b = (Button)findViewById(R.id.trapstatus);
			b.setText(gTrapStatusStr+"/"+gTrapCondition);
		}});
	}

	/**
	 * Opens an integer dialog preset to the current count; on finish the chosen number becomes the
	 * catch-count button's text, which getCrawfisherPointData later saves as "cat".
	 */
	void iEditPointCatchCountDialog(String trapName, int catchCount) {
		Bundle data = new Bundle();
		data.putInt("number", catchCount);
		data.putString("title", "Enter the Number Caught this trip");
		data.putString("prompt", "# Caught");
		data.putString("name", trapName);
		Globals.getClass("EditIntegerDialog");
		final EditIntegerDialog dialog = new EditIntegerDialog(this, data);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		dialog.getWindow().setGravity(Gravity.RIGHT);
		dialog.show();
		dialog.setDialogResult(new OnDialogResult(){
		public void finish(Bundle result){
			dialog.dismiss();
			int numberCaught = result.getInt("number");
			int resultCode = result.getInt("resultCode");
			Button b;
			b = (Button)findViewById(R.id.numcaught);
			b.setText(String.valueOf(numberCaught));
		}});
	}
	/**
	 * Opens the same integer dialog for a trap count, passing the display name fetched from
	 * nativeLib alongside the point name.
	 */
	void iEditPointNumberOfTrapsDialog(String name, int trapCount) {
		Bundle data = new Bundle();
		data.putInt("number", trapCount);
		data.putString("title", "Enter the Number Traps for this point");
		data.putString("prompt", "# Traps");
		data.putString("pointDisplayName",nativeLib.editPointGetDisplayName());
		data.putString("name", name);
		final EditIntegerDialog dialog = new EditIntegerDialog(this, data);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		dialog.getWindow().setGravity(Gravity.RIGHT);
		dialog.show();
		dialog.setDialogResult(new OnDialogResult(){
		public void finish(Bundle result){
			dialog.dismiss();
			int numberOfTraps = result.getInt("number");
		}});
	}

	/**
	 * Builds XML from each non-empty trap field and appends it to notes after the "?xml?" marker,
	 * adding the marker only if it is absent. saveData calls it after wrapping the notes in html,
	 * so the result has the shape onCreate splits, e.g.
	 * "...</html>?xml?<numt>4</numt><cat>0</cat>".
	 */
	private void getCrawfisherPointData() {
		EditText et = (EditText)this.findViewById(R.id.numtraps);
		String xmlStr = "";
		if (et.length() > 0)
			xmlStr += concatXML("numt", et.getText().toString());
		Button b = (Button)findViewById(R.id.numcaught);
		// Button.length() is the length of its text; the count button starts at "0", so a count is
		// usually written.
		if (b.length() > 0)
			xmlStr += concatXML("cat", b.getText().toString());
		if (gTrapCondition != "AA" || gTrapStatus.length() > 0)
			xmlStr += concatXML("stat", gTrapCondition+gTrapStatus);
		et = (EditText)this.findViewById(R.id.bagid);
		if (et.length() > 0)
			xmlStr += concatXML("bag", et.getText().toString());
		et = (EditText)this.findViewById(R.id.seasoncatch);
		if (et.length() > 0)
			xmlStr += concatXML("scat", et.getText().toString());
		et = (EditText)this.findViewById(R.id.lastseasoncatch);
		if (et.length() > 0)
			xmlStr += concatXML("lcat", et.getText().toString());
		et = (EditText)this.findViewById(R.id.alltimecatch);
		if (et.length() > 0)
			xmlStr += concatXML("acat", et.getText().toString());
		et = (EditText)this.findViewById(R.id.lastvisitdate);
		if (et.length() > 0)
			xmlStr += concatXML("ldate", et.getText().toString());
		et = (EditText)this.findViewById(R.id.updateddate);
		if (et.length() > 0)
			xmlStr += concatXML("update", et.getText().toString());
		// When no trap field has a value, notes are left unchanged and no marker is added.
		if (xmlStr.length() > 0) {
			if (notes == null) notes = "";
			if (notes.indexOf("?xml?") < 0)
				notes += "?xml?";
			notes += xmlStr;
		}
	}
	
	/**
	 * Maps each known XML tag back to its form field; tags not listed here are ignored, so notes
	 * from other sources can carry extra elements without failing.
	 */
	private void setXMLDataText(String tag, String data) {
		if (tag.equals("numt")) {
			EditText et = (EditText)findViewById(R.id.numtraps);
			et.setText(data);
		}
		else if (tag.equals("cat")) {
			Button b = (Button)findViewById(R.id.numcaught);
			b.setText(data);
		}
		else if (tag.equals("stat")) {
			Button b = (Button)findViewById(R.id.trapstatus);
			// A status shorter than two characters cannot hold a condition, so both parts reset to
			// the "GD" default and the button shows "OK/GD".
			if (data.length() >= 2) {
				gTrapCondition = data.substring(0, 2);
				if (data.length() > 2)
					gTrapStatus = data.substring(2);
				else
					gTrapStatus = "";
				
				b.setText(Globals.getFormattedTrapStatusStr(gTrapCondition,gTrapStatus) + "/" + gTrapCondition);
			}
			else {
				gTrapCondition = "GD";
				gTrapStatus = "";
				b.setText("OK/"+gTrapCondition);
			}
		}
		else if (tag.equals("bag")) {
			EditText et = (EditText)findViewById(R.id.bagid);
			et.setText(data);
		}
		else if (tag.equals("scat")) {
			EditText et = (EditText)findViewById(R.id.seasoncatch);
			et.setText(data);
		}
		else if (tag.equals("lcat")) {
			EditText et = (EditText)findViewById(R.id.lastseasoncatch);
			et.setText(data);
		}
		else if (tag.equals("acat")){
			EditText et = (EditText)findViewById(R.id.alltimecatch);
			et.setText(data);
		}
		else if (tag.equals("ldate")){
			EditText et = (EditText)findViewById(R.id.lastvisitdate);
			et.setText(data);
		}
		else if (tag.equals("update")){
			EditText et = (EditText)findViewById(R.id.updateddate);
			et.setText(data);
		}
	}

	//point averaging variables and methods
	private Handler mHandler = new Handler();
	private long mStartTime = 0;

    /**
     * While averaging is on, each run copies the latest averaged position from nativeLib into the
     * coordinate fields and reposts itself on the main-thread handler after 2000 ms. Once
     * pinPointAveraging is false it does not repost, which ends the loop. The sample count shown
     * is taken from pt.id.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
	   public void run() {
		   
		   long avgDelay = 0;
		   if (pinPointAveraging) {
			   PointInfoType pt = nativeLib.getCurrentAveragedLocation();
			   if (pt != null) {
				   EditText grid = (EditText) findViewById(R.id.grid);
				   EditText northing = (EditText) findViewById(R.id.northing);
				   EditText easting = (EditText) findViewById(R.id.easting);
			       EditText elevation = (EditText) findViewById(R.id.elevation);
			       TextView sampleCount = (TextView) findViewById(R.id.sampleCount);
			       grid.setText(pt.formattedGridStr);
				   easting.setText(pt.formattedEastingStr);
				   northing.setText(pt.formattedNorthingStr);
				   elevation.setText(pt.formattedEleStr);
				   pinPointSampleCount = pt.id;
				   sampleCount.setText(Long.toString(pinPointSampleCount));
			   }
			   avgDelay = 2000;
		   }
	   
       if (avgDelay != 0) {
     	  mHandler.postDelayed(this, avgDelay);
       }
   	   }
    };
   /**
    * The first update runs 1000 ms after averaging starts; later ones follow every 2000 ms from
    * mUpdateTimeTask.
    */
   private void startAveragingTimer() {
      mStartTime = SystemClock.uptimeMillis();
      mHandler.postDelayed(mUpdateTimeTask, 1000);
   }
    

	/**
	 * pinPointAveraging guards both the update loop and every stopPinPoint call, so stopping is
	 * done only while a run is active.
	 */
	boolean pinPointAveraging = false;
	long pinPointSampleCount = 0;
	/**
	 * Stops native averaging and clears the flag so the next timer tick does not repost; the
	 * fields keep the last averaged values, and the button label returns to its start text.
	 */
	private void stopPinPoint() {
		Button pb = (Button)findViewById(R.id.startpinpointbutton);
		PointInfoType pt = nativeLib.getCurrentAveragedLocation();
		nativeLib.stopAveraging();
		pinPointAveraging = false;
		pb.setText(R.string.pointeditlocationaveragebutton); 

	}
	/**
	 * Offsets the point shown in the form by a distance and heading. The keyboard is hidden first
	 * so the result is visible. The current formatted coordinates are converted to latitude and
	 * longitude by nativeLib, and the distance string is passed to calcLocation unparsed.
	 */
	private void calcLocation()  {
		
		View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
		
		EditText etGrid = (EditText)findViewById(R.id.grid);
		EditText etNorthing = (EditText)findViewById(R.id.northing);
		EditText etEasting = (EditText)findViewById(R.id.easting);
		
		EditText etDist = (EditText)findViewById(R.id.calcdistance);
		EditText etHeading = (EditText)findViewById(R.id.calcheading);


		String sGrid = etGrid.getText().toString();
		String sNorthing = etNorthing.getText().toString();
		String sEasting = etEasting.getText().toString();
		String sDistance = etDist.getText().toString();
		String sHeading = etHeading.getText().toString();

		// An empty distance stops here with a message, before the heading is checked.
		if (sDistance.length() <= 0) {
			Toast.makeText(this, getResources().getString(R.string.offsetrequiredstring), Toast.LENGTH_SHORT).show();
		}
		else {
			
			//an empty or unparsable heading is reported as missing
			double d = -1.0;
			try {
				d = Double.parseDouble(sHeading);
			} catch (NumberFormatException ex) {
			}
			// Headings from 0 to 360 inclusive pass: "90" proceeds, while "400" and "-5" both show
			// the heading message.
			if (sHeading.length() <= 0 || d < 0.0 || d > 360.0) {
				Toast.makeText(this, getResources().getString(R.string.headingrequiredstring), Toast.LENGTH_SHORT).show();
			}
			else {
				//start calcs and update grid, northing and easting
				PointInfoType pt = nativeLib.getPointInfoFromFormattedCoords(coordIndex, sNorthing, sEasting, sGrid);
				// The fields are overwritten only when nativeLib returns a point; a null result
				// leaves the form unchanged and shows nothing.
				pt = nativeLib.calcLocation(pt.latitude, pt.longitude, sDistance, sHeading);
				if (pt != null) {
					etGrid.setText(pt.formattedGridStr);
					etEasting.setText(pt.formattedEastingStr);
					etNorthing.setText(pt.formattedNorthingStr);
					Toast.makeText(this, getResources().getString(R.string.locationmodifiedbyoffsetstring), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * A cancel still returns RESULT_OK; the caller tells it apart from a save by returnStatus
	 * "POINTEDIT_CANCELLED" instead of "POINT_ADDED" or "POINT_SAVED".
	 */
	void cancelButtonPressed() {
		Bundle data = new Bundle();
		data.putBoolean("isNew", isNew);
		data.putString("returnStatus", "POINTEDIT_CANCELLED");
		Intent i = new Intent();
		i.putExtras(data);
        setResult(RESULT_OK, i);
        finish(); 
	}
	/**
	 * The back key saves instead of cancelling, so leaving with back keeps the edits.
	 */
	@Override
	public void onBackPressed() {
		saveData();		
	}

	private void startAveraging()  {
		//start point averaging
		int ret = nativeLib.startAveraging(100);
		// Only a return value of 0 from startAveraging counts as started; any other value leaves
		// the flag, label and timer untouched.
		if (ret == 0) {
			Button pb = (Button) findViewById(R.id.startpinpointbutton);
			pinPointAveraging = true;
			pb.setText(R.string.pointeditlocationstopaveragebutton); 
			startAveragingTimer();
		}
	}
	/**
	 * Shows a cancelable one-button message whose OK does nothing beyond closing it; it returns 0
	 * right after show, without waiting for the user.
	 */
	private int iMessageBoxOK(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				};
			});
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
		return 0;
	}

	private void reportProEdition() {
		iMessageBoxOK("PathAway", getResources().getString(R.string.featureonlyinprostring));
	} 

	/**
	 * The start button repeats the pro edition check, so a lower edition gets the message even if
	 * the dialog was reached.
	 */
	private void confirmStartAveraging() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pointeditlocationaveragebutton);
		builder.setMessage(R.string.pw59pinpointdescstring);
		builder.setPositiveButton(R.string.pw53startstring, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (Globals.edition < Globals.EDITION_PRO)
					reportProEdition();
				else
					startAveraging();
			}
		});
		builder.setNegativeButton(R.string.cancelstring, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Returns true unconditionally, so saveData always goes on to build its result.
	 */
	public boolean checkSettings() {
		boolean paramsOK = true;
		return paramsOK;
	}				

	
	//start of the current style run and last known cursor location in the notes field
	int styleStart = -1;
	/**
	 * styleStart stays -1 until a format button is pressed; cursorLoc is updated after every notes
	 * change.
	 */
	int cursorLoc = 0;
	/**
	 * With a non-empty selection it toggles the chosen format: spans of that kind overlapping the
	 * selection are removed whole, even the parts outside it, or, if none exist, one span is added
	 * over the selection. The button is then unchecked, so it acts once on the selection; with no
	 * selection it stays checked and the text watcher formats new typing.
	 */
	protected void formatBtnClick(ToggleButton b, String tag) { 
		//toggle bold, italics, underline or strike on the selected text
		EditText et_notes = (EditText)findViewById(R.id.notes);
		int x = et_notes.getSelectionStart();
		String open_tag = "<"+tag+">";
		String close_tag = "</"+tag+">";
		styleStart = x; 
		int y = et_notes.getSelectionEnd();
		// A selection made backwards has start after end; swapping gives ordered bounds, so a 8..3
		// selection becomes 3..8.
		if (x > y) {
			int a = y;
			y = x;
			x = a;
		}
		if (x < y) {
			//selected range exists
			//check for property (bold, italic or underline)
			Spannable sp = et_notes.getText();
			boolean removed = false;
			// Bold and italic share StyleSpan, so only spans with the matching Typeface style are
			// removed here; italic on the same text is kept.
			if (tag.equals("strong")) {
				StyleSpan ss[] = (StyleSpan[])sp.getSpans(x, y, StyleSpan.class);
				for (int k = 0; k < ss.length; k++){
					if (ss[k].getStyle() == android.graphics.Typeface.BOLD) {
						sp.removeSpan(ss[k]);
						removed = true;
					}
				}
				if (!removed)
					sp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), x, y, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				//turn button off
				b.setChecked(false);
			}
			else if (tag.equals("em")) {
				StyleSpan ss[] = (StyleSpan[])sp.getSpans(x, y, StyleSpan.class);
				for (int k = 0; k < ss.length; k++){
					if (ss[k].getStyle() == android.graphics.Typeface.ITALIC) {
						sp.removeSpan(ss[k]);
						removed = true;
					}
				}
				if (!removed)
					sp.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), x, y, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				//turn button off
				b.setChecked(false);
			}
			else if (tag.equals("u")) {
				// Every UnderlineSpan overlapping the selection counts, so an underline elsewhere
				// in a longer overlapping span is removed too, and no new span is added.
				UnderlineSpan ss[] = (UnderlineSpan[])sp.getSpans(x, y, UnderlineSpan.class);
				for (int k = 0; k < ss.length; k++){
					sp.removeSpan(ss[k]);
					removed = true;
				}
				if (!removed)
					sp.setSpan(new UnderlineSpan(), x, y, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				//turn button off
				b.setChecked(false);
			}
			else if (tag.equals("strike")) {
				StrikethroughSpan ss[] = (StrikethroughSpan[])sp.getSpans(x, y, StrikethroughSpan.class);
				for (int k = 0; k < ss.length; k++){
					sp.removeSpan(ss[k]);
					removed = true;
				}
				if (!removed)
					sp.setSpan(new StrikethroughSpan(), x, y, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				//turn button off
				b.setChecked(false);
			}
		}
	}
	
	private void addMedia(String uri, Uri imageUri) {
		boolean mediaAdded = false;
		if (uri.contains("video")) {
			imgThumbs.add("video");
			mediaAdded = true;
		}
		else {
			// The query asks for the file path and EXIF orientation columns so the thumbnail can
			// be rotated without opening the file's EXIF data when MediaStore already knows it.
			String[] projection = { ImageColumns._ID, ImageColumns.DATA, ImageColumns.ORIENTATION};
			try {
				Cursor cursor = getContentResolver().query(imageUri, projection, null, null, null);
				String imageOrientation = ""; 
				String realPath = ""; 
				File f;
				// A cursor with no rows leaves realPath empty, so the File below points nowhere
				// and reading it fails into the catch.
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						final int pathColumnIndex = cursor.getColumnIndex(ImageColumns.DATA);
						final int orientationColumnIndex = cursor.getColumnIndex(ImageColumns.ORIENTATION);
						realPath = cursor.getString(pathColumnIndex);
						imageOrientation = cursor.getString(orientationColumnIndex);
					}
					cursor.close();
					f = new File(realPath);
				}
				else {
					realPath = imageUri.toString().replace("file://", "");
					f=new File(imageUri.toString().replace("file://", ""));
				}
				imageTitle = f.getName();
				// The buffer is sized from the file length cast to int, and readFully fills it
				// completely, so the whole file is held in memory before the thumbnail is made.
				byte[] b = new byte[(int)f.length()];
				DataInputStream dis = null;
				try {
					dis = new DataInputStream(new FileInputStream(f));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				try {
					dis.readFully(b);
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				//rotate the bitmap if necessary according to EXIF data returned
				if (imageOrientation == null || imageOrientation.equals(""))
					imageOrientation = ImageHelper.getExifOrientation(realPath, imageOrientation);
				// Orientation from MediaStore is kept when present; ImageHelper reads it from EXIF
				// only when the column was null or empty.
				imageTitle = f.getName();
				// The thumbnail edge is the next multiple of 150 above screenDPI: 100 dpi gives
				// 150, 150 gives 300, and 480 gives (3+1)*150 = 600 pixels; ImageAdapter uses the
				// same formula for its cells.
				int thumbNailSize = (screenDPI/150 + 1)*150; //default
				byte[] thumbData = ImageHelper.createThumbnail(b, Integer.toString(thumbNailSize), imageOrientation, true, screenDPI);
				Bitmap bm = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
				imgThumbs.add(bm);
				mediaAdded = true;
			} catch (Throwable e) {
				e.printStackTrace();
				Toast.makeText(this, getResources().getString(R.string.pw59errorsavingfilestring), Toast.LENGTH_SHORT).show();
			}
		}

		// Records are added only after a thumbnail or placeholder exists, so all three parallel
		// collections grow together. Inserting at selectedImageCtr appends while they are aligned,
		// and a new adapter makes the gallery re-read them.
		if (mediaAdded) {
			selectedImageIDs.add(selectedImageCtr, imageUri);
			imageUrl.add(selectedImageCtr,uri);
			selectedImageCtr++;
			Gallery gallery = (Gallery) findViewById(R.id.gallery);
			gallery.setVisibility(View.VISIBLE);
		    gallery.setAdapter(new ImageAdapter(this));
		    Button b = (Button) findViewById(R.id.clearPicture);
		    b.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results without an intent are ignored except camera photos, whose image arrives through
		// the file given as EXTRA_OUTPUT, so their data intent may be null.
		if (intent == null && requestCode != REQUEST_TAKE_PHOTO) {
			return;
		}
		String uri;
		Uri imageUri;
	    File f;
		switch (requestCode) {
		// A picked photo's content URI string is both the "video" test string and the stored
		// entry.
		case ACTIVITY_PICKPHOTO:
			imageUri = intent.getData();
			uri = imageUri.toString();
			addMedia(uri, imageUri);
			break;
		// A cancelled or failed recording closes the screen for capture-only point types; for
		// other points it shows an error dialog, skipped if the activity is already finishing.
		case ACTIVITY_VIDEOCAPTURE:
			if (resultCode == RESULT_OK) {
				imageUri = intent.getData();
				uri = imageUri.toString();
				addMedia(uri, imageUri);
				if (pointType == 2 || pointType == 5)
					saveData(); //exit activity if capturing single point posn
			}
			else {
				if (pointType == 2 || pointType == 5)
					cancelButtonPressed(); //exit activity
				else {
					AlertDialog alert;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.errorstring);
					builder.setMessage(R.string.pw59errorsavingfilestring);
					builder.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					builder.setCancelable(true);
					alert = builder.create();
					if (!isFinishing())
						alert.show();			
				}
			}
			break;
		case ACTIVITY_PICKVIDEO:
			imageUri = intent.getData();
			uri = imageUri.toString();
			addMedia(uri, imageUri);
			break;
		// On success the camera's file is copied into MediaStore, the local file is deleted, and
		// the returned content URI is added as media. Errors map to msgID values: -1 file not
		// found, -3 out of memory, and -2 any other exception; each picks its own message.
		case REQUEST_TAKE_PHOTO:
			if (resultCode == RESULT_OK) {
				int sdkLevel = -1;
				try {
					sdkLevel = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
				}
				catch(Exception ex) {
				}

				Uri uri2 = null;
				int msgID = 0;
				String imagePath = "";
				try {
					f = new File(mCurrentPhotoPath);
					imagePath = f.getAbsolutePath();
					// insertImage returns a content URI string for the copy, which is what gets
					// stored in images; deleting the original afterwards leaves only the
					// MediaStore copy referenced.
					String uriStr = MediaStore.Images.Media.insertImage(this.getContentResolver(),imagePath, null, null );
					uri2 = Uri.parse(uriStr);
					android.util.Log.i("camera", "Selected image: " + uri2.toString());
					//delete temp file
					f.delete();
					addMedia(uri2.toString(), uri2);
				} catch (FileNotFoundException e) {
					msgID = -1;
				} catch (OutOfMemoryError e) {
					msgID = -3;
				} catch (Exception ex) {
					msgID = -2;
				}
				// msgID still 0 means the photo was added; capture-only point types then save and
				// close straight away.
				if (msgID == 0) {
					if (pointType == 2 || pointType == 5)
						saveData(); //exit activity if capturing single point posn
				}
				else {
					AlertDialog alert;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.pw59savemediastring);
					int msgResID = R.string.pw59errorsavingfilestring;
					if (msgID == -1)
						msgResID = R.string.pw59filenotfoundstring;
					else if (msgID == -2) {
						msgResID = R.string.pw59errorsavingfilestring;
					}
					else
						msgResID = R.string.outofmemorystring;
						
					builder.setMessage(msgResID);
					builder.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					builder.setCancelable(true);
					alert = builder.create();
					if (!isFinishing())
						alert.show();			
				}
			}
			else {
				//photo cancelled or failed
				if (pointType == 2 || pointType == 5)
					cancelButtonPressed(); //exit activity
			}
			break;
		// These two branches apply results delivered as activity results, splitting trap codes
		// into condition and status the same way the dialog callbacks do.
		case ACTIVITY_TRAPCONDITION:
			if (resultCode == RESULT_OK) {
				Bundle res = intent.getExtras();
				String trapCondition = res.getString("trapCondition");
				Button b;
				gTrapCondition = trapCondition.substring(0, 2);
				if (trapCondition.length() > 2)
					gTrapStatus = trapCondition.substring(2);
				else
					gTrapStatus = "";
				String gTrapStatusStr = Globals.getFormattedTrapStatusStr(gTrapCondition,gTrapStatus);
				b = (Button)findViewById(R.id.trapstatus);
				b.setText(gTrapStatusStr+"/"+gTrapCondition);
			}
			break;
		case ACTIVITY_NUMCAUGHT:
			if (resultCode == RESULT_OK) {
				Bundle res = intent.getExtras();
				int numberCaught = res.getInt("number");
				Button b;
				b = (Button)findViewById(R.id.numcaught);
				b.setText(String.valueOf(numberCaught));
			}
			break;
		// The chosen icon name replaces iconStr, which saveData returns, and refreshes both the
		// title text and the icon image.
		case ACTIVITY_SELECTICON:
			iconStr = intent.getExtras().getString("selectedIcon");
			TextView tv = (TextView)findViewById(R.id.icon);
			tv.setText(Util.getPOITitle(iconStr));

			//change picture in image view
			ImageView imageView = (ImageView) findViewById(R.id.avatar);
			imageView.setImageResource(Util.getPOIResID(iconStr));
			break;
		case 2:
			//link text for the selected notes text
			Bundle res = intent.getExtras();
			String linkText = res.getString("linkText");
			if (!linkText.equals("http://") && !linkText.equals("CANCEL")) {
				EditText et_notes = (EditText)findViewById(R.id.notes);
				int x = et_notes.getSelectionStart();
				int y = et_notes.getSelectionEnd();
				if (x > y) {
					int a = y;
					y = x;
					x = a;
				}
				Spannable sp = et_notes.getText();
				sp.setSpan(new URLSpan(linkText), x, y, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			break;
		}
	}

    /**
     * xmlData holds the trap XML split off the notes in onCreate; images is the comma-separated
     * URI list read from extras and rebuilt by saveData.
     */
    private String xmlData = "";
    String images = "";
    private int selectedImageCtr = 0;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	} 
	 
    /**
     * 150 is used until onCreate replaces it with the display's horizontal dpi.
     */
    int screenDPI = 150;

    /**
     * Coordinates as received, compared in saveData to decide the coordsChanged flag.
     */
    String oldGridStr = "";
    String oldNorthingStr = "";
    String oldEastingStr = "";
    private int ID_DIALOG_POSTING = 1;
    private int ID_DIALOG_LOADING = 2;
	NativeLib nativeLib;
	public Boolean centerThumbnail = false;
	public Boolean isCustomPubDate= false;
    /**
     * Each entry is a Bitmap thumbnail, or the String "video" for videos; ImageAdapter casts any
     * non-video position to Bitmap, so it must hold a Bitmap at the same index as
     * selectedImageIDs.
     */
    public Vector<Object> imgThumbs = new Vector<Object>();
		
	/**
	 * Adds a batch of URIs off the main thread through the three-argument addMedia with
	 * fromBackground true, so no view is touched there; the gallery and clear button are refreshed
	 * in onPostExecute on the main thread, bracketed by the loading dialog.
	 */
	private class processAttachmentsTask extends AsyncTask<Vector<?>, Void, Boolean> {
        protected void onPreExecute() {
			showDialog(ID_DIALOG_LOADING);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dismissDialog(ID_DIALOG_LOADING);

			Gallery gallery = (Gallery) findViewById(R.id.gallery);
			gallery.setVisibility(View.VISIBLE);
		    gallery.setAdapter(new ImageAdapter(EditPoint.this));
		    Button b = (Button) findViewById(R.id.clearPicture);
		    b.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(Vector<?>... params) {
			// The argument vector holds the Uri list at index 0 and a folder string at index 1; a
			// null URI, or a null folder string, skips that entry.
			ArrayList<Uri> imageList = (ArrayList<Uri>)params[0].get(0);
			String tmpDir = (String)params[0].get(1);
			for (int i = 0; i < imageList.size(); i++) {
				Uri imageUri = imageList.get(i);
				if (imageUri != null && tmpDir != null)
					addMedia(imageUri.getEncodedPath(), imageUri, true);
			}
			return true;
		}
	}
	/**
	 * Collects the form into a result Bundle and finishes. Notes become HTML via Html.toHtml, and
	 * trap XML is appended for trap points. For full edits the coordinate strings and image list
	 * are refreshed. The Bundle is built and finish called on a new thread, so this method returns
	 * false before the activity closes.
	 */
	public boolean saveData() {
  	  	EditText et_name = (EditText)findViewById(R.id.name);
  	  	EditText et_notes = (EditText)findViewById(R.id.notes);
		name = et_name.getText().toString();
        notes = Html.toHtml(et_notes.getText());
        // The entities for &, < and > are escaped a second time before unescapeHtml runs, so a
        // single decoding pass leaves them escaped once: &lt; becomes &amp;lt; here and then &lt;
        // again.
        notes = notes.replace("&amp;", "&amp;amp;").replace("&lt;", "&amp;lt;").replace("&gt;", "&amp;gt;");
        notes = EscapeUtils.unescapeHtml(notes);
        // The html wrapper is added only to non-empty notes, so a blank notes field saves as an
        // empty string, and onCreate then shows nothing.
        if (notes.length() > 0) {
            //replace <p><p> with single <p>
            notes = notes.replace("<p><p>", "<p>");
            //replace </p></p> with single </p>
            notes = notes.replace("</p></p>", "</p>");
            //replace <br><br> with single <br>
            notes = notes.replace("<br><br>", "<br>");
            notes = "<html><body>" + notes + "</body></html>";
        }
        
        // Trap data is appended after the html wrapper, matching onCreate, which splits at the
        // marker before unwrapping.
        if (Globals.edition == Globals.EDITION_CRAWFISHER && iconStr.equals("Trap"))
        	getCrawfisherPointData();
        boolean settingsCheckedOK = false;
        if (editScope == 0) {
	        EditText et_grid = (EditText)findViewById(R.id.grid);
	        EditText et_northing = (EditText)findViewById(R.id.northing);
	        EditText et_easting = (EditText)findViewById(R.id.easting);
	        EditText et_elevation = (EditText)findViewById(R.id.elevation);
	        
	        gridStr = et_grid.getText().toString();
	        northingStr = et_northing.getText().toString();
	        eastingStr= et_easting.getText().toString();
	        eleStr = et_elevation.getText().toString();
	        settingsCheckedOK = checkSettings();
        }
        else
        	settingsCheckedOK = true;

        if (!settingsCheckedOK)
        	finalResult = "invalidSettings";
    	else {
    		// Only the first selectedImageCtr URIs are joined, each followed by a comma: two URIs
    		// a and b give "a,b,", which onCreate splits back into two.
    		if (editScope == 0) {
	    		images = "";
	    		for (int i = 0; i < selectedImageCtr; i++) {
	    			images = images + selectedImageIDs.get(i).toString() + ",";
	    		}
    		}
			// The result is sent with RESULT_OK for both new and existing points; returnStatus
			// tells them apart, and notes are sent in every scope.
			Thread thread = new Thread() { public void run () {
				Bundle res = new Bundle();
	        	res.putInt("EditScope", editScope);
	        	res.putInt("pointType", pointType);
	        	res.putString("PointName", name);
	        	res.putString("returnStatus", isNew?"POINT_ADDED":"POINT_SAVED");
	        	if (editScope == 1) {
		        	res.putString("notes", notes);
	        	}
	        	else {
			        res.putString("notes", notes);
			        res.putString("iconStr", iconStr);
			        res.putString("gridStr", gridStr);
			        res.putString("northingStr", northingStr);
			        res.putString("eastingStr", eastingStr);
			        res.putString("eleStr", eleStr);
			        res.putBoolean("isGrid", isGrid);
			        res.putString("images",images);
			        // Coordinates count as unchanged only if northing and easting match the
			        // originals, and the grid also matches when both grid strings are non-null;
			        // for example, the same northing and easting with grid "A" changed to "B" sets
			        // coordsChanged true.
			        boolean unchanged = (northingStr.equals(oldNorthingStr) && eastingStr.equals(oldEastingStr));
			        if (unchanged) {
			        	if (gridStr != null && oldGridStr != null)
			        		unchanged = gridStr.equals(oldGridStr);
			        }
			        res.putBoolean("coordsChanged",!unchanged);
		        }
		        Intent i = new Intent();
		        i.putExtras(res);
		        setResult(RESULT_OK, i);
		        finish(); 
		} };
		thread.start();
	}
		return false;
	}
	  /**
	   * Each camera permission request code resumes the action that asked for it, photo or video.
	   * An empty grantResults array, which Android delivers when the request is interrupted, is
	   * handled like a denial.
	   */
	  @Override
	  public void onRequestPermissionsResult(int requestCode,
	                                         String permissions[], int[] grantResults) {
	      switch (requestCode) {
	          case 12937: {
	              //camera permission requested for taking a photo
	              if (grantResults.length > 0
	                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	  doTakePictureWithPermission();
	              } else {
	            	  iMessageBoxOK("PathAway", "PathAway cannot use the Camera without permission. Please turn on in Launcher Settings-Apps-PathAway-Permissions");
	              }
	              return;
	          }
	          case 12941: {
	              //camera permission requested for recording a video
	              if (grantResults.length > 0
	                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	  doVideoCaptureWithPermission();
	              } else {
	            	  iMessageBoxOK("PathAway", "PathAway cannot use the Camera without permission. Please turn on in Launcher Settings-Apps-PathAway-Permissions");
	              }
	              return;
	          }
	      }
	  }
	/**
	 * Runtime permission checks apply only from Android 6; both rationale branches send the same
	 * request, whose answer arrives in onRequestPermissionsResult.
	 */
	void doTakePicture() {
        //ask for permission first - required only for Android 6 or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(EditPoint.this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(EditPoint.this,
					Manifest.permission.CAMERA)) {
				ActivityCompat.requestPermissions(EditPoint.this,
						new String[]{Manifest.permission.CAMERA},
						12937);
			} else {
				ActivityCompat.requestPermissions(EditPoint.this,
						new String[]{Manifest.permission.CAMERA},
						12937);
			}
		} else {
			// Permission has already been granted
			doTakePictureWithPermission();
		}
	}

	/**
	 * Maps 0 to the shared pictures folder, 1 to the app's external pictures folder and 2 to
	 * internal app files; any other type returns null before mkdirs. The result of mkdirs is not
	 * checked.
	 */
	private File getStorageFolder(int folderType) {
		File folderName = null;
		switch (folderType) {
			case 0:
				//public picture folder
				folderName = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES);
				break;
			case 1:
				//external app folder
				folderName = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				break;
			case 2:
				//internal app files folder
				folderName = getFilesDir();
				break;
			default:
				return null;
		}
		folderName.mkdirs();

		return folderName;
	}
	String lastErr = null;
	/**
	 * Tries to create a uniquely named .jpg in each folder, from the starting type up to internal
	 * storage, stopping at the first success. Each failure's message is kept in lastErr for the
	 * error dialog. createTempFile appends its own unique part to the "PathAway_yyyyMMdd_HHmmss_"
	 * prefix.
	 */
	private File createImageFile() {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "PathAway_" + timeStamp + "_";
		File image = null;
		// Starting at type 1 skips the public pictures folder when pictures are kept private.
		int folderType = storePicsInPublicFolder?0:1;
		for (int folderID = folderType; folderID <= 2; folderID++) {
			File storageDir = getStorageFolder(folderID);
			try {
				image = File.createTempFile(imageFileName, ".jpg", storageDir);
				if (image != null) {
					break;
				}
			}
			catch (IllegalArgumentException e) {
				lastErr = e.getLocalizedMessage();
				e.printStackTrace();
			}catch (IOException e) {
				lastErr = e.getLocalizedMessage();
				e.printStackTrace();
			}catch (SecurityException e) {
				lastErr = e.getLocalizedMessage();
				e.printStackTrace();
			}
		}
		if (image != null) {
			mCurrentPhotoPath = image.getAbsolutePath();
		}
		return image;
	}

	/**
	 * Launches the camera only when an app can handle the intent; otherwise nothing happens. The
	 * output URI comes from FileProvider with the authority "<package>.provider", which must match
	 * the provider declared for this app, and the grant flags let the camera app write to it.
	 */
	private void dispatchTakePictureIntent() {
		    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    // Ensure that there's a camera activity to handle the intent
		    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
		        // Create the File where the photo should go
		        File photoFile = createImageFile();
		        // Continue only if the File was successfully created
		        if (photoFile != null) {
				    Uri photoURI = FileProvider.getUriForFile(this,
                            getApplicationContext().getPackageName()+".provider",
							photoFile);
		            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
					if (Build.VERSION.SDK_INT >= 21) {
						takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					else if (Build.VERSION.SDK_INT >= 16) {
						takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
		            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
		        }
				else
					iMessageBoxOK("PathAway","PathAway cannot access the camera. #2938\n" + lastErr);
		    }
	}
	void doTakePictureWithPermission() {
        String fn = "pw-" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		String directory;
        String fileNameAndPath;

        //check sd card available then create photo if exists, otherwise exit
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {				 
			AlertDialog alert;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getText(R.string.jsdcard_title));
			builder.setMessage(R.string.pw59insertsdcardstring);
			builder.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.setCancelable(true);
			alert = builder.create();
			alert.show();			
			return;
		}
      	
		if (Build.VERSION.SDK_INT >= 24) {
			dispatchTakePictureIntent();
		}
		else {
			// Both branches record the chosen path in mCurrentPhotoPath before launching, because
			// the camera result does not name the file.
			if (storePicsInPublicFolder) {
				//default store with other photos on device
				directory = getStorageFolder(0) + File.separator;
				fileNameAndPath = directory + fn;
			} else {
				directory = Environment.getExternalStorageDirectory() + File.separator + Globals.getPictureFolder();
				fileNameAndPath = directory + File.separator + fn;
				File f = new File(fileNameAndPath);
				File storageFolder = f.getParentFile();
				if (!storageFolder.exists()) {
					if (!storageFolder.mkdirs()) {
						try {
							throw new IOException("Path to file could not be created.");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			mCurrentPhotoPath = fileNameAndPath;

			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileNameAndPath)));
			startActivityForResult(i, REQUEST_TAKE_PHOTO);
		}
	}

	/**
	 * Same permission flow as doTakePicture, with its own request code so the result resumes video
	 * capture.
	 */
	void doVideoCapture() {
        //ask for permission first - required only for Android 6 or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(EditPoint.this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(EditPoint.this,
					Manifest.permission.CAMERA)) {
				ActivityCompat.requestPermissions(EditPoint.this,
						new String[]{Manifest.permission.CAMERA},
						12941);
			} else {
				ActivityCompat.requestPermissions(EditPoint.this,
						new String[]{Manifest.permission.CAMERA},
						12941);
			}
		} else {
			// Permission has already been granted
			doVideoCaptureWithPermission();
		}
	}
	/**
	 * No output location is given, so the camera app chooses one and its URI comes back in the
	 * result intent's data.
	 */
	void doVideoCaptureWithPermission() {
		Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		startActivityForResult(i, ACTIVITY_VIDEOCAPTURE);
	}
	
    /**
     * Item IDs 0 to 3 here are the cases handled in onContextItemSelected; the menu is shown for
     * the add-picture button registered in onCreate.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	menu.add(0, 0, 0, getResources().getText(R.string.jselect_photo));
		menu.add(0, 1, 0, getResources().getText(R.string.pw59takephoto));
		menu.add(0, 2, 0, getResources().getText(R.string.pw59selectvideo));
		menu.add(0, 3, 0, getResources().getText(R.string.pw59recordvideo));
    }

	/**
	 * Picking goes through ACTION_PICK with an image or video type, while capture goes through the
	 * permission-checking helpers; unknown IDs return false so the framework can handle them.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) { 
		Intent i;
		switch (item.getItemId()) {
			case 0: // pick photo from file system
				i = new Intent(Intent.ACTION_PICK);
				i.setType("image/*");
				startActivityForResult(i, ACTIVITY_PICKPHOTO);
				return true;
			case 1: // take photo with camera
				doTakePicture();
				return true;
			case 2: // pick video from file system
				i = new Intent(Intent.ACTION_PICK);
				i.setType("video/*");
				startActivityForResult(i, ACTIVITY_PICKVIDEO);
				return true;
			case 3: // record video with camera
				doVideoCapture();
				return true;
		}
		return false;
		}

	/**
	 * Unlike the two-argument version, this records the URI before any thumbnail work, so its IDs
	 * count even if the thumbnail fails. Capture-only point types stop right after recording. It
	 * has no catch for read or decode errors, and view updates happen only when fromBackground is
	 * false.
	 */
	private void addMedia(String uri, Uri imageUri, boolean fromBackground) {
		selectedImageIDs.add(selectedImageCtr, imageUri);
		imageUrl.add(selectedImageCtr,uri);
		selectedImageCtr++;
		if (pointType == 2 || pointType == 5) //don't need to create thumbnails or gallery entries for these types
			return;
		boolean mediaAdded = false;
		if (uri.contains("video")) {
			imgThumbs.add("video");
			mediaAdded = true;
		}
		else {
			String[] projection = { ImageColumns._ID, ImageColumns.DATA, ImageColumns.ORIENTATION};
			Cursor cursor = getContentResolver().query(imageUri, projection, null, null, null);
			String imageOrientation = ""; 
			String realPath = ""; 
			File f;
			// A cursor with no rows ends the method after the URI was already recorded, so
			// imgThumbs gets no entry for that position.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					final int pathColumnIndex = cursor.getColumnIndex(ImageColumns.DATA);
					final int orientationColumnIndex = cursor.getColumnIndex(ImageColumns.ORIENTATION);
					realPath = cursor.getString(pathColumnIndex);
					imageOrientation = cursor.getString(orientationColumnIndex);
					f = new File(realPath);
				}
				else {
		        	Log.d(TAG, "Error creating thumbnail");
					return;
				}
			}
			else {
				realPath = imageUri.toString().replace("file://", "");
				f=new File(imageUri.toString().replace("file://", ""));
			}
			imageTitle = f.getName();
			byte[] b = new byte[(int)f.length()];
		    DataInputStream dis = null;
			try {
				dis = new DataInputStream(new FileInputStream(f));
			} catch (FileNotFoundException e) {
				Log.d(TAG, "Error creating thumbnail. File not found");
				e.printStackTrace();
			}

			try {
				dis.readFully(b);
			} catch (IOException e) {
	        	Log.d(TAG, "Error creating thumbnail.Can't read file.");
				e.printStackTrace();
			}

			try {
				dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			//rotate the bitmap if necessary according to EXIF data returned
			imageOrientation = ImageHelper.getExifOrientation(realPath, imageOrientation);
			imageTitle = f.getName();
			int thumbNailSize = (screenDPI/150 + 1)*150; //default
			byte[] thumbData = ImageHelper.createThumbnail(b, Integer.toString(thumbNailSize), imageOrientation, true, screenDPI);
			Bitmap bm = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
			imgThumbs.add(bm);
			mediaAdded = true;
		}
		// Views may only be changed on the main thread, so background callers skip this and
		// refresh the gallery themselves afterwards.
		if (!fromBackground) {
			if (mediaAdded) {
				Gallery gallery = (Gallery) findViewById(R.id.gallery);
				gallery.setVisibility(View.VISIBLE);
				gallery.setAdapter(new ImageAdapter(this));
				Button b = (Button) findViewById(R.id.clearPicture);
				b.setVisibility(View.VISIBLE);
			}
		}
	}



	/**
	 * Gallery adapter over the recorded media. Positions map straight to indexes in
	 * selectedImageIDs and imgThumbs, and getItem and getItemId return placeholders.
	 */
	public class ImageAdapter extends BaseAdapter {
	    private Context mContext;

	    public ImageAdapter(Context c) {
	        mContext = c;
	    }

	    /**
	     * The count comes from selectedImageIDs, so imgThumbs must have an entry for every
	     * recorded URI that is not a video.
	     */
	    public int getCount() {
	        return selectedImageIDs.size();
	    }

	    public Object getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	        return 0;
	    }

	    /**
	     * Reuses a recycled ImageView through its ViewHolder tag and creates a new one only when
	     * none is given.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ViewHolder holder;
	        if (convertView == null) {  
	            ImageView i = new ImageView(mContext);
	            holder = new ViewHolder();
	            holder.imageView = i;
	            // Cells are square, with the same edge as the thumbnails: at 320 dpi, (2+1)*150 =
	            // 450 pixels.
	            holder.imageView.setLayoutParams(new Gallery.LayoutParams(((screenDPI/150) + 1)*150,((screenDPI/150) + 1)*150));
	            holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	            holder.imageView.setBackgroundResource(R.drawable.sb_gallery_background);
	            convertView = holder.imageView;
	            convertView.setTag(holder);
	        } 
	        else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        //a recycled view may be shown for another position, so set its image every time
	        if (selectedImageIDs.get(position).toString().contains("video")) {
	        	holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.video));
	        }
	        else {
	        	holder.imageView.setImageBitmap((Bitmap) imgThumbs.get(position));
	        }
	        return convertView;
	    }

	    /**
	     * Holds the cell's ImageView so recycled views skip a lookup.
	     */
	    class ViewHolder {
	        ImageView imageView;
	    }
	}

    /**
     * Accepts file names ending in lowercase ".jpg" only; ".JPG" is rejected because endsWith is
     * case-sensitive.
     */
    class ImageFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
			return (name.endsWith(".jpg"));
        }
	}

	/**
	 * Stops native averaging and removes any pending update so mUpdateTimeTask does not run
	 * against this activity's views after it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (pinPointAveraging)
			stopPinPoint();
		mHandler.removeCallbacks(mUpdateTimeTask);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

}
