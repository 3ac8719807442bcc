/*
 * Base activity that, in onCreate, checks each permission a subclass asks for and requests only
 * the ones not yet granted, all in one system request. When none are missing, onReady is called
 * straight from onCreate; otherwise the outcome arrives later in onRequestPermissionsResult, which
 * calls exactly one of onReady or onPermissionDenied.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for getDesiredPermissions() when created. onReady() runs once all are granted, and
 * onPermissionDenied() if any is refused.
 */
public abstract class AbstractPermissionActivity extends Activity {
	/**
	 * Request code that onRequestPermissionsResult matches, so results of other permission
	 * requests made by a subclass are ignored here.
	 */
	private static final int REQUEST_PERMISSIONS = 61125;

	protected abstract String[] getDesiredPermissions();

	protected abstract void onPermissionDenied();

	protected abstract void onReady();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> missing = new ArrayList<String>();
		for (String perm : getDesiredPermissions()) {
			if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
				missing.add(perm);
		}
		if (missing.isEmpty())
			onReady();
		else
			ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_PERMISSIONS)
			return;
		// An empty result array counts as denied, and one refusal among several permissions makes
		// the whole request denied; for results GRANTED and DENIED, granted ends false.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED)
				granted = false;
		}
		if (granted)
			onReady();
		else
			onPermissionDenied();
	}
}
