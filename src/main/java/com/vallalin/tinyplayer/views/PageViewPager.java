/*
 * A ViewPager whose swiping can be switched off: while swipeEnabled is false, it neither takes
 * touches from its pages nor handles them itself, so only code can change the page.
 */
package com.vallalin.tinyplayer.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * The tab pager. Swiping between pages can be switched off, e.g. while a page shows its search
 * view.
 */
public class PageViewPager extends ViewPager {

    /**
     * Starts true, so the pager swipes until something turns it off.
     */
    private boolean swipeEnabled = true;

    public PageViewPager(Context context) {
        super(context);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }
}
