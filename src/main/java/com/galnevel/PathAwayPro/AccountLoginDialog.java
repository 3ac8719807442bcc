/*
 * Lets the user edit a username and password, prefilled from the launching intent, and hands the
 * edited pair back to the caller as the activity result. The two EditText fields are looked up
 * once in onCreate and read again when Save is tapped; nothing is stored here.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Edits the map-store account given in the extras "username" and "password". Save returns
 * RESULT_OK with result "Save" and both values; Cancel and Back return RESULT_CANCELED and no data.
 */
public class AccountLoginDialog extends Activity {

	EditText usernameTV = null;
	EditText passwordTV = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_login_dialog);
		setTitle(R.string.pw55accountsettingsform);

		usernameTV = (EditText) findViewById(R.id.username);
		passwordTV = (EditText) findViewById(R.id.password);
		// Without extras both fields simply start empty.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			usernameTV.setText(extras.getString("username"));
			passwordTV.setText(extras.getString("password"));
		}

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The caller checks "result" for "Save"; values are returned as typed, so cleared
				// fields come back as empty strings.
				bundle.putString("result", "Save");
				bundle.putString("username", usernameTV.getText().toString());
				bundle.putString("password", passwordTV.getText().toString());
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No Intent is set, so the caller receives null data on cancel.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
