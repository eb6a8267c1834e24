/*
 * Shows a pager screen with swiping disabled, so the page changes only through setCurrentItem.
 * onCreate chooses the start page from whether the current user has any records in CloudCache. It
 * then shows the info button on page 0 and the manage text on page 1, and a page change listener
 * keeps that pairing for later moves. The "from" extra kept in fromScreen lets onBackPressed send
 * the user on to MainActivity2 when leaving page 0 after sign-in or splash. All view lookups go
 * through findCachedView and its viewCache map.
 */
package com.pelmenix.simplify;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.pelmenix.cloud.CloudCache;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.simplify.customClass.CustomViewPager;
import com.mellaren.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ActivityAccountPaymentMethod extends AppCompatActivity {
	/**
	 * Filled by findCachedView; a LinkedHashMap keyed by view id that holds only ids which were
	 * found.
	 */
	public Map<Integer, View> viewCache = new LinkedHashMap<>();
    /**
     * Stays empty when the intent has no "from" extra, which matches neither value tested in
     * onBackPressed.
     */
    private String fromScreen = "";

    private static final void onManageClick(ActivityAccountPaymentMethod this$0, View view) {
        Toast.makeText(this$0, "manage", Toast.LENGTH_SHORT).show();
    }

    private static final void onInfoClick(ActivityAccountPaymentMethod this$0, View view) {
        Toast.makeText(this$0, "info", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the toolbar back container through onBackPressed, so it follows the same MainActivity2
     * rule as the system back key.
     */
    private static final void onBackClick(ActivityAccountPaymentMethod this$0, View view) {
        this$0.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sim_register_main);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        Intent myIntent = getIntent();
        if (myIntent.getStringExtra("from") != null) {
            String stringExtra = myIntent.getStringExtra("from");
            this.fromScreen = stringExtra;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        RegisterPagerAdapter registerPagerAdapter = new RegisterPagerAdapter(fragmentManager);
        ((CustomViewPager) findCachedView(R.id.view_pager_register)).setAdapter(registerPagerAdapter);
        ((CustomViewPager) findCachedView(R.id.view_pager_register)).setPagingEnabled(false);
        ((LinearLayout) findCachedView(R.id.toolbar_back_container)).setOnClickListener(view -> onBackClick(this, view));
        // Open the second page when the current user already has records
        int currentPage = 0;
        // getCurrentUser() is used without a null check, so this screen expects a signed-in user.
        if (CloudCache.getInstance(this).getRecords(CloudSession.getInstance(this).getCurrentUser().getId()).size() > 0) {
            currentPage = 1;
        }
        ((CustomViewPager) findCachedView(R.id.view_pager_register)).setCurrentItem(currentPage);
        ((Button) findCachedView(R.id.btn_payment_method_info)).setVisibility(currentPage == 0 ? View.VISIBLE : View.GONE);
        ((Button) findCachedView(R.id.btn_payment_method_info)).setOnClickListener(view -> onInfoClick(this, view));
        ((TextView) findCachedView(R.id.btn_payment_method_manage)).setVisibility(currentPage == 1 ? View.VISIBLE : View.GONE);
        ((TextView) findCachedView(R.id.btn_payment_method_manage)).setOnClickListener(view -> onManageClick(this, view));
        ((CustomViewPager) findCachedView(R.id.view_pager_register)).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int i) {
			}

			@Override
			public void onPageScrolled(int i, float f2, int i2) {
			}

			// The listener is added after setCurrentItem, so the start page is covered by the
			// visibility set just before it, and this only handles later changes; a page other
			// than 0 or 1 hides both controls.
			@Override
			public void onPageSelected(int i) {
				int position = i;
				if (position == 0) {
					((Button) findCachedView(R.id.btn_payment_method_info)).setVisibility(View.VISIBLE);
				} else {
					((Button) findCachedView(R.id.btn_payment_method_info)).setVisibility(View.GONE);
				}

				if (position == 1) {
					((TextView) findCachedView(R.id.btn_payment_method_manage)).setVisibility(View.VISIBLE);
				} else {
					((TextView) findCachedView(R.id.btn_payment_method_manage)).setVisibility(View.GONE);
				}
			}
		});
    }

    // Looks up a view by id once and keeps it for later calls
    public  View findCachedView(int i) {
        Map<Integer, View> map = this.viewCache;

        Integer valueOf = (i);
        View view = map.get(valueOf);

        if (view == null) {
            view = (findViewById(i));

            // A missing id returns null and is not stored, so each later call repeats
            // findViewById.
            if (view == null) {
                view = (null);
            } else {
                map.put(valueOf, view);
            }
        }
        return view;
    }

    @Override
    public void onBackPressed() {
        // Both conditions must hold: fromScreen "signin" on page 1, or any other source on page 0,
        // only finishes.
        if (((CustomViewPager) findCachedView(R.id.view_pager_register)).getCurrentItem() == 0 && ("signin".equals(this.fromScreen) || "Splash_0".equals(this.fromScreen))) {
            startActivity(new Intent(this, MainActivity2.class));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runtime.gc() is only a request to the JVM; the activity does not depend on it running.
        Runtime.getRuntime().gc();
    }
}
