/*
 * A list screen for browsing folders on a remote server and choosing either a file, a name to save
 * under, or one or more folders; the choice goes back to the caller in the launching intent's
 * extras. onCreate reads the mode extras, wires the buttons and calls getDir, which records the
 * target folder in currentPath and sends an HTTP GET. The handler passes the reply to
 * httpStringRequestCompleted, which parses the JSON on the UI thread and calls displayFiles to
 * rebuild the rows. Checkbox states live in fileInfoList until saveCheckedItems copies them into
 * selectedFoldersList as full paths, so it must run before currentPath changes.
 */
package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result intent is the launching intent itself: handlers add FOLDER_LIST, RESULT_PATH and
 * MULTI_SELECT extras to it before calling setResult.
 */
public class RemoteFileSelector extends ListActivity {

	private static final String TAG = "RemoteFileSelector";
	/**
	 * Keys for intent extras. START_PATH picks the first folder listed, and FOLDER_LIST both seeds
	 * the checked folders in mode 2 and carries the chosen paths back.
	 */
	public static final String START_PATH = "START_PATH";
	public static final String RESULT_PATH = "RESULT_PATH";
	public static final String SELECTION_MODE = "SELECTION_MODE";
	public static final String FILE_TYPE = "FILE_TYPE";
	public static final String START_NEWFILE = "START_FILE";
	public static final String MULTI_SELECT = "MULTI_SELECT";
	public static final String FOLDER_LIST = "FOLDER_LIST";
	public static final String MUST_BE_WRITABLE = "MUST_BE_WRITABLE";
	/**
	 * When this extra is absent, onCreate uses -1, which means no limit on checked folders.
	 */
	public static final String FOLDER_MAXCOUNT = "FOLDER_MAXCOUNT";
	private static final String ROOT = "";
	private String parentPath;
	private String currentPath = ROOT;
	/**
	 * onCreate treats every value other than 1 and 2 as save mode.
	 */
	private int selectionMode = 0;			//0 = save 1 = open only, 2 = directory book only
	private boolean multiSelect = false;

	/**
	 * Set only by tapping a file row in single-select mode. When concatenated into the open-mode
	 * result path, its toString supplies the name.
	 */
	private FileInfo selectedFile;

	private int fileType;

	private EditText mFileName;
	/**
	 * Rows of the current folder. In both adapters the row order is the same as the list order, so
	 * onListItemClick can index it by the tapped position.
	 */
	ArrayList<FileInfo> fileInfoList;
	/**
	 * Raw entries parsed from the last server reply; null until the first reply is handled.
	 */
	ArrayList<RemoteFileInfo> remoteFileInfoList;
	/**
	 * Row maps backing the SimpleAdapter in single-select mode. addItem fills it.
	 */
	private ArrayList<HashMap<String, Object>> mList;
	private ArrayAdapter<FileInfo> listAdapter;

	// List of selected folders in multi select mode
	private List<String> selectedFoldersList = new ArrayList<String>();

	private Button selectButton;

	private LinearLayout layoutSelect;
	private LinearLayout layoutCreate;
	private InputMethodManager inputManager;
	/**
	 * Chosen in onCreate from FILE_TYPE; displayFiles keeps only files whose extension is in this
	 * list.
	 */
	private String[] extensionList = null;

	/**
	 * Matched without regard to case against the text after a name's last dot.
	 */
	private static final String[] supportedFileExtensions = new String[]
	{	
		"zip","csv","xml","kml","kmz","gpx","loc","txt","pwp", "pwpts", "pwr", "pwrte", "pwtrk","jpg","jpeg","png","gif","bmp","wav", "3gp", "flac", "mp3", "xmf", "imy", "ogg", "ota"
	};

	private static final String[] supportedMapExtensions = new String[]
	{	
		"prc", "pwmap", "pwm", "kap",  "jpg","jpeg","png"
	};

	private TextView myPath;
	private static final String ITEM_KEY = "key";
	private static final String ITEM_IMAGE = "image";
	private static final String ITEM_ISDIRECTORY = "isDirectory";

	/**
	 * Maps a folder path to the row last tapped in it, so the list can scroll back there when the
	 * user returns up to that folder.
	 */
	private HashMap<String, Integer> lastPositions = new HashMap<String, Integer>();

