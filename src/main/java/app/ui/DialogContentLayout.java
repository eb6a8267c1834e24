package app.ui;

import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.ContentFrameLayout;

import resources.DrawableResources;
import themes.ThemeContext;

/**
 * Content frame that offers key events to its owner first and closes panel 0 on an outside touch.
 */
public final class DialogContentLayout extends ContentFrameLayout {

    public final DialogDelegate owner;

    public DialogContentLayout(DialogDelegate owner, ThemeContext windowContext) {
        super(windowContext, null);
        this.owner = owner;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // super only sees the event when the owner does not handle it.
        return owner.handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Allows 5 px of slack: with width 300, x = 305 stays inside and x = 306 closes.
            if (x < -5 || y < -5 || x > (getWidth() + 5) || y > (getHeight() + 5)) {
                owner.closePanel(owner.getPanel(0), true);
                return true;
            }
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public final void setBackgroundResource(int resid) {
        // Resolves the drawable through DrawableResources with this view's context.
        setBackgroundDrawable(DrawableResources.getDrawable(getContext(), resid));
    }
}
