/*
 * A ViewPager whose swiping can be switched off: while pagingEnabled is false, both touch
 * callbacks return false without reaching ViewPager, so drags neither get intercepted from child
 * views nor move the page.
 */
package com.pelmenix.cloud.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    /**
     * Starts true, so the pager acts as a plain ViewPager until setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(ev);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(ev);
        }

        return false;
    }

    public void setPagingEnabled(boolean b) {
        this.pagingEnabled = b;
    }
}
