/*
 * Base class for preference screens that adds a custom toolbar on Android 5 and later. Its
 * navigation arrow and the hardware back key both call the subclass's savePrefs before finish. The
 * toolbar title comes from titleID, which is read once in onPostCreate. The class also offers a
 * simple OK-only message box helper.
 */
package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

public abstract class PWPreferenceActivity extends PreferenceActivity {
	public int titleID = R.string.pw42gpslogsettingsbutton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_AppCompat_NoActionBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Don't do this for pre android 5
		super.onPostCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Assumes the preference list sits three levels below a LinearLayout. If that
                // ancestor is another type, the cast throws, the outer catch logs the error, and
                // the screen shows no toolbar.
                LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
                if (root == null) return;
                Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_actionbar, root, false);
                if (bar == null) return;
                try {
                    bar.setTitle(titleID);
                    int titleMargin = bar.getTitleMarginTop();
                    // getDrawable(int) exists only from API 21, which the Lollipop check above
                    // ensures. If anything in this block fails, the toolbar is never added, but
                    // its navigation listener is still set.
                    bar.setNavigationIcon(getDrawable(R.drawable.ic_chevron_start));
                    Drawable mIconDraw = bar.getNavigationIcon();
                    // Tints the navigation arrow white by drawing white over the icon's opaque
                    // pixels.
                    mIconDraw.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    root.addView(bar, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    Globals.LogD("PWPREFS","ERROR setNavigationIcon: "+e);
                }
                bar.setNavigationOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							savePrefs();
							finish();
						}
					});
            } catch (Exception e) {
                e.printStackTrace();
				Globals.LogD("PWPREFS","ERROR onPostCreate: "+e);
            }
        }
	}

	@Override
	public void onBackPressed() {
		savePrefs();
		finish();
	}

	protected abstract void savePrefs();

	/**
	 * Overrides Activity.setTitle(int) without calling super. It only stores the id that
	 * onPostCreate puts on the toolbar, so it must be called before onPostCreate to have any
	 * effect.
	 */
	public void setTitle(int titleID) {
		this.titleID = titleID;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// Show Message Box
	public int iMessageBoxOK(String titleStr, String  msgStr) {
		// Either argument may be null, and that part of the dialog is then left out. Any exception
		// is swallowed, and the method always returns 0.
		try {
			AlertDialog.Builder saveDialog = new AlertDialog.Builder(PWPreferenceActivity.this);
			if(titleStr != null)	saveDialog.setTitle(titleStr);
			if(msgStr != null)	saveDialog.setMessage(msgStr);
			saveDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			saveDialog.setCancelable(true);
			saveDialog.create().show();
		} catch (Exception e) {
		}
		return 0;
	}
}
