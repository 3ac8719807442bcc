/*
 * Lets the user view, change and empty the folder that holds downloaded web map tiles. The folder
 * path lives in an EditText, and every read of it goes through fixWebMapsCachePath. A new path is
 * created on disk before it is handed to nativeLib, either when a FileDialog pick returns through
 * onActivityResult or when Back is pressed. Clearing runs on a worker thread that recursively
 * deletes the contents of the chosen folder and of nativeLib's temp folder. That thread posts
 * progress and the final result back to the UI thread with runOnUiThread, and it shares
 * cancelClearCache and progressDialog with the UI thread.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;

public class WebMapsCacheDialog extends Activity {
    /**
     * Request code that ties the FileDialog launch to its result in onActivityResult.
     */
    private static final int CACHE_DIALOG = 1;

    NativeLib nativeLib;

    private ProgressDialog progressDialog;

    /**
     * Set by the progress dialog's Cancel button on the UI thread and checked by the erase loop on
     * the worker thread before each entry and before each delete; doClearCache resets it to false
     * at the start of each run.
     */
    boolean cancelClearCache = false;
    /**
     * Last path known to be in effect in nativeLib; a normalized new path is compared with it so
     * an unchanged folder is neither recreated nor sent again.
     */
    String currentWebMapsFolder = "";
    /**
     * Carries the name of the sub-folder being deleted to the posted UI runnable; the runnable
     * reads it when it runs, so it shows whatever name is stored at that moment.
     */
    private static String deletingCurrentFolder = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webmaps_cache_dialog);
        nativeLib = ((PathAwayApp) getApplicationContext()).getNativeLib();
        nativeLib.setActiveActivity(this);
        final LinearLayout extLayout = (LinearLayout) findViewById(R.id.extfolder);
        // Normalized before display so the field starts in the same form that later comparisons
        // with currentWebMapsFolder use.
        currentWebMapsFolder = fixWebMapsCachePath(nativeLib.getWebMapsFolder(-1));
        ((EditText) findViewById(R.id.filename)).setText(currentWebMapsFolder);
        extLayout.setVisibility(View.VISIBLE);

        Button selectButton = (Button) findViewById(R.id.select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText folder = (EditText) findViewById(R.id.filename);
                String oldPathName = folder.getText().toString();
                // Normalizes the typed text and writes it back, so the chooser starts from the
                // same path that would be saved.
                oldPathName = fixWebMapsCachePath(oldPathName);
                folder.setText(oldPathName);
                Intent intent = new Intent(getBaseContext(), FileDialog.class);
                intent.putExtra("START_PATH", oldPathName);
                intent.putExtra("START_FILE", "");

                String[] mFileName = {oldPathName};
                intent.putExtra("FOLDER_LIST", mFileName);
                // Configuration options
                intent.putExtra("FOLDER_MAXCOUNT", 1);
                intent.putExtra("SELECTION_MODE", 2);
                intent.putExtra("MULTI_SELECT", false);
                intent.putExtra("MUST_BE_WRITABLE", true);
                // The chosen folder comes back in onActivityResult under CACHE_DIALOG; nothing is
                // saved here.
                startActivityForResult(intent, CACHE_DIALOG);
            }
        });

        Button clearCache = (Button) findViewById(R.id.clearcache);
        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText folder = (EditText) findViewById(R.id.filename);
                String oldPathName = folder.getText().toString();
                // The raw text is passed on, but doClearCache reads and normalizes the field again
                // once the user confirms.
                confirmDeleteAlert(oldPathName);
            }
        });
    }

    private void readOnlyAlert(String foldername) {
        String message = "[" + foldername + "]\n";
        message += getResources().getString(R.string.folderreadonlystring);
        new AlertDialog.Builder(WebMapsCacheDialog.this).setIcon(R.mipmap.ic_launcherfree).setTitle(
                R.string.errorstring).setMessage(message).setPositiveButton(R.string.okstring,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    private void confirmDeleteAlert(String oldPathName) {
        String message = "Delete the entire Webmaps Cache folder? " +
                "All Webmaps will need to be downloaded again.";
        String ccStr = "Clear Webmaps Cache";
        new AlertDialog.Builder(WebMapsCacheDialog.this).setIcon(R.mipmap.ic_launcherfree).setTitle(ccStr)
                .setMessage(message).setPositiveButton(R.string.pw4remindermessageyesbutton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion starts only from the positive button; the negative
                                // button just closes the alert.
                                doClearCache();
                            }
                        }).setNegativeButton(R.string.pw4remindermessagenobutton,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Returns true when the path already exists or mkdirs creates it with its parents; on failure
     * it shows the read-only alert itself, so callers only need to stop.
     */
    private boolean createFolders(String folder) {
        final File sdFolder = new File(folder);
        if (!sdFolder.exists()) {
            if (sdFolder.mkdirs() == false) {
                readOnlyAlert(folder);
                return false;
            }
        }
        return true;
    }

    /**
     * Normalizes a folder path so it ends in a PWWebMaps segment with no trailing slash:
     * "/sdcard/" and "/sdcard" both become "/sdcard/PWWebMaps", and "/sdcard/PWWebMaps/" loses its
     * last slash. A path that already contains PWWebMaps anywhere is otherwise kept as it is.
     * Input of length 0 or 1 after trimming, such as "" or "/", is replaced by nativeLib's default
     * folder.
     */
    private String fixWebMapsCachePath(String pathname) {
        pathname = pathname.trim();
        if (pathname.length() > 1) {
            int slastIdx = pathname.lastIndexOf('/');
            if (!pathname.contains("PWWebMaps")) {
                // True only when the last character is a slash; for a path with no slash
                // lastIndexOf gives -1, so the else branch adds "/PWWebMaps".
                if (slastIdx >= pathname.length() - 1) {
                    pathname += "PWWebMaps";
                } else {
                    pathname += "/PWWebMaps";
                }
            } else {
                if (slastIdx >= pathname.length() - 1) {
                    // Removes a single trailing slash only: "a/PWWebMaps//" becomes
                    // "a/PWWebMaps/".
                    pathname = pathname.substring(0, pathname.length() - 1);
                }
            }
        } else {
            pathname = nativeLib.getWebMapsDefaultFolder();
        }
        return pathname;
    }

    /**
     * Capture return info from Offline Maps Folder Chooser dialog
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent IData) {
        super.onActivityResult(requestCode, resultCode, IData);
        String keystr;
        if (IData != null) {
            IData.getExtras();
            // Only a successful FileDialog return is handled; a cancelled pick or another request
            // code leaves the field and nativeLib unchanged.
            if ((requestCode == CACHE_DIALOG) && (resultCode == Activity.RESULT_OK)) {
                keystr = "FOLDER_LIST";
                String[] fileNames = IData.getStringArrayExtra(keystr);
                // Only the first returned folder is used, matching the single-folder limit passed
                // in the request.
                String newName = fileNames[0];
                newName = fixWebMapsCachePath(newName);
                if (currentWebMapsFolder.equals(newName))
                    return;
                EditText edtNav = (EditText) findViewById(R.id.filename);
                // If the folder cannot be created, createFolders has already shown the alert and
                // the previous path stays in place.
                if (!createFolders(newName))
                    return;
                edtNav.setText(newName);
                nativeLib.setWebMapsFolder(newName);
                currentWebMapsFolder = newName;
            }
        }
    }

    /**
     * Recursively deletes everything inside folder, but not folder itself, depth first, so each
     * sub-directory is emptied before its own delete. Returns 0 on success, and also 0 when
     * listFiles returns null because the path is missing or not a directory. Returns -1 once any
     * delete fails. The loop stops at the first error or when cancelClearCache is set, leaving the
     * remaining entries in place.
     */
    private int iEraseAllFilesInFolder(String folder) {
        int iErr = 0;
        File listFile[] = new File(folder).listFiles();
        if (listFile == null) return 0;
        for (int i = 0; iErr == 0 && !cancelClearCache && i < listFile.length; i++) {
            if (listFile[i].isFile()) {
            }
            if (listFile[i].isDirectory()) {
                deletingCurrentFolder = listFile[i].getName();
                // This runs on the worker thread, and the progress dialog may only be touched on
                // the UI thread, so the message update is posted instead of being set here.
                runOnUiThread(new Thread() {
                    public void run() {
                        progressDialog.setMessage(deletingCurrentFolder + "\r\n\r\n" + getResources().getString(R.string.pw55pleasewaitstring));
                    }
                });
                //	listFile[i] is a sub-directory: empty it first
                iErr = iEraseAllFilesInFolder(listFile[i].getAbsolutePath());
            }
            // Skipped after a failed or cancelled recursion, so a directory is deleted only once
            // its contents are gone.
            if (iErr == 0 && !cancelClearCache) {
                if (!listFile[i].delete()) {
                    iErr = -1;
                }
            }
        }
        return iErr;
    }

    /**
     * Shows a non-cancelable progress dialog whose single button only raises cancelClearCache,
     * then erases on a new thread so the UI stays responsive. The folder comes from the normalized
     * field text, not from currentWebMapsFolder, so an unsaved edit is what gets cleared.
     */
    private void doClearCache() {
        EditText edtNav = (EditText) findViewById(R.id.filename);
        final String folder = fixWebMapsCachePath(edtNav.getText().toString());
        final String base = nativeLib.getWebMapsTempFolder(-1);
        cancelClearCache = false;
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.pw59clearcache));
        progressDialog.setMessage(
                getResources().getString(R.string.pw55pleasewaitstring));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        cancelClearCache = true;
                    }
                });
        progressDialog.show();

        new Thread() {
            public void run() {
                int err;
                err = iEraseAllFilesInFolder(folder);
                // The temp folder is erased even when the first erase failed, and a failure in
                // either makes the overall result -1.
                if (base != null && iEraseAllFilesInFolder(base) != 0)
                    err = -1;
                reportCompletion(err);
            }
        }.start();
    }

    /**
     * Posts to the UI thread to dismiss the progress dialog and report the outcome; after a cancel
     * no message is shown, whatever err holds.
     */
    private void reportCompletion(final int err) {
        runOnUiThread(new Thread() {
            public void run() {
                progressDialog.dismiss();
                progressDialog = null;
                if (cancelClearCache) return;
                if (err == 0)
                    iMessageBoxOK(getResources().getString(R.string.pw59clearcache),
                            getResources().getString(R.string.pw59cachecleared));
                else
                    iMessageBoxOK(getResources().getString(R.string.pw59clearcache),
                            getResources().getString(R.string.pw59cacheclearfailed));
            }
        });
    }

    /**
     * Shows a plain alert with an OK button; the return value is always 0.
     */
    private int iMessageBoxOK(String title, String strg) {
        AlertDialog.Builder aboutMessage = new AlertDialog.Builder(this);
        aboutMessage.setTitle(title);
        aboutMessage.setMessage(strg);
        aboutMessage.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        aboutMessage.setCancelable(true);
        aboutMessage.create().show();
        return (0);
    }

    @Override
    public void onBackPressed() {
        // Back commits a typed path: it is normalized and, if it differs from
        // currentWebMapsFolder, created and sent to nativeLib. If creation fails the method
        // returns before super.onBackPressed, so the screen stays open.
        EditText edtNav = (EditText) findViewById(R.id.filename);
        String pathname = edtNav.getText().toString();
        pathname = fixWebMapsCachePath(pathname);
        if (!currentWebMapsFolder.equals(pathname)) {
            if (!createFolders(pathname))
                return;
            nativeLib.setWebMapsFolder(pathname);
        }
        super.onBackPressed();
    }

}
