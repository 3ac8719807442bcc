/*
 * An Android list screen that browses the device filesystem and hands a chosen file path, a new
 * file name or a set of folder paths back to the activity that launched it. The launching intent's
 * extras pick the mode, and the result is written back into that same intent before setResult and
 * finish. getDirImpl lists a directory and fills a path list whose indexes match the shown rows,
 * so onListItemClick can look up the clicked entry by position. In multi-select, rows carry
 * checkboxes through FileInfoArrayAdapter. saveCheckedItems copies those checks into
 * selectedFoldersList before every directory change and before the result is returned.
 */
package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Each row is either a shortcut (/storage, /mnt, the root, ../), a subdirectory or a file whose
 * extension is in extensionList. What a click does depends on selectionMode and multiSelect.
 */
public class FileDialog extends ListActivity {
	/**
	 * Intent extra keys, read from the launching intent and also used to write results into it.
	 * FOLDER_LIST is both an input (folders already selected in mode 2) and an output.
	 */
	public static final String FOLDER_LIST = "FOLDER_LIST";
	public static final String FOLDER_MAXCOUNT = "FOLDER_MAXCOUNT";
	public static final String START_PATH = "START_PATH";
	public static final String START_NEWFILE = "START_FILE";
	public static final String RESULT_PATH = "RESULT_PATH";
	public static final String SELECTION_MODE = "SELECTION_MODE";
	public static final String MULTI_SELECT = "MULTI_SELECT";
	public static final String MUST_BE_WRITABLE = "MUST_BE_WRITABLE";
	public static final String FILE_TYPE = "FILE_TYPE";

	private static final String ITEM_KEY = "key";
	private static final String ITEM_IMAGE = "image";
	private static final String ROOT = "/";

	/**
	 * Extensions are matched case-insensitively against the text after the last dot of a file
	 * name.
	 */
	private final static String[] supportedFileExtensions = { "csv", "xml", "kml", "kmz", "gpx", "loc", "txt", "pwp",
			"pwpts", "pwr", "pwrte", "pwtrk", "jpg", "jpeg", "png", "gif", "bmp", "wav", "3gp", "flac", "mp3", "xmf",
			"imy", "ogg", "ota", "html", "htm", "db", "bak", "bak1" };
	/**
	 * Used instead of the general list only when FILE_TYPE is 1.
	 */
	private final static String[] supportedMapExtensions = { "prc", "pwmap", "pwm", "kap", "jpg", "jpeg", "png" };

	private String[] extensionList = null;

	/**
	 * Full path of each shown row, in row order, so a clicked list position indexes straight into
	 * it.
	 */
	private List<String> path = null;
	/**
	 * In mode 2 this holds full folder paths gathered across directories; in other multi-select
	 * modes it is rebuilt from the checked files of the current directory only.
	 */
	private List<String> selectedFoldersList = null;
	private TextView myPath;
	private EditText mFileName;
	private LinearLayout layoutSelect;
	private LinearLayout layoutCreate;
	private InputMethodManager inputManager;
	/**
	 * Parent of the directory listed last, used by getDir as the key for restoring the list
	 * position.
	 */
	private String parentPath;
	private String currentPath = ROOT;

	// selection modes: 0 = create file, 1 = open file, 2 = select folder
	private int selectionMode = 0;
	private boolean multiSelect = false;
	private boolean mustBeWritable = false;
	private int fileType;

	private File selectedFile;
	/**
	 * Maps a directory path to the row position last clicked in it, so going back up can scroll to
	 * that row again.
	 */
	private HashMap<String, Integer> lastPositions = new HashMap<String, Integer>();
	/**
	 * Row data for SimpleAdapter in single-select, with the ITEM_KEY and ITEM_IMAGE keys; unused
	 * in multi-select, where fileInfoList takes its place.
	 */
	private ArrayList<HashMap<String, Object>> mList;
	ArrayList<FileInfo> fileInfoList;
	/**
	 * Values of zero or less mean no limit on how many folders may be checked; -1 also lets the
	 * last checked folder be unchecked.
	 */
	private int folderMaxCount = -1;

