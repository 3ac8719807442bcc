/*
 * Lists remote location profiles from a RemoteDB in one of several modes picked by the
 * "remoteType" extra: send, received, share, or retrieve for any other value. From the list the
 * user can activate, edit, delete, invite or show a profile on the map. loadFiles reads the
 * records for the mode into remotesArraylist, turns each into a FileEntry in model, and binds
 * model through a FileAdapter wrapped in a ThumbnailAdapter; FileEntryWrapper fills each row and
 * sends checkbox clicks to changeItemState. Edits go to EditRemoteInfo and return through
 * onActivityResult, which writes the record, may issue a request to the PWGPSTracker service and
 * reloads the list. Server replies arrive on handler keyed by request ID, and
 * httpStringRequestCompleted merges the server's sharing lists into the database before redrawing;
 * rowID and selectedID, set when a context menu opens, are read by every menu action.
 */
package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.commonsware.cwac.thumbnail.ThumbnailBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list is the ListActivity list view (android.R.id.list), and its adapter is replaced by a new
 * ThumbnailAdapter every time loadFiles runs.
 */
public class ViewRemotes extends PWListActivity {  
	
	String gDBType; 
	
	NativeLib nativeLib;
	
	
	private static final String TAG = "RemotesDialog";

	/**
	 * The adapter actually set on the list. It wraps a FileAdapter over model and is rebuilt on
	 * each load, so mUpdateFileInfoResults refreshes whichever one is current.
	 */
	private ThumbnailAdapter thumbs=null;
    /**
     * View IDs inside each row that the ThumbnailAdapter fills with images.
     */
    private static final int[] IMAGE_IDS={R.id.avatar};
    /**
     * Rows shown in the list, one FileEntry per record, or a single placeholder entry with id -1
     * when there are none. FileAdapter reads this list directly, so clearing or adding to it
     * changes what the adapter shows.
     */
    private ArrayList<FileEntry> model=null;
    
    /**
     * Number of real records from the last load. Zero means model holds only the placeholder row,
     * which the click and context menu handlers test for.
     */
    int itemCount;
    public int[] changedStatuses;
    String [] origFolderList = null;
    public Object [] origFiles;    
    public HashMap <String,HashMap<?,?>> allFiles = new HashMap <String,HashMap<?,?>>(); 
    public ProgressDialog pd;
    public int ID_DIALOG_MODERATING = 1;
    public int ID_DIALOG_REPLYING = 2;
    public int ID_DIALOG_DELETING = 3;
    public int ID_DIALOG_SendInvite  = 4;
    
    public boolean initializing = true;
    /**
     * View ID of the row whose context menu opened last; populateFrom sets each row's view ID to
     * its record id, so this is a database id and is what delete uses.
     */
    public int selectedID = 0;
    /**
     * Adapter position of that same row; the menu actions index model and the list with it.
     */
    public int rowID = 0;
	
    boolean loadMore = false;
    int totalFiles = 0;
    int alertsToLoad = 30;
    private final Handler mHandler = new Handler();
    /**
     * First visible position saved when a menu action runs, so the reloaded list scrolls back to
     * it; -1 means there is nothing to restore.
     */
    private int lastTopVisItem = -1;
    /**
     * Set by loadFiles when mProcessingSummaryThread is true.
     */
    private boolean mCancelSummaryThread = false;
    private boolean mProcessingSummaryThread = false;
    
    /**
     * Records read for the current mode, in the order loadFiles merges them. It is rebuilt on
     * every load and searched by findByAccountName.
     */
    List<RemoteDBInfoType> remotesArraylist;

    
    /**
     * Context menu item IDs. MENU_EDIT_NEW and MENU_EDIT_DETAILS also serve as the
     * startActivityForResult request codes for EditRemoteInfo, which onActivityResult checks.
     */
    private static final int MENU_ACTIVATE = 1;
    private static final int MENU_DELETE = 2;
    private static final int MENU_EDIT_NEW = 3;
    private static final int MENU_EDIT_DETAILS = 4;
    private static final int MENU_SHOWONMAP = 5;
    private static final int MENU_VIEW_DETAILS = 6;
    private static final int MENU_SEND_INVITE = 7;
    private static final int MENU_ACCEPT_INVITE = 8;
       
    /**
     * Mode of the screen. Most branches test its prefix (send, received, share); a few test exact
     * values ("sendLocation", "share"), and any other value falls to the retrieve branch.
     */
    String remoteType = "retrieve";
    boolean fromNotification = false; 
    RemoteDB remoteDB = null;
    
    ListActivity thisactivity;
    
