/*
 * Android list screen that shows the records of one point or route database and lets the user
 * switch databases, search, edit, delete, reorder, move and pick points. onCreate reads the
 * database and the selection mode from the intent, and onPostCreate wires the buttons, spinner and
 * search field before the first loadRecords. loadRecords reopens the database sorted by name,
 * rebuilds the model list and the parallel checkedAlerts vector, and installs a fresh adapter
 * whose rows are filled by RecordEntryWrapper. Context menu actions start other activities, and
 * onActivityResult applies their results and reloads. In selection mode the screen returns the
 * picked record ID with a move or copy action to its caller; otherwise gDBModified collects
 * whether anything changed, and saveChanges reports it.
 */
package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.commonsware.cwac.thumbnail.ThumbnailBus;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class ViewPoints extends PWListActivity 
{
    /**
     * Log tag for this screen's log lines.
     */
    private static final String TAG="PointsDialog";
	public int[] changedStatuses;
	
//private					
    private static final int[] IMAGE_IDS = { R.id.avatar };
    private ListView listView;
	private ViewSwitcher switcher;
    /**
     * Current list adapter, rebuilt on every loadRecords around a new AlertAdapter; if that
     * construction throws, the previous adapter is kept.
     */
    private ThumbnailAdapter thumbs = null;
	/**
	 * Rows shown in the list, with each index equal to the list position; an empty result holds
	 * one placeholder entry whose recordID is -1.
	 */
	private ArrayList<RecordEntry> model = null;
	private String id = "";
	
	private String accountName = "";
	private String sUsername = "";
	private String sPassword = "";
	private String moderateErrorMsg = "";
	/**
	 * Number of real records loaded; 0 when only the placeholder is shown, which makes the click,
	 * context menu and bulk edit handlers do nothing.
	 */
	int itemCount ;
	public ProgressDialog pd ;
	public Object[] origAlerts;
	public HashMap<String, HashMap<?,?>> allAlerts = new HashMap<String, HashMap<?,?>>();
	public int ID_DIALOG_MODERATING = 1;
	public int ID_DIALOG_REPLYING = 2;
	public int ID_DIALOG_DELETING = 3;
	public boolean initializing = true;
	/**
	 * selectedID is the record ID acted on, set from the row view ID by the context menu or by a
	 * click in selection mode, with -1 meaning none; rowID is that row's list position.
	 */
	public int selectedID = -1, rowID = -1;
	private int numRecords = 0;
    int sBlogId;
	boolean loadMore = false;
	int totalAlerts = 0;
	////Context menu items
	private static final int MENU_VIEW_DETAILS = 1;
	private static final int MENU_SHOWONMAP =  2;
	private static final int MENU_ADDTOROUTE = 3; 
	private static final int MENU_EDIT       = 4; 
	private static final int MENU_DELETE     = 6; 
	private static final int MENU_EXPORT     = 7; 
	
	private static final int MENU_NAVIGATETOPOINT = 9; 
	private static final int MENU_MOVE            = 10; 
	private static final int MENU_MOVE_UP         = 11; 
	private static final int MENU_MOVE_DOWN       = 12; 
	private static final int MENU_ADD_POINT       = 13; 
	
	private static final int MENU_ADD_DATABASE = 14; 
	
	/**
	 * Name of the shown database as the native library reports it; the spinner compares it against
	 * getDataInfoString names to find its own selection.
	 */
	private 		String gDBName;
	/**
	 * Database kind; the code branches on "pointdb" and "route", and onCreate replaces this
	 * default with the intent's dbType.
	 */
	private String  gDBType = "pointdb";
	 NativeLib     nativeLib;
	int alertsToLoad = 30;
	/**
	 * One "true" or "false" string per model row, at the same index as the list position;
	 * loadRecords recreates it, so every reload unchecks all rows.
	 */
	private Vector<String> checkedAlerts;
	/**
	 * Checked count from the last showOrHideModerateButtons, kept so the moderation bar only
	 * animates when the count moves to or from zero.
	 */
	private int checkedAlertTotal = 0;
	/**
	 * True while bulk edit mode shows a checkbox on each row.
	 */
	private boolean inModeration = false;
	/**
	 * Set by every delete, edit, move or add; sent back by saveChanges and by show-on-map.
	 */
	private boolean gDBModified = false;

	// Top search and load bars
	private int TOPBAR_DATABASES = 1;
	/**
	 * visBar holds TOPBAR_SEARCH while the search bar is open and 0 otherwise; the databases bar
	 * stays visible either way.
	 */
	private int TOPBAR_SEARCH    = TOPBAR_DATABASES + 1;
	int visBar = 0;
	
	/**
	 * List position to scroll to after a reload; loadRecords clamps it to the last row.
	 */
	private int lastTopVisItem = -1;

	private String searchText = null;
	/**
	 * When searchState is 1, loadRecords passes searchText as a filter to the database query; 0
	 * loads every record.
	 */
	private int searchState = 0;
	
	private boolean isSelectingPoint = false; // Used to select a point instead of displaying details
	/**
	 * Target database of the caller in selection mode; its type decides whether move and copy
	 * buttons or a single OK button appear.
	 */
	private String selectingPointForDB = "";
	private String selectingPointForDBType = "";
	/**
	 * Whether the spinner's last entry is the "new database" item; setDatabasesSpinner clears it
	 * for types other than route and pointdb.
	 */
	private boolean hasNewDatabaseOption = true;
	boolean fromNotification = false;
	/**
	 * Source database of the last point picked through addPointDialog, offered again on the next
	 * add.
	 */
	private String gLastSelectPointName = null;
	
	//--------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewpointslist);

    	// Without extras the defaults stay: type "pointdb", no database name and no selection
    	// mode.
    	Bundle extras = getIntent().getExtras();
    	if( extras != null )
    	{
        	isSelectingPoint       = extras.getBoolean("isSelectingPoint",false);
        	// Selection mode is entered from addPointDialog, which passes this screen's own
        	// database as the route to add to.
        	if( isSelectingPoint )
        	{
        		selectingPointForDB     = extras.getString("RouteDBName");
        		selectingPointForDBType = extras.getString("RouteDBType");
        	}
    		id = extras.getString("id");
    		accountName = extras.getString("accountName");
    		String activateTab = extras.getString("activateTab");
        	pd = new ProgressDialog(this);
        	fromNotification = extras.getBoolean("fromNotification", false);
        	
        	// Bundle.getString returns null for a missing key, so these replace the defaults even
        	// when absent.
        	gDBType = extras.getString("dbType");
        	gDBName = extras.getString("dbName");
    	}
}
    //-------------------------------
    @Override
    protected void onPostCreate(Bundle savedInstanceState) 
    {
        super.onPostCreate(savedInstanceState);                
    
        // The native library and the database live in the application object and are shared with
        // other screens.
        PathAwayApp mApplication = (PathAwayApp)getApplicationContext();
        nativeLib = mApplication.getNativeLib();
        nativeLib.setActiveActivity(this);
        
        listView = (ListView) findViewById(android.R.id.list);
        listView.setFastScrollEnabled(true);
        // Single choice without focusable row items lets a row click reach the list's item click
        // listener, which does the picking.
        if( isSelectingPoint )
        {
    		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    		listView.setItemsCanFocus(false);
        }
        LinearLayout square = (LinearLayout)findViewById(R.id.section_buttons);
        if( isSelectingPoint )
        {
    		square.setVisibility(LinearLayout.VISIBLE);

        	Button ok = (Button)findViewById(R.id.ok);
        	// A point database target gets move (action 0) and copy (action 1); any other target
        	// gets only OK, which copies.
        	if( selectingPointForDBType.equals("pointdb") )
        	{
        		ok.setVisibility(View.GONE);
        		
        		Button move = (Button)findViewById(R.id.move);
        		move.setVisibility(LinearLayout.VISIBLE);
            	move.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v) 
                    {
                    	saveSelection( 0 );	// move
                    }
                });
        		Button copy = (Button)findViewById(R.id.copy);
        		copy.setVisibility(LinearLayout.VISIBLE);
            	copy.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v) 
                    {
                    	saveSelection( 1 );	// copy
                    }
                });
        	}
        	else
        	{
            	ok.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v) 
                    {
                    	saveSelection( 1 );	// copy
                    }
                });
        	}
        	// Cancel still reports RESULT_OK; the caller reads returnStatus "CANCELLED", as
        	// onActivityResult request 13 does.
        	Button cancel = (Button)findViewById(R.id.cancel);
        	cancel.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) 
                {
            		Bundle bundle = new Bundle();
            		bundle.putString("returnStatus", "CANCELLED");
            		Intent mIntent = new Intent();
            		mIntent.putExtras(bundle);
            		setResult(RESULT_OK, mIntent);
            		finish();
                }
            });
        }
        else
        {
    		square.setVisibility(LinearLayout.GONE);
        }
     // Setup the footer button
        switcher = new ViewSwitcher(this);
        // create button (initial view)
        Button footerBtn = (Button) View.inflate( this, R.layout.list_footer_btn, null);
        footerBtn.setText( "load_more" );
		
		footerBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
            	switcher.showNext();
            }
        });
		// create progress (next view)
        View footerProgress = View.inflate( this, R.layout.list_footer_progress, null);
        // populate ViewSwitcher instance
        switcher.addView(footerBtn);
        switcher.addView(footerProgress);
        
        int listTitle = R.string.poilistform;
		if( isSelectingPoint )
		{
			listTitle = R.string.miscaddpoint;
		}
    			
        setTitle(getResources().getString(listTitle));        
        
        // Load PathAway points
        if( loadRecords(false,false)==false )
        {
        	finish();
        }
        
        LinearLayout scrollSquare = (LinearLayout)findViewById(R.id.databasesBar);
        // Start with the databases bar shown and the search bar hidden.
        visBar = 0;
		scrollSquare.setVisibility(LinearLayout.VISIBLE);
		scrollSquare = (LinearLayout)findViewById(R.id.searchBar);
		scrollSquare.setVisibility(LinearLayout.GONE);
    	
        // Fills the spinner and selects the current database; if the listener below fires for that
        // same entry, the name check skips a reload.
        setDatabasesSpinner();

        Spinner spinner = (Spinner)findViewById(R.id.databasesID);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				Spinner spinner = (Spinner) parent;
				// Spinner entries follow the native database indexes, so a position maps straight
				// to an index; with 3 databases, positions 0 to 2 are databases and position 3 is
				// the new-database item.
				if( hasNewDatabaseOption && position == spinner.getCount()-1 )
				{
					// Add new database
					createNewDB();
				}
				else
				{
					String name = nativeLib.getDataInfoString(gDBType, null, position, 0, "name");
					if( !name.equals(gDBName) )
					{
						gDBName = name;
						loadRecords(false,false);
					}
				}
			}
		    public void onNothingSelected(AdapterView<?> parent) 
		    {
		    }
		});

    	Button bulkEdit = (Button)findViewById(R.id.bulkEdit);
        if( isSelectingPoint )
        {
        	bulkEdit.setVisibility(View.GONE);
        }
        else
        {
            bulkEdit.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) 
                {
                	// Bulk mode only toggles when real records exist, so the placeholder row never
                	// gets a checkbox.
                	if( itemCount > 0 )
                	{
                		inModeration = !inModeration;
                		showOrHideBulkCheckBoxes();
                		showOrHideModerateButtons();  // Show or hide based on state of checkboxes
                	}
                }
            });
        }
        
    	Button newPoint = (Button)findViewById(R.id.newPoint);
        if( isSelectingPoint )
        {
        	newPoint.setVisibility(View.GONE);
        }
        else
        {
        	newPoint.setVisibility(View.VISIBLE);
        	newPoint.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) 
                {
                	// No record is selected for a new point; editPoint(true) asks the native
                	// library for record -1.
                	selectedID = -1;
                	editPoint(true);
                }
        	});
        }
    	
        ImageButton addButton = (ImageButton)findViewById(R.id.addButton);
        if( isSelectingPoint )
        {
        	addButton.setVisibility(ImageButton.GONE);
        }
        else
        {
        	addButton.setVisibility(ImageButton.VISIBLE);
        	addButton.setOnClickListener(new View.OnClickListener()
        	{
        		public void onClick(View v) 
        		{
        			addPointDialog();
        		}
        	});
        }

		ImageButton button = (ImageButton)findViewById(R.id.deleteComment);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
            	// -1 tells confirmDelete to delete all checked rows instead of one record.
            	confirmDelete(-1);
            }
        });
        button = (ImageButton)findViewById(R.id.searchButton); 
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
            	toggleSearchBar();
            }
        });
        
        button = (ImageButton)findViewById(R.id.searchIcon);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
    			//Hide keyboard
    			View view = ViewPoints.this.getCurrentFocus();
    			if (view != null)
    			{
    				IBinder binder = view.getWindowToken();
    				if( binder != null ) 
    				{
    					ViewPoints.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    					imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
    				}
    			}

            	EditText tv = (EditText)findViewById(R.id.search);
        		searchText = tv.getText().toString();
        		doSearch();
            }
        });
        
        EditText text = (EditText)findViewById(R.id.search);
        // Every edit of the field reruns the search, which reloads the whole list from the
        // database.
        text.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void afterTextChanged(Editable s) 
			{
				searchText = s.toString();
				doSearch();
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }
	//----------------------------------
  	void toggleSearchBar()
  	{
  		// Closing clears the filter and reloads only if a search was applied; opening reruns the
  		// search when the field still holds earlier text.
  		if( visBar == TOPBAR_SEARCH )
  		{
  			showSearchBar(false);
  			visBar = 0;
  			clearSearch();
  		}
  		else
  		{
  			showSearchBar(true);
  			visBar = TOPBAR_SEARCH;
  			EditText tv = (EditText)findViewById(R.id.search);
  			searchText = tv.getText().toString();
  			if( searchText.length() > 0 )
  			{
  				doSearch();
  			}
  		}
  	}
  //-------------------------------
  	private void createNewDB()
  	{
  		// The native library creates the database and returns its index, or a negative value on
  		// failure, in which case nothing happens.
  		int ID = nativeLib.createNewDatabase(gDBType);
  		if( ID>=0 )
		{
			//----
  			String DBName = nativeLib.getDataInfoString(gDBType, null, ID, 0, "name");
			String iconStr = nativeLib.getDataInfoString(gDBType, null, ID, 0, "activity");
			//----
			Bundle bundle = new Bundle();
			bundle.putBoolean ("isNew", false);
			bundle.putInt   ("ID", ID);
			bundle.putString("name", DBName);
			bundle.putString("notes", "");
			bundle.putString("iconStr", iconStr);
			bundle.putString("dbType", gDBType);	
			bundle.putBoolean("showAddPoints", false);
			if( gDBType.equals("pointdb") )
			{
				bundle.putBoolean("storeNewPoints", false);
			}
			Intent mIntent = new Intent(getBaseContext(), EditDBInfo.class);
			mIntent.putExtras(bundle);
			startActivityForResult(mIntent, 14);
		}
  	}
  	
  	//-------------------------------
  	private void addPointDialog()
  	{
  		// Source database order: the one last picked from, then the default store-points database,
  		// then for a point database that equals this one, another point database.
  		String gotoDB =gLastSelectPointName;
    	if( gotoDB==null )
    	{
    		// Use Default
    		gotoDB = nativeLib.getStorePointsName();
    	}
    	
    	// A point database cannot add points from itself, so another source is needed.
    	if( gDBType.equals("pointdb") &&
    		gotoDB.equals(gDBName)==true )
    	{
    		gotoDB = nativeLib.getFirstPointDB(gDBName);
    		if( gotoDB==null )
    		{
    			errorMessage("No other point database to Add From.");
    			return;
    		}
    	}
		//------------
		Bundle bundle = new Bundle();
    	bundle.putBoolean("isSelectingPoint", true);
    	bundle.putString("RouteDBName", gDBName);
    	bundle.putString("RouteDBType", gDBType);
    	bundle.putString("accountName", "");
    	bundle.putString("id", "");
    	bundle.putString("activateTab", "");
    	bundle.putString("dbType", "pointdb");
    	bundle.putString("dbName", gotoDB);	

    	Intent mIntent = new Intent(getBaseContext(), ViewPoints.class);
		mIntent.putExtras(bundle);
    	startActivityForResult(mIntent, 13);
  	}
  //-------------------------------
    boolean saveSelection(int action)
    {
    	// Does nothing until a row has been picked, so move, copy or OK without a pick keeps the
    	// screen open.
    	if( selectedID==-1 )
    	{
    		return false;
    	}
		Bundle bundle = new Bundle();
		bundle.putString("returnStatus", "OK");
		bundle.putString("DBName", gDBName);	
		bundle.putString("DBType", gDBType);	
		// The caller receives the record ID and action and applies them through
		// addPointFromOtherDatabase.
		bundle.putInt("recordID", selectedID);
		bundle.putInt("action",  action);
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
		finish();
		return true;
    }
  //-------------------------------
	  void doSearch()
	  {
		  // Marks the filter active and reloads with the current searchText.
		  searchState = 1;
		  loadRecords(false,false);
	  }
  //-------------------------------
	  void clearSearch()
	  {
		  // Only reloads when a filter was applied, which avoids a needless reload when the search
		  // bar closes unused.
		  if( searchState==1 )
		  {
			  searchState = 0;
		      loadRecords(false,false);
		  }
		  
	  }
	  //---------------------------------------
	   private void setDatabasesSpinner()
	   {
			int routeCount = nativeLib.getDataInfoCount(gDBType);
			
			ArrayList<String> spinnerAr = new ArrayList<String>();
			spinnerAr.clear();
		 	int dbSelected = 0;
			// Display names drop the directory and extension: "maps/Hikes.pdb" has its last slash
			// at 4 and period at 10, giving "Hikes"; ".hidden" keeps its whole name because the
			// period is not after the start.
			for( int i=0; i<routeCount; i++ )
			{
				String fullName = nativeLib.getDataInfoString(gDBType, null, i, 0, "name");
				String iconStr = nativeLib.getDataInfoString(gDBType, null, i, 0, "activity");
				int start = 0;
				int lastSlash = fullName.lastIndexOf('/');
				int lastPeriod = fullName.lastIndexOf('.');
				if( lastSlash>=0 ) start = lastSlash+1;
				if( lastPeriod>start )
				{
					spinnerAr.add(fullName.substring(start,lastPeriod));
				}
				else
				{
					spinnerAr.add(fullName.substring(start));
				}
				// Full names are compared, so the spinner selection follows gDBName; with no match
				// it stays at 0.
				if( fullName.equals(gDBName) )
				{
					dbSelected = i;
				}
			}
			// Only route and point databases get a trailing "new" entry, which the spinner
			// listener turns into createNewDB.
			if( gDBType.equals("route") )
	     	{
				spinnerAr.add(getResources().getString(R.string.pw42newroutestring));
	     	}
			else if( gDBType.equals("pointdb") )
	     	{
				spinnerAr.add(getResources().getString(R.string.pointeditnewdatabase));
	     	}
			else
			{
				hasNewDatabaseOption = false;
			}
			    		
			Spinner spinner = (Spinner)findViewById(R.id.databasesID);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item,
					spinnerAr);				
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(dbSelected);
	   }
		// -----------------------------------------------------------------
		public void showSearchBar(boolean show) 
		{
			// Showing focuses the field and asks for the soft keyboard; hiding removes the
			// keyboard from whatever view has focus.
			if( show )
			{
				EditText tv = (EditText)findViewById(R.id.search);
				tv.requestFocus();
				((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(tv, 1);	
			}
			else
			{
				// Hide keyboard
				View view = getCurrentFocus();
				if (view != null) {
					IBinder binder = view.getWindowToken();
	
					if (binder != null) {
						getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(binder,
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}
			
			LinearLayout scrollSquare = (LinearLayout)findViewById(R.id.searchBar);
			scrollSquare.setVisibility(show?LinearLayout.VISIBLE:LinearLayout.GONE);

		}
		// -----------------------------------------------------------------
		public void showDatabasesBar(boolean show) 
		{
			LinearLayout scrollSquare = (LinearLayout)findViewById(R.id.databasesBar);
			scrollSquare.setVisibility(show?LinearLayout.VISIBLE:LinearLayout.GONE);

		}
	//---------------------------------------
    protected void showOrHideBulkCheckBoxes()
    {
    	// Hide or show the bulk edit for all the visible children
    	RelativeLayout layout;
		// Only rows currently laid out have child views; rows bound later get their checkbox state
		// from populateFrom, which reads inModeration.
		int last = listView.getChildCount();
		for(int i=0; i<last; i++) 
		{
			View view = listView.getChildAt(i);
			layout = (RelativeLayout)view.findViewById(R.id.bulkEditGroup);
 
			if( inModeration )
			{
				showBulkCheckBoxes(layout);
			}
			else
			{
				hideBulkCheckBoxes(layout);
				
			}
		}
    }
    //---------------------------------------
    protected void showOrHideModerateButtons()
    {
    	// Recounts the "true" entries; the bar appears when the count goes from 0 to any positive
    	// value and hides when it returns to 0, so a change from 2 to 3 leaves it alone.
    	int prevCheckedTotal = checkedAlertTotal;
		checkedAlertTotal = 0;
    	for(int i=0; i<checkedAlerts.size(); i++)
		{
			String checked = checkedAlerts.get(i);

			if (checked.equals("true")) 
			{
				checkedAlertTotal = checkedAlertTotal +1;
			}
		}
    	if( checkedAlertTotal>0 && prevCheckedTotal==0 )
    	{
    		showModerationBar();
    	}
    	if( checkedAlertTotal==0 && prevCheckedTotal>0 )
    	{
     		hideModerationBar();
     	}
    }
    /*
     * Used to hide an element.
     */
    protected void hideBulkCheckBoxes(RelativeLayout v) 
    {
        // Fades the row's checkbox group while sliding it right by its own width, then removes it
        // from layout.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(500);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(500);
        set.addAnimation(animation);

        v.startAnimation(set);
        v.setVisibility(RelativeLayout.GONE);
        
        // Leaving bulk mode with rows still checked also takes away the moderation bar.
        if( checkedAlertTotal>0 )
        {
 			hideModerationBar();
        }
    }
    //---------------------------------------
    protected void showBulkCheckBoxes(RelativeLayout v) 
    {
        // Reverse of hideBulkCheckBoxes: the group slides in from the right while fading in.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(500);
        set.addAnimation(animation);

        v.setVisibility(RelativeLayout.VISIBLE);
       	v.startAnimation(set);

        // Re-entering bulk mode with rows still checked brings the moderation bar back.
        if( checkedAlertTotal>0 )
        {
        	showModerationBar();
        }

    }
    //---------------------------------------
    private PathAwayDB getPathAwayDB()
    {
    	PathAwayApp mApplication = (PathAwayApp)getApplicationContext();
    	return mApplication.getPathAwayDB();
    }
  //---------------------------------------
    protected void deleteRecords() 
    {
     	// An empty message afterwards means every delete succeeded; the UI tasks below check it.
     	moderateErrorMsg = "";
     	PathAwayDB mPathAwayDB = getPathAwayDB();
     	
		// The database is opened here for the duration of the deletes and closed afterwards.
		DBInfoType dbInfo = mPathAwayDB.openSortedByName(this,gDBName,  0, 0,0,0,0,0, false);
		long mDBID = dbInfo.id;	
		if( checkedAlerts.size() == 0 ) 
		{
			return;
		}
		for(int i=0; i<checkedAlerts.size(); i++) 
		{
			// checkedAlerts index i is also the list position, so getItemAtPosition returns the
			// record that was checked.
			if (checkedAlerts.get(i).toString().equals("true")) 
		    {
		    	long rc = 0;
		    	RecordEntry list_entry = (RecordEntry)listView.getItemAtPosition(i);
		    	int ID = list_entry.recordID;
		    
		    	rc = deleteRecordID(mPathAwayDB, dbInfo.type, dbInfo.subtype, mDBID, ID);
		    	// A negative native result records a failure but does not stop the remaining
		    	// deletes.
		    	if( rc<0 )
		    	{
		    		rc = -1;
		    		moderateErrorMsg = getResources().getString(R.string.pw59deletefailed);
		    	}
		    	else if( rc==0 )
		    	{
		    		rc = 0;
	    		}
		    	else
		    	{
		    		rc = 1;
		    	}
		    	
		    }
		}
		mPathAwayDB.closeDB(this, dbInfo);
		gDBModified = true;;

 	    // Closes the progress dialog that confirmDelete opened before calling this method.
 	    dismissDialog(ID_DIALOG_DELETING);
 	    
 	    // One message for the whole batch: a toast on success, an error dialog otherwise, shown
 	    // only if the screen is still open.
 	    runOnUiThread(new Thread() 
		{
			public void run() 
			{	
				if( moderateErrorMsg.equals("") )
				{
					Toast.makeText(ViewPoints.this, getResources().getString(R.string.pw59deleted), Toast.LENGTH_SHORT).show();
				}
				else
				{
		 	    	AlertDialog.Builder builder = new AlertDialog.Builder(ViewPoints.this);
		 	    	builder.setTitle(R.string.errorstring);
		 	    	builder.setMessage( ViewPoints.this.getResources().getString(R.string.pw59deletefailed)  );
		 	    	builder.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener()
		 	    	{
		 				public void onClick(DialogInterface dialog, int which) 
                        {
		 	    		}
		 	    	});
		 	    	builder.setCancelable(true);
		 	    	if( !isFinishing() )
		 	    	{
		 	    		builder.create().show();
		 	    	}
				}
			}
 	    });
 	    
 	    // The list reloads only after a clean batch, reusing the existing model list.
 	    runOnUiThread(new Thread() 
		{
			public void run() 
			{	
 	        	if( moderateErrorMsg.equals("") )
 	        	{
 	        		pd = new ProgressDialog(ViewPoints.this);
					loadRecords(false,true);
 	        	}
 	        	// After the reload every checkbox is "false", so recomputing the count from the
 	        	// previous total hides the moderation bar.
 	        	showOrHideModerateButtons();
			}
 	    });

     }
	//---------------------------------------
	private int deleteRecordID(PathAwayDB mPathAwayDB, int type, int subtype, long DBID, long recordID) 
	{
		// Deletion time is passed in whole seconds since the epoch.
		long currTime = System.currentTimeMillis()/1000;
		
		return mPathAwayDB.deleteDBRecord(this,type, subtype, DBID, recordID, currTime);
	}
	//---------------------------------------
	private int deleteDBRecord(long recordID) 
	{
		// Single-record delete opens and closes the database around the call and returns the
		// native result.
		PathAwayDB mPathAwayDB = getPathAwayDB();
	     	
		DBInfoType dbInfo = mPathAwayDB.openSortedByName(this,gDBName,  0, 0,0,0,0,0, false);
		long mDBID = dbInfo.id;	

		int rc = deleteRecordID(mPathAwayDB, dbInfo.type, dbInfo.subtype, mDBID, recordID);
		
		mPathAwayDB.closeDB(this, dbInfo);
		
		gDBModified = true;
	     
		return rc;
	}
	//---------------------------------------
	private int addToRoute(int ID) 
	{
		// Appends the record to the end of the current database through the native library and
		// returns its result code.
		return nativeLib.addPointToEndOfRoute(gDBType, gDBName, ID);
	}
	//----------------------------------------------
	private Context dbContext() {
		return getApplicationContext();
	}
	
	
	//--------------------------------------------
	 private boolean loadRecords(boolean forceReload, boolean useExistingModelAr) 
	 {
		// Rebuilds the list from scratch; useExistingModelAr clears the current model in place
		// instead of allocating a new list.
		numRecords = 0 ;
		long dbCount = 0;
		int count = 0;
		if( useExistingModelAr && model != null )
		{
			model.clear();
		}
		else
		{
			model = new ArrayList<RecordEntry>();
		}
    	int OSVersion = 0;
    	// Build.VERSION.SDK is a numeric string; a parse failure leaves 0.
    	try {
    		OSVersion = Integer.valueOf( Build.VERSION.SDK).intValue();
		} 
		catch (Exception e1) 
		{
		}     	
		checkedAlerts = new Vector<String>();
    	PathAwayDB mPathAwayDB = getPathAwayDB();
		String[] mIDs;
		
		DBInfoType dbInfo = null;	
		
		if( mPathAwayDB != null )
		{
			// Point databases open with mode 3, all others with mode 2; the search text is passed
			// only while a filter is active.
			int mode = 2;
			if( gDBType.equals("pointdb") )
			{
				mode = 3;
			}
			dbInfo = mPathAwayDB.openSortedByName(this,gDBName,  0, mode, false, (searchState==1 ? searchText : null),
					  false, 0,0,0,0);
			// Returning false lets onPostCreate finish the screen when the first load fails.
			if( dbInfo==null )
			{
				Globals.Log(TAG, "View Points: Failed to open database " + gDBName );
				return false;
			}

			dbCount = dbInfo.id;
			count = dbInfo.ptCursor.getCount();
		}
		Log.d(TAG, "Point count: " + count);
		
		// Keeps at least one slot so the placeholder name can be stored when no records exist.
		mIDs = new String[count<=0 ? 1 : count] ;
		
		if (model == null)
	    {
	    	model = new ArrayList<RecordEntry>();
	    }
		// No records gives one placeholder row with recordID -1 and one "false" check; count
		// becomes 1 so the later scroll clamp has a row.
		if( count<=0 )
		{
			itemCount = 0;
			if( searchState==1 )
			{
				String empty = "No Records Found";
				mIDs[0] = empty;
				model.add(new RecordEntry(-1,0,empty,0,0, "", "", "", mIDs[0], "", "",null,
											 null, null, -1 ));
			}
			else
			{
				String empty = this.getResources().getString(R.string.pw41emptystring) ;
				mIDs[0] = empty;
				model.add(new RecordEntry(-1,0,empty,0,0, "", "", "", mIDs[0], "", "",null,
											 null, null, -1 ));
			}
			checkedAlerts.add(0, "false");
			count = 1;
		}
		else
		{
			itemCount = 0;
			int mPosition = 0;
			// seekPointFirst returns 0 on success; each pass reads the current record and then
			// advances, and a nonzero seekPointNext ends the walk early.
			if( mPathAwayDB.seekPointFirst(this, dbInfo) == 0 )
			{
				for (int i = 0; i < count; i++) 
				{
					int ID=mPathAwayDB.getPointID(dbInfo);
					mPosition=i;
					checkedAlerts.add(i, "false");
					itemCount += 1;
					mIDs[i] = mPathAwayDB.getPointName(dbInfo);
					RecordEntry entry;
					long currTime = mPathAwayDB.getPointTimeStamp(dbInfo);
					model.add( entry = new RecordEntry(mPosition,ID,mIDs[i], 
													   mPathAwayDB.getPointLatitude(dbInfo),
													   mPathAwayDB.getPointLongitude(dbInfo),"","","",
													   mIDs[i], "", "", mPathAwayDB.getPointIcon(dbInfo),"1", 
													   URI.create("http://gravatar.com/avatar/"), 
													   currTime));
					
					// The row of the previously selected record becomes the scroll target, so
					// after an edit or move the list returns to it.
					if( ID == selectedID )
					{
						lastTopVisItem = mPosition;
					}
					if( mPathAwayDB.seekPointNext(this, dbInfo, 1) != 0 )
					{
						break;
					}
				}
			}
		}
		
		//------- Close the database -------------------------------------------------------------    	
        if( mPathAwayDB != null )
        {
        	// Both the opened database and the SQL database are closed after every load.
        	mPathAwayDB.closeDB(this, dbInfo);	
        	mPathAwayDB.closeSQLDatabase();
        }

		listView.removeFooterView (switcher);    

		if( lastTopVisItem>=0 ) // New point has been selected
		{
			listView.setSelection(lastTopVisItem);
		}

		try 
		{
			// A new thumbnail adapter wraps a new AlertAdapter over the model list; rows get their
			// icons in populateFrom.
			ThumbnailBus bus = new ThumbnailBus();
			thumbs = new ThumbnailAdapter(this,new AlertAdapter(),
					new SimpleWebImageCache<>(null, null, 101, bus),
					IMAGE_IDS);

		} catch (Exception e) {
			e.printStackTrace();
		}

		setListAdapter(thumbs);
		
	    // Listeners are installed again on every load.
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				if (itemCount <=0 )
				return;
				int selectedID;
				try{
					selectedID = model.get(position).recordID;
				}
			    catch(Exception e)
			    {
			    	Log.e(TAG, "itemClick: " + e.getMessage());
			    	e.printStackTrace();
			    	return;
			    }
				if( selectedID==-1 )
				{
					return;
				}
				// Position 0 in the list is model index 0, so the record ID comes straight from
				// the model.
				int index = adapter.getFirstVisiblePosition();

				if( isSelectingPoint )
				{
					ViewPoints.this.selectedID = selectedID;
					RelativeLayout square = (RelativeLayout)view.findViewById(R.id.commentWrapper);
					
					// Highlights the clicked row and stores it as the pick that saveSelection
					// returns.
					square.setBackgroundResource(R.drawable.list_selected_background);
				    
				    // Unselect the previous one
					if( rowID>=0 )
					{
						if( position!=rowID )
						{
							// With rows 10 onward on screen and the old pick at row 12, the old
							// row is child 2.
							int firstPosition = adapter.getFirstVisiblePosition();
						    int wantedChild = rowID - firstPosition;
						         
						    // Only rows currently on screen have a child view
						    if (wantedChild < 0 || wantedChild >= adapter.getChildCount()) 
						    {
						    }
						    else
						    {
						    	View v = adapter.getChildAt(wantedChild);
						    	if( v!=null )
						    	{
						    		square = (RelativeLayout)v.findViewById(R.id.commentWrapper);
						    		square.setBackgroundResource(0);
					    		}
					    	}
						}
					}
					// Rows scrolled off screen get the right background later in getView, which
					// compares against rowID.
					rowID = position;
				}
				else
				{
					// Outside selection mode a tap opens the same context menu as a long press.
					adapter.showContextMenuForChild(view);
				}
			}
		});
			    
	    listView.setOnCreateContextMenuListener( new View.OnCreateContextMenuListener()
	    {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) 
			{
							
				AdapterView.AdapterContextMenuInfo info;
				try 
				{
					info = (AdapterView.AdapterContextMenuInfo)menuInfo;				
				}
				catch( ClassCastException e )
				{
					return;
				}

				if( itemCount<=0 )
				{
					return;
				}
				// populateFrom sets each row view's ID to its record ID, so the placeholder row
				// yields -1 and gets no menu.
				selectedID = info.targetView.getId(); 
				if( selectedID == -1 )
				{
					return;
				}
				if( isSelectingPoint )
				{
					return; // Nothing to do here. Points are selected by clicking them
				}
				
				// get the original position
				rowID = info.position;
					menu.setHeaderTitle(getResources().getText(R.string.optionsstring));
					menu.add(0, MENU_SHOWONMAP, 0, getResources().getText(R.string.pw42showonmapstring));
					menu.add(0, MENU_VIEW_DETAILS, 0, getResources().getText(R.string.pointinfoshowdetails));
					menu.add(0, MENU_EDIT, 0, getResources().getText(R.string.editpointstring)+"...");
					menu.add(0, MENU_DELETE, 0, getResources().getText(R.string.pw42deletepointstring)+"...");
					menu.add(0, MENU_ADDTOROUTE, 0, getResources().getText(R.string.pointinfoaddtoroutebutton)+"...");
					menu.add(0, MENU_MOVE, 0, getResources().getText(R.string.pointdlgmoveto)+"...");
					
					// Move up and down only apply to routes, whose records keep an order.
					if( gDBType.equals("route"))
					{
						menu.add(0, MENU_MOVE_UP, 0, getResources().getText(R.string.pointdlgmoveup));
						menu.add(0, MENU_MOVE_DOWN, 0, getResources().getText(R.string.pointdlgmovedown));
					}
	        }
		});
        
        // With 5 rows and a target of 7, the list scrolls to row 4.
        if( lastTopVisItem>=count )
        {
        	lastTopVisItem = count-1;
        }
        if( lastTopVisItem>=0 )
        {
        	listView.setSelection(lastTopVisItem);	
        }
        return true;
	}    
	
	//--------------------------------------------
	public void showProgressBar() 
	{
		// The loading view drops in from one height above while fading in.
		AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(500);
        set.addAnimation(animation);
		
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.5f);
		RelativeLayout loading = (RelativeLayout) findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);
		
		loading.setLayoutAnimation(controller);	
	}
	//--------------------------------------------
	public void closeProgressBar() 
	{
		// The loading view slides up by its own height while fading, then becomes invisible.
		AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(500);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f
        );
        animation.setDuration(500);
        set.addAnimation(animation);
		
		RelativeLayout loading = (RelativeLayout) findViewById(R.id.loading);
		loading.startAnimation(set);
		loading.setVisibility(View.INVISIBLE);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
    
    @Override 
    public Object onRetainNonConfigurationInstance() {
        // Hands the loaded rows to the next instance across a configuration change.
        return model;
    }

	private void errorMessage(String message)
	{
		new AlertDialog.Builder(this).setTitle("Error").setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	private void goBlooey(Throwable t) {
		// Logs the throwable with its stack trace, then shows its text in a dialog.
		Log.e("PW", "Exception!", t);

		new AlertDialog.Builder(this).setTitle("Error").setMessage(t.toString())
				.setPositiveButton("OK", null).show();
	}


	/**
	 * Holds one row view and looks up its child views on first use, caching them so recycled rows
	 * avoid repeated searches.
	 */
	class RecordEntryWrapper {
		private TextView postAuthor = null;

		private TextView comment = null;

		private TextView categories = null;

		private TextView timeLabel = null;

		private TextView status = null;

		private TextView postTitle = null;

		private ImageView avatar = null;
		
		private View row = null;
		
		private CheckBox bulkCheck = null;
		
		private RelativeLayout bulkEditGroup = null;

		RecordEntryWrapper(View row) {
			this.row = row;
		}

		void populateFrom(RecordEntry entry, int position) {
			TextView tv = getComment();
			// The comment line is hidden for every row.
			tv.setVisibility(View.GONE);
			getPostTitle().setText(entry.postTitle);
			//--- Change the ID of the row
			row.setId(entry.recordID);

			// Only real records show coordinates, checkboxes and icons; the placeholder row shows
			// just its text.
			if( itemCount>0 )
			{
				int iconResID = 0;
				String strLatLon =  nativeLib.getFormattedLocStrSingleLine(0, entry.latitude, entry.longitude);
				tv = getTimeLabel();
				// Shows the 1-based list number and the location on one line, so position 0 reads
				// "1- " followed by the italic location.
				tv.setText(Html.fromHtml(Integer.toString(position+1) + "- "+"<i>"+strLatLon+"</i>"));
					
				// Recycled rows must follow the current mode, since the animation in
				// showOrHideBulkCheckBoxes only reached rows that were on screen.
				if( inModeration )
				{
					RelativeLayout square = getBulkEditGroup();
					square.setVisibility(RelativeLayout.VISIBLE);
				}
				else
				{
					RelativeLayout square = getBulkEditGroup();
					square.setVisibility(RelativeLayout.GONE);		
				}
				
				// Restores this row's checked state and replaces the listener on every bind,
				// because a recycled row view can serve another position.
				if( position<checkedAlerts.size() )
				{
					CheckBox cb = getBulkCheck();
					
					cb.setChecked(Boolean.parseBoolean(checkedAlerts.get(position).toString()));
					cb.setTag(position);
					cb.setOnClickListener( new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) {
							if( position<checkedAlerts.size() )
							{
								// Stores the checkbox state back at the row's index, then updates
								// the moderation bar.
								checkedAlerts.set(position, String.valueOf(getBulkCheck().isChecked()));
							
								showOrHideModerateButtons(); // Show or hide based on state of checkboxes
							}
						}
					});				
				}
				
				// The icon comes from the record's icon string; real records always carry a URI
				// here and the placeholder carries null.
				if (entry.profileImageUrl != null) {
					try {
						iconResID = Util.getPOIResID(entry.iconStr);
						getAvatar().setImageResource(iconResID);
					} catch (Throwable t) {
						goBlooey(t);
					}
				}
			}
			else
			{
				RelativeLayout square = getBulkEditGroup();
				square.setVisibility(RelativeLayout.GONE);	
			}

		}
		

		TextView getTimeLabel() {
			if (timeLabel == null) {
				timeLabel = (TextView) row.findViewById(R.id.timeLabel);
			}

			return (timeLabel);
		}

		TextView getComment() {
			if (comment == null) {
				comment = (TextView) row.findViewById(R.id.comment);
			}

			return (comment);
		}

		TextView getStatus() {
			if (status == null) {
				status = (TextView) row.findViewById(R.id.status);
			}
			// The text size is set on every call, to 10 pixels times the global font factor.
			status.setTextSize(TypedValue.COMPLEX_UNIT_PX,10*Globals.gFontMulFactor); 

			return (status);
		}
				
		TextView getPostTitle() {
			if (postTitle == null) {
				postTitle = (TextView) row.findViewById(R.id.postTitle);
			}

			return (postTitle);
		}
		
		ImageView getAvatar() {
			if (avatar == null) {
				avatar = (ImageView) row.findViewById(R.id.avatar);
			}

			return (avatar);
		}

		CheckBox getBulkCheck() {
			if (bulkCheck==null) {
				bulkCheck = (CheckBox) row.findViewById(R.id.bulkCheck);
			}

			return (bulkCheck);
		}
			    
	    RelativeLayout getBulkEditGroup() {
			if (bulkEditGroup==null) {
				bulkEditGroup = (RelativeLayout) row.findViewById(R.id.bulkEditGroup);
			}
			
			return (bulkEditGroup);
	    }

	}
	//=====================================
	class AlertAdapter extends ArrayAdapter<RecordEntry> 
	{
		/**
		 * Shares the model list, so loadRecords' in-place clear and refill is what the adapter
		 * shows.
		 */
		AlertAdapter() 
		{
			super(ViewPoints.this, R.layout.row, model);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			RecordEntryWrapper wrapper = null;
			View row = convertView;


 			// A new row view is inflated only when none is offered for reuse, and its wrapper
 			// travels in the view's tag.
 			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.row, null);
				wrapper = new RecordEntryWrapper(row);
				row.setTag(wrapper);
			} 
			else 
			{
				wrapper = (RecordEntryWrapper) row.getTag();
			}
			
			RecordEntry entry = getItem(position);
		
			RelativeLayout square = (RelativeLayout) row.findViewById(R.id.commentWrapper);
			// The pick highlight is set from rowID on each bind so recycled views do not keep
			// another row's highlight.
			if( isSelectingPoint )
			{
				if( position==rowID )
				{
					square.setBackgroundResource(R.drawable.list_selected_background);
				}
				else
				{
					square.setBackgroundResource(0);
				}
			}
				
			wrapper.populateFrom(entry,position);

			return (row);
		}
		
	}
	/**
	 * Wrapper class representing a point record.
	 */
	class RecordEntry {
		/**
		 * List position of the record, or -1 for the placeholder.
		 */
		int index = 0;
		/**
		 * Record ID in the database; -1 marks the placeholder row.
		 */
		int recordID = -1;
		String name = "";
		String emailURL = "";
		String status = "";
		String comment = "";
		String postTitle = "";
		String authorURL = "";
		String authorEmail = "";
		String dateCreated = "";
		String iconStr="0";
		String isRead = "";
		long timeStamp = -1;

		
		URI profileImageUrl = null;
		float latitude;
		float longitude;


		/**
		 * loadRecords passes the point name as both name and postTitle, and the icon string as
		 * iconStr.
		 */
		RecordEntry(int index, int id, String name, float latitude, float longitude, String dateCreated,
				String comment, String status, String postTitle,
				String authorURL, String authorEmail, String iconStr, String isRead,
				URI profileImageUrl , long timeStamp) {
			this.index = index;
			this.recordID = id;
			this.name = name;
			this.latitude = latitude;
			this.longitude = longitude;
			this.emailURL = authorEmail;
			this.status = status;
			this.comment = comment;
			this.postTitle = postTitle;
			this.authorURL = authorURL;
			this.authorEmail = authorEmail;
			this.profileImageUrl = profileImageUrl;
			this.dateCreated = dateCreated;
			this.isRead = isRead;
			this.iconStr = iconStr;
			this.timeStamp = timeStamp;
		}
		
		
		
	}

	private void changeAlertStatus(String Action, int row, int itemPosition)
	{
		
	}
	public void hideModerationBar() 
    {
    	// Skipped when the bar is already out of layout; otherwise it slides down by its own
    	// height while fading and is left invisible.
    	RelativeLayout square = (RelativeLayout)findViewById(R.id.moderationBar);
    	
    	if( square.getVisibility() == RelativeLayout.GONE )
    	{
    		return;
    	}
    	
        // Slides the bar down by its own height while it fades out.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(500);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, +1.0f
        );
        animation.setDuration(500);
        set.addAnimation(animation);

    	// Clearing any running animation lets the hide start at once.
    	square.clearAnimation();
        square.startAnimation(set);
    	
    	square.setVisibility(RelativeLayout.INVISIBLE);
    }
	/**
	 * Used to show an element.
	 */
	public void showModerationBar() 
	{
        // Slides the bar up from one height below while it fades in.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, +1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(500);
        set.addAnimation(animation);

        RelativeLayout square = (RelativeLayout)findViewById(R.id.moderationBar);

        square.setVisibility(RelativeLayout.VISIBLE);
       	square.startAnimation(set);
	}
	@Override
	protected Dialog onCreateDialog(int id_dialog) {
		Dialog dialog = null;

		// The deleting dialog is indeterminate and cannot be cancelled; it stays until a delete
		// path dismisses it.
		if (id_dialog == ID_DIALOG_DELETING ) {
			ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(this.getResources().getText(R.string.deletingstring) + "...");
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			dialog = pd;
		}
		if(dialog==null)
		{
			// Any other dialog ID is left to the base class.
			dialog = super.onCreateDialog(id_dialog);
		}
		
		return dialog;
	}
	@Override
    public void onConfigurationChanged(Configuration config)
    {
    	super.onConfigurationChanged(config);
    }
	////Dialogs
    //---PointEdit Dialog  ---------------------------------------------
	private void iEditPointDialogParam(String pointName,  String notes,  String iconName,  
			String grid,  String northing,  String easting, 
			String elevation, String gridName,
			String imageFileList, boolean isGrid, String eleUnits, String coordName, int pointType, boolean isNew)
	{
		
		// Packs the point fields for the edit screen, whose class Globals resolves; the result
		// returns under request 4.
		Bundle bundle = new Bundle();
		bundle.putString ("accountName", "");
		bundle.putBoolean("isNew", isNew);
		nativeLib.editPointSetFormattedLocation(0);
		bundle.putString ("PointName", pointName);
		bundle.putString ("notes", notes);
		bundle.putString ("iconStr", iconName);
		bundle.putString ("datumName", gridName);	
		bundle.putString ("gridStr", grid);	
		bundle.putString ("northingStr", northing);
		bundle.putString ("eastingStr", easting);
		bundle.putString ("eleStr", elevation);
		bundle.putString ("images", imageFileList);
		bundle.putBoolean("isGrid", isGrid);
		bundle.putString("eleUnits", eleUnits); 
		bundle.putString("CoordName", coordName); 
		bundle.putInt    ("EditScope",  0);
		bundle.putInt("pointType", pointType);	
		Intent mIntent = new Intent(getBaseContext(), Globals.getClass("EditPoint"));
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, 4);
		
	}
	//-----------
	private void editPoint(boolean isNew)
	{
		// Loads the point into the native edit buffer, -1 for a new point; the getters below read
		// that buffer, so this call must come first.
		nativeLib.editPointInfo(gDBType, gDBName, isNew?-1:selectedID);
		nativeLib.editPointSetFormattedLocation( 0 );
		String pointName = nativeLib.editPointGetName();	
		String pointDesc = nativeLib.editPointGetDesc();
		String pointIcon = nativeLib.editPointGetIconStr();;
		boolean isGrid = nativeLib.isGridFormat(0);
		String coordDatumName = nativeLib.getCoordDatumName(0);
		String strGrid = nativeLib.editPointGetGridStr();
		String strNorthing = nativeLib.editPointGetNorthingStr();
		String strEasting = nativeLib.editPointGetEastingStr();
		String strElevation = nativeLib.editPointGetElevationStr();
		String imageFileList = nativeLib.editPointGetImagesListStr();
		String eleUnits = nativeLib.getElevationUnitsFullStr();
		String coordName = nativeLib.getCoordNameStr(0);

		// Point type 0 is passed for every edit started here.
		iEditPointDialogParam( pointName,  pointDesc,  pointIcon,  strGrid,  
				strNorthing,  strEasting,  strElevation, coordDatumName, imageFileList, isGrid, eleUnits, coordName, 0, isNew);
	}
	private void movePoint(int upOrDown)
	{
		// upOrDown is -1 for up and 1 for down; a result of 0 means the record moved and the list
		// reloads.
		int rc = nativeLib.routeMoveRecord(gDBType, gDBName,  selectedID, upOrDown);
		if( rc==0 )
		{
			gDBModified = true;;
			loadRecords(false,true);
		}
	}
	
	//---------------------------------------------------------------------
    @Override 
	public boolean onContextItemSelected(MenuItem item)
	{
		// Remembering the first visible row lets a reload after any action return to the same
		// place.
		lastTopVisItem = listView.getFirstVisiblePosition();

		switch(item.getItemId()) 
		{
			case MENU_SHOWONMAP:
				try
				{
					// Returns to the caller with the record and its location read from the model
					// row, then closes this screen.
					Bundle bundle = new Bundle();
					bundle.putString("returnStatus", "POINTS_SHOWONMAP");
					bundle.putInt   ("index", rowID);
					bundle.putInt   ("recordID", selectedID);
					bundle.putBoolean("modified", gDBModified);
					bundle.putString("dbType", gDBType);
					bundle.putString("dbName", gDBName);
					RecordEntry entry = model.get(rowID);
					bundle.putFloat  ("latitude", entry.latitude);
					bundle.putFloat  ("longitude", entry.longitude);
					
					Intent mIntent = new Intent();
					mIntent.putExtras(bundle);
					setResult(RESULT_OK, mIntent);
					finish();
				}
			    catch(Exception e)
			    {
			    	Log.e(TAG, "contextMenu: " + e.getMessage());
			    	e.printStackTrace();
			    }
				// Returns false even after finishing, so other handlers may still see the item.
				return false;
			case MENU_VIEW_DETAILS:
				Intent mIntent;
				// Shows the point's details as HTML in ViewHtml.
				mIntent = new Intent(getBaseContext(), ViewHtml.class);
				mIntent.putExtra("index",  selectedID);
				mIntent.putExtra("DBType", gDBType);
				mIntent.putExtra("DBName", gDBName);
				mIntent.putExtra("infoType", "point");
				startActivityForResult(mIntent, 1);
				return true;
				
			case MENU_ADDTOROUTE:
				// The native library is told the selected point first; the route choice returned
				// under request 3 acts on it.
				nativeLib.setSelectedPoint(gDBType, gDBName, selectedID, false, false);
				mIntent = new Intent(this, NewRouteDialog.class);		
				mIntent.putExtra("hasCurrentPosition", false);
				startActivityForResult(mIntent, 3);
				return true;
			case MENU_MOVE:	//
				try
				{
					// Marks the point as selected, then asks for a target database; request 10
					// performs the move or copy.
					nativeLib.setSelectedPoint(gDBType, gDBName, selectedID, false, false);
					mIntent = new Intent(this, SelectMoveToDialog.class);		
					mIntent.putExtra("dbName", gDBName);
					String dbType = gDBType;
					mIntent.putExtra("dbType", dbType);
					RecordEntry entry = model.get(rowID);
					mIntent.putExtra("movePoints", entry.name);

					startActivityForResult(mIntent, 10);
				}
			    catch(Exception e)
			    {
			    	Log.e(TAG, "contectMenu: " + e.getMessage());
			    	e.printStackTrace();
			    }
		
				return true;
				
			case MENU_MOVE_UP:	
				movePoint(-1);
				return false;	
				
			case MENU_MOVE_DOWN:	
				movePoint(1);
				return false;	

			case MENU_DELETE:	
				confirmDelete(selectedID);

				return true;
			case MENU_EXPORT:	
				return true;
				
			case MENU_EDIT:
				editPoint(false);
				return true;
				
			default:
				return false;
		}

	}
    //--------------------
    private void deleteRecord(final int ID_del)
    {
    	// Deletes at once on the calling thread, then posts the reload and the dialog dismiss to
    	// the UI thread; it is reached from the confirm dialog and from a worker thread.
    	deleteDBRecord(ID_del);
	    
	    runOnUiThread(new Thread() 
		{
			public void run() 
			{	
				pd = new ProgressDialog(ViewPoints.this);
				loadRecords(false,true);
				gDBModified = true;;
		 	    dismissDialog(ID_DIALOG_DELETING);
			}
	    });      	
    }
    //---------------------
	private void confirmDelete( final int selectedID ) 
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(ViewPoints.this);
		// The alert resource is split on "|"; parts 1 and 2 become title and message, so it needs
		// at least three parts.
		String strArray [] = getResources().getString(R.string.deleteconfirmalert).split("\\|");
		builder.setTitle(strArray[1]);
		builder.setMessage(strArray[2]);
		builder.setPositiveButton(R.string.pw4remindermessageyesbutton, 			
			 new DialogInterface.OnClickListener() 
			 {
				 public void onClick(DialogInterface dialog, int which) 
				 {
					 // The progress dialog opens before deleting; deleteRecords and deleteRecord
					 // each dismiss it when done.
					 showDialog(ID_DIALOG_DELETING);
					 if( selectedID==-1 )
					 {
						 deleteRecords();
					 }
					 else
					 {
						 deleteRecord(selectedID);
					 }
				 }
			});
		builder.setNegativeButton(R.string.pw4remindermessagenobutton, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) 
				{
				}
			});
		builder.setCancelable(true);
		builder.create().show();
		
	}
	void addPointFromOtherDatabase(String fromDB, String fromDBType, long recordID, int action)
	{
		// Moves or copies the record from the source database into the shown one; a result of 0
		// triggers the reload.
		int rc = nativeLib.addPointFromDatabase(gDBName, gDBType, fromDB, fromDBType, recordID, action);
		if( rc==0 )
		{
			gDBModified = true;;
			loadRecords(false,true);
		}
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Results without data are ignored, including the database editor's cancel handling.
    	if(data!=null)
    	{
    		Bundle extras = data.getExtras();
        
    		switch( requestCode )
    		{
    			case 4:	// Edit point
    				if(resultCode==RESULT_OK)
    				{
    					// Values returned by the edit screen are written back into the native edit
    					// buffer that editPoint filled, then saved.
    					String outcome = extras.getString("returnStatus");
    					if(!outcome.equals("POINTEDIT_CANCELLED"))
    					{
    						boolean isEditFlag = extras.getBoolean("isNew");
    						nativeLib.editPointSetName( extras.getString("PointName"));
    						nativeLib.editPointSetDesc( extras.getString("notes"));
    						nativeLib.editPointSetIconStr( extras.getString("iconStr"));
    						nativeLib.editPointSetGridStr( extras.getString("gridStr"));
    						nativeLib.editPointSetNorthingStr( extras.getString("northingStr"));
    						nativeLib.editPointSetEastingStr( extras.getString("eastingStr"));
    						nativeLib.editPointSetStorageLocation(0);
    						nativeLib.editPointSetElevationStr( extras.getString("eleStr"));
    						nativeLib.editPointSetImagesListStr( extras.getString("images"));
    						nativeLib.savePointInfo(0,0);
    						runOnUiThread(new Thread() 
    						{
    							public void run() 
    							{	
    								pd = new ProgressDialog(ViewPoints.this);
    								gDBModified = true;;
    								loadRecords(false,true);
    							}
    						});

    					}					
    				}
    				break;
    		    	
    		   case 6:	// Record deleted elsewhere
   					// The ID arrives as a string; the delete runs on a worker thread, and
   					// deleteRecord posts the UI work back.
   					if (resultCode == RESULT_OK) {
   						String sID = extras.getString("comment_id");
   						int position = extras.getInt("position");
   						String action = extras.getString("action");
   						if(action.equals("delete"))
   						{
   							final int ID_del = Integer.parseInt(sID);
   							showDialog(ID_DIALOG_DELETING);
   							Thread deletingProcess = new Thread(){
   	        					public void run(){
   	        						deleteRecord(ID_del);
   	        					}
   	        				};
   	        				deletingProcess.start();
   		        		}
   					}
   					break;
    		   case 3:	// Add to route
   					if(resultCode==RESULT_OK)
   					{
   						// Each command starts a different native route action on the point marked
   						// as selected; the same toast follows any command.
   						String command = extras.getString("command");
   						if( command.equals("addToCurrent") )
   						{
   		    				nativeLib.addSelectedPointToCurrentRoute();
   						}
   						else if( command.equals("newRouteToSelected") )
   						{
   		    				nativeLib.newRouteFromCurrentToSelectedPoint();
   		    			}
   						else if( command.equals("newRouteAtSelected") )
						{
   		    				nativeLib.newRouteAtSelectedPoint();
						}
   						else if( command.equals("navigateToPoint") )
						{
							nativeLib.setNavigateToSelectedPoint();	
						}
   		    		    Toast.makeText(ViewPoints.this,this.getResources().getString(R.string.pw59pointaddedtoroutestring),Toast.LENGTH_SHORT).show();
   					}
   					break;
   	    	    case 10:	// Move to another database
   					if(resultCode==RESULT_OK)
   					{
   						String dbName = extras.getString("dbName");
   						String dbType = extras.getString("dbType");
   						String buttonStr = extras.getString("result");
   						String validString = extras.getString("overwriteaction");
   						// Only a "Move" button result moves; any other value copies.
   						boolean isMove = buttonStr.equals("Move") ? true : false;
   					
   						// 0 moves the point, 1 copies it
   						int rc = nativeLib.MovePointToDatabase(gDBType, gDBName, dbType, dbName, selectedID, isMove ? 0 : 1, 1);
   						if( rc==0 )
   						{
   							gDBModified = true;
   							setDatabasesSpinner();
   							loadRecords(false,true);
   						}
   					}
   				break;
    			case 13:	// Point selected from another database
    				if(resultCode==RESULT_OK)
    				{
    					// The picked database is remembered so the next add from another database
    					// starts there.
    					String outcome = extras.getString("returnStatus");
    					if(!outcome.equals("CANCELLED"))
    					{
    						String DBName = extras.getString("DBName");
    						String DBType = extras.getString("DBType");
    						// The record ID travels as an int and is widened to long here.
    						long recordID = extras.getInt("recordID");
    						int action = extras.getInt("action");
    						gLastSelectPointName = DBName;
    						addPointFromOtherDatabase(DBName, DBType, recordID, action);
    					}
    				}
    				break;
    			case 14:	// Database info edited
    				if(resultCode==RESULT_OK) {
    					String oldName = data.getStringExtra("oldname");
    					String name   = data.getStringExtra("name");
    					String iconStr= data.getStringExtra("iconStr");
    					String notes    = data.getStringExtra("notes");

    					boolean isEditFlag = data.getBooleanExtra("storeNewPoints", false);
    					int ID = data.getIntExtra("ID", -1);
    					if( ID>=0 )
    					{
    						// Saves the edited name, icon and flag, renaming from oldName to name.
    						nativeLib.saveDBInfo(gDBType, oldName, name, null, iconStr, isEditFlag, true);
    						
    						// The database is reread by its index so the screen switches to its
    						// new name.
    						String DBName = nativeLib.getDataInfoString(gDBType, null, ID, 0, "name");
    						if( DBName!=null )
    						{
    		    				gDBName = DBName;
    		    				loadRecords(false,true);
    						}
    					}
    				}
    				else	// cancelled: the database made for the editor goes again
    					nativeLib.newDBInfoCancelled(gDBType, data.getStringExtra("oldname"));
    				// The spinner is rebuilt for both outcomes so it shows the added, renamed or
    				// removed database.
    				setDatabasesSpinner();
    				break;
    				
    		}
    	}
    }
    @Override
    public void saveChanges() 
    {
  		// Back reports OK with the database shown and whether any record or database was
  		// changed; in selection mode it cancels.
  		Bundle bundle = new Bundle();
  		bundle.putString("returnStatus", isSelectingPoint ? "CANCELLED" : "OK");
  		bundle.putBoolean("modified", gDBModified);
  		bundle.putString("dbType", gDBType);
  		bundle.putString("dbName", gDBName);
  		Intent mIntent = new Intent();
  		mIntent.putExtras(bundle);
  		setResult(RESULT_OK, mIntent);
    }
}
