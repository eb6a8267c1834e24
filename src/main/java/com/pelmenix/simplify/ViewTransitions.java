package com.pelmenix.simplify;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

/**
 * Widens the touch area of a small button by extra pixels on each side, inside its container.
 */
public class ViewTransitions {

    public static void bind(final View container, final View button, final int extra) {
        container.post(new Runnable() {
            @Override
            public void run() {
                Rect area = new Rect();
                button.getHitRect(area);
                area.top -= extra;
                area.left -= extra;
                area.bottom += extra;
                area.right += extra;
                container.setTouchDelegate(new TouchDelegate(area, button));
            }
        });
    }
}
