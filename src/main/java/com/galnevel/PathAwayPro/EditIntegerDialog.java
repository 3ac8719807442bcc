/*
 * Shows a keypad dialog for adding an amount to a starting number, and reports the total through
 * an OnDialogResult callback. The constructor reads the title, prompt, label and starting number
 * from a Bundle. onCreate builds a 12-key grid of digits 1 to 9, minus, 0 and plus through
 * GridAdapter. Each key edits the amount held as text in the addnumber view, and afterwards the
 * number view shows the starting number plus that amount. Done passes getResult(1) to the callback
 * and dismisses, while Cancel only dismisses.
 */
package com.galnevel.PathAwayPro;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

public class EditIntegerDialog extends Dialog
{  
	private static final String TAG = "EditIntegerView";
	GridView gridView;
	OnDialogResult mDialogResult;
	GridAdapter adapter;
	/**
	 * The number passed in; keys add to it, and the add-clear button restores it.
	 */
	int originalNumber = 0;
	String titleStr = "Enter Number";
	String promptStr = "# Caught";
	String nameStr = "";
	int number = 0;
	
	public EditIntegerDialog(Context context, Bundle states) {
		super(context, R.style.MaterialDialogSheet);   
		
		if(states != null) {
			titleStr = states.getString("title", "Enter Number");
			originalNumber = states.getInt("number", 0);
			number = originalNumber;
			promptStr = states.getString("prompt", promptStr);				
			// The pointDisplayName extra wins; the name extra is used only when that is missing or
			// empty.
			nameStr = states.getString("pointDisplayName", "");
			if(nameStr.length() == 0) {
				nameStr = states.getString("name", nameStr);				
			}
		}
	}
	
	public void setDialogResult(OnDialogResult dialogResult){
		mDialogResult = dialogResult;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);     
		setContentView(R.layout.editintegerview);    
		
        TextView t = (TextView) findViewById(R.id.l_name);
        t.setText(String.valueOf(nameStr));
        t = (TextView) findViewById(R.id.l_number);
        t.setText(String.valueOf(promptStr));       
        t = (TextView) findViewById(R.id.number);
        t.setText(String.valueOf(number));      
        
		gridView = (GridView) findViewById(R.id.gridView);
		ArrayList<RecordEntry> list = new ArrayList<RecordEntry>();
		
		// i keeps counting past 9, so the three bottom keys get indexes 10, 11 and 12.
		int i = 1;
		for(; i<=9; i++) {
			list.add(new RecordEntry(i, Integer.toString(i), Color.BLUE));			
		}
		list.add(new RecordEntry(i++, "-", Color.CYAN));
		list.add(new RecordEntry(i++, "0", Color.BLUE));
		list.add(new RecordEntry(i++, "+", Color.CYAN));

		adapter = new GridAdapter(getContext(), android.R.layout.simple_list_item_1, list);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long idValue) {
				RecordEntry rec = adapter.model.get(position);
				int newNumber = 0;
				TextView nView = (TextView) EditIntegerDialog.this.findViewById(R.id.number);				
				TextView anView = (TextView) EditIntegerDialog.this.findViewById(R.id.addnumber);
				String origString = nView.getText().toString();
				String addString = anView.getText().toString();
				// The amount is parsed back from the view's text, so that text must stay a plain
				// integer; an empty view counts as 0.
				int existing = 0;
				if(addString.length() > 0) {
					existing = Integer.valueOf(addString);					
				}
				// Minus and plus step by one within 0 to 999. At a limit, or when three digits are
				// already entered, the key leaves the amount as it is, so 12 then 5 gives 125 and
				// a further digit is ignored.
				if(rec.strID.equals("-") && existing > 0) {
					newNumber = existing - 1;					
				} else if (rec.strID.equals("+")  && existing < 999)  {
					newNumber = existing + 1;					
				} else if (addString.length() < 3 && !rec.strID.equals("-") && !rec.strID.equals("+"))  {
					// digits are appended to a positive value, otherwise they replace it
					if(existing <= 0) {
						newNumber = Integer.valueOf(rec.strID);						
					} else {
						String str = addString + rec.strID;
						newNumber = Integer.valueOf(str);						
					}					
				} else {
					newNumber = existing;
				}				
				anView.setText(String.valueOf(newNumber));
				// The total is the starting number plus the amount, so a start of 7 with 12
				// entered shows 19.
				newNumber += originalNumber;
				nView.setText(String.valueOf(newNumber));
			}
		});	
		setTitle(titleStr);
		
		Button clearButton = (Button) findViewById(R.id.clear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        TextView t = (TextView) findViewById(R.id.number);
		        // Clear zeroes both views, so the total becomes 0 rather than the starting number,
		        // until the next key shows the starting number plus the amount again.
		        t.setText("0");
		        t = (TextView) findViewById(R.id.addnumber);
		        t.setText("0");
		    }
		});	
		
		Button addclearButton = (Button) findViewById(R.id.addclear);
		addclearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        TextView t = (TextView) findViewById(R.id.addnumber);
		        t.setText("0");
		        t = (TextView) findViewById(R.id.number);
		        // Resets only the amount, which puts the total back to the starting number.
		        t.setText(String.valueOf(originalNumber));
		    }
		});	
		
		Button button = (Button) findViewById(R.id.cancelButton);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();	
			}
		});
		Button  doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback is optional; without one, Done just closes the dialog.
				if(mDialogResult != null) {
					mDialogResult.finish(getResult(1));
				}
				dismiss();
			}
		});         
	}
	/**
	 * Reads the total from the number view rather than from a field, so the result also reflects
	 * Clear; an empty view gives 0.
	 */
	public Bundle getResult(int resultCode) 
	{
		TextView nView = (TextView) findViewById(R.id.number);
		String valStr = nView.getText().toString();
		int val = 0;
		if(valStr.length() > 0) 
		{                           
			val = Integer.valueOf(valStr);
		}
		Bundle res = new Bundle();
		res.putInt("number", val);
		res.putInt("resultCode", resultCode);
		return res;
	}	 
	
	
	@Override
	protected void onStop() {
		super.onStop();
	}	
	
	/**
	 * One keypad key. Its label is parsed as the digit value and also marks the minus and plus
	 * keys.
	 */
	class RecordEntry {  
		RecordEntry(int ID, String strID, int color) {
			this.index = ID;
			this.color = color;
			this.strID = strID;
		}
		
		int index = 0;
		String strID = "";
		int color = Color.BLUE;
	}	

	public class GridAdapter extends ArrayAdapter<RecordEntry> {
		Context mContext;
		
		/**
		 * The same list the adapter was built with; the click listener reads keys from it by
		 * position.
		 */
		ArrayList<RecordEntry> model = null;
		
		public GridAdapter(Context context, int textViewResourceId,ArrayList<RecordEntry> objects) {
			super(context, textViewResourceId, objects);
			mContext = context;	
			model = objects;
		}
		
		@Override
		public int getCount() {
			return this.model.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused as given, and only its text and background are set again.
			if (convertView == null) {
		        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        convertView = inflater.inflate(R.layout.integer_grid_item, null);			   
			}
			TextView view = (TextView) convertView.findViewById(R.id.button);
			RecordEntry rowEntry = model.get(position);
			view.setText(rowEntry.strID);
			view.setBackgroundColor(rowEntry.color);
			
			return convertView;
		}
	}  
	
}
