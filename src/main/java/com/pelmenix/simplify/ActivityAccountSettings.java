/*
 * Account settings screen with links to ProfileActivity and ActivityLimitSettings, a back button,
 * and a zero-touch switch stored per user id in CloudRepository. onCreate shows the stored enabled
 * flag, or the stored default flag when enabled is false, and hides the switch's row from API 29
 * on. Each tap saves the switch state, clears the default flag, and then starts or stops
 * ZeroTouchService.
 */
package com.pelmenix.simplify;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pelmenix.cloud.CloudRepository;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.profile.UserAccount;
import com.pelmenix.cloud.service.ZeroTouchService;
import com.mellaren.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ActivityAccountSettings extends AppCompatActivity {
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    private static final void onEditProfileClick(ActivityAccountSettings this$0, View view) {
        this$0.startActivity(new Intent(this$0, ProfileActivity.class));
    }

    /**
     * Runs after the Switch has toggled, so isChecked() is the new state. Writing false to the
     * default means that once tapped, the switch reopens showing exactly the saved enabled flag.
     */
    private static final void onZeroTouchClick(ActivityAccountSettings this$0, UserAccount currentUser, View view) {
        CloudRepository.getInstance(this$0).setZeroTouchEnabled(((Switch) this$0.findCachedView(R.id.zeroTouch)).isChecked(), currentUser.getId());

        CloudRepository.getInstance(this$0).setZeroTouchDefault(false, currentUser.getId());

        if (((Switch) this$0.findCachedView(R.id.zeroTouch)).isChecked()) {
            Intent zeroTouchService = new Intent(this$0, ZeroTouchService.class);
            zeroTouchService.setAction("com.pelmenix.backend.zerotouch.action.startforeground");
            this$0.startService(zeroTouchService);
            // Returning here keeps the stop intent below for the unchecked case only.
            return;
        }

        Intent zeroTouchService2 = new Intent(this$0, ZeroTouchService.class);
        zeroTouchService2.setAction("com.pelmenix.backend.zerotouch.stopforeground");
        // stopService matches the explicit ZeroTouchService class, so that class, not the action
        // string, decides which service stops.
        this$0.stopService(zeroTouchService2);
    }

    private static final void onLimitSettingsClick(ActivityAccountSettings this$0, View view) {
        this$0.startActivity(new Intent(this$0, ActivityLimitSettings.class));
    }

    private static final void onBackClick(ActivityAccountSettings this$0, View view) {
        this$0.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Must come before any findCachedView call, because findViewById returns null until the
        // layout is set, and null results are not cached.
        setContentView(R.layout.activity_main_screen_account_settings);
        ((ImageButton) findCachedView(R.id.accountSettingBack)).setOnClickListener(view -> onBackClick(this, view));

        // These two are fetched with findViewById directly and are not put in viewCache.
        ImageButton btnBackAccountSetting = (ImageButton) findViewById(R.id.accountSettingBack);
        View btnBackAccountSettingContainer = findViewById(R.id.accountSettingBack_container);
        // Used without a null check in the reads below and captured by the switch listener.
        final UserAccount currentUser = CloudSession.getInstance(this).getCurrentUser();

        // Only the row is hidden; the switch is still initialised from the stored values and keeps
        // its listener.
        if (Build.VERSION.SDK_INT >= 29) {
            ((LinearLayout) findCachedView(R.id.zeroTouchLayout)).setVisibility(View.GONE);
        }

        // Show the user's own choice if set, otherwise the default
        if (CloudRepository.getInstance(this).isZeroTouchEnabled(currentUser.getId())) {
            ((Switch) findCachedView(R.id.zeroTouch)).setChecked(CloudRepository.getInstance(this).isZeroTouchEnabled(currentUser.getId()));
        } else {
            ((Switch) findCachedView(R.id.zeroTouch)).setChecked(CloudRepository.getInstance(this).isZeroTouchDefault(currentUser.getId()));
        }

        ViewTransitions.bind(btnBackAccountSettingContainer, btnBackAccountSetting, 300);
        ((Button) findCachedView(R.id.acc_set_btneditprofile)).setOnClickListener(view -> onEditProfileClick(this, view));
        ((Button) findCachedView(R.id.acc_set_btnlimitsettings)).setOnClickListener(view -> onLimitSettingsClick(this, view));
        ((Switch) findCachedView(R.id.zeroTouch)).setOnClickListener(view -> onZeroTouchClick(this, currentUser, view));
    }

    // Looks up a view by id once and keeps it for later calls
    public View findCachedView(int i) {
        Map<Integer, View> map = this.viewCache;

		View view = map.get(i);

        if (view == null) {
            view = findViewById(i);

            if (view == null) {
                view = null;
            } else {
                map.put(i, view);
            }
        }
        return view;
    }
}