	private Button selectButton;

	private ArrayAdapter<FileInfo> listAdapter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The result is set to cancelled first, so leaving by back or cancel reports
		// RESULT_CANCELED until a confirm handler replaces it.
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setResult(RESULT_CANCELED, intent);
		setContentView(R.layout.file_dialog_main);
		myPath = (TextView) findViewById(R.id.path);
		mFileName = (EditText) findViewById(R.id.fdEditTextFile);

		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		selectionMode = getIntent().getIntExtra(SELECTION_MODE, 0);
		multiSelect = getIntent().getBooleanExtra(MULTI_SELECT, false);
		// Any value other than 1 (default 65535) falls through to the general extension list.
		fileType = getIntent().getIntExtra(FILE_TYPE, 65535);
		mustBeWritable = getIntent().getBooleanExtra(MUST_BE_WRITABLE, false);
		folderMaxCount = getIntent().getIntExtra(FOLDER_MAXCOUNT, -1);

		// file type 1 shows map files only
		if (fileType == 1) {
			extensionList = supportedMapExtensions;
		} else {
			extensionList = supportedFileExtensions;
		}

		selectButton = (Button) findViewById(R.id.fdButtonSelect);
		// In open mode the select button stays disabled until a file row is clicked and
		// selectedFile is set.
		if (selectionMode == 1) {
			// open mode
			selectButton.setEnabled(false);
			selectButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (selectedFile != null) {
						getIntent().putExtra(RESULT_PATH, selectedFile.getPath());
						setResult(RESULT_OK, getIntent());
						finish();
					}
				}
			});
		}

		final Button newButton = (Button) findViewById(R.id.fdButtonNew);
		newButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setCreateVisible(v);
				mFileName.setText("");
				mFileName.requestFocus();
			}
		});

		layoutSelect = (LinearLayout) findViewById(R.id.fdLinearLayoutSelect);
		layoutCreate = (LinearLayout) findViewById(R.id.fdLinearLayoutCreate);
		final Button newFolderButton = (Button) findViewById(R.id.fdButtonNewFolder);
		newFolderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNewFolderDialog();
			}
		});
		// if multi-select or select folder
		// then show newFolder button
		// else check selection mode
		// if open mode
		// then button new disabled and layoutSelect visible
		// if create mode
		// then layoutCreate visible

		if (multiSelect || selectionMode == 2) {
			newButton.setEnabled(true);
			// enable newFolderButton to allow user to create new folders
			// during folder select
			newFolderButton.setVisibility(View.VISIBLE);
			newFolderButton.setEnabled(true);
			// must set the create view to visible
			layoutCreate.setVisibility(View.VISIBLE);
			layoutSelect.setVisibility(View.GONE);
			// must hide filename label and editable field
			mFileName.setVisibility(View.GONE);
			TextView filenameLabel = (TextView) findViewById(R.id.textViewFilename);
			filenameLabel.setVisibility(View.GONE);
		} else if (selectionMode == 1) {
			// open mode
			newButton.setEnabled(false);
			layoutCreate.setVisibility(View.GONE);
			layoutSelect.setVisibility(View.VISIBLE);
		} else {
			// create mode
			// enable newFolderButton to allow user to create new folders
			// during file create
			newFolderButton.setVisibility(View.VISIBLE);
			newFolderButton.setEnabled(true);
			// must set the create view to visible
			layoutCreate.setVisibility(View.VISIBLE);
			layoutSelect.setVisibility(View.GONE);

			// Create mode may prefill the file name field from the START_NEWFILE extra.
			String startFilename = getIntent().getStringExtra(START_NEWFILE);
			mFileName.setText(startFilename);
		}

		final Button cancelButton = (Button) findViewById(R.id.fdButtonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// In single open mode, cancel only returns from the create bar to the select bar;
				// every other mode closes the screen with the cancelled result.
				if (multiSelect || selectionMode != 1) {
					// multiSelect, create or select folder mode
					finish();
				} else {
					// open mode
					setSelectVisible(v);
				}
			}
		});

		final Button createButton = (Button) findViewById(R.id.fdButtonCreate);
		createButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String[] folderList = null;
				// Folder mode also saves currentPath under the same preference key that onCreate
				// reads, so the next launch without START_PATH opens here.
				if (selectionMode == 2) {
					getIntent().putExtra(MULTI_SELECT, true);
					getIntent().putExtra(RESULT_PATH, currentPath);

					// save default start path to the SharedPreferences
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(FileDialog.this);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("fileselectorStartPath", currentPath);
					editor.commit(); // Commit the edits!

					// Checks on the current screen are merged in first; if nothing at all is
					// selected, the current directory is returned as a single-entry FOLDER_LIST.
					if (multiSelect) {
						saveCheckedItems();
						int itemCount = 0;
						if (selectedFoldersList != null) {
							itemCount = selectedFoldersList.size();
						}
						if (itemCount > 0) {
							String folderName = selectedFoldersList.get(0);
							File requestedFile = new File(folderName);
							String folderPath = requestedFile.getParent();
							folderList = new String[itemCount];
							folderList = selectedFoldersList.toArray(folderList);
							getIntent().putExtra(FOLDER_LIST, folderList);
						} else {
							// must set to current path
							folderList = new String[1];
							folderList[0] = currentPath;
							getIntent().putExtra(FOLDER_LIST, folderList);
						}
						setResult(RESULT_OK, getIntent());
						finish();
					} else {
						// Single folder selection accepts only a directory the app can write to;
						// otherwise an alert is shown and the screen stays open.
						folderList = new String[1];
						File newPath = new File(currentPath);
						if (newPath.canWrite()) {
							folderList[0] = currentPath;
							getIntent().putExtra(FOLDER_LIST, folderList);
							setResult(RESULT_OK, getIntent());
							finish();
						} else {
							readOnlyAlert(currentPath);
						}
					}
				} else {
					// Multi-select file mode returns the checked files as FOLDER_LIST, which is
					// set only when there is at least one, plus currentPath as RESULT_PATH.
					getIntent().putExtra(MULTI_SELECT, multiSelect);
					if (multiSelect) {
						saveCheckedItems();
						getIntent().putExtra(RESULT_PATH, currentPath);

						int itemCount = selectedFoldersList.size();
						if (itemCount > 0) {
							folderList = new String[itemCount];
							folderList = selectedFoldersList.toArray(folderList);
							getIntent().putExtra(FOLDER_LIST, folderList);
						}

						setResult(RESULT_OK, getIntent());
						finish();
					} else if (mFileName.getText().length() > 0) {
						getIntent().putExtra(RESULT_PATH, currentPath + "/" + mFileName.getText());
						setResult(RESULT_OK, getIntent());
						finish();
					}
				}
			}
		});

		// The preselected folders must be loaded before the first getDir call, because getDirImpl
		// asks isSelectedFolder to pre-check matching rows.
		if (selectionMode == 2) {
			// capture list of selected folders in selectedFolders list
			selectedFoldersList = new ArrayList<String>();
			String[] folderList = getIntent().getStringArrayExtra(FOLDER_LIST);

			if (folderList != null) {
				for (String folder : folderList) {
					selectedFoldersList.add(folder);
				}
			}
		}

		// Start directory order: an existing START_PATH, otherwise the saved preference if it is a
		// directory, otherwise external storage, otherwise the root. When START_PATH is given but
		// does not exist, the preference is skipped and the code goes straight to external
		// storage.
		String startPath = getIntent().getStringExtra(START_PATH);
		if ((startPath != null) && (startPath.length() > 0)) {
			// make sure the path exists before using it
			File requestedFile = new File(startPath);
			if (requestedFile.exists()) {
				getDir(startPath);
				return;
			}
		} else {
			// get the currently selected path from preferences
			// is used as a sticky start folder to show last selection
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			if (settings != null) {
				String selectedPath = settings.getString("fileselectorStartPath", null);
				if (selectedPath != null) {
					// make sure path exists and is really a directory
					File currentFile = new File(selectedPath);
					if (currentFile.isDirectory()) {
						// show currently configured path
						getDir(selectedPath);
						return;
					}
				}
			}
		}

		// all else has failed - let's show the SD Card folder unless none exists
		String mPath = Environment.getExternalStorageDirectory().getPath();
		File f = new File(mPath);
		if (f.isDirectory()) {
			getDir(mPath);
		} else {
			getDir(ROOT);
		}

	}

	/**
	 * Shows a one-button error alert naming the folder; the OK handler does nothing but let the
	 * dialog close.
	 */
	private void readOnlyAlert(String folderName) {
		new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcherfree).setTitle(R.string.errorstring)
				.setMessage("[" + folderName + "]\n" + getResources().getString(R.string.folderreadonlystring))
				.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
		return;
	}

	/**
	 * Builds the new folder under currentPath and relists the directory only if mkdirs succeeds. A
	 * name that already exists as a folder or as a file, or a failed create, gives an alert
	 * instead.
	 */
	private void doCreateNewFolder(String folderName) {
		// attempt to create the new folder in the current path
		String folderPath = currentPath + "/" + folderName;
				
		File newFolder = new File(folderPath);
		String folderDesc = "";
		if (newFolder.exists()) {
			// folder already exists
			if (newFolder.isDirectory()) {
				folderDesc = getResources().getString(R.string.folderexistsstring);
			} else {
				// object with folder name is really a file
				folderDesc = getResources().getString(R.string.folderexistsasfilestring);
			}
			new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcherfree).setTitle("[" + folderName + "] " + folderDesc)
								.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			return;
		}

		// folder did not already exist
		if (newFolder.mkdirs()) {
			// Checks are saved before relisting, because getDirImpl replaces fileInfoList and
			// would drop them.
			saveCheckedItems();
			getDir(currentPath);
		} else {
			folderDesc = getResources().getString(R.string.foldercreatefailedstring);
			new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcherfree).setTitle("[" + folderName + "] " + folderDesc)
					.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			
		}
	}

	

	/**
	 * Asks for a folder name in a dialog that cannot be dismissed by touching outside it. The raw
	 * text, even if empty, goes to doCreateNewFolder.
	 */
	public void showNewFolderDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(currentPath);

		alert.setMessage(R.string.folderbrowsenewbutton);
		alert.setCancelable(false);

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				String value = input.getText().toString();
				
				doCreateNewFolder(value);

			}
		}).setNegativeButton(R.string.cancelstring, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// ignore and let alert close
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();

	}

	

	/**
	 * Copies checkbox state from fileInfoList into selectedFoldersList. It does nothing when no
	 * multi-select rows were ever built.
	 */
	private void saveCheckedItems() {
		if (fileInfoList == null) {
			return;
		}

		int fileInfoListSize = fileInfoList.size();

		// Folder mode reconciles rather than rebuilds, so folders checked in other directories are
		// kept. Entries are full paths: checking "b" while in /x adds "/x/b". With folderMaxCount
		// 1 and the list ["/a"], checking "b" in /x replaces the last entry, giving ["/x/b"].
		if (selectionMode == 2) {
			for (int i = 0; i < fileInfoListSize; i++) {
				FileInfo fi = fileInfoList.get(i);
				Boolean isChecked = fi.isChecked();
				boolean isSelectedFolder = isSelectedFolder(fi.getName());
				if (isChecked) {
					if (!isSelectedFolder) {
						// is the selectedFoldersList full?
						// if maxCount exists, then
						// get existing selectedFoldersList
						if (folderMaxCount > 0) {
							int selectedCount = selectedFoldersList.size();
							if (selectedCount >= folderMaxCount) {
								// replace LAST selectedFolder with newly checked folder
								selectedFoldersList.set(folderMaxCount - 1, currentPath + "/" + fi.getName());
							} else {
								// append this folder (name) to the selectedFoldersList
								selectedFoldersList.add(currentPath + "/" + fi.getName());
							}
						} else {
							selectedFoldersList.add(currentPath + "/" + fi.getName());
						}
					}
				} else {
					// is this folder in the list?
					if (isSelectedFolder) {
						// With no limit an unchecked folder is simply removed. With a limit,
						// removal happens only while more than one entry remains, so the list
						// never becomes empty.
						if (folderMaxCount == -1) {
							selectedFoldersList.remove(currentPath + "/" + fi.getName());
						} else {
							// must keep at least one!
							if (selectedFoldersList.size() > 1) {
								selectedFoldersList.remove(currentPath + "/" + fi.getName());
							}
						}
					}
				}
			}
		} else {
			// Other multi-select modes keep only checked file rows from the current directory;
			// folder rows are never collected.
			selectedFoldersList = new ArrayList<String>();
			for (int i = 0; i < fileInfoListSize; i++) {
				FileInfo fi = fileInfoList.get(i);
				Boolean isChecked = fi.isChecked();
				int imageID = fi.getImageID();
				if (isChecked && imageID != R.drawable.folder) {
					selectedFoldersList.add(currentPath + "/" + fi.getName());
				}
			}
		}
	}

	/**
	 * Restores scroll position only when moving up to a shorter path. Example: clicking row 5
	 * "maps" in /sdcard stores lastPositions["/sdcard"]=5. In /sdcard/maps parentPath is /sdcard,
	 * so going back to /sdcard selects row 5 again.
	 */
	private void getDir(String dirPath) {

		boolean useAutoSelect = dirPath.length() < currentPath.length();
		Integer position = lastPositions.get(parentPath);

		getDirImpl(dirPath);

		if (position != null && useAutoSelect)
			getListView().setSelection(position);
	}

	/**
	 * Compares currentPath + "/" + name with each stored path. It can only return true in folder
	 * mode.
	 */
	protected boolean isSelectedFolder(String addName) {
		if (selectionMode == 2) {
			String newFolder = currentPath + "/" + addName;
			for (String selectedFolder : selectedFoldersList) {
				if (newFolder.equals(selectedFolder)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The shortcut rows, directories and files are appended to item, path and the row list in the
	 * same order, which keeps list positions and path indexes aligned.
	 */
	private void getDirImpl(final String dirPath) {

		currentPath = dirPath;

		final List<String> item = new ArrayList<String>();
		path = new ArrayList<String>();

		
		if (multiSelect) {
			fileInfoList = new ArrayList<FileInfo>();
		} else {
			mList = new ArrayList<HashMap<String, Object>>();
		}
		File f = new File(currentPath);

		File[] files = f.listFiles();
		// listFiles gives null for a path that is not a readable directory, so the listing falls
		// back to the root.
		if (files == null) {
			currentPath = ROOT;
			f = new File(currentPath);
			files = f.listFiles();
		}
		myPath.setText(getText(R.string.location) + ": " + currentPath);

		// Shortcut rows are added only below the root. /storage and /mnt appear when they exist
		// and are not the current directory; ../ maps to the parent path.
		if (!currentPath.equals(ROOT)) {
			// add "/storage" and "/mnt" as OPTIONS
			if (!currentPath.equals("/storage")) {
				File checkPath = new File("/storage");
				if (checkPath.exists()) {
					item.add("/storage");
					addItem("/storage", R.drawable.folder);
					path.add("/storage");
				}
			}
			if (!currentPath.equals("/mnt")) {
				File checkPath = new File("/mnt");
				if (checkPath.exists()) {
					item.add("/mnt");
					addItem("/mnt", R.drawable.folder);
					path.add("/mnt");
				}
			}

			item.add(ROOT);
			addItem(ROOT, R.drawable.folder);
			path.add(ROOT);

			item.add("../");
			addItem("../", R.drawable.folder);
			path.add(f.getParent());
			parentPath = f.getParent();

		}

		// TreeMaps sort names in case-sensitive String order, so names starting with capitals come
		// before lowercase ones. Keys are names within one directory, so they cannot collide.
		TreeMap<String, String> dirsMap = new TreeMap<String, String>();
		TreeMap<String, String> dirsPathMap = new TreeMap<String, String>();
		TreeMap<String, String> filesMap = new TreeMap<String, String>();
		TreeMap<String, String> filesPathMap = new TreeMap<String, String>();

		if (files != null) {
			for (File file : files) {

				// Hidden and unreadable entries are never shown.
				if (file.isHidden() || !file.canRead()) {
					continue;
				}

				if (file.isDirectory()) {
					String dirName = file.getName();
					dirsMap.put(dirName, dirName);
					dirsPathMap.put(dirName, file.getPath());
				} else {
					String fileName;

					fileName = file.getName();
					// A name without a dot gives lastIndexOf -1, so the whole name is compared:
					// "README" becomes "readme", which matches nothing. "Track.GPX" becomes "gpx",
					// which does match.
					String fileNameLwr = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length())
							.toLowerCase();
					// determine whether to show file based on chosen extension(s)
					for (String extension : extensionList) {
						if (extension.toLowerCase().contentEquals(fileNameLwr)) {
							filesMap.put(fileName, fileName);
							filesPathMap.put(fileName, file.getPath());
						}
					}
				}
			}
		}
		// tailMap("") covers the whole map and yields values in sorted key order.
		item.addAll(dirsMap.tailMap("").values());
		item.addAll(filesMap.tailMap("").values());
		path.addAll(dirsPathMap.tailMap("").values());
		path.addAll(filesPathMap.tailMap("").values());

		// fill the list with folders first, then files
		if (multiSelect) {
			if (fileInfoList != null) {
				for (String dirName : dirsMap.tailMap("").values()) {
					// In multi-select, folder rows start checked when their full path is already
					// in selectedFoldersList; file rows always start unchecked.
					boolean isSelectedFolder = isSelectedFolder(dirName);
					fileInfoList.add(new FileInfo(dirName, R.drawable.folder, isSelectedFolder));
				}

				for (String fileName : filesMap.tailMap("").values()) {
					fileInfoList.add(new FileInfo(fileName, R.drawable.file, false));
				}
			}
			listAdapter = new FileInfoArrayAdapter(this, fileInfoList);
			setListAdapter(listAdapter);
		} else {
			SimpleAdapter fileList;

			fileList = new SimpleAdapter(this, mList, multiSelect ? R.layout.selectfolder_dialog_row
					: R.layout.file_dialog_row, new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] {
					R.id.fdrowtext, R.id.fdrowimage });

			for (String dirName : dirsMap.tailMap("").values()) {
				addItem(dirName, R.drawable.folder);
			}

			for (String fileName : filesMap.tailMap("").values()) {
				addItem(fileName, R.drawable.file);
			}

			fileList.notifyDataSetChanged();

			setListAdapter(fileList);
			// Single choice mode lets the clicked row stay highlighted as the current selection.
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

	}

	/**
	 * Appends one row to whichever row list the current mode uses; it must be called after
	 * getDirImpl has created that list.
	 */
	private void addItem(String fileName, int imageId) {
		if (multiSelect) {
			fileInfoList.add(new FileInfo(fileName, imageId, false));
		} else {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put(ITEM_KEY, fileName);
			item.put(ITEM_IMAGE, imageId);
			mList.add(item);
		}
	}

	/**
	 * The clicked position indexes path, which holds the shortcut targets as well, so ../ and /
	 * navigate like ordinary folders. Entering a folder saves the position clicked and the checks
	 * made here before relisting.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		File file = new File(path.get(position));
		if (!multiSelect && selectionMode == 1) {
			setSelectVisible(v);
		}
		if (file.isDirectory()) {
			if (!multiSelect && selectionMode == 1) {
				selectButton.setEnabled(false);
			}
			if (file.canRead()) {
				lastPositions.put(currentPath, position);
				// folder item was selected - save checked items
				saveCheckedItems();
				getDir(path.get(position));
			} else {
				new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcherfree)
						.setTitle("[" + file.getName() + "] " + getText(R.string.cant_read_folder))
						.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		}
		// selection of a file
		else {
			// if multiSelect or folder selection
			// then no action when user selects file
			if (multiSelect || selectionMode == 2) {
				// make sure file is not highlighted
				// otherwise user may think file selection was allowed
				v.setSelected(false);
			} else {
				selectedFile = file;
				v.setSelected(true);
				// Open mode enables the select button for this file; create mode copies the file
				// name into the name field so it can be overwritten.
				if (selectionMode == 1) {
					selectButton.setEnabled(true);
				} else if (selectionMode == 0) {
					mFileName.setText(selectedFile.getName());
				}
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In single open mode, back first closes the create bar and consumes the key; otherwise
		// the default handling closes the screen with the cancelled result.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (!multiSelect && selectionMode == 1) {
				selectButton.setEnabled(false);
			}
			// singleSelect of a file to be opened
			if (!multiSelect && selectionMode == 1) {
				if (layoutCreate.getVisibility() == View.VISIBLE) {
					layoutCreate.setVisibility(View.GONE);
					layoutSelect.setVisibility(View.VISIBLE);
					return true;
				}
			}
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Both layout switches hide the soft keyboard and disable select, so a file must be clicked
	 * again before select can be used.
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
	 * Returns the current multi-select rows with their check states as the object kept across a
	 * configuration change; null if no multi-select list was built.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {

		return fileInfoList;
	}

	/**
	 * Draws multi-select rows with a checkbox, icon and name. Folder and file bitmaps are decoded
	 * once per adapter and shared by all rows.
	 */
	private class FileInfoArrayAdapter extends ArrayAdapter<FileInfo> {
		private Bitmap folderImage;
		private Bitmap fileImage;
		private LayoutInflater inflater;

		public FileInfoArrayAdapter(Context context, List<FileInfo> objects) {
			super(context, R.layout.selectfolder_dialog_row, R.id.fdrowtext, objects);
			inflater = LayoutInflater.from(context);

			folderImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder);
			fileImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.file);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileInfo fileInfo = getItem(position);

			final CheckBox chk;
			TextView txt;
			ImageView img;

			// New rows store their child views in a FileInfoViewHolder tag; recycled rows take
			// them from that tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.selectfolder_dialog_row, null);
				txt = (TextView) convertView.findViewById(R.id.fdrowtext);
				chk = (CheckBox) convertView.findViewById(R.id.checkbox);
				img = (ImageView) convertView.findViewById(R.id.fdrowimage);
				convertView.setTag(new FileInfoViewHolder(txt, img, chk));

				// note that the checkbox listener will only be set once
				chk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						boolean isChecked = cb.isChecked();
						FileInfo fileInfo = (FileInfo) cb.getTag();
						fileInfo.setChecked(isChecked);

						deselectOtherItems(fileInfo);
					}
				});

			} else {
				FileInfoViewHolder viewHolder = (FileInfoViewHolder) convertView.getTag();
				chk = viewHolder.getCheckBox();
				txt = viewHolder.getTextView();
				img = viewHolder.getImageView();
			}

			String name = fileInfo.getName();
			if (multiSelect) {
				// Folder mode allows checking folders only; other modes allow checking files only.
				// The root and ../ rows are never checkable.
				if ((selectionMode == 2 && fileInfo.getImageID() == R.drawable.file) ||
					(selectionMode != 2 && fileInfo.getImageID() == R.drawable.folder) ||
					name.equals(ROOT) || name.equals("../")) {
					chk.setVisibility(View.INVISIBLE);
				} else {
					chk.setVisibility(View.VISIBLE);
				}
			} else {
				// hide the checkbox as it is not used
				chk.setVisibility(View.INVISIBLE);
			}
			chk.setChecked(fileInfo.isChecked());
			chk.setTag(fileInfo);

			// is item checked?
			chk.setChecked(fileInfo.isChecked());

			txt.setText(fileInfo.getName());

			int id = fileInfo.getImageID();
			img.setId(id);

			// set default image
			if (id == R.drawable.folder) {
				img.setImageBitmap(folderImage);
			} else {
				img.setImageBitmap(fileImage);
			}

			return convertView;

		}

	}

	/**
	 * Enforces the folder limit on screen. Only when folderMaxCount is positive and
	 * selectedFoldersList already holds that many entries are all other visible rows unchecked.
	 * The count comes from the last saveCheckedItems, not from checks made since. Example: with a
	 * limit of 1 and ["/a"] saved, checking a row clears every other visible row.
	 */
	private void deselectOtherItems(FileInfo fileInfo) {
		// we're multiSelect; different processing depending on mode
		if (multiSelect) {
			if (selectedFoldersList == null || folderMaxCount <= 0 || selectedFoldersList.size() < folderMaxCount) {
				// we will allow multiple selections
				return;
			}
		} else {
			// this is not a multi-file select so simply return
			return;
		}
		

		ListView list = getListView();
		int itemFirst = list.getFirstVisiblePosition();

		int itemCount = list.getChildCount();

		// Only rows currently on screen are visited; rows scrolled out of view keep their check
		// state. Rows are matched by name.
		for (int i = 0; i < itemCount; i++) {
			View v = list.getChildAt(i);

			if (v != null) {
				FileInfoViewHolder viewHolder = (FileInfoViewHolder) v.getTag();
				CheckBox cb = viewHolder.getCheckBox();
				FileInfo fi = (FileInfo) cb.getTag();
				String name = fi.getName();
				if (!name.equals(fileInfo.getName())) {
					fi.setChecked(false);
					cb.setChecked(false);
				}
			}
		}
	}

	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	private class FileInfoViewHolder {
		private TextView textView;
		private ImageView imageView;
		private CheckBox checkBox;

		public FileInfoViewHolder() {

		}

		public FileInfoViewHolder(TextView textView, ImageView imageView, CheckBox checkBox) {
			this.checkBox = checkBox;
			this.textView = textView;
			this.imageView = imageView;
		}

		public CheckBox getCheckBox() {
			return checkBox;
		}

		public void setCheckBox(CheckBox checkBox) {
			this.checkBox = checkBox;
		}

		public TextView getTextView() {
			return textView;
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
	 * One multi-select row. imageID is the drawable resource that also serves as the folder or
	 * file marker, and toString returns the name for ArrayAdapter's default text.
	 */
	private class FileInfo {
		private String name = "";
		private int imageID = 0;
		private boolean checked = false;

		public FileInfo() {

		}

		public FileInfo(String name, int imageID) {
			this.name = name;
			this.imageID = imageID;
		}

		public FileInfo(String name, int imageID, boolean checked) {
			this.name = name;
			this.imageID = imageID;
			this.checked = checked;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getImageID() {
			return imageID;
		}

		public void setImageID(int imageID) {
			this.imageID = imageID;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		@Override
		public String toString() {
			return name;
		}

		public void toggleChecked() {
			checked = !checked;
		}
	}

}
