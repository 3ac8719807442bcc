/*
 * Lists the folders registered in the native library. Each row has a check box that enables or
 * disables its folder, and the user can remove a folder or pick a new folder set in a chooser.
 * loadFiles copies the folder count and each folder's name and state from nativeLib into the model
 * list, wraps a FileAdapter over that list in a ThumbnailAdapter, and opens the context menu when
 * a row is tapped. Removal goes through nativeLib and reloads the list. The chooser returns
 * through onActivityResult request 3, and its result is compared with origFolderList, which was
 * captured before launch.
 */
package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.commonsware.cwac.thumbnail.ThumbnailBus;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewFolders extends PWListActivity
{
	private static final String TAG = "FoldersDialog";
	
	/**
	 * Rebuilt on every loadFiles call; mUpdateFileInfoResults refreshes whichever instance is
	 * current.
	 */
	private ThumbnailAdapter thumbs = null;
	/**
	 * Backing list for FileAdapter, which holds the same reference, so clearing and adding here
	 * changes what the list shows; position i holds folder index i.
	 */
	private ArrayList<FileEntry> model=null;
	String gDBType;
	int itemCount;
	NativeLib nativeLib;
	private static final int MENU_ACTIVATE = Menu.FIRST;
	private static final int MENU_DELETE = Menu.FIRST+1;
	private static final int MENU_ADDNEWFOLDER = Menu.FIRST+2;
	public ProgressDialog pd;
	/**
	 * Row child ids that ThumbnailAdapter scans for images in each row it binds.
	 */
	private static final int[] IMAGE_IDS={
			R.id.avatar
	};
	public int[] changedStatuses;
	/**
	 * Folder names captured just before the chooser opens; kept in the saved state so the
	 * chooser's result can still be compared after the activity is recreated.
	 */
	String [] origFolderList=null;
	public Object origFiles[];
	public HashMap <String, HashMap<?,?>>allFiles=new HashMap<String, HashMap<?,?>>();
	public int ID_DIALOG_MODERATING=1;
	public int ID_DIALOG_REPLYING=2;
	/**
	 * Only this id has a dialog built in onCreateDialog; it is shown while a folder is removed.
	 */
	public int ID_DIALOG_DELETING=3;
	public boolean initializing=true;
	public int selectedID=0;
	public int rowID=0;
	boolean loadMore = false;
	/**
	 * Footer whose first child is a load button and whose second is a progress view; loadFiles
	 * detaches it from the list.
	 */
	private ViewSwitcher switcher;
	int totalFiles=0;
	int alertsToLoad=30;
	ListActivity thisactivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		thisactivity=this;
		// Restored before anything else so modifyRegisteredFolders has the pre-chooser snapshot if
		// the activity was recreated while the chooser was open.
		if (savedInstanceState!=null)
			origFolderList=savedInstanceState.getStringArray("origFolderList");
		setContentView(R.layout.viewfolderslist);

		Bundle extras = getIntent().getExtras();

		PathAwayApp pathAwayApp=(PathAwayApp)getApplicationContext();
		nativeLib=pathAwayApp.getNativeLib();
		nativeLib.setActiveActivity(this);
	
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
		setTitle(getResources().getString(R.string.foldersstring));

		// Prepare ViewSwitcher:
		switcher = new ViewSwitcher(this);
		Button button = (Button)View.inflate(this, R.layout.list_footer_btn, null);
		button.setText("load_more");
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Flips from the button to the progress indicator, the switcher's second child.
				switcher.showNext();    
			}
		});
		View progressIndicator = View.inflate(this, R.layout.list_footer_progress, null);
		switcher.addView(button);
		switcher.addView(progressIndicator);
		
		// forceReload false, so a new model list is created rather than an old one cleared.
		loadFiles(false, false);

		Button btnNewFolder = (Button)findViewById(R.id.newDatabase);
		btnNewFolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addNewFolder();
				}
			});

	}
	
	/**
	 * Visits only the rows currently attached to the ListView; rows bound later get their
	 * visibility in populateFrom.
	 */
	protected void showOrHideBulkCheckBoxes()
	{
		ListView lv=getListView();
		int itemCount=lv.getChildCount();
		View aView;
		for (int i = 0; i < itemCount; ++i)
		{
			aView = lv.getChildAt(i);
			RelativeLayout rlBulkEditLayout=(RelativeLayout)aView.findViewById(R.id.bulkEditGroup);
			showBulkCheckBoxes(rlBulkEditLayout);
		}
	}

	/**
	 * Fades out while sliding right by one own width over 500 ms; visibility becomes GONE just
	 * after the animation starts.
	 */
	protected void hideBulkCheckBoxes(RelativeLayout theLayout)
	{
		AnimationSet theAnimation = new AnimationSet(true);
		Animation fadeOut = new AlphaAnimation(1.0f , 0.0f );
		fadeOut.setDuration(500);
		theAnimation.addAnimation(fadeOut );
		Animation trans=new TranslateAnimation(	Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f );
		trans.setDuration(500);
		theAnimation.addAnimation(trans);
		theLayout.startAnimation(theAnimation);
		theLayout.setVisibility(View.GONE);
	}

	/**
	 * Visibility is set before the animation starts so the group is drawn while it fades in and
	 * slides back from one width to the right.
	 */
	protected void showBulkCheckBoxes(RelativeLayout theLayout)
	{
		AnimationSet theAnimation = new AnimationSet(true);
		Animation fadeIn = new AlphaAnimation(0.0f , 1.0f );
		fadeIn.setDuration(500);
		theAnimation.addAnimation(fadeIn);
		Animation trans=new TranslateAnimation(	Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f );
		trans.setDuration(500);
		theAnimation.addAnimation(trans);
		theLayout.setVisibility(View.VISIBLE);
		theLayout.startAnimation(theAnimation);
	}
	
	/**
	 * Created with the activity on the main thread, so Runnables posted from worker threads run on
	 * the UI thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * First visible position recorded when a context item is chosen, and restored after the next
	 * reload; -1 means no position is restored.
	 */
	private int lastTopVisItem=-1;
	/**
	 * Set by loadFiles to stop a running bgGetAllSummaries loop; that thread clears both flags
	 * when it exits.
	 */
	private boolean mCancelSummaryThread = false;
	private boolean mProcessingSummaryThread = false;
	/**
	 * Posted from summary threads so the adapter is notified on the UI thread, not the worker.
	 */
	final Runnable mUpdateFileInfoResults = new Runnable()
	{
		public void run()
		{
			thumbs.notifyDataSetChanged();
		} // end run
	};

	/**
	 * Stores a new summary in the entry at the given list position.
	 */
	private void updateSummary(int itemTag, String aSummary)
	{
		ListView listView=this.getListView();
		// Read through the ListView, so itemTag is a list position; the same object is then
		// written back at that index.
		FileEntry fileEntry=(FileEntry)listView.getItemAtPosition(itemTag);

		fileEntry.comment=aSummary;
		
		model.set(itemTag, fileEntry);
	}
	

	/**
	 * Runs on a worker thread: it replaces the entry's comment with getSummaryStr's result, then
	 * posts the refresh to the UI thread.
	 */
	private void thGetSummary(int itemTag)
	{
		FileEntry fileEntry=model.get(itemTag);
		fileEntry.comment=getSummaryStr(itemTag, fileEntry.comment);
		mHandler.post(mUpdateFileInfoResults);
	}

	// Fetches the summary of one entry on a background thread
	private void bgGetSummary(final int commentIndex)
	{
		Thread t=new Thread() 
		{
			public void run()
			{
				thGetSummary(commentIndex);
			}
		};
		t.start();
	}
	
	/**
	 * The cancel flag is checked before each entry, so a cancel takes effect once the current
	 * entry finishes.
	 */
	private void bgGetAllSummaries(final int cmtCount)
	{
		mProcessingSummaryThread=true;
		Thread t=new Thread() 
		{
			public void run()
			{
				for (int i = 0; ((i < cmtCount) && (!mCancelSummaryThread)); ++i)
				{
					thGetSummary(i);
				}
				mCancelSummaryThread = false;
				mProcessingSummaryThread = false;
			}
		};
		t.start();
	}

	/**
	 * With forceReload the existing list is cleared in place, otherwise a new list replaces it;
	 * always returns true.
	 */
	private boolean loadFiles(boolean forceDownload, boolean forceReload)
	{
		// The model is about to be emptied or replaced, so a running summary loop is asked to
		// stop.
		if (mProcessingSummaryThread)
			mCancelSummaryThread=true;
		if (forceReload == true)
		{
			if (model != null)
				model.clear();
		}
		else
		{
			model=new ArrayList<FileEntry>();
		}

		try
		{
			Integer.valueOf(Build.VERSION.SDK).intValue();
		} catch (Exception e)
		{
		}

	
		int totalDatabases=nativeLib.getFolderCount();
		
		itemCount=totalDatabases;

		String comments[]=new String[1];
		Log.d(TAG, "Folder count: "+totalDatabases);
		if (totalDatabases>0)
		{
			int dividerLoc;
			
			comments=new String[totalDatabases];

			/*
			 * Load the registered folders into the model
			 */
			String FileName="";
			String FileState="";
			String FileType="";
			for (int i=0; i<totalDatabases; i++)
			{
				FileName=nativeLib.getFolderInfoString(i, "name");
				FileState=nativeLib.getFolderInfoString(i, "state");
				FileType=nativeLib.getFolderInfoString(i, "isDefault");

				int state=0;
				// Only the exact string "1" counts as checked; any other state string gives 0.
				if (FileState.equals("1"))
					state=1;
				
				dividerLoc=FileName.lastIndexOf('/');

				dividerLoc=FileName.lastIndexOf('.');
				// Filled with one name per folder, or with the single empty-list string when there
				// are none.
				comments[i]=FileName;

				if (model==null)
					model=new ArrayList<FileEntry>();
				// The entry's index equals its list position, which the row id and the context
				// menu rely on.
				model.add(new FileEntry(i, FileName, state, ""));
			}
		}
		else // db count <=0
		{
			comments=new String[1];
			comments[0]=getResources().getString(R.string.pw41emptystring);
		}
		
		ListView listView=(ListView)findViewById(android.R.id.list);
		listView.removeFooterView(switcher);
		
		try
		{
		// finally, build the adapter for the folder list
		ThumbnailBus bus=new ThumbnailBus();
			// If construction throws, thumbs keeps its earlier value (null on the first load), and
			// that value is set as the adapter.
			thumbs=new ThumbnailAdapter(this, new FileAdapter(), 
				new SimpleWebImageCache<>(null, null, 101, bus), 
				IMAGE_IDS);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		setListAdapter(thumbs);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				public void onItemClick(AdapterView<?> parent, 
						View view, int position, 
						long id) 
				{
					ListView theList=(ListView)parent;
					// The adapter position is turned into a child index, e.g. position 12 with
					// first visible 10 gives child 2; an off-screen row returns null and no menu
					// opens.
					View theView=theList.getChildAt(position-theList.getFirstVisiblePosition());
					if (theView!=null)
						theList.showContextMenuForChild(theView);
				}
			});
		
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() 
		{

			public void onCreateContextMenu(ContextMenu menu,
					View v,
					ContextMenu.ContextMenuInfo menuInfo)
			{

				AdapterView.AdapterContextMenuInfo info;

				try
				{
					// Menus not raised from an adapter row carry other info types; those get no
					// items.
					info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				}
				catch (ClassCastException e)
				{
					return;
				}
				
				// The row view's id was set to the folder index in populateFrom, so selectedID is
				// a folder index and rowID is the list position.
				selectedID=info.targetView.getId();
				rowID=info.position;
				
				menu.setHeaderTitle(getResources().getText(R.string.optionsstring));

				menu.add(0, MENU_DELETE, 0, getResources().getText(R.string.pw50removestring));
				menu.add(0, MENU_ACTIVATE, 0, getResources().getText(R.string.pw50activatestring));

			}
		});
		showOrHideBulkCheckBoxes();
		// Clamps the restored scroll position, e.g. 5 with three folders becomes 2; with no
		// folders it becomes -1 and nothing is selected.
		if (lastTopVisItem>=totalDatabases)
			lastTopVisItem=totalDatabases-1;
		if (lastTopVisItem>=0)
			listView.setSelection(lastTopVisItem);
		
		return true;
	}

	/**
	 * Builds a fade-in plus a slide down from one own height above, applied as a layout animation
	 * to the loading bar's children with half-duration staggering.
	 */
	public void showProgressBar()
	{
		AnimationSet theAnimation = new AnimationSet(true);
		Animation fadeIn = new AlphaAnimation(0.0f , 1.0f );
		fadeIn.setDuration(500);
		theAnimation.addAnimation(fadeIn);
		Animation trans=new TranslateAnimation(	Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, -1.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f );
		trans.setDuration(500);
		theAnimation.addAnimation(trans);

		LayoutAnimationController updownController=new LayoutAnimationController(theAnimation, 0.5f);
		RelativeLayout theLayout=(RelativeLayout)findViewById(R.id.loading);
		theLayout.setVisibility(View.VISIBLE);
		theLayout.setLayoutAnimation(updownController);
	}

	/**
	 * Reverses the show animation, sliding up one height; INVISIBLE keeps the bar's space in the
	 * layout.
	 */
	public void closeProgressBar()
	{
		AnimationSet theAnimation = new AnimationSet(true);
		Animation fadeOut = new AlphaAnimation(1.0f , 0.0f );
		fadeOut.setDuration(500);
		theAnimation.addAnimation(fadeOut );
		Animation trans=new TranslateAnimation(	Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, -1.0f );
		trans.setDuration(500);
		theAnimation.addAnimation(trans);
		
		RelativeLayout theLayout=(RelativeLayout)findViewById(R.id.loading);
		theLayout.startAnimation(theAnimation);
		theLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putStringArray("origFolderList", origFolderList);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Hands the model list to the instance that is created after a configuration change.
		return(model);
	}
	
	private void goBlooey(Throwable t)
	{
		// Logs the throwable, then shows its toString text in an error dialog with an OK button.
		Log.e("PW", "Exception!", t);

		new AlertDialog.Builder(this).setTitle(R.string.errorstring).setMessage(t.toString())
				.setPositiveButton(R.string.okstring, null).show();
	}
	
	
	
	// Binds the folder entries to the list rows
	class FileAdapter extends ArrayAdapter<FileEntry>
	{
		FileAdapter()
		{
			// Passes the model list by reference, so items added or cleared in loadFiles appear
			// without a new adapter.
			super(ViewFolders.this, R.layout.folder_row, model);
		}

		public View getView(int position, View convertView,
				ViewGroup parent)
		{
			FileEntryWrapper wrapper;

			// New rows get a wrapper stored in their tag; recycled rows reuse it, so lookups of
			// child views happen once per row view.
			if (convertView == null)
			{		
				convertView=getLayoutInflater().inflate(R.layout.folder_row, null);
				wrapper=new FileEntryWrapper(convertView);
				convertView.setTag(wrapper);
			}
			else
			{
				wrapper=(FileEntryWrapper)convertView.getTag();
			}
			FileEntry oneComment=(FileEntry)getItem(position);
			// Reset on every bind because recycled rows can show a different item.
			convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_bg_selector));
			wrapper.populateFrom(oneComment, position);
		
			return(convertView);
		}
	}


	/**
	 * Caches the row's child views, each looked up on first use.
	 */
	class FileEntryWrapper
	{
		private TextView title=null;
		private View row=null;
		private CheckBox bulkCheck=null;
		private RelativeLayout bulkEditGroup=null;
		
		FileEntryWrapper(View row)
		{
			this.row=row;
		}
		
		void populateFrom(FileEntry item, final int position)
		{

			getTitle().setText(item.name);
			// Stores the folder index as the row id, which the context menu reads back as
			// selectedID.
			row.setId(item.index);
			
			getBulkEditGroup().setVisibility(View.VISIBLE);
			
			
			getBulkCheck().setChecked(item.status==1);
			getBulkCheck().setTag(new Integer(position));
			getBulkCheck().setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{

					// Position 0 cannot be disabled: a toast is shown and the box is checked
					// again.
					if (position==0)
					{
						Toast.makeText(getBaseContext(), getResources().getString(R.string.pw59systemfoldercantbedisabledstring), Toast.LENGTH_LONG).show();
						getBulkCheck().setChecked(true);
						return;
					}
					ListView listView=getListView();
					FileEntry fileEntry=null;
					
					try
					{
						fileEntry=(FileEntry)listView.getItemAtPosition(position);
						// The new status follows the check box and is sent to nativeLib by list
						// position; any exception here is swallowed, leaving the row as clicked.
						fileEntry.status=(getBulkCheck().isChecked())?1:0;
						nativeLib.setFolderStateByIndex(position, fileEntry.status);
					} catch (Exception e)
					{
					}
				}
			});
		}

		TextView getTitle()
		{
			if (title==null)
			{
				title=(TextView)row.findViewById(R.id.postTitle);
			}
			return(title);
		}
		
		CheckBox getBulkCheck()
		{
			if (bulkCheck==null)
				bulkCheck=(CheckBox)row.findViewById(R.id.bulkCheck);
			return(bulkCheck);
		}

		RelativeLayout getBulkEditGroup()
		{
			if (bulkEditGroup==null)
				bulkEditGroup=(RelativeLayout)row.findViewById(R.id.bulkEditGroup);
			return(bulkEditGroup);
		}
	}

	@Override
	public void saveChanges()
	{
	}
	
	private void changeFileStatus(String fileName, int index, int state)
	{
	}

	private String getSummaryStr(int cmtIndex, String title)
	{
		// Returns the title unchanged, so thGetSummary leaves each comment as it was.
		return title;
	}

	private int iGetFileSize(String fileName)
	{
		int rVal=0;

		return (rVal);
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Saves the scroll position so the reload after a removal can restore it.
		lastTopVisItem=getListView().getFirstVisiblePosition();
		
		switch (item.getItemId())
		{
			case MENU_ACTIVATE:
				break;
			case MENU_DELETE:
				// Folder index 0 cannot be removed; the toast is shown and the item counts as
				// handled.
				if (selectedID==0)
				{
					Toast.makeText(getBaseContext(), getResources().getString(R.string.pw59systemfoldercantberemovedstring), Toast.LENGTH_LONG).show();
					return true;
				}
				if (selectedID==0)
				{
					Toast.makeText(getBaseContext(), getResources().getString(R.string.pw59sdcardfoldercannotberemovedstring), Toast.LENGTH_LONG).show();
					return true;
				}

				// The dialog is shown before the removal; deleteFile dismisses it once the list
				// has been reloaded.
				showDialog(ID_DIALOG_DELETING);
				deleteFile(selectedID);
				break;
			default:
				return false;
		}
		return(true);
	}
	private void deleteFile(int fileIndex)
	{
		// The removal runs on the calling thread, which can be a background thread when reached
		// from onActivityResult.
		nativeLib.removeFolderByIndex(fileIndex);
		// The Thread object is only used as a Runnable here, so its run method executes on the UI
		// thread, where the reload and the dialog dismissal must happen.
		this.runOnUiThread(new Thread()
		{
			@SuppressWarnings("static-access")
			public void run()
			{
				pd=new ProgressDialog(ViewFolders.this);
				loadFiles(false, true);
				dismissDialog(ID_DIALOG_DELETING);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		if (id==ID_DIALOG_DELETING)
		{
			// Indeterminate and not cancelable, so it stays up until deleteFile dismisses it.
			ProgressDialog dialog=new ProgressDialog(ViewFolders.this);
			dialog.setMessage(getResources().getString(R.string.deletingstring));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		int commentIdToDelete;
	    switch (requestCode)
	    {
	        // Request 2 returns a "delete" action with the id as a string; parseInt throws
	        // NumberFormatException if it is not a decimal integer.
	        case 2: 
	          	if (data!=null)
	          	{
	            	Bundle bundle = data.getExtras();
	        		if (resultCode == this.RESULT_OK)
	        		{
	        			String idStr=bundle.getString("comment_id");
	        			int position=bundle.getInt("position");
	    				if (bundle.getString("action").equals("delete")==true)
	    				{
	    					commentIdToDelete=Integer.parseInt(idStr);
							showDialog(ID_DIALOG_DELETING);
							new Thread()
							{
								public void run()
								{
									deleteFile(commentIdToDelete);
								}
							}.start();
	    				}
	        		}
	          	}
          		break;
	          		
	        case 3: 
	        	// Request 3 is the folder chooser started in addNewFolder; a null list means
	        	// nothing is changed.
	        	if ((data!=null)&&(resultCode== RESULT_OK))
	        	{
	            	String chosenFolderList[] = data.getStringArrayExtra("FOLDER_LIST");
	            	if (chosenFolderList != null)
	            	{
		            	modifyRegisteredFolders(chosenFolderList);
	            	}
	        	}
	    } // end switch
	}
	
	void addNewFolder()
	{
		// The chooser opens at the external storage root, with the current names passed in as its
		// starting selection.
		String initialFolderName=Environment.getExternalStorageDirectory().getAbsolutePath();
		Intent intent = null;
		
		intent = new Intent(getBaseContext(), FileDialog.class);
		intent.putExtra("START_PATH", initialFolderName);
		intent.putExtra("SELECTION_MODE", 2);
		intent.putExtra("MULTI_SELECT", true);
		// Takes the snapshot that modifyRegisteredFolders compares the chooser's result against.
		origFolderList=new String[model.size()];
		for (int i=0; i<model.size(); i++)
			origFolderList[i]=model.get(i).name;
		
		intent.putExtra("FOLDER_LIST", origFolderList);
		startActivityForResult(intent, 3);
	}

	/**
	 * Exact, case-sensitive linear search; an empty list gives false.
	 */
	protected boolean isSelectedFolder(String folderName, String [] folderList)
	{
		for (int i=0; i<folderList.length; i++)
		{
			if (folderName.equals(folderList[i]))
				return true;
		}
		return false;
	}
	
	/**
	 * Removes folders that were dropped from the selection, adds the newly chosen ones, and leaves
	 * folders in both lists untouched; e.g. original {A,B} and chosen {B,C} remove A, add C, then
	 * reload.
	 */
	void modifyRegisteredFolders(String [] folderList)
	{
		for (int i=0; i<origFolderList.length; i++)
		{
			if (isSelectedFolder(origFolderList[i], folderList)==false)
			{
				nativeLib.removeFolder(origFolderList[i]);
			}
		}
		
		for (int i=0; i<folderList.length; i++)
		{
			if (isSelectedFolder(folderList[i], origFolderList)==false)
				nativeLib.addFolder(folderList[i]);
		}

		loadFiles(false, true);
	}
	
	/**
	 * One registered folder as shown in the list
	 */
	class FileEntry
	{
		/**
		 * Position of the folder in nativeLib's list; status is 1 when its box is checked, 0
		 * otherwise.
		 */
		int index=0;
		String name="";
		int status=0;
		String comment="";

		FileEntry(int index, String typeName, int status, String comment)
		{
			this.index=index;
			this.name=typeName;
			this.status=status;
			this.comment=comment;
		}
	}
	
	@Override
	protected void onStop()
	{
		// Folder preferences are saved through nativeLib before the activity stops.
		nativeLib.saveFolderPrefs();
		super.onStop();
	}
}
