/*
 * Shows a form for creating or editing a database entry's name, notes and icon, plus, for point
 * databases, whether new points are stored there, and hands the edits back to the calling activity
 * as result extras. onCreate reads the incoming extras into fields, splits the path into folder
 * and file name, fills the views and wires the buttons. The icon button opens SelectIconGrid with
 * request code 5, and onActivityResult copies the chosen icon into iconStr and the views. saveData
 * reads the views back into the same fields and finishes with a result bundle, while cancelDialog
 * finishes with RESULT_CANCELED.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class EditDBInfo extends Activity  {
	public String thumbnailPath = null;
	public String imagePath = null;
	public String imageTitle = null;
	public String finalResult = null;
	public Boolean newStart = true;
	/**
	 * Starts as true, but whenever extras are present onCreate overwrites it with the
	 * storeNewPoints extra, which defaults to false.
	 */
	public Boolean storeNewPointsHere = true;	
	private Boolean isNew = false;
	public Boolean isLargeScreen = false;
	public Boolean isCustomPubDate = false;
	int styleStart = -1;
	int cursorLoc = 0;
	int screenDensity = 0;
	int coordIndex = 0;
	String gDBType = "";
	String folder = "";
	String name = "";
	String notes = "";
	String iconStr = "";
	int returnID = 0;
	/**
	 * Full path as passed in the name extra; both save and cancel return it unchanged as oldname.
	 */
	String originalName = "";
	/**
	 * When non-null, the name box edits this value instead of name, and saveData writes the edit
	 * back here; null means the file name itself is edited.
	 */
	String displayName = null;
	String dbCodeName = null;
	NativeLib nativeLib;
	String[] gRecentList = null;
	 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();		
		super.onCreate(savedInstanceState);
		
		// Registers this activity with the shared native library and fetches the recent icon list,
		// which is later handed to the icon picker.
		nativeLib = ((PathAwayApp) this.getApplicationContext()).getNativeLib();
		nativeLib.setActiveActivity(this);
		gRecentList = nativeLib.getRecentActivitiesList();
		
		Boolean bShowAddPointsButton = true;
		if(bundle != null)
		{
			// A missing ID gives 0. The dbType and name extras are expected, since gDBType and
			// originalName are dereferenced below without null checks.
			isNew = bundle.getBoolean("isNew", false);
			returnID = bundle.getInt("ID");
			gDBType = bundle.getString("dbType");
			displayName = bundle.getString("displayName");
			originalName = bundle.getString("name");
			
			if(Globals.edition == Globals.EDITION_CRAWFISHER) {
				if(originalName.length() > 0) {
					String currentFolder = null;
					String currentName = null;
					if(originalName.length() > 0) {
						// In this edition only the last path segment is kept and folder is set to
						// null, so a/b/River.db gives name River.db and saveData sends no folder
						// extra.
						File file = new File(originalName);						
						currentFolder = null;
						currentName = file.getName();						
						folder = currentFolder;
						name = currentName;
					}
				}
					
				// routes carry a code name prefix in this edition
				if(gDBType.equals("route")) {
					if(displayName != null) {
						// The code name is taken from the name first, then the name is replaced
						// with its generated route form; saveData joins them again as code, dash,
						// name.
						this.dbCodeName = Globals.getCrawfisherRouteCodeName(displayName);
						displayName = Globals.genCrawfisherRouteName(displayName);
					} else {
						this.dbCodeName = Globals.getCrawfisherRouteCodeName(this.name);
						name = Globals.genCrawfisherRouteName(name);													
					}						
				}
			} else {
				if(originalName.length() > 0) {
					String currentFolder = null;
					String currentName = null;
					if(originalName.length() > 0) {
						File file = new File(originalName);						
						// getParent gives null for a bare name such as Track1, leaving folder
						// null; tracks/Track1 gives folder tracks and name Track1.
						currentFolder = file.getParent();
						currentName = file.getName();						
						folder = currentFolder;
						name = currentName;
					}					
				}				
			}
						
			notes = bundle.getString("notes");
			iconStr = bundle.getString("iconStr");
			bShowAddPointsButton = bundle.getBoolean("showAddPoints", true);
			storeNewPointsHere = bundle.getBoolean("storeNewPoints", false);
		}
		
		// sets the layout
		setContentView(R.layout.editdbinfo);
		if(isNew) {
			setTitle("New");
		} else {
			setTitle("Edit");
		}
        
		final EditText nameBox = 	(EditText) findViewById(R.id.name);
		final EditText notesBox = 	(EditText) findViewById(R.id.notes);
		// 8 is View.GONE, so the notes box is hidden, yet it is still filled here and read back by
		// saveData.
		notesBox.setVisibility(8);
		final TextView iconLabel = 	(TextView) findViewById(R.id.icon);
		final TextView folderLabel = 	(TextView) findViewById(R.id.folder);
		if (displayName != null)		
			nameBox.setText(displayName);
		else
			nameBox.setText(name);
		notesBox.setText(notes);
		iconLabel.setText(Util.getActivityIconTitle(iconStr));
		// In the Crawfisher edition the folder label shows the route code name instead of a
		// folder, and only for routes that have one.
		if (Globals.edition == Globals.EDITION_CRAWFISHER) {
			if(dbCodeName != null && gDBType.equals("route")) {
				folderLabel.setText(dbCodeName);
			}
		} else {
			folderLabel.setText(folder);			
		}
				
		ImageView iconImg = (ImageView)findViewById(R.id.avatar); 
		iconImg.setImageResource(Util.getActivityIconResID(iconStr));

		CheckBox chBox = (CheckBox)findViewById(R.id.storenewpointshere);	
		// The option applies only to point databases outside the Crawfisher edition; otherwise the
		// checkbox and its whole options section are hidden.
		if(gDBType.equals("pointdb") && Globals.edition != Globals.EDITION_CRAWFISHER) {
			if(storeNewPointsHere) {
				chBox.setChecked(true);
			} else {
				chBox.setChecked(false);
			}
		} else {
			chBox.setVisibility(8);
			RelativeLayout RL = (RelativeLayout) findViewById(R.id.section_options);
			RL.setVisibility(8);
		}
		
		Button selectIconButton = (Button) findViewById(R.id.selectIconButton);
		selectIconButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent iconIntent = new Intent(EditDBInfo.this, SelectIconGrid.class);
				iconIntent.putExtra("selectedID", iconStr);
				iconIntent.putExtra("iconType", 1);	
				iconIntent.putExtra("recentList", gRecentList);
				// Request code 5 is the one onActivityResult handles to pick up the selected icon.
				EditDBInfo.this.startActivityForResult(iconIntent, 5);
			}
	    });	        
		
		Boolean bShowAddPoints = true;
		if(Globals.edition == Globals.EDITION_CRAWFISHER) {
			RelativeLayout RL = (RelativeLayout) findViewById(R.id.section_icon);
			RL.setVisibility(8);
			// Crawfisher shows the points button only at operator mode 2 or above, and even then
			// still honours the showAddPoints extra.
			bShowAddPoints = (nativeLib.getOperatorMode() >= 2) ? bShowAddPointsButton :  false;
		}
		else  {
			bShowAddPoints = bShowAddPointsButton;
		}
		
		Button editPointButton = (Button) findViewById(R.id.editpoint);
		if (bShowAddPoints == false)
		{
			editPointButton.setVisibility(8);
		}
		else
		{
			editPointButton.setText(isNew ?  R.string.dbinfoaddpointsbutton : R.string.dbinfoeditpointsbutton );
			editPointButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Command 1 puts EditPoint in the command extra of the result.
					saveData(1);
				}
		    });			
		}
		
		Button saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveData(2);
			}
	    });		
		
	    Button cancelButton = (Button) findViewById(R.id.cancel);
	    cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelDialog();			
			}
		});				
	}

	/**
	 * Answers with RESULT_CANCELED and returnStatus DBINFOEDIT_CANCELLED.
	 */
	public void cancelDialog() {
		Bundle bundle = new Bundle();  
		bundle.putString("returnStatus", "DBINFOEDIT_CANCELLED");
		bundle.putBoolean("isNew", isNew);
		bundle.putString("dbType", gDBType);
		bundle.putString("oldname", originalName);	
		bundle.putInt("ID", returnID);
		Intent returnIntent = new Intent();
		returnIntent.putExtras(bundle);
		setResult(RESULT_CANCELED, returnIntent);
		finish();		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
		// Request 4 gets past this check even without data; any other request that returns no data
		// is ignored.
		if(data == null && requestCode != 4) {
			return;
		}
	    switch(requestCode) { 
	        case 0:            
	            Bundle bundle = data.getExtras();
	            break;     
	        case 5:	        
	        		Bundle iconBundle = data.getExtras();
	                String selectedIconID = iconBundle.getString("selectedIcon");
	                TextView iconLabel = 	(TextView) findViewById(R.id.icon);
	        		iconLabel.setText(Util.getActivityIconTitle(selectedIconID));
	        		// Label, image and iconStr are updated together, and iconStr is what saveData
	        		// returns.
	        		iconStr = selectedIconID;
	        		ImageView iconImg = (ImageView) findViewById(R.id.avatar); 
	        		iconImg.setImageResource(Util.getActivityIconResID(iconStr));
	
	                break;
	    } 
	}		  
	 	
	//returns true if valid settings
	public boolean checkSettings() {
		return true;
	}
	
	/**
	 * Copies the form back into the fields and, unless the name is required and empty, finishes
	 * with a result bundle. Command 1 marks the result EditPoint, 0 gives RESULT_CANCELED, and any
	 * other value gives RESULT_OK with an empty command. Both return paths return false.
	 */
	public boolean saveData(final int command) {
		final EditText nameBox = 	(EditText) findViewById(R.id.name);
		final EditText notesBox = 	(EditText) findViewById(R.id.notes);

		if (displayName != null)
			displayName = nameBox.getText().toString();
		else
			name = nameBox.getText().toString();
		
		// Puts back the route code name split off in onCreate, so code R12 and edited name Bayou
		// become R12-Bayou.
		if(Globals.edition == Globals.EDITION_CRAWFISHER && dbCodeName != null && gDBType.equals("route")) {
			if (displayName != null)
				displayName = dbCodeName + "-" + displayName;
			else
				name = dbCodeName + "-" + name;			
		}	            		
		// Notes are turned into HTML to keep their styling, then HTML entities are unescaped
		// before being returned.
		notes = EscapeUtils.unescapeHtml(Html.toHtml(notesBox.getText()));
		if(Globals.edition != Globals.EDITION_CRAWFISHER) {
			CheckBox chBox = (CheckBox)findViewById(R.id.storenewpointshere);	
			// The checkbox is read only where it applies; in the Crawfisher edition the value from
			// the extras is returned unchanged.
			if(chBox.isChecked() == true) {
				storeNewPointsHere = true;
			} else {
				storeNewPointsHere = false;			
			}
		} 
		
		if (checkSettings() == false)
		{
			finalResult = "invalidSettings";
		}
		else
		{			
			// An empty name shows an error and keeps the activity open, so nothing is returned. An
			// empty display name is returned, and the list falls back to the name.
			if (displayName == null && nameBox.getText().toString().equals(""))
			{
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle(R.string.errorstring);
			    builder.setMessage(R.string.pw59databasenamerequiredstring);
			    builder.setPositiveButton(R.string.okstring,
			    				   new DialogInterface.OnClickListener() {
			    				       public void onClick(DialogInterface dialog, int which) {
			    				       }
			    	});
    	        builder.setCancelable(true);
			    AlertDialog alert = builder.create();
			    alert.show();		
			    return false;		        
			}
			
		    // The result is built and the activity finished on a separate thread, after all fields
		    // above have been set.
		    new Thread() {
		        public void run() {
		        	Bundle bundle = new Bundle();  
					bundle.putString("returnStatus", isNew ? "DB_ADDED" : "DB_SAVED");	
					bundle.putString("command", (command == 1) ? "EditPoint" : "");					
					bundle.putInt("ID", returnID);
					bundle.putString("dbType", gDBType);
					bundle.putString("oldname", originalName);
					String newName = null;
					// folder is null for a bare file name and in the Crawfisher edition, and then
					// no folder extra is sent.
					if(folder != null) {
						newName = folder + "/" + name;
						bundle.putString("folder", folder);
					}
					bundle.putString("displayName", displayName);						
					bundle.putString("name", name);
					bundle.putString("notes", notes);
					bundle.putString("iconStr", iconStr);
					bundle.putBoolean("storeNewPoints", storeNewPointsHere);
					bundle.putBoolean("isNew", isNew);
					Intent returnIntent = new Intent();
					returnIntent.putExtras(bundle);
					setResult((command == 0 ? RESULT_CANCELED : RESULT_OK), returnIntent);
					finish();	        
		 }
		    }.start();
		 
		}
		
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back saves rather than cancels, giving the same result as the Save button.
		saveData(2);
	}
}
