/*
 * Lets the user send points to a database by Move or Copy, choosing the target from a spinner of
 * databases of one type. Database names, counts and creation all come from the app's NativeLib,
 * which is told at startup that this activity is active. The last spinner entry opens EditDBInfo
 * to create a new database; its result is either saved or cancelled, and the spinner is then
 * rebuilt. Move and Copy return the chosen name and type under RESULT_OK, while Cancel and back
 * return RESULT_CANCELED with no data.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectMoveToDialog 
	extends Activity
{

	NativeLib nativeLib;
	
	/**
	 * Defaults to "pointdb" in onCreate unless the intent's extras give another type.
	 */
	String gDBType = "";
	/**
	 * Full stored name of the target database, kept in step with the spinner selection and
	 * returned on Move or Copy.
	 */
	String gDBName = "";
	
	
	 /**
	  * Request code for the EditDBInfo activity; onActivityResult switches on it.
	  */
	 static final int MENU_EDIT_DETAILS = 0;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

		setContentView(R.layout.moveto_dialog);
		
        nativeLib = ((PathAwayApp)getApplicationContext()).getNativeLib();

		nativeLib.setActiveActivity(this);

        String movePoints = "";
        
		// Retrieve the incoming parameters:
        Bundle extras = getIntent().getExtras();
        // Set before the extras are read, so it serves as the default in the getString call below.
        gDBType = "pointdb";

        if (extras != null) 
        {
        	// Only displayed in the message field below; it is not passed back in the result.
        	movePoints = extras.getString("movePoints");
        	gDBName = extras.getString("dbName", gDBName);
        	gDBType = extras.getString("dbType", gDBType);
        }
        
        TextView tMsgField = (TextView) findViewById(R.id.movepoints);
        tMsgField.setText(movePoints);

        final Button bCancel = (Button) findViewById(R.id.cancel);
        
        Button bMove = (Button) findViewById(R.id.move);
        bMove.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
        		Bundle bundle = new Bundle();
        		// The result key tells Move apart from Copy; both always send "overwrite" as the
        		// overwrite action.
        		bundle.putString("result", "Move");
        		bundle.putString("dbName", gDBName);
        		bundle.putString("dbType", gDBType);
        		bundle.putString("overwriteaction", "overwrite");
        		Intent mIntent = new Intent();
        		mIntent.putExtras(bundle);
        		setResult(RESULT_OK, mIntent);
        		finish();
        	}
        });
        
        final Button bCopy = (Button) findViewById(R.id.copy);
        bCopy.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v)
        	{
        		Bundle bundle = new Bundle();

        		bundle.putString("result", "Copy");
        		bundle.putString("dbName", gDBName);
        		bundle.putString("dbType", gDBType);
        		bundle.putString("overwriteaction", "overwrite");

        		Intent mIntent = new Intent();
        		mIntent.putExtras(bundle);
        		setResult(RESULT_OK, mIntent);
        		finish();
        	}
        });
        
        bCancel.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v)
        	{
        		
        		Bundle bundle = new Bundle();

        		bundle.putString("result", "CANCEL");

        		Intent mIntent = new Intent();
        		mIntent.putExtras(bundle);
        		// Sends no intent, so the bundle built above never reaches the caller.
        		setResult(RESULT_CANCELED, null);
        		finish();
        	}
        });
        

        // The spinner is filled before the listener is attached.
        setDatabasesSpinner();
        
        Spinner sDBNames = (Spinner) findViewById(R.id.databasesID);
        sDBNames.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view,
                    int pos, long id) 
        	{
        		// the last entry is "new database"
        		if(pos == ((Spinner)parent).getCount() - 1)
        		{
        			createNewDB();
        		}
        		else
        		{
        			// Spinner positions 0 to count-1 match NativeLib's database indexes, because
        			// setDatabasesSpinner adds them in that order.
        			String newName = nativeLib.getDataInfoString(gDBType, null, pos, 0, "name");
        			
        			if(!newName.equals(gDBName))
        			{
        	       		gDBName = newName;
        			}
        		}
        	}

        	@Override
        	public void onNothingSelected(AdapterView<?> parent) 
        	{
        		// Do nothing.
        	}
        });
	}
    
    @Override
    public void onBackPressed() 
    {
    	setResult(RESULT_CANCELED, null);
    	finish();
    }

    
    /**
     * Lists each database's file name without its path or extension, adds the new-database entry,
     * and selects the entry whose full name equals gDBName. It selects index 0 when no name
     * matches.
     */
    private void setDatabasesSpinner()
    {
    	int numDBs = nativeLib.getDataInfoCount(gDBType);

		ArrayList<String> spinnerArray = new ArrayList<String>();
		spinnerArray.clear();
        int currentDB = 0;
        
        
        for(int i = 0; i < numDBs; i++)
        {
    		String name = nativeLib.getDataInfoString(gDBType, null, i, 0, "name");
    		nativeLib.getDataInfoString(gDBType, null, i, 0, "activity");
    		int n1, n2;
    		
			// For example, "/maps/trail.pdb" gives n1 = 6 and n2 = 11, so the display name is
			// "trail". For "a.b/c" the dot comes before the slash, n2 is not greater than n1, and
			// "c" is shown.
			n1 = name.lastIndexOf('/');
			n2 = name.lastIndexOf('.');
			
			n1 = n1 >= 0 ? n1 + 1 : 0;
			
			// show the file name without path and extension:
			String displayName = n2 > n1 ? 
					name.substring(n1, n2) : 
						name.substring(n1);
    		
    		spinnerArray.add(displayName);
    		
    		if(name.equals(gDBName)) currentDB = i;
        }
	
	
		spinnerArray.add(getResources().getString(R.string.pointeditnewdatabase));
		
    	
        Spinner sDBNames = (Spinner) findViewById(R.id.databasesID);
    	
    	ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
    	        this, android.R.layout.simple_spinner_item,
    	        spinnerArray); //selected item will look like a spinner set from XML
    	spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	sDBNames.setAdapter(spinnerArrayAdapter);
    	
    	// Matching uses the full stored name, not the shortened display name.
    	sDBNames.setSelection(currentDB);

    }
    
    
    /**
     * Asks NativeLib to create a database of the current type, then opens EditDBInfo on it with
     * its current name and icon.
     */
    private void createNewDB()
    {
		int pID = nativeLib.createNewDatabase(gDBType);
		
		// A negative ID stops here without opening the editor, and the spinner stays as it is.
		if(pID < 0) 
			return;

		String oldname = nativeLib.getDataInfoString(gDBType, null, pID, 0, "name");
		String iconStr = nativeLib.getDataInfoString(gDBType, null, pID, 0, "activity");

		
		
		Bundle bundle = new Bundle();

		bundle.putBoolean("isNew", false);
		bundle.putInt("ID", pID);
		bundle.putString("name", oldname);
		bundle.putString("notes", "");
		bundle.putString("iconStr", iconStr);
		bundle.putString("dbType", gDBType);
		
		bundle.putBoolean("showAddPoints", false);
			
		// The storeNewPoints flag is sent only for point databases.
		if(gDBType.equals("pointdb"))
			bundle.putBoolean("storeNewPoints", false);
	
		Intent mIntent = new Intent(getBaseContext(), EditDBInfo.class);
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MENU_EDIT_DETAILS);
    	
    	
    }

    ///////////////////////////////////////////////////////////////////////////////
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// With no data, the method returns before the new database is saved or cancelled and
		// before the spinner is rebuilt.
		if(data == null) return;
		
		data.getExtras();
		
		switch(requestCode)
		{
	    	case MENU_EDIT_DETAILS:
	    	{
	    		if(resultCode == RESULT_OK)
	    		{
					String oldName = data.getStringExtra("oldname");
					String newName = data.getStringExtra("name");
					String iconStr = data.getStringExtra("iconStr");
					data.getStringExtra("notes");
					boolean makeDefault = data.getBooleanExtra("storeNewPoints", false);
					int pID = data.getIntExtra("ID", -1);
					
					if(pID >= 0) 
					{
						// Stores the edited name and icon. The makeDefault flag comes from the
						// editor's "storeNewPoints" extra.
						nativeLib.saveDBInfo(gDBType, oldName, newName, null, iconStr, makeDefault, true);

						// Update the selected name from the stored database info
						String changedName = nativeLib.getDataInfoString(gDBType, null, pID, 0, "name");
						if(changedName != null) gDBName = changedName;
					}
	    		}
	    		else	// cancelled: the database made for the editor goes again
	    			nativeLib.newDBInfoCancelled(gDBType, data.getStringExtra("oldname"));
	    		
	    		
	    		// Rebuilt after both outcomes, so the list shows the new database or drops it, and
	    		// the selection follows gDBName.
	    		setDatabasesSpinner();
	    	} break;
		}
	}

	
	@SuppressWarnings("unused")
	private int iMessageBoxOK(String title, String body)
	{
	    // Shows a cancelable message box whose OK button only closes it; it always returns 0.
	    AlertDialog.Builder adb;
	    adb = new AlertDialog.Builder(this);
	    
	    adb.setTitle(title);
	    adb.setMessage(body);
	    adb.setPositiveButton("OK",
                new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// Do Nothing!!
					}
                });
	    adb.setCancelable(true);
	    AlertDialog ad = adb.create();
	    ad.show();

	    return 0;
	}

}