	/**
	 * Read only by saveCheckedItems in mode 2 and by deselectOtherItems.
	 */
	private int folderMaxCount = -1;				//If this is set to a positive integer  it is used as the maximum number of folders allowed to be checked.
	boolean useAutoSelection = false;
	Integer position = -1;								//Position of the last selected row before current 
	/**
	 * Reads the mode extras, sets which panel and buttons are visible, and installs the click
	 * handlers. It then starts loading the first folder, whose rows appear only after the reply
	 * arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		// Preset so that leaving through back, Cancel or finish without an explicit choice reports
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED, i);

		setContentView(R.layout.file_dialog_main);

		myPath = (TextView) findViewById(R.id.path);
		mFileName = (EditText) findViewById(R.id.fdEditTextFile);

		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		selectionMode = getIntent().getIntExtra(SELECTION_MODE, 0);

		multiSelect= getIntent().getBooleanExtra(MULTI_SELECT, false);

		// A FILE_TYPE of 1 selects the map extensions; any other value, including the default used
		// here, selects the general list.
		fileType = getIntent().getIntExtra(FILE_TYPE, 65535);

		folderMaxCount = getIntent().getIntExtra(FOLDER_MAXCOUNT, -1);

		if (fileType == 1)			//map files
		{
			this.extensionList = supportedMapExtensions;
		}
		else
		{
			this.extensionList = supportedFileExtensions;
		}
		selectButton = (Button) findViewById(R.id.fdButtonSelect);
		// In open mode Select stays disabled until a file row is tapped. The result is
		// currentPath, a slash and the file name; for example, /maps and a.kap give /maps/a.kap.
		if (selectionMode == 1)
		{
			selectButton.setEnabled(false);
			selectButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (selectedFile != null) {
						String[] folders = new String[1]; 
						folders[0] = currentPath + "/" +  selectedFile;
						getIntent().putExtra(FOLDER_LIST, folders);
						setResult(RESULT_OK, getIntent());
						finish();
					}
				}
			});
		}
		// New only switches to the create panel and clears the name field, ready for typing.
		Button button = (Button) findViewById(R.id.fdButtonNew);
		button.setOnClickListener(new View.OnClickListener() {


			public void onClick(View v) {
				setCreateVisible(v);

				mFileName.setText("");
				mFileName.requestFocus();
			}
		});

		layoutSelect = (LinearLayout) findViewById(R.id.fdLinearLayoutSelect);
		layoutCreate = (LinearLayout) findViewById(R.id.fdLinearLayoutCreate);
		Button newFolderButton = (Button) findViewById(R.id.fdButtonNewFolder);
		newFolderButton.setOnClickListener(new View.OnClickListener() {


			public void onClick(View v) {
				showNewFolderDialog();
			}
		});

		// In folder mode or multi-select the create panel is shown without the name field, so
		// Create returns the checked folders or the current folder.
		if (multiSelect || (selectionMode == 2) )
		{
			button.setEnabled(true);
			newFolderButton.setVisibility(View.VISIBLE);
			newFolderButton.setEnabled(true);
			layoutCreate.setVisibility(View.VISIBLE);
			layoutSelect.setVisibility(View.GONE);
			mFileName.setVisibility(View.GONE);
			TextView fileNameLabel = (TextView) findViewById(R.id.textViewFilename);
			fileNameLabel.setVisibility(View.GONE);
		}
		else if (selectionMode == 1)
		{
			button.setEnabled(false);
			layoutCreate.setVisibility(View.GONE);
			layoutSelect.setVisibility(View.VISIBLE);
		}
		else					//save mode
		{
			newFolderButton.setVisibility(View.VISIBLE);
			newFolderButton.setEnabled(true);
			layoutCreate.setVisibility(View.VISIBLE);
			layoutSelect.setVisibility(View.GONE);
			// Save mode fills the name field in advance from START_NEWFILE.
			String newfile = getIntent().getStringExtra(START_NEWFILE);
			mFileName.setText(newfile);
		}

		button = (Button) findViewById(R.id.fdButtonCancel);
		button.setOnClickListener(new View.OnClickListener() {


			public void onClick(View v) {
				// In single-select open mode, Cancel only swaps back to the select panel; in every
				// other mode it closes the screen with the preset cancel result.
				if (!multiSelect && (selectionMode == 1))
				{
					setSelectVisible(v);
				}
				else
				{
					finish();
				}
			}
		});

		button = (Button) findViewById(R.id.fdButtonCreate);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Folder mode always reports MULTI_SELECT as true and RESULT_PATH as currentPath,
				// whatever the multiSelect extra was.
				if (selectionMode == 2)
				{
					getIntent().putExtra(MULTI_SELECT, true);
					getIntent().putExtra(RESULT_PATH, currentPath);
					if (multiSelect)
					{
						// Copies the current folder's checkboxes into selectedFoldersList before
						// it is read; until then, checks in this folder exist only on the rows.
						saveCheckedItems();
						int nFolders = selectedFoldersList.size();
						if ( nFolders > 0)
						{
							String firstRoot = selectedFoldersList.get(0);
							new File(firstRoot).getParent();

							String [] foldersArray = new String[nFolders];
							foldersArray = selectedFoldersList.toArray(foldersArray);
							getIntent().putExtra(FOLDER_LIST,foldersArray );
						}
						else			/// only root selected
						{
							String [] foldersArray = new String[1];
							foldersArray[0] = currentPath;
							getIntent().putExtra(FOLDER_LIST,foldersArray );
						}
						setResult(RESULT_OK, getIntent());
						finish();
					}
					else		/// single path selection button
					{
						// A remote folder cannot be tested for writing here, so it is returned as chosen.
						String [] foldersArray = new String[1];
						foldersArray[0] = currentPath;
						getIntent().putExtra(FOLDER_LIST,foldersArray );
						setResult(RESULT_OK, getIntent());
						finish();

					}

				}
				else
				{
					// Outside folder mode, MULTI_SELECT is returned as the caller passed it.
					getIntent().putExtra(MULTI_SELECT, multiSelect);
					if (multiSelect)
					{
						saveCheckedItems();
						getIntent().putExtra(RESULT_PATH, currentPath);
						// If nothing is checked, no FOLDER_LIST extra is added, but the result is
						// still RESULT_OK, with RESULT_PATH alone.
						int nFolders = selectedFoldersList.size();
						if ( nFolders > 0)
						{
							String [] foldersArray = new String[nFolders];
							foldersArray = selectedFoldersList.toArray(foldersArray);
							getIntent().putExtra(FOLDER_LIST,foldersArray );

						}
						setResult(RESULT_OK, getIntent());
						finish();
					}
					else
					{
						// An empty name does nothing and leaves the screen open; otherwise the
						// result is currentPath, a slash and the typed name.
						if (mFileName.getText().length() > 0) {
							String [] foldersArray = new String[1]; 
							foldersArray[0] = currentPath + "/" + mFileName.getText();
							getIntent().putExtra(FOLDER_LIST, foldersArray);
							setResult(RESULT_OK, getIntent());
							finish();
						}

					}
				}
			}
		});

		if (selectionMode == 2)			///initialize selected folders list from previous selection 
		{
			selectedFoldersList = new ArrayList();			////create the arrayList	
			String[] paths = getIntent().getStringArrayExtra(FOLDER_LIST);			//get the previously selected paths coming in if any
			if (paths != null)
			{
				// The incoming paths are full paths, so isSelectedFolder can match them and show
				// those folders as checked when they are listed.
				for (String path : paths)
				{
					selectedFoldersList.add(path);
				}
			}
		}

		// Starts the first listing request; the rows appear later, from the reply handler.
		String startPath = getIntent().getStringExtra(START_PATH);
		// If the start path is absent, browsing starts at the root.
		if (startPath != null)
		{
			getDir(startPath);
		}
		else
		{
			getDir(ROOT);
		}

	}

	/**
	 * Shows the server's message in square brackets; the OK button only closes the dialog.
	 */
	private void errorMessageAlert(String output)
	{
		new AlertDialog.Builder(this)
		.setIcon(R.mipmap.ic_launcherfree)
		.setTitle(R.string.errorstring)
		.setMessage("["+ output + "]\n")
		.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();

	}

