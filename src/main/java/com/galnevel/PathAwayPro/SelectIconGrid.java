/*
 * Shows a grid of icons from one of two Util tables and returns the chosen icon's string ID to the
 * caller. gIconType picks the table: 0 means point-of-interest icons and any other value means
 * activity icons, and every lookup helper branches on it. An optional second grid lists recently
 * used IDs, each mapped back to its main-grid index so that its title and icon can be looked up. A
 * click in either grid highlights that cell and then selects the matching cell in the other grid,
 * so both grids and selectedID stay in step. Done, back and onStop each put selectedID, or the
 * checked item's ID, into the result under "selectedIcon".
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.commonsware.cwac.thumbnail.ThumbnailAdapter;

import java.net.URI;
import java.util.ArrayList;

public class SelectIconGrid extends Activity
{
	private static final String TAG = "SelectIconDialog";	
	/**
	 * Static, so the value outlives a single instance; it is only replaced when the launching
	 * intent carries extras on a fresh creation.
	 */
	private static int gIconType = 0;
	/**
	 * String ID of the current choice, which is also the ID the caller preselected. selectMainGrid
	 * keeps it up to date and setRecentSelected matches the recent grid against it.
	 */
	private static String selectedID = "";
	private static final int[] IMAGE_IDS = {R.id.avatar};
	private String[] gRecentList;
	private ThumbnailAdapter thumbs = null;
	public boolean initializing = true;
	public int rowID = 0;
	private int numRecords = 0;
	private Handler mHandler = new Handler();
	
	GridView gridView;
	GridAdapter adapter;
    GridView recentGridView;
    GridAdapter recentAdapter;
	
	@Override
	protected void onResume() 
	{
	    super.onResume();
	}
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewiconsgrid);
        
        // Extras are read only on first creation. On re-creation the static fields keep their
        // earlier values and gRecentList stays null.
        if (savedInstanceState == null) 
        {
            Bundle extras = getIntent().getExtras();
            if(extras != null) 
            {
            	// If the key is missing this is null, so no main-grid entry matches it and the
            	// main grid starts with no highlight.
            	selectedID = extras.getString("selectedID");
            	gIconType = extras.getInt("iconType", 0);
            	gRecentList = extras.getStringArray("recentList");
            }
        }
  
        
        gridView = (GridView) findViewById(R.id.gridView);
        
        ArrayList<RecordEntry> entries = new ArrayList<RecordEntry>();
        int selectedImage = -1;
        int entryCount = getCount();
        
        TextView t1 = (TextView) findViewById(R.id.l_recent);
        // A nonzero type switches both section labels to the activity wording; type 0 uses the
        // symbol wording.
        t1.setText(gIconType != 0 ? 
        					R.string.favoriteactivitesstring : 
        					R.string.favoritesymbolsstring);

        t1 = (TextView) findViewById(R.id.l_activities);
        t1.setText(gIconType != 0 ? 
					R.string.allactivitesstring : 
					R.string.allsymbolsstring);
        
        // Populate the grid view main:
        for(int i = 0; i < entryCount; i++)
        {
            String tempStr = getTitle(i);
            int res = getResID(i);
            
			String strID = getStrID(i);
			boolean selected = strID.equals(selectedID);
			selectedImage = selected ? i : selectedImage;
            
            // State 1 marks the preselected entry in the model, alongside the adapter's
            // checkedItem index.
            RecordEntry newEntry = new RecordEntry(i, tempStr, strID, res, null, selected ? 1 : 0);
            entries.add(newEntry);
        }

 
        // transfer to an adapter:
        adapter = new GridAdapter
        		(this, android.R.layout.simple_list_item_1, entries, selectedImage);
        
        // then transfer the adapter to the grid:
        gridView.setAdapter(adapter);
        
        /**** Assign onClick listener for the grid: ******/
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {
            	// selectMainGrid must run first, because it updates selectedID and
            	// setRecentSelected then searches the recent list for that new value.
            	selectMainGrid(v, position);
            	setRecentSelected(selectedID);
            }
        });
        
        // Populate the grid view recent:
        recentGridView = (GridView) findViewById(R.id.recentGridView);
        // The recent adapter and its listener exist only when a list was passed in. The methods
        // that touch recentAdapter are reached only from the listeners set up here.
        if(gRecentList != null)
        {
            ArrayList<RecordEntry> recentEntries = new ArrayList<RecordEntry>();
            int selectedRecentImage = -1;
	        for(int i = 0; i < gRecentList.length; i++)
	        {
	            String strID = gRecentList[i];
	            // The recent list holds string IDs, so each one is turned into a main-grid index
	            // to fetch its title and icon. The entry's index field is its position in the
	            // recent list, not the main index.
	            int itemNumber = getIndexFromID(strID);
	            
	            String tempStr = getTitle(itemNumber);
	            int res = getResID(itemNumber);
	           
	            boolean selected = strID.equals(selectedID);
	            selectedRecentImage = selected ? i : selectedRecentImage;
	            
	            RecordEntry newEntry = new RecordEntry(i, tempStr, strID, res, null, selected ? 1 : 0);
	            recentEntries.add(newEntry);
	        }
	        
	        // transfer to an adapter:
	        recentAdapter = new GridAdapter
	                			(this, android.R.layout.simple_list_item_1, recentEntries, selectedRecentImage);
	        // then transfer the adapter to the grid:
	        recentGridView.setAdapter(recentAdapter);
	        
	        /**** Assign onClick listener for the grid: ******/
	        recentGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	        {
	            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	            {
	            	selectRecentGrid(v, position);
	            	
    	            // Maps the clicked recent ID back to its main-grid index, so the main grid and
    	            // selectedID follow the choice made in the recent grid.
    	            String strID = gRecentList[position];
    	            int itemNumber = getIndexFromID(strID);
    	            selectMainGridByIndex(itemNumber);
	            }
	        });
        }
        else // Recents not available:
        {
            // At this point t1 refers to the all-items label, so both section labels are hidden
            // along with the recent grid.
            t1.setVisibility(View.GONE);
            t1 = (TextView) findViewById(R.id.l_recent);
            t1.setVisibility(View.GONE);
            recentGridView.setVisibility(View.GONE);
        
        }
        
        setTitle(getDialogTitle());

		Button bDone = (Button) findViewById(R.id.doneButton);
        bDone.setVisibility(View.VISIBLE);
        
        bDone.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
        		// Sets the result before finish so that the caller receives the current choice.
        		saveChangesAndStop();
        		finish();
        	}
        });
    }
    
    /**
     * Moves the recent grid's highlight to gridIndex. It updates the model states, repaints the
     * new cell and the old one if the old one is on screen, and records the new checked index
     * last, so the comparisons above still see the old index.
     */
    private void selectRecentGrid(View t_view, int gridIndex)
    {
		RecordEntry newSelectedRecord = recentAdapter.listmodel.get(gridIndex);
		RecordEntry oldSelectedRecord = 
				recentAdapter.checkedItem >= 0 ? 
						recentAdapter.listmodel.get(recentAdapter.checkedItem) : null;

		// prepare transition:
		newSelectedRecord.setState(1);
        if(oldSelectedRecord != null) oldSelectedRecord.setState(0);

        if(t_view != null)
        {
        	// highlight the newly selected record:
			LinearLayout l = (LinearLayout)t_view.findViewById(R.id.background);
            l.setBackgroundResource(R.drawable.list_selected_background);
            
			// remove the old one, if necessary and it is in range:
            if(recentAdapter.checkedItem >= 0 && gridIndex != recentAdapter.checkedItem)
            {
				 //  Get the first visible position of the gridview
	             int firstPosition = recentGridView.getFirstVisiblePosition();
	             // Get the number of visible children of the GridView
	             int lastPosition = recentGridView.getChildCount();

	             // The old cell has a child view only while it is on screen. For example, with
	             // firstPosition 12 and 8 children, checkedItem 15 is child 3, while checkedItem
	             // 25 has no view. getView clears an off-screen cell's background when it scrolls
	             // back in, because its position no longer equals checkedItem.
	             if(recentAdapter.checkedItem >= firstPosition && 
	            		 recentAdapter.checkedItem < (lastPosition + firstPosition))
	             {
		             View oldRowView = recentGridView.getChildAt(recentAdapter.checkedItem - firstPosition);
		
			     	 if(oldRowView != null) 
			     	 {
			     		 LinearLayout lo = (LinearLayout)oldRowView.findViewById(R.id.background);
				         // remove the old one from background:
				         lo.setBackgroundResource(0);
			     	 }
		         }
            }
        }
        
        recentAdapter.setCheckedItem(gridIndex);
    }

    /**
     * Same transition as selectRecentGrid, but on the main grid. It also records the new item's
     * string ID as selectedID.
     */
    private void selectMainGrid(View t_view, int gridIndex)
    {
		RecordEntry newSelectedRecord = (RecordEntry) adapter.listmodel.get(gridIndex);
		RecordEntry oldSelectedRecord = 
				adapter.checkedItem >= 0 ? 
						(RecordEntry) adapter.listmodel.get(adapter.checkedItem) : null;

		// prepare transition:
		newSelectedRecord.setState(1);
        if(oldSelectedRecord != null) oldSelectedRecord.setState(0);

        if(t_view != null)
        {
        	// highlight the newly selected record:
			LinearLayout l = (LinearLayout)t_view.findViewById(R.id.background);
            l.setBackgroundResource(R.drawable.list_selected_background);
            
			// remove the old one, if necessary and it is in range:
            if(adapter.checkedItem >= 0 && gridIndex != adapter.checkedItem)
            {
				 //  Get the first visible position of the gridview
	             int firstPosition = gridView.getFirstVisiblePosition();
	             // Get the number of visible children of the GridView
	             int lastPosition = gridView.getChildCount();

	             if(adapter.checkedItem >= firstPosition && 
	            		 adapter.checkedItem < (lastPosition + firstPosition))
	             {
		             View oldRowView = gridView.getChildAt(adapter.checkedItem - firstPosition);
		
			     	 if(oldRowView != null) 
			     	 {
			     		 LinearLayout lo = (LinearLayout)oldRowView.findViewById(R.id.background);
				         // remove the old one from background:
				         lo.setBackgroundResource(0);
			     	 }
		         }
            }
        }
        
        adapter.setCheckedItem(gridIndex);
        selectedID = getStrID(gridIndex);
    }

    /**
     * When itemNumber lies outside the visible window, getChildAt returns null. selectMainGrid
     * then skips the repaint but still updates the states, checkedItem and selectedID, and getView
     * draws the highlight once the cell is shown.
     */
    private void selectMainGridByIndex(int itemNumber)
    {
        // child views are indexed relative to the first visible position
        View rowView = gridView.getChildAt(itemNumber - gridView.getFirstVisiblePosition());
    	selectMainGrid(rowView, itemNumber);
    }
    
    /**
     * Clears the recent grid's highlight when the current ID is not in the recent list.
     */
    void deselectRecentGrid()
    {
		// Nothing is checked, so there is no state or background to clear.
		if(recentAdapter.checkedItem < 0) return;
    	
		RecordEntry oldSelectedRecord = 
				recentAdapter.listmodel.get(recentAdapter.checkedItem);

        if(oldSelectedRecord != null) oldSelectedRecord.setState(0);

        if(recentAdapter.checkedItem >= 0)
        {
			 //  Get the first visible position of the gridview
             int firstPosition = recentGridView.getFirstVisiblePosition();
             // Get the number of visible children of the GridView
             int roughLastPosition = recentGridView.getChildCount();

             // Only a cell inside the visible window has a child view to repaint; the bounds work
             // as in selectRecentGrid.
             if(recentAdapter.checkedItem >= firstPosition && 
            		 recentAdapter.checkedItem < (roughLastPosition + firstPosition))
             {
                 View rowView = recentGridView.getChildAt(recentAdapter.checkedItem - firstPosition);
	
	             if(rowView != null) 
	             {
	                 LinearLayout l = (LinearLayout)rowView.findViewById(R.id.background);
	
	                 // remove from previous selected record:
	                 l.setBackgroundResource(0);
	             }
             }
        }
        
        recentAdapter.setCheckedItem(-1); // deselect any highlighted
    }

    
    /**
     * Highlights the first recent entry equal to selectedID2, or clears the recent highlight when
     * there is none.
     */
    private void setRecentSelected(String selectedID2)
    {
    	if(gRecentList == null) return;
    	
        for(int i = 0; i < gRecentList.length; i++)
        {
            // This may be null for an entry scrolled out of view; selectRecentGrid then updates
            // only the model and checkedItem.
            View rowView = recentGridView.getChildAt(i - recentGridView.getFirstVisiblePosition());
            String itemRecentStr = gRecentList[i];
            if(selectedID2.equals(itemRecentStr))
            {
            	selectRecentGrid(rowView, i);
            	return;
            }
        }
        
        deselectRecentGrid();
        
    }

    
    private void iterateAllGridViewItems()
    {
        int roughLastPosition = gridView.getChildCount();

        for(int i = 0; i < roughLastPosition; i++)
        {
            View v = gridView.getChildAt(i);

        }        
    }
    

    /**
     * Returns the ID of the main grid's checked item, or the preselected ID when none is checked.
     * This is called from Done, the back button and onStop.
     */
    private void saveChangesAndStop()
    {
    	// Falls back to selectedID when no main cell is checked, for example when nothing
    	// preselected matched and the user made no choice. The result then carries the ID that was
    	// passed in.
    	String iconStr = adapter.checkedItem >= 0 ? getStrID(adapter.checkedItem) : selectedID;
    	
		Bundle bundle = new Bundle();

		bundle.putString("selectedIcon", iconStr);
		
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
    }
    
	@Override
	public void onBackPressed() 
	{
		saveChangesAndStop();
		super.onBackPressed();
	}

	@Override
	protected void onStop() 
	{
		saveChangesAndStop();
		super.onStop();
	}

	@Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////
    class RecordEntry
    {
    	/**
    	 * Position of the entry within its own grid's list.
    	 */
    	int index = 0;
    	String name = "";
    	String strID = "";
        int iconResID = 0;
    	URI profileImageUrl = null;
    	/**
    	 * 1 while the entry is the selected one, 0 otherwise; it is set alongside the adapter's
    	 * checkedItem.
    	 */
    	int state = 0;


        //////////////////////////////////////////////////////////
        RecordEntry(int _index, String _name, String _strID, int _iconResID, URI _url, int _state){
            index = _index;
        	name = _name;
        	strID = _strID;
        	profileImageUrl = _url;
        	iconResID = _iconResID;
        	state = _state;
        }
        
		void setState(int i) { state = i; }
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////
	public class GridAdapter 
		extends ArrayAdapter<RecordEntry> 
	{
		Context mContext;
		/**
		 * Index into listmodel of the highlighted cell, or -1 when none is highlighted.
		 */
		int checkedItem = -1;
		ArrayList<RecordEntry> listmodel = null;
		
		/////////////////////////////////////////////////////////
		public GridAdapter(Context context, int textViewResourceId,
				ArrayList<RecordEntry> objects, int _checkedItem) 
		{
			// The layout ID is only handed to ArrayAdapter; getView inflates its own
			// icon_grid_item layout.
			super(context, textViewResourceId, objects);
			mContext = context;
			listmodel = objects;
			setCheckedItem(_checkedItem);
		}

		public int setCheckedItem(int i){checkedItem = i; return i;}
		
		/////////////////////////////////////////////////////////
		@Override
		public int getCount() {
			return listmodel.size();
		}

		/////////////////////////////////////////////////////////
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View itemView = convertView;

            // A recycled convertView is reused as it is, so every field below has to be set again
            // for the new position.
            if(convertView == null) {

                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                itemView = inflater.inflate(R.layout.icon_grid_item,
                        null);
            }


            
            TextView myTextView = (TextView) itemView.findViewById(R.id.name);
            myTextView.setText(listmodel.get(position).name);
            
            ImageView imageView = (ImageView) itemView.findViewById(R.id.icon);

            // If the icon cannot be loaded, an OutOfMemoryError is logged and any other exception
            // is ignored; the cell still gets its text and background.
            try
            {
            	imageView.setImageResource(listmodel.get(position).iconResID);
            }
            catch(OutOfMemoryError ex)
            {
				Log.e(TAG, "Out of memory error :(");
            }
            catch(Exception ex){}
            
            
			LinearLayout l = (LinearLayout)itemView.findViewById(R.id.background);

			// Both branches set the background, because a recycled view may still carry the
			// highlight from the cell it showed before.
			if(position == checkedItem)
			{
				l.setBackgroundResource(R.drawable.list_selected_background);
			}
			else
			{
				l.setBackgroundResource(0);
			}
			
			return itemView;
		}
	}
	
    
    private String getDialogTitle()
    {
    	return getResources().getString(
    			gIconType == 0 ?
    					R.string.pw59selecticonstring :
    					R.string.pw59selectactivitystring);
    }
    
    
    private int getCount()
    {
    	// Count of the table that gIconType selects; the main grid has one entry per index from 0
    	// to this count.
    	return gIconType == 0 ?
    					Util.getPOICount() :
    					Util.getActivityIconCount();
    }
    
    private String getTitle(int index)
    {
    	// The Util call yields a string resource ID, which is resolved to text here.
    	return gIconType == 0 ?
    					getResources().getString(Util.getPOITitleFromIndex(index)) :
    					getResources().getString(Util.getActivityTitleFromIndex(index));
    }
    
    private int getResID(int index)
    {
    	return gIconType == 0 ?
    					Util.getPOIResIDFromIndex(index) :
    					Util.getActivityResIDFromIndex(index);
    }
    
    private int getIndexFromID(String strID)
    {
    	// Inverse of getStrID for the same table; it turns a recent-list ID into its main-grid
    	// index.
    	return gIconType == 0 ? 
    					Util.getPOIIndex(strID) : 
    					Util.getActivityIndex(strID);
    }

    private String getStrID(int index)
    {
    	return gIconType == 0 ? 
    					Util.getPOIIDFromIndex(index) : 
    					Util.getActivityIDFromIndex(index);
    }
    
    
	
    ///////////////////////////////////////////////////////////////////////////////
	private void goBlooey(Throwable t) {
		// Logs the throwable and shows it in an alert that has a single OK button.
		Log.e("PW", "Exception!", t);
		new AlertDialog.Builder(this).setTitle(com.galnevel.PathAwayPro.R.string.errorstring)
							.setMessage(t.toString()).setPositiveButton(com.galnevel.PathAwayPro.R.string.okstring,
									null).show();
	}

}
