/*
 * Activity that collects export options (format, destination, folder, file name and zip flag) and
 * returns them to its caller. onCreate seeds the fields from the intent extras and shows them in
 * two spinners, a folder label and a name field. The folder button starts FileDialog for a result,
 * and onActivityResult stores the chosen folder. OK reads the widgets back and returns them with
 * RESULT_OK; fullName and dbType are passed back unchanged.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class ExportFormatDialog extends Activity  {
    // Request code for the folder picker
    private static final int SELECTFILE_ACTIVITY = 1;  
	/**
	 * Parallel arrays: a format spinner position indexes both the label and the returned format
	 * ID, e.g. position 2 gives "KMZ" and "kmz".
	 */
	private static final String[] mStrings={"GPX","KML","KMZ","PathAway CSV"};
	private static final String[] mFormatIDs={"gpx","kml","kmz","pw"};

	/**
	 * Single-entry format list used instead of the four above when Globals.edition equals
	 * EDITION_CRAWFISHER.
	 */
	private static final String[] mCrawfisherStrings={"Master Sheet"};
	private static final String[] mCrawfisherFormatIDs={"html"};

	/**
	 * Destination IDs kept in the same order as the destination spinner labels, so the selected
	 * position maps straight to an ID.
	 */
	ArrayList<CharSequence> mDestIDs;

	
	/**
	 * Spinner positions, preselected from the extras and overwritten from the spinners when OK is
	 * pressed.
	 */
	private int gLastExportFormat=0;
    private int gLastExportDestination=0;

	public String gFolder="",gName="";
	public String gFormatStr="gpx";
	public String gDestStr="file";
	public int fileCount=1;
	public int typeDest=0;
	public String gSrcName="";
	public String gSrcType="";
    public Boolean gZipAllFiles=false;