	/**
	 * Asks for a folder name, with the current path as the title, and passes the text to
	 * doCreateNewFolder. The listing is not requested again afterwards.
	 */
	public void showNewFolderDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(currentPath);
		builder.setMessage(R.string.folderbrowsenewbutton);
		builder.setCancelable(false);
		final EditText input = new EditText(this); 
		builder.setView(input);
		builder.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String folderName = input.getText().toString();
				doCreateNewFolder(folderName);
			}
		}).setNegativeButton(R.string.cancelstring, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Merges the checkbox states of the current rows into selectedFoldersList, storing each as
	 * currentPath plus a slash plus the name. In folder mode the merge keeps selections made in
	 * other folders; in other modes the list is rebuilt from this folder's checked non-folder
	 * rows.
	 */
	private void saveCheckedItems()
	{
		// Before the first listing is shown there are no rows, so the list is left as it is.
		if (this.fileInfoList == null)
		{
			return;
		}
		if (selectionMode == 2)
		{
			for (int i=0; i < fileInfoList.size(); i++)
			{
				FileInfo fi = fileInfoList.get(i);
				Boolean b = fi.isChecked();					//get the state check box for this item
				// The match uses the full path, so a folder with the same name under another
				// parent is not counted.
				boolean inList = isSelectedFolder(fi.getName());
				if (b)
				{
					if (!inList)							//if this entry is checked and it isn't already in the list
					{
						// At the limit, a newly checked folder replaces the last entry. For
						// example, with a limit of 2 and [/a, /b] held, checking /c gives [/a,
						// /c].
						if (folderMaxCount > 0)
						{
							if (selectedFoldersList.size() >= folderMaxCount)	//if we are at the limit of folder counts
							{
								selectedFoldersList.set(folderMaxCount-1, currentPath + "/" +  fi.getName());
								continue;
							}
						}
						selectedFoldersList.add(currentPath + "/" +  fi.getName());
					}
				}
				else					//this entry is not checked by user
				{
					if (inList)			//if the item was in the array remove it
					{
						// With a limit set, unchecking removes a path only while more than one is
						// held, so the last remaining selection is kept.
						if (folderMaxCount == -1)							// no limit on the folder count so just remove it
						{
							selectedFoldersList.remove(currentPath + "/" +  fi.getName());
						}
						else 
						{
							if (selectedFoldersList.size() > 1)				//there is more than one item in the array so it is OK to remove it from the array
							{
								selectedFoldersList.remove(currentPath + "/" +  fi.getName());
							}
						}
					}
				}
			}
		}
		else					//multi but not DIR_ONLY
		{
			// A fresh list, so files checked in an earlier folder are dropped. Rows that carry the
			// folder icon are skipped.
			selectedFoldersList = new ArrayList();
			for (int i=0; i < fileInfoList.size(); i++)
			{
				FileInfo fi = fileInfoList.get(i);
				Boolean b = fi.isChecked();
				if (b && (fi.imageID != R.drawable.folder))
				{
					selectedFoldersList.add(currentPath + "/" +  fi.getName());
				}
			}
		}
	}			

	/**
	 * Records the target as currentPath and asks the server for its listing. Rows and the path
	 * label change only when the reply arrives.
	 */
	private void getDir(String dirPath)
	{
		// A request for "/" is mapped onto ROOT, the form used when the root is requested
		// directly.
		if (dirPath.equals("/"))
		{
			dirPath = "";			
		}

		useAutoSelection = false;
		// A shorter path means the user moved up, for example from /a/b to /a, so the row
		// remembered for /a is restored after the listing.
		if (dirPath.length()<currentPath.length())		//we have moved up one level so use auto selection to put previous selectionHere
		{
			useAutoSelection = true;
		}

		// null when no row in the target folder has been tapped before.
		position = lastPositions.get(dirPath);
		this.currentPath = dirPath;
		String urlStr = "https://remote-files.example/gpstracker/getdirectory.php";
		String encodedPath;
		try
		{
			// The path is URL-encoded so that slashes and spaces pass through the query string; if
			// encoding fails, the raw path is sent.
			encodedPath = URLEncoder.encode(this.currentPath, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			encodedPath = this.currentPath;
		}
		String params = "userID=" + Globals.mLoginUserID + "&path=" + encodedPath;
		// The handler forwards only messages tagged 266 or 275, so this tag is what routes the
		// reply back to httpStringRequestCompleted.
		iIssueHTTPGetString(urlStr, params, 266, 0);
	}

	/**
	 * Compares currentPath plus a slash plus the name with each stored path; outside folder mode
	 * it always returns false.
	 */
	protected boolean isSelectedFolder(String name)
	{
		boolean inArray = false;

		if (selectionMode == 2)
		{
			String itemPath = currentPath + "/" +  name;
			for (String path : selectedFoldersList)
			{
				if (itemPath.equals(path))
				{
					inArray = true;
					break;
				}
			}
		}
		return inArray;
	}

	/**
	 * Rebuilds the rows from remoteFileInfoList: a "/" row when not at the root, then folders,
	 * then files with a listed extension, each group sorted by name. Multi-select uses
	 * FileInfoArrayAdapter over fileInfoList; otherwise a SimpleAdapter over mList gets the same
	 * rows in the same order.
	 */
	private void displayFiles() {		///this function has a list of HashMaps that has a key and an icon

		fileInfoList = new ArrayList< FileInfo>();
		// In multi-select mode mList is not reset, because only fileInfoList is used there.
		if (!multiSelect)
		{
			mList = new ArrayList<HashMap<String, Object>>();
		}
		// With no listing, currentPath goes back to the root and the previous adapter stays on
		// screen.
		if ((this.remoteFileInfoList) == null)			///no listing received
		{
			this.currentPath = ROOT;
			return;
		}
		myPath.setText(getText(R.string.location) + ": " +  this.currentPath);

		//  The "/" entry is used to indicate a move up to the root
		if (!currentPath.equals(ROOT))
		{
			// The "/" row goes into both lists so that positions stay aligned between them.
			int iRes = R.drawable.folder;
			fileInfoList.add(new FileInfo("/", true, iRes, false));
			if (!multiSelect)
			{
				addItem("/", true, iRes);
			}
		}

		// TreeMaps sort the names, and two entries with the same name collapse into one row.
		TreeMap<String, String> dirNameTree = new TreeMap<String, String>();
		TreeMap<String, String> dirPathTree = new TreeMap<String, String>();
		TreeMap<String, String> fileNameTree = new TreeMap<String, String>();
		TreeMap<String, String> filePathTree = new TreeMap<String, String>();

		//  Each entry in remote file remoteFileInfoList[] is checked to see if we should make it part of the map
		if (remoteFileInfoList != null){
			for (RemoteFileInfo remoteFileInfo : remoteFileInfoList){
				if (remoteFileInfo.isDirectory()) {
					String dirName = remoteFileInfo.getName();
					dirNameTree.put(dirName,dirName);
					dirPathTree.put(dirName, currentPath);
				}
				else{
					String rawName = remoteFileInfo.getName();
					// The extension is the text after the last dot. track.GPX gives GPX, which
					// matches gpx; a name with no dot, such as README, is compared whole and
					// matches nothing.
					String fileName = rawName.substring(rawName.lastIndexOf(".")+1, rawName.length());
					String fileNameToCheck = fileName.toLowerCase();

					for (String ext : extensionList)
					{
						if (ext.toLowerCase().contentEquals(fileNameToCheck))
						{
							fileNameTree.put(rawName, rawName);
							filePathTree.put(rawName, currentPath);
						}
					}
				}
			}
		}

		//  At this point all the entries are in the TreeMaps so we just need to add them to the List.  Directories
		//  first and then files.
		if (fileInfoList != null)
		{
			// Folders are added before files. A folder starts checked if its full path is already
			// in selectedFoldersList.
			for (String directory : dirNameTree.tailMap("").values()) {
				boolean isSelected = isSelectedFolder(directory);
				fileInfoList.add(new FileInfo(directory, true, R.drawable.folder, isSelected));
			}
			for (String file : fileNameTree.tailMap("").values()) {
				fileInfoList.add(new FileInfo(file, false, R.drawable.file, false));
			}
		}

		if (multiSelect)
		{
			listAdapter = new FileInfoArrayAdapter(this, fileInfoList);
			setListAdapter(listAdapter);
		}
		else
		{
			// Maps each row's ITEM_KEY to the row text and ITEM_IMAGE to the row icon.
			SimpleAdapter fileList = new SimpleAdapter(this, mList,
					(multiSelect ? R.layout.selectfolder_dialog_row : R.layout.file_dialog_row),
					new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] {
					R.id.fdrowtext, R.id.fdrowimage });

			for (String directory : dirNameTree.tailMap("").values()) {            
				int iRes = R.drawable.folder;
				addItem(directory, true , iRes);
			}

			for (String file : fileNameTree.tailMap("").values()) {            
				int iRes = R.drawable.file;
				addItem(file, false, iRes);
			}

			fileList.notifyDataSetChanged();
			setListAdapter(fileList);
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE); 

		}

		// The row position is restored only when moving up, and only if a row was tapped in that
		// folder before.
		if	((position != null) && (useAutoSelection))
		{
			getListView().setSelection(position);			///restore the previous row position
		}

    }
	/**
	 * Parses a reply of the form status, path and a data array of objects with name and type. OK
	 * lists the entries. EMPTY, any other status, and any parse failure all show an empty folder;
	 * other statuses also show an alert with msg.
	 */
	public void httpStringRequestCompleted (final int idRef, final int arg, final HttpGetStringInfo result)
	{
		// The Thread is used only as a Runnable, and its run executes on the UI thread, where
		// views may be changed.
		runOnUiThread(new Thread()
		{
			public void run()
			{
				try{
					Log.d( TAG, "RemoteFileSelector httpStringRequestCompleted isRef: " + idRef + " result: " + result.outString);

					JSONObject json = new JSONObject(result.outString);


					String status = json.getString("status");

					// Reset before the status is checked, so every outcome other than OK shows an
					// empty folder.
					remoteFileInfoList = new ArrayList<RemoteFileInfo>();

					if (status.equals("OK"))
					{

						String path = json.getString("path");
						Log.d( TAG, "RemoteFileSelector sharing user status: " + status + " path: " + path);

						JSONArray data = json.getJSONArray("data");            	

						for (int i=0; i < data.length(); i++){
							JSONObject obj    = data.getJSONObject(i);

							// An entry that fails to parse is logged and skipped, and the
							// remaining entries are still listed.
							try
							{
								//get the elements of this folder
								String name =  obj.getString("name");
								// Only a type of "dir" marks a folder; any other type is treated
								// as a file.
								Boolean isDirectory = obj.getString("type").equals("dir");
								remoteFileInfoList.add(new RemoteFileInfo(name, isDirectory));
								Log.d( TAG,"remoteFileInfoList[ "+i+"]" +  "  name: " + name);

							}
							catch (Exception e)
							{
								Log.d( TAG,"RemoteFileSelector" + " [" +i+ "]: " );
								e.printStackTrace();
							}

						}

						//  update display
						displayFiles();

					}
					//  All other status values are treated as errors
					else {
						// "msg" is read before the EMPTY test, so a non-OK response without "msg"
						// ends in the JSONException branch and the folder is shown as empty.
						String msg = json.getString("msg");
						//  EMPTY is not an error so just display an empty folder which is what remoteFileInfoList size == 0 will give you.
						if (status.equals("EMPTY")) {
							Log.d( TAG,"RemoteFileSelector getdirectory users EMPTY LIST ");
							displayFiles();
						}
						else {
							Log.d( TAG,"RemoteFileSelector getdirectory users UNRECOGNIZED OR ERROR: "  + msg );
							errorMessageAlert(msg);
							displayFiles();

						}
					}

				} catch (JSONException e) {
					Log.d( TAG,"RemoteFileSelector getdirectory  users ERROR: ");
					e.printStackTrace();
					remoteFileInfoList = new ArrayList<RemoteFileInfo>();
					displayFiles();
				}

				catch (Exception e) {
					Log.d( TAG,"RemoteFileSelector getdirectory  users ERROR: ");
					e.printStackTrace();
					remoteFileInfoList = new ArrayList<RemoteFileInfo>();
					displayFiles();
				}
			}
		}			);

	}

	/**
	 * Passes each reply on by its tag: arg1 is the request tag, arg2 is passed along as the second
	 * argument, and obj holds the result.
	 */
	private Handler handler = new Handler()										///this just reroutes the result
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if ((msg.arg1 == 266) || (msg.arg1 == 275))
			{
				HttpGetStringInfo result = (HttpGetStringInfo) msg.obj;
				httpStringRequestCompleted(msg.arg1, msg.arg2, result);
			}

		}
	};

	/**
	 * Appends the parameters after a question mark, with spaces turned into plus signs, and starts
	 * an HttpGetToString with this handler and the tag. It returns 1 once the request is started,
	 * or -1 if building the URL throws.
	 */
	private int iIssueHTTPGetString(String urlStr, String params,  int arg, long callbackPtr){

		int isRef = -1;
		if ((params != null) && (params.length()>0))
		{
			try { 
				urlStr = urlStr + "?" + params.replace(" ", "+");		//spaces are not encoded here so replace them
			}
			catch(Exception e)
			{
				return -1;
			}
		}
		Log.d( TAG,"RemoteFilesSelector iIssueHTTPGetString: " + urlStr);
		HttpGetToString hsr = new HttpGetToString(handler, urlStr, arg);
		hsr.setarg(arg);
		hsr.setCallbackPtr(callbackPtr);

		//  Start the thread so the request is issued.  The response to the request will
		//  be handled on a separate thread.
		hsr.start();
		isRef =1;

		return isRef;
	}

	/**
	 * In single-select mode, adds a row map for the SimpleAdapter; in multi-select mode, adds an
	 * unchecked FileInfo instead.
	 */
	private void addItem(String fileName, boolean isDirectory, int imageId) {			///this is called to add the key and icon to HashMap
		if (multiSelect)
		{
			fileInfoList.add(new FileInfo(fileName, isDirectory,  imageId, false));
		}
		else
		{
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put(ITEM_KEY, fileName);
			item.put(ITEM_IMAGE, imageId);
			item.put(ITEM_ISDIRECTORY, imageId);
			mList.add(item);
		}
	}

	/**
	 * Takes the FileInfo at the tapped position, which is valid in both adapters because their
	 * rows are in the same order. A folder row saves the checks and opens that folder; a file row
	 * becomes the selection in single-select modes.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {


		FileInfo fi = (FileInfo) fileInfoList.get(position);
		if (!multiSelect && (selectionMode == 1))
		{
			setSelectVisible(v);
		}

		if (fi.isDirectory())	{
			if (!multiSelect)
			{
				if (selectionMode == 1)
				{
					selectButton.setEnabled(false);
				}
			}
			// Remember the position in this folder for when we move back up
			this.lastPositions.put(this.currentPath, position);

			// Must run before getDir changes currentPath, because the full paths it stores are
			// built from currentPath.
			saveCheckedItems();
			if (fi.getName().equals("/"))
			{
				getDir(ROOT);
			}
			else if (fi.getName().equals("../"))
			{
				getDir(this.currentPath.substring(this.currentPath.lastIndexOf('/')));
			}
			else
			{
				// For example, /maps and the row topo give /maps/topo.
				getDir(this.currentPath +"/"+ fi.getName());
			}
		}
		else {
			// In checkbox modes a tap on a file row only clears its highlight; choices are made on
			// the checkbox itself.
			if (multiSelect || (selectionMode == 2))
			{
				v.setSelected(false);
			}
			else
			{
				selectedFile = fi;
				v.setSelected(true);
				if (selectionMode == 1)
				{
					selectButton.setEnabled(true);
				}
				if (selectionMode == 0)
				{
					mFileName.setText(selectedFile.getName());
				}

			}
		}
	}

	/**
	 * In single-select open mode, Back disables Select and, if the create panel is showing, swaps
	 * back to the select panel instead of leaving. Otherwise Back is handled the normal way.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {				///soft key back
			{
				if (!multiSelect && (selectionMode == 1))
				{
					selectButton.setEnabled(false);
				}
				if (!multiSelect && (selectionMode == 1) && (layoutCreate.getVisibility() == View.VISIBLE))
				{
					layoutCreate.setVisibility(View.GONE);
					layoutSelect.setVisibility(View.VISIBLE);
				}
				else
				{
					return super.onKeyDown(keyCode, event);
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Both panel switchers also hide the keyboard and disable Select, so a file must be tapped
	 * again before it can be chosen.
	 */
	private void setCreateVisible(View v) {
		layoutCreate.setVisibility(View.VISIBLE);
		layoutSelect.setVisibility(View.GONE);

		inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		selectButton.setEnabled(false);
	}

	private void setSelectVisible(View v) {
		layoutCreate.setVisibility(View.GONE);
		layoutSelect.setVisibility(View.VISIBLE);

		inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		selectButton.setEnabled(false);
	}

	/**
	 * Hands the current rows to the platform to keep across a configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return this.fileInfoList;
	}

	/**
	 * Once the folder limit is reached, clears every visible checkbox except the one for fi, both
	 * on screen and in its FileInfo. The size checked is the saved list, which changes only in
	 * saveCheckedItems. For example, with a limit of 1 and /a saved, checking b clears the other
	 * visible boxes.
	 */
	private void deselectOtherItems(FileInfo fi)
	{
		//Get the number of visible rows.  We have to step through them and turn off their checkboxes
		if (multiSelect && ((folderMaxCount) > 0) && (selectedFoldersList.size() >= folderMaxCount) )
		{
			ListView  lv = getListView();
			lv.getFirstVisiblePosition();
			// Counts only the row views currently attached to the list, so rows scrolled off
			// screen keep their checked state.
			int count = lv.getChildCount();

			for (int i=0; i<count; i++)
			{
				View v = lv.getChildAt(i);
				if (v!= null)
				{
					FileInfoViewHolder holder =  (FileInfoViewHolder) v.getTag();
					CheckBox cb = holder.getCheckBox();
					FileInfo checkFI = (FileInfo) cb.getTag();
					if (!checkFI.getName().equals(fi.getName()))
					{
						checkFI.setChecked(false);					
						cb.setChecked(false);
					}
				}
			}
		}
	}

	/**
	 * Decodes the folder and file bitmaps once per adapter and shares them across all rows.
	 */
	private class FileInfoArrayAdapter extends ArrayAdapter<FileInfo> {

		private Bitmap folderImage, fileImage;
		private LayoutInflater inflater;

		public FileInfoArrayAdapter(Context context, List<FileInfo> objects) {
			super(context, R.layout.selectfolder_dialog_row, R.id.fdrowtext, objects);
			inflater = LayoutInflater.from(context);
			folderImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder);
			fileImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.file);

		}
		/**
		 * Reuses row views through FileInfoViewHolder. The checkbox's tag is set to the current
		 * FileInfo on every bind, so after a view is recycled a click still updates the right
		 * entry.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are reused through a view holder

			FileInfo fi = getItem(position);
			FileInfoViewHolder holder;
			CheckBox cb;
			TextView textView; 
			ImageView imageView;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.selectfolder_dialog_row,null);
				textView    = (TextView) convertView.findViewById(R.id.fdrowtext);
				cb          = (CheckBox) convertView.findViewById(R.id.checkbox);
				imageView   = (ImageView) convertView.findViewById(R.id.fdrowimage);

				holder = new FileInfoViewHolder(textView, imageView, cb);
				convertView.setTag(holder);
				// Attached once per new row view; it reads the tag when clicked rather than
				// holding on to a FileInfo.
				cb.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						// Get the checked state from the checkbox
						boolean checked = cb.isChecked();
						// Access the fileinformation for this checkbox
						FileInfo changedFI = (FileInfo) cb.getTag();
						// Set the checked state of the information
						changedFI.setChecked(checked);
						deselectOtherItems(changedFI);
					}
				});
			} else {
				holder = (FileInfoViewHolder) convertView.getTag();
				cb = holder.getCheckBox();
				textView = holder.getTextView();
				imageView = holder.getImageView();
			}

			String filename = fi.getName();

			// Because && binds tighter than ||, the checkbox is hidden for files in folder mode,
			// for folders in other modes, and for navigation rows. For example, folder x in folder
			// mode shows a box.
			if (!multiSelect)
			{
				cb.setVisibility(View.INVISIBLE);
			}
			else if ((selectionMode == 2) && ((fi.imageID == R.drawable.file) )
					|| ((selectionMode != 2) && (fi.imageID == R.drawable.folder) )
					|| (filename.equals("/")) || (filename.equals("../")))
			{
				cb.setVisibility(View.INVISIBLE);							///if it is a file and we are selecting folders or vice versa don't show the checkbox
			}
			else
			{
				cb.setVisibility(View.VISIBLE);								///show the checkbox
			}
			cb.setChecked(fi.isChecked());				///if it is checked that sets that up
			// Set on every bind so that a recycled view points at the item it is showing now.
			cb.setTag(fi);
			// Apply values to views
			cb.setChecked(fi.isChecked());
			textView.setText(fi.getName());

			int iRes = fi.getImageID();
			imageView.setId(iRes);

			// Any image id other than the folder drawable gets the file bitmap.
			if (iRes == R.drawable.folder)
			{
				imageView.setImageBitmap(folderImage);

			}
			else
			{
				imageView.setImageBitmap(fileImage);

			}
			return convertView;
		}
	}   

	private void doCreateNewFolder(String newFolderName)												///remote folder creation is not implemented
	{
	}

	/**
	 * Holds a row's child views so that getView does not look them up again each time the row is
	 * reused.
	 */
	private class FileInfoViewHolder
	{
		private CheckBox checkBox;
		private TextView textView;  
		private  ImageView imageView;


		public FileInfoViewHolder() {}
		public FileInfoViewHolder(TextView textView, ImageView imageView, CheckBox checkBox)
		{
			this.checkBox = checkBox;
			this.textView = textView;
			this.imageView = imageView;
		}
		public CheckBox getCheckBox() {
			return this.checkBox;
		}
		public void setCheckBox(CheckBox checkBox) {
			this.checkBox = checkBox;
		}
		public TextView getTextView() {
			return this.textView;
		}
		public void setTextView(TextView textView) {
			this.textView = textView;
		}
		public ImageView getImageView() {
			return imageView;
		}
		public void setImageView(ImageView imageView) {
			this.imageView = imageView;
		}

	}

	/**
	 * Row model shared by both adapters. Its image id doubles as its kind: saveCheckedItems and
	 * getView compare it with the folder and file drawables. toString returns the name.
	 */
	private class FileInfo {

		@SuppressWarnings("unused")
		public FileInfo()
		{

		}
		public FileInfo(String fileName, boolean isDirectory, int imageId)
		{
			this.name = fileName;
			this.imageID = imageId;
			this.isDirectory = isDirectory;
		}
		public FileInfo(String fileName, boolean isDirectory, int imageId, boolean checked)
		{
			this.name = fileName;
			this.imageID = imageId;
			this.checked = checked;
			this.isDirectory = isDirectory;
		}
		private String name = "";
		private int imageID = 0;		
		private boolean checked = false;
		private boolean isDirectory = false;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getImageID() {
			return imageID;
		}

		public void setImageID(int imageId) {
			this.imageID = imageId;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public boolean isDirectory() {
			return isDirectory;
		}

		public void SetIsDirectory(boolean isDirectory) {
			this.isDirectory = isDirectory;
		}		


		@Override
		public String toString() {
			return this.name;
		}

		public void toggleChecked() {
			checked = !checked;
		}
	}

	/**
	 * One entry of the server listing: its name, and whether its type was "dir".
	 */
	private class RemoteFileInfo {
		private String name;
		private boolean isDirectory;

		public RemoteFileInfo(String name, boolean isDirectory)
		{
			this.name = name;
			this.isDirectory = isDirectory;
		}

		public String getName() {
			return name;
		}

		public boolean isDirectory() {
			return isDirectory;
		}
	}

}
