/*
 * Lists the remote services stored in RemoteDB as rows with a description and an enabled checkbox,
 * and edits them. loadFiles rebuilds the model from the database and wraps a FileAdapter in a
 * ThumbnailAdapter as the list adapter. Tapping a row opens its context menu, whose choice is
 * handled in onContextItemSelected. Edit and the New button both start EditRemoteServiceInfo;
 * onActivityResult writes the returned fields back with updateRemoteService and reloads the list.
 * Delete asks for confirmation, removes the service by name and reloads, while ticking a checkbox
 * writes the new state straight to the database.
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

public class ViewRemoteServices extends ListActivity
{
  private static final String TAG = "RemoteServicesDialog";
 
  // uiHandle Context
  ListActivity thisactivity;

  /**
   * Context menu item ids; onCreateContextMenu adds them and onContextItemSelected switches on
   * them, so both must use the same constants.
   */
  private static final int MENU_ACTIVATE = Menu.FIRST;
  private static final int MENU_DELETE = Menu.FIRST + 1;
  private static final int MENU_EDIT_NEW = Menu.FIRST + 2;
  private static final int MENU_EDIT_DETAILS = Menu.FIRST + 3;

  // UI Elements
  private static final int[] IMAGE_IDS = { R.id.avatar};
  private ThumbnailAdapter thumbs=null;
  /**
   * One FileEntry per database row, in the order getRemoteServiceDBInfo returned them; list
   * positions, FileEntry.index and selectedID all index into it.
   */
  private ArrayList<FileEntry> model=null;
  /**
   * Footer holding a "load more" button and a progress view; clicking the button flips to the
   * progress view.
   */
  private ViewSwitcher switcher;

  NativeLib nativeLib;

  public int [] changedStatuses;

  String origFolderList [] = null;

  public ProgressDialog pd;

  public int ID_DIALOG_MODERATING = 1;
  public int ID_DIALOG_REPLYING = 2;
  public int ID_DIALOG_DELETING = 3;

  public boolean initializing = true;

  public Object [] origFiles;

  /**
   * Row view id of the row whose context menu was last opened, copied from FileEntry.index by
   * populateFrom; 0 marks the first service, which cannot be deleted.
   */
  public int selectedID = 0;
  public int rowID = 0;

  boolean loadMore = false;
  int  totalFiles = 0;

  int alertsToLoad = 30;
  int itemCount;

  private final Handler mHandler = new Handler();

  // database Handle
  RemoteDB remoteDB = null;

  /**
   * First visible row saved before a context action, so loadFiles can scroll back to it after the
   * reload; -1 means do not scroll.
   */
  private int lastTopVisItem = -1;

  /**
   * Set by loadFiles to stop a running bgGetAllSummaries loop, and reset by that loop when it
   * ends.
   */
  private boolean mCancelSummaryThread = false;
  private boolean mProcessingSummaryThread = false;

  // Called when the activity is first created.
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The list setup is skipped when the database reports a negative dbState, leaving only the
    // content view.
    super.onCreate(savedInstanceState);
    // grab the activity context
    thisactivity = this;

    setContentView(R.layout.viewremoteservices);

    //get a reference to native lib
    nativeLib = ((PathAwayApp) getApplicationContext()).getNativeLib();
    // Registers this activity as the native library's current activity.
    nativeLib.setActiveActivity(this);

    // open the database
    if (remoteDB == null)
      remoteDB = new RemoteDB(this);

    if (remoteDB != null && remoteDB.dbState >= 0){

      switcher = new ViewSwitcher(this);
      Button btn = (Button)View.inflate(this, R.layout.list_footer_btn, null);
      btn.setText("load_more");
      btn.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {

          switcher.showNext();
        }
      });
      View v = View.inflate(this, R.layout.list_footer_progress, null);   
      switcher.addView(btn);
      switcher.addView(v);


      setTitle(R.string.pw59remoteservicesstring);
      // Passing false makes loadFiles start from a new model list instead of clearing the old one.
      loadFiles(false, false);

      Button b = (Button)findViewById(R.id.newDatabase);
      b.setOnClickListener(new Button.OnClickListener(){
        public void onClick(View view){

          addNewFolder();
        }
      });     
    }    

  }
  /**
   * Starts the editor for a new service with defaults: ID -1, enabled state 1, type 3, and SMS
   * transport in PW format for both send and retrieve. The same keys come back in
   * onActivityResult.
   */
  private void editNewInfo(){

    Bundle bundle = new Bundle();
    Intent intent;


    bundle.putBoolean("isNew", true);
    bundle.putInt("ID", -1);
    bundle.putString("name", "");
    bundle.putString("notes", getResources().getString(R.string.pw59newservicestring));
    bundle.putString("iconStr", "");
    bundle.putInt("state",1);
    bundle.putInt("type",3);
    bundle.putString("sendType","SMS");
    bundle.putString("sendFormat","PW");
    bundle.putString("retrieveType","SMS");
    bundle.putString("retrieveFormat","PW");

    intent = new Intent(getBaseContext(), EditRemoteServiceInfo.class);

    intent.putExtras(bundle);


    // request code 3: new service
    startActivityForResult(intent, 3);
  }

  // show the bulk check boxes on every visible row

  protected void showOrHideBulkCheckBoxes(){
    RelativeLayout child;
    ListView listview = getListView();
    int vis = listview.getChildCount();

    // Only rows that currently have views are touched; rows scrolled in later get their group made
    // visible in populateFrom instead.
    for (int i = 0; i < vis; ++i) {
      // GET HANDLES TO ELEMENTS
      child = (RelativeLayout)listview.getChildAt(i).findViewById(R.id.bulkEditGroup);
      showBulkCheckBoxes(child);
    }

  }
  /**
   * Fades the group out while sliding it right by its own width over 500 ms. Visibility is set to
   * GONE straight after the animation starts, so the layout closes its space at once while the
   * animation plays.
   */
  protected void hideBulkCheckBoxes(RelativeLayout v){


    AnimationSet set = new AnimationSet(true);

    Animation animation = new AlphaAnimation(1.0f, 0.0f);
    animation.setDuration(500);
    set.addAnimation(animation);

    animation = new TranslateAnimation(
        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, +1.0f,
        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
    );
    animation.setDuration(500);
    set.addAnimation(animation);

    v.startAnimation(set);
    v.setVisibility(View.GONE);



  }
  /**
   * Reverse of hideBulkCheckBoxes: makes the group visible first so the animation can be drawn,
   * then fades it in while sliding it from one width to the right back into place.
   */
  protected void showBulkCheckBoxes(RelativeLayout v){


    AnimationSet set = new AnimationSet(true);

    Animation animation = new AlphaAnimation(0.0f, 1.0f);
    animation.setDuration(500);
    set.addAnimation(animation);

    animation = new TranslateAnimation(
        Animation.RELATIVE_TO_SELF, +1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
    );
    animation.setDuration(500);
    set.addAnimation(animation);
    v.setVisibility(View.VISIBLE);
    v.startAnimation(set);



  }

  /**
   * Rebuilds the model from the database and installs a fresh adapter. With firstLoad true the
   * existing list is cleared and reused, or built in the loop below if it was null; with false a
   * new list is made. The return value is always true.
   */
  private boolean loadFiles(boolean showMessage, final boolean firstLoad) {

    // A summary thread still running would index into the model that is about to change, so it is
    // asked to stop.
    if (mProcessingSummaryThread) {
      mCancelSummaryThread = true;
    }

    if (firstLoad){
      if (model != null){
        model.clear();
      }
    }else{
      model=new ArrayList<FileEntry>();
    }
    try{
      Integer.valueOf(Build.VERSION.SDK).intValue();
    }catch(Exception e){

    }
    itemCount = 0;
    // A null result is treated like an empty table: itemCount stays 0 and no entries are added.
    RemoteServiceDBInfoType info[] = remoteDB.getRemoteServiceDBInfo(this, 0);
    if (info != null){
      itemCount = info.length;
    }

    Log.d(TAG,"Folder count: "+itemCount);


    String files[] = new String[(itemCount <= 0) ? 1: itemCount];



    if (itemCount <= 0) {
      files[0] = getResources().getString(R.string.pw41emptystring);
    }else{
      for (int i=0; i < itemCount; i++) {
        if (model == null)
          model=new ArrayList<FileEntry>();
        // The index stored in each entry equals its list position, which is why selectedID can
        // index the model.
        model.add(new FileEntry(i,info[i]));
      }
    }

    ListView lv = (ListView) findViewById(android.R.id.list);
    lv.removeFooterView(switcher);
    try{
      ThumbnailBus bus=new ThumbnailBus();

      // The FileAdapter reads from model as it stands now, so the model must be filled before this
      // line. If construction throws, thumbs keeps its previous value and that adapter is set
      // below.
      thumbs=new ThumbnailAdapter(this, new FileAdapter(),
          new SimpleWebImageCache<>(null,
              null, 101, bus),
              IMAGE_IDS);
    }catch (Exception e){
      e.printStackTrace();
    }


    setListAdapter(thumbs);
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> listView, View votherView,
          int position, long id) {
        // getChildAt takes an index among the visible children, so the adapter position is offset
        // by the first visible position; for example, position 12 with row 10 at the top gives
        // child 2. A null child means the row is off screen.
        View theView = listView.getChildAt(position
            - listView.getFirstVisiblePosition());

        if (theView != null) {
          listView.showContextMenuForChild(theView);

        }


      }

    });
    lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

      @Override
      public void onCreateContextMenu(ContextMenu menu,android.view.View view, ContextMenu.ContextMenuInfo menuinfo){
        AdapterView.AdapterContextMenuInfo info;
        // Error check that it is present
        try {
          // The menu info is only an AdapterContextMenuInfo for list rows; any other source leaves
          // the menu empty.
          info = (AdapterView.AdapterContextMenuInfo) menuinfo;
        } catch (ClassCastException e) {
          return;
        }
        selectedID = (int)info.targetView.getId();
        rowID = info.position;
        menu.setHeaderTitle(getResources().getText(R.string.optionsstring));
        menu.add(0, MENU_EDIT_DETAILS, 0, getResources().getText(R.string.trackdlgeditdetails));
        menu.add(0, MENU_DELETE, 0, getResources().getText(R.string.pw50removestring));
        menu.add(0, MENU_ACTIVATE, 0, getResources().getText(R.string.pw50activatestring));
      }

    });

    showOrHideBulkCheckBoxes();


    // Clamps the saved scroll row after the list may have shrunk; for example, with 3 services
    // left and lastTopVisItem 5 it becomes 2. With no services it becomes -1 and no selection is
    // made.
    if (lastTopVisItem >= itemCount) {
      lastTopVisItem = itemCount - 1;
    }
    if ((lastTopVisItem >= 0))
      lv.setSelection(lastTopVisItem);

    return true;

  }


  /**
   * Shows the loading panel, sliding its children down from one height above while fading them in.
   * Each child starts half an animation later than the one before.
   */
  public void showProgressBar(){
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
    RelativeLayout v = (RelativeLayout)findViewById(R.id.loading); 
    v.setVisibility(View.VISIBLE);
    v.setLayoutAnimation(controller);


  }

  /**
   * Fades and slides the loading panel upward by its own height. INVISIBLE keeps its space in the
   * layout, unlike GONE.
   */
  public void closeProgressBar(){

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


    RelativeLayout v = (RelativeLayout)findViewById(R.id.loading); 
    v.startAnimation(set);
    v.setVisibility(View.INVISIBLE);

  }

  @Override
  public void onDestroy(){
    super.onDestroy();

  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Hands the current model to the framework so it can be kept across a configuration change.
    return(model);
  }
  private void goBlooey(Throwable t) {
    Log.e("PW", "Exception!", t);
    new AlertDialog.Builder(this).setTitle("Error")
    .setMessage(t.toString())
    .setPositiveButton("OK", null).show();
  }
  @Override
  protected Dialog onCreateDialog(int id){
    // Only the deleting dialog is built here: an indeterminate progress dialog that the user
    // cannot cancel, so it stays until deleteRecord dismisses it.
    if (id == ID_DIALOG_DELETING) {
      ProgressDialog mpDialog = new ProgressDialog(this);
      mpDialog.setMessage(getResources().getString(R.string.deletingstring));
      mpDialog.setIndeterminate(true);
      mpDialog.setCancelable(false);
      return mpDialog;
    }
    else
      return super.onCreateDialog(id);
  }  

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }



  public boolean onContextItemSelected(MenuItem item) {

    // Saved before any action so the reload after an edit or delete can scroll back near the same
    // place.
    lastTopVisItem = getListView().getFirstVisiblePosition();
    switch (item.getItemId()) {
    case MENU_DELETE:
      // selectedID 0 is the first row; it is refused here, before any confirmation dialog opens.
      if (selectedID == 0){
        Toast toast = Toast.makeText(getBaseContext(), "Built-in service cannot be removed.", Toast.LENGTH_LONG);
        toast.show();
        return true;
      }
      // the progress dialog is shown once the deletion is confirmed
      confirmDelete(model.get(selectedID).service.name);
      return true;

    // Accepted as handled, but nothing else happens.
    case MENU_ACTIVATE:

      return true;
    case MENU_EDIT_DETAILS:
      // Copies every field of the chosen service, including the account names and passwords, into
      // the extras under the keys onActivityResult reads back. The database id goes in "ID", so
      // the update targets this row.
      Intent intent;
      Bundle bundle = new Bundle();

      bundle.putBoolean("isNew", false);
      bundle.putInt("ID", model.get(selectedID).service.id);
      bundle.putString("name", model.get(selectedID).service.name);
      bundle.putString("notes", model.get(selectedID).service.desc);
      bundle.putString("iconStr", "");
      bundle.putInt("state",model.get(selectedID).service.state);
      bundle.putInt("type",model.get(selectedID).service.type);
      bundle.putString("sendType",model.get(selectedID).service.sendtype);
      bundle.putString("sendFormat",model.get(selectedID).service.sendformat);
      bundle.putString("sendAddr",model.get(selectedID).service.sendaddress);

      bundle.putString("retrieveType",model.get(selectedID).service.retrievetype);
      bundle.putString("retrieveFormat",model.get(selectedID).service.retrieveformat);
      bundle.putString("retrieveAddr",model.get(selectedID).service.retrieveaddress);

      bundle.putString("sendaccountName",model.get(selectedID).service.sendAccountName);
      bundle.putString("sendpassword",model.get(selectedID).service.sendPassword);

      bundle.putString("retrieveaccountName",model.get(selectedID).service.retrieveAccountName);
      bundle.putString("retrievepassword",model.get(selectedID).service.retrievePassword);

      intent = new Intent(getBaseContext(), EditRemoteServiceInfo.class);

      intent.putExtras(bundle);

      // request code 4: edit existing service
      startActivityForResult(intent, 4);

      return true;
    }
    // Returning false lets the framework pass menu items not handled here to other handlers.
    return false;
  }

  /**
   * Called after the deleting dialog is shown, and that dialog is dismissed on both paths. A
   * negative result from deleteRemoteService counts as failure, and the model is left as it is.
   */
  private void deleteRecord(final String name) {

    int retval;
    retval = remoteDB.deleteRemoteService(this,name);
    if (retval < 0){
      dismissDialog(ID_DIALOG_DELETING);
      iMessageBoxOK("Remove Service", "Failed Delete");
      return;
    }
    // The Thread is only used as a Runnable and is never started. Called from the dialog's click
    // handler on the UI thread, runOnUiThread runs it straight away, reloading the list before the
    // dialog is dismissed.
    runOnUiThread(new Thread() {

      @Override
      public void run() {
        // This code will always run on the UI thread, therefore is safe to modify UI elements.
        pd = new ProgressDialog(ViewRemoteServices.this);
        loadFiles(false, true);
        dismissDialog(ID_DIALOG_DELETING);

      }

    });



  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    Bundle bundle;

    if (intent != null) {
      bundle = intent.getExtras();
      // Request codes 3 (new) and 4 (edit) share this path; a cancelled editor or any other
      // request code changes nothing.
      if ((requestCode == 3 || requestCode == 4) && resultCode == RESULT_OK) {
        RemoteServiceDBInfoType info = new RemoteServiceDBInfoType();       


        bundle.getString("oldname");
        info.name=bundle.getString("name");
        info.iconID=bundle.getString("iconStr");
        info.desc=bundle.getString("notes");
        info.state=bundle.getInt("state",1);
        // For a new service this is the -1 that editNewInfo sent, unless the editor changed it.
        int id = bundle.getInt("ID",-1);
        info.type=bundle.getInt("type",3);
        info.sendtype=bundle.getString("sendType");
        info.sendformat = bundle.getString("sendFormat");
        info.sendaddress=bundle.getString("sendAddr");
        info.retrieveaddress=bundle.getString("retrieveAddr");
        info.retrievetype=bundle.getString("retrieveType");
        info.retrieveformat = bundle.getString("retrieveFormat");
        info.sendAccountName = bundle.getString("sendaccountName");
        info.sendPassword = bundle.getString("sendpassword");
        info.retrieveAccountName = bundle.getString("retrieveaccountName");
        info.retrievePassword = bundle.getString("retrievepassword");

        // New and edited services both go through updateRemoteService; they differ only in the id
        // passed.
        remoteDB.updateRemoteService(this, id, info);
        loadFiles(false,true);
      }

    } 
  }

  /**
   * Shows a cancelable message dialog whose OK button only closes it. It returns at once with 0,
   * without waiting for the user.
   */
  private int iMessageBoxOK(String title, String msgStr){


    AlertDialog.Builder helpdialog = new AlertDialog.Builder(this);
    helpdialog.setTitle(title);
    helpdialog.setMessage(msgStr);

    helpdialog.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {

      }
    });

    helpdialog.setCancelable(true);
    helpdialog.create().show();



    return(0);
  }

  private void confirmDelete(final String name) {

    AlertDialog.Builder helpdialog = new AlertDialog.Builder(this);
    // The resource must hold at least three '|' separated parts: part 1 is the title and part 2
    // the message, while part 0 is not used.
    String alert[] = getResources().getString(R.string.deleteconfirmalert).split("\\|");
    helpdialog.setTitle(alert[1]);
    helpdialog.setMessage(alert[2]);
    helpdialog.setPositiveButton(R.string.pw4remindermessageyesbutton, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        // Shows the blocking progress dialog before the delete, since deleteRecord dismisses it on
        // both success and failure.
        showDialog(ID_DIALOG_DELETING);

        deleteRecord(name);


      }
    });
    helpdialog.setNegativeButton(R.string.pw4remindermessagenobutton, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        return;
      }
    });
    helpdialog.setCancelable(true);
    helpdialog.create().show();

  }
  private int iGetFileSize(String file){
    int retval = 0;

    return(retval);

  }


  void  addNewFolder (){

    editNewInfo();    

  }
  /**
   * Linear search by string equality; both the file name and the array must be non-null.
   */
  protected boolean isSelectedFolder(String file, String [] folders){

    int len = folders.length;
    for (int i = 0; i < len; i++){
      if (file.equals(folders[i]))
        return true;
    }    
    return false;
  }
  class FileAdapter extends ArrayAdapter<FileEntry> {
    FileAdapter() {
      // Backed by the model list as it is when the adapter is built, so loadFiles makes a new
      // adapter each time it fills the model.
      super(ViewRemoteServices.this, R.layout.folder_row, model);
    }
    public View getView(int position, View convertView, ViewGroup parent) {
      FileEntryWrapper wrapper;
      View row = convertView;
      // Recycled rows carry their wrapper in the tag, so the child views are found only once per
      // row view.
      if (row==null) {
        row=getLayoutInflater().inflate(R.layout.folder_row, null);
        wrapper=new FileEntryWrapper(row);
        row.setTag(wrapper);
      }
      else {
        wrapper=(FileEntryWrapper)row.getTag();
      }

      FileEntry fileEntry=getItem(position);
      row.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_bg_selector));

      wrapper.populateFrom(fileEntry, position);


      return(row);
    }
  }

  @Override
  protected void onStop(){
    super.onStop();
  }

  /**
   * Holds a row's child views, looked up lazily and cached, and binds a FileEntry to them.
   */
  class FileEntryWrapper {
    private TextView title = null;
    private TextView name = null;
    private View row = null;
    private CheckBox bulkCheck = null;
    private RelativeLayout bulkEditGroup = null;

    FileEntryWrapper(View row) {
      this.row=row;
    }

    void populateFrom(FileEntry r, final int position) {
      getTitle().setText(r.service.desc);

      // The row's view id becomes the entry's model index; the context menu reads it back as
      // selectedID.
      row.setId(r.index);
      getBulkEditGroup().setVisibility(View.VISIBLE);
      // State 1 means enabled and shows as checked; any other value shows unchecked.
      getBulkCheck().setChecked((r.service.state == 1 ? true: false)); 
      getBulkCheck().setTag(position);
      // The listener is replaced on every bind, so a recycled row always writes to the entry at
      // its current position.
      getBulkCheck().setOnClickListener(new View.OnClickListener() 
      {

        public void onClick(View v) 
        {

          ListView listView = getListView();
          try{
            // Looks the entry up through the list at the bound position. Any exception, such as a
            // failed cast or database error, is swallowed, which leaves the checkbox and the
            // stored state out of step.
            FileEntry r = (FileEntry)listView.getItemAtPosition(position);
            boolean checked = getBulkCheck().isChecked();

            if (r != null){
              // Writes the new state into the model first, so a redraw keeps the tick, and then
              // persists it by service id.
              r.service.state = (checked ? 1: 0);
              remoteDB.updateRemoteServiceState(ViewRemoteServices.this, r.service.id, r.service.state);

            }


          }catch (Exception e){

          }

        }
      }); 

    }

    TextView getTitle() {
      if (title==null) {
        title=(TextView)row.findViewById(R.id.postTitle);
      }
      return(title);
    }



    TextView getName() {
      if (name==null) {
        name=(TextView)row.findViewById(R.id.comment);
      }
      return(name);
    }

    CheckBox getBulkCheck(){

      if (bulkCheck==null) {
        bulkCheck=(CheckBox)row.findViewById(R.id.bulkCheck);
      }
      return(bulkCheck);
    }

    RelativeLayout getBulkEditGroup(){
      if (bulkEditGroup==null) {
        bulkEditGroup=(RelativeLayout)row.findViewById(R.id.bulkEditGroup);
      }
      return(bulkEditGroup);

    }
  }  
  /**
   * Pairs a database record with its position in the model.
   */
  class FileEntry{
    int index;
    RemoteServiceDBInfoType service;
    FileEntry(int index, RemoteServiceDBInfoType service){
      this.index=index;
      this.service=service;
    }

  }
  /**
   * Runs on a worker thread: replaces one entry's description with the summary string, then posts
   * a redraw to the UI thread through mHandler.
   */
  private void thGetSummary(final int position) {

    FileEntry e = model.get(position);
    e.service.desc = getSummaryStr(position, e.service.desc);
    mHandler.post(mUpdateFileInfoResults);
  }
  private void bgGetSummary(final int position) {
    new Thread() {
      @Override
      public void run() {
        thGetSummary(position);
      }
    }.start();
  }
  /**
   * Walks the first cnt entries on one worker thread and checks the cancel flag before each one.
   * Both flags are cleared when the loop ends, whether it finished or was stopped, so another pass
   * can start.
   */
  private void bgGetAllSummaries(final int cnt) {
    mProcessingSummaryThread = true;
    new Thread() {
      @Override
      public void run() {
        for (int i=0; i<cnt; i++) {
          if (mCancelSummaryThread) {
            break;
          }
          thGetSummary(i);
        }
        mCancelSummaryThread = false;
        mProcessingSummaryThread = false;
      }
    }.start();
  }

  /**
   * Reads the entry through the list at the given position and stores it back into the model at
   * that same index, so the position must be valid in both.
   */
  private void updateSummary(final int position, final String str) {
    ListView view = getListView();
    FileEntry f = (FileEntry)view.getItemAtPosition(position);
    f.service.desc = str;
    model.set(position, f);
  }

  /**
   * Returns the description it is given, so a summary pass leaves the text as it was.
   */
  private String getSummaryStr(final int position, String desc) {    

    return desc;
  }
  /**
   * mHandler was created with the activity, so this runs on the UI thread and can redraw the list;
   * it needs thumbs to be set by loadFiles first.
   */
  final Runnable mUpdateFileInfoResults = new Runnable() {
    public void run() {
      thumbs.notifyDataSetChanged();
    }
  };
  
  private void changeFileStatus (String filename, int ostatus, final int nstatus){
   
  }


}
