/*
 * Shows a form where the user enters or edits a point's grid, northing, easting and elevation,
 * prefilled from the intent extras, and hands the entries back to the caller through setResult. In
 * the edition checked below, a previous-locations spinner can fill the fields from the original
 * coordinates, the current GPS fix, the incoming coordinates or stored history, and each pick
 * refreshes the moved-distance label. For route points (pointType 4), a second spinner picks where
 * the point is added, and that choice persists in the default shared preferences. Save and Back
 * both go through saveData, while Cancel returns a cancelled status without saving.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Holds the point's values between onCreate and saveData. The string fields start from the intent
 * extras, and saveData overwrites gridStr, northingStr, eastingStr and eleStr with what the user
 * typed.
 */
public class EditCoords extends Activity
{
	private static String TAG = "EditCoords";
	/**
	 * mOldLocIndex and mStartLocHistoryIndex stay -1 when the spinner has no such entry, so a real
	 * spinner row never matches them.
	 */
	int mOldLocIndex, mNewGPSIndex, mStartLocHistoryIndex, mStartLocIndex;   // spinner positions of the previous location entries
	int routePosition=3; //0=insert between nearest, 3=add to end
	/**
	 * Formatted history coordinates, in the same order as their spinner rows starting at
	 * mStartLocHistoryIndex; stays null when the database returns no history.
	 */
	ArrayList<FormattedLocCoord> fmtPointHistoryList;
	NativeLib nativeLib;
    PathAwayDB pathAwayDB = null;
	private int pointType=0;

	public String finalResult=null;
	public Boolean newStart=true;

    private int ID_DIALOG_POSTING = 1;
    private int ID_DIALOG_LOADING = 2;
	int styleStart=-1, cursorLoc=0, screenDensity=0, editScope=0;
	int coordIndex=0;   //index of the coordinate format used for display
	
	Boolean  isGrid=false, isNew=false;  //isNew: a new point is being added rather than an existing one edited
	String action="goto";
	 String pointName="", iconStr="", gridStr, northingStr, eastingStr, eleStr, pointDisplayName="";	
	 long recordID=-1;   //database ID for this point
	 /**
	  * Compared with the entered values in saveData to report coordsChanged, and used as the
	  * reference point for the moved distance in setMovedDistance.
	  */
	 String oldGridStr, oldNorthingStr, oldEastingStr, oldModifiedDateStr;  //original coordinates of the point
	 int mFixedCount=0;
		 
