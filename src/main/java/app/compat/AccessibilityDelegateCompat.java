package app.compat;

import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.mellaren.R;

import accessibility.ActionCompat;
import accessibility.NodeInfoCompat;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Wraps a platform delegate and adds clickable span actions when the delegate does not handle
 * them.
 */
public class AccessibilityDelegateCompat {
    /**
     * One shared default delegate for every instance built without a bridge.
     */
    public static final View.AccessibilityDelegate DEFAULT_DELEGATE = new View.AccessibilityDelegate();
    public final View.AccessibilityDelegate mBridge;

    public final AccessibilityNodeProviderCompat mAccessibilityNodeProviderBridge;

    public AccessibilityDelegateCompat() {
        this(DEFAULT_DELEGATE);
    }

    public AccessibilityDelegateCompat(View.AccessibilityDelegate bridge) {
        mBridge = bridge;
        // The node provider bridge refers back to this instance.
        mAccessibilityNodeProviderBridge = new AccessibilityNodeProviderCompat(this);
    }

    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        mBridge.onInitializeAccessibilityEvent(host, event);
    }

    public void onInitializeAccessibilityNodeInfo(View host, NodeInfoCompat nodeInfo) {
        mBridge.onInitializeAccessibilityNodeInfo(host, nodeInfo.nodeInfo);

    }

    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        List<ActionCompat> actions =
                (List<ActionCompat>) host.getTag(R.id.tag_accessibility_actions);
        if (actions == null) {
            actions = Collections.emptyList();
        }
        boolean handled = false;
        // Scans the registered actions up to the requested id and performs that one
        int i = 0;
        for (; i < actions.size()
                && ((AccessibilityNodeInfo.AccessibilityAction) actions.get(i).action).getId() != action; i++) {
        }
        if (i < actions.size()) {
            handled = actions.get(i).perform(host, args);
        }

        boolean produceFromDelegate = handled || mBridge.performAccessibilityAction(host, action, args);

        // Clickable span handling runs only if nothing above handled it, the action matches and args
        // are present.
        if (!produceFromDelegate && action == R.id.accessibility_action_clickable_span && args != null) {
            // A missing id gives -1, which finds no entry.
            int clickableSpanId = args.getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", -1);

            final SparseArray<WeakReference<ClickableSpan>> bucket =
                    (SparseArray<WeakReference<ClickableSpan>>) host.getTag(R.id.tag_accessibility_clickable_spans);

            if (bucket != null) {

                // Spans are held weakly, so a collected span is silently skipped.
                WeakReference<ClickableSpan> reference = bucket.get(clickableSpanId);
                if (reference != null) {
                    ClickableSpan span = reference.get();

                    if (span != null) {

                        final CharSequence hostText = host.createAccessibilityNodeInfo().getText();
                        final ClickableSpan[] spans;

                        // Text without spans gives no candidates and nothing is clicked.
                        if (hostText instanceof Spanned) {

                            final Spanned spanText = (Spanned) hostText;
                            spans = spanText.getSpans(0, hostText.length(), ClickableSpan.class);
                        } else {

                            spans = null;
                        }

                        for (int j = 0; spans != null && j < spans.length; j++) {

                            // The span is clicked only if it still appears in the host's current
                            // text.
                            if (span.equals(spans[j])) {
                                span.onClick(host);
                                handled = true;
                                break;
                            }
                        }
                    }
                }
            }

            // The span outcome replaces the delegate's false result.
            produceFromDelegate = handled;
        }

        return produceFromDelegate;
    }

}
