package com.galnevel.PathAwayPro;

/**
 * Told by PWScrollView of every scroll change.
 */
public interface ScrollViewListener {
	void onScrollChanged(PWScrollView scrollView, int x, int y, int oldx, int oldy);
}
