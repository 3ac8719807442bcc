/*
 * Builds the web-map settings screen in code, loading its starting values from the native library
 * and keeping every edit in the g* fields instead of the framework's stored preferences, since all
 * preferences are made non-persistent. createPreferenceHierarchy reads the native state, numbers
 * the map sources and builds the widgets. onPreferenceChange and the zoom click listener then
 * update the fields as the user edits. savePrefs writes the fields back to the native library, and
 * onDestroy frees the native settings data.
 */
package com.galnevel.PathAwayPro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

public class WebMapsSettingsPro extends PWPreferenceActivity implements
		Preference.OnPreferenceChangeListener {
	private static final String TAG = "WebMapsSettings";
	PreferenceScreen mapInfoPref;
	PreferenceScreen accountSettingsPref;
	PreferenceScreen activateButtonPref;
	PreferenceScreen accountInfoPref;
	PreferenceScreen refreshMapsPref;
	PreferenceScreen downloadMapsPref;
	PreferenceCategory dialogBasedPrefCat;
	CheckBoxPreference zoomMapPref;
	/**
	 * Tracks whether the account-related preferences sit in dialogBasedPrefCat; setTypeListItems
	 * removes them only while this is true and then clears it.
	 */
	boolean accountSettingsVisible = false;
	ProgressDialog progressDialog;
	NativeLib nativeLib;
	/**
	 * Set just before the cache activity is launched and cleared in onActivityResult when it
	 * returns.
	 */
	boolean inSubDialog = false;
	int xTraverseStatus = 0;
	/**
	 * The g* fields mirror the native settings; gDownloadMaps, gShowDownloadedMaps and
	 * gWebMapAdjustScale use bit 0 as the on/off flag and their other bits are carried through
	 * unchanged.
	 */
	int gWebMapSource;
	int gWebMapType;
	int lastMapType;
	int gDownloadMaps;
	int gShowDownloadedMaps;
	int gWebMapAdjustScale;
	int xTraverseMapCount = 0;
	String[] xTraverseMapList;
	private Handler mHandler = new Handler();
	boolean activatingProduct = false;
	boolean gettingAccountInfo = false;
	/**
	 * Source indexes stay -1 until createPreferenceHierarchy numbers them in list order;
	 * setTypeListItems compares the chosen source against them.
	 */
	private int WEBMAPSLIST_GOOGLE = -1;
	private int WEBMAPSLIST_TERRASERVER = -1;
	private int WEBMAPSLIST_OPENSTREETMAP = -1;
	private int WEBMAPSLIST_OPENCYCLEMAP = -1;
	private int WEBMAPSLIST_OpenSeaMap = -1;
	private int WEBMAPSLIST_XTRAVERSE = -1;
	private int WEBMAPSLIST_ArcGISUSATopo = -1;
	private int WEBMAPSLIST_ArcGISWorldTopo = -1;
	private int WEBMAPSLIST_NRCTOPO = -1;
	private int WEBMAPSLIST_USAero = -1;
	private int WEBMAPSLIST_Nautical = -1;
	private int DOWNLOADMAPS_SDK = -1;
	private int DOWNLOADMAPS_TRIMBLE = -1;
	private int DOWNLOADMAPS_BING = -1;
	private int WEBMAPSLIST_OPENTOPOMAP = -1;
	/**
	 * Number of numbered sources, used as the length of the source list's entry values and as the
	 * upper bound when checking the stored source.
	 */
	private int WEBMAPSLIST_COUNT = 0;

	public WebMapsSettingsPro() {
		// Default scale flag on; createPreferenceHierarchy replaces it with the native value.
		gWebMapAdjustScale = 1;
		setTitle(R.string.pw42gpslogsettingsbutton);
	}

	protected void onDestroy() {
		// nativeLib is assigned in createPreferenceHierarchy during onCreate, so this depends on
		// onCreate having run.
		nativeLib.freeWebMapSettingsData();
		super.onDestroy();
	}

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Building the hierarchy also loads nativeLib and every g* field, so it must come before
		// anything reads them.
		setPreferenceScreen(createPreferenceHierarchy());
		getPreferenceScreen().setOnPreferenceChangeListener(this);
	}

	/**
	 * Entry values are the decimal strings "0".."n-1", so the parsed value indexes the entry names
	 * directly; for example, "2" puts entries[2] in the summary and returns 2.
	 */
	private int setListSummaryChange(String key, Object newValue) {
		ListPreference listpreference = (ListPreference) getPreferenceScreen()
				.findPreference(key);
		int value = Integer.parseInt(newValue.toString());
		listpreference.setSummary(listpreference.getEntries()[value]);
		return value;
	}

	/**
	 * Returning true lets the preference take the new value; false keeps the old one.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		boolean accepted;
		if (key.equals("webmapSource")) {
			int source = setListSummaryChange(key, newValue);
			ListPreference listpreference = (ListPreference) getPreferenceScreen()
					.findPreference("webmapType");
			// Only a real change of source resets the type to 0 and rebuilds the type list;
			// picking the same source again keeps the current type.
			if (gWebMapSource != source) {
				gWebMapType = 0;
				gWebMapSource = source;
				setTypeListItems(listpreference, source, 0);
			}
			accepted = true;
		} else if (key.equals("webmapType")) {
			int type = setListSummaryChange(key, newValue);
			// Remembers the type that was active before this change.
			lastMapType = gWebMapType;
			gWebMapType = type;
			if (xTraverseMapCount > 0)
				setActivateButtonVisibility(!nativeLib
						.getXTraverseProductIsActivated(type));
			accepted = true;
		} else if (key.equals("download_preference")) {
			// The checkbox value arrives as a Boolean and is read through its string form; only
			// bit 0 is set or cleared, so 6 becomes 7 when checked and 7 becomes 6 when unchecked.
			if (Boolean.parseBoolean(newValue.toString()))
				gDownloadMaps = 1 | gDownloadMaps;
			else
				gDownloadMaps = 0xfffffffe & gDownloadMaps;
			accepted = true;
		} else if (key.equals("offline_preference")) {
			// Same bit-0 handling as the download flag, applied to the cached-maps flag.
			if (Boolean.parseBoolean(newValue.toString()))
				gShowDownloadedMaps = 1 | gShowDownloadedMaps;
			else
				gShowDownloadedMaps = 0xfffffffe & gShowDownloadedMaps;
			accepted = true;
		} else if (key.equals("cache_size_preference")) {
			Toast.makeText(this, "Not implemented", Toast.LENGTH_SHORT).show();
			accepted = false;
		} else {
			accepted = false;
		}
		return accepted;
	}

	// Fills the map type list with the types offered by the given map source
	private void setTypeListItems(ListPreference listpreference, int source, int type) {
		// The list is rebuilt for each source change, so it is made non-persistent and the
		// listener is attached again each time.
		listpreference.setPersistent(false);
		listpreference.setOnPreferenceChangeListener(this);
		// Four types is the default for the last two branches; every single-name source resets it
		// to 1 so the count matches typeNames.
		int typeCount = 4;
		String typeNames[];
		if (source == WEBMAPSLIST_USAero) {
			typeNames = (new String[] { getResources().getString(
					R.string.pw59aerostring) });
			typeCount = 1;
		} else if (source == WEBMAPSLIST_Nautical) {
			typeNames = (new String[] { getResources().getString(
					R.string.noaarncnauticalstring) });
			typeCount = 1;
		} else if (source == WEBMAPSLIST_OPENSTREETMAP) {
			typeNames = (new String[] { getResources()
					.getString(R.string.pw42mapstring) });
			typeCount = 1;
		} else if (source == WEBMAPSLIST_OpenSeaMap) {
			typeNames = (new String[] { getResources().getString(
					R.string.pw59nauticalstring) });
			typeCount = 1;
		} else if (source == WEBMAPSLIST_ArcGISUSATopo
				|| source == WEBMAPSLIST_ArcGISWorldTopo || source == WEBMAPSLIST_NRCTOPO
				|| source == WEBMAPSLIST_OPENCYCLEMAP || source == WEBMAPSLIST_OPENTOPOMAP) {
			typeNames = (new String[] { getResources().getString(
					R.string.pw42topostring) });
			typeCount = 1;
		} else if (source == WEBMAPSLIST_TERRASERVER) {
			typeNames = (new String[] {
					getResources().getString(R.string.pw42topostring),
					getResources().getString(R.string.pw42satellitestring),
					getResources().getString(R.string.pw42aerialphotograystring),
					getResources().getString(R.string.pw42aerialphotocolorstring) });
		} else {
			typeNames = (new String[] {
					getResources().getString(R.string.pw42mapstring),
					getResources().getString(R.string.pw42satellitestring),
					getResources().getString(R.string.pw50terrainstring),
					getResources().getString(R.string.pw42hybridstring) });
		}
		if (accountSettingsVisible) {
			dialogBasedPrefCat.removePreference(accountSettingsPref);
			dialogBasedPrefCat.removePreference(activateButtonPref);
			dialogBasedPrefCat.removePreference(accountInfoPref);
			dialogBasedPrefCat.removePreference(refreshMapsPref);
			dialogBasedPrefCat.removePreference(mapInfoPref);
		}
		accountSettingsVisible = false;
		setActivateButtonVisibility(false);
		// Keeps the selection inside the new list: a stored type 3 with a single-type source such
		// as OpenStreetMap (typeCount 1) becomes 0.
		if (type < 0 || type >= typeCount)
			type = 0;
		{
			// Entry values follow the same "0".."n-1" scheme that setListSummaryChange parses.
			String[] strings = new String[typeCount];
			if (source == WEBMAPSLIST_GOOGLE && type >= typeCount)
				type = 0;
			for (int index = 0; index < typeCount; index++)
				strings[index] = Integer.toString(index);
			listpreference.setEntryValues(strings);
			listpreference.setSummary(typeNames[type]);
			// ListPreference.setValueIndex reads the entry values, so they must be set first.
			listpreference.setValueIndex(type);
		}
		listpreference.setEntries(typeNames);
	}

	/**
	 * Native state is read before any widget is built because each widget's initial check or
	 * selection comes from those fields.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		int i = 0;
		// The native library comes from the application object, and this activity is registered as
		// its active activity.
		nativeLib = ((PathAwayApp) this.getApplicationContext()).getNativeLib();
		nativeLib.setActiveActivity(this);
		gDownloadMaps = nativeLib.getWebMapDownloadState();
		gShowDownloadedMaps = nativeLib.getWebMapShowCachedMapsState();
		gWebMapSource = nativeLib.getWebMapSource();
		gWebMapType = nativeLib.getWebMapType();
		xTraverseStatus = nativeLib.getXTraverseStatus();
		gWebMapAdjustScale = nativeLib.getWebMapAdjustScale();
		PreferenceScreen prefscreen = getPreferenceManager()
				.createPreferenceScreen(this);
		setTitle(R.string.pw57webmapsstring);

		{
			PreferenceCategory preferencecategory = new PreferenceCategory(this);
			preferencecategory
					.setTitle(R.string.pw42gpslogsettingsbutton);
			preferencecategory.setPersistent(false);
			prefscreen.addPreference(preferencecategory);

			CheckBoxPreference checkboxpreference = new CheckBoxPreference(this);
			checkboxpreference.setKey("download_preference");
			checkboxpreference.setPersistent(false);
			checkboxpreference.setOnPreferenceChangeListener(this);
			checkboxpreference
					.setTitle(R.string.pw42googleprefsdownloadcheckbox);
			checkboxpreference
					.setSummary(R.string.pw42googleprefsdownloadcheckbox);
			// The box shows bit 0 of the download flag.
			checkboxpreference.setChecked((1 & gDownloadMaps) == 1);
			preferencecategory.addPreference(checkboxpreference);

			CheckBoxPreference offlinepreference = new CheckBoxPreference(this);
			offlinepreference.setKey("offline_preference");
			offlinepreference.setPersistent(false);
			offlinepreference.setOnPreferenceChangeListener(this);
			offlinepreference
					.setTitle(R.string.pw42googleprefsshowcheckbox);
			offlinepreference
					.setSummary(R.string.pw42googleprefsshowcheckbox);
			offlinepreference.setChecked((1 & gShowDownloadedMaps) == 1);
			preferencecategory.addPreference(offlinepreference);
		}

		dialogBasedPrefCat = new PreferenceCategory(this);
		dialogBasedPrefCat.setTitle(R.string.pw57webmapsformatstring);
		dialogBasedPrefCat.setPersistent(false);
		prefscreen.addPreference(dialogBasedPrefCat);

		ListPreference listpreference = new ListPreference(this);
		{
			// These indexes are handed out in the same order as the maptypes names below;
			// reordering one without the other breaks the mapping from list position to source.
			WEBMAPSLIST_GOOGLE = i++;
			WEBMAPSLIST_TERRASERVER = i++;
			WEBMAPSLIST_OPENSTREETMAP = i++;
			WEBMAPSLIST_OPENCYCLEMAP = i++;
			WEBMAPSLIST_OPENTOPOMAP = i++;
			WEBMAPSLIST_ArcGISUSATopo = i++;
			WEBMAPSLIST_ArcGISWorldTopo = i++;
			WEBMAPSLIST_NRCTOPO = i++;
			WEBMAPSLIST_USAero = i++;
			WEBMAPSLIST_Nautical = i++;
			WEBMAPSLIST_COUNT = i;
			String[] maptypes = { getResources().getString(
					R.string.pw42googlestring),
					getResources().getString(R.string.pw42terraserverstring),
					getResources().getString(R.string.pw50openstreetmapstring),
					getResources().getString(R.string.pw55opencyclemapstring),
					"OpenTopoMap.org",
					getResources()
							.getString(R.string.pw59arcgisusatopostring),
					getResources().getString(
							R.string.pw59arcgisworldtopostring),
					getResources().getString(R.string.pw59nrctopostring),
					getResources().getString(R.string.pw59faasectionalsstring),
					getResources()
							.getString(R.string.pw59nauticalstring) };

			listpreference.setEntries(maptypes);
			int entryIndex = gWebMapSource;
			String[] entryValues = new String[WEBMAPSLIST_COUNT];
			// Only the upper bound is checked; an out-of-range source falls back to index 0 and is
			// also written back to gWebMapSource, so setTypeListItems and savePrefs see the
			// corrected value.
			if (entryIndex >= WEBMAPSLIST_COUNT) {
				entryIndex = 0;
				gWebMapSource = 0;
			}
			for (int iu = 0; iu < WEBMAPSLIST_COUNT; iu++) {
				entryValues[iu] = Integer.toString(iu);
			}
			listpreference.setEntryValues(entryValues);
			listpreference.setDialogTitle(R.string.pw57webmapssourcestring);

			listpreference.setKey("webmapSource");
			listpreference.setPersistent(false);
			listpreference.setOnPreferenceChangeListener(this);
			listpreference.setTitle(R.string.pw57webmapssourcestring);
			listpreference.setSummary(maptypes[entryIndex]);
			listpreference.setValueIndex(entryIndex);
			dialogBasedPrefCat.addPreference(listpreference);
		}

		ListPreference typeListPref = new ListPreference(this);
		typeListPref.setDialogTitle(R.string.pw57webmapstypestring);
		typeListPref.setKey("webmapType");
		typeListPref.setPersistent(false);
		typeListPref.setOnPreferenceChangeListener(this);
		typeListPref.setTitle(R.string.pw57webmapstypestring);

		dialogBasedPrefCat.addPreference(typeListPref);
		// Filled after the source has been checked, so the type names follow the corrected source
		// and an out-of-range type is reset to 0.
		setTypeListItems(typeListPref, gWebMapSource, gWebMapType);

		{
			PreferenceCategory pc = new PreferenceCategory(this);
			pc
					.setTitle(R.string.pw59cacheoptions);
			pc.setPersistent(false);
			prefscreen.addPreference(pc);

			PreferenceScreen manageOfflineCache = getPreferenceManager()
					.createPreferenceScreen(this);
			manageOfflineCache.setKey("manageCache");
			manageOfflineCache.setPersistent(false);
			manageOfflineCache.setTitle(getResources().getString(
					R.string.pw59manageofflinecache)
					+ "...");
			// Opens the cache activity with request code 0; onActivityResult clears inSubDialog
			// when it returns.
			manageOfflineCache
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Intent intent = new Intent(getBaseContext(),
									WebMapsCacheDialog.class);
							inSubDialog = true;
							startActivityForResult(intent, 0);
							return true;
						}
					});

			pc.addPreference(manageOfflineCache);
		}

		{
			PreferenceCategory mapDisplayCategory = new PreferenceCategory(
					this);
			mapDisplayCategory.setTitle(R.string.mapdisplaystring);
			mapDisplayCategory.setPersistent(false);
			prefscreen.addPreference(mapDisplayCategory);
			zoomMapPref = new CheckBoxPreference(this);
			zoomMapPref.setKey("zoomMap");
			zoomMapPref.setPersistent(false);
			zoomMapPref.setTitle("Hi-Res Scale Adjust");
			zoomMapPref
					.setSummary("Improve the readability of maps for Hi-Res screens by scaling the the map up for display.");
			zoomMapPref.setChecked((1 & gWebMapAdjustScale) == 1);
			// Uses a click listener rather than the change listener; Preference.performClick
			// toggles the checkbox before calling this, so isChecked already gives the new state.
			zoomMapPref
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							boolean checked = ((CheckBoxPreference) preference)
									.isChecked();
							// Sets or clears only bit 0 of the scale flag, as with the other
							// flags.
							if (checked)
								gWebMapAdjustScale = 1 | gWebMapAdjustScale;
							else
								gWebMapAdjustScale = 0xfffffffe & gWebMapAdjustScale;
							return true;
						}
					});
			mapDisplayCategory.addPreference(zoomMapPref);

		}
		return prefscreen;
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Clears the flag whatever the request or result code.
		inSubDialog = false;
	}

	/**
	 * Pushes the scale flag first, then source, type and both bit flags together in one native
	 * call.
	 */
	public void savePrefs() {
		nativeLib.setWebMapAdjustScale(gWebMapAdjustScale);
		nativeLib.setWebMapSource(gWebMapSource, gWebMapType,
				gDownloadMaps, gShowDownloadedMaps);
	}

	void setActivateButtonVisibility(boolean bAddButton) {
	}

	void reportResult() {
		// The message is read and then cleared in the native library before it is shown, so the
		// same message is not reported a second time.
		if (nativeLib.isMessageWaiting()) {
			String msgtitle = nativeLib.getMessageTitle();
			String msgdata = nativeLib.getMessageText();
			nativeLib.clearMessage();
			iMessageBoxOK(msgtitle, msgdata);
		}
	}

	private void confirmActivate() {
	}

	private void startXTraverseProductActivate() {
	}

	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
		}
	};
}
