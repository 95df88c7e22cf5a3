// Stand-in for the ViewPagerIndicator library's adapter interface
// (com.viewpagerindicator.IconPagerAdapter): a pager adapter that gives each page an icon, which
// TabPageIndicator shows on the page's tab.
package com.viewpagerindicator;

public interface IconPagerAdapter {

	int getIconResId(int index);

	int getCount();
}
