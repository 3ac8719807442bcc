/*
 * Activity that lets the user pick one font size for a dashboard value and one for its units, from
 * two radio groups of seven sizes ordered largest first. The caller passes the current choices as
 * indices in the extras dataIndex and unitsIndex. OK returns the picked indices under the same
 * keys with RESULT_OK, and Cancel returns RESULT_CANCELED with result set to CANCEL. The two
 * arrays map an index to a radio button id, and the two lookup methods map an id back to its
 * index.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

public class DashFontDialog extends Activity 
{
	/**
	 * Array position is the index exchanged with the caller, so 0 is xxlarge and 6 is xxsmall. The
	 * units array follows the same order.
	 */
	public static final int[] fontIDList = new int[]{R.id.dashfontxxlarge,R.id.dashfontxlarge,R.id.dashfontlarge,R.id.dashfontnormal,R.id.dashfontsmall,R.id.dashfontxsmall,R.id.dashfontxxsmall}; 
	public static final int[] unitsfontIDList = new int[]{R.id.dashfontuxxlarge,R.id.dashfontuxlarge,R.id.dashfontularge,R.id.dashfontunormal,R.id.dashfontusmall,R.id.dashfontuxsmall,R.id.dashfontuxxsmall};
	int dataIndex=0;
	int unitsIndex=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Button button;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dash_font_dialog);
		setTitle(this.getResources().getText(R.string.dashfontform));

		 Bundle extras = getIntent().getExtras(); 
		 if (extras != null)
		 {
			 dataIndex = (int)extras.getInt("dataIndex");
			 unitsIndex = (int)extras.getInt("unitsIndex");
		 }

		RadioGroup rb;
		rb = (RadioGroup)findViewById(R.id.data);
		// The indices from the extras must lie in 0..6, or the array lookup throws.
		rb.check(fontIDList[dataIndex]);
		rb = (RadioGroup)findViewById(R.id.units);
		rb.check(unitsfontIDList[unitsIndex]);

		 button = (Button) findViewById(
				 R.id.ok);
		 button.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {

				 Bundle bundle;
				 RadioGroup rb;
				 
				 rb = (RadioGroup)findViewById(R.id.data);
				 dataIndex = getFontIDFromButtonID(rb.getCheckedRadioButtonId());
				 
				 rb = (RadioGroup)findViewById(R.id.units);
				 unitsIndex = getUnitsFontIDFromButtonID(rb.getCheckedRadioButtonId());
				 
				 bundle = new Bundle();
				 bundle.putString("result", "OK");
				 bundle.putInt("dataIndex", dataIndex);
				 bundle.putInt("unitsIndex",unitsIndex);
				 Intent mIntent = new Intent();
				 mIntent.putExtras(bundle);
				 setResult(RESULT_OK, mIntent);
				 finish();
			 }
		 });

		 Button cancelButton = (Button) findViewById(
				 R.id.cancel);
		 cancelButton.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {

				 Bundle bundle;
				 bundle = new Bundle();
				 bundle.putString("result", "CANCEL");
				 Intent mIntent = new Intent();
				 mIntent.putExtras(bundle);
				 setResult(RESULT_CANCELED, mIntent);
				 finish();
			 }
		 });
	}
	
	/**
	 * Linear search from a radio id back to its index. An id not in the list, such as -1 when
	 * nothing is checked, yields 0, the largest size.
	 */
	int getFontIDFromButtonID(int b)
	{
		int rval;
		
		for(rval=0;rval<fontIDList.length; rval++)
		{
			if(b == fontIDList[rval])
				return(rval);
		}
		
		return(0);
	}
	
	int getUnitsFontIDFromButtonID(int b)
	{
		int rval;
		
		for(rval=0;rval<unitsfontIDList.length; rval++)
		{
			if(b == unitsfontIDList[rval])
				return(rval);
		}
		
		return(0);
	}
}
