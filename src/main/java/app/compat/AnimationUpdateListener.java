package app.compat;

import android.animation.ValueAnimator;
import android.view.View;

import animators.ComponentAnimator;
import app.animation.listeners.ListenerRegistry;
import app.ui.AnimatedHost;
import app.ui.PanelHost;
import com.mapbox.maps.threading.AnimationThreadController;
import reflect.PropertyRef;
import util.ObjectUtils;

/**
 * kind picks the branch; for kind 0 owner is an AnimatedHost, otherwise owner is a
 * ComponentAnimator and animator a ListenerRegistry.
 */
public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final int kind;
    public final Object owner;
    public final Object animator;

    public AnimationUpdateListener(int type, Object owner, Object animator) {
        this.kind = type;
        this.owner = owner;
        this.animator = animator;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (kind) {
            case 0:
                final AnimatedHost owner = (AnimatedHost) this.owner;
                final PanelHost panel = (PanelHost) owner.host;
                // Redraws the parent of the panel view on each frame; the parent must be a View.
                final View decorView = (View) panel.view.getParent();
                decorView.invalidate();
                return;
            default:
                ComponentAnimator componentAnimator = (ComponentAnimator) this.owner;
                ListenerRegistry registry = (ListenerRegistry) this.animator;
                PropertyRef[] PROPERTIES = ComponentAnimator.PROPERTIES;
                ObjectUtils.checkParameter(componentAnimator, "this$0");
                ObjectUtils.checkParameter(registry, "$animator");
                ObjectUtils.checkParameter(animation, "it");
                // Arguments are checked first; the update work is posted to the main thread rather
                // than run in this callback.
                AnimationThreadController.INSTANCE.postOnMainThread(new androidx.fragment.app.n_2(componentAnimator, registry, animation, 2));
        }
    }
}