@Override
protected void onCreate(Bundle savedInstanceState) {
	int i;
	
	super.onCreate(savedInstanceState);
	setContentView(R.layout.export_format_dialog);

	// The Crawfisher edition defaults to its own format
	if (Globals.edition==Globals.EDITION_CRAWFISHER)
        gFormatStr=mCrawfisherFormatIDs[0];
	
    Bundle extras = getIntent().getExtras(); 
    if(extras!=null) {
		// Extras replace the edition's default format, so the caller's format wins whenever extras
		// are present.
		gFormatStr=extras.getString("format");
		gFolder=extras.getString("folder");
		gName=extras.getString("name");
		this.fileCount=extras.getInt("count",1);
		this.typeDest=extras.getInt("typeDest",0);
		// typeDest 1 fixes the destination to "upload"; further down it also hides the destination
		// section, the folder button and the folder label.
		if(this.typeDest==1)
			this.gDestStr="upload";
        else 		
			this.gDestStr=extras.getString("dest","file");

		this.gSrcName=extras.getString("fullName");
		this.gSrcType=extras.getString("dbType");
        this.gZipAllFiles=extras.getBoolean("zipAllFiles");

        if (Globals.edition==Globals.EDITION_CRAWFISHER) {
        	for(i=0; i<mCrawfisherFormatIDs.length; i++) {
        		if(mFormatIDs[i].equals(gFormatStr)) {
        			gLastExportFormat = i;
        			break;
        			}
        		}
        	}
        else {
        	// Maps the format ID to its spinner position, e.g. "kml" gives 1; an unmatched ID
        	// leaves position 0.
        	for(i=0; i<mFormatIDs.length; i++) {
        		if(mFormatIDs[i].equals(gFormatStr)) {
        			gLastExportFormat = i;
        			break;
        			}
        		}
        	}
      
        // Destination positions: 0 "file", 1 "share", 2 "upload" (only when featurePWCloud is
        // set or typeDest is 1). The returned "dest" is looked up here by spinner position.
        mDestIDs=new ArrayList<>();
        mDestIDs.clear();
        mDestIDs.add("file");
        mDestIDs.add("share");
        if (Globals.featurePWCloud || this.typeDest==1)
          mDestIDs.add("upload");

    	// An unknown destination string leaves position 0, which is "file".
    	if(gDestStr!=null) {
        		for(i=0; i<mDestIDs.size(); i++) {
        			if(mDestIDs.get(i).equals(gDestStr)) {
        				gLastExportDestination = i;
        				break;
        				}
        			}
        		}
        }

	this.setTitle(R.string.pw55exportstring);
	

	// An empty folder falls back to the external storage root.
	if(gFolder.length()==0) {
	    gFolder=Environment.getExternalStorageDirectory().getAbsolutePath();		
		}
	
	// Set up the destination list
    String[] mDestStrings;
    // Must use the same condition as the "upload" entry in mDestIDs, or the labels and IDs would
    // have different lengths.
    if (Globals.featurePWCloud || this.typeDest==1) {
 	   mDestStrings = new String[]{getResources().getString(R.string.pw55exportdestinationlocalfilecheckbox), getResources().getString(R.string.sharestring), "Upload to PathAway Cloud"};
 	   }
 	else {
 	    mDestStrings = new String[]{getResources().getString(R.string.pw55exportdestinationlocalfilecheckbox), getResources().getString(R.string.sharestring)};
 	   }


	TextView t=(TextView)findViewById(R.id.sharelistlabel);
	 Spinner s = (Spinner)findViewById(R.id.sharelist);
     ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
     android.R.layout.simple_spinner_item, mDestStrings);
     adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
     s.setAdapter(adapter);

     s.setSelection(gLastExportDestination);
     t.setVisibility(View.VISIBLE);
     s.setVisibility(View.VISIBLE);

 		TextView l=(TextView)findViewById(R.id.l_folder);
		l.setText(gFolder);
		
		CheckBox zAFCheckbox=(CheckBox)findViewById(R.id.zipallfilescheckbox);
         zAFCheckbox.setChecked(gZipAllFiles);

 		l=(TextView)findViewById(R.id.l_sourceFile);
 		EditText e = (EditText)findViewById(R.id.filename);

		// With several files the name field is hidden, and OK keeps the name that came in the
		// extras instead of reading the field.
		if (this.fileCount==1) {
			e.setText(gName);
			l.setText(gName);
			}
		else {
			e.setVisibility(View.GONE);
			l.setText(R.string.pw59multiplefilesstring);
			}

  	Spinner spin = (Spinner)findViewById(R.id.fileformatlist);
    ArrayAdapter<String> fadapter = new ArrayAdapter<String>(this,
    android.R.layout.simple_spinner_item, Globals.edition == Globals.EDITION_CRAWFISHER ? mCrawfisherStrings : mStrings);
    fadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spin.setAdapter(fadapter);

    spin.setSelection(gLastExportFormat);

    Button  button = (Button) findViewById(R.id.ok);
    button.setOnClickListener(new View.OnClickListener() {
      // Values are read from the widgets at click time, e.g. destination position 1 returns
      // "share" and format position 3 returns "pw".
      public void onClick(View v) { 
        	Bundle bundle = new Bundle();
        	EditText e = (EditText)findViewById(R.id.filename);
        	if (fileCount==1)
        		gName=e.getText().toString();
            
            CheckBox zAFCheckbox=(CheckBox)findViewById(R.id.zipallfilescheckbox);
         	gZipAllFiles=zAFCheckbox.isChecked();

            Spinner spin = (Spinner)findViewById(R.id.fileformatlist);
         	gLastExportFormat=spin.getSelectedItemPosition();

         	Spinner spin2 = (Spinner)findViewById(R.id.sharelist);
         	gLastExportDestination=spin2.getSelectedItemPosition();

        	bundle.putString("returnStatus", "OK");
        	bundle.putString("dest", mDestIDs.get(gLastExportDestination).toString());
        	bundle.putString("format", Globals.edition == Globals.EDITION_CRAWFISHER ? mCrawfisherFormatIDs[gLastExportFormat] : mFormatIDs[gLastExportFormat]);
        	bundle.putString("folder", gFolder);
        	bundle.putString("name", gName);
        	bundle.putInt("count",fileCount);
    		bundle.putString("fullName",gSrcName);
    		bundle.putString("dbType",gSrcType);
            bundle.putBoolean("zipAllFiles",gZipAllFiles);

        	Intent intent = new Intent();
        	intent.putExtras(bundle);

        	setResult(RESULT_OK, intent);
    		finish();
      } 
    });
    
    // Finishes without setting a result, so the caller receives RESULT_CANCELED.
    button = (Button) findViewById(R.id.cancel);
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { 
        finish();
      } 
    });
    
    Button  b = (Button) findViewById(R.id.select);
    b.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { 
    		// Asks FileDialog for one writable folder, starting at the current folder and file
    		// name.
    		Intent iselectdir=new Intent(getBaseContext(), FileDialog.class);
    		
    		iselectdir.putExtra("START_PATH", gFolder);
    		iselectdir.putExtra("START_FILE", gName);
    		iselectdir.putExtra("FOLDER_LIST",new String []{gFolder});
    		iselectdir.putExtra("FOLDER_MAXCOUNT",1);

    		iselectdir.putExtra("SELECTION_MODE",2);
    		iselectdir.putExtra("MULTI_SELECT",false); 
    		iselectdir.putExtra("MUST_BE_WRITABLE",true);
	        startActivityForResult(iselectdir, SELECTFILE_ACTIVITY);
        } 
      });

      LinearLayout ll;

      if (this.typeDest==1) {
    	  ll=(LinearLayout)findViewById(R.id.sharelistsection);
    	  ll.setVisibility(View.GONE);
    	  b.setVisibility(View.GONE);
    	  TextView tv=(TextView)findViewById(R.id.l_folder);
    	  tv.setVisibility(View.GONE);
    	  }
    } 


@Override
protected void onActivityResult (int requestCode, int resultCode, Intent data) {
	TextView l;
	
    super.onActivityResult(requestCode, resultCode, data);
    // Results without data are ignored, and so are results with any other request or result code.
    if (data==null)
      return;
	
	data.getExtras();

	if (requestCode==SELECTFILE_ACTIVITY) {
		  
		  if (resultCode == Activity.RESULT_OK) {   
		  	// The first folder in the returned list becomes the export folder and is shown in the
		  	// label.
		  	String fileList[] = data.getStringArrayExtra("FOLDER_LIST");
		     gFolder=fileList[0];
		        
		     l=(TextView)findViewById(R.id.l_folder);
		     l.setText(gFolder);

			return;
		  }
		}
	
}
}