	 @Override
	 public void onCreate(Bundle icicle) 
	 {
		 super.onCreate(icicle);
		 // The application context is cast to PathAwayApp, which supplies the native library and
		 // database objects used throughout this screen.
		 PathAwayApp myApp =(PathAwayApp)getApplicationContext();
		 nativeLib = myApp.getNativeLib();

			nativeLib.setActiveActivity(this);
         pathAwayDB = myApp.getPathAwayDB();
		 Bundle extras = getIntent().getExtras();
	        
	    String eleUnits="";
		String coordName="", datumName="", prettyTime=null;
		long oldModifiedDate=0;
		

	    Globals.getCurrentTimeSeconds();
	    // Labels the spinner row that holds the coordinates passed in, stamped with the time this
	    // screen opened.
	    prettyTime = Globals.getPrettyTime(Globals.getCurrentTimeSeconds(), false, false, false);
	    
	        	// Without extras every field keeps its default, and gridStr, northingStr and
	        	// eastingStr stay null until saveData reads the text fields.
	        	if (	extras != null)
	        	{
	        		editScope = extras.getInt("EditScope",0);
	        		pointName = extras.getString("PointName", "");
	        		iconStr = extras.getString("iconStr", "");
	        		pointDisplayName = extras.getString("PointDisplayName", "");
	        		pointType = extras.getInt("pointType", 0);
	        		action = extras.getString("action", "goto");
	        		isGrid = extras.getBoolean("isGrid", false);
		            datumName = extras.getString("datumName", "");
		            // These three have no default value, so a missing key leaves them null; the
		            // spinner labels substitute an empty string only for a null grid.
		            gridStr = extras.getString("gridStr");
		            northingStr = extras.getString("northingStr");
		            eastingStr = extras.getString("eastingStr");
		            isNew = extras.getBoolean("isNew");

		            
		            oldGridStr = extras.getString("oldGridStr", "");
		            oldNorthingStr = extras.getString("oldNorthingStr", "");
		            oldEastingStr = extras.getString("oldEastingStr", "");
		            oldModifiedDate = extras.getLong("oldModifiedDate", 0);
		            // A zero date means no earlier modification was passed; the same zero test
		            // also decides whether the spinner gets a revert entry for the originals.
		            if (oldModifiedDate != 0)
		            	oldModifiedDateStr = Globals.getPrettyDateTime(oldModifiedDate, false); 
		            
		            eleStr = extras.getString("eleStr", "");
		            eleUnits = extras.getString("eleUnits", "");
		            coordName = extras.getString("CoordName", "");
		            recordID = extras.getLong("recordID", -1);

	        	}
			      setContentView(R.layout.editcoords);
			      
			      if (Globals.edition == Globals.EDITION_CRAWFISHER || Globals.edition == Globals.EDITION_MARINE)
			    	{
			    	  //these editions don't show the elevation fields
			    	  findViewById(R.id.l_elevation).setVisibility(View.GONE);
			    	  findViewById(R.id.elevation).setVisibility(View.GONE);
			    	  findViewById(R.id.eleunits).setVisibility(View.GONE);
			    	}
	
			      // The move action takes priority over new or edit when picking the title; the
			      // edition branch below may replace it for a Trap icon.
			      setTitle(action.equals("move")? getResources().getText(R.string.movepointstring): (isNew? getResources().getText(R.string.pw42addpointstring): getResources().getText(R.string.editpointstring)) );
			      
				    TextView displayPointName = (TextView) findViewById(R.id.pointname);
				    String origPointName = pointName;
				    String newPointName = pointDisplayName;
			      // In that edition an edited point shows its display name, falling back to the
			      // raw name when that is empty; every other edition shows pointName.
			      if (Globals.edition == Globals.EDITION_CRAWFISHER)
			    	{
			    	  //new points in this edition have no name to show
			    		if (!isNew)
			    		{
				                newPointName = pointDisplayName;
				                if (newPointName.length() == 0)
				                    newPointName = origPointName;
			    		}
			    		else
			    		{
			    			displayPointName.setVisibility(View.GONE);
			    			newPointName = "";
			    		}
					    
					    if (iconStr.equals("Trap") )
					    {
					    	setTitle(action.equals("move") ? "Move Trap" : (isNew? "New Trap": "Edit Trap"));
					    }
			    	}
			      else
			    	  newPointName = pointName;
			      

			      
			      if (Globals.edition == Globals.EDITION_CRAWFISHER)
			    	{
			      { //only shown in this edition
			    	  
			    	    // The history comes back as one string of '|'-separated records, or null
			    	    // when there is none; each record is parsed further down.
			    	    Spinner prevLocationsSpinner = (Spinner) findViewById(R.id.prevLocationsID);
			    	    String tempOldPointHistory = pathAwayDB.getPrevPointsHistory(this, recordID, false);
			    	       		

						prevLocationsSpinner.setVisibility(View.VISIBLE);

						// Setup previous locations ArrayList
						ArrayList<String> prevLocationsList = new ArrayList<String>(); 
						prevLocationsList.clear();

						// Row 0 is a placeholder. The listener ignores position 0 and resets to it
						// after every pick, so the same row can be chosen twice in a row.
						prevLocationsList.add("Select a Location");

						mOldLocIndex = -1;
						mStartLocHistoryIndex = -1;
						// locIndex is the next free row, so each index field records the row of
						// the entry it adds. Example: with a date and changed coordinates,
						// revert=1, GPS=2, start=3 and history from 4; otherwise start=1, GPS=2
						// and history from 3.
						int locIndex = 1;
						
						// The revert entry appears only when a modification date was passed and
						// the northing or the easting differs from the originals. If both
						// match, the else branch lists the incoming coordinates as the revert
						// entry instead, and mOldLocIndex stays -1 so it never matches a position.
						if ( oldModifiedDate != 0 && (!oldNorthingStr.equals(northingStr) || !oldEastingStr.equals(eastingStr)) )
						{
							prevLocationsList.add("Revert back: " + (oldGridStr==null?"":oldGridStr) + " " + oldNorthingStr + " " + oldEastingStr);
							mOldLocIndex = locIndex++;
							
							prevLocationsList.add( "Get New GPS Location" );
							mNewGPSIndex = locIndex++;
							
							//Add what was the start location of the place that was just edited/moved
							prevLocationsList.add( "GPS at " + prettyTime + ": " + (gridStr==null?"":gridStr) + " " + northingStr + " " + eastingStr );
							mStartLocIndex = locIndex++;
								

						}
						else
						{

							prevLocationsList.add( "Revert back: " + (gridStr==null?"":gridStr) + " " + northingStr + " " + eastingStr );
							mStartLocIndex = locIndex++;
							prevLocationsList.add( "Get New GPS Location"  );
							mNewGPSIndex = locIndex++;
						}


						// History rows follow the fixed entries, so mStartLocHistoryIndex turns a
						// spinner row into an index in fmtPointHistoryList.
						if (tempOldPointHistory != null)
						{
							//Mark where in the spinner the history records start at
							mStartLocHistoryIndex = locIndex;

							String[] prevPointLocs = tempOldPointHistory.split("\\|");				

							int numLines = prevPointLocs.length;

							fmtPointHistoryList = new ArrayList<FormattedLocCoord>();
							
				    		String val[];
				    		int timestamp, encryptedLat, encryptedLon;
				    		String dateStr;

							// Loop through each of the previous location entries
							for (int i=0; i<numLines; i++)
							{
								// Each record is timestamp*lat*lon as integers; lat and lon have
								// Config.iEncryptVal subtracted before Globals.iLoctoFloat
								// converts them. A record with fewer than three parts or
								// non-numeric text throws here.
								val = prevPointLocs[i].split("\\*");
								timestamp = Integer.parseInt( val[0] );
								encryptedLat = Integer.parseInt( val[1] ) - (Config.iEncryptVal);
								encryptedLon = Integer.parseInt( val[2] ) - (Config.iEncryptVal);
									dateStr = Globals.getPrettyDateTime(timestamp, false);
									FormattedLocCoord fmtHistoryCoord =nativeLib.getFormattedCoords(coordIndex,Globals.iLoctoFloat(encryptedLat), Globals.iLoctoFloat(encryptedLon));
									
									// The row and the list item are added together, which keeps
									// spinner row mStartLocHistoryIndex+i paired with
									// fmtPointHistoryList item i.
									prevLocationsList.add( dateStr + ": " + (fmtHistoryCoord.gridStr!=null ? fmtHistoryCoord.gridStr: "") + " " + fmtHistoryCoord.latStr + " " + fmtHistoryCoord.longStr );
									fmtPointHistoryList.add(fmtHistoryCoord);
							}
						}

						ArrayAdapter<String> adapterPrevLocations;
						// Both branches use the large spinner layout; only the drop-down row
						// layout changes when Globals.windowPhysicalSize is 7 or more.
						if (Globals.windowPhysicalSize >= 7)
						{	
							adapterPrevLocations = new ArrayAdapter<String>(
									this, R.layout.spinner_large, prevLocationsList);
						
							adapterPrevLocations.setDropDownViewResource(R.layout.spinner_dropdown_item_large);
						}
						else
						{
								
							adapterPrevLocations = new ArrayAdapter<String>(
									this, R.layout.spinner_large, prevLocationsList);
							adapterPrevLocations.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						}
						prevLocationsSpinner.setAdapter(adapterPrevLocations);
									
						// Start on the "Select a Location" entry
						prevLocationsSpinner.setSelection(0);
						
						
						prevLocationsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
						{

							
							// Positions are tested in order: new GPS, revert, start, then history.
							// Because mOldLocIndex may be -1, it only matches when the revert
							// entry exists.
							if (position > 0 )
							{
								EditText gridNum = (EditText) findViewById(R.id.grid);
								EditText northing = (EditText) findViewById(R.id.northing);
								EditText easting = (EditText) findViewById(R.id.easting);

								
								if (position == mNewGPSIndex)
								{
					    	    	PointInfoType mycoords;

					    	    	// Formats the current GPS fix with coordIndex, the same format
					    	    	// used for the history entries.
					    	    	mycoords = nativeLib.getCurrentGPSLocation();
					    	    	FormattedLocCoord fmtHistoryCoord =nativeLib.getFormattedCoords(coordIndex,mycoords.latitude, mycoords.longitude);

									gridNum.setText(fmtHistoryCoord.gridStr);
									easting.setText(fmtHistoryCoord.longStr);
									northing.setText(fmtHistoryCoord.latStr);
								}
								else
								{
									if (position == mOldLocIndex)
									{
									
										gridNum.setText(oldGridStr);
										easting.setText(oldEastingStr);
										northing.setText(oldNorthingStr);
									}
									else
									{
										if (position == mStartLocIndex)
										{
											gridNum.setText(gridStr);
											easting.setText(eastingStr);
											northing.setText(northingStr);
										}
										else
										{
											if (fmtPointHistoryList != null && mStartLocHistoryIndex>=0)
											{
												// Example: with history starting at row 4, picking
												// row 6 loads fmtPointHistoryList item 2.
												int positionTemp = position-mStartLocHistoryIndex;
												if (positionTemp >=0 )
												{
													FormattedLocCoord mycoords = fmtPointHistoryList.get(positionTemp);
													gridNum.setText(mycoords.gridStr);
													easting.setText(mycoords.longStr);
													northing.setText(mycoords.latStr);
												}										
											}										
										}
									}
								}
								((Spinner) findViewById(R.id.prevLocationsID)).setSelection(0);  //reset it back to select one
								// Recomputes the distance label from the fields just filled.
								setMovedDistance();
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {} });
						
						
					}

			      }


			      // The saved route position is loaded before the route spinner is built, so its
			      // first selection reflects the last save.
			      SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
			      if(SP != null)
			      {
			    	  int routePositionTemp = SP.getInt("addCoordsRoutePosition", routePosition);
			    	  //only accept a supported position, otherwise keep the default
			    	  if (routePositionTemp ==0 || routePositionTemp ==3)
			    		  routePosition = routePositionTemp;
			      	
			      }
			      
			      Spinner routePositionSpinner = (Spinner) findViewById(R.id.routePositionID);
					// Only pointType 4 shows the route spinner, but saveData stores and returns
					// routePosition for any type.
					if (pointType == 4)
					{
						routePositionSpinner.setVisibility(View.VISIBLE);
						
						// Setup route position choices
						ArrayList<String> routePositionList = new ArrayList<String>(); 
						routePositionList.clear();

						// Row 0 maps to routePosition 3 and row 1 to 0, which is why setSelection
						// and the listener below convert between them.
						routePositionList.add("Add to End");
						routePositionList.add("Insert between Nearest");

						ArrayAdapter<String> adapterRoutePosition;
						if (Globals.windowPhysicalSize >= 7)
						{	
							adapterRoutePosition = new ArrayAdapter<String>(
									this, R.layout.spinner_large, routePositionList);
							
							adapterRoutePosition.setDropDownViewResource(R.layout.spinner_dropdown_item_large);
						}
						else
						{	
							adapterRoutePosition = new ArrayAdapter<String>(
									this, R.layout.spinner_large, routePositionList);
							adapterRoutePosition.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						}
						routePositionSpinner.setAdapter(adapterRoutePosition);
									
						// Select the saved route position
						routePositionSpinner.setSelection(routePosition == 0? 1: 0);
						
						routePositionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						
			    	public void onItemSelected(AdapterView<?> parent,
			    	        View view, int position, long id) {
						
							if (position >= 0 )
							{
								routePosition = ( position == 1 ? 0: 3);
			    	    }
			    	}
			    	
			    	@Override
			    	public void onNothingSelected(AdapterView<?> parent) {
			    	}} );
						
					}
					else
						routePositionSpinner.setVisibility(View.GONE);

			      	
			      displayPointName.setText(newPointName);			


			      
			      EditText grid = (EditText) findViewById(R.id.grid);
			      EditText northing = (EditText) findViewById(R.id.northing);
			      EditText easting = (EditText) findViewById(R.id.easting);
			      EditText elevation = (EditText) findViewById(R.id.elevation);
			      ((TextView) findViewById(R.id.l_section_location)).setText((action.equals("move") ? getResources().getText(R.string.pointdlgmoveto).toString(): getResources().getText(R.string.pw53locationstring).toString() ) + " " +  coordName + " " + datumName);
			      ((TextView) findViewById(R.id.eleunits)).setText(eleUnits);
			      
			      // For grid coordinates the field labels switch to northing and easting;
			      // otherwise the grid field and its label are hidden and the layout's own labels
			      // remain.
			      if (!isGrid)
			    	{
			    	  grid.setVisibility(View.GONE);
			    	  findViewById(R.id.l_grid).setVisibility(View.GONE);
			    	}
			      else
						{
							grid.setVisibility(View.VISIBLE);
							findViewById(R.id.l_grid).setVisibility(View.VISIBLE);
							((TextView) findViewById(R.id.l_northing)).setText(R.string.pw50northingstring);
							((TextView) findViewById(R.id.l_easting)).setText(R.string.pw50eastingstring);
						}
				      
			      // The fields are filled before setMovedDistance, which reads its input back from
			      // them, so this order matters.
			      grid.setText(gridStr);
			      easting.setText(eastingStr);
			      northing.setText(northingStr);
				  elevation.setText(eleStr);

			      //Calculate distance to the old point
			        setMovedDistance();
			      
			      
			      Button saveButton = (Button) findViewById(R.id.save);
			      saveButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
									saveData();
						}
						});
			      
			      Button cancelButton = (Button) findViewById(R.id.cancel);
			      cancelButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Cancel still returns RESULT_OK, carrying returnStatus
							// POINTEDIT_CANCELLED, so callers must read returnStatus rather than
							// the result code.
							Bundle bundle = new Bundle();
							
				        	bundle.putString("returnStatus", "POINTEDIT_CANCELLED");
				            Intent mIntent = new Intent();
				            mIntent.putExtras(bundle);

							setResult(RESULT_OK, mIntent);
							//User chose Cancel so don't save anything
							finish();
						}});
	 }
	 

	   /**
	    * super is not called, so the screen closes through this key only when saveData reaches
	    * finish().
	    */
	   @Override
	   public void onBackPressed() {
	     //back saves the entries instead of just closing
		   
		   saveData();
	   }


	 /**
	  * For a move, passes the current field text and the original coordinates to
	  * calcDistBetweenFormattedPoints and shows its distance string followed by its units. For any
	  * other action it hides the whole distance area. Runs on open and after each
	  * previous-location pick.
	  */
	 private void setMovedDistance() 
	 {
		 //Calculate distance to the old point
	      TextView movedistance = (TextView) findViewById(R.id.movedist);
	      if (action.equals("move"))
	      {
	    	    EditText grid = (EditText) findViewById(R.id.grid);
	    	    EditText northing = (EditText) findViewById(R.id.northing);
	    	    EditText easting = (EditText) findViewById(R.id.easting);
	    	    LocationCompareInfo retLocationCompareInfo = nativeLib.calcDistBetweenFormattedPoints(grid.getText().toString(), northing.getText().toString(), easting.getText().toString(),
					oldGridStr, oldNorthingStr, oldEastingStr, 
	    	    		0);
	    	    double oldBearing=retLocationCompareInfo.distToNM;
	    	    String oldDistBetweenStr = retLocationCompareInfo.distToStr;
	    	    String oldDistUnits = retLocationCompareInfo.distToUnits;
	    	    movedistance.setText(oldDistBetweenStr + oldDistUnits);
	      }
	      else
	      {
	    	    LinearLayout moveDistanceArea = (LinearLayout) findViewById(R.id.movedistarea);
	    	    moveDistanceArea.setVisibility(View.GONE);
	      }
		
	}


	/**
	 * Reads the four fields into the member strings. If checkSettings passes, it saves
	 * routePosition, returns all values with coordsChanged and returnStatus, and finishes.
	 * Otherwise it only sets finalResult and the screen stays open.
	 */
	public boolean saveData()
	 {
	      EditText grid = (EditText) findViewById(R.id.grid);
	      EditText northing = (EditText) findViewById(R.id.northing);
	      EditText easting = (EditText) findViewById(R.id.easting);
	      EditText elevation = (EditText) findViewById(R.id.elevation);
			        	
	      // getText().toString() does not return null, so from here on the grid, northing and
	      // easting strings are non-null even if the extras omitted them.
	      gridStr = grid.getText().toString();
	      northingStr = northing.getText().toString();
	      eastingStr = easting.getText().toString();
	      eleStr = elevation.getText().toString();
	      
	    	  if (checkSettings() == false )
	    	  {
	    		  finalResult="invalidSettings";
	    	  }
	    	  else
	    	  {				

	             //Save the setting for the routePosition to the preferences
	             SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
	             SharedPreferences.Editor editor = SP.edit();
	        	  editor.putInt("addCoordsRoutePosition", routePosition);
	        	  // commit() writes synchronously before finish(), so the next time this screen
	        	  // opens it reads the value just saved.
	        	  editor.commit();

				  //Now return flow to the caller
	        	Bundle bundle = new Bundle();
	        	bundle.putString("gridStr", gridStr);
	        	bundle.putString("northingStr", northingStr);
	        	bundle.putString("eastingStr", eastingStr);
	        	bundle.putString("eleStr", eleStr);
	        	bundle.putBoolean("isGrid", isGrid);
	        	bundle.putBoolean("isNew", isNew);
	        	
	        	//Determine if the coords entered are different than the original coords
	        	boolean coordsAreSame = northingStr.equals(oldNorthingStr) && eastingStr.equals(oldEastingStr);
	        	// The grid only breaks a match when both grid strings are non-null. Example: equal
	        	// northing and easting with gridStr "A" and oldGridStr "B" reports coordsChanged
	        	// true.
	        	if (coordsAreSame) 
	        	{
	        		//If both grids are not null, then compare the grid names
	        		if (gridStr != null && oldGridStr != null)
	        			coordsAreSame = gridStr.equals(oldGridStr);        				
	        	}

	        	bundle.putBoolean("coordsChanged", !coordsAreSame);
	        	bundle.putInt("EditScope", editScope);
	        	
	        	bundle.putInt("pointType", pointType);
	        	bundle.putInt("routePosition", routePosition); //use when adding to a route to indicate where the next point should be added
	        	bundle.putString("PointName", pointName);
	        	// Separates added points from saved ones; the cancel path uses a third value.
	        	bundle.putString("returnStatus", (isNew ? "POINT_ADDED": "POINT_SAVED") );
	        	bundle.putString("iconStr", iconStr);
	            Intent mIntent = new Intent();
	            mIntent.putExtras(bundle);

				setResult(RESULT_OK, mIntent);
				finish();
			
			
	    	  }
		  return false;
	 }
	 
	 /**
	  * saveData uses this result to decide whether the entries are returned; returning true lets
	  * every save proceed.
	  */
	 boolean checkSettings()  //Check to see if all the required fields exist
	 {
		 return true;
	 }



}
