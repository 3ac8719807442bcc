/*
 * Base class for full-screen list screens that draw their own title bar. Subclasses supply the
 * layout and implement saveChanges. The back image button, the text back button and the hardware
 * back key all call saveChanges before finish, so that method is the single place where a subclass
 * stores its edits.
 */
package com.galnevel.PathAwayPro;

import android.app.ListActivity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public abstract class PWListActivity extends ListActivity {
	public int titleID = R.string.ids_app_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and the no-title feature must be set before super.onCreate and before any
		// content view is set, or Android refuses the window feature.
		setTheme(R.style.Theme_AppCompat_NoActionBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// This runs after the subclass's onCreate has set its layout, so the back buttons can be
		// found. That layout must contain R.id.back, because it is used without a null check.
		super.onPostCreate(savedInstanceState);

		int apiLevel = Build.VERSION.SDK_INT;
		ImageButton backButton = (ImageButton) findViewById(R.id.back);
		Button backTextButton = (Button) findViewById(R.id.backtextbutton);
		if(backTextButton != null && Globals.edition == Globals.EDITION_CRAWFISHER) {
			backButton.setVisibility(View.GONE);
			backTextButton.setVisibility(View.VISIBLE);
			backTextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					saveChanges();
					finish();
				}
			});
		} else {
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					saveChanges();
					finish();
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		saveChanges();
		finish();
	}

	protected abstract void saveChanges();
	
	/**
	 * Both overloads require an R.id.title view in the subclass's layout.
	 */
	public void setBarTitle(int titleRes){
		((TextView)findViewById(R.id.title)).setText(titleRes);
	}
	
	public void setBarTitle(String title){
		((TextView)findViewById(R.id.title)).setText(title);
	}
}
