/*
 * Shows three notification checkboxes under a master switch, fills them from the account's stored
 * settings on creation, and writes them back whenever the user leaves. onCreate loads the
 * settings, wires the back button and the switch, and sets the boxes. onSystemNotificationToggled
 * clears and locks the boxes when the switch goes off. saveAndFinish is reached from both the
 * on-screen back button and the system back key; it saves the three checked states and closes the
 * screen. Every view lookup except the two feeding ViewTransitions.bind goes through
 * findCachedView, which memoises results in viewCache.
 */
package com.pelmenix.simplify;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pelmenix.cloud.CloudRepository;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.profile.NotificationSettings;
import com.pelmenix.cloud.profile.UserAccount;
import com.mellaren.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ActivityNotificationSettings extends AppCompatActivity {

    /**
     * Lazily filled map from view id to view, used only by findCachedView; ids whose lookup
     * returned null are never stored, so they are searched for again on every call.
     */
    public Map<Integer, View> viewCache = (Map<Integer, View>)new LinkedHashMap();

    /**
     * Target of the back button's click lambda; the clicked view is ignored and the call takes the
     * same save-and-close path as the system back key.
     */
    private static final void onBackClicked(com.pelmenix.simplify.ActivityNotificationSettings activityNotificationSettings,
                                            View view) {
        activityNotificationSettings.saveAndFinish();
    }

    /**
     * Reads the switch after the tap has already flipped it. Turning it off unchecks all three
     * boxes and makes them unclickable, so the values saved on exit are all false. Turning it on
     * only makes the boxes clickable again; they stay unchecked until the user ticks them.
     */
    private static final void onSystemNotificationToggled(ActivityNotificationSettings activityNotificationSettings, View view) {
        if (!((Switch)activityNotificationSettings.findCachedView(R.id.switch_turnon_system_notification)).isChecked()) { ((CheckBox)activityNotificationSettings.findCachedView(R.id.check_new_device_connected)).setChecked(false);
        ((CheckBox)activityNotificationSettings.findCachedView(R.id.check_device_disconnected)).setChecked(false);
        ((CheckBox)activityNotificationSettings.findCachedView(R.id.check_simplify_seller_nearby)).setChecked(false);
        CheckBox checkBox = (CheckBox)activityNotificationSettings.findCachedView(R.id.check_new_device_connected);
        checkBox.setClickable(false);
        ((CheckBox)activityNotificationSettings.findCachedView(R.id.check_device_disconnected)).setClickable(false);
        ((CheckBox)activityNotificationSettings.findCachedView(R.id.check_simplify_seller_nearby)).setClickable(false);
    }
        else{ CheckBox checkBox = (CheckBox)activityNotificationSettings.findCachedView(R.id.check_new_device_connected);
        checkBox.setClickable(true);
        ((CheckBox)activityNotificationSettings.findCachedView(R.id.check_device_disconnected)).setClickable(true);
        ((CheckBox)activityNotificationSettings.findCachedView(R.id.check_simplify_seller_nearby)).setClickable(true); }
    }



    /**
     * Saves what the three boxes show at this moment, keyed by the session user's id, then shows a
     * success toast and finishes. The switch itself is never stored: "off" is saved as three false
     * flags, which onCreate reads back as the switch being off.
     */
    private final void saveAndFinish() { UserAccount userAccount = CloudSession.getInstance((Context)this).getUserAccount();
        CloudRepository.getInstance((Context)this).saveNotificationSettings(userAccount.getId(),
                ((CheckBox)this.findCachedView(R.id.check_new_device_connected)).isChecked(),
                ((CheckBox)this.findCachedView(R.id.check_device_disconnected)).isChecked(),
                ((CheckBox)this.findCachedView(R.id.check_simplify_seller_nearby)).isChecked());
        Toast.makeText((Context)this, (CharSequence)this.getString(R.string.save_success_msg), Toast.LENGTH_SHORT).show();
        this.finish();
    }

    /**
     * Checks viewCache first and falls back to findViewById, caching any view found so later calls
     * skip the tree search; returns null when the id is not in the current layout. Must run after
     * setContentView, or the lookup finds nothing.
     */
    public View findCachedView(int n) { Map<Integer,View> map = (Map)this.viewCache;
        View view2 = (View)map.get(n);
        View view1 = view2;
        if (view2 == null)  {
            view2 = this.findViewById(n);
            view1 = view2;
            if (view2 != null) { map.put(n, view2);
            view1 = view2; }
        }
         return view1;
    }

    /**
     * Replaces the default back handling so leaving by the system key also persists the settings.
     */
    @Override
    public void onBackPressed() { this.saveAndFinish(); }

    @Override
    protected void onCreate(Bundle bundle) { super.onCreate(bundle);
        // The layout must be set before the first findCachedView call, because the cache is filled
        // from this content view.
        this.setContentView(R.layout.activity_account_notifications);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) { actionBar.hide(); }
        ((ImageButton)this.findCachedView(R.id.btn_back_notifications)).setOnClickListener(view1 -> onBackClicked(this, view1));
        // The back button is fetched again, uncached, together with its container, for the
        // ViewTransitions.bind call at the end.
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.btn_back_notifications);
        View imageButtonView = (View)this.findViewById(R.id.btn_back_notifications_container);
        UserAccount userAccount = CloudSession.getInstance((Context)this).getUserAccount();
        // The screen is filled from the locally stored settings read here; the sync request is
        // issued only afterwards, so its result does not affect what this onCreate shows.
        NotificationSettings nS = CloudRepository.getInstance((Context)this).getNotificationSettings(userAccount.getId());
        CloudRepository.getInstance((Context)this).syncNotificationSettings(userAccount.getId());
        // Boolean.FALSE.equals treats null as "not false", so the switch starts off and the boxes
        // locked only when all three flags are explicitly false. Example: flags false, false, true
        // take the else branch and tick only the seller-nearby box.
        if (Boolean.FALSE.equals(nS.getDeviceDisconnected()) && Boolean.FALSE.equals(nS.getNewConnectedDevice())
                && Boolean.FALSE.equals(nS.getSimplifySellerNearby())) {
            ((Switch)this.findCachedView(R.id.switch_turnon_system_notification)).setChecked(false);
            ((CheckBox)this.findCachedView(R.id.check_new_device_connected)).setChecked(false);
            ((CheckBox)this.findCachedView(R.id.check_device_disconnected)).setChecked(false);
            ((CheckBox)this.findCachedView(R.id.check_simplify_seller_nearby)).setChecked(false);
            ((CheckBox)this.findCachedView(R.id.check_new_device_connected)).setClickable(false);
            ((CheckBox)this.findCachedView(R.id.check_device_disconnected)).setClickable(false);
            ((CheckBox)this.findCachedView(R.id.check_simplify_seller_nearby)).setClickable(false);
        }else{ CheckBox checkBox = (CheckBox)this.findCachedView(R.id.check_new_device_connected);
            // booleanValue needs a non-null flag; this branch is reached whenever at least one
            // flag is not an explicit false.
            Boolean bool = nS.getNewConnectedDevice();
            checkBox.setChecked(bool.booleanValue());
        CheckBox checkBox1 = (CheckBox)this.findCachedView(R.id.check_device_disconnected);
        bool = nS.getDeviceDisconnected();
        checkBox1.setChecked(bool.booleanValue());
        CheckBox checkBox2 = (CheckBox)this.findCachedView(R.id.check_simplify_seller_nearby);
        bool = nS.getSimplifySellerNearby();
        checkBox2.setChecked(bool.booleanValue()); }
        ((Switch)this.findCachedView(R.id.switch_turnon_system_notification)).setOnClickListener(view1 -> onSystemNotificationToggled(this, view1));
        ViewTransitions.bind(imageButtonView, (View)imageButton, 300);
    }
}
