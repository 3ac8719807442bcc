/*
 * Lists the map files of one map product, as reported by the native library, and downloads,
 * decrypts and opens them. The spinner picks the product; loadFiles rebuilds the row model, a
 * parallel checkbox-state vector and the list adapter from the native catalog. In bulk mode the
 * user checks rows, and the download button fetches them one at a time: each HttpGetToFile
 * completion comes back through the handler, which decrypts the file and then starts the next
 * checked row. Polling runnables on mHandler track account validation, product activation and
 * catalog download through the status bits from nativeLib.getXTraverseStatus.
 */
package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.commonsware.cwac.thumbnail.ThumbnailBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class DownloadMapsDialog extends PWListActivity
{
	/**
	 * Overrides the base hook with an empty body, so leaving this screen saves nothing.
	 */
	@Override
	public void saveChanges() {}

	private static final String TAG = "DownloadMapsDialog";

	/**
	 * Row image view IDs handed to the ThumbnailAdapter that wraps the row adapter.
	 */
	private static final int[] IMAGE_IDS={R.id.avatar};
	private ThumbnailAdapter thumbs=null;
	/**
	 * Rows shown in the list, one per catalog map, or a single message row with index -1 when
	 * nothing can be listed; FileAdapter is built over this same list object.
	 */
	private ArrayList<FileEntry> model=null;
	private String id = "";
	private String accountName = "";
	private String sUsername="";
	private String sPassword="";
	private String moderateErrorMsg="";
	boolean inSubActivity=false;
	public HashMap<String, HashMap<?,?>> allFiles = new HashMap<String, HashMap<?,?>>();
	public int ID_DIALOG_MODERATING=1;
	public int ID_DIALOG_REPLYING=2;
	public int ID_DIALOG_DELETING=3;
	public int ID_DIALOG_DOWNLOADING=4;
	public boolean initializing=true;
	public int selectedID=0;  
	boolean refreshDownload=true;
	public int rowID=0;
	private int numRecords=0;
	boolean loadMore=false;
	int totalFiles=0;
	boolean isActivated=false;
	int alertsToLoad=30;
	private int checkedFileTotal=0;
	private boolean inModeration=false;
	/**
	 * Main-thread handler that runs the polling runnables mUpdateTimeTask and
	 * mDownloadCatalogTask; onDestroy removes both.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * First visible row saved before a download or menu action, so the next loadFiles can scroll
	 * back to it; -1 means no position to restore.
	 */
	private int lastTopVisItem=-1; 

	public ProgressDialog progressDialog;
	private ViewSwitcher switcher;
	/**
	 * Set by loadFiles to stop a running bgGetAllSummaries loop between rows; the loop clears it
	 * again when it ends.
	 */
	private boolean mCancelSummaryThread=false;
	private boolean mProcessingSummaryThread=false;

	int sBlogId;
		
	/**
	 * Per-row checkbox state as the strings "true" or "false", indexed by list position and kept
	 * the same length as model; loadFiles replaces it on every load.
	 */
	private Vector<String> checkedFiles;
	public int[] changedStatuses;
	public Object[] origFiles;
	
	ListActivity thisactivity;

	NativeLib nativeLib;
	String[] xTraverseMapList;
	static final int MENU_LOGIN=1;
	private static final int MENU_VIEW_DETAILS=1;
	private static final int MENU_EDIT_DETAILS=9;
	private static final int MENU_VIEW_POINTS=10;
	private static final int MENU_SHOW=11;
	private static final int MENU_DOWNLOAD=12;
	private static final int MENU_UPDATE=13;
	/**
	 * Bit flags tested against the value returned by XTraverseRequestProductCatalog.
	 */
	public static final int XTRAVERSE_DOWNLOADINGPRODUCTCATALOG=0x0100;
	public static final int WEBMAPPRODUCT_DOWNLOADPRODUCTCATALOGERROR=0x2000;
	private static final int EXPORT_REQUEST_SAVE=33;
	private static final int IMPORT_REQUEST_LOAD=34;

	/**
	 * gMapProductIndex is both the selected product in the library and the spinner position; the
	 * two are kept equal when the spinner changes.
	 */
	int gWebMapSource=0;
	int gMapProductIndex=0;
	int m_xTraverseStatus=0;
	/**
	 * Number of real products in the spinner; 0 means the spinner holds only a message, and then
	 * spinner selection and loadFiles do nothing.
	 */
	int xTraverseMapCount=0;
	/**
	 * Catalog maps found by the last loadFiles; 0 or less means the list shows only a message row,
	 * which the click and context-menu handlers check.
	 */
	int itemCount;
	String mapProductTitle="X-Traverse";

	// refresh the list rows once file info has been updated
	final Runnable mUpdateFileInfoResults = new Runnable()
	{
		public void run()
		{
			thumbs.notifyDataSetChanged();
		}
	};

	private int summaryPosition=0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		thisactivity=this;
		
		initializing=true;
		selectedID=0;  
		refreshDownload=true;
		rowID=0;
		numRecords=0;
		itemCount = 0;

		setContentView(R.layout.viewdownloadmapslist);

		// The source and index read from the extras are replaced further down by the library's
		// current selection, so the library value is the one used.
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			id = extras.getString("id");
			accountName = extras.getString("accountName");
			extras.getString("activateTab");

			// Only created when extras are present; activation replaces it with its own dialog.
			progressDialog = new ProgressDialog(this);
		    
			gWebMapSource=extras.getInt("webMapSource",0);
			gMapProductIndex=extras.getInt("webMapIndex",0);
			mapProductTitle=extras.getString("webMapTypeTitle");

		}
		
		// The application object must be a PathAwayApp, or this cast throws.
		nativeLib = ((PathAwayApp)this.getApplicationContext()).getNativeLib();
		
		// Flag that we are the active Activity
		nativeLib.setActiveActivity(this);

		// Read the current X-Traverse status
		m_xTraverseStatus=nativeLib.getXTraverseStatus();  		
		
		nativeLib.clearMessage();

		gWebMapSource=nativeLib.getLibMapSource();
		gMapProductIndex=nativeLib.XTraverseLibGetSelectedTypeIndex();

		LinearLayout databaseBar=(LinearLayout)findViewById(R.id.databasesBar);
		databaseBar.setVisibility(View.VISIBLE);

		LinearLayout iLayout=(LinearLayout)findViewById(R.id.searchBar);
		iLayout.setVisibility(View.GONE);

		// The spinner is filled before its listener is attached, and the listener ignores a
		// position equal to gMapProductIndex, so this setup does not reload the list.
		setMapProductsSpinner();
		
		Spinner t;
		t = (Spinner) findViewById(R.id.databasesID);
		t.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			public void onItemSelected(AdapterView<?> parent, View v,int position, long id) 
			{

				// With no real product the spinner holds one message entry, so selecting it must
				// not switch products.
				if(xTraverseMapCount==0)
					return;

				// Only a real change of product tells the library and rebuilds the list with a
				// fresh model.
				if(gMapProductIndex!=position)
				{
					nativeLib.setXTraverseLibType(gWebMapSource,position);
			
					gMapProductIndex=position;
					loadFiles(false,false);  
				}
				
			}

			public void onNothingSelected(AdapterView<?> parent) 
			{
			    // Do nothing.
			}    
		});


		// add "Load More.." button
		switcher=new ViewSwitcher(this);
		Button btn = (Button)View.inflate(this, R.layout.list_footer_btn,null);
		btn.setText("load_more");
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				switcher.showNext();
			}

		});

		View progress = View.inflate(this,R.layout.list_footer_progress,null);

		switcher.addView(btn);
		switcher.addView(progress);

		setTitle(getResources().getText(R.string.pw50downloadmapsstring));
		

		// populate display with the map list of the selected product
		loadFiles(false,false);  

		ToggleButton bulkEdit = (ToggleButton)findViewById(R.id.bulkEdit);
		bulkEdit.setOnClickListener(new View.OnClickListener() 
		{
        	public void onClick(View v) 
        	{
        		// Flips bulk mode, then syncs the toggle, the visible row checkboxes and the
        		// moderation bar.
        		inModeration=!inModeration;
        		toggleModeButtons();
				showOrHideBulkCheckBoxes();
				showOrHideModerateButtons();
        	}
		});
		
		ImageButton deleteButton=(ImageButton)findViewById(R.id.refreshIcon);
		deleteButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Revalidates the account; the list is only rebuilt if the library then reports it
				// is fetching account info.
				refreshMapList();
			}
		});


		ImageButton dButton=(ImageButton)findViewById(R.id.deleteButton);
		dButton.setVisibility(View.GONE);
		
		Button downloadButton=(Button)findViewById(R.id.downloadButton);
		downloadButton.setOnClickListener(new View.OnClickListener() 
		{
        	public void onClick(View v) 
        	{
        		// The same button starts and cancels: a multiDownloadIndex of 0 or more means a
        		// sequence is running and the label reads cancel.
        		if (multiDownloadIndex>=0) // if we have a pending multi-download then cancel it
        		{
        			cancelMultiDownload();
        		} 
        		else // start a new multi-download
        		{
            		ListView listView=getListView();
            		lastTopVisItem = listView.getFirstVisiblePosition();
            		
            		downloadFiles();
        		}
        		
        		return;
        	}
		});		


		Button accountButton=(Button)findViewById(R.id.accountButton);
		accountButton.setOnClickListener(new View.OnClickListener() 
		{
	        	public void onClick(View v) 
	        	{
					
	        		launchAccountDialog();		    	
	        	}
			});		

		m_xTraverseStatus=nativeLib.getXTraverseStatus();  
		// If the account-validated bit is not set, opens the login screen at once; its result
		// arrives in onActivityResult under MENU_LOGIN.
		boolean isConnected=((m_xTraverseStatus&Globals.XTRAVERSE_ACCOUNTVALIDATED)!=0);
		if(!isConnected)
			launchAccountDialog();
	}

	/**
	 * Opens the login screen pre-filled with the stored account name and password, with request
	 * code MENU_LOGIN.
	 */
	void launchAccountDialog()
	{
		Intent intent = new Intent(getBaseContext(), AccountLoginDialog.class);
		
		String accountName=nativeLib.getXTraverseAccountName();
		String password=nativeLib.getXTraversePassword();
		intent.putExtra("username",accountName);
		intent.putExtra("password",password);
				
		startActivityForResult(intent, MENU_LOGIN);
	}

	
	/**
	 * Select which wait mUpdateTimeTask performs; gettingAccountInfo is checked before
	 * activatingProduct.
	 */
	boolean gettingAccountInfo=false;
	boolean activatingProduct=false;

	
	// Revalidate the account and reload the map list
	void refreshMapList()
	{
		nativeLib.validateXTraverseAccount();
	
		nativeLib.clearMessage();
		
		m_xTraverseStatus=nativeLib.getXTraverseStatus();  
	
		boolean isAuthenticating=((m_xTraverseStatus&Globals.XTRAVERSE_GETTINGACCOUNTINFO)!=0);
		if(isAuthenticating)
		{
			setMapProductsSpinner();
			
			loadFiles(false,false);
			
			// Timer checks result of login attempt and reloads the list
			gettingAccountInfo=true;
			mHandler.postDelayed(mUpdateTimeTask, 3000);	                 
		}
	}
	

	// Initialize Map Products spinner
	void setMapProductsSpinner()
	{
		String options[];
		if((m_xTraverseStatus&Globals.XTRAVERSE_HAVEPRODUCTLIST)!=0)  // If the map product list is available
		{
			// Initialize the Map Products spinner
			options=nativeLib.getXTraverseLibMapList();	
			// Keeps the raw library array, which confirmActivate indexes by gMapProductIndex.
			xTraverseMapList=options;
			if(options==null || options.length<=0)
			{
				String[] list={getResources().getString(R.string.pw59nomapsfoundstring)};
				options=list;
				xTraverseMapCount=0;
				gMapProductIndex=0;			
			}
			else
			{
				xTraverseMapCount=options.length;
			}
		}
		else
		{
			String[] list={((m_xTraverseStatus&Globals.XTRAVERSE_GETTINGACCOUNTINFO)>0)?getResources().getString(R.string.pw59downloadingproductsstring):getResources().getString(R.string.pw59accountnotsetupstring)};
			options=list;
			xTraverseMapCount=0;
			gMapProductIndex=0;
		}
		Spinner typeSel=(Spinner)findViewById(R.id.databasesID);
		
		ArrayAdapter<CharSequence> typeAdapter=new ArrayAdapter<CharSequence>(this,  android.R.layout.simple_spinner_item,options);

		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSel.setAdapter(typeAdapter);
		typeSel.setSelection(gMapProductIndex);
	}


	private void toggleModeButtons()
	{
		ToggleButton bulkEdit = (ToggleButton)findViewById(R.id.bulkEdit);
		bulkEdit.setChecked(inModeration);
	}
	
	/**
	 * Walks only the row views now on screen; child i shows list position firstVisible+i, so its
	 * checkbox is read from checkedFiles at that position. Rows scrolled in later take their state
	 * from populateFrom.
	 */
	protected void showOrHideBulkCheckBoxes()
	{
		ListView lv=getListView(); 

		if(checkedFiles==null)
			return;

		int itemCount=lv.getChildCount();
		for(int i=0;i<itemCount;i++)
		{	
			View listItem = lv.getChildAt(i);

			RelativeLayout bulkEditView=(RelativeLayout)listItem.findViewById(R.id.bulkEditGroup);

			if(inModeration)
			{
				listItem.getId();
				CheckBox d = (CheckBox)bulkEditView.findViewById(R.id.bulkCheck);
				// child views start at the first visible list position
				d.setChecked(Boolean.parseBoolean(checkedFiles.get(lv.getFirstVisiblePosition()+i).toString()));

				showBulkCheckBoxes(bulkEditView);
			}
			else
			{
				hideBulkCheckBoxes(bulkEditView);
			}
		}
	}

	/**
	 * Fades and slides the checkbox group right over 500 ms; GONE is set right after the animation
	 * starts.
	 */
	protected void hideBulkCheckBoxes(RelativeLayout bulkEditView)
	{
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
		
		bulkEditView.startAnimation(set);
		bulkEditView.setVisibility(View.GONE);
	     
		// Leaving bulk mode with rows still checked also hides the moderation bar.
		if(checkedFileTotal>0)
			hideModerationBar();
	}

	protected void showBulkCheckBoxes(RelativeLayout bulkEditView)
	{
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
		
		bulkEditView.setVisibility(View.VISIBLE);
		bulkEditView.startAnimation(set);
		
		// The bar appears only in bulk mode with at least one row checked.
		if(inModeration && checkedFileTotal>0)
			showModerationBar();
	}


	/**
	 * Recounts the checked rows and animates the bar only on a change between none and some: old
	 * total 0 and new 1 shows it (in bulk mode only), old 2 and new 0 hides it, old 1 and new 2
	 * does nothing. With no checkbox vector the total is left at 0.
	 */
	protected void showOrHideModerateButtons()
	{
		int start=checkedFileTotal;
		checkedFileTotal=0;

		if(checkedFiles==null)
			return;

		for(int i=0;i<checkedFiles.size();i++)
		{
			String checkedItem=(String)checkedFiles.get(i);
			if(checkedItem.equals("true"))
			{
				checkedFileTotal++;
			}
		}
		if(inModeration)
		{
			if(checkedFileTotal>0 && start==0)
				showModerationBar();
		}
		if(checkedFileTotal==0 && start>0)
			hideModerationBar();
	}


	/**
	 * Writes a new comment into the entry at this list position and stores it back in model.
	 */
	private void updateSummary(int position,String newSummary)
	{
		ListView listView=getListView();
		FileEntry currentFile =(FileEntry)listView.getItemAtPosition(position);
		currentFile.comment=newSummary;
		
		model.set(position, currentFile);
	}


	/**
	 * A string with no '.' is returned unchanged, e.g. "12"; otherwise the regex strips trailing
	 * zeros together with the one character before them, e.g. "3.0" gives "3".
	 */
	private static String trimTrailingZeros( String number )
	{
		if ( !number.contains( "." ) )
		{
		    return number;
		}

		return number.replaceAll( ".?0*$", "" );
	}

	/**
	 * Returns the fixed text "1:20,000" whatever the index or name.
	 */
	private String getSummaryStr(int index,String fileName)
	{
		String s="";
		
		
		s="1:20,000";
		
		return s;
	}


	/**
	 * Sets the row's comment on the calling thread, then posts the screen update to the UI thread;
	 * the update runs only if the row is visible, mapping position to child view by subtracting
	 * the first visible position.
	 */
	private void thGetSummary(final int position)
	{ 
		FileEntry mapItem=model.get(position);

		String summaryStr=getSummaryStr(position,mapItem.fullName);
		mapItem.comment=summaryStr;
		
		// A Thread used only as a Runnable: runOnUiThread calls run on the UI thread and the
		// thread itself is never started.
		final Runnable r = new Thread ()
		{		
			public void run()
			{
				ListView listView=getListView();
		    	View listItem = listView.getChildAt(position-listView.getFirstVisiblePosition());

		    	if (listItem!=null)
		    	{
					TextView postComment = (TextView)listItem.findViewById(R.id.comment);
					FileEntry mapItem=model.get(position);
		    	  	
					if (postComment!=null)
					{
		    	  		postComment.setText(mapItem.comment);
						thumbs.notifyDataSetChanged();
		    	  	
					}
		    	}
			}
		};
		runOnUiThread(r);

		return;
	}

	/**
	 * Runs thGetSummary for one row on a new background thread.
	 */
	private void bgGetSummary(final int position)
	{
		Thread thread = new Thread()
		{
		     public void run()
		     {
		          thGetSummary(position);
		     }
		};
		thread.start();
	}

	/**
	 * Fills rows 0 to count-1 in order on one thread, checking the cancel flag before each row;
	 * both flags are reset when the loop ends or is cancelled.
	 */
	private void bgGetAllSummaries(int count)
	{
		mProcessingSummaryThread=true;
		Thread thread = new Thread()
		{
		     public void run()
		     {
		    	for(int i=0;i<count;i++)
		    	{
		    		if(mCancelSummaryThread)
		    			break;

		    		thGetSummary(i);
		    	}
		    	mCancelSummaryThread=false;
		    	mProcessingSummaryThread=false;
		     }
		};
		// Priority 3 is below Thread.NORM_PRIORITY (5), so UI work is favoured.
		thread.setPriority(3);  // below normal priority
		thread.start();
	}

	/**
	 * Reloads the list on the UI thread, clearing the existing model list instead of replacing it;
	 * background threads must use this instead of calling loadFiles directly.
	 */
	private void uiloadFiles()
	{
		final Runnable r = new Thread ()
		{		
			public void run()
			{
				loadFiles(false,true);   		
			}
		};
		runOnUiThread(r);
	}

	// read the downloaded catalog in the background, then reload the list on the UI thread
	public void downloadCatalogCompleted()
	{ 
		Thread thread = new Thread()
		{
		    public void run()
		    {
		    	// Called once more after the downloading bit cleared, off the UI thread, before
		    	// the list is rebuilt.
		    	nativeLib.XTraverseRequestProductCatalog(0,false);  
		    	uiloadFiles();
		    }
		};
		thread.start();
	}

	// periodically check whether the product catalog download has finished
	private Runnable mDownloadCatalogTask = new Runnable()
	{
		public void run() 
		{
			// Polls once a second, rescheduling itself until the downloading bit clears.
			int options=nativeLib.XTraverseRequestProductCatalog(0,false);  
			if ((options & XTRAVERSE_DOWNLOADINGPRODUCTCATALOG)==0)
			{
				downloadCatalogCompleted();  
			}
			else
			{
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	private void waitForCatalogDownload() 
	{  
		mHandler.postDelayed(mDownloadCatalogTask, 1000);    	
	}

	/**
	 * A multiDownloadIndex of -1 ends the sequence, so the next successful download does not
	 * advance; the button label goes back to download.
	 */
	void cancelMultiDownload()
	{
		multiDownloadIndex=-1;
		Button downloadButton=(Button)findViewById(R.id.downloadButton);
		downloadButton.setText(R.string.pw51downloadstring);
	}
	

	// clear checkbox item in moderation list
	void clearCheckedItem(int position)
	{
		checkedFiles.set(position, String.valueOf(false));
		ListView lv=getListView();
		View listItem = lv.getChildAt(position - lv.getFirstVisiblePosition());
		if (listItem!=null)
		{
			listItem.getId();
			RelativeLayout bulkEditView=(RelativeLayout)listItem.findViewById(R.id.bulkEditGroup);
			if(bulkEditView!=null)
			{
				CheckBox d = (CheckBox)bulkEditView.findViewById(R.id.bulkCheck);
				d.setChecked(false);
			}
		}
	}


	
	/**
	 * List position of the checked row now downloading, or -1 when no multi-download is running.
	 */
	int multiDownloadIndex=-1;

	/**
	 * Returns false for a position outside the list without starting anything. The entry's index
	 * field is used as the model position for doDownloadItem; the row is unchecked as soon as its
	 * download starts.
	 */
	boolean doMultiDownload(int iFile)
	{
		ListView lv=getListView(); 
		int downloadCount=lv.getCount();
		if(iFile<0 || iFile>=downloadCount)
			return false;
			
		FileEntry d=(FileEntry)lv.getItemAtPosition(iFile);
		String fullName=model.get(iFile).fullName;
		String name=model.get(iFile).name;
		selectedID=d.index;
		selectedID=model.get(iFile).index;
		
		Button downloadButton=(Button)findViewById(R.id.downloadButton);
		downloadButton.setText(R.string.cancelstring);

		doDownloadItem(selectedID);
		clearCheckedItem(iFile);
		return true;
	}
	
	
	/**
	 * Starts at the first checked row. E.g. states false,true,false,true: row 1 downloads and the
	 * index becomes 1; on success the handler calls nextMultiDownload, which moves to 2 and finds
	 * row 3; after row 3 it finds none and cancels. With nothing checked it cancels at once.
	 */
	boolean startMultiDownload()
	{
		multiDownloadIndex=0;
		for(int i=0;i<checkedFiles.size();i++)
		{
			String checkedItem=(String)checkedFiles.get(i);
			if(checkedItem.toString().equals("true"))
			{
				boolean rc=doMultiDownload(i);
				// Set after the call returns; the completion message is handled on the main
				// looper, which cannot run until this method returns, so the index is in place by
				// then.
				multiDownloadIndex=i;
				return rc;
			}				
		}
		cancelMultiDownload();
		return false;
	}
	
	
	/**
	 * Resumes the scan one past the row just finished; returns false when no sequence is running
	 * or no checked row remains.
	 */
	boolean nextMultiDownload()
	{
		if(multiDownloadIndex<0)
			return false;
		
		multiDownloadIndex++;
		
		for(int i=multiDownloadIndex;i<checkedFiles.size();i++)
		{
			String checkedItem=(String)checkedFiles.get(i);
			if(checkedItem.toString().equals("true"))
			{
				boolean rc=doMultiDownload(i);
				multiDownloadIndex=i;
				return rc;
			}				
		}
		cancelMultiDownload();
		return false;
	}

		
	private void downloadFiles()
	{
		startMultiDownload();
	}


	/**
	 * Rebuilds model, checkedFiles and the adapter from the native catalog. keepModel clears the
	 * existing list instead of allocating a new one. Returns false, changing nothing, when no
	 * product is listed; otherwise true.
	 */
	private boolean loadFiles(boolean refresh,boolean keepModel)
	{
	
		// A running summary loop is told to stop, since the rows it walks are about to be
		// replaced.
		if (mProcessingSummaryThread) 
		{
			mCancelSummaryThread=true;  
		}
		numRecords=0;

		int options=0;
		
		if(xTraverseMapCount==0)
			return false;
	
		if (keepModel)
		{
			if (model!=null)
				model.clear();  
		} 
		else 
		{
			model=new ArrayList<FileEntry>();
		}
		
		try
		{
			Integer.valueOf(Build.VERSION.SDK);
		}
		catch(Exception e)
		{
		}
		
		checkedFiles = new Vector<String>(); 
		
		int itemCount=0;
		
		// An inactive product is not queried at all and shows the "activate product" message row.
		isActivated=nativeLib.getXTraverseLibMapProductIsActivated(gMapProductIndex);
		if(isActivated)
		{
			// refreshDownload is true on the first load and after activation, asking the library
			// to refresh the catalog; it is cleared right after.
			options=nativeLib.XTraverseRequestProductCatalog(0,refreshDownload);  
			if ((options & WEBMAPPRODUCT_DOWNLOADPRODUCTCATALOGERROR)!=0)
			{
				itemCount=0;
			}
			else if ((options & XTRAVERSE_DOWNLOADINGPRODUCTCATALOG)==0)
			{
				itemCount = nativeLib.getXTraverseMapCatalogCount();
			}
			else
			{
				// The catalog is still downloading: itemCount stays 0, the "retrieving" row is
				// shown, and the poll reloads the list once the download ends.
				waitForCatalogDownload();  
			}

		}
		refreshDownload=false;
		this.itemCount=itemCount;
				
		Globals.LogD(TAG,"MAP count: "+itemCount);  
		int mapCount=itemCount;
		// Message row with index -1 and one matching checkbox entry. The local count becomes 1
		// only for the scroll clamp below; this.itemCount stays 0 or less so taps are treated as
		// an empty list.
		if(mapCount<=0)
		{
			if(!isActivated)
				model.add(new FileEntry(-1,getResources().getString(R.string.pw59activateproductstring), "","","","","", false,"","","","",0.0));	
			else
			{
				if ((options & WEBMAPPRODUCT_DOWNLOADPRODUCTCATALOGERROR)!=0)
				{
					model.add(new FileEntry(-1,getResources().getString(R.string.pw59errorretrievingliststring), "","","","","", false,"","","","",0.0));	
				}
				else if ((options & XTRAVERSE_DOWNLOADINGPRODUCTCATALOG)!=0)
				{
					model.add(new FileEntry(-1,getResources().getString(R.string.pw59retrievingmapliststring)+"...", "","","","","", false,"","","","",0.0));							
				}
				else
				{
					model.add(new FileEntry(-1,getResources().getString(R.string.pw41emptystring), "","","","","", false,"","","","",0.0));		
				}
			}
			checkedFiles.add(0, String.valueOf(false));
			itemCount=1;
		}
		else
		{  
			for (int i=0; i<itemCount; i++) 
			{
				MapInfoType item=nativeLib.getXTraverseMapCatalogItem(i);
				// A null catalog item adds neither a row nor a checkbox entry.
				if(item==null)
					continue;
				
				// 1 only when the output file exists and is not empty, which shows the row as
				// downloaded.
				item.downloadState=iFileExists(item.outFileName,true);
				
				checkedFiles.add(String.valueOf(false));  
				
				String fname=item.name;
				String fullName=item.name;
		
				boolean localAvailable=item.downloadState!=0?true:false;
	
				String fileName=null;
				// E.g. scale 20000 and file "a.zip" give "1:20,000 - a.zip", grouped in the
				// default locale; this text becomes the row comment shown in italics.
				if(item.scale>0)
					fileName=String.format("1:%,.0f - %s",item.scale,item.fileName);
				else
					fileName=String.format("%s",item.fileName);
		
				String updatetime="";
				String activity=item.activity;
				
				model.add(new FileEntry(i,fname,fullName, fileName,"",updatetime,activity,localAvailable,item.baseUrl,item.outFileName,item.fileName,item.outPath,item.scale));	
			}
		}
	    

		ListView lv=(ListView)findViewById(android.R.id.list);
		lv.removeFooterView(switcher);

		try
		{
			// Initialize the Thumbnail Adapter
			ThumbnailBus bus=new ThumbnailBus();
	
			FileAdapter adapter=new FileAdapter();
	
			// A new ThumbnailAdapter is built on each load; if construction throws, thumbs keeps
			// its previous value and that is set as the adapter.
			thumbs=new ThumbnailAdapter(this,adapter,new SimpleWebImageCache<>(null,null,101,bus),IMAGE_IDS);
		}
		catch(Exception e)
		{  
			e.printStackTrace();
		}
		
		setListAdapter(thumbs);

		// Tapping the message row of an inactive product offers activation; tapping a real row
		// opens its context menu.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, final int position,long id) 
			{
				if(DownloadMapsDialog.this.itemCount<=0) // if no maps are listed yet, offer to activate the product
				{
					if(!isActivated)
						confirmActivate();
					
					return;
				}
				
		    	View listItem = parent.getChildAt(position - parent.getFirstVisiblePosition());		
				if (listItem!=null)
				{
					parent.showContextMenuForChild(listItem);
				}
				
			}
		});	 
	

		// Builds the menu only for real rows. selectedID comes from the row view's id, which
		// populateFrom sets to the entry's index; rowID is the list position.
		lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() 
		{
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
			{
				if(DownloadMapsDialog.this.itemCount<=0)
					return;

				AdapterView.AdapterContextMenuInfo info;

				try
				{
					info=(AdapterView.AdapterContextMenuInfo)menuInfo;
				}
				catch(ClassCastException e)
				{
					return;
				}
				selectedID=info.targetView.getId();
				rowID=info.position;
				menu.setHeaderTitle(getResources().getText(R.string.optionsstring));

				menu.add(0, MENU_DOWNLOAD, 0,getResources().getText(R.string.pw50downloadmapstring));
				menu.add(0, MENU_SHOW, 0,getResources().getText(R.string.maplistokbutton));
				menu.add(0, MENU_VIEW_DETAILS, 0,getResources().getText(R.string.pointinfoshowdetails));

            }
    	});
    	
		showOrHideBulkCheckBoxes();
		
		// Clamps the saved position to the new list, e.g. 12 with 5 rows becomes 4, then restores
		// it.
		if(this.lastTopVisItem>=itemCount)
			this.lastTopVisItem=itemCount-1;

		if(this.lastTopVisItem>=0)
			lv.setSelection(this.lastTopVisItem);
			
		return true;
	}

	/**
	 * Fades in the loading bar while sliding it down from one height above over 500 ms; the layout
	 * controller staggers its children by half the duration.
	 */
	public void showProgressBar()
	{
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

		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		
		RelativeLayout loading=(RelativeLayout)findViewById(R.id.loading);
		
		loading.setVisibility(View.VISIBLE);
		loading.setLayoutAnimation(controller);
	}


	/**
	 * Reverses showProgressBar; INVISIBLE keeps the bar's space in the layout.
	 */
	public void closeProgressBar()
	{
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

	     RelativeLayout loading=(RelativeLayout)findViewById(R.id.loading);
	 	
	     loading.startAnimation(set);
	     loading.setVisibility(View.INVISIBLE);
	}
		

	
	/**
	 * Removes both polls so they do not call into a destroyed activity, and dismisses a showing
	 * dialog so its window is not leaked.
	 */
	@Override
    public void onDestroy()
    {
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.removeCallbacks(mDownloadCatalogTask);
		if (progressDialog!=null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
		
		return;
    }

	
    /**
     * Hands the row list to the framework across a configuration change.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return(model);
    }
    
    
    /**
     * Logs the throwable and shows its text in a long toast.
     */
    private void goBlooey(Throwable t)
    {
        Log.e("PW", "Exception!", t);
        Toast.makeText(this, t.toString(), Toast.LENGTH_LONG).show();
    }

	
	/**
	 * Returns at once only when the bar is GONE; otherwise slides it down while fading and leaves
	 * it INVISIBLE.
	 */
	public void hideModerationBar() 
	{
		RelativeLayout hBar=(RelativeLayout)findViewById(R.id.moderationBar);
		if(hBar.getVisibility()==View.GONE)
				return;
				
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(500);
		set.addAnimation(animation);
		
		animation = new TranslateAnimation(
		         Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
		         Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f
		);
		animation.setDuration(500);
		set.addAnimation(animation);
		
		hBar.clearAnimation();
		hBar.startAnimation(set);
		
		hBar.setVisibility(View.INVISIBLE);

		return;
	}

	/**
	 * Slides the bar up from one height below while fading it in, over 500 ms.
	 */
	public void showModerationBar() 
	{
		AnimationSet set = new AnimationSet(true);
		
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
		set.addAnimation(animation);
	
		animation = new TranslateAnimation(
		         Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
		         Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(500);
		set.addAnimation(animation);
	
		RelativeLayout hBar=(RelativeLayout)findViewById(R.id.moderationBar);
		hBar.setVisibility(View.VISIBLE);
		hBar.startAnimation(set);

		return;
	}


	/**
	 * Only the deleting id gets a dialog here: an indeterminate progress dialog the user cannot
	 * cancel.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if(id==ID_DIALOG_DELETING)
	    {
			ProgressDialog deletingDialog = new ProgressDialog(this);
			deletingDialog.setMessage(getResources().getString(R.string.deletingstring));
			deletingDialog.setIndeterminate(true);
			deletingDialog.setCancelable(false);
			return(deletingDialog);
	    }
	    return(super.onCreateDialog(id));
	}
	

	
    @Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

    
    /**
     * Root path of external storage.
     */
    private String getDocumentsFolder()
    {
        return(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    
	/**
	 * selectedID is a model position; a negative one, as on a message row, returns 0 and does
	 * nothing. Returns -1 if the output folder cannot be created, else 0 once the download thread
	 * is started.
	 */
	int doDownloadItem(int selectedID)
    {
    	if (selectedID<0)
    		return(0);
    	
    	FileEntry mapItem=model.get(selectedID);

        File file=new File(mapItem.outPath);

    	if(!file.exists() && !file.mkdirs())
    	{
    		// Storage folder could not be created
    		new AlertDialog.Builder(DownloadMapsDialog.this).setTitle(R.string.errorstring).setMessage(R.string.pw59failedtocreatestoragestring).setPositiveButton(R.string.okstring, null).show();
    		
    		return(-1);
    	}

		// Animate progress bar for focus of what's going on with the download
		runOnUiThread(new Thread()
    	{
	     public void run()
	     {
	    	 showProgressBar();
	     }
    	});

    	// Start download process for this file
		String url=mapItem.baseUrl+mapItem.fileName;
		iIssueHTTPGet(url,(String)null,mapItem.outFileName,selectedID);	

    	return(0);
    }

    
    // Set download indicator for particular file
    private void setDownloadedState(int n,int state)
    {
    	ListView listView=getListView();
    	View listItem = listView.getChildAt(n - listView.getFirstVisiblePosition());

    	if (listItem!=null)
    	{
    		ImageView ib = (ImageView)listItem.findViewById(R.id.avataroverlay); 
    		if(ib!=null)
    		{
    			ib.setImageResource(state==1?R.drawable.check_red:R.drawable.placeholder);
    			thumbs.notifyDataSetChanged();
    		}
    	}
 	}

    
    /**
     * Completion from HttpGetToFile, handled on the main thread: obj carries the result and error
     * code, arg1 is read as the model position passed through setarg.
     */
    private Handler handler = new Handler()
    {
        @Override 
        public void handleMessage(Message msg)
        {
        	int err;
        	
        	HttpGetFileInfo fileInfo=(HttpGetFileInfo)msg.obj;
    		int modelPosition=msg.arg1;

        	err=fileInfo.err;

        	closeProgressBar();  // close animated progress message bar

        	FileEntry mapItem=model.get(modelPosition);
        		
        	if(err!=0)  
        	{
           		new AlertDialog.Builder(DownloadMapsDialog.this).setTitle(R.string.errorstring).setMessage(R.string.pw59faileddownloadingmapstring).setPositiveButton(R.string.okstring, null).show();
        	}
    		else
    		{
    			// A good download is decrypted by the library for the current source, product and
    			// row.
    			err=nativeLib.XTraverseDecryptMap(gWebMapSource,gMapProductIndex,modelPosition);  

    			if(err!=0)  // error decrypting map file
    			{
    				mapItem.downloadedMap=false;
    				new AlertDialog.Builder(DownloadMapsDialog.this).setTitle(R.string.errorstring).setMessage(getResources().getString(R.string.pw59faileddecryptingmapstring)+": "+err).setPositiveButton(R.string.okstring, null).show();

   					// A failed decrypt removes the output file so it is not later seen as
   					// downloaded.
   					iDeleteFile(mapItem.outFileName);  // remove any encrypted or partial unpacked map file
    			}
    		}

    		// Only success marks the row, unchecks it and moves a running sequence on; after an
    		// error the sequence stops with the button still showing cancel, which resets it when
    		// pressed.
    		if(err==0)
    		{
    			mapItem.downloadedMap=true;
   				setDownloadedState(modelPosition,mapItem.downloadedMap?1:0);  // set download indicator
				clearCheckedItem(modelPosition);  // uncheck the download item
				
				if (multiDownloadIndex>=0)
					nextMultiDownload();

				return;
    		}
        }
    };
    

    /**
     * Polls native status once a second after a 3 s first delay while a wait is active. Account
     * wait: once the product list arrives the spinner and list are rebuilt; if fetching ends
     * without a list only the spinner is reset. Activation wait: when the bit clears, the dialog
     * closes and the catalog is refreshed. Any pending native message is then shown.
     */
    private Runnable mUpdateTimeTask = new Runnable()
    {
        public void run() 
        {
        	boolean agentIsBusy=true;
        	
        	m_xTraverseStatus=nativeLib.getXTraverseStatus();  

    		if (gettingAccountInfo)  // waiting for account info to download
    		{
    			if((m_xTraverseStatus&Globals.XTRAVERSE_HAVEPRODUCTLIST)!=0)
    			{
    				agentIsBusy=false;  
    	    			
    				gettingAccountInfo=false;
    				gMapProductIndex=nativeLib.XTraverseLibGetSelectedTypeIndex();
    				setMapProductsSpinner();
    				
    				loadFiles(false,false); 

    				reportResult();

    			}
    			else if ((m_xTraverseStatus&Globals.XTRAVERSE_GETTINGACCOUNTINFO)==0) // are account info operations complete
    			{
    				agentIsBusy=false;  
 
    				setMapProductsSpinner();
    				reportResult();
    			}
    		}
    		else if (activatingProduct)
    		{
            	if ((m_xTraverseStatus&Globals.XTRAVERSE_ACTIVATINGPRODUCT)==0)  // is product activation complete
    			{
    				agentIsBusy=false;  

    				progressDialog.dismiss();
    				progressDialog=null;

    				activatingProduct=false;
    				// Makes the next catalog request refresh from the server, and refreshMapList
    				// may start a new account-info wait.
    				refreshDownload=true;  
    				refreshMapList();
    				reportResult();
    			}
    		}
    		else
    		{
    			// No wait active, such as after activation was cancelled, so polling stops.
    			agentIsBusy=false;
    		}
    		
    		if (agentIsBusy)  
	    	{
	    		mHandler.postDelayed(this, 1000);  
	    	}
        }
    };    

 
    
	/**
	 * Holds one row view and caches its child lookups; FileAdapter stores it as the row tag so
	 * recycled rows skip findViewById.
	 */
	class FileEntryWrapper 
	{
		private TextView author=null;
		private TextView comment=null;
		private TextView categories=null;
		private TextView timeLabel=null;
		private TextView status=null;
		private TextView postTitle=null;
		private ImageView avatar=null;
		private ImageView avatarOverlay=null;
		private View row=null;
		private CheckBox bulkCheck=null;
		private RelativeLayout bulkEditGroup=null;
			

		FileEntryWrapper(View row) 
		{
			this.row=row;
		}
		
		/**
		 * Sets the downloaded flag of the entry at this model position.
		 */
		private void downloadMap(int selectedID,boolean status)
		{
			FileEntry map=model.get(selectedID);
			map.downloadedMap=status;
		}
		
		/**
		 * Binds one entry to a recycled row. The comment goes in the time label in italics, while
		 * the comment and status views stay hidden.
		 */
		void populateFrom(FileEntry r,int position) 
		{
			getTimeLabel().setText(Html.fromHtml("<i>"+r.comment+"</i>"));
			
			getComment().setVisibility(View.GONE);
			getStatus().setVisibility(View.GONE);
			
			getPostTitle().setText(r.name+" ");
			
			// The row id carries the entry index, which the context menu reads back as selectedID.
			row.setId(r.index);

			if(inModeration)
			{
				getBulkEditGroup().setVisibility(View.VISIBLE);
			}
			else
			{
				getBulkEditGroup().setVisibility(View.GONE);
			}
			
			// Position used by the checkbox listener
			final int finalPosition=position;
			
			// Requires checkedFiles to be at least as long as model, which loadFiles keeps.
			getBulkCheck().setChecked(Boolean.parseBoolean(checkedFiles.get(position).toString()));
			getBulkCheck().setTag(Integer.valueOf(position));
	  		getBulkCheck().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					boolean checked=getBulkCheck().isChecked();

					// Skips a position past the end of the vector, as can happen when a stale row
					// is clicked after a reload.
					if (finalPosition<checkedFiles.size())
					{
						checkedFiles.set(finalPosition, String.valueOf(checked));

						showOrHideModerateButtons();
					}
				}
			});

			try 
			{
				// An activity with no icon resource (0) shows the placeholder image.
				int iconID=Util.getActivityIconResID(r.activity);

				if(iconID==0)
				{
					getAvatar().setImageResource(R.drawable.placeholder);
				}
				else
				{
					getAvatar().setImageResource(iconID);
				}
				getAvatarOverlay().setImageResource(r.downloadedMap?R.drawable.check_red:R.drawable.placeholder);
			}
			catch (Throwable t) 
			{
				goBlooey(t);
			}
		}

		TextView getTimeLabel()
		{
			if (timeLabel==null)
			{
				timeLabel=(TextView)row.findViewById(R.id.timeLabel);
			}
			
			return(timeLabel);
		}
		
		TextView getComment() {
			
			if (comment==null) {
				comment=(TextView)row.findViewById(R.id.comment);
			}
			
			return(comment);
		}

		TextView getStatus() 
		{
			if (status==null)
			{
				status=(TextView)row.findViewById(R.id.status);
			}

			// Resets the size on each call: 10 px times the font factor, e.g. 1.5 gives 15 px.
			status.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10 * Globals.gFontMulFactor);
			
			return(status);
		}

		TextView getPostTitle()
		{
			if (postTitle==null)
			{
				postTitle=(TextView)row.findViewById(R.id.postTitle);
			}
			
			return(postTitle);
		}

		
		ImageView getAvatar() 
		{
			if (avatar==null)
			{
				avatar=(ImageView)row.findViewById(R.id.avatar);
			}
			
			return(avatar);
		}
		
		ImageView getAvatarOverlay() 
		{
			if (avatarOverlay==null) 
			{
				avatarOverlay=(ImageView)row.findViewById(R.id.avataroverlay);
			}
			
			return(avatarOverlay);
		}
		
		CheckBox getBulkCheck() 
		{
			if (bulkCheck==null) 
			{
				bulkCheck=(CheckBox)row.findViewById(R.id.bulkCheck);
			}
			
			return(bulkCheck);
		}
		
		RelativeLayout getBulkEditGroup() 
		{
			if (bulkEditGroup==null) 
			{
				bulkEditGroup=(RelativeLayout)row.findViewById(R.id.bulkEditGroup);
			}
			
			return(bulkEditGroup);
		}

	}
	
	/**
	 * Backed by the model list object itself, so changes to model show up after
	 * notifyDataSetChanged.
	 */
	class FileAdapter extends ArrayAdapter<FileEntry>
	{
		FileAdapter()
		{
			super(DownloadMapsDialog.this,R.layout.row_downloadmap,model);
		}
		
		@Override
		public View getView(int position, View convertView,ViewGroup parent) 
		{
			View row=convertView;
			FileEntryWrapper wrapper=null;
			
			if (row==null) 
			{
				LayoutInflater inflater=getLayoutInflater();
				
				row=inflater.inflate(R.layout.row_downloadmap, null);
				wrapper=new FileEntryWrapper(row);
				row.setTag(wrapper);
			}
			else
			{
				wrapper=(FileEntryWrapper)row.getTag();
			}

			FileEntry r=getItem(position);

			// The selector background is set again on every bind.
			row.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_bg_selector));

			wrapper.populateFrom(r,position);
			
			return(row);
		}
	}
	
	/**
	 * One list row; index is the catalog position, or -1 for a message row. downloadedMap starts
	 * from whether the output file exists and is set after a successful download.
	 */
	class FileEntry
	{
		int index=0;
		String name="";
		String fullName="";
		String status="";
		String comment="";
		String dateCreated="";
		String activity="";
		String baseUrl="";
		String fileName="";
		String outFileName="";
		String outPath="";
		double scale=0.0;
		boolean downloadedMap=false;	

		/**
		 * Parameter order differs from field order: comment comes before status, and outFileName
		 * before fileName.
		 */
		FileEntry(int index,String name,String fullName,String comment,String status,String dateCreated,String activity,boolean downloadedMap,String baseUrl,String outFileName,String fileName,String outPath,double scale) 
		{
			this.index=index;
			this.name=name;
			this.fullName=fullName;
			this.status=status;
			this.comment=comment;
			this.dateCreated=dateCreated;
			this.activity=activity;
			this.downloadedMap=downloadedMap;
			this.baseUrl=baseUrl;
			this.fileName=fileName;
			this.outFileName=outFileName;
			this.outPath=outPath;
			this.scale=scale;
		}
	}


	
	/**
	 * Saves the scroll position, then acts on the row chosen in the context menu. Details opens
	 * ViewHtml with the entry index. Download falls through and returns false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		ListView listView=getListView();
		lastTopVisItem = listView.getFirstVisiblePosition();
    	
		switch (item.getItemId())
		{
		    case MENU_VIEW_DETAILS:
		    {
	    		Intent intent=new Intent(this,ViewHtml.class);
			    intent.putExtra("index", selectedID);
				startActivityForResult(intent, MENU_VIEW_DETAILS);
		
		    	return(true);
		    }

		    case MENU_SHOW:
		    {
				FileEntry mapItem=model.get(selectedID);
		    	boolean downloadedMap=mapItem.downloadedMap;
		    	
		    	// Opening requires a downloaded map.
		    	if(!downloadedMap)
		    	{
		    		Globals.messageBoxOK(this,getResources().getString(R.string.mapdlgshowmap),getResources().getString(R.string.pw59downloadmapfirststring));
		    		return(false);
		    	}

		    	// The decrypted map path replaces ".zip" or ".ZIP" with ".kap", e.g. a.zip becomes
		    	// a.kap; replace changes every match in the path, not only the extension.
		    	String decodedMapPath=mapItem.outFileName;
		    	decodedMapPath=decodedMapPath.replace(".zip", ".kap");
		    	decodedMapPath=decodedMapPath.replace(".ZIP", ".kap");

		    	int status=nativeLib.showMap(decodedMapPath,"map",-1,true);  
		    	
		    	// Status 0 means the map opened: result code 1 is returned to the caller and this
		    	// screen closes.
		    	if (status==0)
		    	{
		    		this.setResult(1);
					this.finish();
					return(true);
		    	}
		    	else
		    	{
		    		Globals.messageBoxOK(this,getResources().getString(R.string.mapdlgshowmap),getResources().getString(R.string.pw59mapnotfoundstring));
		    		return(false);
		    	}
		    }
	
	    	case MENU_DOWNLOAD:
	        	doDownloadItem(selectedID);
	    	
	    }
	    
		return(false);
	}
    
	/**
	 * Deletes the file; 0 if it was removed, -1 otherwise.
	 */
	private int iDeleteFile(String fileName)// returns 0 if passed and -1 if failed
	{
	    boolean deleted = false;  
	    int retVal=-1;
	    File file=null;
	    
	    file=new File(fileName);
	    deleted=file.delete();
	    if(deleted)
	    	retVal=0;
	    
	 	return(retVal);
	}
    
    
	/**
	 * Shows the library's pending message once, clearing it first so it is not shown again.
	 */
	void reportResult()
	{
	 	if (nativeLib.isMessageWaiting())
	 	{
	 		String title=nativeLib.getMessageTitle();
	 		String text=nativeLib.getMessageText();
			nativeLib.clearMessage();
			
			Globals.messageBoxOK(this,title,text);
	 	}	
	}

	 
	/**
	 * A null intent returns early. For login, only a result of "Save" stores the new credentials
	 * and starts validation; if the library then fetches account info, the spinner and list are
	 * reset and mUpdateTimeTask is scheduled 3 s later.
	 */
	@Override
	// Called whenever an activity started from here is closed
	protected void onActivityResult(int requestCode,int resultCode,Intent intent) 
	{
	   super.onActivityResult(requestCode, resultCode, intent);

	   if(intent==null)
	   	return;
	   
	   Bundle extras=intent.getExtras();
	 	
	   switch (requestCode)
	   {
	   	case MENU_LOGIN:
	   	{
	   		if(extras==null)
	   			break;
	   		
	   		String result=extras.getString("result");
		   	if(!result.equals("Save"))
		   		break;
 
		   	// If account information changed then track status of map product download
			String username=extras.getString("username");
			String password=extras.getString("password");
		 	
		 	nativeLib.setXTraverseAccountInfo(username,password);  
		 	nativeLib.validateXTraverseAccount();
		 	nativeLib.clearMessage();
		 	
		 	m_xTraverseStatus=nativeLib.getXTraverseStatus();  
	
		 	if((m_xTraverseStatus&Globals.XTRAVERSE_GETTINGACCOUNTINFO)!=0)
	    	{
				// Reset the Map Products spinner to empty new map product and items
				setMapProductsSpinner();
				
				loadFiles(false,false);
				
				// Timer checks result of login attempt and reloads the list
				gettingAccountInfo=true;
				mHandler.postDelayed(mUpdateTimeTask, 3000);	                 		
	    	}
			break;
	    }

	   	case IMPORT_REQUEST_LOAD:
		{
	    	if (resultCode==RESULT_OK) 
	    	{
	    		System.out.println("Loading...");
	    		intent.getStringExtra("RESULT_PATH");

	    	}
	   	}
	   }
	}

	/**
	 * File.length gives 0 for a missing file; the cast to int keeps only the low 32 bits, so sizes
	 * above 2,147,483,647 bytes do not come back intact.
	 */
	private int iGetFileSize(String fileName)
	{
		File file=new File(fileName);
		long length=file.length();
		return((int) length);
	}
	
	/**
	 * With testSize, an existing empty file counts as absent, so an empty partial download is not
	 * shown as downloaded.
	 */
	private int iFileExists(String fileName,boolean testSize)// returns 1 if exists and 0 if it does not.
	{
	    int exists = 0;
	    
	    File file=new File(fileName);
	    exists=file.exists()?1:0;
	    if(exists!=0 && testSize)
	    {
	    	if(file.length()<=0)
	    		exists=0;
	    }
	    
	 	return(exists);
	}
	
    /**
     * A non-empty hostHeader is added as the query string after '?'; null or empty leaves the url
     * as is. The download runs on its own thread and reports to handler with id as the position.
     * Always returns 1.
     */
    private int iIssueHTTPGet(String url,String hostHeader,String fileUrl,int id)
    {
		HttpGetToFile mHttpGet;
	    String params=hostHeader;
	    
	    if ((params!=null) && (params.length()>0))
	    {
	    	url+="?"+params;  // add parameters
	    }
	    
	    mHttpGet=new HttpGetToFile(handler,url,fileUrl);
	    mHttpGet.setarg(id);
	    mHttpGet.start();
	    
	    return(1);
    }
    
	/**
	 * Asks the library to activate the selected product; if it reports activation in progress,
	 * shows a progress dialog whose cancel button only clears the wait flag, and starts polling
	 * after 3 s. Otherwise any library message is shown at once.
	 */
	private void startXTraverseProductActivate()
	{
		int index=gMapProductIndex;
		nativeLib.XTraverseLibMapProductActivate(index,true);
		
    	m_xTraverseStatus=nativeLib.getXTraverseStatus();  

    	if((m_xTraverseStatus&Globals.XTRAVERSE_ACTIVATINGPRODUCT)!=0)
    	{
	    	activatingProduct=true;
	    	
	    	progressDialog=new ProgressDialog(this);
	    	progressDialog.setTitle("X-Traverse");
			progressDialog.setMessage(getResources().getString(R.string.pw55pleasewaitstring));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);

			progressDialog.setButton(AlertDialog.BUTTON_POSITIVE,getText(R.string.cancel),new DialogInterface.OnClickListener() 
			{
    			public void onClick(DialogInterface dialog, int which)
    			{
	    				activatingProduct=false;
    			}
    		});

			progressDialog.show();

	        // Activation is busy - periodically check for activation completion
	        mHandler.postDelayed(mUpdateTimeTask, 3000);	                 		
    	}
    	else
    		reportResult();
	}

	private void changeFileStatus(String url,int mapSource,int status) {}

	/**
	 * Asks before activating the selected product; Yes starts activation. inSubActivity is true
	 * while the prompt is open.
	 */
	private void confirmActivate()
	{
		AlertDialog.Builder alert;
		String[] promptStringArray;
		String promptString;
		
		alert=new AlertDialog.Builder(this);
		
		// Prompt for web map product activate
		String productName=xTraverseMapList[gMapProductIndex];
		if (productName==null)
			productName="";
		
		promptString=getResources().getString(R.string.pw55confirmactivatewebmap);
		// The resource must hold at least three '|' separated parts: part 1 is the title and part
		// 2 the message, whose first "^1" is replaced by the product name.
		promptStringArray=promptString.split("\\|");
		promptString=promptStringArray[2];
		
        promptString=promptString.replaceFirst("\\^1",productName);
        
        alert.setTitle(promptStringArray[1]);
	    alert.setMessage(promptString);
	    
        alert.setPositiveButton("Yes",new DialogInterface.OnClickListener()
        {
        	public void onClick(DialogInterface dialog,int whichButton) 
        	{
        		startXTraverseProductActivate();
				inSubActivity=false;
			}
        });
        
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog,int whichButton) 
        	{
				inSubActivity=false;
	 		}
	 	});
	 	
	 	alert.setCancelable(true);
	 	
	  	inSubActivity=true;
	    alert.create().show();

	}

	
	
}
