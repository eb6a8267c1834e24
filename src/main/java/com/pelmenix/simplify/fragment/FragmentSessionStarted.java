/*
 * Shows a full-screen notice that closes itself three seconds after opening, or sooner when its
 * button is tapped. onCreate hides the action bar, calls CloudSession with setEnabled(false), then
 * starts a CountDownTimer whose ticks rewrite the button label with the whole seconds left. The
 * timer is kept in sessionTimer so onDestroy can cancel it, and the back key is ignored, so the
 * timer and the button are the only ways out.
 */
package com.pelmenix.simplify.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.pelmenix.cloud.CloudSession;
import com.mellaren.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;


public final class FragmentSessionStarted extends AppCompatActivity {
    /**
     * Views already found by id, so repeated lookups skip findViewById; only lookups that succeed
     * are stored.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    private CountDownTimer sessionTimer;

    /**
     * Cancels the timer before finishing so its onFinish cannot call finish again once the screen
     * is closing.
     */
    private static final void onGotItClick(CountDownTimer timer, FragmentSessionStarted this$0, View view) {
        Intrinsics.checkNotNullParameter(timer, "$timer");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        timer.cancel();
        this$0.finish();
    }

    /**
     * A missing id returns null without being cached, so the next call searches the layout again.
     */
    public View findCachedViewById(int i) {
        final Map<Integer, View> cache = viewCache;
        View view = cache.get(i);
        if (view == null) {
            view = findViewById(i);
            if (view == null) {
                return null;
            }
            cache.put(i, view);
        }
        return view;
    }

    /**
     * Left empty so the back key cannot close this screen before the timer or the button does.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // Null only if onCreate has not reached the assignment of the timer.
        if (sessionTimer != null) {
            sessionTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_started);
        CloudSession.getInstance(this).setEnabled(false);
        // 3000 ms in total with a tick every 1000 ms; onTick divides the remaining time by 1000 as
        // integers, so 2400 ms left shows (2).
        CountDownTimer countDownTimer = new CountDownTimer(3000L, 1000L) {
            @Override
            public void onFinish() {
                FragmentSessionStarted.this.finish();
            }
            @Override
            public void onTick(long millisUntilFinished) {
                ((MaterialButton) findCachedViewById(R.id.btn_session_started_gotit)).setText(FragmentSessionStarted.this.getString(R.string.letsstart) + "  (" + (millisUntilFinished / 1000) + ")");
            }
        };
        countDownTimer.start();
        sessionTimer = countDownTimer;

        ((MaterialButton)findCachedViewById(R.id.btn_session_started_gotit)). setOnClickListener(v -> onGotItClick(countDownTimer, this, v));

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
