package com.pelmenix.simplify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
import com.mellaren.R;
import com.pelmenix.cloud.CloudApi;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.profile.UserAccount;
import com.pelmenix.simplify.fragment.SellInternetActivity;
import com.pelmenix.simplify.simplify_register.HowCanWeHelpYou;
import com.pelmenix.simplify.simplify_register.SettingUpWallet;
import com.pelmenix.simplify.simplify_register.SettingUpWalletFinisherAlipay;
import com.pelmenix.simplify.simplify_register.SettingUpWalletFinisherPaypal;
import com.pelmenix.simplify.simplify_register.SettingUpWalletFinisherVisa;
import com.pelmenix.simplify.simplify_register.profileBuyerRegister;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.CloudBackend;

/** Account and notification settings from the account tab and the wallet set-up chain. */
@RunWith(RobolectricTestRunner.class)
public class SettingsWalletTest {
    private static final String ID = "ama@GoogleLogin";
    private CloudBackend backend;
    private Context context;

    @Before
    public void signIn() throws Exception {
        backend = CloudBackend.start(0);
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("cloud_base_url", "http://127.0.0.1:" + backend.port() + "/").commit();
        UserAccount user = new UserAccount();
        user.setInternalId(ID);
        user.setPassword("g-4711");
        user.setFirstName("Ama");
        user.setLastName("Mensah");
        user.setEmail("ama@example.org");
        new CloudApi(context).register(user);
        CloudSession.getInstance(context).saveUser(new CloudApi(context).login(ID, ID, "g-4711").getUser());
        FirebaseApp.initializeApp(context);
    }

    @After
    public void stop() {
        backend.stop();
    }

    /** Opens the screen that the given button starts, as the user does. */
    private static <T extends Activity> T open(Activity from, int button, Class<T> expected) {
        from.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private MainActivity2 accountTab() {
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.navigation_account);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    @Test
    public void accountSettingsShowTheProfileAndTheZeroTouchChoiceBack() {
        MainActivity2 main = accountTab();
        ActivityAccountSettings settings = open(main, R.id.btn_account_settings, ActivityAccountSettings.class);
        assertTrue(((Switch) settings.findViewById(R.id.zeroTouch)).isChecked()); // the default
        settings.findViewById(R.id.zeroTouch).performClick();
        settings = open(main, R.id.btn_account_settings, ActivityAccountSettings.class);
        assertEquals(false, ((Switch) settings.findViewById(R.id.zeroTouch)).isChecked());

        ProfileActivity profile = open(settings, R.id.acc_set_btneditprofile, ProfileActivity.class);
        assertEquals("Ama Mensah", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("ama@example.org", ((TextView) profile.findViewById(R.id.profile_email)).getText().toString());
    }

    /** The three boxes and the master switch as the screen shows them. */
    private static String shown(ActivityNotificationSettings s) {
        StringBuilder b = new StringBuilder(((Switch) s.findViewById(R.id.switch_turnon_system_notification)).isChecked() ? "on:" : "off:");
        for (int id : new int[] {R.id.check_new_device_connected, R.id.check_device_disconnected, R.id.check_simplify_seller_nearby}) {
            CheckBox box = s.findViewById(id);
            b.append(box.isChecked() ? 'x' : '-').append(box.isClickable() ? "" : "!");
        }
        return b.toString();
    }

    @Test
    public void notificationSettingsAreSavedOnBackAndTheMasterSwitchClearsAndLocksThem() {
        MainActivity2 main = accountTab();
        ActivityNotificationSettings screen = open(main, R.id.btn_notification_settings, ActivityNotificationSettings.class);
        assertEquals("on:xxx", shown(screen));
        screen.findViewById(R.id.check_device_disconnected).performClick();
        screen.findViewById(R.id.btn_back_notifications).performClick();
        assertEquals(context.getString(R.string.save_success_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        screen = open(main, R.id.btn_notification_settings, ActivityNotificationSettings.class);
        assertEquals("on:x-x", shown(screen));
        screen.findViewById(R.id.switch_turnon_system_notification).performClick();
        assertEquals("off:-!-!-!", shown(screen));
        screen.onBackPressed();

        screen = open(main, R.id.btn_notification_settings, ActivityNotificationSettings.class);
        assertEquals("off:-!-!-!", shown(screen));
        screen.findViewById(R.id.switch_turnon_system_notification).performClick();
        assertEquals("on:---", shown(screen));
    }

    @Test
    public void eachWalletLeadsThroughItsFinisherToTheBuyerOrSellerStart() {
        int[] buttons = {R.id.btn_paypal, R.id.btn_visa, R.id.btn_alipay};
        int[] cards = {R.id.settingup_wallet_finisher_cardview_paypal, R.id.settingup_wallet_finisher_cardview_visa,
                R.id.settingup_wallet_finisher_cardview_alipay};
        Class<?>[] finishers = {SettingUpWalletFinisherPaypal.class, SettingUpWalletFinisherVisa.class, SettingUpWalletFinisherAlipay.class};
        SettingUpWallet wallet = Robolectric.buildActivity(SettingUpWallet.class).setup().get();
        for (int i = 0; i < 3; i++) {
            @SuppressWarnings("unchecked")
            Activity finisher = open(wallet, buttons[i], (Class<Activity>) finishers[i]);
            for (int c = 0; c < 3; c++)
                assertEquals(finishers[i].getSimpleName(), c == i, finisher.findViewById(cards[c]).getVisibility() == View.VISIBLE);
            HowCanWeHelpYou help = open(finisher, R.id.btn_next, HowCanWeHelpYou.class);
            boolean buyer = i != 1;
            profileBuyerRegister register = open(help, buyer ? R.id.cardview_look_for_data : R.id.cardview_sell_data, profileBuyerRegister.class);
            assertEquals(buyer, register.getIntent().getBooleanExtra("usr_type", !buyer));
            assertEquals((buyer ? MainActivity2.class : SellInternetActivity.class).getName(),
                    shadowOf(register).getNextStartedActivity().getComponent().getClassName());
            finisher.findViewById(R.id.imageButton4).performClick();
            assertTrue(finisher.isFinishing());
        }
    }
}
