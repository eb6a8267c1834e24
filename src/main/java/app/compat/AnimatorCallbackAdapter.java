package app.compat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Forwards each animator event one-to-one to the callback; the Animator argument is not passed on.
 */
public final class AnimatorCallbackAdapter extends AnimatorListenerAdapter {

    public final AnimatorCallback callback;

    public AnimatorCallbackAdapter(AnimatorCallback callback, View owner) {
        this.callback = callback;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        callback.onCancel();
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        callback.onEnd();
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        callback.onStart();
    }
}
