/*
 * Stand-in for the ViewPagerIndicator library's TabPageIndicator (no androidx build of the library is served):
 * a row of tabs, one per page, showing the page's icon. A tap selects the page, a tap on the current tab is
 * reported as a reselect, and the pager's page events are passed on to the listener set on the indicator.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Keeps a row of icon-only tabs in step with a ViewPager, dimming unselected tabs and centring the
 * chosen one, and passes the pager's events on to its listener.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    private final LinearLayout tabs;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private OnTabReselectedListener reselectedListener;

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        tabs = new LinearLayout(context);
        addView(tabs);
    }

    public void setViewPager(ViewPager view) {
        viewPager = view;
        view.addOnPageChangeListener(this);
        IconPagerAdapter adapter = (IconPagerAdapter) view.getAdapter();
        tabs.removeAllViews();
        // A pager with no adapter fails here with a NullPointerException, unlike the library,
        // which throws IllegalStateException.
        for (int i = 0; i < adapter.getCount(); i++) {
            final int index = i;
            ImageView tab = new ImageView(getContext());
            tab.setImageResource(adapter.getIconResId(i));
            tab.setPadding(16, 16, 16, 16);
            tab.setOnClickListener(v -> {
                if (viewPager.getCurrentItem() == index && reselectedListener != null) {
                    reselectedListener.onTabReselected(index);
                }
                viewPager.setCurrentItem(index);
            });
            tabs.addView(tab);
        }
        markSelected(view.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        reselectedListener = listener;
    }

    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
        markSelected(item);
    }

    private void markSelected(int item) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setSelected(i == item);
            tabs.getChildAt(i).setAlpha(i == item ? 1f : 0.4f);
        }
        if (item < tabs.getChildCount()) {
            View tab = tabs.getChildAt(item);
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        markSelected(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
