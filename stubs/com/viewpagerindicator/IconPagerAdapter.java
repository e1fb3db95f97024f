/*
 * Stand-in for the ViewPagerIndicator library's icon adapter type (no androidx build of the library is served):
 * the pager adapter that TabPageIndicator reads a tab's icon from.
 */
package com.viewpagerindicator;

public interface IconPagerAdapter {

    int getIconResId(int index);

    int getCount();
}