    /**
     * Makes the current ThumbnailAdapter redraw from model when posted.
     */
    final Runnable mUpdateFileInfoResults = new Runnable() {
    	public void run() {
    		thumbs.notifyDataSetChanged();
    	}
    };
    
    
    /**
     * The mode is read before anything else because the title and every later branch depend on it.
     */
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);       
        thisactivity = this;
        setContentView(R.layout.viewremotes);
          
        Bundle extras = getIntent().getExtras();         
        if (extras !=null) {
        	remoteType = extras.getString("remoteType");
        }

        // Title is picked by prefix: "sendLocation" gets the send-location title, "received..."
        // the remote-locations title, "share..." the share title, and any other value the retrieve
        // title.
        setBarTitle(remoteType.startsWith("send") ? R.string.pw59sendlocationtostring :
            	(remoteType.startsWith("received") ? R.string.remotelocationsstring :
            		(remoteType.startsWith("share") ? R.string.sharelocationsstring :
            		R.string.pw42retrievelocationsstring
            	)));
         
    }	
    
   /**
    * Setup runs here, after onCreate, so the views from setContentView and the mode read there are
    * available; nativeLib is taken from the application and told this is the active activity.
    */
   protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    	
    	
    	PathAwayApp pwApp = (PathAwayApp)getApplicationContext();
 	   
    	nativeLib = pwApp.getNativeLib();
    	nativeLib.setActiveActivity(this);
    	
    	
    	
    	if (remoteDB == null) remoteDB = new RemoteDB(this);
    	
     	// A negative dbState stops setup before the list, the buttons or any server request is
     	// touched, leaving the screen without a list.
     	if (remoteDB == null || remoteDB.dbState < 0) return;
     	
     	
    	// With reload false, model is replaced by a new list rather than cleared.
    	loadFiles(false, false);
  
    	Button newFolder = (Button)findViewById(R.id.newDatabase);
    	newFolder.setOnClickListener(new View.OnClickListener() { 
 			public void onClick(View view) {
 				addNewFolder();
 			}
 		}); 	
    	
    	// Received locations cannot be added or bulk-edited, so both buttons are hidden in that
    	// mode.
    	if (remoteType.startsWith("received")) {
    		newFolder.setVisibility(View.GONE);
    		
    		Button bulkEditButton = (Button) findViewById(R.id.bulkEdit);
    		bulkEditButton.setVisibility(View.GONE);
    	}
    	
    	Button sendLocation = (Button)findViewById(R.id.sendLocationButton);
    	// Only the exact "sendLocation" mode keeps this button. It closes the screen with
    	// returnStatus SENDLOCATION so the calling activity can act on it.
    	if (remoteType.equals("sendLocation")) {
    		sendLocation.setOnClickListener(new View.OnClickListener() { 
    			public void onClick(View view) {   
    				Bundle bundle = new Bundle();
					bundle.putString("returnStatus", "SENDLOCATION");
					Intent mIntent = new Intent();
					mIntent.putExtras(bundle);
					setResult(RESULT_OK, mIntent);

					finish(); 					
    			}
    		});		
    	} else {
    		sendLocation.setVisibility(View.GONE);
    		
    		if (remoteType.startsWith("share")) {	
    			sendLocation.setVisibility(View.GONE);
    			
    			// In share mode with a logged-in user, request 266 is sent to the PWGPSTracker
    			// service. Its reply goes to httpStringRequestCompleted, which afterwards sends
    			// request 275.
    			if (Globals.mLoginUserID != "") {
    				
    				RemoteServiceDBInfoType r = remoteDB.getRemoteServiceDBInfo(this,"PWGPSTracker");    				
    				// 266: list of users we share with
    				iIssueHTTPGetString(r.retrieveaddress, "op=getsharingusers&accountid="+Globals.mLoginUserID+"&email=" + Uri.encode(Globals.mLoginUserName), 266,0);
    			}
    		} else {
    			sendLocation.setVisibility(View.GONE);
    		}
    	}
    }
    
    /**
     * Opens EditRemoteInfo for a blank record: ID -1 marks it as new, and the result comes back to
     * onActivityResult under MENU_EDIT_NEW, where confirmUpdateRecord may ask about sending an
     * invitation. The service is fixed to PWGPSTracker.
     */
    private void editNewInfo() {
    	Bundle bundle = new Bundle();
		bundle.putBoolean("isNew", true);   
		bundle.putInt("ID",-1);		
		bundle.putString("name", "");
		bundle.putString("notes", "");
		bundle.putString("iconStr", "");
		bundle.putString("remoteType", remoteType);
		bundle.putString("remoteIDType","EMAIL");
         	
    	bundle.putString("service", "PWGPSTracker");

    	Intent i = new Intent(getBaseContext(), EditRemoteInfo.class);
		i.putExtras(bundle);     
		startActivityForResult(i, MENU_EDIT_NEW);	
    }

    
    /**
     * Only the child views currently attached to the list are touched, so rows built later get
     * whatever visibility populateFrom gives them. Every attached row's bulk edit group is shown
     * by showBulkCheckBoxes; nothing here hides one.
     */
    protected void showOrHideBulkCheckBoxes() {   	
    	ListView dbList = getListView ();
    	int childCount = dbList.getChildCount();
    	
    	for (int i = 0; i < childCount; i++ ) {
    		RelativeLayout bH;
    		View v = dbList.getChildAt(i);
    			
			bH = (RelativeLayout) v.findViewById(R.id.bulkEditGroup);
    		showBulkCheckBoxes(bH);
    	}   	
    	
    }
    
    
	/**
	 * Fades the group out while sliding it right by its own width, both over 500 ms, and sets it
	 * GONE right after starting the set.
	 */
	protected void hideBulkCheckBoxes(RelativeLayout bulkEditGroup) {
		AnimationSet set = new AnimationSet(true);
		
		Animation animation = new AlphaAnimation(1.0f,0.0f);
		animation.setDuration(500);
		set.addAnimation(animation);
		
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0f,Animation.RELATIVE_TO_SELF, 	1.0f,Animation.RELATIVE_TO_SELF,0 ,Animation.RELATIVE_TO_SELF, 0);

	    animation.setDuration(500);
	    set.addAnimation(animation);
	
	    bulkEditGroup.startAnimation(set);
		bulkEditGroup.setVisibility(View.GONE);
	}
	
	/**
	 * The group is made visible before the set starts, so the fade-in and the slide in from one
	 * width to the right are drawn.
	 */
	protected void showBulkCheckBoxes(RelativeLayout bulkEditGroup) {
		AnimationSet set = new AnimationSet(true);
		
		Animation animation = new AlphaAnimation(0.0f,1.0f);
		animation.setDuration(500);
		set.addAnimation(animation);
		
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,1.0f,Animation.RELATIVE_TO_SELF,0f,Animation.RELATIVE_TO_SELF,0 ,Animation.RELATIVE_TO_SELF, 0);
	
	    animation.setDuration(500);
	    set.addAnimation(animation);
	    
		bulkEditGroup.setVisibility(View.VISIBLE);
		bulkEditGroup.startAnimation(set);
	}
	
	 /**
	  * Linear search that returns the index of the first record whose accountName equals name, or
	  * -1. Each stored accountName must be non-null, since equals is called on it.
	  */
	 private int findByAccountName(String name) {
		  int size = remotesArraylist.size();
		  RemoteDBInfoType info;
		  String dname;
		 
		  for (int i = 0; i < size; i++ ) {
			 info = remotesArraylist.get(i); 
			 dname = info.accountName;	
			 
			 if ( dname.equals(name)) {
				 return i;
			 }
		  }
		  
		  return -1;
	  }
	 
	 /**
	  * Rebuilds the list for the current mode from the database, then creates a new
	  * ThumbnailAdapter, sets it, and installs the click and context menu listeners. Returns true
	  * in every path that finishes.
	  */
	 private boolean loadFiles(boolean setProgressBar, boolean reload) {		
		// A running summary pass is flagged to stop, since model is about to change under it.
		if (mProcessingSummaryThread) mCancelSummaryThread = true;
		
		// A reload empties the existing list object, which the old FileAdapter was built over; a
		// first load replaces it with a new list.
		if (reload) {
			if (model != null) model.clear();
			
		} else {
			model = new ArrayList<FileEntry>();
		}
		
		try {
		    Integer.valueOf(Build.VERSION.SDK).intValue();
		}catch(Exception e){
		}
		
		itemCount = 0;
		
		remotesArraylist = new ArrayList<RemoteDBInfoType>();

		RemoteDBInfoType []r = null;		
		// Record type per mode: send 0, received 4, share 8, anything else 1. For example
		// "shareLocations" loads type 8 records, and the share branch below adds type 4 ones.
		r = remoteDB.getRemoteDBInfo(this,remoteType.startsWith("send") ? 0 :
										(remoteType.startsWith("received") ? 4 :
											(remoteType.startsWith("share") ? 8 :
										1)));
											
		int rlen = 0;		
		if (r != null) {
			 rlen = r.length;
			 
			 for (int i=0; i < rlen; i++) remotesArraylist.add(r[i]);
		}
		
		
		
		// in share mode the received records are combined with the share records.
		if (remoteType.startsWith("share")) {
			RemoteDBInfoType [] rr = remoteDB.getRemoteDBInfo(this,4);
			
			 
			
			if (rr != null) {
				int sblen = rr.length; 
				
				for (int i=0; i < sblen; i++) {
					// Only PWGPSTracker received records take part; received records of other
					// services are not added in share mode.
					if (rr[i].service.equals("PWGPSTracker")) {
						
						// find the existing entry by account name and take over its position.
						int recordlid = rr[i].id;
						String accountidname = rr[i].accountName;
						int findx = findByAccountName(accountidname);									
						
						// A share with the same account name keeps its position and gets only the
						// received coordinates; its own name, state and invite state stay. For
						// example a share for account A at index 2 and a received record for A at
						// 47.1, 8.5 leave one row at index 2 with 47.1, 8.5. Without a match the
						// received record is appended.
						if (findx >= 0) {
							
							RemoteDBInfoType existr = remotesArraylist.get(findx);
							
							existr.longitude = rr[i].longitude;
							existr.latitude = rr[i].latitude;
							
							remotesArraylist.set(findx, existr);
						}  else {			
							rr[i].state = 0; // shared false.
							remotesArraylist.add(rr[i]);
						}

					}
				}
				
				
			}
		}			
		
		
		
		
		
		
		// Logs the count of the mode's own records, before the share merge adds any received ones.
		Log.d(TAG, "Folder count: " + rlen);

		
		
		itemCount = remotesArraylist.size();
	 
		// Keeps at least one slot so that an empty result still yields a valid array.
		String mboxes[] = new String [itemCount <= 0? 1 :itemCount];
		
		String folderName = "";
		String mboxName = "";
		String service  = "";
		String address = "";
		String accountName = "";
		String accountPass = "";
		String iconstr = "";
		String remoteIDType = "";	
		
		int state = 0;
		int trackInfoFlags = 0;
		int color = 0;
		int inviteState = 0;
		
		double latitude, longitude;
		
		RemoteDBInfoType info;
		// With no records a single placeholder row with id -1 is shown. Its text depends on the
		// mode, and clicking it opens the editor only in share mode.
		if (itemCount <= 0) {
			String newItemStr = "Add a New Send Profile";
			
			if (remoteType.startsWith("share")) {
				newItemStr = "Add a New Share";
			}
			if (remoteType.startsWith("received")) {
				newItemStr = "No Locations received";			
			}

			showOrHideBulkCheckBoxes();
			// The placeholder is the only row, so the list is scrolled to the top.
			lastTopVisItem = 0;
			model.add(new FileEntry(-1,newItemStr,0,"", "", "","","", 0, "", "", 0.0, 0.0, 0, 0));
				
		} else {
			for(int i=0;i<itemCount; i++) { 
				info = remotesArraylist.get(i);
				int recordID = info.id;
			 
				folderName = info.name;
				state = info.state;
				trackInfoFlags = info.trackInfoFlags;
				service = info.service;
				address = info.address;
				accountName = info.accountName;
				accountPass = info.accountPassword;
				iconstr = info.iconstr;
				remoteIDType = info.remoteIDType;
				latitude =  info.latitude;
				longitude =  info.longitude;
				color =  info.color;
				inviteState =  info.inviteState;
				
				mboxName = folderName;
				mboxes[i] = mboxName;
				
				if (model==null) model = new ArrayList<FileEntry>();
				
				// The constructor takes its arguments in a different order from the record: state
				// goes to status, desc to comment and accountPassword to accountPass.
				FileEntry newEnt = new FileEntry(recordID, mboxName,state, remoteIDType,info.desc,service, address, iconstr, color, accountName, accountPass, latitude, longitude, trackInfoFlags, inviteState);
				model.add(newEnt);
	        }	
		}
        
		 ListView theList = (ListView) findViewById(android.R.id.list);
		 
	        try {
	        	// A new bus and web image cache come with every load. If building them throws,
	        	// thumbs keeps the previous adapter, or null on the first load, and that is what
	        	// setListAdapter receives.
	        	ThumbnailBus bus=new ThumbnailBus();

	        	thumbs=
	            	new ThumbnailAdapter(this, new FileAdapter(),
	                                  new SimpleWebImageCache(null, null,
	                                                          101,
	                                                          bus),
	                                  IMAGE_IDS);
			} catch (Exception e) {
				e.printStackTrace();
			}

	        setListAdapter(thumbs);
	   		 
			// A click opens the row's context menu rather than acting directly. The placeholder
			// row instead opens the new-record editor, and only in share mode.
			theList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick (AdapterView<?> parent, View v, int position, long id) {
					// getChildAt counts from the first visible row, so the adapter position is
					// shifted; position 12 with first visible 10 gives child 2.
					int realPos = position - parent.getFirstVisiblePosition();					      	       
		    		View soper = parent.getChildAt(realPos);
		    		
		    		if (soper != null) {		   		    			

	    				if (realPos == 0 && itemCount == 0) {
	    					if (remoteType.startsWith("share")) {
		    					editNewInfo();		    					
		    				}
	    				} else {
	    					parent.showContextMenuForChild(soper);
			    		}
		    		}
				}				
			});
	
		    theList.setOnCreateContextMenuListener
		  			(new View.OnCreateContextMenuListener() {
		  				public void onCreateContextMenu(ContextMenu menu, View v,
		  	                                    ContextMenu.ContextMenuInfo menuInfo) {
		  					AdapterView.AdapterContextMenuInfo info;
	
		  					try {
		  					      info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		  					} catch (ClassCastException e) {
		  					      return;
		  					}            			 
	
		  					// The row's view ID was set to its record id in populateFrom, so
		  					// selectedID is the database id while rowID is the list position.
		  					selectedID = (int)info.targetView.getId();

		  					rowID = Integer.valueOf(info.position);	
	
		  					// ignore the menu point if there are no items and its the NEW ITEM thing
		  					if (rowID == 0 && itemCount == 0) return;
	
		  					menu.setHeaderTitle(getResources().getText(R.string.optionsstring));
	
		  		        	
		  					if (remoteType.startsWith("received")) {
		  						menu.add(0, MENU_VIEW_DETAILS, 0, getResources().getText(R.string.pointinfoshowdetails));
		  					} else {
		  						menu.add(0, MENU_EDIT_DETAILS, 0, getResources().getText(R.string.trackdlgeditdetails));
		  					}
	
		  					
		        	// An inviteState below 2 offers Send when it is 0 and Resend otherwise, 17
		        	// offers Accept, and any other value, such as 2 after acceptance, offers
		        	// neither.
		        	if (!remoteType.startsWith("received")) {
		        		int tState = model.get(rowID).inviteState;
		        		if (tState < 2) {
		        			int stringInt;
		  					stringInt = (tState == 0) ? R.string.sendinvitationstring: R.string.resendinvitationstring;			        			
		  					menu.add(0, MENU_SEND_INVITE, 0, getResources().getText(stringInt)); 
		  					
		        		} else if (tState == 17) {
		        			
		        			// receive invite ...			        			
		  					int stringInt = R.string.acceptinvitationstring;			        			
		  					menu.add(0, MENU_ACCEPT_INVITE, 0, getResources().getText(stringInt)); 	        			
		        		}
		        	}
		  					
						menu.add(0, MENU_DELETE, 0, getResources().getText(R.string.pw50removestring));
	
		  					
						// Show on map needs a position; a row at exactly 0,0 is taken as having
						// none and gets no map item.
						if ( (remoteType.startsWith("received") || remoteType.startsWith("share")) &&
								(model.get(rowID).latitude != 0 || model.get(rowID).longitude != 0)) {
							menu.add(0, MENU_SHOWONMAP, 0, getResources().getText(R.string.pw42showonmapstring));
						}
	
		        	// Activate is offered for every real row in every mode.
		        	menu.add(0, MENU_ACTIVATE, 0, getResources().getText(R.string.pw50activatestring));		  								
	
		  			}
		  			});
	
		    
	       
	        // Runs after the new adapter is set, so it acts on whichever rows are attached at this
	        // moment.
	        showOrHideBulkCheckBoxes();	   

	        // keep the restored position inside the list.
	        if (lastTopVisItem >= itemCount) lastTopVisItem = (itemCount -1);

	        // The clamp above makes an empty-list value of -1 skip setSelection.
	        if (lastTopVisItem >= 0) {
	        	theList.setSelection (lastTopVisItem);
	        }
		return true;
    }
    

    /**
     * Shows the R.id.loading bar and gives it a layout animation that fades its children in and
     * slides them down from one own height above, over 500 ms, each child starting half a duration
     * after the one before.
     */
    public void showProgressBar() {
		AnimationSet animSet = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f,1.0f);
		
		animation.setDuration(500);
		animSet.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0f,Animation.RELATIVE_TO_SELF,0f,Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF,0F);

	    animation.setDuration(500);
	    animSet.addAnimation(animation);
	
	    LayoutAnimationController LaC = new LayoutAnimationController(animSet, 0.5f); 
	    RelativeLayout refreshBar = (RelativeLayout) findViewById(R.id.loading);
	    
	    refreshBar.setVisibility(View.VISIBLE);
	    refreshBar.setLayoutAnimation(LaC); 
	}
	
	/**
	 * Fades the bar out while sliding it up by its own height over 500 ms, then marks it
	 * INVISIBLE, so it keeps its space in the layout.
	 */
	public void closeProgressBar() {
		AnimationSet animSet = new AnimationSet(true);
		Animation animation = new AlphaAnimation(1.0f,0.0f);
		
		animation.setDuration(500);
		animSet.addAnimation(animation);
		
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0f ,Animation.RELATIVE_TO_SELF,0f,Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, -1.0f);
	    animation.setDuration(500);
	    animSet.addAnimation(animation);
	
	    RelativeLayout refreshBar = (RelativeLayout) findViewById(R.id.loading);
	    refreshBar.startAnimation(animSet);
	    refreshBar.setVisibility(View.INVISIBLE);
	}
	
    
	public void onDestroy() {	   
       super.onDestroy();
    }    
	
    /**
     * Hands model to the next instance across a configuration change.
     */
    public Object onRetainNonConfigurationInstance() {           
         return(model);
    }
    
    /**
     * Logs the throwable under tag PW and shows its toString in an error dialog with only an OK
     * button.
     */
    private void goBlooey(Throwable t) 
	{
	      AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);

	      Log.e("PW", "Exception!", t);
	      dlgAlert.setTitle(R.string.errorstring);
	      dlgAlert.setMessage(t.toString());
	      dlgAlert.setPositiveButton(R.string.okstring, null);
	      dlgAlert.show();
	}
   
    /**
     * Array adapter over the live model list. loadFiles without reload replaces model, so each
     * load builds a new FileAdapter to bind to the current list.
     */
    class FileAdapter extends ArrayAdapter<FileEntry> { 
		
    	FileAdapter() {
    		super(ViewRemotes.this,R.layout.remote_row,model);
    	}
    
   	    /**
   	     * Recycles convertView, keeping its FileEntryWrapper as the view tag so child lookups
   	     * happen once per inflated row. The background drawable and all row content are set on
   	     * every bind.
   	     */
   	    public View getView(int position, View convertView, ViewGroup parent) {
   		    View row=convertView;
   		    FileEntryWrapper wrapper = null;
   		    
			if (row == null) { 
				LayoutInflater inflater=getLayoutInflater();
	
				row=inflater.inflate(R.layout.remote_row, null);
				wrapper=new FileEntryWrapper(row);
				row.setTag(wrapper);
			}           
   			else {
   				wrapper=(FileEntryWrapper)row.getTag(); 		   
   			}    	
   			
   		    
   		    FileEntry fileEntry = (FileEntry)getItem(position);
			
	   		row.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_bg_selector));
			wrapper.populateFrom(fileEntry, position);
								
		    return(row);         
    	}
    }
    
    
    /**
     * The item and its database record are changed immediately, so the checkbox and a reload of
     * the list reflect it before the server update finishes.
     */
    private void changeItemState(FileEntry item, Boolean isChecked) {
		if (item == null) return;
		final int id = item.id;
		
		int tstatus;
		
		if (remoteType.startsWith("received")) {
			// bit 1 of trackInfoFlags hides the received location
			if (isChecked == true) {
				// Checked clears bit 1 and unchecked sets it. For example flags 5 checked becomes
				// 4, and flags 4 unchecked becomes 5.
				item.trackInfoFlags &= ~1;
			} else {
				item.trackInfoFlags |= 1;
			}
			
			tstatus = item.trackInfoFlags;
		} else {
			// Other modes store the plain active state, 1 or 0, which is also the state value sent
			// to the server.
			item.status = isChecked ? 1 : 0;
			tstatus = item.status;
		}
		// Final copies are needed because the anonymous thread below reads them.
		final FileEntry pass = item;
		final int finalstatus = tstatus;
		
		if (remoteType.startsWith("received")) {
			// handled slightly different.
			remoteDB.updateRemoteShowState(ViewRemotes.this, id, finalstatus);
		} else {
			remoteDB.updateRemoteState(ViewRemotes.this, id, finalstatus);
		}
		
		// the database is written at once, so a reload shows the new state; only the server
		// update runs off the UI thread.
		Thread changeState = new Thread() {
			public void run() {	
				
				
				// Received entries are only changed in the local database. The server request is
				// issued from this worker thread, but its reply still reaches handler, which was
				// created with the activity on the main thread.
				if (!remoteType.startsWith("received")) {
					updateRemoteStateOnServer(pass,finalstatus);
				}
			}
    	};
    	
    	changeState.start();
	}

    /**
     * Maps an inviteState to its status text: 0 not sent, 1 sent, 17 waiting for us to accept, and
     * any other value, such as 2 after acceptance, sharing.
     */
    String getStatusStr(int inviteState) {
    	int tstate = inviteState;
    	int resval = R.string.sharinglocationstring;
    	if (tstate == 0)  resval = R.string.invitationnotsentstring; 
    	if (tstate == 1)  resval = R.string.invitationsentstring; 
    	if (tstate == 17)  resval = R.string.youhavenotacceptedinvitationstring; 
    	
    	return getResources().getString(resval);    			
    }
    
    /**
     * Holds one row view and caches its child lookups: title, summary, checkbox and edit group are
     * found once, while the status view is looked up on every call.
     */
    class FileEntryWrapper {
   	    private TextView title=null;
	    private TextView comment=null;
	    private View row=null;
	    private CheckBox bulkCheck = null;
	    private RelativeLayout bulkEditGroup = null;

	    FileEntryWrapper(View row) {
		    this.row=row;
	    }

	    /**
	     * Without a name, send mode titles the row with remoteIDType, or with the account name
	     * when that type is "Other" and an account name exists; other modes use the account name,
	     * then the service, then empty text.
	     */
	    void populateFrom(FileEntry r, final int position)  {
		    
			if (r.name == null || r.name.length() == 0)  {
				if (remoteType.startsWith("send")) {
					if (r.remoteIDType != null) {
						if (r.remoteIDType.equals("Other")) { 
							if (r.accountName == null || r.accountName.length() == 0) {
								getTitle().setText(r.remoteIDType);
							} else {
								getTitle().setText(r.accountName);
							}
						} else {
						    getTitle().setText(r.remoteIDType);
						}					
						
						
					} else if (r.accountName != null && r.accountName.length() != 0) {
						getTitle().setText(r.accountName);
					}
				} else {
					if (r.accountName != null && r.accountName.length() != 0) {
						getTitle().setText(r.accountName);
						
					} else if (r.serviceStr != null) {
						getTitle().setText(r.serviceStr);
					} else {
						getTitle().setText("");
					}
				}				
			} else {
				getTitle().setText(r.name);
			}
	
	    // For PWGPSTracker the account name is the summary only when it differs from a non-empty
	    // name; SMS shows the service plus the address when there is one, and other services show
	    // the service alone.
	    if (r.serviceStr != null) {
			if (r.serviceStr.startsWith("PWGPSTracker")) {
				if (r.name != null && r.accountName.equals(r.name) == false && r.name.length() != 0) {
					getSummary().setText(r.accountName);
				}	
			} else if (r.serviceStr.startsWith("SMS")) {
				if (r.addressStr != null && r.addressStr.length() != 0) {
					getSummary().setText(r.serviceStr + " - " + r.addressStr);
				} else {
					getSummary().setText(r.serviceStr);
				}
				
			} else {	
				getSummary().setText(r.serviceStr);
			}
	    }
		
		// The row view's ID becomes the record id, which the context menu reads back as
		// selectedID.
		row.setId(r.id);
		// The placeholder row hides the checkbox group, status and summary and centres its title
		// lower in the row.
		if (r.id == -1) {
			// the add new text row
			getBulkEditGroup().setVisibility(View.GONE);
			
			getStatus().setVisibility(View.GONE);
			getSummary().setVisibility(View.GONE);	
			
			TextView text = getTitle();
			text.setPadding(0, 16,0, 0);
			text.setGravity(Gravity.CENTER_HORIZONTAL);
			
			
			
		} else {
			getBulkEditGroup().setVisibility(View.VISIBLE);
			if (!remoteType.startsWith("received")) {
				getStatus().setText(getStatusStr(r.inviteState));
			}
			
		    // Received rows are checked while bit 1 of trackInfoFlags is clear; other rows are
		    // checked when status is 1.
		    if (remoteType.startsWith("received")) {
		    	if ((r.trackInfoFlags & 1) != 0) {
					getBulkCheck().setChecked(false);
				} else {
					getBulkCheck().setChecked(true);
				}
		    } else {
				getBulkCheck().setChecked(r.status == 1);
		    }
			
			getBulkCheck().setTag(Integer.valueOf(position));
			// The listener captures this bind's position, so a recycled row acts on the entry it
			// last displayed. Any exception from the lookup or the state change is swallowed.
			getBulkCheck().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ListView theList = getListView();
					
					try {
						FileEntry thisItem = (FileEntry)theList.getItemAtPosition(position);		
						// The click has already toggled the box when this runs, so isChecked is
						// the new state.
						boolean isChecked = getBulkCheck().isChecked();
						
						if (thisItem != null) changeItemState(thisItem, isChecked);
					} catch (Exception e) {
						
					}
				}
			});
		}
	    }
	   
	    
	   
	    TextView getTitle() {
		    if (title==null) {
			    title=(TextView)row.findViewById(R.id.postTitle);
		    }
		
		    return(title);
	    }
	
	    TextView getSummary() {
		    if (comment==null) {
			    comment=(TextView)row.findViewById(R.id.comment);
		    }
		
		    return(comment);
	    }
	    
	    TextView getStatus() {
	    	return (TextView)row.findViewById(R.id.status);
	    }
	    
	    CheckBox getBulkCheck() {
		    if (bulkCheck==null) {
		    	bulkCheck=(CheckBox)row.findViewById(R.id.bulkCheck);
			}
		    return(bulkCheck);
	    }	

	    RelativeLayout getBulkEditGroup() {
		    if (bulkEditGroup==null) {
		    	bulkEditGroup=(RelativeLayout)row.findViewById(R.id.bulkEditGroup);
			}
		    return(bulkEditGroup);
	    }	   
	}
    
       
    /**
     * Shows the blocking deleting dialog and removes the record; deleteFile dismisses that dialog
     * after reloading the list. rowIndex picks the entry and rowID is its database id.
     */
    private void deleteRecord (int rowIndex, int rowID) {
    	FileEntry item = (FileEntry)getListView().getItemAtPosition(rowIndex);
    	
    	this.showDialog(ID_DIALOG_DELETING);	
		
		deleteFile(rowID, item);
       
    }
    
    
    /**
     * Asks before deleting. Title and message are the second and third '|'-separated parts of the
     * deleteconfirmalert string, so that string needs at least three parts.
     */
    private void confirmDelete(final int itemRowIndex, final int itemID) {
			
		AlertDialog.Builder b = new AlertDialog.Builder(this);
	
		String dialogMessage;
		String alertTitle;
		String confirmDeleteString = getResources().getString(R.string.deleteconfirmalert);
		
		String splitstr[] = confirmDeleteString.split("\\|");
		alertTitle = splitstr[1];
		dialogMessage = splitstr[2];				
		
		// set dialog message
		b.setTitle(alertTitle);
		b.setMessage(dialogMessage);
		
		b.setPositiveButton(R.string.pw4remindermessageyesbutton,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				showDialog(ID_DIALOG_DELETING);			
	
				// An ID of -1 belongs to the placeholder row, so nothing is deleted for it.
				if (itemID == -1) return;
				
				deleteRecord(itemRowIndex, itemID);
			}
		});
		
		b.setNegativeButton(R.string.pw4remindermessagenobutton,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				return;
			}
		});
		
		// create alert dialog
		AlertDialog alertDialog = b.create();
		b.setCancelable(true);

		alertDialog.show();	    	
	}
    
    /**
     * Writes the EditRemoteInfo result to the database, mirrors it on the server for a
     * PWGPSTracker share, and reloads the list. sendInvitation forces inviteState to 1, meaning
     * sent.
     */
    private void updateRecord(Intent data, boolean sendInvitation) {
		String oldname = data.getStringExtra("oldname");
		
		String name = data.getStringExtra("name");
		String iconStr = data.getStringExtra("iconStr");
		String notes = data.getStringExtra("notes");
		int ID = data.getIntExtra("ID",-1);
		// A missing status defaults to 1 (active); a missing inviteState defaults to -1.
		int status = data.getIntExtra("status",1);
		int inviteState = data.getIntExtra("inviteState",-1);
		
		
		
	 	String service = data.getStringExtra("service");
    	String address = data.getStringExtra("address");
    	
    	
    	String remoteIDType = data.getStringExtra("remoteIDType");
    	String accountName = data.getStringExtra("accountName");
    	String password = data.getStringExtra("password");
    	
    	
    	if (sendInvitation) inviteState=1;
    	
    	
    
    	int color = data.getIntExtra("color",Color.BLUE);
   		    	
    	
    			
    	// Record type: send 0, share 8, and anything else, received included, 1.
    	remoteDB.updateRemote(this, ID, (remoteType.startsWith("send")? 0 : 
    		(remoteType.startsWith("share")? 8 : 
    			1)),
    			name, iconStr, notes, 
    			service,address,remoteIDType,accountName,password, color, status, inviteState);
    	
	
		if (service.equals("PWGPSTracker")) {
			if (!remoteType.startsWith("send")) {
				RemoteServiceDBInfoType r = remoteDB.getRemoteServiceDBInfo(this,"PWGPSTracker");
				
				// Exact "share" only, unlike the prefix tests used elsewhere.
				if (remoteType.equals("share")) {
					
					// A new record becomes request 269 addshare; with sendInvitation the server is
					// also asked to send the invite.
					if (ID == -1) {						
						String sendInviteStr = "";
						
						if (sendInvitation) sendInviteStr = "&sendInvitation=1";
						
						iIssueHTTPGetString(r.retrieveaddress, "op=addshare&accountid="+Globals.mLoginUserID+"&email=" + Uri.encode(accountName) + "&displayname=" + Uri.encode(name) +sendInviteStr, 269,0);
					} else {
						// The password field holds the server user id, as
						// httpStringRequestCompleted stores it there. An edited share is addressed
						// by email when that field is empty, otherwise by the id; both are request
						// 270.
						if (password.equals("")) {
							iIssueHTTPGetString(r.retrieveaddress, "op=updatesharebyemail&accountid="+Globals.mLoginUserID+"&email=" + Uri.encode(accountName) + "&displayname=" + Uri.encode(name), 270,0);
						} else {
							iIssueHTTPGetString(r.retrieveaddress, "op=updatesharebyuserid&accountid="+Globals.mLoginUserID+"&userid=" + password + "&displayname=" + Uri.encode(name), 270,0);
						}
					}		
				}		
			}
		}
		// load all files again...
		loadFiles(false, true);
		
    }
    
    /**
     * A new PWGPSTracker share is first checked against existing type 8 records with the same
     * account, which stops it with a message; otherwise the user chooses whether to send an
     * invitation. Every other result goes straight to updateRecord without one.
     */
    private void confirmUpdateRecord(Intent data) {
    	int ID = data.getIntExtra("ID",-1);
    	String service = data.getStringExtra("service");
    	
    	if (ID == -1 && service.equals("PWGPSTracker") && 
    			remoteType.equals("share")) {
    		String accountName  = data.getStringExtra("accountName");
    		
    		RemoteDBInfoType r = null;		
    		r = remoteDB.getRemoteDBInfo(this,8,null,accountName, null, null);
    		
    		if (r != null) {
    			Globals.messageBoxOK(this, "Remote Sharing", "You are already sharing with " + accountName);
    			return;
    		}
    		
			AlertDialog.Builder b = new AlertDialog.Builder(this);
		
			String dialogMessage;
			String alertTitle;
			String confirmDeleteString = getResources().getString(R.string.confirmsendInvitationstring);
			
			alertTitle = getResources().getString(R.string.sharinglocationstring);
			dialogMessage = confirmDeleteString;				
			
			// set dialog message
			b.setTitle(alertTitle);
			b.setMessage(dialogMessage);
			
			b.setPositiveButton(R.string.pw4remindermessageyesbutton,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					updateRecord(data, true); // send invitation
				}
			});
			
			b.setNegativeButton(R.string.pw4remindermessagenobutton,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					updateRecord(data, false); // do NOT send invitation
				}
			});
			
			// create alert dialog
			AlertDialog alertDialog = b.create();
			b.setCancelable(true);

			alertDialog.show();	    							

    	} else {
    		updateRecord(data, false);
    	}
    }
    
	/**
	 * Sends request 273 acceptShare for the row in rowID with its stored user id and email, and
	 * marks the entry accepted (2) without waiting for the reply, so the status text changes at
	 * once.
	 */
	public void acceptInvitation() {
		RemoteServiceDBInfoType r = remoteDB.getRemoteServiceDBInfo(this,"PWGPSTracker");
		
		
		ListView theList = getListView();
		FileEntry fileEntry = (FileEntry)theList.getItemAtPosition(rowID);
		
		String userid = model.get(rowID).accountPass;
		String email = model.get(rowID).accountName;
		
		iIssueHTTPGetString(r.retrieveaddress, "op=acceptShare&accountid="+Globals.mLoginUserID+"&email=" + Uri.encode(Globals.mLoginUserName) + "&shareUserID=" + userid +"&shareEmail="+Uri.encode(email), 273,0);
		
		fileEntry.inviteState = 2;
		// child views are indexed from the first visible row
		View convertView = theList.getChildAt(rowID - theList.getFirstVisiblePosition());
		
		// Null when the row is scrolled out of view; its text is then set from inviteState the
		// next time it is bound.
		if (convertView != null) {
			TextView status  = (TextView)convertView.findViewById(R.id.status);
			status.setText(getStatusStr(fileEntry.inviteState));
		}
		
		Globals.messageBoxOK(this, "Accept Invitation", "Invitation Accepted");
	}
	
    /**
     * Acts on the row saved in rowID when the menu opened, saving the first visible position first
     * so a reload can scroll back. Returns true for activate, delete and edit, and false for the
     * rest.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
	  		lastTopVisItem = getListView().getFirstVisiblePosition();
   		
	  		FileEntry fileEntry;
	  		
		    switch (item.getItemId()) {
		    case MENU_ACTIVATE:
		    	
		    	
		    	fileEntry = (FileEntry)getListView().getItemAtPosition(rowID);		    	
				
				int status;
				// Toggles between active (1) and inactive (0); received locations between shown and hidden.
				status = remoteType.startsWith("received") ? (fileEntry.trackInfoFlags & 1) : (fileEntry.status == 1 ? 0 : 1);
				
		    	// Received flags 1 (hidden) give 1, so the row is checked and shown; flags 0 give
		    	// 0 and hide it. For other rows status 1 gives 0 and turns the row off.
		    	changeItemState(fileEntry, (status == 0 ? false : true));
		    	
		    	// changeItemState has already written the database, so the reload shows the new
		    	// state.
		    	loadFiles(false, true);
		    	
		    	return(true);
		    	
		    case MENU_DELETE:	    	
		    	
		    	// selectedID is the record id read from the row view.
		    	confirmDelete(rowID, selectedID);
		    	
		    	return(true);
				
		 	case MENU_EDIT_DETAILS:
		 		// editing and adding share the same EditRemoteInfo screen.
		    		    
			Bundle bundle = new Bundle();
			bundle.putBoolean("isNew", false);
			// The editor starts from the entry's current fields, and its result returns to
			// onActivityResult under MENU_EDIT_DETAILS.
			bundle.putInt("ID",model.get(rowID).id);
			bundle.putString("name", model.get(rowID).name);
			bundle.putString("notes", model.get(rowID).comment);
			bundle.putString("iconStr", "");
			bundle.putString("remoteType", remoteType);
			bundle.putString("remoteIDType",model.get(rowID).remoteIDType);

			bundle.putString("service", model.get(rowID).serviceStr);
	    	bundle.putString("address", model.get(rowID).addressStr);
	    		    	  	
	    	bundle.putString("accountName", model.get(rowID).accountName);
	    	bundle.putString("password", model.get(rowID).accountPass);	    	
	    	
	    	bundle.putInt("color", model.get(rowID).color);
	    	bundle.putInt("status", model.get(rowID).status);
	    	
	    	Intent i = new Intent(getBaseContext(), EditRemoteInfo.class);
			i.putExtras(bundle);     
			startActivityForResult(i, MENU_EDIT_DETAILS);	
	    	
		    return(true);
		    
		    case MENU_SEND_INVITE: {
		    	RemoteServiceDBInfoType r = remoteDB.getRemoteServiceDBInfo(this,"PWGPSTracker");
		    	
		    	fileEntry = (FileEntry)getListView().getItemAtPosition(rowID);
				
				String userid = model.get(rowID).accountPass;
				String email = model.get(rowID).accountName;
				
				// Request 274 resendinvite; the message box is shown before any reply arrives.
				iIssueHTTPGetString(r.retrieveaddress, "op=resendinvite&accountid="+Globals.mLoginUserID+"&userID=" + userid + "&email="+Uri.encode(email), 274,0);
				
				Globals.messageBoxOK(this, "Send Invitation", "Invitation Sent");
		    	
		    	
		    	break; }
		    	      
		    case MENU_VIEW_DETAILS:
		    	// Only received mode opens the details screen; the row position is passed as index
		    	// along with dataType 16.
		    	if (!remoteType.startsWith("received")) break;
		    	
		    	String title = "Remote Location Details: " + model.get(rowID).name;
		    	
		    	Intent mIntent = new Intent(getBaseContext(), ViewHtmlString.class);
				mIntent.putExtra("title", "Received Location");
				mIntent.putExtra("html", title);
				mIntent.putExtra("index", rowID);
				mIntent.putExtra("dataType", 16);
				
				startActivityForResult(mIntent,0);
				break;
	    
		    case MENU_SHOWONMAP:		    
		    	
		    	fileEntry = (FileEntry)getListView().getItemAtPosition(rowID);		    	
				
				// Here status is 1 when the row is shown or active, so a hidden or inactive row is
				// turned on before the map opens; received flags 1 give 1 - 1 = 0, which checks
				// it.
				status = remoteType.startsWith("received") ? 1 - (fileEntry.trackInfoFlags & 1) : fileEntry.status;
				if (status == 0) changeItemState(fileEntry, true);
		    	
				bundle = new Bundle();
				
				// The caller gets REMOTE_SHOWONMAP with the record id, name and position, and this
				// screen closes.
				bundle.putString("returnStatus", "REMOTE_SHOWONMAP");
				
				bundle.putInt("recordID", model.get(rowID).id);
				bundle.putString("dbName", model.get(rowID).name);
				
				bundle.putDouble("latitude", model.get(rowID).latitude);
				bundle.putDouble("longitude", model.get(rowID).longitude);
								
				final Intent sendintent = new Intent();
				sendintent.putExtras(bundle);
				setResult(RESULT_OK, sendintent);

		    	finish();
		    	break;
		    case MENU_ACCEPT_INVITE: {
		    	acceptInvitation();

		    	break; }
		    
		    default:
		    	break;
		}
		
		return(false);
    }
       
    /**
     * Only ID_DIALOG_DELETING is built here: an indeterminate, non-cancelable spinner that stays
     * until deleteFile dismisses it.
     */
    protected Dialog onCreateDialog(int id) {
    	if (id == ID_DIALOG_DELETING) {
    		ProgressDialog pdiag = new ProgressDialog(this);
    		 pdiag.setMessage(getResources().getString(R.string.deletingstring));
    		 pdiag.setIndeterminate(true);
    		 pdiag.setCancelable(false);
    		 return pdiag;    		
    	}
    			
        
        return super.onCreateDialog(id);
    }
    
    public void onConfigurationChanged(Configuration conf) {
    	super.onConfigurationChanged(conf);
    }
    
    /**
     * Only PWGPSTracker entries are mirrored. The share is addressed by email when the stored user
     * id is empty or "0", otherwise by that id, as request 272.
     */
    private void updateRemoteStateOnServer(FileEntry tuple, int state) {
    	if (tuple.serviceStr.equals("PWGPSTracker")) {
    		RemoteServiceDBInfoType r = remoteDB.getRemoteServiceDBInfo(this,"PWGPSTracker");
    		String addr = r.retrieveaddress;    		
    		
    		if (tuple.accountPass.equals("") || tuple.accountPass.equals("0")) {
    			iIssueHTTPGetString(addr, "op=setsharinguserstate&accountid="+Globals.mLoginUserID+"&shareemail="+Uri.encode(tuple.accountName)+"&state="+state, 272,0);
    		} else {
    			iIssueHTTPGetString(addr, "op=setsharinguserstate&accountid="+Globals.mLoginUserID+"&shareaccountid="+tuple.accountPass+"&state="+state, 272,0);
    		}
    	}
    }    
    
    /**
     * Received rows are deleted by account, service and position; share rows by record id plus
     * request 271 to the server; other rows by id alone. Then the list is reloaded and the
     * deleting dialog dismissed.
     */
    private void deleteFile(int recordID, FileEntry tuple) {
    	if (remoteType.startsWith("received")) {
    		remoteDB.deleteReceivedLocation(this, recordID, tuple.accountName, tuple.serviceStr, tuple.latitude, tuple.longitude);
    	} else if (remoteType.startsWith("share")) {
        	remoteDB.deleteRemote(this, recordID);

    		if (tuple.serviceStr.equals("PWGPSTracker")) {
    			RemoteServiceDBInfoType r = remoteDB.getRemoteServiceDBInfo(this,"PWGPSTracker");
    			String addr = r.retrieveaddress;  
    			
    			if (tuple.accountPass.equals("") || tuple.accountPass.equals("0")) {            		
    				iIssueHTTPGetString(addr, "op=deletesharebyemail&accountid="+Globals.mLoginUserID+"&email="+Uri.encode(tuple.accountName), 271,0);
    			} else {
    				iIssueHTTPGetString(addr, "op=deletesharebyuserid&accountid="+Globals.mLoginUserID+"&userid="+tuple.accountPass, 271,0);

    			}
    		}
    		
		} else {
			remoteDB.deleteRemote(this, recordID);
		}
    	
    	// runOnUiThread only calls run, so the Thread object serves as a Runnable and no new
    	// thread starts.
    	runOnUiThread(new Thread() {
			
			public void run() {			
				pd = new ProgressDialog(ViewRemotes.this);
				loadFiles(false, true);
				// Dismissed after the reload, so the spinner covers the list while it is rebuilt.
				dismissDialog(ID_DIALOG_DELETING);	
			}
    	});    	
    	
    }
    
    /**
     * Results without an Intent stop here. Only RESULT_OK from the editor, under either request
     * code, is applied.
     */
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null) {
        	return;
		}
        
        Bundle bundle = data.getExtras();
    	
		if (requestCode == MENU_EDIT_NEW || requestCode == MENU_EDIT_DETAILS) { // add and edit use one dialog
			 if (resultCode == RESULT_OK) {
				 confirmUpdateRecord(data);
			 }			 
		}    
    }
    
    /**
     * Rebuilds model as a new list rather than a reload and sets a new adapter.
     */
    public void fillListViewWithResults() {
    	loadFiles(false, false);
    }
    
    /**
     * Whether the row's record is a share (type 8); received rows are shown with the shares too.
     */
    private boolean isShareRow(FileEntry item) {
    	RemoteDBInfoType r = remoteDB.selectRemotesGetDBInfoByRecordID(this, item.id);
    	return r != null && r.type == 8;
    }
    
  	/**
  	 * Handles replies to 266 and 275 on the UI thread. It parses the JSON, syncs the database with
  	 * the returned sharing list, deletes listed rows the server no longer returns, redraws, and
  	 * after a 266 reply in share mode sends request 275.
  	 */
  	public void httpStringRequestCompleted(final int requestID, final int arg2, final HttpGetStringInfo hi) {
  		runOnUiThread(new Thread() {
  			public void run() {
  				String tstr = "";
  				try {   		
  					tstr = "ViewRemotes httpStringRequestCompleted requestID: " + requestID + " result: " + hi.outString;
  					Log.d(TAG,tstr);
  					JSONObject jobj = new JSONObject(hi.outString);
  					

  					String status = jobj.getString("status");	    	    	
  					
  					if (!status.equals("SUCCESS")) {
  						// EMPTY is the only non-SUCCESS status that changes anything. The rows of
  						// the list this reply is for (17 = sharing with us, 275) are deleted.
  						if (status.equals("EMPTY")) {
  							Log.d(TAG,"ViewRemotes getsharing users EMPTY LIST ");
  							if (requestID == 266) {
  								// For 266 the native side is told the list is empty, with the
  								// pointer given when the request was issued.
  								nativeLib.remoteReceivedSharingUsers(null,hi.callbackPtr);
  							}
  							
  							// we have nothing in remote sharing list. Received rows listed with
  							// the shares stay.
  							for (int i=0; i < model.size(); i++) {
  								FileEntry item = model.get(i);
  								// A share row is deleted when it belongs to this reply's list: for
  								// 275 rows with inviteState 17, for 266 all others. A 266 EMPTY
  								// reply deletes shares in state 0, 1 or 2 but keeps those in 17.
  								if (isShareRow(item) && (requestID == 275) == (item.inviteState == 17))
  									remoteDB.deleteRemote(ViewRemotes.this, item.id);
  							}
  							
  							
  							fillListViewWithResults(); // this will redraw the list view
  						} else {
  							Log.d(TAG,"ViewRemotes getsharing users UNRECOGNIZED OR ERROR: " + status);
  						}
  					} else {
  						String format = jobj.getString("format");
  						
  						tstr = "ViewRemotes sharing user status: " + status + " format: " + format;
  						Log.d(TAG,tstr);
  						if (format.equals("PWGPSTracker")) {
  							JSONArray jsonMainNode = jobj.getJSONArray("data");
  							int lengthJsonArr = jsonMainNode.length();
  							RemoteDBInfoType[] tList = new RemoteDBInfoType[lengthJsonArr];
  							
  							for(int i=0; i < jsonMainNode.length(); i++) {
  								JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);
  								
  								// Defaults are inviteState 17 (they invited us) and state 1, kept
  								// unless the reply gives other values.
  								int inviteState = 17;
  								int state = 1;
  								
  								// existing records are only rewritten for the list of users we share with
  								boolean updateExisting;
  								
  								String userid = "";
  								String email;
  								
  								// Entries in 266 replies name the user as shareUserID and
  								// shareEmail. A missing field leaves email empty and userid as far
  								// as it was read.
  								if (requestID == 266) {
  									try {
  										userid = jsonChildNode.getString("shareUserID");
  										email = jsonChildNode.getString("shareEmail");
  									} catch(Exception e) {
  										email = "";
  									}
  									
  									// In received mode every listed user counts as accepted (2);
  									// otherwise the server's inviteState is used, or 0 when it is
  									// absent.
  									if (remoteType.startsWith("received")) {
  										inviteState = 2;		    	    	        	
  									} else {
  										inviteState = 0;
  										try {
  											inviteState = jsonChildNode.getInt("inviteState");		    	    	        	
  										} catch(Exception e) {}
  									}
  									
  									try {
  										state = jsonChildNode.getInt("state");
  									} catch(Exception e) {
  									}
  									
  									updateExisting = true;
  								} else {
  									try {
  										userid = jsonChildNode.getString("userID");
  										email = jsonChildNode.getString("shareUserEmail");
  									} catch(Exception e) {
  										email = "";
  									}
  									
  									try {
  										state = jsonChildNode.getInt("state");
  									} catch(Exception e) {
  									}
  									
  									// Entries in 275 replies only create new records; an existing
  									// record is matched but not rewritten.
  									updateExisting = false;
  								}
  								
  								RemoteDBInfoType oi = null;
  								
  								// Records are matched within type 8 in share mode and type 1
  								// otherwise, first by user id when it is neither empty nor "0",
  								// then by email.
  								int targettype = remoteType.startsWith("share") ? 8 : 1; 						
  								boolean isNew = false;
  								
  								if (!userid.equals("") && !userid.equals("0")) {
  									oi = remoteDB.getRemoteDBInfoByUserID(ViewRemotes.this,targettype,userid);
  								}
  								
  								if (oi == null) {
  									oi = remoteDB.getRemoteDBInfoByAccountName(ViewRemotes.this, targettype, email);
  								}
  								
  								
  								// An unmatched user becomes a new record of the target type with
  								// an empty name.
  								if (oi == null) {
  									isNew = true;
  									
  									oi = new RemoteDBInfoType();
  									oi.type = targettype;		    	        					    	        		
  									oi.name = "";	
  								}
  								
  								oi.inviteState = inviteState;	    	        	 
  								oi.service = format;
  								// The server user id is kept in accountPassword, where the delete
  								// and state requests read it back as accountPass.
  								oi.accountPassword = userid;    		
  								oi.state = state;
  								
  								tstr = "ViewRemotes sharing user: " + oi.name;
  								Log.d(TAG,tstr);
  								tstr = "ViewRemotes isNew: " + (isNew ? "Yes" : "No");
  								Log.d(TAG,tstr);	    	        
  								oi.accountName = email;
  								
  								// the expiry time is kept so we can show when the share ends
  								try {
  									String expiryDateStr = jsonChildNode.getString("expiryDate");
  									
  									// The expiry is parsed as "yyyy-MM-dd HH:mm:ss" in the default
  									// time zone and stored as seconds since the epoch; a missing
  									// or unparsable value leaves timeStamp unchanged.
  									oi.timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expiryDateStr).getTime() / 1000L;	    		 							    		 
  								} catch (Exception e) {
  									
  								}
  								
  								// write out the sharing user data.
  								if (isNew == true) {
  									// An ID of -1 makes the write create a new record.
  									remoteDB.remoteWriteDBInfoType(ViewRemotes.this, -1, oi);
  								} else if (updateExisting == true) {	      		            			
  									remoteDB.remoteWriteDBInfoType(ViewRemotes.this,oi.id, oi); 
  								}
  								
  								tList[i] = oi;
  							}
  							
  							Log.d(TAG, "ViewRemotes getsharing users length: " + jsonMainNode.length());
  							
  							// delete listed entries the server no longer returns;
  							// entries belonging to the other list and received rows are left alone.
  							for (int i=0; i < model.size(); i++) {
  								FileEntry item = model.get(i);
  								if (!isShareRow(item)) continue;
  								// Rows of the other list are kept outright: for 266 those with
  								// inviteState 17, for 275 those without. After a 266 reply listing
  								// only account B, a state-1 share for account C is deleted, while
  								// a state-17 row for C stays.
  								boolean keep = (requestID == 266) ? item.inviteState == 17 : (requestID == 275 && item.inviteState != 17);
  								
  								if (!keep) {
  									for (int j=0; j < lengthJsonArr; j++) {
  										// Match is by account name against every entry this reply
  										// listed.
  										if (item.accountName.equals(tList[j].accountName)) {
  											keep = true;
  											break;
  										}
  									}
  									
  									if (!keep) remoteDB.deleteRemote(ViewRemotes.this, item.id);
  								}
  							}
  							
  							// Rebuilds the list from the database just updated.
  							fillListViewWithResults();
  						}
  					}
  					
  					// Reached after any status once the reply has parsed, so in share mode every
  					// parsed 266 reply is followed by request 275.
  					if (remoteType.startsWith("share") && requestID == 266) {
  						// now get the users sharing with us
  						RemoteServiceDBInfoType r = remoteDB.getRemoteServiceDBInfo(ViewRemotes.this,"PWGPSTracker");
  						String addr = r.retrieveaddress;  
  						iIssueHTTPGetString(addr, "op=getsharingwithmeusers&accountid="+Globals.mLoginUserID + "&email="+Uri.encode(Globals.mLoginUserName), 275, 0);
  					}
  				} catch (JSONException e) {
  					Log.d(TAG,"ViewRemotes getsharing users ERROR: ");
  					e.printStackTrace();
  				} catch (Exception e) {
  					Log.d(TAG,"ViewRemotes getsharing users ERROR: ");
  					e.printStackTrace();
  				}    				
  			}
  	  	});
  	}
  	
  	/**
  	 * Handles replies to request 270 by logging their status, user id and email; a reply missing
  	 * any of these keys ends in the catch.
  	 */
  	public void httpAddRecordCompleted(final int arg1, final HttpGetStringInfo hi) {
  		runOnUiThread(new Thread() {
  			public void run() {
  		        try {
				String sstr = "ViewRemotes httpAddRecordCompleted: " + hi.outString;
				Log.d(TAG,sstr);
				
  				JSONObject jobj;
  				jobj = new JSONObject(hi.outString);
  		    	    	
  		    	String status = jobj.getString("status");
  		    	String format = jobj.getString("format");
  		    	String newAccountID = jobj.getString("userid");
				String email = jobj.getString("email");
				
  		    	
  		    	sstr = "ViewRemotes httpAddRecordCompleted status: " + status + " format: " + format;
  		    	Log.d(TAG,sstr);
  		    	if (!status.equals("SUCCESS") || format.equals("PWGPSTracker") == false) {
  		    		// there was something goofed here.
  		    		sstr = "ViewRemotes httpAddRecordCompleted UNRECOGNIZED OR ERROR: userid" + newAccountID + " email: " + email;
  		  		    Log.d(TAG,sstr);
  		    		
  		    	} else {
  		    		
  		    		sstr = "ViewRemotes httpAddRecordCompleted: userid" + newAccountID + " email: " + email;
  		  		    Log.d(TAG,sstr);
  		    	}
  		    		    					
  		        } catch (JSONException e)  {
  		            Log.d(TAG,"ViewRemotes httpAddRecordCompleted ERROR: ");
  		            e.printStackTrace();
  		        } catch (Exception e) {
  		            Log.d(TAG,"ViewRemotes httpAddRecordCompleted ERROR: ");
  		            e.printStackTrace();
  		        }
  		} 
  	  	});
  	}
  	
  	/**
  	 * Handles replies to request 271 the same way, logging only; a missing key ends in the catch.
  	 */
  	public void httpDeleteRecordCompleted(final int arg1, final HttpGetStringInfo hi) {
  		runOnUiThread(new Thread() {
  			public void run() {
  				try {
  					String sstr = "ViewRemotes httpDeleteRecordCompleted: " + hi.outString;
  					Log.d(TAG,sstr);

  					JSONObject jobj = new JSONObject(hi.outString);

  					String status = jobj.getString("status");
  					String format = jobj.getString("format");
  					String newAccountID = jobj.getString("userid");
  					String email = jobj.getString("email");

  					sstr = "ViewRemotes httpDeleteRecordCompleted status: " + status + " format: " + format;
  					Log.d(TAG,sstr);

  					if (!status.equals("SUCCESS") || format.equals("PWGPSTracker") == false) {
  						// there was something goofed here.
  						sstr = "ViewRemotes httpDeleteRecordCompleted UNRECOGNIZED OR ERROR: userid" + newAccountID + " email: " + email;
  						Log.d(TAG,sstr);

  					} else {
  						sstr = "ViewRemotes httpDeleteRecordCompleted: userid" + newAccountID + " email: " + email;
  						Log.d(TAG,sstr);
  					}

  				} catch (JSONException e)  {
  					Log.d(TAG,"ViewRemotes httpDeleteRecordCompleted ERROR: ");
  					e.printStackTrace();
  				} catch (Exception e) {
  					Log.d(TAG,"ViewRemotes httpDeleteRecordCompleted ERROR: ");
  					e.printStackTrace();
  				}
  			}
  		});
  	}

  	  	
  	
  	/**
  	 * The request is a GET with the parameters appended after '?'. Only spaces are encoded, as
  	 * '+'. For example, "displayname=a b" is sent as "displayname=a+b"; other characters are sent
  	 * unchanged. The reply comes back later through handler, with arg1 set to requestID.
  	 */
  	private int iIssueHTTPGetString(String urlstr, String postdata, int requestID,long callbackPtr) {
  		// With empty or null postdata the URL is used as given.
  		if (postdata != null && postdata.length() > 0) {
  			try {
  				postdata = postdata.replace(" ", "+");
  				urlstr += ("?" + postdata);
  			} catch (Exception e) {
  				return -1;
  			}
  		}
  				
  		Log.d(TAG, "ViewRemotes iIssueHTTPGetString: " + urlstr);
  		
  		// The request ID goes both to the constructor and to setarg, and the callback pointer is
  		// passed back in the reply. Returns 1 once started, and -1 only if building the URL
  		// throws.
  		HttpGetToString mg = new HttpGetToString(handler, urlstr, requestID);		    		
  	      mg.setarg(requestID);    	    
  	      mg.setCallbackPtr(callbackPtr);
  	      mg.start();    		
  		
  		return 1;
  	}

  	/**
  	 * Created as a field while the activity is built on the main thread, so its messages run on
  	 * the UI thread. arg1 carries the request ID and obj the HttpGetStringInfo.
  	 */
  	private Handler handler=new Handler() {
  		@Override
  		public void handleMessage(Message msg)  {
  			// 266: users we share with, 275: users sharing with us
  			if (msg.arg1 == 266 || msg.arg1 == 275)  {
  				HttpGetStringInfo hi = (HttpGetStringInfo)msg.obj;
  				httpStringRequestCompleted(msg.arg1, msg.arg2,hi);  
  			}
  			
  			// 270: share updated
  			if (msg.arg1 == 270) {
  				HttpGetStringInfo hi = (HttpGetStringInfo)msg.obj;
  				httpAddRecordCompleted(msg.arg2, hi);
			}
  			
  			// 271: share deleted
  			if (msg.arg1 == 271) {
  				HttpGetStringInfo hi = (HttpGetStringInfo)msg.obj;				
  				httpDeleteRecordCompleted(msg.arg2, hi);
  			}

  			// 272: sharing state changed
  			if (msg.arg1 == 272) {
  				HttpGetStringInfo hi = (HttpGetStringInfo)msg.obj;				
  				httpUpdateStateRecordCompleted(msg.arg2, hi);
  			}

  			// 273: invitation accepted
  			if (msg.arg1 == 273) {
  				HttpGetStringInfo hi = (HttpGetStringInfo)msg.obj;
  			}

  			// 274: invitation resent
  			if (msg.arg1 == 274) {
  				HttpGetStringInfo hi = (HttpGetStringInfo)msg.obj;
  			}	    

  		}
  	};
  	
  	public void httpUpdateStateRecordCompleted(final int arg1, final HttpGetStringInfo hi) {
  		
  	}
  	
  	private int iGetFileSize(String recordps) {
  		return 0;
  	}
  	
  	/**
  	 * Bound to the newDatabase button in onPostCreate.
  	 */
  	void addNewFolder() {
  		editNewInfo();
  	}
  	
  	/**
  	 * Exact string membership test: arrayItem must be non-null, and an empty selArray gives false.
  	 */
  	protected boolean isSelectedFolder(String arrayItem, String[] selArray) {	    
   		
	    for (String item : selArray) {
	      if (arrayItem.equals(item)) return true;
	    }
        
        return false;
	}
  	
  	public void saveChanges() {
  	}
  	
	private void changeFileStatus(String file, int size, int i) {
	}
	@Override
	protected void onStop() {
		super.onStop();
		
	}

	/**
	 * One list row. An id of -1 marks the placeholder; status 1 means active; bit 1 of
	 * trackInfoFlags hides a received location; inviteState follows getStatusStr.
	 */
	class FileEntry
	{
		int id = 0;
		String name = "";
		String comment = "";
		String serviceStr;
		String remoteIDType = "";
		String addressStr;
  		String iconStr;
  		int status = 0;
  		int color = 0;
  		int trackInfoFlags = 0;
  		String accountName;
  		/**
  		 * For shares this holds the server user id rather than a password; empty or "0" means none
  		 * is known.
  		 */
  		String accountPass;
  		
  		double latitude;
  		double longitude;
  		
  		int inviteState = 0;

		/**
		 * Arguments are copied one by one, in a different order from the fields: status comes
		 * third, then remoteIDType, then comment.
		 */
		FileEntry(int id, String name, int status, String remoteIDType, String comment, String serviceStr, String addressStr, String iconStr, int color, String accountName, String accountPass, double latitude, double longitude, int trackInfoFlags, int inviteState) {
		    
			this.id = id;
			this.name = name;
			this.status = status;
			this.remoteIDType = remoteIDType;			
			
			this.comment = comment;
			this.serviceStr = serviceStr;
			this.addressStr = addressStr;
			this.iconStr = iconStr;
			this.color = color;
			
			this.accountName = accountName;
			this.accountPass = accountPass;
			
			
			
			this.latitude = latitude;
			this.longitude = longitude;
			
			this.trackInfoFlags = trackInfoFlags;
			this.inviteState = inviteState;
		}
	}

}
