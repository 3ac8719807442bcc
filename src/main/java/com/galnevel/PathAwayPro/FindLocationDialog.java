/*
 * Lets the user find a place, either by typed address sent as an HTTP GET lookup or by typed
 * coordinates, and returns the chosen point to the calling screen as an OK result whose bundle
 * carries latitude and longitude. An address search runs doSearch, then doSearchThread, then
 * iIssueHTTPGetString, which starts an HttpGetToString request bound to `handler`. The handler
 * picks the Google or MapQuest completion method from the message's arg1. That method parses the
 * reply into jResultObject, sets searchState and searchService, and rebuilds the result list
 * through loadFiles and fillResultsList. Recent searches are kept as a ring of registry keys
 * "SearchKey<n>", with their count and next slot persisted.
 */
package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.commonsware.cwac.thumbnail.ThumbnailBus;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows built from search results live in `model`, and list clicks and context-menu picks index
 * back into it. The only ways out are exitAndShowOnMap and the normal back path.
 */
public class FindLocationDialog extends PWListActivity {
	
	NativeLib	nativeLib;
	
	/**
	 * Starts as GOOGLE_SEARCH. Each request is tagged with this value through setarg, and the
	 * handler switches on the same two constants. After a successful reply it also decides which
	 * JSON layout fillResultsList expects.
	 */
	int	searchService = 24;
	int searchType = 0;
	/**
	 * Only EMPTY makes the fill methods show the "list is empty" row. Any other state makes them
	 * read jResultObject.
	 */
	static final int SEARCHSTATE_ERROR		= -1;
	static final int SEARCHSTATE_EMPTY 		= 0;
	static final int SEARCHSTATE_COMPLETE 	= 1;
	static final int SEARCHSTATE_SEARCHING 	= 2;
	int searchState = SEARCHSTATE_EMPTY;
	/**
	 * The history ring holds at most this many persisted slots. searchHistoryCount is how many
	 * slots are filled, and searchHistoryFirstIndex is the next slot saveSearch writes, which is
	 * also the oldest entry once the ring is full.
	 */
	int searchHistoryMaxCount = 64;
	int searchHistoryCount = 0;
	int searchHistoryFirstIndex = 0;
	/**
	 * In-memory history, newest first, shown by the "Recent Searches" dialog.
	 */
	Vector <String> searchHistorylistItems = null;

	/**
	 * Spinner entries, in order: position 0 is address search and position 1 is coordinate entry,
	 * which become searchType.
	 */
	final int[] 	isearchTypeListItems = {R.string.pw50streetaddressstring,
										    R.string.pw50locationcoordsstring
									       };
	
	static final int 		MAPQUEST_SEARCH=22;
	static final int 		GOOGLE_SEARCH=24;
	/**
	 * View ids inside each row whose images the ThumbnailAdapter manages.
	 */
	private static final int[]		IMAGE_IDS={R.id.avatar};


	/**
	 * Parsed reply from the last successful request. The fill methods consume it and then set it
	 * to null.
	 */
	JSONObject 	jResultObject;
		
	/**
	 * Text of the coordinate fields, first filled from the current GPS fix and re-read by
	 * showCoordsOnMap.
	 */
	String gridStr;
	String northingStr;
	String eastingStr;
	String eleStr;

    private final Handler mHandler = new Handler();
	private boolean mCancelSummaryThread= false;
	private boolean mProcessingSummaryThread= false;

	
	/**
	 * Backing list for FileAdapter. The first load creates it, and later loads clear and reuse it.
	 */
	private ArrayList<FileEntry> model = null;
	private ThumbnailAdapter thumbs=null;
	
	/**
	 * Reset to 0 by the fill methods, so a rebuilt list always scrolls back to the top.
	 */
	int lastTopVisItem = 0;
	/**
	 * Position of the row whose context menu was opened, read later by onContextItemSelected.
	 */
	private int rowID = 0;
	/**
	 * Number of real results in `model`. When it is 0, the list holds one placeholder row, and
	 * clicks and context menus do nothing.
	 */
	int foundCount = 0;
	/**
	 * Coordinate format index passed to every nativeLib format conversion. It stays 0 in this
	 * class.
	 */
	int coordIndex = 0;
	
	Boolean isGrid = false;
	/**
	 * Set by doSearch. It is true for the buttons and false for the search that runs while typing,
	 * so only button searches are written to history.
	 */
	boolean mAddToHistory = false;
	
	private static final int	MENU_VIEW_DETAILS		= Menu.FIRST;
	private static final int MENU_EDIT_DETAILS 		= Menu.FIRST + 8;
	private static final int MENU_VIEW_POINTS 		= Menu.FIRST + 9;
	/**
	 * Of these ids, only MENU_SHOW is added to a menu.
	 */
	private static final int MENU_SHOW 				= Menu.FIRST + 10;


    /**
     * Receives replies from HttpGetToString. The message's obj carries the HttpGetStringInfo, arg1
     * selects the parser and arg2 is passed on unchanged.
     */
    private Handler handler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
       	
         	// The cast runs before the switch, so every message sent here must carry an
         	// HttpGetStringInfo.
         	HttpGetStringInfo result = (HttpGetStringInfo)msg.obj;
       	
