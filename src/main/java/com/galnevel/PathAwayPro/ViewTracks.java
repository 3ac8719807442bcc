package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.FileProvider;

import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.commonsware.cwac.thumbnail.ThumbnailBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ViewTracks extends PWListActivity {
	/**
	 * Binds the entries of model to R.layout.row. The list given to the ArrayAdapter constructor
	 * is its backing store, so the Filter below changes what is shown by clearing and refilling
	 * model in place.
	 */
	class FileAdapter extends ArrayAdapter<FileEntry> {
		FileAdapter() {
			// A new FileAdapter is built on every loadFiles call, so it always wraps the model
			// list that loadFiles has just filled.
			super(ViewTracks.this, R.layout.row, model);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its FileEntryWrapper in its tag, so the wrapper's cached child
			// views are reused instead of being looked up again.
			View row = convertView;
			FileEntryWrapper wrapper = null;

			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.row, null);

				wrapper = new FileEntryWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (FileEntryWrapper) row.getTag();
			}

			FileEntry currentObject = getItem(position);
			// Rows that applyFilters marks hidden are collapsed to one pixel and GONE rather than
			// removed, so list positions still match model indexes.
			if (currentObject.isHidden == true) {
				row.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 1));
				row.setVisibility(View.GONE);
			} else {
				row.setVisibility(View.VISIBLE);
				row.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,
						ListView.LayoutParams.WRAP_CONTENT));
			}

			// When a track or route is being followed (state 1 forward, -1 reverse), the followed
			// database gets the active background. Every other row gets the disabled or normal
			// selector, based on isDisabled.
			if ((gDBType.equals("track") || gDBType.equals("route"))
					&& (gFollowTrack == 1 || gFollowTrack == -1)) {
				if (currentObject.fullName.equals(gFollowTrackName)) {
					row.setBackground(
							ViewTracks.this.getResources().getDrawable(R.drawable.list_bg_activeselector) );
					
				} else {
					if (currentObject.isDisabled != 0)
						row.setBackground(
								ViewTracks.this.getResources().getDrawable(R.drawable.list_bg_disabledselector) );

					else
						row.setBackground(ViewTracks.this.getResources().getDrawable(R.drawable.list_bg_selector) );
				}
			} else {
				if (currentObject.isDisabled != 0)
					row.setBackground(
							ViewTracks.this.getResources().getDrawable(R.drawable.list_bg_disabledselector) );

				else
					row.setBackground(ViewTracks.this.getResources().getDrawable(R.drawable.list_bg_selector) );
			}

			// populateFrom also stores the position as the row's view id, which the context menu
			// and bulk-checkbox code read back with getId.
			wrapper.populateFrom(currentObject, position);

			return (row);
		}

		@Override
		public Filter getFilter() {
			// The constraint is split into a search type and lowercase text. With a null
			// constraint the type is 0 and the text is empty.
			Filter generatedFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					int typeSearch = 0;
					String search = "";
					if (constraint != null) {
						String strConstraint = constraint.toString();
						typeSearch = getTypeSearch(strConstraint);
						search = getSearchStrByType(typeSearch, strConstraint);
					}

					FilterResults filterResults = new FilterResults();
					List<FileEntry> tempList = new ArrayList<FileEntry>();

					// Without an active search, or with a search of at most two characters and no
					// activity filter, every record is listed, minus disabled ones when they are
					// hidden. Example: "ab" lists everything, while "abc" is matched per record
					// through compareDBRecord. With an activity filter set, even an empty search
					// goes through per-record matching.
					if (searchState == 0 || (search.length() <= 2 && activityFilterIconStr.length() == 0)) {
						if (gShowDisabledDatabases == 0) {
							for (int i = 0; i < gDBRecords.size(); i++) {
								FileEntry currentObject = gDBRecords.get(i);
								if (currentObject.isDisabled == 0)
									tempList.add(currentObject);
							}
							filterResults.count = tempList.size();
							filterResults.values = tempList;
						} else {
							// When disabled records are shown and model already holds as many
							// entries as gDBRecords, returning null makes publishResults return at
							// once, so the current order is left as it is.
							if (gDBRecords.size() == model.size())
								return null;
							filterResults.count = gDBRecords.size();
							// values refers to gDBRecords itself. publishResults only copies its
							// entries into model, so gDBRecords keeps its database-index order.
							filterResults.values = gDBRecords;
						}
						return filterResults;
					} else {
						for (int i = 0; i < gDBRecords.size(); i++) {
							FileEntry currentObject = gDBRecords.get(i);

							// A record is kept when compareDBRecord matches and the record is
							// either enabled or disabled records are being shown.
							if (compareDBRecord(typeSearch, search, currentObject))
								if (gShowDisabledDatabases != 0 || currentObject.isDisabled == 0)
									tempList.add(currentObject);
						}
						filterResults.count = tempList.size();
						filterResults.values = tempList;

						Log.e("VALUES", filterResults.values.toString());
						return filterResults;
					}
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// A null result comes only from the early return in performFiltering and means
					// model needs no change.
					if (results == null)
						return;

					int itemsize = model.size();
					int resultSize = results.count;
					
					// model is refilled in place because it is the adapter's backing list. It is
					// then re-sorted and the follow and active indexes recomputed, because those
					// indexes are positions in model.
					model.clear();
					model.addAll((ArrayList<FileEntry>) results.values);

					sortList();
					getCurrentActiveIndexes();

					notifyDataSetChanged();
					getListView().invalidateViews();
				}
			};

			return generatedFilter;
		}
	}

	/**
	 * Wraps one list row. Each getter looks up its child view on first use and caches it in a
	 * field, so a row bound many times searches its view tree only once per child.
	 */
	class FileEntryWrapper {
		private TextView author = null;
		private TextView comment = null;
		private TextView categories = null;
		private TextView timeLabel = null;
		private TextView status = null;
		private TextView postTitle = null;
		private ImageView avatar = null;
		private View row = null;
		private CheckBox bulkCheck = null;
		private RelativeLayout bulkEditGroup = null;

		FileEntryWrapper(View row) {
			this.row = row;
		}

		void populateFrom(final FileEntry fileEntry, final int position) {

			// A position at or past the end of model gets no data; the row's detail views are
			// hidden and the method returns.
			if (position >= model.size()) {
				getBulkEditGroup().setVisibility(View.GONE);

				getTimeLabel().setVisibility(View.INVISIBLE);
				getComment().setVisibility(View.GONE);
				getStatus().setVisibility(View.GONE);
				getPostTitle().setVisibility(View.INVISIBLE);
				getAvatar().setVisibility(View.GONE);

				return;
			}
			getTimeLabel().setVisibility(View.VISIBLE);

			getPostTitle().setVisibility(View.VISIBLE);
			getAvatar().setVisibility(View.VISIBLE);

			// get the database record index
			final int dbRecordID = fileEntry.index;

			// The summary text in fileEntry.comment is rendered as italic HTML in the time label;
			// the separate comment view stays hidden.
			getTimeLabel().setText(Html.fromHtml("<i>" + fileEntry.comment + "</i>"));
			getComment().setVisibility(View.GONE);
			getStatus().setVisibility(View.GONE);

			String titleStr = generateTitle(fileEntry, position);
			getPostTitle().setText(titleStr);

			// Save the list index so we can access it correctly later
			row.setId(Integer.valueOf(position));

			// Checkboxes are visible in both bulk-edit and show-on-map modes. In show-on-map mode
			// they mirror the entry's showOnMap flag; otherwise they mirror checkedFiles at the
			// record's database index.
			if (inModeration || inShowOnMap)
				getBulkEditGroup().setVisibility(View.VISIBLE);
			else
				getBulkEditGroup().setVisibility(View.GONE);

			if (inShowOnMap)
				getBulkCheck().setChecked(fileEntry.showOnMap);
			else
				getBulkCheck().setChecked(Boolean.parseBoolean(checkedFiles.get(dbRecordID)));
			
			getBulkCheck().setTag(Integer.valueOf(position));
			// The listener captures this binding's dbRecordID and position. A recycled row gets a
			// fresh listener the next time it is bound.
			getBulkCheck().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					boolean newState = getBulkCheck().isChecked();
					// The size check skips the update when the database index lies outside
					// checkedFiles. After an update the moderation bar is re-evaluated, and in
					// show-on-map mode the new state is also sent to the native layer.
					if (dbRecordID < checkedFiles.size()) {
						checkedFiles.set(dbRecordID, String.valueOf(newState));
						showOrHideModerateButtons();
						if (inShowOnMap)
							showOnMap(position, newState);
					}
				}
			});

			try {
				// A resource id of 0 means no icon matches the activity, so the placeholder is
				// shown. Any failure is reported in an error dialog by goBlooey.
				int avatarResId = Util.getActivityIconResID(fileEntry.activity);
				if (avatarResId == 0)
					getAvatar().setImageResource(R.drawable.placeholder);
				else
					getAvatar().setImageResource(avatarResId);
			} catch (Throwable t) {
				goBlooey(t);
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

			// The text size is reapplied on every call, scaled by Globals.gFontMulFactor; a factor
			// of 1.5 gives 15 px.
			status.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10.0f * Globals.gFontMulFactor);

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
			if (bulkCheck == null) {
				bulkCheck = (CheckBox) row.findViewById(R.id.bulkCheck);
			}

			return (bulkCheck);
		}

		RelativeLayout getBulkEditGroup() {
			if (bulkEditGroup == null) {
				bulkEditGroup = (RelativeLayout) row.findViewById(R.id.bulkEditGroup);
			}

			return (bulkEditGroup);
		}
	}

	/**
	 * One database record. index is its position in the native list for gDBType, and also in
	 * gDBRecords and checkedFiles. name is the shown name: the display name, or the file name
	 * without its path. fullName is the path compared against the followed, active, store-points
	 * and selected-map names. isHidden is set by applyFilters, and isDisabled is 0 or 1.
	 */
	class FileEntry {
		int index = 0;
		long dbID = 0;
		String name = "";
		String fullName = "";
		String status = "";
		String comment = "";
		String dateCreated = "";
		String activity = "";
		String displayName = null;
		boolean showOnMap = false;
		boolean isHidden = false;
		int isDisabled = 0;

		/**
		 * comment holds the summary and stays empty until the summary thread fills it.
		 */
		FileEntry(int indexIn, long dbIDIn, String nameIn, String fullIn, String displayNameIn, String commentIn,
				String statusIn, String dateCreatedIn, String activityIn, boolean showOnMapIn, int isDisabledIn) {
			index = indexIn;
			dbID = dbIDIn;
			name = nameIn;
			fullName = fullIn;
			status = statusIn;
			comment = commentIn;
			dateCreated = dateCreatedIn;
			activity = activityIn;
			showOnMap = showOnMapIn;
			displayName = displayNameIn;
			isDisabled = isDisabledIn;
		}
	}

	private final static String TAG = "TracksDialog";

	private ThumbnailAdapter thumbs = null;

	/**
	 * The view ids inside each row that the ThumbnailAdapter handles.
	 */
	private static final int[] IMAGE_IDS = { R.id.avatar };

	/**
	 * model holds the rows currently listed, in sorted order; gDBRecords holds every record of
	 * gDBType in database-index order. Both lists share the same FileEntry objects.
	 */
	private ArrayList<FileEntry> model = null;
	private ArrayList<FileEntry> gDBRecords = null;
	private String id = "";
	private String accountName = "";
	private String sUsername = "";
	private String sPassword = "";

	// include a list of file names to indicate if the file has been selected
	private Vector<String> checkedFiles;

	private String moderateErrorMsg = "";
	private FileAdapter fileAdapter;
	public HashMap<String, HashMap<?, ?>> allFiles = new HashMap<String, HashMap<?, ?>>();
	/**
	 * Dialog ids handled by onCreateDialog; they are shown with showDialog and closed with
	 * dismissDialog in the delete paths.
	 */
	public int ID_DIALOG_DELETING = 3;
	public int ID_DIALOG_EXPORTING = 4;
	public boolean initializing = true;
	public int selectedID = 0;
	public int rowID = 0;
	private int numRecords = 0;

	boolean loadMore = false;
	int totalFiles = 0;
	String gDBType = "track";
	int sBlogId;
	int alertsToLoad = 30;
	private int checkedFileTotal = 0;
	private boolean inModeration = false;
	private boolean inShowOnMap = false;
	public int[] changedStatuses;
	public Object[] origFiles;

	private ViewSwitcher switcher;
	/**
	 * visBar records which top bar is showing: TOPBAR_SEARCH while searching, 0 when none.
	 */
	private int TOPBAR_DATABASES = 1;
	private int TOPBAR_SEARCH = 2;
	int visBar = 0;

	/**
	 * lastTopVisItem is the first visible row, as reported by the scroll listener. It is used to
	 * restore the scroll position after a reload and to choose where SummaryThread starts.
	 */
	private int lastTopVisItem = -1;
	private int lastVisItemCount = 0;

	private String searchText = null;
	/**
	 * searchState becomes 1 once a search or activity filter is applied and returns to 0 in
	 * clearSearch. The Filter and loadFiles apply search text only while it is nonzero.
	 */
	private int searchState = 0;

	/**
	 * The follow state from the native layer; the code treats 1 as following forward and -1 as
	 * following in reverse.
	 */
	private int gFollowTrack = 0;
	private String gFollowTrackName = "";
	private String gActiveTrackName = "";
	private String gStorePointsName = "";

	private String gLocDistUnits;
	private String gSpeedUnits;
	/**
	 * Multiplies stored distances into the user's distance units in formatDist and the average
	 * speed in getSummaryStr.
	 */
	private double gDistUnitsMultiplier = 1.0f;
	/**
	 * 0 keeps records whose isDisabled is set out of model; any other value lists them.
	 */
	private int gShowDisabledDatabases = 0;

	private final Handler mHandler = new Handler();
	private boolean mProcessingSummaryThread = false;

	private String gSelectedMapName;

	private String gExportFolder = null;
	private String gExportFmt = "kml";
	private String gExportDest = "file";

	private boolean fromNotification = false;
	private String deviceName = null;
	private boolean waitingForSearchEdit = false;
	private boolean interruptSearch = false;
	/**
	 * MODE_SELECT makes a row tap pick a database and finish; MODE_MANAGE enables the bottom bar,
	 * the context menu and the bulk tools.
	 */
	private int gMode = MODE_MANAGE;
	private static int MODE_SELECT = 1;
	private static int MODE_MANAGE = 0;

	String[] gRecentList = null;
	private int gOperatorMode = 3;
	String activityFilterIconStr = "";

	/**
	 * COMMAND_SEARCHFILTER and the HTTPREQUEST_ codes are compared with message.arg1 in handler.
	 * The MENU_ ids serve both as context-menu item ids and as request codes checked in
	 * onActivityResult.
	 */
	private final static int COMMAND_SEARCHFILTER = 298;
	private final static int HTTPREQUEST_UPLOADFILE = 257;
	private final static int HTTPREQUEST_DOWNLOADFILE = 282;
	private final static int MENU_VIEW_DETAILS = 1;

	private final static int MENU_FOLLOW_FORWARD = 2;
	private final static int MENU_FOLLOW_REVERSE = 3;

	private final static int MENU_FOLLOW_OFF = 4;
	private final static int MENU_ACTIVATE = 5;
	private final static int MENU_DELETE = 6;

	private final static int MENU_EXPORT = 7;
	private final static int MENU_IMPORT = 8;

	private final static int MENU_EDIT_DETAILS = 9;
	private final static int MENU_VIEW_POINTS = 10;
	private final static int MENU_SHOW = 11;
	private final static int MENU_RECALC = 12;
	private final static int MENU_STORE_NEW_POINTS_HERE = 13;
	private final static int MENU_FOLLOW = 14;
	private final static int MENU_DUPLICATE = 15;
	private final static int MENU_REPAIR = 16;

	private final static int MENU_CALIBRATEMAP = 17;
	private final static int MENU_UPLOAD = 19;
	private final static int MENU_DISABLED = 21;
	private final static int MENU_FILTER_ACTIVITY = 20;
	private final static int MENU_RESTORE = 18;

	/**
	 * Spinner positions, in the same order as the labels added in setDatabasesSpinner and the
	 * switch in onItemSelected.
	 */
	private final static int DBTYPEINDEX_MAP = 0;
	private final static int DBTYPEINDEX_ROUTE = 1;

	private final static int DBTYPEINDEX_TRACK = 2;
	private final static int DBTYPEINDEX_POINTDB = 3;
	private final static int EXPORT_REQUEST_SAVE = 33;
	private final static int IMPORT_REQUEST_LOAD = 34;
	PathAwayDB pathAwayDB;
	ListActivity thisactivity;
	private static boolean gExportZipAllFiles = false;
	NativeLib nativeLib;

	private int summaryPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisactivity = this;
		this.deviceName = Globals.getDeviceName();

		setContentView(R.layout.viewdatabaseslist);

		// Extras are optional. A missing dbType keeps "track", and a missing mode keeps
		// MODE_MANAGE.
		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			id = bundle.getString("id");
			accountName = bundle.getString("accountName");

			bundle.getString("activateTab");
			fromNotification = bundle.getBoolean("fromNotification", false);
			gDBType = bundle.getString("dbType", gDBType);
			gMode = bundle.getInt("mode", MODE_MANAGE);
		}
		try {
			// A stored sort order is restored; if reading it fails, the default gSortBy of 0
			// (native order) is kept.
			SharedPreferences ePrefs = PreferenceManager.getDefaultSharedPreferences(this);
			gSortBy = ePrefs.getInt("dblistsortby", gSortBy);
		} catch (Exception e) {
		}
	}

	/**
	 * Persists gSortBy under "dblistsortby", the key onCreate reads back.
	 */
	void saveSortPrefs() {
		SharedPreferences eDetailsSP = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		SharedPreferences.Editor prefsEditor;
		if (eDetailsSP != null) {
			prefsEditor = eDetailsSP.edit();
			prefsEditor.putInt("dblistsortby", gSortBy);
			prefsEditor.commit();
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The unit labels and multiplier are read from nativeLib before the first load, because
		// loadFiles starts summaries that format distances and speeds with them.
		pathAwayDB = getPathAwayDB();

		nativeLib = ((PathAwayApp) this.getApplicationContext()).getNativeLib();
		nativeLib.setActiveActivity(this);

		gLocDistUnits = nativeLib.getDistUnitsLabel();
		gSpeedUnits = nativeLib.getSpeedUnitsLabel();
		gDistUnitsMultiplier = nativeLib.getDistUnitsMultiplyer();
		gRecentList = nativeLib.getRecentActivitiesList();
		gShowDisabledDatabases = nativeLib.getShowDisabledDatabases();
		if (Globals.edition == Globals.EDITION_CRAWFISHER)
			gOperatorMode = nativeLib.getOperatorMode();

		// A footer pairing a load button with a progress view; tapping the button flips the
		// switcher to the progress view. initListView passes it to removeFooterView.
		switcher = new ViewSwitcher(this);
		View.OnClickListener loadingListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switcher.showNext();
			}
		};
		Button loadMoreButton = (Button) View.inflate(this, R.layout.list_footer_btn, null);
		loadMoreButton.setText("load_more");
		loadMoreButton.setOnClickListener(loadingListener);
		View progressView = View.inflate(this, R.layout.list_footer_progress, null);
		switcher.addView(loadMoreButton);
		switcher.addView(progressView);

		// List listeners are attached before showDataBaseList runs the first loadFiles.
		initListView();
		showDataBaseList();

		Spinner dbsPicker = (Spinner) findViewById(R.id.databasesID);
		// Spinner positions 0 to 3 map to map, route, track and point database. Selecting the type
		// already shown does nothing, so the initial selection set by setDatabasesSpinner does not
		// reload the list.
		dbsPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

				String newDBType = null;
				switch (position) {
				case 0:
					newDBType = "map";
					break;
				case 1:
					newDBType = "route";
					break;
				case 2:
					newDBType = "track";
					break;
				case 3:
					newDBType = "pointdb";
					break;
				}
				if (newDBType == null)
					return;

				if (!newDBType.equals(gDBType)) { // behavior when item
													// selected
					gDBType = newDBType;
					showDataBaseList();
					toggleModeButtons();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Both bulk modes start off. Bulk edit and show-on-map exclude each other, and each toggle
		// switches the other one off.
		inShowOnMap = false;
		inModeration = false;
		toggleModeButtons();

		ImageButton refreshButton = (ImageButton) findViewById(R.id.refreshComments);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		ToggleButton bulkEditButton = (ToggleButton) findViewById(R.id.bulkEdit);
		bulkEditButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inModeration = !inModeration;
				if (inModeration)
					inShowOnMap = false;

				toggleModeButtons();
				showOrHideBulkCheckBoxes();
				showOrHideModerateButtons();
			}
		});
		
		Button bulkShowOnMapButton = (Button) findViewById(R.id.bulkShowOnMap);
		ImageButton activityFilterButton = (ImageButton) findViewById(R.id.activityfilter);

		if (Globals.edition == Globals.EDITION_CRAWFISHER) {
			activityFilterButton.setVisibility(View.GONE);
		}

		// In select mode the bottom bar is hidden and none of the new, delete, export,
		// show-on-map, activity-filter or search listeners in the else branch are attached.
		if (gMode == MODE_SELECT) {
			RelativeLayout bottombar = (RelativeLayout) findViewById(R.id.bottombar);
			bottombar.setVisibility(View.GONE);
		} else {
			if (Globals.edition == Globals.EDITION_CRAWFISHER) {
				bulkShowOnMapButton.setVisibility(View.GONE);
			} else {

				bulkShowOnMapButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Pro feature
						if (Globals.edition < Globals.EDITION_PRO) {
							iReportFeatureUpgrade(3,
									"Set visibility of multiple tracks and routes on the map.\n\n" + getResources().getString(R.string.featureonlyinprostring));
						} else {
							inShowOnMap = !inShowOnMap;

							if (inShowOnMap) {
								inModeration = false;
							}
							toggleModeButtons();
							showOrHideBulkCheckBoxes();
							showOrHideModerateButtons();
						}
					}
				});

				activityFilterButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showActivityFilterDialog();
					}
				});
			}

			Button newDatabaseButton = (Button) findViewById(R.id.newDatabase);
			newDatabaseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					newDatabaseCommand();
				}
			});

			ImageButton deleteButton = (ImageButton) findViewById(R.id.deleteComment);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ListView listView = getListView();
					// The first visible row is recorded before a bulk delete so the list can
					// return near it after reloading.
					lastTopVisItem = listView.getFirstVisiblePosition();

					// -1 tells confirmDelete to delete every checked record rather than one row.
					confirmDelete(-1);
				}
			});
			{
				ImageButton exportButton = (ImageButton) findViewById(R.id.exportButton);
				exportButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Maps cannot be exported, so the button does nothing for them; typeDest 0
						// means a file export.
						if (!gDBType.equals("map"))
							ViewTracks.this.doStartExport(0);
					}
				});
			}
			ImageButton searchButton = (ImageButton) findViewById(R.id.searchButton);
			searchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Globals.edition == Globals.EDITION_CRAWFISHER)
						toggleSearchMode();
					else {
						// Pro feature
						if (Globals.edition < Globals.EDITION_PRO)
							iReportFeatureUpgrade(3, "Search and Filter.\n\n"
									+ getResources().getString(R.string.featureonlyinprostring));
						else
							toggleSearchMode();
					}
				}
			});

			ImageButton searchIcon = (ImageButton) findViewById(R.id.searchIcon);
			searchIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The soft keyboard is hidden before the search runs on the current text.
					View view = getCurrentFocus();
					if (view != null) {
						IBinder token = view.getWindowToken();
						if (token != null) {
							getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
							InputMethodManager inputManager = (InputMethodManager) ViewTracks.this
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}

					final EditText searchControl = (EditText) findViewById(R.id.search);
					searchText = searchControl.getText().toString();
					doSearch();

				}
			});
		}

		ImageButton menuButton = (ImageButton) findViewById(R.id.menu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				ContextThemeWrapper wrapper = new ContextThemeWrapper(getBaseContext(), R.style.PopupMenu);
				
				PopupMenu popup = new PopupMenu(wrapper, v);

				final Menu menu = popup.getMenu();
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.databasemenu, menu);
				
				// New databases can be made only for routes and point databases, the same rule
				// newDatabaseCommand's menu case checks.
				boolean editDBEnabled = gDBType.equals("route") || gDBType.equals("pointdb");
				menu.findItem(R.id.newDatabase).setEnabled(editDBEnabled);
				menu.findItem(R.id.newDatabase).setVisible(editDBEnabled);
				
				menu.findItem(R.id.showall).setEnabled(false);
				menu.findItem(R.id.showall).setVisible(false);
				menu.findItem(R.id.shownone).setEnabled(false);
				menu.findItem(R.id.shownone).setVisible(false);

				// The number of checked records enables delete, export and upload.
				checkedFileTotal = getCheckedFileTotal();
				int checkedCount = checkedFileTotal ;
				
				if (gMode == MODE_SELECT) {
					if (Globals.edition == Globals.EDITION_CRAWFISHER)
						menu.findItem(R.id.sortbynone).setVisible(false);
					menu.findItem(R.id.sethidden).setVisible(false);
					menu.findItem(R.id.setvisible).setVisible(false);
					menu.findItem(R.id.showhidden).setVisible(false);
					menu.findItem(R.id.sethidden).setVisible(false);
					menu.findItem(R.id.export).setVisible(false);
					menu.findItem(R.id.delete).setVisible(false);
					menu.findItem(R.id.uploadcloud).setVisible(false);
					menu.findItem(R.id.downloadcloud).setVisible(false);
					menu.findItem(R.id.newDatabase).setVisible(false);
					menu.findItem(R.id.selectall).setVisible(false);
					menu.findItem(R.id.selectnone).setVisible(false);
					menu.findItem(R.id.showall).setVisible(false);
					menu.findItem(R.id.shownone).setVisible(false);

				} else {
					// In the CRAWFISHER edition with operator mode above 1, the hidden-database
					// commands appear; setting records hidden or visible is offered only while
					// hidden ones are listed.
					if (Globals.edition == Globals.EDITION_CRAWFISHER && gOperatorMode > 1) {
						menu.findItem(R.id.sortbynone).setVisible(false);
						menu.findItem(R.id.showhidden).setVisible(true);
						menu.findItem(R.id.showhidden).setCheckable(true);
						menu.findItem(R.id.showhidden).setChecked(gShowDisabledDatabases != 0);

						menu.findItem(R.id.sethidden).setVisible(gShowDisabledDatabases != 0);
						menu.findItem(R.id.setvisible).setVisible(gShowDisabledDatabases != 0);
					} else {
						menu.findItem(R.id.showhidden).setVisible(false);
						menu.findItem(R.id.sethidden).setVisible(false);
						menu.findItem(R.id.setvisible).setVisible(false);
					}
					if (gDBType.equals("map")) {
						menu.findItem(R.id.export).setVisible(false);
					} else {
						menu.findItem(R.id.delete).setEnabled(checkedCount > 0 );
						menu.findItem(R.id.export).setEnabled(checkedCount > 0);
						if (Globals.featurePWCloud)
							menu.findItem(R.id.uploadcloud).setEnabled(checkedCount > 0);
					}
					if (!Globals.featurePWCloud) {
						menu.findItem(R.id.uploadcloud).setVisible(false);
						menu.findItem(R.id.downloadcloud).setVisible(false);

					}
				}

				if (Globals.edition == Globals.EDITION_CRAWFISHER) {
					if (!gDBType.equals("route")) {
						menu.findItem(R.id.sortbynone).setVisible(false);
						menu.findItem(R.id.sortbyname).setVisible(false);
						menu.findItem(R.id.sortbyarea).setVisible(false);
					}
				} else {
					menu.findItem(R.id.sortbyarea).setVisible(false);
					if (Globals.edition < Globals.EDITION_PRO) {
						menu.findItem(R.id.sortbynone).setVisible(false);
						menu.findItem(R.id.sortbyname).setVisible(false);
					}
				}

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.export:
							doStartExport(0);

							break;

						case R.id.uploadcloud:
							doStartExport(1);
							break;
						case R.id.downloadcloud:
							Intent intent = new Intent(getBaseContext(), RemoteFileSelector.class);
							// The remote browser starts under "/<device>/<type>", for example
							// "/dev1/track" for device dev1 and tracks, or at the root when there
							// is no device name.
							String rootPath = "/" + deviceName + "/" + gDBType;
							if (deviceName == null || deviceName.length() <= 0)
								rootPath = "";

							intent.putExtra("START_PATH", rootPath);
							intent.putExtra("START_FILE", "");
							intent.putExtra("FOLDER_LIST", new String[] { "" });
							intent.putExtra("FOLDER_MAXCOUNT", 1);
							intent.putExtra("SELECTION_MODE", 1);
							intent.putExtra("MULTI_SELECT", false);
							intent.putExtra("MUST_BE_WRITABLE", true);

							// The chosen remote paths return under MENU_RESTORE, and
							// onActivityResult then starts importRemoteFiles.
							startActivityForResult(intent, MENU_RESTORE);
							break;

						case R.id.sortbynone:
							// gSortBy 0 keeps native order and 1 sorts by name. Each choice is
							// saved and the list re-filtered, because publishResults re-sorts
							// model.
							gSortBy = 0;
							saveSortPrefs();
							refreshList();
							break;
						case R.id.newDatabase:
							if (gDBType.equals("route") || gDBType.equals("pointdb"))
								newDatabaseCommand();
							break;
						case R.id.delete:
							ListView listView = getListView();
							lastTopVisItem = listView.getFirstVisiblePosition();
							confirmDelete(-1);
							break;
						case R.id.sortbyname:
							gSortBy = 1;
							saveSortPrefs();
							refreshList();
							break;
						case R.id.search:
							// Pro feature
							if (Globals.edition < Globals.EDITION_PRO)
								iReportFeatureUpgrade(3, "Search and Filter.\n\n"
										+ getResources().getString(R.string.featureonlyinprostring));
							else
								toggleSearchMode();
							break;

						case R.id.sortbyarea:
							gSortBy = 0;
							saveSortPrefs();
							refreshList();
							break;

						case R.id.selectall:
							selectAll();
							break;
						case R.id.selectnone:
							selectNone();
							break;
						case R.id.showall:
							confirmShowAll();
							break;
						case R.id.shownone:
							confirmShowNone();
							break;
						case R.id.showhidden:
							toggleDisabledDatabases();
							break;
						case R.id.sethidden:
							setDisabled(true);
							break;
						case R.id.setvisible:
							setDisabled(false);
							break;
						}
						return true;
					}
				});
				popup.show();
			}

		});

		final EditText searchControl = (EditText) findViewById(R.id.search);
		// Every text change re-runs the Filter with the new text.
		searchControl.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				searchText = s.toString();
				doSearch();
			}
		});

		// Export choices persist in "PWExportSettings". The folder defaults to the external
		// storage root.
		SharedPreferences exportPrefs = getSharedPreferences("PWExportSettings", Context.MODE_PRIVATE);
		gExportZipAllFiles = exportPrefs.getBoolean("zipAllFiles", false);
		gExportFolder = exportPrefs.getString("exportFolder", this.getDocumentsFolder());
		gExportFmt = exportPrefs.getString("exportFormat", gExportFmt);
		gExportDest = exportPrefs.getString("exportDest", gExportDest);
	}

	/**
	 * Flips whether disabled records are listed, stores the choice in the native layer and
	 * re-filters, since the Filter's unfiltered branch drops disabled entries when this is 0.
	 */
	void toggleDisabledDatabases() {
		if (gShowDisabledDatabases == 0)
			gShowDisabledDatabases = 1;
		else
			gShowDisabledDatabases = 0;
		nativeLib.setShowDisabledDatabases(gShowDisabledDatabases);
		refreshList();
	}

	/**
	 * Walks checkedFiles by database index, so checked records that the current filter hides are
	 * changed too. A failure records how many succeeded out of all records; with 2 set before a
	 * failure among 40 records the message is "Set 2 of 40".
	 */
	void setDisabled(boolean isDisabled) {
		ListView listView = getListView();
		int successCount = 0;
		int count = checkedFiles.size();
		for (int nRow = 0; nRow < count; nRow++) { // cycles thru checkedFiles
													// vector
			if ((checkedFiles.get(nRow)).toString().equals("true")) {
				FileEntry currentFileEntry = (FileEntry) gDBRecords.get(nRow);

				if (nativeLib.setDatabaseDisabledState(gDBType, currentFileEntry.dbID, isDisabled ? 1 : 0) != 0) {
					moderateErrorMsg = "Set " + successCount + " of " + count;
				} else {
					++successCount;
					currentFileEntry.isDisabled = isDisabled ? 1 : 0;
				}
			}
		}

		// The list is re-filtered only if at least one record changed state.
		if (successCount > 0) {
			refreshList();
		}
	}

	/**
	 * position is a model row. The toggled state goes to the native layer and the entry, then the
	 * row and the list are refreshed.
	 */
	private void toggleSelectedDisabled(int position) {
		try {
			long dbID = model.get(position).dbID;
			int isDisabled = model.get(position).isDisabled == 0 ? 1 : 0; // toggle
			nativeLib.setDatabaseDisabledState(gDBType, dbID, isDisabled);
			model.get(position).isDisabled = isDisabled;
			refreshNameField(position, null);
			refreshList();
		} catch (Exception e) {
			Log.e(TAG, "toggleSelectedDisabled: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Converts a model row into the record's database index, or -1 when the row is out of range.
	 * Example: if sorting put record 5 first, row 0 gives 5.
	 */
	int getDBRecordID(int selectedID) {
		int dbIndex = -1;
		if ((selectedID >= 0) && (selectedID < model.size())) {
			FileEntry currentObject = model.get(selectedID);
			dbIndex = currentObject.index;
		}
		return dbIndex;
	}

	/**
	 * Closes this screen with returnStatus "upgrade", the requested edition and the selected
	 * record's database index, and leaves the purchase to the caller.
	 */
	void exitAndShowPurchase(int requestedEdition) {
		int dbRecordID = getDBRecordID(selectedID);

		Bundle bundle = new Bundle();
		bundle.putString("returnStatus", "upgrade");
		bundle.putInt("edition", requestedEdition);
		bundle.putInt("dbIndex", dbRecordID);

		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);

		setResult(RESULT_OK, mIntent);
		finish();
		return;
	}

	/**
	 * Offers an upgrade dialog; its positive button leads to exitAndShowPurchase. Errors while
	 * building the dialog are only logged.
	 */
	void iReportFeatureUpgrade(int featureRequired, String featureString) {
		try {

			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked OK so do some stuff */
					exitAndShowPurchase(featureRequired);
				}
			};

			DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked Cancel */
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.pw58upgradestring);
			if (featureString != null)
				builder.setMessage(featureString);
			builder.setPositiveButton(R.string.pw42detailsstring, positiveListener);
			builder.setNegativeButton(R.string.cancel, negativeListener);

			builder.setCancelable(true);
			AlertDialog ad = builder.create();
			ad.show();
		} catch (IncompatibleClassChangeError error) {
			Globals.LogD("Upgrade", "iReportFeatureUpgrade IncompatibleClassChangeError: " + error.getMessage());
		} catch (Exception e) {
			Globals.LogD("Upgrade", "iReportFeatureUpgrade Exception:" + e.getMessage());
		}
	}

	public void showSearchBar(boolean showIt) {
		final EditText searchControl = (EditText) findViewById(R.id.search);
		// Showing the bar focuses the search field and raises the keyboard. Hiding it lowers the
		// keyboard if a focused window exists.
		if (showIt) {
			searchControl.requestFocus();

			// Raise virtual keyboard
			InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			m.showSoftInput(searchControl, InputMethodManager.SHOW_IMPLICIT);
		} else {

			View view = getCurrentFocus();
			if (view != null) {
				IBinder token = view.getWindowToken();
				if (token != null) {
					// Lower virtual keyboard
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					InputMethodManager inputManager = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);

					inputManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.searchBar);
		linearLayout.setVisibility(showIt ? View.VISIBLE : View.GONE);
	}

	public void showDatabasesBar(boolean showIt) {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.databasesBar);
		linearLayout.setVisibility(showIt ? View.VISIBLE : View.GONE);
	}

	/**
	 * An empty string clears the filter and shows the all-activities icon. A non-empty one is
	 * stored and compared exactly with each entry's activity in compareDBRecord.
	 */
	public void setActivityFilter(String filterActivityStr) {
		ImageButton activityFilterButton = (ImageButton) findViewById(R.id.activityfilter);
		if (filterActivityStr.length() > 0) {
			int iconResID = Util.getActivityIconResID(filterActivityStr);
			activityFilterIconStr = filterActivityStr;

			activityFilterButton.setImageResource(iconResID);
		} else {
			activityFilterIconStr = "";
			activityFilterButton.setImageResource(R.drawable.allactivities);

		}
	}

	/**
	 * The picked icon comes back under MENU_FILTER_ACTIVITY in the "selectedIcon" extra.
	 */
	public void showActivityFilterDialog() {
		Intent myIntent = new Intent(this, SelectIconGrid.class);
		myIntent.putExtra("selectedID", activityFilterIconStr);
		myIntent.putExtra("iconType", 1);
		myIntent.putExtra("recentList", gRecentList);

		this.startActivityForResult(myIntent, MENU_FILTER_ACTIVITY);
	}

	/**
	 * Filtering runs asynchronously: performFiltering works off the UI thread and publishResults
	 * applies the result on it.
	 */
	void doSearch() {
		searchState = 1;
		fileAdapter.getFilter().filter(searchText);
	}
	
	/**
	 * While searching, the current text is reused; otherwise "" takes the Filter's unfiltered
	 * branch. thumbs is notified at once, before the asynchronous filter completes.
	 */
	void refreshList() {
		if (searchState == 1) {
			fileAdapter.getFilter().filter(searchText);
		} else {
			fileAdapter.getFilter().filter("");
		}
		thumbs.notifyDataSetChanged();
	}

	void clearSearch() {
		if (searchState == 1) {
			searchState = 0;
			fileAdapter.getFilter().filter("");
		}
	}
	
	/**
	 * Closing the search bar also clears the search. Opening it filters right away with whatever
	 * text the field still holds.
	 */
	void toggleSearchMode() {
		if (visBar == TOPBAR_SEARCH) {
			showSearchBar(false);
			visBar = 0;
			clearSearch();
		} else {
			showSearchBar(true);
			visBar = TOPBAR_SEARCH;
			final EditText searchControl = (EditText) findViewById(R.id.search);
			searchText = searchControl.getText().toString();
			searchState = 1;
			fileAdapter.getFilter().filter(searchText);
		}
	}

	/**
	 * Needs at least two characters. A text starting with "a:" in any case, such as "A:hiking",
	 * gives 1 (activity search); other texts give 0.
	 */
	int getTypeSearch(String text) {
		if (text != null && text.length() >= 2) {
			text = text.toLowerCase();
			if (text.startsWith("a:"))
				return 1; // activity
			else if (text.startsWith("a:"))
				return 2;
		}
		return 0;
	}
	
	/**
	 * Marks entries of model hidden or visible on a worker thread instead of rebuilding the list;
	 * getView then collapses hidden rows. After stripping a type prefix, a search of two
	 * characters or fewer returns without changes. Any exception ends the pass silently.
	 */
	void applyFilters() {

		new Thread() { // thread to do the work
			@SuppressWarnings("unchecked")
			public void run() {
				try {
					Vector<Integer> newFilteredList = new Vector<Integer>();
					
					ListView listView = getListView();
					int count = model.size();
					boolean listChanged = false;
					if (searchState == 1 && searchText.length() > 0) {
						String search = searchText.toLowerCase();
						int typeSearch = getTypeSearch(search);
						if (typeSearch != 0)
							search = search.substring(2);
						int len = search.length();
						interruptSearch = false;

						if (len <= 2) {
							return;
						}
						// interruptSearch lets another caller stop the scan between rows.
						for (int row = 0; (row < count) && (interruptSearch == false); row++) {
							ViewTracks.FileEntry currentEntry = (ViewTracks.FileEntry) model.get(row);
							boolean found = false;
							if (typeSearch == 1) { // activity
								String activityStr = currentEntry.activity.toLowerCase();

								if (activityStr.length() > 0)
									found = search.startsWith(activityStr.substring(0, len));
							} else if (typeSearch == 2) { // area
								String[] sub = search.split(" ");
								String subLatStr = sub[0];
								String distUnits = "";
								if (sub.length > 1)
									distUnits = sub[1];
								double latitude = Double.parseDouble(subLatStr);
								found = nativeLib.isDBInBounds(gDBType, currentEntry.name, latitude, distUnits);
							} else {
								// A plain search keeps an entry unless it has an activity that
								// differs from activityFilterIconStr, or a non-empty name that
								// does not contain the search text.
								found = true;
								String activityStr = currentEntry.activity.toLowerCase();

								if (activityStr.length() > 0 && activityFilterIconStr.equals(activityStr) == false)
									found = false;

								if (found) {
									String searchOnStr = currentEntry.name;
									if (searchOnStr.length() > 0 && searchOnStr.toLowerCase().contains(search) == false)
										found = false;
								}
							}
							if (found) {
								if (currentEntry.isHidden) {
									currentEntry.isHidden = false;
									listChanged = true;
								}
								newFilteredList.add(row);
							} else {
								if (currentEntry.isHidden == false) {
									currentEntry.isHidden = true;
									listChanged = true;
								}
							}
						}
					} else { // not searchState == 1, so no filter
						// With no search, every entry is made visible and filteredList is left as
						// it was.
						for (int row = 0; (row < count); row++) {
							ViewTracks.FileEntry currentEntry = (ViewTracks.FileEntry) model.get(row);
							currentEntry.isHidden = false;
						}
						listChanged = false; // no new list to filter
					}

					// filteredList is replaced only when some entry's hidden state flipped. It
					// becomes null when nothing matched.
					if (listChanged) {
						int newCount = newFilteredList.size();
						if (newCount == 0)
							filteredList = null;
						else {
							filteredList = new Vector<Integer>(newFilteredList);
						}
						thumbs.notifyDataSetChanged();
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * With exactly one checked record, that record is exported directly and selectedID is set to
	 * its model row. indexOf gives -1 when the filter hides the row, and onActivityResult then
	 * takes the name from gDBRecords instead. Zero or several checked records open the format
	 * dialog with that count.
	 */
	void doStartExport(int typeDest) {
		Intent mIntent;
		checkedFileTotal = getCheckedFileTotal();
		int checkedCount = checkedFileTotal;

		if (checkedCount == 1) {
			for (int nRow = 0; nRow < checkedFiles.size(); nRow++) { // cycles
																		// thru
																		// checkedFiles
																		// vector
				if ((checkedFiles.get(nRow)).toString().equals("true")) {
					try {
						FileEntry entry = gDBRecords.get(nRow);
						String name = entry.name;

						selectedID = model.indexOf(entry);
						exportSingleFile(name, typeDest);
						return;
					} catch (Exception e) {
					}
				}
			}
		} else {
			mIntent = new Intent(getBaseContext(), ExportFormatDialog.class);
			mIntent.putExtra("folder", gExportFolder); // current folder
			mIntent.putExtra("count", checkedCount);
			mIntent.putExtra("typeDest", typeDest);
			mIntent.putExtra("name", "");
			mIntent.putExtra("format", gExportFmt);
			mIntent.putExtra("dest", gExportDest);
			mIntent.putExtra("dataType", gDBType);
			mIntent.putExtra("zipAllFiles", gExportZipAllFiles);

			this.startActivityForResult(mIntent, EXPORT_REQUEST_SAVE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int menuForegroundColor = nativeLib.getSolidUIForegroundColor();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.databasemenu, menu);
		return true;
	}

	private PathAwayDB getPathAwayDB() {
		return ((PathAwayApp) this.getApplicationContext()).getPathAwayDB();
	}


	/**
	 * The native layer creates the database and returns its index, or a negative value on failure.
	 * The editor is opened with ID -1 to mark it new, and if it is cancelled onActivityResult
	 * deletes it again. loadFiles reloads so the new record is listed.
	 */
	private void newDatabaseCommand() {

		int index = nativeLib.createNewDatabase(gDBType);
		if (index >= 0) {
			String newDBName = nativeLib.getDataInfoString(gDBType, null, index, 0, "name");
			String newActivityStr = nativeLib.getDataInfoString(gDBType, null, index, 0, "activity");
			selectedID = -1;
			editDBInfo(-1, newDBName, null, newActivityStr, "", true);
			loadFiles(false, true); // reloads the model list
		} else {
			Globals.messageBoxOK(this, getResources().getString(R.string.errorstring), "Failed creating new database");
		}
	}

	/**
	 * Sets the checkedFiles entries of the records shown in model and clears those filtered out,
	 * then updates only the rows on screen. Off-screen rows take their state from checkedFiles
	 * when rebound.
	 */
	@SuppressWarnings("unchecked")
	private void setAllSelectedState(boolean newState) {
		int count = checkedFiles.size();
		for (int nRow = 0; nRow < count; nRow++) {
			// Every slot is cleared first, so records hidden by the current filter end up
			// unchecked whatever newState is.
			checkedFiles.set(nRow, String.valueOf(false));
		}
		for (FileEntry entry : model)
			checkedFiles.set(entry.index, String.valueOf(newState));

		ListView listView = getListView();
		int nVisibleRows = listView.getChildCount();

		// Only rows currently on screen are touched here.
		for (int nRow = 0; nRow < nVisibleRows; nRow++) {
			View vGetRow = listView.getChildAt(nRow);
			RelativeLayout bulkGroup = (RelativeLayout) vGetRow.findViewById(R.id.bulkEditGroup);
			int rowPosition = vGetRow.getId();
			CheckBox bulkCheckBox = (CheckBox) bulkGroup.findViewById(R.id.bulkCheck);
			bulkCheckBox.setChecked(newState);
			showBulkCheckBoxes(bulkGroup);
		}

		// With newState true the total equals the records shown, on screen or not.
		this.checkedFileTotal = newState == true ? model.size() : 0;

	}

	/**
	 * In show-on-map mode "select all" means showing every record on the map; otherwise bulk-edit
	 * mode is entered and every listed record is checked.
	 */
	private void selectAll() {

		if (inShowOnMap) {
			confirmShowAll();
			return;
		}

		inShowOnMap = false;
		inModeration = true;
		toggleModeButtons();
		showOrHideBulkCheckBoxes();

		setAllSelectedState(true);
		// Resetting the total to 0 after setAllSelectedState makes showOrHideModerateButtons see a
		// change from 0 to the new count, which is the only case in which it shows the moderation
		// bar.
		checkedFileTotal = 0;

		showOrHideModerateButtons();
	}

	private void selectNone() {
		if (inShowOnMap) {
			confirmShowNone();
			return;
		}

		inShowOnMap = false;
		inModeration = true;
		toggleModeButtons();
		showOrHideBulkCheckBoxes();

		setAllSelectedState(false);
		showOrHideModerateButtons();
	}

	/**
	 * Sets the map flag for every record by database index, then updates the on-screen checkboxes.
	 */
	@SuppressWarnings("unchecked")
	void setShowAllOnMap(boolean newState) {
		int count = checkedFiles.size();
		for (int index = 0; index < count; index++) {
			dbShowOnMap(index, newState);
		}

		ListView listView = getListView();
		int nVisibleRows = listView.getChildCount();

		for (int nRow = 0; nRow < nVisibleRows; nRow++) {
			View vGetRow = listView.getChildAt(nRow);
			RelativeLayout bulkGroup = (RelativeLayout) vGetRow.findViewById(R.id.bulkEditGroup);
			int rowPosition = vGetRow.getId();
			CheckBox bulkCheckBox = (CheckBox) bulkGroup.findViewById(R.id.bulkCheck);
			bulkCheckBox.setChecked(newState);
			showBulkCheckBoxes(bulkGroup);
		}
	}

	private void showAll() {
		inShowOnMap = true;
		inModeration = false;
		toggleModeButtons();
		showOrHideBulkCheckBoxes();
		showOrHideModerateButtons();

		setShowAllOnMap(true);
	}

	private void showNone() {
		inShowOnMap = true;
		inModeration = false;
		toggleModeButtons();
		showOrHideBulkCheckBoxes();
		showOrHideModerateButtons();

		setShowAllOnMap(false);
	}

	/**
	 * Fewer than 10 checked records skip the confirmation.
	 */
	private void confirmShowNone() {
		checkedFileTotal = getCheckedFileTotal();
		if (checkedFileTotal < 10) {
			showNone();
			return;
		}
		final AlertDialog.Builder warningBuilder = new AlertDialog.Builder(this);

		warningBuilder.setTitle("Confirm Show none on map");
		warningBuilder.setMessage("Do you really want to show none of your data on the map?");
		warningBuilder.setPositiveButton(R.string.pw4remindermessageyesbutton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showNone();
			}
		});
		warningBuilder.setNegativeButton(R.string.pw4remindermessagenobutton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		warningBuilder.setCancelable(true);
		warningBuilder.create().show();
	}

	private void confirmShowAll() {
		// Fewer than 20 records skip the confirmation.
		if (checkedFiles.size() < 20) {
			showAll();
			return;
		}
		final AlertDialog.Builder warningBuilder = new AlertDialog.Builder(this);

		warningBuilder.setTitle("Confirm Show none on map");
		warningBuilder.setMessage(
				"Show all your data on the map could slow the performance of the app.\nDo you really want to show all of your data on the map?");
		warningBuilder.setPositiveButton(R.string.pw4remindermessageyesbutton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showAll();
			}
		});
		warningBuilder.setNegativeButton(R.string.pw4remindermessagenobutton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		warningBuilder.setCancelable(true);
		warningBuilder.create().show();
	}

	/**
	 * The show-on-map toggle is synced only in PRO and later editions.
	 */
	private void toggleModeButtons() {

		ToggleButton bulkEditButton = (ToggleButton) findViewById(R.id.bulkEdit);
		bulkEditButton.setChecked(inModeration);

		if (Globals.edition >= Globals.EDITION_PRO) {
			ToggleButton bulkShowOnMapButton = (ToggleButton) findViewById(R.id.bulkShowOnMap);
			bulkShowOnMapButton.setChecked(inShowOnMap);
		}
	}

	@SuppressWarnings("unchecked")
	protected void showOrHideBulkCheckBoxes() {

		ListView listView = getListView();
		int nVisibleRows = listView.getChildCount();

		for (int nRow = 0; nRow < nVisibleRows; nRow++) {
			View vGetRow = listView.getChildAt(nRow);
			RelativeLayout bulkGroup = (RelativeLayout) vGetRow.findViewById(R.id.bulkEditGroup);
			if ((inModeration == false) && (inShowOnMap == false))
				hideBulkCheckBoxes(bulkGroup);
			else {
				try {
					int selecteIndex = vGetRow.getId();
					FileEntry currentEntry = (ViewTracks.FileEntry) model.get(selecteIndex);
					boolean showOnMap = currentEntry.showOnMap;
					CheckBox bulkCheckBox = (CheckBox) bulkGroup.findViewById(R.id.bulkCheck);
					if (inShowOnMap)
						bulkCheckBox.setChecked(showOnMap);
					else
						bulkCheckBox.setChecked(false);
				} catch (Exception e) {
				}
				showBulkCheckBoxes(bulkGroup);
			}
		}
	}

	private void showDataBaseList() {
		Button newDatabaseButton = (Button) findViewById(R.id.newDatabase);
		ImageButton exportButton = (ImageButton) findViewById(R.id.exportButton);

		// Any type other than map, track or route is titled as point databases.
		int titleID = gDBType.equals("map") ? R.string.mapsstring
				: gDBType.equals("track") ? R.string.tracksstring
						: gDBType.equals("route") ? R.string.routesstring : R.string.pointdatabasesstring;

		setTitle(getResources().getText(titleID));
		// The CRAWFISHER edition hides the type spinner and export button and shows a text back
		// button; other editions show the spinner, and show export for every type except maps.
		if (Globals.edition == Globals.EDITION_CRAWFISHER) {
			Spinner sSpinner = (Spinner) findViewById(R.id.databasesID);
			sSpinner.setVisibility(View.GONE);
			newDatabaseButton.setVisibility(View.VISIBLE);
			exportButton.setVisibility(View.GONE);

			ImageButton imageButton = (ImageButton) findViewById(R.id.back);
			imageButton.setVisibility(View.GONE);
			Button backButton = (Button) findViewById(R.id.backtextbutton);
			backButton.setVisibility(View.VISIBLE);
		} else {
			setDatabasesSpinner();
			if (!gDBType.equals("map"))
				exportButton.setVisibility(View.VISIBLE);
			else
				exportButton.setVisibility(View.GONE);
			if (gDBType.equals("route") || gDBType.equals("pointdb"))
				newDatabaseButton.setVisibility(View.VISIBLE);
			else
				newDatabaseButton.setVisibility(View.GONE);
		}

		// false builds fresh model and gDBRecords lists instead of clearing the old ones.
		loadFiles(false, false);
	}

	private void setDatabasesSpinner() {
		ArrayList<String> databasesSpinnerLabels = new ArrayList<String>();

		databasesSpinnerLabels.clear();
		databasesSpinnerLabels.add(getResources().getString(R.string.mapsstring));
		databasesSpinnerLabels.add(getResources().getString(R.string.routesstring));
		databasesSpinnerLabels.add(getResources().getString(R.string.tracksstring));
		databasesSpinnerLabels.add(getResources().getString(R.string.pointdatabasesstring));
		// Any unknown type selects the point-database position.
		int dbTypeIndex = gDBType.equals("map") ? DBTYPEINDEX_MAP
				: gDBType.equals("track") ? DBTYPEINDEX_TRACK
						: gDBType.equals("route") ? DBTYPEINDEX_ROUTE : DBTYPEINDEX_POINTDB;

		Spinner s = (Spinner) findViewById(R.id.databasesID);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				databasesSpinnerLabels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		s.setAdapter(adapter);
		s.setSelection(dbTypeIndex);

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.databasesBar);
		linearLayout.setVisibility(View.VISIBLE);
	}

	protected void hideBulkCheckBoxes(RelativeLayout bulkGroup) {
		// Fades the group out while sliding it one width to the left over 500 ms; its visibility
		// is set to GONE right after the animation starts.
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(500);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		set.addAnimation(animation);

		bulkGroup.startAnimation(set);
		bulkGroup.setVisibility(View.GONE);

		// Hiding the checkboxes also hides the moderation bar when any record is checked.
		if (this.checkedFileTotal > 0)
			hideModerationBar();

	}

	protected void showBulkCheckBoxes(RelativeLayout bulkGroup) {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		set.addAnimation(animation);

		bulkGroup.setVisibility(View.VISIBLE);
		bulkGroup.startAnimation(set);

		if (inModeration && this.checkedFileTotal > 0)
			this.showModerationBar();

	}

	/**
	 * Counts the "true" slots and also stores the count in checkedFileTotal.
	 */
	private int getCheckedFileTotal() {
		checkedFileTotal = 0;
		for (int nRow = 0; nRow < checkedFiles.size(); nRow++) {
			if (checkedFiles.get(nRow).equals("true")) {
				checkedFileTotal += 1;
			}
		}
		return checkedFileTotal;
	}

	/**
	 * The bar changes only on a transition. In bulk edit it appears when the count rises from 0
	 * and hides when the count falls to 0; going from 2 to 3 leaves it as it is. Outside bulk edit
	 * it is hidden, and hideModerationBar returns early if it is already hidden.
	 */
	protected void showOrHideModerateButtons() {
		int oldCheckedFileCount = checkedFileTotal;
		this.checkedFileTotal = getCheckedFileTotal();

		if (inModeration) {
			if (this.checkedFileTotal > 0 && oldCheckedFileCount == 0)
				showModerationBar();

			if (this.checkedFileTotal == 0 && oldCheckedFileCount > 0)
				hideModerationBar();
		} else
			hideModerationBar();
	}

	/**
	 * Deletes every checked record through the native layer, walking checkedFiles by database
	 * index. It is called from a dialog click, so it runs on the UI thread. The error message
	 * reports deletions so far against all records, for example "Deleted 3 of 40".
	 */
	protected void deleteFiles() {
		FileEntry entry;
		stopBGSummaryThread();
		moderateErrorMsg = "";
		ListView listView = getListView();

		int deleteCount = 0;
		int count = checkedFiles.size();
		for (int nRow = 0; nRow < count; nRow++) { // cycles thru
														// checkedFiles
														// vector
			if ((checkedFiles.get(nRow)).toString().equals("true")) {
				entry = (FileEntry) gDBRecords.get(nRow);
				// earlier deletions shift the remaining database indexes down
				int err = nativeLib.deleteDatabaseByIndex(gDBType, nRow - deleteCount);
				if (err != 0) {
					moderateErrorMsg = "Deleted " + deleteCount + " of " + count;
				} else {
					++deleteCount;
				}
			}
		}

		dismissDialog(ID_DIALOG_DELETING);
		// Called on the UI thread, runOnUiThread runs the runnable immediately; the Thread object
		// serves only as a Runnable.
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				if (moderateErrorMsg.equals("") == false) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ViewTracks.this);

					builder.setTitle(R.string.errorstring);
					builder.setMessage(moderateErrorMsg);
					builder.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					builder.setCancelable(true);
					if (!isFinishing())
						builder.create().show();
				} else {
					Toast.makeText(ViewTracks.this, getResources().getString(R.string.pw59deleted), Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		runOnUiThread(new Thread() {
			@Override
			public void run() {
				// The list is reloaded only if every deletion succeeded; on failure the old
				// entries stay listed.
				if (moderateErrorMsg.equals("")) {
					loadFiles(false, true); // reloads the model list
					showOrHideModerateButtons();
				}
			}
		});
		return;
	}

	/**
	 * Writes a summary into the entry at that list position and stores it back into model.
	 */
	private void updateSummary(int currentPosition, String comment) {
		ListView listView = getListView();

		FileEntry summaryEntry = (FileEntry) listView.getItemAtPosition(currentPosition);
		summaryEntry.comment = comment;

		model.set(currentPosition, summaryEntry);

	}

	/**
	 * Removes trailing zeros after a decimal point and a bare point: "1.50" becomes "1.5" and
	 * "2.00" becomes "2". A string without a point, such as "10", is returned unchanged, so whole
	 * numbers keep their zeros.
	 */
	private static String trimTrailingZeros(String number) {
		if (!number.contains("."))
			return number;

		return number.replaceAll("\\.?0*$", "");
	}

	/**
	 * Values below 1 keep five decimals before trimming; 0.25 gives "0.25" and 12.5 gives "12.5",
	 * each followed by the unit label. Zero or negative values give "0".
	 */
	String formatDist(double distValue) {
		distValue = distValue * gDistUnitsMultiplier;
		String distStr;
		if (distValue <= 0)
			distStr = "0";
		else if (distValue < 1)
			distStr = trimTrailingZeros(String.format("%.5f", distValue));
		else
			distStr = trimTrailingZeros(String.format("%.2f", distValue));

		distStr += " " + gLocDistUnits;

		return distStr;
	}

	/**
	 * Takes seconds. timeMin holds whole days of 86400 seconds; hours, minutes and seconds follow
	 * from the remainder. Example: 90061 s gives 1 day, 1 hour, 1 minute and 1 second. Zero parts
	 * are left out, so 0 seconds gives an empty string.
	 */
	String formatTimeLapsed(double timeFromStart) {
		int timeMin = (int) (timeFromStart / (24 * 60 * 60));
		timeFromStart -= timeMin * 86400;
		int timeHrs = (int) (timeFromStart / (60 * 60));
		timeHrs *= 60 * 60;

		timeFromStart -= timeHrs;
		int timeMns = (int) (timeFromStart / 60);
		timeMns = timeMns * 60;

		timeFromStart -= timeMns;
		int timeSec = (int) (timeFromStart);
		String timeStr = "";

		timeHrs = timeHrs / (60 * 60);
		timeMns = timeMns / (60);

		if (timeHrs > 0) {
			String hrsInfo = String.format("%d %s ", timeHrs, timeHrs > 1 ? getResources().getText(R.string.pw59hrsstring)
					: getResources().getText(R.string.pw59hrstring));
			timeStr += hrsInfo;
		}
		if (timeMns > 0) {
			String minInfo = String.format("%d %s ", timeMns, getResources().getText(R.string.pw59minuteshortstring));
			timeStr = timeStr + minInfo;
		}

		if (timeSec > 0) {
			String minInfo = String.format("%d %s ", timeSec, getResources().getText(R.string.pw59secstring));
			timeStr = timeStr + minInfo;
		}

		if (timeMin > 0) {
			String minInfo = Integer.toString(timeMin) + " " + getResources().getText(R.string.pw55daysstring);
			timeStr = minInfo + " " + timeStr;
		}
		return timeStr;
	}

	// if we don't have a summary in hand
	private String getSummaryStr(int currentPosition, String fullName) {
		String summary = "";
		if (gDBType.equals("map")) {

			// Map summaries are the file size in decimal units: 2,500,000 bytes gives "2 mb" and
			// 1,500 bytes gives "1 kb".
			int fSize = iGetFileSize(fullName);
			if (fSize > 1000000)
				summary = Integer.toString(fSize / 1000000) + " mb";
			else if (fSize > 1000)
				summary = Integer.toString(fSize / 1000) + " kb";
			else
				summary = Integer.toString(fSize) + " bytes";
		} else if (gDBType.equals("track") || gDBType.equals("route")) {
			String comment = "";

			DBInfoType pathDBInfo = pathAwayDB.getDBInfo(this, fullName, false);
			if (pathDBInfo != null) {
				String pointsStr = Integer.toString(pathAwayDB.getNumRecords(this, pathDBInfo)) + " "
						+ getResources().getText(R.string.pw55ptsstring);
				String distStr = formatDist(pathDBInfo.totalDist);

				String timeText = null;
				double inSec = 0;
				if (pathDBInfo.totalTime != 0) {
					timeText = formatTimeLapsed(pathDBInfo.totalTime);

					// Stored distance per second times 3600 gives distance per hour, then the unit
					// multiplier is applied. Example: 10 units over 7200 s is 5 per hour before
					// scaling.
					double avgSpeed = (pathDBInfo.totalDist / pathDBInfo.totalTime) * 3600; // average speed per hour
					avgSpeed *= gDistUnitsMultiplier;
					inSec = avgSpeed;
				}
				String dateStr = pathDBInfo.creationDate;

				long timeFinished = 0;
				if (dateStr != null) {
					try {
						// creationDate is read as whole seconds and turned into milliseconds for
						// Date; a value that does not parse leaves the date out.
						long value = Long.valueOf(dateStr);
						timeFinished = value * 1000;
					} catch (Exception e) {

					}
				}

				if (timeFinished > 0) {
					Date dateTaken = new Date(timeFinished);
					java.text.DateFormat dateFormat = DateFormat.getDateFormat(this);
					dateStr = dateFormat.format(dateTaken) + " ";

					java.text.DateFormat timeFormat = DateFormat.getTimeFormat(this);
					dateStr = dateStr + timeFormat.format(dateTaken) + " - ";

					pointsStr = dateStr + pointsStr;
				}

				if (timeText != null)
					comment = String.format("%s \n<br>%s - %s - %.2f %s", pointsStr, distStr, timeText, inSec, gSpeedUnits);
				else
					comment = pointsStr + " - " + distStr;

				summary = comment;
			}
		} else {
			String comment = "";

			DBInfoType pathDBInfo = pathAwayDB.getDBInfo(this, fullName, false);
			if (pathDBInfo != null) {
				comment = Integer.toString(pathAwayDB.getNumRecords(this, pathDBInfo)) + " "
						+ getResources().getText(R.string.pw55ptsstring);
				summary = comment;
			}
		}
		return summary;
	}

	/**
	 * Walks gDBRecords by database index and fills each entry whose comment is still empty, one at
	 * a time. thGetSummary clears bgSummaryCompleted and its UI update sets it again, so the loop
	 * sleeps in 10 ms steps until the previous row has been redrawn.
	 */
	class SummaryThread extends Thread {
		int totalCount = 0;
		volatile boolean mCancelSummaryThread = false;

		SummaryThread(int count) {
			super();
			totalCount = count;
			mCancelSummaryThread = false;
		}

		public void run() {
			int startIndex = 0;
			int endLoadIndex = totalCount;
			int preloadLookBack = 30;

			// start a little above the last visible row, then wrap around for the rows skipped
			if (lastTopVisItem >= preloadLookBack && lastTopVisItem < totalCount)
				startIndex = lastTopVisItem - preloadLookBack;

			int loadIndex = startIndex;
			// Starting at true lets the first row be processed without waiting.
			bgSummaryCompleted = true;
			while ((loadIndex < endLoadIndex) && (mCancelSummaryThread == false)
					&& !Thread.interrupted()) {
				if (bgSummaryCompleted) {

					try {
						FileEntry lDBStats = (FileEntry) gDBRecords.get(loadIndex);
						if (lDBStats.comment.length() == 0)
							thGetSummary(loadIndex);
					} catch (Exception e) {
						Log.e(TAG, "SummaryThread: " + e.getMessage());
						e.printStackTrace();
					}
					++loadIndex;
					if (loadIndex == totalCount && startIndex > 0) {
						endLoadIndex = startIndex;
						startIndex = 0;
						loadIndex = 0;
					}
				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			mCancelSummaryThread = false;
			mProcessingSummaryThread = false;
		}
	}

	private SummaryThread bgSummariesThread = null;
	volatile boolean bgSummaryCompleted = false;

	/**
	 * Stops the thread by flag and interrupt without joining it, so a summary already being
	 * computed can still finish. Callers use it before replacing or deleting records.
	 */
	public void stopBGSummaryThread() {
		if (bgSummariesThread != null) {
			bgSummariesThread.mCancelSummaryThread = true;
			bgSummariesThread.interrupt();
			bgSummariesThread = null;
		}
	}

	/**
	 * index is a database index, and dbRecordID is the row of that record in model, or -1 when the
	 * record is not listed. The summary is computed on the calling thread and stored in the entry
	 * that model shares with gDBRecords. Every path ends with bgSummaryCompleted set to true, so
	 * SummaryThread never waits forever.
	 */
	private void thGetSummary(int index) {
		int dbRecordID = findIndexFromDBRecordID(index); 

		bgSummaryCompleted = false;
		try {
			// index is the dbIndex
			FileEntry lDBStats = (FileEntry) gDBRecords.get(index);
			if (lDBStats.comment.length() == 0) {

				String summaryStr = getSummaryStr(index, lDBStats.fullName);

				lDBStats.comment = summaryStr;

				if (dbRecordID >= 0) {
					FileEntry currentEntSelected = model.get(dbRecordID);
					currentEntSelected.comment = summaryStr;
				}
			}
		} catch (Exception e) {
			Globals.LogException(TAG, "thGetSummary Error: " + index, e);
			bgSummaryCompleted = true;
			return;
		}
		if (dbRecordID >= 0)
			runOnUiThread(new Thread() {
				@Override
				public void run() {
					try {
						ListView lv = getListView();
						int firstIndex = lv.getFirstVisiblePosition();

						// The child index is the model row minus the first visible row; a record
						// scrolled off screen gives null and is skipped.
						View vGetRow = lv.getChildAt(dbRecordID - firstIndex);
						if (vGetRow != null) {

							TextView ltv = (TextView) vGetRow.findViewById(R.id.comment);
							FileEntry currentEntSelected = model.get(dbRecordID);
							if (ltv != null) {
								ltv.setText(currentEntSelected.comment);
								thumbs.notifyDataSetChanged();
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "thGetSummary run: " + index);
						e.printStackTrace();
					}
					bgSummaryCompleted = true;
				}
			});
		else
			bgSummaryCompleted = true;
	}

	/**
	 * index is a model row. The on-screen row's title and, when newIconStr is given, its icon are
	 * updated directly, and the adapter is then notified so the row is rebound from model.
	 */
	void refreshNameField(int index, String newIconStr) {
		try {
			boolean refreshList = false;
			ListView listView = getListView();

			int position = index - listView.getFirstVisiblePosition();
			View vGetRow = listView.getChildAt(position);
			if (vGetRow != null) {
				TextView ltv = (TextView) vGetRow.findViewById(R.id.postTitle);
				FileEntry currentEntSelected = model.get(index);
				if (ltv != null) {
					ltv.setText(currentEntSelected.comment);
					refreshList = true;
				}

				if (newIconStr != null) {
					refreshList = true;
					int iconResID = Util.getActivityIconResID(newIconStr);
					ImageView iconView = (ImageView) vGetRow.findViewById(R.id.avatar);
					if (iconResID == 0)
						iconView.setImageResource(R.drawable.placeholder);
					else
						iconView.setImageResource(iconResID);

				}
			}

			if (refreshList)
				thumbs.notifyDataSetChanged();
		} catch (Exception e) {
			Log.e(TAG, "refreshNameField: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Clears the entry's summary so thGetSummary recomputes it, on a one-off thread.
	 */
	private void bgGetSummary(int position) {

		try {
			FileEntry currentEntSelected = model.get(position);
			currentEntSelected.comment = "";

			Thread thread = new Thread() {
				public void run() {
					thGetSummary(currentEntSelected.index);
				}
			};

			thread.start();
		} catch (Exception e) {
			Log.e(TAG, "bgGEtSummary: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private void bgGetAllSummaries(int viewCount) {

		mProcessingSummaryThread = true;

		bgSummariesThread = new SummaryThread(viewCount);
		// One step below normal priority, so summary work yields to the UI thread.
		bgSummariesThread.setPriority(Thread.NORM_PRIORITY - 1);
		bgSummariesThread.start();
	}

	private void initListView() {
		ListView listView = (ListView) findViewById(android.R.id.list);

		listView.removeFooterView(switcher);

		// used to manage scroll to correct position when items below the show
		// selected
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				lastTopVisItem = firstVisibleItem;
				lastVisItemCount = visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView listView, int scrollState) {
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Taps past the end of model are ignored.
				if (position >= model.size())
					return;

				if (gMode == MODE_SELECT) {
					// In select mode a tap follows the database forward; followDatabase then shows
					// the map and closes this screen.
					followDatabase(position, 1);
					return;
				}

				// Hitting an row item in the list view should pull up the
				// context menu
				ListView listView = getListView();
				// Otherwise a tap opens the same context menu as a long press, for the row's view
				// if it is on screen.
				View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
				if (v != null)
					listView.showContextMenuForChild(v);

			}
		});

		// The context menu exists only in manage mode.
		if (gMode < MODE_SELECT) {
			listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					AdapterView.AdapterContextMenuInfo info = null;
					try {
						info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					} catch (ClassCastException e) {
						return;
					}

					try {
						// The row's view id is its model position. selectedID stays set for
						// onContextItemSelected and the edit and export results.
						selectedID = info.targetView.getId();

						int dbRecordID = getDBRecordID(selectedID);
						if (dbRecordID < 0)
							return;

						String fullName = model.get(selectedID).fullName;
						int isDisabled = model.get(selectedID).isDisabled;
						rowID = info.position;
						
						menu.setHeaderTitle(getResources().getText(R.string.optionsstring));

						if (gDBType.equals("map")) {
							menu.add(0, MENU_SHOW, 0,
									getResources().getText(R.string.maplistokbutton));

							menu.add(0, MENU_VIEW_DETAILS, 0,
									getResources().getText(R.string.pointinfoshowdetails));
							if (nativeLib.canCalibrateMap(dbRecordID))
								menu.add(0, MENU_CALIBRATEMAP, 0,
										getResources().getText(R.string.calibratemapstring));

							menu.add(0, MENU_DELETE, 0, getResources().getText(R.string.pw42deletestring));
						} else {

							boolean canFollowForward = false;
							boolean canFollowReverse = false;
							if ((gDBType.equals("track") && Globals.edition != Globals.EDITION_CRAWFISHER)
									|| gDBType.equals("route")) {
								// The follow state is re-read so the checkmarks on the follow
								// items are current.
								gFollowTrack = nativeLib.getFollowTrackState();

								if (fullName.equals(gFollowTrackName) == true) {
									canFollowForward = gFollowTrack == 1;
									canFollowReverse = gFollowTrack == -1;
								}
								if (Globals.edition == Globals.EDITION_CRAWFISHER) {
									MenuItem forwardItem = menu.add(1, MENU_FOLLOW_FORWARD, 0,
											getResources().getText(R.string.activateroutestring));
									forwardItem.setCheckable(true);
									forwardItem.setChecked(canFollowForward || canFollowReverse);
								}
								menu.add(0, MENU_SHOW, 0,
										getResources().getText(R.string.trackdlggotostartlocation));
							}

							menu.add(0, MENU_VIEW_DETAILS, 0,
									getResources().getText(R.string.pointinfoshowdetails));
							
							if (Globals.edition == Globals.EDITION_CRAWFISHER){
								menu.add(0, MENU_EDIT_DETAILS, 0,
										getResources().getText(R.string.renamestring) + "...");

								if (Globals.DEBUG) {
									menu.add(0, MENU_VIEW_POINTS, 0,
											getResources().getText(R.string.pw54viewpointsstring) + "...");
								}
							}
							else {
								menu.add(0, MENU_VIEW_POINTS, 0,
									getResources().getText(R.string.pw54viewpointsstring) + "...");

								menu.add(0, MENU_EDIT_DETAILS, 0,
										getResources().getText(R.string.trackdlgeditdetails));

							}

							if (gDBType.equals("track") || gDBType.equals("route")) {
								if (Globals.edition != Globals.EDITION_CRAWFISHER) {
									MenuItem forwardItem = menu.add(1, MENU_FOLLOW_FORWARD, 0,
											getResources().getText(R.string.pw50followstring) + " "
													+ getResources().getText(R.string.trackdlgfollowforward));
									forwardItem.setCheckable(true);
									forwardItem.setChecked(canFollowForward);

									MenuItem reverseItem = menu.add(1, MENU_FOLLOW_REVERSE, 0,
											getResources().getText(R.string.pw50followstring) + " "
													+ getResources().getText(R.string.trackdlgfollowreverse));
									reverseItem.setCheckable(true);
									reverseItem.setChecked(canFollowReverse);

									if (canFollowForward || canFollowReverse) {
										menu.add(1, MENU_FOLLOW_OFF, 0,
												getResources().getText(R.string.pw50followstring) + " "
														+ getResources().getText(R.string.trackdlgfollowoff));
									}
								}
								if (gDBType.equals("track")) {
									MenuItem activateItem = menu.add(0, MENU_ACTIVATE, 0,
											getResources().getText(R.string.trackdlgactivetracklog));
									activateItem.setCheckable(true);

									// The active-track item is checked when this record's path
									// matches the active track log.
									if (fullName.equals(gActiveTrackName) == true) {
										activateItem.setChecked(true);
									} else
										activateItem.setChecked(false);

								}

							} else if (Globals.edition != Globals.EDITION_CRAWFISHER) {
								MenuItem storePointsItem = menu.add(0, MENU_STORE_NEW_POINTS_HERE, 0,
										getResources().getText(R.string.pointdbinfocapturecheckbox));
								storePointsItem.setCheckable(true);

								// For point databases, the item is checked when this record is the
								// one new points are stored in.
								storePointsItem.setChecked(fullName.equals(gStorePointsName));

							}

							if (Globals.edition == Globals.EDITION_CRAWFISHER){
								MenuItem disabledItem = menu.add(0, MENU_DISABLED, 0,
										getResources().getText(R.string.hiddenstring));
								disabledItem.setCheckable(true);
								disabledItem.setChecked(isDisabled != 0);
							}

							menu.add(0, MENU_DELETE, 0, getResources().getText(R.string.pw42deletestring) + "...");
							menu.add(0, MENU_EXPORT, 0, getResources().getText(R.string.pw55exportstring) + "...");
							if (Globals.featurePWCloud)
								menu.add(0, MENU_UPLOAD, 0,
										getResources().getText(R.string.uploadcloudstring) + "...");

							if (Globals.edition == Globals.EDITION_CRAWFISHER) {
								if (Globals.DEBUG)
									menu.add(0, MENU_DUPLICATE, 0, getResources().getText(R.string.trackdlgduplicate));
							} else
								menu.add(0, MENU_DUPLICATE, 0, getResources().getText(R.string.trackdlgduplicate));

							if (gDBType.equals("track") || gDBType.equals("route") || gDBType.equals("pointdb")) {
								menu.add(0, MENU_RECALC, 0,
										getResources().getText(R.string.pw59recalcstatsstring) + "...");
								menu.add(0, MENU_REPAIR, 0, getResources().getText(R.string.repairstring) + "...");
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "onCreateContextMenu: " + e.getMessage());
						e.printStackTrace();
						return;
					}
				}
			});
		}
	}

	private String getSearchStrByType(int typeSearch, String strConstraint) {
		if (strConstraint == null)
			return null;
		String subStr = strConstraint;
		if (typeSearch !=0)
			subStr = strConstraint.substring(2);        
		subStr = subStr.toLowerCase();
		return subStr;
	}

	private boolean compareDBRecord(int typeSearch, String search, FileEntry currentEntry) {
		boolean found = false;
		boolean includeInList = true;  

		int len = 0;
		if (search != null) {
			len = search.length();
			if (typeSearch == 1) { // activity
				String activityStr = currentEntry.activity.toLowerCase();
				if (activityStr.length() > 0)
					found = activityStr.startsWith(search);
			} else if (typeSearch == 2) { // area
				String[] sub = search.split(" ");
				String subLatStr = sub[0];
				String distUnits = "";
				if (sub.length > 1)
					distUnits = sub[1];
				double latitude = Double.parseDouble(subLatStr);
				found = nativeLib.isDBInBounds(gDBType, currentEntry.name,
						latitude, distUnits);
			}
		}
		if (!found && typeSearch == 0) { // an activity or area search lists only its own matches
			includeInList = true; // start by assuming its included
			if (this.activityFilterIconStr.length() > 0) { // activity filter
															// required
				String activityStr = currentEntry.activity;
				if (activityStr.length() == 0)
					includeInList = false;
				else
					includeInList = this.activityFilterIconStr.equals(activityStr);
			}

			if (includeInList == true && search != null && len >= 2) { // search
																		// string
				String searchOnStr = currentEntry.name;
				if (searchOnStr.length() < len)
					includeInList = false;
				else
					includeInList = searchOnStr.toLowerCase().contains(search);
			}
			found = includeInList;
		}
		return found;
	}


	/**
	 * Stops summaries, re-reads the follow, active, store-points and selected-map names, then
	 * rebuilds the lists. With clearList set, the existing lists are cleared in place; otherwise
	 * fresh lists are created. Every record goes to gDBRecords, while model receives only those
	 * passing the disabled and search checks. The method finishes by installing new adapters,
	 * scrolling to the current item and restarting summaries.
	 */
	private boolean loadFiles(boolean reload, boolean clearList) {
		stopBGSummaryThread();

		this.gFollowTrack = nativeLib.getFollowTrackState();
		this.gFollowTrackName = nativeLib.getFollowRouteName();
		this.gActiveTrackName = nativeLib.getActiveTrackName();
		this.gStorePointsName = nativeLib.getStorePointsName();
		gSelectedMapName = nativeLib.getSelectedMapName();

		numRecords = 0;

		if (clearList) {
			if (model != null)
				model.clear();

			if (gDBRecords != null)
				gDBRecords.clear();
		}
		else {
			model = new ArrayList<FileEntry>();
			gDBRecords = new ArrayList<FileEntry>();
		}

		try {
			Integer.valueOf(Build.VERSION.SDK).intValue();
		} catch (Exception e2) {

		}

		int notificationCount = 0;
		try {

			notificationCount = nativeLib.getDataInfoCount(gDBType);

		} catch (Exception e) {
			Globals.LogException(TAG, "Error getting Database count: ", e);
		}

		// checkedFiles is rebuilt with "false" for every record, so each reload clears all checks.
		this.checkedFiles = new Vector<String>();
		Globals.LogD(TAG, "Database count: " + notificationCount);
		if (notificationCount <= 0) {
			String message = getResources().getString(R.string.pw41emptystring);
		} else {
			int searchOnType = getTypeSearch(searchText);

			String search = getSearchStrByType(searchOnType, searchText);

			for (int index = 0; index < notificationCount; index++) {
				checkedFiles.add(index, "false");
				String name = nativeLib.getDataInfoString(gDBType, null, index, 0, "name");
				String displayName = nativeLib.getDataInfoString(gDBType, null, index, 0, "displayName");

				String activityStr = nativeLib.getDataInfoString(gDBType, null, index, 0, "activity");

				String showOnMapStr = nativeLib.getDataInfoString(gDBType, null, index, 0, "showOnMap");
				// Only "1" means the record is shown on the map.
				boolean showOnMap = (showOnMapStr != null && showOnMapStr.equals("1")) ? true : false;

				String dbIDStr = nativeLib.getDataInfoString(gDBType, null, index, 0, "dbID");

				long dbID = 0;
				if (dbIDStr != null)
					dbID = Long.parseLong(dbIDStr);

				int isDisabled = 0;
				boolean includeInList = true;
				// Only the CRAWFISHER edition reads the disabled flag; in other editions
				// isDisabled stays 0.
				if (Globals.edition == Globals.EDITION_CRAWFISHER) {
					String displayDisabledStr = nativeLib.getDataInfoString(gDBType, null, index, 0, "disabled");
					isDisabled = displayDisabledStr.equals("1") ? 1 : 0;
					if (isDisabled != 0 && gShowDisabledDatabases == 0)
						includeInList = false;
				}
				String summary = "";

				// A display name wins over the file name without its path.
				String entryName = displayName != null ? displayName : Globals.stripPathFromName(name);

				if (gDBRecords == null)
					gDBRecords = new ArrayList<FileEntry>();

				// An empty display name is stored as null, which the edit result code also treats
				// as "no display name".
				FileEntry entry = new FileEntry(index, dbID, entryName, name, 
						displayName == null || displayName.length() == 0 ? null : displayName, summary, "", "",
						activityStr, showOnMap, isDisabled);
				// the gDBRecords is an all entries item
				gDBRecords.add(entry);

				if (includeInList) {
					// With an active search, loadFiles applies the same compareDBRecord test as
					// the Filter, so the first load and later filtering agree.
					if (searchState != 0 && !compareDBRecord(searchOnType, search, entry))
						includeInList = false;
				}

				if (includeInList) {
					model.add(entry);
				}
			}

			sortList();
		}

		try {
			ThumbnailBus bus = new ThumbnailBus();

			fileAdapter = new FileAdapter();

			// The list view's adapter is thumbs, which wraps fileAdapter, so display refreshes go
			// through thumbs.notifyDataSetChanged.
			thumbs = new ThumbnailAdapter(this, fileAdapter, new SimpleWebImageCache<>(null, null, 101, bus),
					IMAGE_IDS);

		} catch (Exception e) {
			e.printStackTrace();
		}

		setListAdapter(thumbs);

		getCurrentActiveIndexes(); // current index for follow or active

		
		// The scroll target defaults to the active index. For routes being followed it is the
		// followed row, and for tracks the active track log takes precedence.
		int currentIndexSelected = gCurrentActiveIndex; 
		if (gDBType.equals("track") || gDBType.equals("route")) {
			if ((gFollowTrack == 1) || (gFollowTrack == -1))
				currentIndexSelected = gCurrentFollowIndex;
			if (gDBType.equals("track"))
				currentIndexSelected = gCurrentActiveIndex;
		}

		if (currentIndexSelected >= 0) {
			lastTopVisItem = currentIndexSelected;
		}

		showOrHideBulkCheckBoxes();

		// The target is clamped to the last record; with no records it becomes -1 and no selection
		// is set.
		if (lastTopVisItem >= notificationCount) {
			lastTopVisItem = notificationCount - 1;
		}

		bgGetAllSummaries(notificationCount);

		ListView parentList = (ListView) findViewById(android.R.id.list);
		int savePosition = lastTopVisItem;
		if (savePosition >= 0) {
			parentList.setSelection(savePosition);
		}

		return true;
	}

	public void showProgressBar() {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		RelativeLayout loadingLayout = (RelativeLayout) findViewById(R.id.loading);
		loadingLayout.setVisibility(View.VISIBLE);
		loadingLayout.setLayoutAnimation(controller);
	}

	public void closeProgressBar() {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(500);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
		animation.setDuration(500);
		set.addAnimation(animation);

		RelativeLayout loadingLayout = (RelativeLayout) findViewById(R.id.loading);
		loadingLayout.startAnimation(set);
		loadingLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Finds the model rows of the followed and active databases, or -1 when absent. It must be
	 * rerun whenever model changes order or content, as publishResults does.
	 */
	void getCurrentActiveIndexes() {

		gCurrentActiveIndex = -1;
		gCurrentFollowIndex = -1;

		for (int index = 0; index < model.size(); index++) {

			FileEntry currentEntry = model.get(index);

			if (gDBType.equals("track") || gDBType.equals("route")) {
				if ((gFollowTrack == 1) || (gFollowTrack == -1)) {
					if (currentEntry.fullName.equals(gFollowTrackName))
						gCurrentFollowIndex = index;
				}

				if (gDBType.equals("track"))
					if (currentEntry.fullName.equals(gActiveTrackName))
						gCurrentActiveIndex = index;
			} else if (gDBType.equals("map")) {
				if (currentEntry.fullName.equals(gSelectedMapName))
					gCurrentActiveIndex = index;
			} else {

				if (currentEntry.fullName.equals(gStorePointsName))
					gCurrentActiveIndex = index;
			}
		}
	}

	/**
	 * Builds the shown title from the name plus markers. Example: a route "Trail" followed forward
	 * gets " (" plus the forward symbol plus ")"; an active track "Log" becomes "Log (*)"; a
	 * disabled record gets " (hidden)" added. With the CRAWFISHER edition sorting by name,
	 * "North-Lake" is shown as "Lake - North" followed by its markers.
	 */
	String generateTitle(FileEntry currentEntSelected, int index) {

		String titleStr = " ";

		if (gDBType.equals("track") || gDBType.equals("route")) {
			if ((gFollowTrack == 1) || (gFollowTrack == -1)) {

				if (currentEntSelected.fullName.equals(gFollowTrackName)) {
					if (Globals.edition == Globals.EDITION_CRAWFISHER) {
						titleStr += " (active)";
					}
					else if (gFollowTrack == 1)
						titleStr = " (" + getResources().getString(R.string.forwardsymbolstring) + ")";
					else if (gFollowTrack == -1)
						titleStr = " (" + getResources().getString(R.string.reversesymbolstring) + ")";
				}
			}
			if (gDBType.equals("track"))
				if (currentEntSelected.fullName.equals(gActiveTrackName))
					titleStr += "(*)";
		} else if (gDBType.equals("map")) {
			if (currentEntSelected.fullName.equals(gSelectedMapName))
				titleStr += "(*)";
		} else {
			if (currentEntSelected.fullName.equals(gStorePointsName))
				titleStr += "(*)";

		}

		if (currentEntSelected.isDisabled != 0)
			titleStr += " (hidden)";

		String title = "";
		if (Globals.edition == Globals.EDITION_CRAWFISHER
				&& gSortBy == 1) {
			String name = currentEntSelected.name;
			int dashIndex = name.indexOf("-");
			name = currentEntSelected.name;
			title = ((dashIndex > 0) ? (currentEntSelected.name
					.substring(dashIndex + 1) + " - "
					+ currentEntSelected.name.substring(0, dashIndex)) : name)
					+ titleStr;
		} else {
			title = currentEntSelected.name;
			title = title + titleStr;
		}


		return (title);
	}

	@Override
	public void onDestroy() {
		stopBGSummaryThread();
		super.onDestroy();

	}

	/**
	 * Hands model to the next instance across a configuration change, through the platform's
	 * retained-instance mechanism.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return (model);
	}

	private void goBlooey(Throwable t) {
		Log.e("PW", "Exception!", t);
		new AlertDialog.Builder(this).setTitle(R.string.errorstring).setMessage(t.toString())
				.setPositiveButton(R.string.okstring, null).show();
	}

	final Runnable mUpdateFileInfoResults = new Runnable() {
		public void run() {
			thumbs.notifyDataSetChanged();
		}
	};

	/**
	 * Copies the native progress percentage into the shared progress dialog every 500 ms, and
	 * stops rescheduling itself once that dialog has been cleared to null.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			long newdelay = 0;
			if (PathAwayApp.progressDialog != null) {
				newdelay = 500;

				int currentProgress = nativeLib.getProgressPct();
				PathAwayApp.progressDialog.setProgress(currentProgress);

			}
			if (newdelay > 0) {
				mHandler.postDelayed(this, newdelay);
			}
		}
	};

	int gSortBy = 0;

	/**
	 * Only model is sorted; gDBRecords keeps database-index order, which checkedFiles and the bulk
	 * operations depend on.
	 */
	int sortList() {
		if (gSortBy == 1) // sort alphabetical
		{
			Collections.sort(model, ALPHABETICAL_ORDER1);
		}
		return gSortBy;
	}

	/**
	 * Compares the text after the first "-", ignoring case. A name without a dash is compared
	 * whole, since indexOf gives -1 and substring(0) keeps it all. Example: "North-Lake" sorts as
	 * "Lake", before "Trail".
	 */
	Comparator<FileEntry> ALPHABETICAL_ORDER1 = new Comparator<FileEntry>() {
		public int compare(FileEntry lhs, FileEntry rhs) {
			String lhsStr = lhs.name;
			String rhsStr = rhs.name;
			int lhsIndex = lhsStr.indexOf("-");
			int rhsIndex = rhsStr.indexOf("-");

			lhsStr = lhs.name.substring(lhsIndex + 1);
			rhsStr = rhs.name.substring(rhsIndex + 1);

			int res = String.CASE_INSENSITIVE_ORDER.compare(lhsStr, rhsStr);

			return res;

		}
	};

	int gCurrentFollowIndex = -1;
	int gCurrentActiveIndex = -1;

	/**
	 * Linear search of model for a database index; returns -1 when the filter has left the record
	 * out.
	 */
	int findIndexFromDBRecordID(int recID) {
		for (int index = 0; index < model.size(); index++) {

			FileEntry currentEntSelected = model.get(index);
			if (currentEntSelected.index == recID) {
				return index;
			}
		}
		return -1;
	}

	
	/**
	 * Sets the map flag in the native layer and on the record in gDBRecords by database index. Any
	 * exception is logged and the remaining steps for that record are skipped.
	 */
	private void dbShowOnMap(int recIndex, boolean showOnMap) {
		try {
			nativeLib.setShowOnMapDBIndex(gDBType, recIndex, showOnMap);

			FileEntry gFileEntry = gDBRecords.get(recIndex);
			gFileEntry.showOnMap = showOnMap;
			
			findIndexFromDBRecordID(recIndex); 
			
			FileEntry currentEntSelected = model.get(recIndex);
			currentEntSelected.showOnMap = showOnMap;
		} catch (Exception e) {
			Log.e(TAG, "showOnMap: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * position is a model row; it is converted to the database index that the native layer and
	 * gDBRecords use.
	 */
	private void showOnMap(int position, boolean showOnMap) {
		try {
			int dbRecordID = getDBRecordID(position);
			nativeLib.setShowOnMapDBIndex(gDBType, dbRecordID, showOnMap);

			FileEntry gFileEntry = gDBRecords.get(dbRecordID);
			gFileEntry.showOnMap = showOnMap;
			
			FileEntry currentEntSelected = model.get(position);
			currentEntSelected.showOnMap = showOnMap;
		} catch (Exception e) {
			Log.e(TAG, "showOnMap: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Slides the bar down and fades it out. It returns early when the bar is not visible, so
	 * repeated calls do not restart the animation.
	 */
	public void hideModerationBar() {
		RelativeLayout moderationBar = (RelativeLayout) findViewById(R.id.moderationBar);
		if (moderationBar.getVisibility() != View.VISIBLE)
			return;
		AnimationSet animationSet = new AnimationSet(true);
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(500);
		animationSet.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		animation.setDuration(500);
		animationSet.addAnimation(animation);

		
		moderationBar.clearAnimation();
		moderationBar.startAnimation(animationSet);
		moderationBar.setVisibility(View.INVISIBLE);
	}

	public void showModerationBar() {

		RelativeLayout moderationBar = (RelativeLayout) findViewById(R.id.moderationBar);

		if (moderationBar.getVisibility() == View.VISIBLE)
			return;

		AnimationSet animationSet = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
		animationSet.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		animationSet.addAnimation(animation);

		moderationBar.setVisibility(View.VISIBLE);
		moderationBar.startAnimation(animationSet);

	}

	/**
	 * Both dialogs are indeterminate and cannot be cancelled; the delete paths close the deleting
	 * one through dismissDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if ((id == ID_DIALOG_DELETING) || id == ID_DIALOG_EXPORTING) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getResources()
					.getString(id == ID_DIALOG_EXPORTING ? R.string.pw58exportingstring : R.string.deletingstring));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			return dialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void saveChanges() {

	}

	private void changeFileStatus(String resource, int newSticky, int newEndorsement) {

	}

	/**
	 * saveDBInfo with the store flag makes this database the target for new points. Then both the
	 * previous and the new target rows are refreshed.
	 */
	private void setStorePointsDatabase(int position) {
		try {
			int oldIndex = gCurrentActiveIndex;
			int dbRecordID = getDBRecordID(position);
			String name = model.get(position).fullName;

			nativeLib.saveDBInfo(gDBType, name, null, null, null, true, false);
			gStorePointsName = nativeLib.getStorePointsName();
			gCurrentActiveIndex = -1;
			if (oldIndex >= 0) {
				FileEntry currentEntSelected = model.get(oldIndex);
				String titleStr = generateTitle(currentEntSelected, oldIndex);

				refreshNameField(oldIndex, null);
			}
			FileEntry currentEntSelected = model.get(position);
			String titleStr = generateTitle(currentEntSelected, position);

			refreshNameField(position, null);
		} catch (Exception e) {
			Log.e(TAG, "setStorePointsDatabase: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Hops to the UI thread so the local Handler is bound to the main looper. The native calls
	 * come in matched pairs: prepare on the UI thread, start and stop on the worker, and
	 * attachMainThread back on the UI thread before the list reloads.
	 */
	private void duplicateDBThread() {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				
				final Handler handler = new Handler();
				nativeLib.prepareForJNIBackgroundThread();

				mHandler.postDelayed(mUpdateTimeTask, 1000);
				new Thread(new Runnable() {
					@Override
					public void run() {
						Globals.gInJNIBackgroundThread = true;
						nativeLib.startJNIBackgroundThread();

						int dbRecordID = getDBRecordID(selectedID);
						final int err = nativeLib.duplicateDatabase(gDBType, dbRecordID);

						nativeLib.stopJNIBackgroundThread();
						handler.post(new Runnable() {
							public void run() {
								PathAwayApp.progressDialog.dismiss();
								PathAwayApp.progressDialog = null;
								nativeLib.attachMainThread();
								Globals.gInJNIBackgroundThread = false;
								if (err == 0)
									loadFiles(false, true);

								if (nativeLib.isMessageWaiting()) {
									Globals.messageBoxOK(ViewTracks.this, nativeLib.getMessageTitle(),
											nativeLib.getMessageText());
									nativeLib.clearMessage();
								} else if (err != 0)
									Globals.messageBoxOK(ViewTracks.this,
											getResources().getString(R.string.trackdlgduplicate),
											getResources().getString(R.string.errorstring));
								else
									Globals.messageBoxOK(ViewTracks.this,
											getResources().getString(R.string.trackdlgduplicate),
											getResources().getString(R.string.completedstring));
							}
						});
					}
				}).start();
			}
		});

	}

	/**
	 * Shows a horizontal progress dialog that mUpdateTimeTask feeds. Its cancel button closes this
	 * screen rather than stopping the duplication.
	 */
	private void duplicateDB() {

		stopBGSummaryThread();

		PathAwayApp.progressDialog = new ProgressDialog(ViewTracks.this);
		PathAwayApp.progressDialog.setMessage(getResources().getString(R.string.trackdlgduplicate));
		PathAwayApp.progressDialog.setIndeterminate(false);
		PathAwayApp.progressDialog.setCancelable(false);
		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		int percentComplete = 0;
		nativeLib.setProgressState(percentComplete);

		PathAwayApp.progressDialog.setMax(100);
		PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						PathAwayApp app = (PathAwayApp) getApplicationContext();

						Toast.makeText(ViewTracks.this, "Cancelled", Toast.LENGTH_LONG).show();
						finish();
					}
				});
		PathAwayApp.progressDialog.show();

		new Thread() { // thread to do the work

			public void run() {
				
				duplicateDBThread();
			}

		}.start();
	}

	/**
	 * forward is 1 for forward, -1 for reverse and 0 to stop following. In select mode a nonzero
	 * value shows the map, returns result 1 and finishes.
	 */
	private void followDatabase(int selectedID, int forward) {
		int oldIndex = gCurrentFollowIndex;

		int dbRecordID = getDBRecordID(selectedID);

		nativeLib.followDBIndex(gDBType, dbRecordID, forward);
		gFollowTrack = nativeLib.getFollowTrackState();
		gFollowTrackName = nativeLib.getFollowRouteName();

		if (forward != 0 && gMode == MODE_SELECT) {
			nativeLib.showMap(gFollowTrackName, gDBType, dbRecordID, true);
			setResult(1);
			finish();
			return;
		}

		gActiveTrackName = nativeLib.getActiveTrackName();
		{
			String titleStr;
			try {
				gCurrentFollowIndex = -1;
				// Both the previously followed row and the newly followed one are refreshed, so
				// their markers update.
				if (oldIndex >= 0) {
					try {
						FileEntry currentEntSelected = model.get(oldIndex);
						titleStr = generateTitle(currentEntSelected, oldIndex);
						refreshNameField(oldIndex, null);
					} catch (Exception e) {
						Log.e(TAG, "followDatabase oldIndex: " + oldIndex + " " + e.getMessage());
						e.printStackTrace();
					}
				}
				FileEntry currentEntSelected = model.get(selectedID);
				titleStr = generateTitle(currentEntSelected, selectedID);

				refreshNameField(selectedID, null);

			} catch (Exception e) {
				Log.e(TAG, "followDatabase: Index: " + selectedID + " " + e.getMessage());
				e.printStackTrace();
			}
		}

	}

	private void activateTrackLog(int position) { {
			int oldIndex = gCurrentActiveIndex;

			int dbRecordID = getDBRecordID(position);
			int err = nativeLib.activateTrackLog(gDBType, dbRecordID);
			if (err != 0) {
				if (err == -2) {
					// For error -2 the third "|"-separated field of the alert resource is shown.
					String[] messageStr = getResources().getString(R.string.cantrecordtofollowtrackalert).split("\\|");
					Globals.messageBoxOK(this, getResources().getString(R.string.errorstring), messageStr[2]);
				} else
					Globals.messageBoxOK(this, getResources().getString(R.string.errorstring),
							"Failed activating track log");
			}

			gActiveTrackName = nativeLib.getActiveTrackName();
			gFollowTrack = nativeLib.getFollowTrackState();
			gFollowTrackName = nativeLib.getFollowRouteName();
			String titleStr;
			try {

				gCurrentActiveIndex = -1;
				if (oldIndex >= 0) {
					FileEntry currentEntSelected = model.get(oldIndex);

					if (currentEntSelected != null) {
						titleStr = generateTitle(currentEntSelected, oldIndex);
						refreshNameField(oldIndex, null);
					}
				}

			} catch (Exception e) {
				Log.e(TAG, "activateTracklog: oldIndex: " + oldIndex + " " + e.getMessage());
				e.printStackTrace();
			}

			try {
				FileEntry currentEntSelected = model.get(position);
				if (currentEntSelected != null) {
					titleStr = generateTitle(currentEntSelected, position);
					refreshNameField(position, null);
				}
			} catch (Exception e) {
				Log.e(TAG, "activateTracklog: Index: " + position + " " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * index -1 marks a newly created database. The edited values return under MENU_EDIT_DETAILS.
	 */
	private void editDBInfo(int index, String fullName, String displayName, String iconStr, String activityName,
			Boolean isNewDB) {

		Bundle bundle = new Bundle();
		bundle.putBoolean("isNew", isNewDB);
		bundle.putInt("ID", index);
		bundle.putString("name", fullName);
		if (displayName != null)
			bundle.putString("displayName", displayName);

		bundle.putString("notes", activityName);
		bundle.putString("iconStr", iconStr);
		bundle.putString("dbType", gDBType);
		bundle.putBoolean("showAddPoints", true);
		if (gDBType.equals("pointdb"))
			bundle.putBoolean("storeNewPoints", fullName.equals(gStorePointsName));

		Intent mIntent = new Intent(getBaseContext(), EditDBInfo.class);
		mIntent.putExtras(bundle);
		this.startActivityForResult(mIntent, MENU_EDIT_DETAILS);
	}

	private void viewPointsDialog(String Name) {
		Bundle bundle = new Bundle();
		bundle.putString("accountName", "");
		bundle.putString("id", "");
		bundle.putString("activateTab", "");
		bundle.putString("dbType", gDBType);
		bundle.putString("dbName", Name);

		Intent mIntent = new Intent(getBaseContext(), ViewPoints.class);
		mIntent.putExtras(bundle);
		this.startActivityForResult(mIntent, MENU_VIEW_POINTS);
	}

	private String getDocumentsFolder() {

		File eRootDir = Environment.getExternalStorageDirectory();

		String dataDir = eRootDir.getAbsolutePath();
		return dataDir;
	}

	private void exportSingleFile(String name, int typeDest) {

		Intent mIntent = new Intent(getBaseContext(), ExportFormatDialog.class);

		mIntent.putExtra("folder", gExportFolder);
		mIntent.putExtra("count", 1);
		mIntent.putExtra("typeDest", typeDest);
		mIntent.putExtra("dataType", gDBType);
		mIntent.putExtra("name", name);
		mIntent.putExtra("format", gExportFmt);
		mIntent.putExtra("dest", gExportDest);
		mIntent.putExtra("zipAllFiles", gExportZipAllFiles);

		this.startActivityForResult(mIntent, EXPORT_REQUEST_SAVE);

		return;
	}

	/**
	 * Acts on selectedID, the row chosen in onCreateContextMenu. The first visible row is saved so
	 * reloads can scroll back near it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int dbRecordID = -1;
		ListView listView = getListView();

		lastTopVisItem = listView.getFirstVisiblePosition(); 

		FileEntry currentEntSelected;
		try {
			currentEntSelected = model.get(selectedID);
			if (currentEntSelected == null)
				return true;
			dbRecordID = currentEntSelected.index;
		} catch (Exception e) {
			return true;
		}

		if (dbRecordID < 0)
			return true;

		Intent mIntent;
		Bundle bundle;
		switch (item.getItemId()) {
		case MENU_ACTIVATE:
			activateTrackLog(selectedID);
			break;

		case MENU_VIEW_DETAILS:
			mIntent = new Intent(this, ViewHtml.class);
			mIntent.putExtra("index", dbRecordID);
			mIntent.putExtra("DBType", gDBType);

			this.startActivityForResult(mIntent, MENU_VIEW_DETAILS);
			break;

		case MENU_FOLLOW_FORWARD:
			followDatabase(selectedID, 1);
			break;

		case MENU_FOLLOW_REVERSE:
			followDatabase(selectedID, -1);
			break;

		case MENU_FOLLOW_OFF:
			followDatabase(selectedID, 0);
			break;

		case MENU_DELETE:

			confirmDelete(selectedID);
			break;

		case MENU_EXPORT:

			exportSingleFile(currentEntSelected.name, 0);
			break;

		case MENU_UPLOAD:

			exportSingleFile(currentEntSelected.name, 1);
			break;

		case MENU_IMPORT:
			stopBGSummaryThread();

			Intent intent = new Intent(getBaseContext(), FileDialog.class);
			intent.putExtra("START_PATH", getDocumentsFolder());
			intent.putExtra("SELECTION_MODE", 1);

			startActivityForResult(intent, IMPORT_REQUEST_LOAD);
			break;

		case MENU_RECALC:
			// Recalculation reloads the native header and recomputes this row's summary; it fails
			// only when the database info cannot be read.
			String name = currentEntSelected.fullName;
			DBInfoType pathDBInfo = pathAwayDB.getDBInfo(this, name, true);
			if (pathDBInfo != null) {
				nativeLib.reloadDBHeader(gDBType, dbRecordID);
				bgGetSummary(selectedID);
				Toast.makeText(this, getResources().getString(R.string.completedstring), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, getResources().getString(R.string.pw51erroroccurredstring), Toast.LENGTH_LONG)
						.show();
			}
			break;

		case MENU_REPAIR:
			name = currentEntSelected.fullName;
			pathAwayDB.repairDB(this, name, true);
			int err = nativeLib.reloadDBHeader(gDBType, dbRecordID);

			bgGetSummary(selectedID);
			Toast.makeText(this,
					getResources()
							.getString(err != 0 ? R.string.pw51erroroccurredstring : R.string.completedstring),
					Toast.LENGTH_LONG).show();
			break;

		case MENU_DUPLICATE:
			duplicateDB();
			break;	

		case MENU_EDIT_DETAILS:
			name = currentEntSelected.fullName;
			String displayName = currentEntSelected.displayName;
			String iconStr = currentEntSelected.activity;
			editDBInfo(selectedID, name, displayName, iconStr, "", false);
			break;

		case MENU_VIEW_POINTS:
			name = currentEntSelected.fullName;

			viewPointsDialog(name);

			return false;

		case MENU_STORE_NEW_POINTS_HERE:
			setStorePointsDatabase(selectedID);
			break;

		// Shows the database on the map and finishes with result 1 for the caller.
		case MENU_SHOW:

			name = currentEntSelected.fullName;
			nativeLib.showMap(name, gDBType, dbRecordID, true);
			setResult(1);
			finish();
			return true;

		case MENU_DISABLED:
			toggleSelectedDisabled(selectedID);
			break;

		// Hands the database index back to the caller with returnStatus "CalibrateMap".
		case MENU_CALIBRATEMAP: {
			bundle = new Bundle();
			bundle.putString("returnStatus", "CalibrateMap");
			bundle.putInt("dbIndex", dbRecordID);
			Intent mIntent2 = new Intent();
			mIntent2.putExtras(bundle);

			setResult(RESULT_OK, mIntent2);
			finish();
			break;
		}

		default:
			return false;
		}

		return true;
	}

	/**
	 * Removes a database by path through newDBInfoCancelled; it is used when a cancelled new
	 * database has no row in model.
	 */
	private int deleteFileByName(String fullName) {
		stopBGSummaryThread();

		selectedID = -1;

		final int err = nativeLib.newDBInfoCancelled(gDBType, fullName);

		runOnUiThread(new Thread() {
			@Override
			public void run() { {
					loadFiles(false, true); // reloads the model list
				}
			}
		});

		if (err != 0)
			Globals.messageBoxOK(this, getResources().getString(R.string.errorstring),
					getResources().getString(R.string.pw59deletefailed));

		return err;
	}

	/**
	 * position is a model row. The list reload and the closing of the deleting dialog run together
	 * on the UI thread.
	 */
	private int deleteFile(int position) {

		stopBGSummaryThread();
		selectedID = -1;

		int dbRecordID = getDBRecordID(position);
		if (dbRecordID < 0)
			return -1;

		final int err = nativeLib.deleteDatabaseByIndex(gDBType, dbRecordID);

		runOnUiThread(new Thread() {
			@Override
			public void run() { {
					loadFiles(false, true); // reloads the model list
					dismissDialog(ID_DIALOG_DELETING);
				}
			}
		});

		if (err != 0)
			Globals.messageBoxOK(this, getResources().getString(R.string.errorstring),
					getResources().getString(R.string.pw59deletefailed));

		return err;
	}

	/**
	 * The title and body are the second and third "|"-separated fields of the confirmation
	 * resource. A negative id deletes all checked records; otherwise it is the model row to
	 * delete.
	 */
	private void confirmDelete(int selalertID) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String infoString = getResources().getString(R.string.deleteconfirmalert);
		String[] messageStr = infoString.split("\\|");

		builder.setTitle(messageStr[1]);
		String bodyStr = messageStr[2];

		builder.setMessage(bodyStr);
		builder.setPositiveButton(R.string.pw4remindermessageyesbutton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showDialog(ID_DIALOG_DELETING);
				if (selalertID < 0) 
				{
					deleteFiles();
				} else
					deleteFile(selalertID);
			}
		});

		builder.setNegativeButton(R.string.pw4remindermessagenobutton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setCancelable(true);
		builder.create().show();
	}

	private String gEditPointsName = null;

	private Runnable mViewPointsTask = new Runnable() {
		@Override
		public void run() {
			// wait until the edited database can be read before showing its points
			if (pathAwayDB.getDBInfo(ViewTracks.this, gEditPointsName, false) != null)
				viewPointsDialog(gEditPointsName);
			else
				mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results that carry no intent are ignored for every request code.
		if (data == null)
			return;

		final Bundle bundle = data.getExtras();

		switch (requestCode) {

		case MENU_DELETE:
			if (resultCode == RESULT_OK) {
				String commentID = bundle.getString("comment_id");
				bundle.getInt("position");
				if (bundle.getString("action").equals("delete"))
					confirmDelete(Integer.parseInt(commentID));
			}
			break;

		case MENU_RESTORE:
			if (resultCode == RESULT_OK) {
				// FOLDER_LIST holds the remote paths chosen in the file selector.
				importRemoteFileList = data.getStringArrayExtra("FOLDER_LIST");
				importRemoteFiles();
			}
			break;

		case MENU_FILTER_ACTIVITY: {

			Bundle extras = data.getExtras();
			String activityFilterStr = extras.getString("selectedIcon");

			this.setActivityFilter(activityFilterStr);
			// The activity filter counts as an active search, so the Filter applies it even with
			// empty search text.
			searchState = 1;
			fileAdapter.getFilter().filter(searchText);

			break;
		}
		case IMPORT_REQUEST_LOAD: {
			if (resultCode == RESULT_OK) {
				System.out.println("Loading...");
				data.getStringExtra("RESULT_PATH");
			}
			break;
		}
		case MENU_VIEW_DETAILS:
			// nothing to hand back here
			break;

		case MENU_VIEW_POINTS:
			String action = bundle.getString("returnStatus");

			String dbType = bundle.getString("dbType");
			String dbName = bundle.getString("dbName");
			Boolean modifiedDB = bundle.getBoolean("modified");

			// Point edits are reported to the native layer before anything else.
			if (modifiedDB) {
				nativeLib.databaseModified(dbType, dbName);
			}

			if (action.equals("POINTS_SHOWONMAP")) {
				// Coordinates arrive as floats; the map centres on them and this screen closes.
				double latitude = bundle.getFloat("latitude");
				double longitude = bundle.getFloat("longitude");
				nativeLib.gotoCoords(null, latitude, longitude, 0);
				finish();
				return;
			}

			// Databases may have been made there and points moved between them, so the whole list
			// is reloaded.
			loadFiles(false, true);

			break;

		case MENU_EDIT_DETAILS: {

			// Both OK and cancelled results are handled, since the editor reports cancellation
			// through returnStatus.
			if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
				action = data.getStringExtra("returnStatus");
				int index;
				String command;
				// Cancelling a new database deletes it: by model row when the ID is a valid row,
				// otherwise by its old path, since a new database is opened with ID -1.
				if (action.equals("DBINFOEDIT_CANCELLED")) {
					boolean isNew = data.getBooleanExtra("isNew", false);
					if (isNew) {
						final String oldname;
						index = data.getIntExtra("ID", -1);
						oldname = data.getStringExtra("oldname");
						if ((index >= 0) && (index < model.size())) {
							showDialog(ID_DIALOG_DELETING);
							deleteFile(index);
						} else {
							deleteFileByName(oldname);
						}
					}
					break;
				}
				final String oldname = data.getStringExtra("oldname");
				String name = data.getStringExtra("name");
				String displayName = data.getStringExtra("displayName");
				String iconStr = data.getStringExtra("iconStr");
				boolean isStorePoints = data.getBooleanExtra("storeNewPoints", false);
				index = data.getIntExtra("ID", -1);

				// ID is the model row passed to editDBInfo; getDBRecordID turns it into a database
				// index, or -1 for a new database.
				int dbRecordID = getDBRecordID(index);
				int rc2;
				rc2 = nativeLib.saveDBInfo(gDBType, oldname, name, displayName, iconStr, isStorePoints, false);
				File oldFile = new File(oldname);

				int rc = -1;
				if (rc2 == 0) {
					String dbIDStr = nativeLib.getDataInfoString(gDBType, null, dbRecordID, 0, "dbID");
					long dbID = Long.valueOf(dbIDStr);
					try {
						// The stored record is renamed within its old folder. Example: oldname
						// "/data/tracks/a.db" with name "b.db" gives "/data/tracks/b.db".
						final String outDir = oldFile.getParent();
						String newName;
						if (outDir != null)
							newName = outDir + "/" + name;
						else
							newName = name;

						rc = pathAwayDB.updateDatabase(this, dbID, newName, iconStr);
					} catch (Exception e) {
						Globals.LogException(TAG, "iUpdateDatabase ERROR: ", e);
					}
				} else
					rc = rc2;

				Globals.LogD(TAG, "saveDBInfo result: " + rc);

				gStorePointsName = nativeLib.getStorePointsName();

				command = data.getStringExtra("command");
				// The saved name, display name and icon are read back from the native layer rather
				// than taken from the editor's extras.
				String fullNewName = nativeLib.getDataInfoString(gDBType, null, dbRecordID, 0, "name");

				Globals.LogD(TAG, "getDataInfoString name: " + fullNewName);

				displayName = nativeLib.getDataInfoString(gDBType, null, dbRecordID, 0, "displayName");

				String loadedIconStr = nativeLib.getDataInfoString(gDBType, null, dbRecordID, 0, "activity");
				Globals.LogD(TAG, "getDataInfoString activity: " + loadedIconStr);

				// An existing row is updated in place; an empty display name falls back to the
				// file name without its path.
				if ((index >= 0) && (index < model.size()))
					try {
						FileEntry currentEntSelected = model.get(index);

						if (displayName == null || displayName.length() == 0) {
							displayName = null;
							currentEntSelected.name = Globals.stripPathFromName(fullNewName);
						} else
							currentEntSelected.name = displayName;

						currentEntSelected.fullName = fullNewName;
						currentEntSelected.activity = iconStr;
						currentEntSelected.displayName = displayName;

						if (isStorePoints)
							setStorePointsDatabase(index);
						else
							refreshNameField(index, iconStr);

						// The "EditPoint" command opens the points view once mViewPointsTask finds
						// the database readable.
						if (command.equals("EditPoint")) {
							gEditPointsName = fullNewName;
							mHandler.postDelayed(mViewPointsTask, 1000);
						}
					} catch (Exception e) {

					}
				else {
					// a new database (ID -1) has no row yet
					loadFiles(false, true);
					if (command.equals("EditPoint")) {
						// the new row is the selected one while its points view is open
						for (int i = 0; i < model.size(); i++)
							if (model.get(i).fullName.equals(fullNewName))
								selectedID = i;
						gEditPointsName = fullNewName;
						mHandler.postDelayed(mViewPointsTask, 1000);
					}
				}
			}
			break;
		}

		case EXPORT_REQUEST_SAVE:
			if (resultCode == RESULT_OK) {
				final String destFolder = data.getStringExtra("folder");
				final String exformat = data.getStringExtra("format");
				final String exportFileName = data.getStringExtra("name");
				final String exportDest = data.getStringExtra("dest");
				int count = data.getIntExtra("count", 1);
				boolean zipAllFiles = data.getBooleanExtra("zipAllFiles", false);
				// The chosen folder, format, zip option and destination become the defaults for
				// the next export.
				saveExportSettings(destFolder, exformat, zipAllFiles, exportDest);

				if (count == 1)
					try {

						// selectedID is set by the context menu or by doStartExport; when it is
						// negative, the first checked record in gDBRecords is exported instead.
						String name = selectedID >= 0 ? model.get(selectedID).fullName
								: gDBRecords.get(checkedFiles.indexOf("true")).fullName;
						doExportDataFile(destFolder, exformat, exportFileName, name, gDBType, zipAllFiles, exportDest);
					} catch (Exception e) {
					}
				else {

					doExportAllChecked(destFolder, exformat, exportFileName, zipAllFiles, exportDest);
				}
				return;
			}
			break;
		}

		return;

	} // end of onActivityResult()

	/**
	 * Model rows that matched the last applyFilters pass, or null when none matched.
	 */
	private Vector<Integer> filteredList;

	/**
	 * Error 0 reports success, 2 reports that the data already exists, and any other value reports
	 * an import error.
	 */
	void reportImportDataFile(final String eName, final String eFileName, final int ePreflightError) {

		runOnUiThread(new Thread() {

			@Override
			public void run() {
				closeProgressBar();

				if (ePreflightError == 0) { // No error
					Globals.messageBoxOK(ViewTracks.this,
							getResources().getText(R.string.pw55importstring).toString(),
							getResources().getText(R.string.pw58importedsuccessfullystring).toString());
				} else if (ePreflightError == 2) {
					Globals.messageBoxOK(ViewTracks.this,
							getResources().getText(R.string.pw55importstring).toString(),
							getResources().getText(R.string.pw59mapexistsstring).toString());
				} else {
					Globals.messageBoxOK(ViewTracks.this,
							getResources().getText(R.string.pw55importstring).toString(),
							getResources().getText(R.string.pw58errorimportingstring).toString());
				}

			}
		});

	}

	String[] importRemoteFileList;
	private List<String> downloadedFileList;

	/**
	 * Imports the downloaded files one after another, stopping at the first native error, and then
	 * reloads the list and reports on the UI thread. It reuses the progress dialog
	 * importRemoteFiles created. Without Globals.useBackgroundThreadForImport the whole loop runs
	 * on the UI thread.
	 */
	private void importDownloadedRemoteFiles() {
		if (downloadedFileList == null)
			return;

		if (downloadedFileList.size() == 0)
			return;

		gImportSuccessCount = 0;
		gImportCurrentIndex = 0;
		gImportingAFile = true;

		PathAwayApp.progressDialog.setMessage("Importing");
		PathAwayApp.progressDialog.setIndeterminate(false);
		PathAwayApp.progressDialog.setCancelable(false);
		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		int percentComplete = 0;
		nativeLib.setProgressState(percentComplete);

		PathAwayApp.progressDialog.setMax(100);
		PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						nativeLib.setProgressState(1);
					}
				});

		inSubActivity = true;
		PathAwayApp.progressDialog.show();
		mHandler.postDelayed(mUpdateTimeTask, 1000);

		nativeLib.prepareImportDataFiles();

		if (Globals.useBackgroundThreadForImport) {
			nativeLib.prepareForJNIBackgroundThread();
			Globals.gInJNIBackgroundThread = true;
		}

		Thread thread = new Thread() {
			public void run() {

				if (Globals.useBackgroundThreadForImport) {
					Globals.gInJNIBackgroundThread = true;
					nativeLib.startJNIBackgroundThread();
				}

				// gImportCurrentIndex is left at the failing file when the loop breaks, so the
				// report can name that file.
				for (gImportCurrentIndex = 0; gImportCurrentIndex < downloadedFileList.size(); gImportCurrentIndex++) {
					Thread uiThread = new Thread() {
						public void run() {
							if (downloadedFileList == null)
								return;
							final int totalLen = downloadedFileList.size();

							if (gImportCurrentIndex < totalLen) {

								String path = downloadedFileList.get(gImportCurrentIndex);

								final int currentIndex = gImportCurrentIndex;
								nativeLib.setProgressState(0);

								File file = new File(path);
								String fileName = file.getName();

								if (PathAwayApp.progressDialog != null)
									PathAwayApp.progressDialog.setMessage("Importing: " + Integer.toString(currentIndex + 1)
										+ " of " + Integer.toString(totalLen) + " \n" + fileName);
							}
						}
					};
					thisactivity.runOnUiThread(uiThread);

					String fileToImport = downloadedFileList.get(gImportCurrentIndex);

					progressErr = nativeLib.importDataFile("", fileToImport);
					if (progressErr != 0)
						break;

					gImportSuccessCount++;
				}

				if (Globals.useBackgroundThreadForImport)
					nativeLib.stopJNIBackgroundThread();

				// Runs after the loop, on the UI thread: it re-attaches the native main thread,
				// reloads, reports the result and clears the import state.
				Thread uiThread2 = new Thread() {
					public void run() {
						if (Globals.useBackgroundThreadForImport) {
							nativeLib.attachMainThread();
							Globals.gInJNIBackgroundThread = false;
						}

						// get all the current data
						loadFiles(false, true);
						thumbs.notifyDataSetChanged();
						if (progressErr == 0) {
							if (downloadedFileList.size() == 1)
								reportImportDataFile("", downloadedFileList.get(0), progressErr);
							else
								reportImportDataFile("", "Multiple Files", progressErr);
							nativeLib.centerOnImportBounds();
						} else
							reportImportDataFile("", downloadedFileList.get(gImportCurrentIndex), progressErr);
						closeProgressBar();
						PathAwayApp.finishProgress();

						gImportingAFile = false;
						downloadedFileList = null;
					}
				};

				thisactivity.runOnUiThread(uiThread2);

			}
		};

		if (Globals.useBackgroundThreadForImport)
			thread.start();
		else
			this.runOnUiThread(thread);
	}

	int gImportCurrentIndex = 0;
	int gImportSuccessCount = 0;
	boolean gImportingAFile = false;
	boolean inSubActivity = false;

	/**
	 * Starts the remote import chain: downloadRemoteFile issues one HTTP get, handler passes its
	 * result to fileDownloaded, which fetches the next file or, after the last one, imports what
	 * was downloaded.
	 */
	private void importRemoteFiles() {

		if (importRemoteFileList == null)
			return;

		if (importRemoteFileList.length == 0)
			return;

		gImportSuccessCount = 0;
		gImportCurrentIndex = 0;
		gImportingAFile = true;

		PathAwayApp.progressDialog = new ProgressDialog(this);
		PathAwayApp.progressDialog.setMessage("Importing");
		PathAwayApp.progressDialog.setIndeterminate(false);
		PathAwayApp.progressDialog.setCancelable(false);
		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		int percentComplete = 0;
		nativeLib.setProgressState(percentComplete);

		PathAwayApp.progressDialog.setMax(100);
		PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						nativeLib.setProgressState(1);
					}
				});

		inSubActivity = true;
		PathAwayApp.progressDialog.show();
		mHandler.postDelayed(mUpdateTimeTask, 1000);

		downloadedFileList = new ArrayList<String>();

		downloadRemoteFile();
	}

	/**
	 * Runs on the UI thread. It updates the progress message with "n of total" and starts the
	 * download at gImportCurrentIndex.
	 */
	private void downloadRemoteFile() {

		Thread uiThread = new Thread() {
			public void run() {
				if (importRemoteFileList == null)
					return;
				int totalLen = importRemoteFileList.length;
				if (gImportCurrentIndex < totalLen) {
					final int currentIndex = gImportCurrentIndex;

					String path = importRemoteFileList[currentIndex];
					nativeLib.setProgressState(0);

					File file = new File(path);
					String fileName = file.getName();

					if (PathAwayApp.progressDialog != null) {
						PathAwayApp.progressDialog
								.setMessage("Downloading: " + Integer.toString(currentIndex + 1) + " of "
										+ Integer.toString(importRemoteFileList.length) + " \n" + fileName);
					}

					progressErr = downloadDataFile(path);
				}
			}
		};
		thisactivity.runOnUiThread(uiThread);
	}

	String currentDownloadFile;

	/**
	 * Moves on after each download whether or not it succeeded, keeping only successful files.
	 * After the last one it imports if any file succeeded, otherwise it reports a failure and
	 * closes the progress dialog.
	 */
	private void fileDownloaded(HttpGetFileInfo getFileInfo) {

		int err = getFileInfo.err;
		String fullFileName = getFileInfo.outFileName;
		if (err == 0) {
			downloadedFileList.add(currentDownloadFile);
			gImportSuccessCount++;
		}
		gImportCurrentIndex++;
		if (gImportCurrentIndex < importRemoteFileList.length) {
			downloadRemoteFile();
		} else {
			gImportingAFile = false;
			if (gImportSuccessCount > 0)
				importDownloadedRemoteFiles();
			else if (importRemoteFileList.length > 0) {
				Globals.messageBoxOK(this, "Download", "Failed downloading data");
				downloadedFileList = null;
				PathAwayApp.finishProgress();
			}
		}
	}

	/**
	 * Saves into the app cache folder under the remote file's base name. currentDownloadFile
	 * records that path so fileDownloaded can add it to the import list.
	 */
	private int downloadDataFile(String dataURL) {

		String appCacheFolder = getBaseContext().getCacheDir().getAbsolutePath();
		File outFile = new File(dataURL);
		String outFileName = outFile.getName();

		String httpURL = "https://service.example/gpstracker/downloadfile.php";

		currentDownloadFile = appCacheFolder + "/" + outFileName;

		String htippPostData = "userID=" + Globals.mLoginUserID + "&file=" + Uri.encode(dataURL);
		int err = iIssueHTTPGet(httpURL, htippPostData, currentDownloadFile, HTTPREQUEST_DOWNLOADFILE);

		return 0;
	}

	/**
	 * Appends the query after "?" when there is one. The fetch runs on its own thread, and handler
	 * later receives its result under the request code passed as flags.
	 */
	private int iIssueHTTPGet(String serverCallString, String postData, String fileToPostName, int flags) {
		String getURL;
		if (postData != null && postData.length() > 0)
			getURL = serverCallString + "?" + postData;
		else
			getURL = serverCallString;

		HttpGetToFile lGet = new HttpGetToFile(handler, getURL, fileToPostName);
		lGet.setarg(flags);
		lGet.start();
		return 1;
	}

	/**
	 * Built while the activity is constructed on the main thread, so its messages are handled
	 * there. It dispatches on message.arg1, using the request codes declared near the top of the
	 * class.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			PathAwayApp application = (PathAwayApp) ViewTracks.this.getApplicationContext();

			if (message.arg1 == HTTPREQUEST_DOWNLOADFILE) {
				HttpGetFileInfo getFileInfo = (HttpGetFileInfo) message.obj;
				fileDownloaded(getFileInfo);
			} else if (message.arg1 == HTTPREQUEST_UPLOADFILE) {
				Globals.messageBoxOK(ViewTracks.this, "Upload", getResources().getString(R.string.completedstring));
			} else if (message.arg1 == COMMAND_SEARCHFILTER) {
				// A delayed search-filter command re-reads the field and runs applyFilters only if
				// searching is still on.
				if (searchState == 1) {
					final EditText searchControl = (EditText) findViewById(R.id.search);
					searchText = searchControl.getText().toString();
					applyFilters();
				}
				waitingForSearchEdit = false;
			}

		}
	};

	int progressErr = 0;

	/**
	 * Exports one database on the UI thread. Share and upload exports go to the cache folder, and
	 * the file type is taken from the last dot-separated part of the written name. "kmz" and "zip"
	 * are sent as application/zip; everything else as text/plain.
	 */
	private void doExportDataFile(String exfilePath, String exformat, String exName, String fullDBName, String DBType,
			boolean zipAllFiles, String exportDest) {

		final boolean useShare = exportDest.equals("share");
		final boolean useUpload = exportDest.equals("upload");

		runOnUiThread(new Thread() {
			@Override
			public void run() {

				int err = 0;

				String newPath = exfilePath;

				if (useShare == true || useUpload == true) {
					newPath = getBaseContext().getCacheDir().getAbsolutePath();
				}

				err = nativeLib.exportToDataFile(DBType, fullDBName, newPath + "/" + exName, exformat, zipAllFiles,
						false);

				// A waiting native message takes the place of the generic export error.
				if (err != 0 && nativeLib.isMessageWaiting() == true) {

					Globals.messageBoxOK(ViewTracks.this, nativeLib.getMessageTitle(), nativeLib.getMessageText());
					nativeLib.clearMessage();
					return;
				}

				nativeLib.clearMessage();

				if (err != 0) {
					Globals.messageBoxOK(ViewTracks.this, getResources().getString(R.string.pw55exportstring),
							getResources().getString(R.string.errorstring));
					return;
				}

				String fullFileName = nativeLib.getLastExportDestName();

				String[] split = fullFileName.split("\\.");
				String ext = exformat;

				if (split.length > 0)
					ext = split[split.length - 1];

				File outFileName = new File(fullFileName);
				String mimeString = "text/plain";

				if (ext.equals("kmz") || ext.equals("zip")) {
					mimeString = "application/zip";
				}

				if (useUpload == true) {
					int version = 0;

					HttpPostToString lPost = new HttpPostToString(handler,
							"https://service.example/gpstracker/uploadfile.php", "", version);
					lPost.setarg(HTTPREQUEST_UPLOADFILE);

					lPost.setFileName(fullFileName);
					lPost.setFileType(mimeString);
					lPost.setFileTitle(outFileName.getName());
					lPost.setUserID(Globals.iGetUserID());
					lPost.setDataType(gDBType);
					lPost.setShareUserID("2");

					if (split.length > 0) {
						ext = split[split.length - 1];
					}
					lPost.start();
				} else {

					if (useShare == true) {
						// Files are shared through the FileProvider authority made from the
						// package name plus ".provider", with read permission granted to the
						// receiver.
						String mAuthority = getApplicationContext().getPackageName() + ".provider";

						Uri exportFileURI = FileProvider.getUriForFile(getBaseContext(), mAuthority, outFileName);

						Intent share = new Intent();
						share.setAction(Intent.ACTION_SEND);
						share.putExtra(Intent.EXTRA_STREAM, exportFileURI);
						share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						share.setType(mimeString);

						startActivity(
								Intent.createChooser(share, getResources().getString(R.string.sharedatatostring) + ".."));
					} else {
						Globals.messageBoxOK(
								ViewTracks.this, getResources().getString(R.string.pw55exportstring),
								getResources().getString(R.string.completedstring));
					}
				}
			}
		});
	}

	private void saveExportSettings(String newfolder, String newfmt, boolean zipAllFiles, String exportDest) {
		SharedPreferences prefs = getSharedPreferences("PWExportSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("zipAllFiles", zipAllFiles);
		editor.putString("exportFolder", newfolder);
		editor.putString("exportFormat", newfmt);
		editor.putString("exportDest", exportDest);
		editor.commit();

		gExportFolder = newfolder;
		gExportFmt = newfmt;
		gExportDest = exportDest;

		gExportZipAllFiles = zipAllFiles;
	}

	/**
	 * Exports every checked record by database index. A background thread hops to the UI thread to
	 * create the result Handler and prepare the native layer; a second worker then runs the loop.
	 * The loop stops early once the progress dialog is gone. Entries marked hidden are skipped
	 * unless disabled records are shown.
	 */
	private void doExportAllChecked(String exfilePath, final String exformat, final String exName,
			final boolean zipAllFiles, final String exportDest) {

		stopBGSummaryThread();

		PathAwayApp.progressDialog = new ProgressDialog(this);

		PathAwayApp.progressDialog.setTitle(getResources().getString(R.string.pw55exportstring));

		PathAwayApp.progressDialog.setIndeterminate(false);
		PathAwayApp.progressDialog.setCancelable(false);
		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		int percentComplete = 0;
		nativeLib.setProgressState(percentComplete);

		PathAwayApp.progressDialog.setMax(100);
		PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						PathAwayApp app = (PathAwayApp) getApplicationContext();

						Toast.makeText(ViewTracks.this, "Cancelled", Toast.LENGTH_LONG).show();
						finish();
					}
				});
		PathAwayApp.progressDialog.show();

		ListView listView = getListView();
		final String path = exfilePath;

		// collects the uris of the exported files to share

		final ArrayList<Uri> fileUris;
		fileUris = new ArrayList<Uri>();

		
		new Thread() { // thread to do the work

			public void run() {
				Thread uiThread = new Thread() {
					public void run() {
						final boolean useShare = exportDest.equals("share");
						final Handler handler = new Handler();
						nativeLib.prepareForJNIBackgroundThread();

						mHandler.postDelayed(mUpdateTimeTask, 1000);
						new Thread(new Runnable() {
							@Override
							public void run() {
								count = 0;
								successCount = 0;
								Globals.gInJNIBackgroundThread = true;
								nativeLib.startJNIBackgroundThread();

								String newPath = path;
								if (useShare == true) {
									newPath = getBaseContext().getCacheDir().getAbsolutePath();
								}

								String DBName;

								moderateErrorMsg = "";
								int total = checkedFiles.size();

								for (int index = 0; (index < total) && PathAwayApp.progressDialogShowing(); index++) { // cycles
																														// thru
																														// checkedFiles vector
									if ((checkedFiles.get(index)).toString().equals("true")) {
										try {
											FileEntry currentEntry = (FileEntry) gDBRecords.get(index);
											if (!(currentEntry.isHidden == true) || gShowDisabledDatabases != 0) {
												String currentDataBaseName = currentEntry.fullName; // name
												DBName = currentEntry.name;

												PathAwayApp.setProgressTitle((count + 1) + ": " + DBName);

												int err = nativeLib.exportToDataFile(gDBType, currentDataBaseName,
														newPath + "/" + DBName, exformat, zipAllFiles, false);
												if (err == 0) {
													successCount++;

													if (useShare == true) {
														String fullFileName = nativeLib.getLastExportDestName();

														File outFileName = new File(fullFileName);
														String mAuthority = getApplicationContext().getPackageName()
																+ ".provider";

														Uri exportFileURI = FileProvider.getUriForFile(
																getBaseContext(), mAuthority, outFileName);
														fileUris.add(exportFileURI);
													}
												} else {

													// Native error texts are collected until the message
													// reaches 512 characters, then further ones are
													// dropped.
													if (nativeLib.isMessageWaiting() == true && moderateErrorMsg.length() < 512) {
														moderateErrorMsg += nativeLib.getMessageText();
														moderateErrorMsg += "\n";
													}
												}
												nativeLib.clearMessage();
											}
										} catch (Exception e) {
											Globals.LogException(TAG, "Error Exporting # " + (count + 1), e);
										}
										count++;
									} 
								}

								PathAwayApp.setProgressMessage("Completed");

								nativeLib.stopJNIBackgroundThread();
								handler.post(new Runnable() {
									public void run() {
										PathAwayApp.progressDialog.dismiss();
										PathAwayApp.progressDialog = null;
										nativeLib.attachMainThread();
										Globals.gInJNIBackgroundThread = false;

										// Successful exports meant for sharing are sent together
										// as one multi-file share; every other outcome shows a
										// summary such as "3 of 5" files exported.
										if (successCount > 0 && useShare == true) {
											Intent shareIntent = new Intent();
											shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
											shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);

											if (exformat.equals("kmz") == true)
												shareIntent.setType("application/zip");
											else if (zipAllFiles == true)
												shareIntent.setType("application/zip"); // zip
																						// file
											else
												shareIntent.setType("text/plain");
											startActivity(Intent.createChooser(shareIntent, getResources()
													.getString(R.string.sharedatatostring) + ".."));
										} else { // export not successful or it
													// was saved to a file and
													// they are not shared
											AlertDialog.Builder repost_builder = new AlertDialog.Builder(ViewTracks.this);
											repost_builder.setTitle("Export Result");

											repost_builder.setMessage(
													successCount + " of "
															+ count
															+ " "
															+ getResources().getString(
																	R.string.pw59filesexportedsuccessfullystring)
															+ ".\n" + moderateErrorMsg);

											repost_builder.setPositiveButton(R.string.okstring,
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) {
														}
													});

											repost_builder.setCancelable(true);
											if (!isFinishing()) {
												repost_builder.create().show();
											}
										}
									}
								});
							}
						}).start();

					}
				};

				runOnUiThread(uiThread);
			}
		}.start();
	}

	/**
	 * Shared between doExportAllChecked's worker loop and its result runnable.
	 */
	int count = 0;
	int successCount = 0;

	/**
	 * File.length gives 0 for a missing file; the size is cast to int.
	 */
	private int iGetFileSize(String fullname) {
		File mMapDir = new File(fullname);
		return ((int) mMapDir.length());
	}

}
