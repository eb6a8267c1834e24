package com.pelmenix.simplify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mellaren.R;
import com.pelmenix.cloud.CloudApi;
import com.pelmenix.cloud.CloudRepository;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.profile.Hotspot;
import com.pelmenix.cloud.profile.UserAccount;
import com.pelmenix.cloud.service.HotspotMonitorService;
import com.pelmenix.cloud.service.UserMonitorService;
import com.pelmenix.simplify.fragment.FragmentSessionStarted;
import com.pelmenix.simplify.fragment.SellInternetActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowToast;

import backend.CloudBackend;

/** Selling internet (job N8): the form, the hotspot the backend stand-in creates, and the start of the session. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SellHotspotTest.TetheringOn.class)
public class SellHotspotTest {
    /** The device's part: the phone's hotspot reads as on, so "Let's start" needs no tethering call. */
    @Implements(android.net.wifi.WifiManager.class)
    public static class TetheringOn extends ShadowWifiManager {
        @Implementation
        protected boolean isWifiApEnabled() {
            return true;
        }
    }

    private static final String ID = "233201234567@PhoneLogin-notemail";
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
        user.setPassword("233201234567");
        user.setCountryCode("+233");
        user.setMobile("201234567");
        new CloudApi(context).register(user);
        CloudSession.getInstance(context).saveUser(new CloudApi(context).login(ID, ID, "233201234567").getUser());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void aFreeHotspotIsCreatedFromTheFormAndStartsTheSession() throws Exception {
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
}