        	switch(msg.arg1) {
        	
        	case MAPQUEST_SEARCH:
        		httpStringRequestCompleted(msg.arg2, result);
        		break;
        	case GOOGLE_SEARCH:
        		httpGoogleRequestCompleted(msg.arg2, result);
        		break;
        	}

        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // All other setup waits for onPostCreate.
        setContentView(R.layout.findlocation);
        
    }

    @Override
    protected void onPostCreate(Bundle icicle) {
        super.onPostCreate(icicle);
   	
        PathAwayApp app = (PathAwayApp)getApplicationContext();
        nativeLib = app.getNativeLib();
        // nativeLib is shared through the application object. Registering this activity as active
        // comes before any native call below.
        nativeLib.setActiveActivity(this);

   
     	setTitle("Find Location");
     	
     	searchHistorylistItems = new Vector<String>();
     	// A missing or non-numeric stored value gives an empty history instead of an exception.
     	try {
     		searchHistoryCount = Integer.parseInt(Util.iRegGetString(this, null, "SearchAddrCount", 0));
     	} catch(Exception e) {
     		searchHistoryCount = 0;
     	}
  	
        try {
        	searchHistoryFirstIndex = Integer.parseInt(Util.iRegGetString(this, null, "SearchAddrStartIndex", 0));
        } catch(Exception e) {
        	searchHistoryFirstIndex = 0;
        }
        
        // Loading starts at the oldest slot and inserts each entry at the front, so the newest
        // ends up first. For example, with count 3 and first index 3, tmpIndex starts at 3 % 3 = 0
        // and reads keys 0, 1, 2, giving [key2, key1, key0].
        if (searchHistoryCount > 0) {
        	int tmpIndex=searchHistoryFirstIndex % searchHistoryCount;
        	for (int i=0;i < searchHistoryCount; i++) {
        		String sTmp = Util.iRegGetString(this, null, "SearchKey" + tmpIndex, 0);
        		// Null entries are skipped, so the list can be shorter than searchHistoryCount.
        		if (sTmp != null )
         			searchHistorylistItems.insertElementAt(sTmp, 0);	
         		if (tmpIndex >= searchHistoryCount - 1) {
         			tmpIndex = 0;
         		} else {
         			tmpIndex++;
         		}

        	}
        	
        }
       
 		Button b = (Button) findViewById(R.id.historybutton);
 		b.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				doSelectFromHistory();
 			}
 		});

 		EditText edt = (EditText) findViewById(R.id.searchtext);
 		edt.setText("");
 		EditText gridEdt = (EditText) findViewById(R.id.grid);
 		EditText northingEdt = (EditText) findViewById(R.id.northing);
 		EditText eastingEdt = (EditText) findViewById(R.id.easting);

 	    PointInfoType currentPt;
 	    FormattedLocCoord formattedTmp;

 		// The coordinate fields start at the current GPS fix, formatted in the coordIndex format.
 		currentPt = nativeLib.getCurrentGPSLocation();
 		formattedTmp = nativeLib.getFormattedCoords(coordIndex, currentPt.latitude, currentPt.longitude);
 		gridStr = formattedTmp.gridStr;
 		northingStr = formattedTmp.latStr;
 		eastingStr = formattedTmp.longStr;
 		isGrid = (formattedTmp.hasGrid != 0);
		
		String elevationUnitsStr = nativeLib.getElevationUnitsFullStr();

  		gridEdt.setText(gridStr);
		eastingEdt.setText(eastingStr);
		northingEdt.setText(northingStr);
		
		// Without a grid component the grid field and its label are hidden. With one, the other
		// two labels become northing and easting instead of their layout defaults.
		if (isGrid == false) {
			gridEdt.setVisibility(View.GONE);
			
			TextView gridLbl = (TextView) findViewById(R.id.l_grid);
			gridLbl.setVisibility(View.GONE);
		} else {
			gridEdt.setVisibility(View.VISIBLE);
			TextView gridLbl = (TextView) findViewById(R.id.l_grid);
			gridLbl.setVisibility(View.VISIBLE);
			
			TextView northingLbl = (TextView) findViewById(R.id.l_northing);
			northingLbl.setText(R.string.pw50northingstring);
			
			TextView eastingLbl = (TextView) findViewById(R.id.l_easting);
			eastingLbl.setText(R.string.pw50eastingstring);
		}
				
		Spinner spinner = (Spinner) findViewById(R.id.searchtypespinner);
		String[] strItems = new String[isearchTypeListItems.length];
		for (int i = 0; i < strItems.length; i ++) {
			strItems[i] = getResources().getString(isearchTypeListItems[i]);
		}
		// The adapter shows the resolved strings, so the spinner position equals the index in
		// isearchTypeListItems.
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, strItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		searchType = 0;
		spinner.setSelection(0);
   		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			 public void onItemSelected(AdapterView<?> parent, View view,
					 int position, long id) {
				searchType = position;
				initSearchTypeOptions();
            }

			@Override
			 public void onNothingSelected(AdapterView<?> parent) {
		    }
		    
		});
   		
   		// Called directly so the layout matches type 0 even before the spinner reports a
   		// selection.
   		initSearchTypeOptions();
   		
		b = (Button) findViewById(R.id.showonmap);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
   					// Same path as the search icon, but the soft keyboard is left open.
   					doSearch(true);
   			}
   		});

   		ImageButton ib = (ImageButton) findViewById(R.id.search);
 		ib.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
	 			View view = getCurrentFocus();
 				if (view != null) {
	 				IBinder t = view.getWindowToken();
 					if( t != null ) {
 						// The keyboard is hidden before searching so it does not cover the result
 						// list.
 						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
 						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
 						imm.hideSoftInputFromWindow(t, InputMethodManager.HIDE_NOT_ALWAYS);
 					}
 				}
 				  		  
 				doSearch(true);

 			}
 		});

   		edt = (EditText) findViewById(R.id.searchtext);
 		// Searches as the user types once the text is longer than 5 characters, without adding to
 		// history. Every further change issues a new request. Setting the text from the history
 		// dialog triggers this too.
 		edt.addTextChangedListener(new TextWatcher() {
 			public void afterTextChanged(Editable s) {
 				EditText edt = (EditText) findViewById(R.id.searchtext);
 				if (edt.getText().toString().length() > 5) {
 	 				doSearch(false);
 				}
 			}
 			
 			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
 			}
 			
 			public void onTextChanged(CharSequence s, int start, int before, int count) {
 			}
 			
 		});


		LinearLayout lo = (LinearLayout)findViewById( R.id.sectioncalclocation );
		lo.setVisibility(android.view.View.VISIBLE);
		
		TextView tv = (TextView) findViewById(R.id.calcdistunits);
		tv.setText(elevationUnitsStr);
		
		Button calclocationsectionbutton = (Button) findViewById(R.id.calclocationsectionbutton);
		calclocationsectionbutton.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
				// Editions below Pro only get the native Pro-edition notice.
				if (Globals.edition < Globals.EDITION_PRO) {
					reportProEdition();
				} else {
	 				LinearLayout lo;
	 				lo = (LinearLayout)findViewById(R.id.subsectioncalclocation);
	 				// Toggles the offset subsection. When it opens, focus moves to the `bottom`
	 				// view instead of an edit field.
	 				if (lo.getVisibility() == LinearLayout.GONE) {
	 					lo.setVisibility(LinearLayout.VISIBLE);
	 					
	 					TextView hiddenText = (TextView)findViewById( R.id.bottom );
	 					EditText edt = (EditText) findViewById( R.id.calcdistance );
	 					hiddenText.requestFocus();

	 				} else {
	 					lo.setVisibility(LinearLayout.GONE);
	 				}
				}
 			}
 		});

		Button calclocbutton = (Button) findViewById(R.id.calclocationbutton);
		calclocbutton.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
				if (Globals.edition < Globals.EDITION_PRO) {
					reportProEdition();
				} else {
					calcLocation();
				}
 			}
 		});
		
		// The first load sees searchState EMPTY, so the list shows only the "list is empty" row.
		loadFiles(false, false);
 
    }
	    
	private void reportProEdition() {
		nativeLib.reportProEdition();
	}	

	/**
	 * Shows the history in a single-choice dialog. A pick only copies the text into the search
	 * field, and the TextWatcher then searches if that text is longer than 5 characters.
	 */
	private void doSelectFromHistory() {	

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,    
				android.R.layout.select_dialog_singlechoice,
						searchHistorylistItems
				);      
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   builder.setTitle("Recent Searches");

		   builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int item) { 	

		 	  String selectedItem = searchHistorylistItems.get(item);
			  EditText edt = (EditText) findViewById(R.id.searchtext);
			  edt.setText(selectedItem);
		   }
		 });
		 builder.create();
		 builder.show();  
		}

	/**
	 * Types 0 and 2 show the text search and result list, and type 1 shows only the coordinate
	 * fields. Other values leave visibility unchanged.
	 */
	private void initSearchTypeOptions() {
		LinearLayout coordlayout = (LinearLayout)findViewById( R.id.sectionsearchcoords );
		LinearLayout searchLayout = (LinearLayout)findViewById( R.id.sectionsearchedit );
		RelativeLayout mainList = (RelativeLayout)findViewById( R.id.mainList );

		switch(searchType) {
		case 0:
			coordlayout.setVisibility(android.view.View.GONE);
			searchLayout.setVisibility(android.view.View.VISIBLE);
			mainList.setVisibility(android.view.View.VISIBLE);
			break;
		case 1:
			coordlayout.setVisibility(android.view.View.VISIBLE);
			searchLayout.setVisibility(android.view.View.GONE);
			mainList.setVisibility(android.view.View.GONE);
			break;
		case 2:
			coordlayout.setVisibility(android.view.View.GONE);
			searchLayout.setVisibility(android.view.View.VISIBLE);
			mainList.setVisibility(android.view.View.VISIBLE);
			break;
		}

	}
	       	      
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The block is entered when an intent came back, or for request code 4 even without one.
		// Only request code 0 reads the extras.
		if ( intent != null || requestCode == 4) {
			Bundle extras;

			switch(requestCode) {
			case 0:
				extras = intent.getExtras();
				break;
			}
		}
	}
	
	/**
	 * Matches are case-insensitive. A repeated search is only moved to the front of the in-memory
	 * list, with the persisted slots left as they were. A new one goes into slot
	 * searchHistoryFirstIndex.
	 */
	private void saveSearch(String newStr) {
		
     	int elemCount = searchHistorylistItems.size();
     	int elemFound = -1;
     	for (int i = 0; i < elemCount; i ++) {
     		String elem = searchHistorylistItems.get(i);
     		if (elem.equalsIgnoreCase(newStr)) {
     			elemFound = i;
     			searchHistorylistItems.remove(i);
     			break;
     		}
     	}
     	
		if (elemFound == -1) {
        	// Wraps the ring. For example, with count 64 and first index 64, the index resets to
        	// 0, SearchKey0 is overwritten, the first index becomes 1 and the count stays 64.
        	if (searchHistoryFirstIndex >= searchHistoryMaxCount) {
        			searchHistoryFirstIndex = 0;
        	}
			Util.iRegSetString(this, null, "SearchKey" + searchHistoryFirstIndex, newStr);
        	searchHistoryFirstIndex++;
        	if (searchHistoryCount < searchHistoryMaxCount) {
        		searchHistoryCount++;
        	}
     					
			Util.iRegSetString(this, null, "SearchAddrCount", Integer.toString(searchHistoryCount));
			Util.iRegSetString(this, null, "SearchAddrStartIndex", Integer.toString(searchHistoryFirstIndex));
		}
		
		// The newest entry always ends up first, matching the order built in onPostCreate.
		searchHistorylistItems.insertElementAt(newStr, 0);
 
	}
	
	/**
	 * Converts whatever the user typed in the coordinate fields through nativeLib and returns that
	 * point with row index -1 and no title.
	 */
	private void showCoordsOnMap() {
     	EditText gridEdt = (EditText) findViewById(R.id.grid);
 		EditText northingEdt = (EditText) findViewById(R.id.northing);
 		EditText eastingEdt = (EditText) findViewById(R.id.easting);

		gridStr = gridEdt.getText().toString();
		northingStr = northingEdt.getText().toString();
		eastingStr = eastingEdt.getText().toString();
		
	    PointInfoType tmpPoint = nativeLib.getPointInfoFromFormattedCoords(coordIndex, northingStr, eastingStr, gridStr);
		
		exitAndShowOnMap(-1,
				 		 null,
				 		 tmpPoint.latitude,
				 		 tmpPoint.longitude,
				 		 0);

	}
	

	/**
	 * Empty text sends nothing. nativeLib builds both the URL and the query from the address, and
	 * the reply comes back later through `handler`. It always returns true.
	 */
	private boolean doSearchThread() {

		EditText edt = (EditText) findViewById(R.id.searchtext);
		String addressStr = edt.getText().toString();

		if (addressStr.length() > 0) {
	        if (mAddToHistory) {
	        	saveSearch(addressStr);
	        }

	        String params = nativeLib.prepareAddressLookupRequest(addressStr);
			String url = nativeLib.prepareAddressLookupURL();

			iIssueHTTPGetString(url,
								params,
		                        289,
								0);
		}
		return true;
	}
 	   
 	/**
 	 * Only searchType 0 and 1 do anything. runOnUiThread treats the Thread object as a plain
 	 * Runnable, so doSearchThread runs on the UI thread, and the network work happens in
 	 * HttpGetToString.
 	 */
 	private void doSearch(boolean addToHistory) {
 		mAddToHistory = addToHistory;
		switch(searchType) {
		case 0:
			runOnUiThread(new Thread() {
				public void run() {
					doSearchThread();
				}
			});
			break;

		case 1:
			showCoordsOnMap();
			break;
		}
 		

 	}

	/**
	 * Reads the Google-style reply: each element of "results" becomes a row with its position as
	 * index. "formatted_address" is optional and defaults to empty, while geometry.location lat
	 * and lng are required, or that element is skipped.
	 */
	private void fillGoogleResultsList() {
		ListView list= getListView();

		foundCount = 0;
		lastTopVisItem = 0;

		if (searchState != SEARCHSTATE_EMPTY) {
			JSONArray addressesArray = null;
			try {
				addressesArray = jResultObject.getJSONArray("results");
			} catch (JSONException je) {
			
			}
			
			// Rows are appended, so the caller must clear `model` first, as loadFiles(false, true)
			// does.
			for (int i =0 ; i < addressesArray.length(); i++) {
				try {
					JSONObject tmpJsonObj = addressesArray.getJSONObject(i);
					String oName = "";
					String oLatStr;
					String oLongStr;
						
					try {
						oName = tmpJsonObj.getString("formatted_address");
					} catch (JSONException je) {
					}

					
					JSONObject geometryObject = tmpJsonObj.getJSONObject("geometry");
					
					JSONObject locationObject = geometryObject.getJSONObject("location");
					oLatStr = locationObject.getString("lat");
					oLongStr = locationObject.getString("lng");
					
			 		foundCount++;
			 		Globals.LogD("FIND", "Found: " + oName + " - " + oLatStr + " " + oLongStr);
			 		model.add(new FileEntry(i, oName, Double.parseDouble(oLatStr),  Double.parseDouble(oLongStr)));

				} catch (JSONException je) {
				
				}

			}
			// The reply is consumed here. A later fill with a non-EMPTY state needs a new reply
			// first.
			jResultObject = null;
			// A reply with no usable entries still gives one row, so the list is never empty.
			// foundCount stays 0, which disables clicks on that row.
			if (foundCount <= 0) {
		 		model.add(new FileEntry(0, getResources().getString(R.string.pw59noaddressfoundstring), 0l,  0l));
			}

		} else {
	 		model.add(new FileEntry(0, getResources().getString(R.string.pw59listisemptystring), 0l,  0l));
		}
		
		// A new ThumbnailAdapter wrapping a new FileAdapter over `model` is built on every fill.
		// If construction throws, `thumbs` keeps its previous adapter.
		try {
			ThumbnailBus bus=new ThumbnailBus();		
			thumbs =new ThumbnailAdapter(this,
													new FileAdapter(),
													new SimpleWebImageCache<ImageView, String>(null,
																							   null,
																							   101,
																							   bus),
													IMAGE_IDS);		

		} catch (Exception e) {
			e.printStackTrace();
			
		}
		setListAdapter(thumbs);


	}
 
	/**
	 * Chooses the parser from searchService, fills `model`, then installs the click and
	 * context-menu listeners for both services.
	 */
	private void fillResultsList() {
		ListView list= getListView();

		foundCount = 0;
		lastTopVisItem = 0;

	    if (searchService == GOOGLE_SEARCH) {
	    	fillGoogleResultsList();
	    } else {
	    	
			if (searchState != SEARCHSTATE_EMPTY) {
				JSONArray resultsArray = null;
				try {
					resultsArray = jResultObject.getJSONArray("results");
				} catch (JSONException je) {
				
				}
				
				// MapQuest-style reply: each element of "results" holds a "locations" array, and
				// every location becomes its own row. Locations from the same result share the
				// index i.
				for (int i=0;i < resultsArray.length(); i++){
					try {
						JSONObject resultObject = null;
						JSONArray locationsArray = null;
						try {
							resultObject = resultsArray.getJSONObject(i);
							locationsArray = resultObject.getJSONArray("locations");
					 		Globals.LogD("FIND", "Number of Locations: " + Integer.toString(locationsArray.length()));
							
						} catch (JSONException je) {
							// A result without "locations" is skipped.
							continue;
						}
	
						String oLatStr = "";
						String oLongStr = "";
						String oName = "";
							
						for (int j =0 ; j < locationsArray.length(); j++) {
							
							JSONObject locationObject = locationsArray.getJSONObject(j);
			
						
							// A location without latLng throws out of the inner loop, so that
							// result's remaining locations are dropped while later results are
							// still read.
							JSONObject latLngObject = locationObject.getJSONObject("latLng");
							oLatStr = latLngObject.getString("lat");
							oLongStr = latLngObject.getString("lng");
							
							String address1 = "";
							String address2 = "";
							String address3 = "";
							String address4 = "";
							String address5 = "";
							
							try {
								address1 = locationObject.getString("adminArea1");
							} catch (JSONException je) {
							}
							try {
								address2 = locationObject.getString("adminArea2");
							} catch (JSONException je) {
							}
							try {
								address3 = locationObject.getString("adminArea3");
							} catch (JSONException je) {
							}
							try {
								address4 = locationObject.getString("adminArea4");
							} catch (JSONException je) {
							}
							try {
								address5 = locationObject.getString("adminArea5");
							} catch (JSONException je) {
							}
	
							// The name is the street followed by adminArea5 down to adminArea1,
							// joined by ", " with empty parts left out. For example, street "1
							// Main St", adminArea5 "Springfield", adminArea3 "IL", adminArea1 "US"
							// gives "1 Main St, Springfield, IL, US".
							oName = "";
							try {
								oName = locationObject.getString("street");
							} catch (JSONException je) {
							}
							if (address5.length() > 0) {
								if (oName.length() > 0) {
									oName = oName + ", ";
								}
								oName = oName + address5;
							}
							if (address4.length() > 0) {
								if (oName.length() > 0) {
									oName = oName + ", ";
								}
								oName = oName + address4;
							}
							if (address3.length() > 0) {
								if (oName.length() > 0) {
									oName = oName + ", ";
								}
								oName = oName + address3;
							}
							if (address2.length() > 0) {
								if (oName.length() > 0) {
									oName = oName + ", ";
								}
								oName = oName + address2;
							}
							if (address1.length() > 0) {
								if (oName.length() > 0) {
									oName = oName + ", ";
								}
								oName = oName + address1;
							}
							foundCount++;
							Globals.LogD("FIND", "Found: " + oName + " - " + oLatStr + " " + oLongStr);
							model.add(new FileEntry(i, oName, Double.parseDouble(oLatStr),  Double.parseDouble(oLongStr)));
						}
					} catch (JSONException je) {
					}
									
				}
				jResultObject = null;
				if (foundCount <= 0) {
			 		model.add(new FileEntry(0, getResources().getString(R.string.pw59noaddressfoundstring), 0l,  0l));
				}
	
			} else {
		 		model.add(new FileEntry(0, getResources().getString(R.string.pw59listisemptystring), 0l,  0l));
			}
			
			try {
				ThumbnailBus bus=new ThumbnailBus();		
				thumbs =new ThumbnailAdapter(this,
														new FileAdapter(),
														new SimpleWebImageCache<ImageView, String>(null,
																								   null,
																								   101,
																								   bus),
														IMAGE_IDS);		
	
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			setListAdapter(thumbs);
		
	    }


		// A click on a real result opens that row's context menu and also saves the current search
		// text to history.
		AdapterView.OnItemClickListener onListClick=new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
					View v, int position, long id) {
				if (foundCount > 0) {

					// getChildAt takes an index among visible children, so the first visible
					// position is subtracted from the adapter position.
					View selected_view = parent.getChildAt(position - parent.getFirstVisiblePosition()); 
					if(selected_view != null) {
						parent.showContextMenuForChild(selected_view);
					}				

					 EditText edt = (EditText) findViewById(R.id.searchtext);
					 String searchText = edt.getText().toString();
					 saveSearch(searchText);
				}
			}
		};


		// The menu appears only for real results, and it records the pressed position in rowID for
		// onContextItemSelected.
		View.OnCreateContextMenuListener onCreateListContextMenu=new View.OnCreateContextMenuListener() {
 				public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
					
					if (foundCount <= 0) {
						return;
					}
					
					AdapterView.AdapterContextMenuInfo adapterInfo;
					try {
						adapterInfo = (AdapterView.AdapterContextMenuInfo)info;
					}
					catch (ClassCastException e) {
						return;
					}
					rowID = adapterInfo.position;
					menu.setHeaderTitle(getResources().getText(R.string.optionsstring));
	 				menu.add(0, MENU_SHOW, 0, getResources().getText(R.string.pw42showonmapstring));
				}
		};
			
		list.setOnItemClickListener(onListClick);
		list.setOnCreateContextMenuListener(onCreateListContextMenu);

		// lastTopVisItem was reset to 0 above, so this always scrolls to the top.
		list.setSelection(lastTopVisItem);

	}
	
	/**
	 * Reuses the existing `model` list, rebuilds the adapter, then tells the new adapter to
	 * redraw.
	 */
	private void fillListViewWithSearchResults() {
		loadFiles(false, true);
		 thumbs.notifyDataSetChanged();
	}
	
	/**
	 * Posts a list refresh to the UI thread only for SEARCHSTATE_COMPLETE. Other states do
	 * nothing. It always returns true.
	 */
	private boolean thSearchDone(final int state) {
		runOnUiThread(new Thread() {
			public void run() {

		        if (state == SEARCHSTATE_COMPLETE) {
		        	fillListViewWithSearchResults();
		        }
		    }

		});

        return true;
		
	}

	
    /**
     * With keepModel true the current list is emptied in place, and with false a new list replaces
     * it. If keepModel is true and model is still null, fillResultsList runs with a null model.
     */
    private boolean loadFiles(boolean externalStorageAvailable,
			 				  boolean keepModel) {
    	if (keepModel == true) {
    		if (model != null) {
    			model.clear();
    		}
    	} else{
    		model = new ArrayList<FileEntry>();
    	}
    	
    	
    	fillResultsList();
    	
		return true;
     }
    
	/**
	 * Packs the chosen point into a result bundle and finishes the activity. recordID is always -1
	 * and dbName is null. Coordinates are sent as floats, which keep about 7 significant digits.
	 */
	private void exitAndShowOnMap(int inRowID, String pointTitle, float pointLatitude, float pointLongitude, int flags) {
		Bundle bundle;
		int recordID = -1;
		int pointIndex = inRowID;
	
		bundle= new Bundle();
		bundle.putString("returnStatus", "POINTS_SHOWONMAP");
		bundle.putInt("index", pointIndex);
		bundle.putInt("recordID", recordID);
		bundle.putBoolean("modified", false);
		bundle.putString("dbType", "");
		bundle.putString("dbName", null);
		bundle.putFloat("latitude", pointLatitude);
		bundle.putFloat("longitude", pointLongitude);
		bundle.putString("desc", pointTitle);
		bundle.putInt("flags", flags);
		Intent newIntent = new Intent();
		newIntent.putExtras(bundle);	
		
		FindLocationDialog.this.setResult(RESULT_OK, newIntent);

		FindLocationDialog.this.finish();

	}
		
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		// Remembers the scroll position before acting on the menu.
		lastTopVisItem = getListView().getFirstVisiblePosition(); 

    	switch (item.getItemId()) {
    		case MENU_SHOW:
 			// rowID is a list position, so it indexes `model` directly.
 			exitAndShowOnMap(rowID, model.get(rowID).name,
 							(float) model.get(rowID).latitude, (float) model.get(rowID).longitude, 0);
    			return false;

   	
    	}
    	
    	return(false);
    }

	private void showOnMap(int position, boolean showAll) {
	}
	
	@Override
	public void saveChanges() {

	}
	
    /**
     * Runs on the UI thread. A body that is not JSON shows the parser's message. Any status other
     * than "OK" shows "Error: <status>" plus "error_message" when present. In both cases
     * jResultObject is cleared and the list is left alone.
     */
    public void httpGoogleRequestCompleted(int arg, final HttpGetStringInfo httpResult) {
   	
    	runOnUiThread(new Thread() {
    		public void run() {
    			String statusStr;
    			int codeValue = -1;
    			try {

    				jResultObject = new JSONObject(httpResult.outString);
    				
    				statusStr = jResultObject.getString("status");
    				if (statusStr.equals("OK")) {
    					codeValue = 0;
    				} else {
    					codeValue = -1;
    				}
 				 
    			} catch (Exception e) {
    				e.printStackTrace();
    				Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    				jResultObject = null;
    				return;
    			}
    			if (codeValue != 0) {
    				if (statusStr.equals("REQUEST_DENIED")) {
    				}
    				String messageStr = "Error: " + statusStr;
    				try {
    					String errorStr = jResultObject.getString("error_message");
    					messageStr = messageStr + "\n" + errorStr;
    				} catch (Exception je) {
    				}

    				Toast.makeText(getBaseContext(), messageStr, Toast.LENGTH_LONG).show();
    				jResultObject = null;
    				return;
    			}
    			// The state goes through nativeLib and is read back, so the list is refilled only
    			// when nativeLib does not report a search still in progress.
    			nativeLib.setSearchState(SEARCHSTATE_COMPLETE);
    			searchState = nativeLib.getSearchState();
    			
    			if (searchState != SEARCHSTATE_SEARCHING ) {
   			 	   // Set before filling so fillResultsList uses the Google parser.
   			 	   searchService = GOOGLE_SEARCH;
    				fillListViewWithSearchResults();
    			}
    		}
    	});
    }	

    /**
     * Same flow as the Google path, but success means info.statuscode 0. On error it shows the
     * code and the first entry of info.messages. If those messages cannot be read, nothing is
     * shown.
     */
    public void httpStringRequestCompleted(int arg, final HttpGetStringInfo httpResult) {
       	
    	runOnUiThread(new Thread() {
    		public void run() {
    			int codeValue;
    			try {

    				jResultObject = new JSONObject(httpResult.outString);
    			
    				JSONObject infoObject = jResultObject.getJSONObject("info");
    				codeValue = infoObject.getInt("statuscode");
				 
    			} catch (Exception e) {
    				e.printStackTrace();
    				Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    				jResultObject = null;
    				return;
    			}
    			if (codeValue != 0) {
    				
    				try {
    					JSONObject infoObject = jResultObject.getJSONObject("info");
    					JSONArray msgsArray = infoObject.getJSONArray("messages");
    					String errMsgStr = msgsArray.getString(0);
    					Toast.makeText(getBaseContext(), "Error: " + Integer.toString(codeValue) + " \n" +
    								   errMsgStr, Toast.LENGTH_LONG).show();
    				} catch (Exception je) {
    					
    				}
    				jResultObject = null;
    				return;
    			}
    			nativeLib.setSearchState(SEARCHSTATE_COMPLETE);
    			searchState = nativeLib.getSearchState();
    			
    			if (searchState != SEARCHSTATE_SEARCHING) {
   			 	   // Set before filling so fillResultsList uses the MapQuest parser.
   			 	   searchService = MAPQUEST_SEARCH;
    				fillListViewWithSearchResults();
    			}
    		}
    	});

    }

 	/**
 	 * Appends params after "?" with only spaces turned into "+"; for example, params "q=a b" give
 	 * url?q=a+b. It returns -1 only if building the string throws, and 1 otherwise. The reply
 	 * arrives later through `handler`.
 	 */
 	private int iIssueHTTPGetString(String surl, String params, int responseType, long cbackPtr) {
 	    String urlStringWithParams;  
 	    
 		urlStringWithParams = surl;
 	    if (params != null) {
 	    	if (params.length() > 0) {
 	    		try {
 	    			urlStringWithParams = surl + "?" + params.replace(" " , "+");
 	    		} catch(Exception e) {
 	    			return(-1);
 	    		}
 	    	}
 	    }

 	    HttpGetToString httpCallObj = new HttpGetToString(handler,
 	    											 	  urlStringWithParams,
 	    												  responseType);
 	    // Tags the request with the current service, the value the handler's switch compares.
 	    httpCallObj.setarg(searchService);
 	    httpCallObj.setCallbackPtr(cbackPtr);
 		httpCallObj.start();
 		
 		return(1);
 		
 	}
    
    /**
     * Moves the point typed in the coordinate fields by a distance and heading, both passed to
     * nativeLib as the raw typed strings. Locals shadow the gridStr, northingStr and eastingStr
     * fields, so those fields keep their old values.
     */
    private void calcLocation() {
     	EditText gridEdt, northingEdt, eastingEdt;

 		View view = getCurrentFocus();
		if (view != null) {
			IBinder t = view.getWindowToken();
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(t, 0);
		}
		gridEdt = (EditText) findViewById(R.id.grid);
 		northingEdt = (EditText) findViewById(R.id.northing);
 		eastingEdt = (EditText) findViewById(R.id.easting);

 		EditText distanceEdt  	= (EditText) findViewById(R.id.calcdistance);
 		EditText headingEdt  	= (EditText) findViewById(R.id.calcheading);
 	    
 		String gridStr  		= gridEdt.getText().toString();
 		String northingStr  	= northingEdt.getText().toString();
 		String eastingStr  		= eastingEdt.getText().toString();

 		String distanceStr 		= distanceEdt.getText().toString();
 		String headingStr		= headingEdt.getText().toString();
 	    
 		// Distance and heading are both required. An empty field shows a short notice and stops
 		// before any conversion.
 		if (distanceStr.length() <= 0) {
 			String formatStr;
 	    		
 			formatStr = getResources().getString(R.string.offsetrequiredstring);
 			Toast.makeText(this, formatStr,
 						   Toast.LENGTH_SHORT).show();
 	    	return;
 	 	}
 		if (headingStr.length() <= 0) {
 			String formatStr;
 	    		
 			formatStr = getResources().getString(R.string.headingrequiredstring);
 			Toast.makeText(this, formatStr,
 						   Toast.LENGTH_SHORT).show();
 	    	return;
 	 	}

 		PointInfoType tmpPt;
 		PointInfoType newPt;

 		tmpPt = nativeLib.getPointInfoFromFormattedCoords(coordIndex, northingStr, eastingStr, gridStr);
 		newPt = nativeLib.calcLocation(tmpPt.latitude, tmpPt.longitude, distanceStr, headingStr);
 		
 		// Only a non-null result rewrites the three fields in nativeLib's formatting. A null
 		// result changes nothing and shows nothing.
 		if (newPt != null) {
 			gridEdt.setText(newPt.formattedGridStr);
 			eastingEdt.setText(newPt.formattedEastingStr);
 			northingEdt.setText(newPt.formattedNorthingStr);

 			Toast.makeText(this, getResources().getString(R.string.locationmodifiedbyoffsetstring),
 				   Toast.LENGTH_LONG).show();
 		} 		 
     }
    
    /**
     * Shows `model` rows using the row layout. A FileEntryWrapper is stored in each view's tag so
     * recycled rows skip the view lookups.
     */
    class FileAdapter extends ArrayAdapter<FileEntry> {
		FileAdapter() {
			super(FindLocationDialog.this, R.layout.row, model);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileEntryWrapper wrapper;
			
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.row, null);
				wrapper = new FileEntryWrapper(convertView);
				convertView.setTag(wrapper);
			}
			else {
				wrapper = (FileEntryWrapper) convertView.getTag();
			}

			FileEntry model = getItem(position);
			 
			// Reapplied on every bind, so recycled rows always get the selector background.
			convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_bg_selector));
	
			wrapper.populateFrom(model, position);

			return(convertView);
		}
	}
	
	/**
	 * Holds one row view and looks up each child view the first time it is asked for, then caches
	 * it.
	 */
	class FileEntryWrapper {
		private TextView author   = null;
		private TextView comment  = null;
		private TextView categories  = null;
		private TextView timeLabel= null;
		private TextView status=null;
		private TextView postTitle=null;
		private ImageView avatar=null;
		private View row=null;
		private CheckBox bulkCheck=null;
		private RelativeLayout bulkEditGroup=null;
	

		FileEntryWrapper(View row) {
			this.row=row;

		}
		
		/**
		 * Only the title is shown. Comment, status and the bulk-edit group are hidden, and the
		 * row's view id becomes the entry's result index.
		 */
		void populateFrom(FileEntry model, int position) {

			getComment().setVisibility(View.GONE);
			getStatus().setVisibility(View.GONE);
			getPostTitle().setText(model.name);
			
			row.setId(model.index);

			getBulkEditGroup().setVisibility(View.GONE);

		}

		TextView getTimeLabel() {
			if (timeLabel == null) {
				timeLabel=(TextView) row.findViewById(R.id.timeLabel);
			}

			return (timeLabel);
		}
		
		TextView getComment() {
			if (comment == null) {
				comment=(TextView) row.findViewById(R.id.comment);
			}

			return (comment);
		}
		
		TextView getStatus() {
			if (status == null) {
				status=(TextView) row.findViewById(R.id.status);
			}
			// Runs on every call, not only the first, so the size follows Globals.gFontMulFactor
			// at that moment: 10 px times the factor.
			status.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(Globals.gFontMulFactor * 10.0f));

			return (status);
		}

		TextView getPostTitle() {
			if (postTitle == null) {
				postTitle=(TextView) row.findViewById(R.id.postTitle);
			}

			return (postTitle);
		}
		
		ImageView getAvatar() {
			if (avatar==null) {
				avatar=(ImageView) row.findViewById(R.id.avatar);
			}

			return avatar;
		}
		
		CheckBox getBulkCheck() {
			if (bulkCheck == null) {
				bulkCheck = (CheckBox) row.findViewById(R.id.bulkCheck);
			}
			
			return bulkCheck;
		}

		RelativeLayout getBulkEditGroup() {
			if (bulkEditGroup == null) {
				bulkEditGroup = (RelativeLayout) row.findViewById(R.id.bulkEditGroup);
			}
			
			return bulkEditGroup;
		}

	}

	
	/**
	 * One list row. index is the result's position in the reply, and placeholder rows use index 0
	 * with coordinates 0, 0.
	 */
	class FileEntry {
	int index=0;
	String name="";
	double latitude;
	double longitude;
	
	
	
	 FileEntry(int index, String name, double latitude, double longitude) {
		this.index = index;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}
			
	}

}
