/*
 * Lets the user choose one icon from a list of either point-of-interest icons or activity icons
 * and returns the chosen icon's string ID. The intent extras pick the kind (iconType 0 means
 * point-of-interest icons) and the initially selected ID. loadRecords builds a list of RecordEntry
 * objects from Util's index-based getters, wraps a RecordAdapter in a ThumbnailAdapter and
 * installs click handling. checkedItem is the shared selection state: it is written by list clicks
 * and row checkbox clicks, read when rows are bound, and turned into the "selectedIcon" result by
 * saveChangesAndStop on Done, back and onStop.
 */
package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.commonsware.cwac.thumbnail.ThumbnailBus;

import java.net.URI;
import java.util.ArrayList;

public class SelectIcon extends ListActivity {

    private static final String TAG="SelectIconDialog";

	/**
	 * Set in loadRecords to the number of icons of the current kind.
	 */
	int itemCount;
	private ThumbnailAdapter thumbs=null;
	private ArrayList<RecordEntry> model=null;

	public boolean initializing = true;
	public String selectedID = "";
	public int rowID = 0;
	/**
	 * Index of the chosen icon in the list; it stays 0 when no icon matches selectedID, so the
	 * first icon is then returned.
	 */
	int checkedItem = 0;

	/**
	 * 0 selects point-of-interest icons; any other value selects activity icons in every getter
	 * below.
	 */
	int gIconType = 0;

    private int numRecords = 0;
    private Handler mHandler = new Handler();
    /**
     * Scrolls the list so the checked row sits 24 pixels below its top edge.
     */
    private Runnable mFinalTask = new Runnable() {
        public void run() {
            final ListView lv = getListView();
            lv.setSelectionAfterHeaderView();
            lv.setSelectionFromTop(checkedItem, 24);
        	}
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.viewiconslist);

      Bundle extras = getIntent().getExtras();
      if (extras != null) {
      	// Bundle.getString gives null when the key is missing; no string ID then equals it, so
      	// checkedItem stays 0.
      	selectedID = extras.getString("selectedID");
      	gIconType = extras.getInt("iconType", 0);
      }

      setTitle(getDialogTitle());
		
		final ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setItemsCanFocus(false);

		final Thread t = new Thread() {
	      public void run() {
	      	loadRecords(false, false);
	        }
	    };
        
	  // runOnUiThread calls the thread's run method on the UI thread, here right away because
	  // onCreate already runs there, so the records are loaded before the delayed scroll is
	  // posted.
	  runOnUiThread(t);
	  // Because list isn't completely initialized immediately, we need to
	  //  set the item to be shown a second later, which gives it time to settle and
	  //  all the rows appear.  Otherwise it just shows the first rows
	  mHandler.postDelayed(mFinalTask, 1000);
		
	    final Button doneButton = (Button) findViewById(R.id.doneButton);
	    doneButton.setVisibility(Button.VISIBLE);

