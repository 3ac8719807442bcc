/*
 * Renders a navigation drawer as an expandable list whose groups come from an array of PWSLInfo
 * entries and whose children are fetched from NativeLib on demand. A group has children only when
 * its flags have bit 0x200 set; its commandID then picks the native list and serves as the list
 * key. getGroupView and getChildView both inflate or reuse a row and pass it to getItemView, which
 * fills title, detail text, icon and check image. Colors are read from NativeLib once, at
 * construction. While Globals.gInJNIBackgroundThread is set, no native child lists are fetched and
 * children are not selectable.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ExpandableDrawerAdapter extends BaseExpandableListAdapter {
    /**
     * Top-level group entries, one per group row; a null entry yields a blank row with zero
     * children.
     */
    public PWSLInfo[] mSLInfo;

	public static final int PWPOPUP_POPUP_MENU=0x00200000; 
	public static final int PWPOPUP_BASEID_NAMELIST=1 << 17;  // pull names from translation file (rather than itemTitles)
	public static final int PWPOPUP_BASEID_COMMAND=1 << 18;    // pull content from command list (rather than itemTitles)
	public static final int PWPOPUP_BASEID_TITLELIST=1 << 19;  // use "titles" as resource ID (rather than array index)
	public static final int PWPOPUP_BASEID_COMMANDID=1 << 22;  // use "data" field or commandID to invoke command when a button is clicked
 
	/**
	 * Covers bits 16–20, so COMMAND (1 << 18) is one of the type values compared against it, e.g.
	 * 0x00040005 & 0x001F0000 == 0x00040000 selects the command type.
	 */
	public static final int PWPOPUP_BASEID_TYPEMASK=0x001F0000;
	/**
	 * Covers bits 16–22, so unlike TYPEMASK it also includes PWPOPUP_BASEID_COMMANDID (1 << 22).
	 */
	public static final int PWPOPUP_BASEID_MASK=0x007F0000;  // if any of these flags are non-zero, then the item contents must be pulled from a dynamic source
 
	public static final int PWSLFLAG_RADIOMASK=0x70;   //  mask for radio button values
	public static final int PWSLFLAG_RADIOSTART=0x10;  //  flag indicating the first entry in a list of radio button options
	public static final int PWSLFLAG_RADIO=0x20;       //  flag indicating an item is a radio button selection 
	public static final int PWSLFLAG_RADIOSTOP=0x40;   //  flag indicating the final radio item in a series
	public static final int PWSLFLAG_EXITCLICK=0x0400; //  if set, call onDrawerLeaveCallback callback when this choice is clicked 
	public static final int PWSLFLAG_NOEXIT=0x4000;    //  if set, DON'T call onDrawerLeaveCallback callback when this choice is clicked (only makes sense in combo with PWPIFLAGS_EXITCLICK) 

	public static final int PWSLFLAG_CHECKED=4096;         //  flag indicating that a toggle item is checked
	public static final int PWSLFLAG_MULTISTATE=8192;      //  flag indicating that a multi-state item is active
	public static final int PWSLFLAG_STRisPTR=128;         //  flag indicating the "string" field of the PWSLInfo structure represents the char* string, rather than the stringID
    
    
	private static final int[] EMPTY_STATE_SET = {};
	private static final int[] GROUP_EXPANDED_STATE_SET = {android.R.attr.state_expanded};
	/**
	 * Indexed by the expanded flag: 0 gives the collapsed (empty) state, 1 the expanded state.
	 */
	private static final int[][] GROUP_STATE_SETS = { EMPTY_STATE_SET, GROUP_EXPANDED_STATE_SET };

    public LayoutInflater minflater;
    public Activity activity;
    NativeLib nativeLib;

    float gScreenDensity;

    private final Context context;
    public int foreColor=0,backColor=0;
    
    /**
     * Foreground and background colors are read once here, and every row built later uses these
     * cached values.
     */
    public ExpandableDrawerAdapter(Context context, PWSLInfo[] popupListInfo) {
        gScreenDensity = 1;
        this.context = context;
        PathAwayApp globals = (PathAwayApp) context.getApplicationContext();
        nativeLib = globals.getNativeLib();
        foreColor = nativeLib.getSolidUIForegroundColor();
        backColor = nativeLib.getUIBackgroundColor();

        
        // obtain the density of the screen
        DisplayMetrics metrics = context.getResources().getDisplayMetrics(); 		
        gScreenDensity = metrics.density;
        
        mSLInfo=popupListInfo;
    }

    /**
     * Replaces the group array and notifies the list so every row is rebuilt; child lists are
     * fetched again as rows are drawn.
     */
    public void setSLInfo(PWSLInfo[] popupListInfo) {
    	mSLInfo=popupListInfo;
        notifyDataSetChanged();
    }
    
     /**
      * The row-building methods shown inflate through the context's inflater service, not through
      * minflater.
      */
     public void setInflater(LayoutInflater mInflater, Activity act) {
         this.minflater = mInflater;
         activity = act;
     }

     
     /**
      * Shared by group and child rows; returns null only when no view is passed in, otherwise the
      * same view filled from slInfo.
      */
     private View getItemView(View v,PWSLInfo slInfo, boolean darkener) {
       String string;
       String fullString;
       
       if(v==null)
         return null;
       
       // Only child rows pass darkener=true, so they get a background derived from backColor by
       // Util.adjustColorBrightness, while group rows keep their layout background.
       if(darkener)
           {
           int shadeColor = Util.adjustColorBrightness(backColor, .001f);
           v.setBackgroundColor(shadeColor); 
           }
       
       
   	   TextView title = (TextView)v.findViewById(R.id.title);
       // Text size is in raw pixels scaled by Globals.gFontMulFactor, e.g. a factor of 1.5 gives
       // 30 px when windowPhysicalSize is at least 7 and 24 px otherwise.
       if (Globals.windowPhysicalSize >= 7) {
           title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * Globals.gFontMulFactor);
       }
       else {
           title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * Globals.gFontMulFactor);
           }

   	   TextView detailsView=(TextView)v.findViewById(R.id.detail);
   	   ImageView icon = (ImageView)v.findViewById(R.id.icon);

   	   ImageView checkbox=(ImageView)v.findViewById(R.id.checkbox);
       boolean enabled = true;

       if(slInfo!=null) {
           // Tag and view ID carry the item and its commandID on the row view itself.
           v.setTag(slInfo);
           v.setId(slInfo.commandID);

           // An entry is drawn dimmed (alpha 0.5) when its state has PWSLFLAG_STRisPTR or its
           // commandID is 0.
           if ((slInfo.state & PWSLFLAG_STRisPTR)!=0)
               enabled = false;
           if(slInfo.commandID == 0)
              enabled = false;
           }

       title.setTextColor(foreColor);
       if(enabled)
         title.setAlpha(1.0f);
       else
         title.setAlpha(0.5f);
       
   	   if(slInfo!=null && slInfo.commandID!=0) {
          if(slInfo.stringID!=0) {
             // stringID is mapped to an Android string resource through StringTable, then trimmed.
             string = context.getString(StringTable.lookupStringResID(slInfo.stringID)).trim();
             fullString = string;
             if(string.length()>0) {
                // With flags bit 0x100 set, a non-empty title gets "..." appended, e.g. "Save"
                // becomes "Save..."; an empty title stays empty.
                if((slInfo.flags&0x100)!=0)
                  fullString = fullString+ "...";
                }
             fullString=fullString.trim();
              title.setText(fullString);
             }
          else {
        	  title.setText("");
              }
          

         // if there's detailed text associated with this command, put it in the detailed view
          if(slInfo.detailText!=null) {
              detailsView.setText(slInfo.detailText.trim());
              detailsView.setVisibility(View.VISIBLE);
              }
          else {
              detailsView.setVisibility(View.GONE);
              }

          // if there's an icon associated with this command, draw the icon
           if ((slInfo.state & 0xc00) != 0) {
               icon.setVisibility(View.VISIBLE);
               icon.setImageResource((slInfo.state & 0x400) != 0 ? R.drawable.expfeature : R.drawable.profeature);
           } else if (slInfo.bitmapNormalDirectID!=0) {
               icon.setImageResource(slInfo.bitmapNormalDirectID);
               icon.setVisibility(View.VISIBLE);

           } else if (slInfo.bitmapNormalID != 0) {
        	   
   			// The native bitmap is fetched only off the background-thread state; otherwise the
   			// icon is made visible without a new drawable.
   			if (Globals.gInJNIBackgroundThread == false)  {
               Bitmap bitmap = nativeLib.getBitmapSection(slInfo.bitmapNormalID, Globals.TOOLICON_FORDASH, slInfo.toolBarFlags);
               Resources res = context.getResources();
               icon.setImageDrawable(new BitmapDrawable(res,bitmap));
               }

           	   icon.setVisibility(View.VISIBLE);
           
            }
           else {
         	   icon.setImageDrawable(null);
               icon.setVisibility(View.GONE);
            }

           if (enabled)          	   
        	   icon.setAlpha(1.0f);
           else 
        	   icon.setAlpha(0.5f);

           // if there's an radiobutton/checkbox associated with this command, draw the marked/unmarked state
         if((slInfo.state&0x10)!=0) {
             checkbox.setVisibility(View.VISIBLE);
             Resources res = context.getResources();
             Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.bw_check_on); 
             Drawable d = new BitmapDrawable(res,bitmap);
             d.setColorFilter(new PorterDuffColorFilter(foreColor, PorterDuff.Mode.SRC_IN));
  	         checkbox.setImageDrawable(d);
          }
         else if((slInfo.flags& PWSLFLAG_CHECKED)!=0) {
             checkbox.setVisibility(View.VISIBLE);
             Resources res = context.getResources();
             Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.bw_check_off); 
             Drawable d = new BitmapDrawable(res,bitmap);
             d.setColorFilter(new PorterDuffColorFilter(foreColor, PorterDuff.Mode.SRC_IN));
  	         checkbox.setImageDrawable(d);

         }
         else
        	 checkbox.setVisibility(View.GONE);
         // View.setAlpha exists only from HONEYCOMB onward, hence the version check.
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
             if(enabled)
             	checkbox.setAlpha(1.0f);
             else
            	 checkbox.setAlpha(0.5f);
         	
         	}

          }
        
   	   else {
   		   // Entries that are null or have commandID 0 show only an empty title.
   		   title.setText("");
   	       icon.setVisibility(View.GONE);
   	      detailsView.setVisibility(View.GONE);
    	   checkbox.setVisibility(View.GONE);
           }

   	   return(v);
    }
     
   /**
    * Groups without flags bit 0x200 return their own entry as the child. Groups with it re-fetch
    * the native list on every call and return null when the position is past its end. The list is
    * chosen with the same test as in getChildrenCount.
    */
   private PWSLInfo getChildSLInfo(int groupPosition, int childPosition) {
	   PWSLInfo slInfo=mSLInfo[groupPosition];
       if(slInfo==null)
         return(null);
       
       if((slInfo.flags&0x200)!=0)
           {
           // if the context list is in effect then use a context based list;  otherwise use the command-based list
           int contextID=slInfo.commandID;
           // In the background-thread state the group entry itself is returned, so no native call
           // is made.
           if (Globals.gInJNIBackgroundThread)
        	   return(slInfo);
           // The commandID type bits choose between the context list and the plain list; both are
           // keyed by the full commandID.
           if ((slInfo.commandID & PWPOPUP_BASEID_TYPEMASK) == PWPOPUP_BASEID_COMMAND) {
   	           PWSLInfo[] subSLInfo=nativeLib.getContextSLInfo(contextID);
               if(subSLInfo==null || subSLInfo.length<=childPosition)
                  return(null);
               else
                 return(subSLInfo[childPosition]);
               }
           else {
              PWSLInfo[] subSLInfo=nativeLib.getSLInfo(contextID);
              if(subSLInfo==null || subSLInfo.length<=childPosition)
                 return(null);
              else
                 return(subSLInfo[childPosition]);
              }
           }
       else
         return(slInfo);
     
   }
   
   
     @Override
     public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
       View v = convertView;
       // The child entry may be null; getItemView then draws a blank row.
       PWSLInfo subSLInfo=getChildSLInfo(groupPosition,childPosition);

       if (v == null) {
           LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
           v = inflater.inflate(R.layout.drawer_list_item, null);
       }
       
       if(v==null)
             return(null);
         
         return(getItemView(v, subSLInfo,true));
     }
 
     @Override
     public int getChildrenCount(int groupPosition) {
    	 PWSLInfo slInfo=mSLInfo[groupPosition];
    	 if (slInfo==null)
    		 return(0);
         // The list choice here must match getChildSLInfo so that the child positions the list
         // asks for fall within the list that is read.
         if((slInfo.flags&0x200)!=0) {
           int contextID=slInfo.commandID;
           // Reports no children in the background-thread state, which also hides the group's
           // indicator.
           if (Globals.gInJNIBackgroundThread)
             return(0);
           PWSLInfo[] subSLInfo=(slInfo.commandID & PWPOPUP_BASEID_TYPEMASK) == PWPOPUP_BASEID_COMMAND ?
                   nativeLib.getContextSLInfo(contextID) : nativeLib.getSLInfo(contextID);
           return(subSLInfo==null ? 0 : subSLInfo.length);
         }
       else
           return(0);
       }
   
     @Override
     public Object getChild(int groupPosition, int childPosition) {
       return null;
     }

     @Override
     public Object getGroup(int groupPosition) {
       PWSLInfo pwSLInfo = mSLInfo[groupPosition];
       return null;
     }


     /**
      * Every ID is 0, which is why hasStableIds reports false.
      */
     @Override
     public long getChildId(int groupPosition, int childPosition) {
       return 0;
     }


     @Override
     public int getGroupCount() {
       return mSLInfo.length;
     }


     @Override
     public void onGroupCollapsed(int groupPosition)
       {
       PWSLInfo pwSLInfo = mSLInfo[groupPosition];

       super.onGroupCollapsed(groupPosition);
     }

     @Override
     public void onGroupExpanded(int groupPosition)
       {
       PWSLInfo pwSLInfo = mSLInfo[groupPosition];

     super.onGroupExpanded(groupPosition);
       }

     @Override
     public long getGroupId(int groupPosition) {
         PWSLInfo pwSLInfo = mSLInfo[groupPosition];

         return 0;
     }    
   
     @Override
     public boolean hasStableIds()  {
         return false;
     }


     @Override
     public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
         PWSLInfo slInfo=mSLInfo[groupPosition];
         View v=convertView;
       
         if (v == null) {
             LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
             v = inflater.inflate(R.layout.drawer_group_item, null);
         }

         if (v==null)
             return(null);

         v=getItemView(v,slInfo,false);
         if (v==null)
             return(null);

         ImageView indicatorView=(ImageView)v.findViewById(R.id.indicator);
         // INVISIBLE rather than GONE keeps the indicator's space in the row.
         if (getChildrenCount(groupPosition)==0) {
             indicatorView.setVisibility(View.INVISIBLE);              
           }
         else {
             indicatorView.setVisibility(View.VISIBLE);              

             // Get indicator ImageView and set its group state
             Drawable indicator = indicatorView.getDrawable();
             indicator.setColorFilter(new PorterDuffColorFilter(foreColor, PorterDuff.Mode.SRC_IN));
             // Setting the state switches the drawable between its collapsed and expanded images.
             indicator.setState(GROUP_STATE_SETS[isExpanded?1:0]);
            
            }
       
         return(v);
       }

     @Override
     public boolean isChildSelectable(int groupPosition, int childPosition) {
       // Nothing is selectable while the background-thread flag is set, and neither is a missing
       // child or one with PWSLFLAG_STRisPTR.
       if (Globals.gInJNIBackgroundThread)
          return(false);

       PWSLInfo subSLInfo=getChildSLInfo(groupPosition,childPosition);

       if(subSLInfo==null)
    	   return(false);
       else if((subSLInfo.state& PWSLFLAG_STRisPTR)!=0)
          return(false);
         
       return(true);
     }    
   }
