/*
 * Builds a settings screen in code for web map download, cache and display options, and marks
 * every preference non-persistent. createPreferenceHierarchy first loads the current values from
 * nativeLib into the g* fields, then builds the widgets from them. onPreferenceChange and the
 * hi-res click listener update those fields as the user edits, and onBackPressed hands them all
 * back to nativeLib. The source list maps list positions to nativeLib source values and inserts an
 * extra entry in the Pro edition. setTypeListItems rebuilds the type list whenever the source
 * changes.
 */
package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

public class WebMapsSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    @SuppressWarnings("unused")
    private static final String TAG = "WebMapsSettings";

    /**
     * Each index is the source value sent to nativeLib and, unless an entry is inserted before it,
     * the entry's position in the source list. WEBMAPSLIST_COUNT is the base number of source entries.
     */
    private static final int WEBMAPSLIST_GOOGLE = 0;
    private static final int WEBMAPSLIST_TERRASERVER = 1;
    private static final int WEBMAPSLIST_OPENSTREETMAP = 2;
    private static final int WEBMAPSLIST_OPENCYCLEMAP = 3;
    private static final int WEBMAPSLIST_ArcGISUSATopo = 4;
    private static final int WEBMAPSLIST_ArcGISWorldTopo = 5;
    private static final int WEBMAPSLIST_NRCTOPO = 6;
    private static final int WEBMAPSLIST_USAero = 7;
    /**
     * The source list built below has no entry for this value; only setTypeListItems handles it.
     */
    private static final int WEBMAPSLIST_OPENTOPOMAP = 12;
    private static final int WEBMAPSLIST_COUNT = 8;

    /**
     * Source values beyond the list constants. Only DOWNLOADMAPS_XTRAVERSE gets a list entry; the
     * others reach setTypeListItems through its default case.
     */
    private static final int DOWNLOADMAPS_XTRAVERSE = 8;
    private static final int DOWNLOADMAPS_SDK = 9;
    private static final int DOWNLOADMAPS_TRIMBLE = 10;
    private static final int DOWNLOADMAPS_BING = 11;

    NativeLib nativeLib;
    CheckBoxPreference zoomMapPref;

    /**
     * Working copies of the nativeLib settings. For gDownloadMaps and gShowDownloadedMaps only bit
     * 0 is changed here, and any other bits are kept.
     */
    int gDownloadMaps, gShowDownloadedMaps, gWebMapSource, gWebMapType;
    /**
     * Bit 0 is the hi-res scale flag; createPreferenceHierarchy replaces the initial 1 with
     * nativeLib's value.
     */
    int gWebMapAdjustScale = 1;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceScreen(createPreferenceHierarchy());
        PreferenceScreen ps = getPreferenceScreen();
        // The edited child preferences also register this activity as their own change listener,
        // in createPreferenceHierarchy and setTypeListItems.
        ps.setOnPreferenceChangeListener(this);
    }

    /**
     * Parses newValue and shows the entry holding that value as the summary. The value must be one
     * of the entry values, or the label lookup throws. Returns the parsed value.
     */
    private int setListSummaryChange(String key, Object newValue) {
        ListPreference lp = (ListPreference) getPreferenceScreen().findPreference(key);
        int value = Integer.parseInt(newValue.toString());
        CharSequence[] label = lp.getEntries();
        lp.setSummary(label[lp.findIndexOfValue(newValue.toString())]);
        return (value);
    }

    /**
     * Keeps the g* fields in step with the widgets. Returning true lets the widget take the new
     * value. Returning false rejects it, which happens for cache_size_preference after its toast
     * and for any key not listed here.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (key.equals("webmapSource")) {
            ListPreference typePref = (ListPreference) getPreferenceScreen().findPreference(
                    "webmapType");
            int newWebMapSource = setListSummaryChange(key, newValue);
            // Picking the same source again keeps the current type. A different source resets the
            // type to 0 and rebuilds the type list, since the names and their count differ per
            // source.
            if (gWebMapSource != newWebMapSource) {
                gWebMapType = 0;
                gWebMapSource = newWebMapSource;
                setTypeListItems(typePref, gWebMapSource, gWebMapType);
            }

            return true;
        } else if (key.equals("webmapType")) {
            gWebMapType = setListSummaryChange(key, newValue);
            return true;
        } else if (key.equals("download_preference")) {
            boolean bChk = Boolean.parseBoolean(newValue.toString());
            // Only bit 0 is set or cleared, so any other bits read from nativeLib survive the
            // toggle.
            if (bChk)
                gDownloadMaps |= 1;
            else
                gDownloadMaps &= ~1;
            return true;
        } else if (key.equals("offline_preference")) {
            boolean bChk = Boolean.parseBoolean(newValue.toString());
            if (bChk)
                gShowDownloadedMaps |= 1;
            else
                gShowDownloadedMaps &= ~1;
            return true;
        } else if (key.equals("cache_size_preference")) {
            CharSequence text = "Not implemented";
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(this, text, duration);
            toast.show();

        } // end of "key == cache_size_preference"

        return false;
    }

    /**
     * Fills a type ListPreference with the type names for source and selects initialType. Entry
     * values are the strings "0" to len-1, so a stored type is simply an index into the names.
     * Single-type sources get len 1; Google, Terraserver and every value not named in a case, such
     * as 8 to 11, get four. An out-of-range selection is clamped to 0 for display only, and the
     * caller's type variable is not changed.
     */
    private void setTypeListItems(ListPreference typePref, int source, int initialType) {
        String[] typeEntries;
        String[] typeValues;
        int type = initialType;
        int len = 4;

        switch (source) {
            case 0 /* Google */:
                typeEntries = new String[]{
                        getResources().getString(R.string.pw42mapstring),
                        getResources().getString(R.string.pw42satellitestring),
                        getResources().getString(R.string.pw50terrainstring),
                        getResources().getString(R.string.pw42hybridstring)
                };
                break;
            case 1 /* Terraserver */:
                typeEntries = new String[]{
                        getResources().getString(R.string.pw42topostring),
                        getResources().getString(R.string.pw42satellitestring),
                        getResources().getString(R.string.pw42aerialphotograystring),
                        getResources().getString(R.string.pw42aerialphotocolorstring)
                };
                break;
            // 7 is the value of WEBMAPSLIST_USAero.
            case 7:
                if (type >= 1) type = 0;
                len = 1;
                typeEntries = new String[]{
                        getResources().getString(R.string.pw59aerostring)
                };
                break;
            case WEBMAPSLIST_OPENSTREETMAP:
                if (type >= 1) type = 0;
                len = 1;
                typeEntries = new String[]{
                        getResources().getString(R.string.pw42mapstring)
                };
                break;
            case WEBMAPSLIST_OPENTOPOMAP:
            	if (type >= 1) type = 0;
                len = 1;
                typeEntries = new String[]{
                        getResources().getString(R.string.pw42topostring)
                };
                break;
            case WEBMAPSLIST_OPENCYCLEMAP:
            case WEBMAPSLIST_ArcGISUSATopo:
            case WEBMAPSLIST_ArcGISWorldTopo:
            case WEBMAPSLIST_NRCTOPO:
                if (type >= 1) type = 0;
                len = 1;
                typeEntries = new String[]{
                        getResources().getString(R.string.pw42topostring)
                };
                break;
            // Covers the DOWNLOADMAPS_* values and any unknown source, using the same four names
            // as Google.
            default:
                if (type >= 4) type = 0;
                typeEntries = new String[]{
                        getResources().getString(R.string.pw42mapstring),
                        getResources().getString(R.string.pw42satellitestring),
                        getResources().getString(R.string.pw50terrainstring),
                        getResources().getString(R.string.pw42hybridstring)
                };
                break;

        }
        typePref.setEntries(typeEntries);
        // Sized by len, not by typeEntries.length; each case keeps len equal to its entry count.
        typeValues = new String[len];
        if (source == WEBMAPSLIST_GOOGLE && type >= 4)
            type = 0;
        // Final guard for every case. For example, Terraserver with initialType 6 has len 4 and
        // falls back to 0, because case 1 does no clamping of its own.
        if (type >= len) type = 0;

        for (int i = 0; i < typeValues.length; ++i) {
            typeValues[i] = Integer.toString(i);
        }
        typePref.setPersistent(false);
        typePref.setOnPreferenceChangeListener(this);
        typePref.setEntryValues(typeValues);
        typePref.setSummary(typeEntries[type]);
        // Selects the entry whose value is the clamped type, so the dialog opens on it.
        typePref.setValueIndex(type);
    }

    /**
     * Loads all settings from nativeLib before any widget is built, since checked states and
     * selections are taken from the g* fields. Every preference is non-persistent, so these fields
     * stay the only state and nothing is read from or written to shared preferences.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        nativeLib = ((PathAwayApp) getApplicationContext()).getNativeLib();
        nativeLib.setActiveActivity(this);
        gDownloadMaps = nativeLib.getWebMapDownloadState();
        gShowDownloadedMaps = nativeLib.getWebMapShowCachedMapsState();
        gWebMapSource = nativeLib.getWebMapSource();
        gWebMapType = nativeLib.getWebMapType();
        gWebMapAdjustScale = nativeLib.getWebMapAdjustScale();

        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        setTitle(R.string.pw57webmapsstring);

        // Cache preferences
        PreferenceCategory cacheCategory = new PreferenceCategory(this);
        cacheCategory.setTitle(R.string.pw42gpslogsettingsbutton);
        cacheCategory.setPersistent(false);
        root.addPreference(cacheCategory);
        //////////////////////////////////////////////////////////
        // "Auto-download if not in cache"
        //////////////////////////////////////////////////////////
        CheckBoxPreference autodownloadPref = new CheckBoxPreference(this);
        autodownloadPref.setKey("download_preference");
        autodownloadPref.setPersistent(false);
        autodownloadPref.setOnPreferenceChangeListener(this);
        autodownloadPref.setTitle(R.string.pw42googleprefsdownloadcheckbox);
        autodownloadPref.setSummary(R.string.pw42googleprefsdownloadcheckbox);
        // The checked state is bit 0 of the loaded value.
        autodownloadPref.setChecked((gDownloadMaps & 1) == 1);
        cacheCategory.addPreference(autodownloadPref);

        //////////////////////////////////////////////////////////
        // "Show downloaded maps if offline"
        //////////////////////////////////////////////////////////
        CheckBoxPreference offlinePref = new CheckBoxPreference(this);
        offlinePref.setKey("offline_preference");
        offlinePref.setPersistent(false);
        offlinePref.setOnPreferenceChangeListener(this);
        offlinePref.setTitle(R.string.pw42googleprefsshowcheckbox);
        offlinePref.setSummary(R.string.pw42googleprefsshowcheckbox);
        offlinePref.setChecked((gShowDownloadedMaps & 1) == 1);
        cacheCategory.addPreference(offlinePref);

        // Format preferences
        PreferenceCategory formatCategory = new PreferenceCategory(this);
        formatCategory.setTitle(R.string.pw57webmapsformatstring);
        formatCategory.setPersistent(false);
        root.addPreference(formatCategory);

        //////////////////////////////////////////////////////////
        // "webmapSource"
        //////////////////////////////////////////////////////////
        ListPreference sourcePref = new ListPreference(this);
        int listSize = WEBMAPSLIST_COUNT;
        // Pro adds the extra entry inserted at position 4.
        if (Globals.edition == Globals.EDITION_PRO) listSize++;
        String[] sourceEntries = new String[listSize];
        sourceEntries[WEBMAPSLIST_GOOGLE] = getResources().getString(R.string.pw42googlestring);
        sourceEntries[WEBMAPSLIST_TERRASERVER] = getResources().getString(R.string.pw42terraserverstring);
        sourceEntries[WEBMAPSLIST_OPENSTREETMAP] = getResources().getString(R.string.pw50openstreetmapstring);
        sourceEntries[WEBMAPSLIST_OPENCYCLEMAP] = getResources().getString(R.string.pw55opencyclemapstring);
        // From here on, positions depend on the edition. Without Pro the ArcGIS USA entry sits at
        // position 4; with Pro it moves to 5, and every later entry shifts by one.
        int idx = WEBMAPSLIST_OPENCYCLEMAP+1;
        if (Globals.edition == Globals.EDITION_PRO) {
            sourceEntries[idx++] = getResources().getString(R.string.pw55xtraversestring);
        }
        sourceEntries[idx++] = getResources().getString(R.string.pw59arcgisusatopostring);
        sourceEntries[idx++] = getResources().getString(R.string.pw59arcgisworldtopostring);
        sourceEntries[idx++] = getResources().getString(R.string.pw59nrctopostring);
        // Last slot: position 7 without Pro and 8 with Pro, which is listSize - 1 in both cases.
        sourceEntries[idx] = getResources().getString(R.string.pw59chartbundleusairstring);
        sourcePref.setEntries(sourceEntries);

        int selection = gWebMapSource;
        // Maps the nativeLib source value to a list position. In Pro, value 8 goes to position 4
        // and every other value above 3 moves up one, so ArcGIS world topo, value 5, is shown at
        // position 6. Without Pro, values are already positions. Any result outside the list falls
        // back to position 0, such as value 12, or value 8 without Pro.
        if (Globals.edition == Globals.EDITION_PRO && selection > WEBMAPSLIST_OPENCYCLEMAP)
            selection = (selection == DOWNLOADMAPS_XTRAVERSE) ? WEBMAPSLIST_OPENCYCLEMAP + 1 : selection + 1;
        if (selection >= listSize || selection < 0)
        	selection = 0;

        String[] sourceValues = new String[listSize];
        // In Pro, xIdx is position 4. Otherwise it is listSize, which no position reaches, so
        // values equal positions.
        int xIdx = (Globals.edition == Globals.EDITION_PRO) ? WEBMAPSLIST_OPENCYCLEMAP + 1 : listSize;
        for (int i = 0; i < listSize; ++i) {
            // Inverse of the mapping above. In Pro, positions 0-3 give 0-3, position 4 gives 8,
            // and positions 5-8 give 4-7. These values, not the positions, are what
            // onPreferenceChange receives and stores in gWebMapSource.
            sourceValues[i] = Integer.toString(i == xIdx ? DOWNLOADMAPS_XTRAVERSE : (i > xIdx ? i - 1 : i));
        }

        sourcePref.setEntryValues(sourceValues);
        sourcePref.setDialogTitle(R.string.pw57webmapssourcestring);
        sourcePref.setKey("webmapSource");
        sourcePref.setPersistent(false);
        sourcePref.setOnPreferenceChangeListener(this);
        sourcePref.setTitle(R.string.pw57webmapssourcestring);
        sourcePref.setSummary(sourceEntries[selection]);
        sourcePref.setValueIndex(selection);
        formatCategory.addPreference(sourcePref);

        // Pro only: adds a screen entry that opens AccountLoginDialog.
        if (Globals.edition == Globals.EDITION_PRO) {
	        PreferenceScreen offlineManagePref = getPreferenceManager().createPreferenceScreen(this);
	        offlineManagePref.setKey("manageCache");
	        offlineManagePref.setPersistent(false);
	        offlineManagePref.setTitle(R.string.pw55accountsettingsstring);
	        offlineManagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            public boolean onPreferenceClick(Preference preference) {
	                Intent intent = new Intent(getBaseContext(), AccountLoginDialog.class);
	                startActivityForResult(intent, 0);
	                return true;
	            }
	        });
	        formatCategory.addPreference(offlineManagePref);
        }

        //////////////////////////////////////////////////////////
        // "webmapType"
        //////////////////////////////////////////////////////////
        ListPreference typePref = new ListPreference(this);
        // Passes the source value, not the list position, so the type list follows gWebMapSource
        // even when the source list fell back to position 0.
        setTypeListItems(typePref, gWebMapSource, gWebMapType);
        typePref.setDialogTitle(R.string.pw57webmapstypestring);
        typePref.setKey("webmapType");
        typePref.setPersistent(false);
        typePref.setOnPreferenceChangeListener(this);
        typePref.setTitle(R.string.pw57webmapstypestring);
        formatCategory.addPreference(typePref);

        PreferenceCategory cacheOptionsCategory = new PreferenceCategory(this);
        cacheOptionsCategory.setTitle(R.string.pw59cacheoptions);
        cacheOptionsCategory.setPersistent(false);
        root.addPreference(cacheOptionsCategory);
        PreferenceScreen offlineManagePref = getPreferenceManager().createPreferenceScreen(this);
        offlineManagePref.setKey("manageCache");
        offlineManagePref.setPersistent(false);
        offlineManagePref.setTitle(R.string.pw59manageofflinecache);
        offlineManagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Opens the cache folder screen, which sends its own folder changes to nativeLib.
                Intent intent = new Intent(getBaseContext(), WebMapsCacheDialog.class);
                startActivityForResult(intent, 0);
                return true;
            }
        });
        cacheOptionsCategory.addPreference(offlineManagePref);

        //////////////////////////////////
        // Adjust map for hi-res screens
        PreferenceCategory screenCategory = new PreferenceCategory(this);
        screenCategory.setTitle(R.string.mapdisplaystring);
        screenCategory.setPersistent(false);
        root.addPreference(screenCategory);
        zoomMapPref = new CheckBoxPreference(this);
        zoomMapPref.setKey("zoomMap");
        zoomMapPref.setPersistent(false);
        zoomMapPref.setTitle("Hi-Res Scale Adjust");
        zoomMapPref.setSummary(
        	   "Improve the readability of maps for Hi-Res screens by " +
               "scaling the the map up for display."
           );
        zoomMapPref.setChecked((gWebMapAdjustScale & 1) == 1);
        // Uses a click listener, not a change listener. The checkbox has already toggled when it
        // runs, so isChecked gives the new state, and only bit 0 of gWebMapAdjustScale follows it.
        zoomMapPref.setOnPreferenceClickListener(
        	new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    CheckBoxPreference cbp = (CheckBoxPreference) preference;
                    if (cbp.isChecked())
                        gWebMapAdjustScale |= 1;
                    else
                        gWebMapAdjustScale &= ~1;
                    return true;
                }
            }
        );

        screenCategory.addPreference(zoomMapPref);

        // The hierarchy we've built.
        return root;
    }

    @Override
    public void onBackPressed() {
        // Hands the edits held in the g* fields to nativeLib before the activity finishes; the
        // source call carries the type and both cache flags together.
        nativeLib.setWebMapAdjustScale(gWebMapAdjustScale);
        nativeLib.setWebMapSource(gWebMapSource, gWebMapType, gDownloadMaps, gShowDownloadedMaps);
        super.onBackPressed();
    }
}