	    // The result is stored before finishing; onStop stores it again from the same checkedItem.
	    doneButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {

	        	saveChangesAndStop();
	        	finish();
	        }
	    });

    }

    /**
     * This is called from the Done button, the back button and onStop. If no icon matched
     * selectedID, checkedItem is 0 and the first icon is returned.
     */
    private void saveChangesAndStop() {
	    String iconID = getStrID(checkedItem);
	    
	    final Bundle myBundle = new Bundle();
	    myBundle.putString("selectedIcon", iconID);
	    Intent mIntent = new Intent();
	    mIntent.putExtras(myBundle);
	    setResult(RESULT_OK, mIntent);
    }

    @Override
    public void onBackPressed(){
      // The result is set before the superclass finishes the activity, so it reaches the caller.
      saveChangesAndStop();
      super.onBackPressed();
    }

    @Override
    protected void onStop(){
      saveChangesAndStop();
      super.onStop();
    }

    private String getDialogTitle() {

		return (gIconType == 0) ? "Select Icon" : "Select Activity";
	}

	/**
	 * Each getter below takes an index from 0 up to getCount() minus 1 and dispatches on gIconType
	 * to the matching Util lookup.
	 */
	private int getCount() {
    	return ((gIconType == 0) ? Util.getPOICount() : Util.getActivityIconCount());
    }

	private String getTitle(int index) {
		return ((gIconType == 0) ? getResources().getString(Util.getPOITitleFromIndex(index)) : getResources().getString(Util.getActivityTitleFromIndex(index)));
	}

	private int getResID(int index) {
		return ((gIconType == 0) ? Util.getPOIResIDFromIndex(index) : Util.getActivityResIDFromIndex(index));
	}

	private String getStrID(int index) {
		return ((gIconType == 0) ? Util.getPOIIDFromIndex(index) : Util.getActivityIDFromIndex(index));
	}

	
    private boolean loadRecords(boolean sync, boolean sameOrDifferent) {
      numRecords=0;
		
      // When sameOrDifferent is true, the existing list is cleared in place; otherwise a new list
      // replaces it.
      if (sameOrDifferent) {
		    if (model != null) {
		    	model.clear();
		    }
       }
      else {
      	model = new ArrayList<RecordEntry>();
      }
      
		int i;
		String name;
		int iconResID;
		final int numIcons = (itemCount = getCount());
		for (i=0; i<numIcons; i++) {

			name = getTitle(i);
			iconResID = getResID(i);
	    final String strID = getStrID(i);

	    // If several icons share the selected ID, the last one wins.
	    if (strID.equals(selectedID)) {
	    	checkedItem = i;
	    }
	    
    		if (model == null) {
	    		model=new ArrayList<RecordEntry>();
	    	}
	    	model.add(new RecordEntry(i, name, strID, iconResID, URI.create("http://gravatar.com/avatar/")));
		}
      
      final ListView lv = (ListView) findViewById(android.R.id.list);
      // The selection is applied before the adapter is installed further down.
      lv.setSelection(checkedItem);
      lv.setItemChecked(checkedItem, true);

        try {
          ThumbnailBus bus=new ThumbnailBus();
          
          // The RecordAdapter is wrapped so that the views with IDs in IMAGE_IDS are handled by
          // the thumbnail cache.
          thumbs=new ThumbnailAdapter(this,
                                      new RecordAdapter(),
                                      new SimpleWebImageCache<>(null,
                                                                null,
                                                                101,
                                                                bus),
                                      IMAGE_IDS);
        }
        catch (Exception e) {
          // If building the adapter fails, the trace is printed and thumbs keeps its earlier
          // value, which is null on the first load.
          e.printStackTrace();
        }
        
        setListAdapter(thumbs);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	@Override
        	public void onItemClick(AdapterView<?> parent, final View view,
        			int position, long id) {

    			final ListView listView = getListView();
    			// Clicking the row that is already checked changes nothing; otherwise the old row
    			// is unchecked (only for an index above 0) and the new row becomes checkedItem.
    			if (checkedItem != position) {
    				if (checkedItem > 0) {
    					listView.setItemChecked(checkedItem, false);
    				}
    				checkedItem = position;
    				listView.setItemChecked(checkedItem, true);
    			}
        	}
        });

      return(true);
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
      // The model list is handed to the framework to keep across a configuration change.
      return(model);
    }

    /**
     * Logs the throwable and shows its text in an error dialog with a single OK button.
     */
    private void goBlooey(Throwable t) {
      Log.e("PW", "Exception!", t);
      new AlertDialog.Builder(this)
                     .setTitle("Error")
                     .setMessage(t.toString())
                     .setPositiveButton("OK", null)
                     .show();
    }

    /**
     * Data for one row; index is the icon's position in Util's list.
     */
    class RecordEntry {
    	int index = 0;
    	String name = "";
    	String strID = "";
    	int iconResID = 0;
      URI profileImageUrl = null;

      RecordEntry(int index, String name, String strID, int iconResID, URI profileImageUrl) {
      	this.index = index;
      	this.name = name;
    		this.strID = strID;
      	this.profileImageUrl = profileImageUrl;
      	this.iconResID = iconResID;
      }
    }

    private static final int[] IMAGE_IDS = { R.id.avatar };

    class RecordAdapter extends ArrayAdapter<RecordEntry> {
      RecordAdapter() {
          super(SelectIcon.this, R.layout.icon_row, model);
      }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
        View row=convertView;
        RecordEntryWrapper wrapper = null;

        // A recycled row keeps its wrapper as its tag, so view lookups are not repeated for it.
        if (row == null) {
            row=getLayoutInflater().inflate(R.layout.icon_row, null);
            wrapper=new RecordEntryWrapper(row);
            row.setTag(wrapper);
        } else {
            wrapper=(RecordEntryWrapper)row.getTag();
        }

        RecordEntry record=getItem(position);

        // Define this here (or in XML) in order to make sure that it stays highlighted when CHECKED
			row.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_bg_selector));

       
        wrapper.populateFrom(record, position);

        return(row);
      }
    }

    class RecordEntryWrapper {
    	private TextView postTitle=null;
      private ImageView avatar=null;
    	private View row=null;
    	private CheckBox bulkCheck=null;
    	private RelativeLayout bulkEditGroup = null;


      RecordEntryWrapper(View row) {
        this.row=row;
      }

      void populateFrom(RecordEntry r, final int position) {

      	getPostTitle().setText(r.name);
      	// The row's view ID is set to the record's index.
      	row.setId(r.index);

      	
      	// A recycled row's checkbox shows the current selection, not the one it had before.
      	getBulkCheck().setChecked(position == checkedItem);
    		getBulkCheck().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final CheckBox cb = getBulkCheck();
		    		// Clicking a checked checkbox unchecks it, so it is checked again; the
		    		// checkbox acts as a radio choice and can't be cleared.
		    		if (!cb.isChecked()) {
							cb.setChecked(true);
		    		}
				    // The list's check on the previously chosen row is cleared before checkedItem
				    // moves to this row.
				    if (checkedItem != position && checkedItem >= 0) {
				        getListView().setItemChecked(checkedItem, false);
				    }
				    checkedItem = position;
					}
    		});


      	// Every entry built by loadRecords has a non-null URI, so the icon resource is always set
      	// here; any error is shown in a dialog.
      	if (r.profileImageUrl!=null) {
      		try {
              getAvatar().setImageResource(r.iconResID);
        		}
          catch (Throwable t) {
            goBlooey(t);
          }
        }

        
      }
      
      /**
       * Each getter finds its child view once and keeps it for later binds.
       */
      TextView getPostTitle() {
      	if (postTitle == null) {
          postTitle=(TextView) row.findViewById(R.id.postTitle);
      	}
        return(postTitle);
      }

      ImageView getAvatar() {
      	if (avatar == null) {
          avatar=(ImageView)row.findViewById(R.id.avatar);
      	}
        return(avatar);
      }

      CheckBox getBulkCheck() {
      	if (bulkCheck == null) {
      		bulkCheck = (CheckBox) row.findViewById(R.id.bulkCheck);
      	}
      	return(bulkCheck);
      }
      

    }
}
