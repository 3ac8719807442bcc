/*
 * A ScrollView that forwards each scroll position change to one optional ScrollViewListener, after
 * ScrollView has handled the change itself.
 */
package com.galnevel.PathAwayPro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PWScrollView extends ScrollView {

    public PWScrollView(Context context) {
        super(context);
    }

    public PWScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PWScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Holds one listener only: setting a new one replaces the old, and setting null stops the
     * callbacks.
     */
    private ScrollViewListener scrollViewListener = null;

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
 
}
