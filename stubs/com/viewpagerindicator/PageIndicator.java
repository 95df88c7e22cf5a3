// Stand-in for the ViewPagerIndicator library's indicator interface
// (com.viewpagerindicator.PageIndicator): an indicator bound to a ViewPager.
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * The library version also extends OnPageChangeListener and declares more.
 */
public interface PageIndicator {

	void setViewPager(ViewPager pager);
}
