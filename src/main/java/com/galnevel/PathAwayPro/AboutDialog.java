/*
 * Fills an about screen with the installed package's version name, the edition text from Globals
 * and the device UID from Util, and closes when OK is tapped; it keeps no state and sets no result
 * for its caller.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the version, edition and device UID. Opened from the Settings "about" row.
 */
public class AboutDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_dialog);
		setTitle(R.string.aboutform);

		String appVersionName = "";
		// If the package manager can't find this package the exception is swallowed and the
		// version field stays empty instead of failing the screen.
		try {
			appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) findViewById(R.id.version)).setText(appVersionName);
		((TextView) findViewById(R.id.edition)).setText(Globals.getEditionStr(this));
		((TextView) findViewById(R.id.uid)).setText(Util.getUID(this));

		// OK only finishes the activity, so the caller sees the default canceled result.
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
