package com.pelmenix.simplify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
import com.mellaren.R;
import com.pelmenix.cloud.CloudApi;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.profile.UserAccount;
import com.pelmenix.simplify.fragment.AccountFragment;
import com.pelmenix.simplify.fragment.ChallengeFragment;
import com.pelmenix.simplify.fragment.EarningsRepository;
import com.pelmenix.simplify.fragment.HomeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.widget.CheckBox;
import com.pelmenix.cloud.CloudRepository;
import com.pelmenix.cloud.profile.Hotspot;
import com.pelmenix.cloud.service.HotspotMonitorService;
import com.pelmenix.cloud.service.UserMonitorService;
import com.pelmenix.simplify.fragment.FragmentSessionStarted;
import com.pelmenix.simplify.fragment.SellInternetActivity;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import backend.CloudBackend;
import storepage.StorePage;
import stripeapi.StripeApi;

/** The main screen, buying GIGA and selling internet of a signed-in user, against the backend and Stripe stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String ID = "233201234567@PhoneLogin-notemail";
    private CloudBackend backend;
    private StripeApi stripe;
    private Context context;
    private ActivityController<MainActivity2> screen;
    private MainActivity2 main;

    @Before
    public void signIn() throws Exception {
        backend = CloudBackend.start(0);
        stripe = new StripeApi(0);
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("cloud_base_url", "http://127.0.0.1:" + backend.port() + "/")
                .putString("stripe_api_base", "http://127.0.0.1:" + stripe.port()).commit();
        UserAccount user = new UserAccount();
        user.setInternalId(ID);
        user.setPassword("233201234567");
        user.setCountryCode("+233");
        user.setMobile("201234567");
        new CloudApi(context).register(user);
        CloudSession.getInstance(context).saveUser(new CloudApi(context).login(ID, ID, "233201234567").getUser());
        FirebaseApp.initializeApp(context); // as SplashActivity does before the main screen
    }

    @After
    public void stop() {
        backend.stop();
        stripe.stop();
    }

    @Test
    public void theBalanceComesFromTheBackendAndTheTabsSwitch() throws Exception {
        backend.setBalance(ID, 2.5);
        main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        Button giga = null;
        for (int i = 0; i < 200 && (giga == null || !giga.getText().toString().contains("2.500")); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            giga = main.findViewById(R.id.btn_giga);
        }
        assertEquals(context.getString(R.string.textgiga) + " 2.500 >", giga.getText().toString());

        int[] tabs = {R.id.navigation_history, R.id.navigation_giga, R.id.navigation_challenge, R.id.navigation_account, R.id.navigation_home};
        Class<?>[] shown = {EarningsRepository.class, GigaActivity.class, ChallengeFragment.class, AccountFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(tabs[i]);
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                assertEquals(f.getClass().getSimpleName(), shown[i] == f.getClass(), !f.isHidden());
        }
    }

    /** Offline, the balance kept from the last sync decides the low-balance popup. */
    private String offlinePopup(float giga) {
        context.getSharedPreferences("GIGA", Context.MODE_PRIVATE).edit().putFloat("GIGAamount", giga).commit();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity2.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        return popup == null ? null : ((TextView) popup.findViewById(R.id.update_message)).getText().toString();
    }

    @Test
    public void theUpdatePopupShowsWhenTheStoreListsAnotherVersion() throws Exception {
        StorePage store = new StorePage(0);
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("store_page_url", "http://127.0.0.1:" + store.port() + "/store/apps/details?id=com.mellaren").commit();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.4.2";
        try {
            for (String published : new String[] {"1.4.2", "1.5.0"}) {
                store.publish(published);
                ShadowDialog.reset();
                Robolectric.buildActivity(MainActivity2.class).setup();
                for (int i = 0; i < 40 && ShadowDialog.getLatestDialog() == null; i++) {
                    Thread.sleep(25);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                assertEquals(published, published.equals("1.5.0"), ShadowDialog.getLatestDialog() != null);
            }
        } finally {
            store.stop();
        }
    }

    @Test
    public void lowBalancePopupsShowUnderHalfAndUnderATenthOfAGiga() {
        backend.stop(); // offline: no balance sync may overwrite the kept balance
        assertEquals(context.getString(R.string.low_giga_balance), offlinePopup(0.3f));
        assertEquals(context.getString(R.string.low_100mb_giga_balance), offlinePopup(0.05f));
        assertEquals(null, offlinePopup(0.8f));
    }

    /** On the GIGA tab, types the amount and taps buy; returns the popup that shows. */
    private PopupWindow tapBuy(String amount) {
        if (main == null) {
            screen = Robolectric.buildActivity(MainActivity2.class).setup();
            main = screen.get();
            ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.navigation_giga);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(main).clearNextStartedActivities();
        }
        ((EditText) main.findViewById(R.id.et_buy_amt)).setText(amount);
        main.findViewById(R.id.btn_buyGIGA).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** On the GIGA tab, buys the amount typed, confirms it, and returns what the app opens next. */
    private Intent buy(String amount) throws InterruptedException {
        View popup = tapBuy(amount).getContentView();
        View confirm = popup.findViewById(R.id.btn_popup_giga_ok);
        if (confirm == null) return null;
        assertEquals(amount, ((TextView) popup.findViewById(R.id.popup_giga_amount)).getText().toString());
        confirm.performClick();
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(25);
        }
        throw new AssertionError("the purchase opened nothing");
    }

    @Test
    public void anAmountUnderTheMinimumIsRefusedAndACheckoutOpensUnpaidInTheBrowser() throws Exception {
        assertNull(buy("5"));
        assertNull(buy("12.5"));
        Intent checkout = buy("12");
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        assertTrue(checkout.getDataString(), checkout.getDataString().startsWith("http://127.0.0.1:" + stripe.port() + "/pay/cs_"));
    }

    @Test
    public void aFailedCheckoutShowsThePurchaseResult() throws Exception {
        stripe.stop();
        Intent result = buy("12");
        assertEquals(GIGA_purchase_result.class.getName(), result.getComponent().getClassName());
        assertEquals("1", result.getStringExtra("result"));
        GIGA_purchase_result screen = Robolectric.buildActivity(GIGA_purchase_result.class, result).setup().get();
        assertNotNull(screen.getWindow().getDecorView());
    }

    @Test
    public void aCheckoutEndingAfterTheUserLeftOpensNothing() throws Exception {
        stripe.stop();
        PopupWindow confirm = tapBuy("12");
        confirm.getContentView().findViewById(R.id.btn_popup_giga_ok).performClick();
        screen.pause().stop().destroy();
        for (int i = 0; i < 400 && confirm.isShowing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(confirm.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The device's part: the phone's hotspot reads as on, so "Let's start" needs no tethering call. */
    @Implements(android.net.wifi.WifiManager.class)
    public static class TetheringOn extends ShadowWifiManager {
        @Implementation
        protected boolean isWifiApEnabled() {
            return true;
        }
    }

    /** Selling internet: the form, the hotspot the backend stand-in creates, and the start of the session. */
    @Test
    @Config(shadows = TetheringOn.class)
    public void aFreeHotspotIsCreatedFromTheFormAndStartsTheSession() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
        SellInternetActivity form = Robolectric.buildActivity(SellInternetActivity.class).setup().get();
        form.findViewById(R.id.checkBox_wifi).performClick();
        EditText ssid = form.findViewById(R.id.et_setSSID);
        ssid.setText("My Net");
        form.findViewById(R.id.btn_start_selling).performClick();
        assertEquals(context.getString(R.string.alert_no_spaces), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());

        ssid.setText("MyNet");
        form.findViewById(R.id.btn_start_selling).performClick();
        Intent created = null;
        for (int i = 0; i < 200 && created == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            created = shadowOf(form).getNextStartedActivity();
        }
        assertEquals(Activity_hotspot_created.class.getName(), created.getComponent().getClassName());
        assertEquals("MyNet_0@Simplify", created.getStringExtra("ssid"));

        Activity_hotspot_created screen = Robolectric.buildActivity(Activity_hotspot_created.class, created).setup().get();
        assertEquals("MyNet", ((TextView) screen.findViewById(R.id.ssid)).getText().toString());
        assertEquals(created.getStringExtra("password"), ((TextView) screen.findViewById(R.id.password)).getText().toString());
        ((CheckBox) screen.findViewById(R.id.check_copy_hotspot_name)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.check_copy_password)).setChecked(true);
        screen.findViewById(R.id.btn_session_started_letsstart).performClick();
        Hotspot saved = (Hotspot) CloudRepository.getInstance(context).getHotspot(CloudSession.getInstance(context).getUserAccount().getId());
        assertEquals("MyNet_0@Simplify ACTIVE", saved.getSsid() + " " + saved.getStatus());
        assertEquals(UserMonitorService.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        assertEquals(HotspotMonitorService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
        assertEquals(FragmentSessionStarted.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Account settings: limits stored in bytes as the code computes them, a custom one of 99 MB or more refused; the zero-touch switch. */
    @Test
    public void limitsAreStoredOrRefusedAndTheZeroTouchSwitchStartsAndStopsItsService() {
        String user = CloudSession.getInstance(context).getCurrentUser().getId();
        ActivityLimitSettings limits = Robolectric.buildActivity(ActivityLimitSettings.class).setup().get();
        limits.findViewById(R.id.btn_limitdatausage_5).performClick();
        for (String sharing : new String[] {"120", "99999999999999999999", "50"}) {
            limits.findViewById(R.id.et_max_data_sharing_limit).performClick();
            ((EditText) limits.findViewById(R.id.et_max_data_sharing_limit)).setText(sharing);
            limits.onBackPressed();
            assertEquals(sharing, sharing.equals("50"), limits.isFinishing());
        }
        CloudRepository repo = CloudRepository.getInstance(context);
        assertEquals(50 * 1024 * 1000L + " " + 5 * 1024 * 1000L, repo.getDataSharingLimit(user) + " " + repo.getDataUsageLimit(user));

        ActivityAccountSettings settings = Robolectric.buildActivity(ActivityAccountSettings.class).setup().get();
        for (boolean on : new boolean[] {true, false}) {
            ((android.widget.Switch) settings.findViewById(R.id.zeroTouch)).setChecked(!on); // the click flips it
            settings.findViewById(R.id.zeroTouch).performClick();
            Intent service = on ? shadowOf(settings).getNextStartedService() : shadowOf(settings).getNextStoppedService();
            assertEquals(com.pelmenix.cloud.service.ZeroTouchService.class.getName(), service.getComponent().getClassName());
            assertEquals(on, repo.isZeroTouchEnabled(user));
        }
    }
}
