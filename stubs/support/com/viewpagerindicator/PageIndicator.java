/*
 * Stand-in for the page indicator library's interface: an indicator follows a ViewPager and hands
 * the pager's events on to a listener of its own.
 */
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * Lacks the library's setViewPager(ViewPager, int), which also sets the starting page.
 */
public interface PageIndicator extends ViewPager.f {

	/** Follows this pager and becomes its listener. */
	void setViewPager(ViewPager view);

	/** Shows the page at the position in the pager and in the indicator. */
	void setCurrentItem(int item);

	/** Told of the pager's events after the indicator. */
	void setOnPageChangeListener(ViewPager.f listener);

	/** The pager's pages changed. */
	void notifyDataSetChanged();
}
