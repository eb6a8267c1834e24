/*
 * A ViewPager whose swipe paging can be switched off. When paging is disabled, both touch handlers
 * return false, so the pager never intercepts or consumes touches and never scrolls by gesture.
 * Paging starts enabled.
 */
package com.pelmenix.simplify.customClass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    /**
     * Only the touch handlers read this flag. Methods such as setCurrentItem are not overridden,
     * so changing pages from code still works.
     */
    public void setPagingEnabled(boolean b) {
        this.pagingEnabled = b;
    }
}
