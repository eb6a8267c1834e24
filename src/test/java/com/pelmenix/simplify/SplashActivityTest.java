package com.pelmenix.simplify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.profile.UserAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import backend.CloudBackend;

/**
 * The start from the launcher, with the backend stand-in on loopback; prints what each
 * screen shows and where the app goes next (README "Start").
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesShadows.Availability.class, instrumentedPackages = "com.google.android.gms.common")
public class SplashActivityTest {
    private CloudBackend backend;
    private Context context;

    @Before
    public void startBackend() throws Exception {
        backend = CloudBackend.start(0);
        context = RuntimeEnvironment.getApplication();
        PlayServicesShadows.install(RuntimeEnvironment.getApplication());
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("cloud_base_url", "http://127.0.0.1:" + backend.port() + "/").commit();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs SplashActivity, grants the location it asks for, and returns the screen it opens. */
    private Activity start() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(splash);
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        System.out.println("  asks for: " + String.join(", ", asked.requestedPermissions));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[1]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        splash.onRequestPermissionsResult(0, asked.requestedPermissions, new int[] {0, 0});
        // the location service answers on Play services' binder threads
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; )
                if (started.getComponent() != null) next = started;
            if (next == null) Thread.sleep(25);
        }
        System.out.println("  goes to: " + next.getComponent().getClassName() + (splash.isFinishing() ? " (splash finished)" : ""));
        Class<? extends Activity> type = next.getComponent().getClassName().equals(MainActivity2.class.getName())
                ? MainActivity2.class : SignInActivity.class;
        Activity screen = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(screen);
        for (Intent service; (service = shadowOf(screen).getNextStartedService()) != null; )
            if (service.getComponent() != null) System.out.println("  starts: " + service.getComponent().getClassName());
        return screen;
    }

    private static void print(Activity activity) {
        System.out.println(activity.getClass().getSimpleName() + ":");
        if (activity.getWindow() != null) print(activity.getWindow().getDecorView(), "    ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof BottomNavigationView) {
            StringBuilder tabs = new StringBuilder();
            for (int i = 0; i < ((BottomNavigationView) view).getMenu().size(); i++)
                tabs.append(i == 0 ? "" : " | ").append(((BottomNavigationView) view).getMenu().getItem(i).getTitle());
            System.out.println(indent + "tabs: " + tabs);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    @Test
    public void freshStartAsksForLocationAndOpensSignIn() throws Exception {
        Activity screen = start();
        assertTrue(screen instanceof SignInActivity);
        assertEquals(View.VISIBLE, screen.findViewById(com.mellaren.R.id.google_login_button).getVisibility());
    }

    @Test
    public void deniedLocationClosesTheSplashWithoutGoingOn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        splash.onRequestPermissionsResult(0, asked, new int[] {-1, -1});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        Intent next;
        while ((next = shadowOf(splash).getNextStartedActivity()) != null) assertEquals(null, next.getComponent());
    }

    @Test
    public void signedInUserGoesToTheMainScreenWithFiveTabs() throws Exception {
        UserAccount user = new UserAccount();
        user.setInternalId("+233201234567@PhoneLogin-notemail");
        user.setPassword("201234567");
        user.setCountryCode("+233");
        user.setMobile("201234567");
        CloudSession.getInstance(context).saveUser(user);

        Activity screen = start();
        assertTrue(screen instanceof MainActivity2);
        BottomNavigationView tabs = screen.findViewById(com.mellaren.R.id.bottomNavigationView);
        assertEquals(5, tabs.getMenu().size());
        assertEquals(5, ((MainActivity2) screen).getSupportFragmentManager().getFragments().size());
        for (int i = 0; i < 5; i++) {
            tabs.setSelectedItemId(tabs.getMenu().getItem(i).getItemId());
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("  tab " + tabs.getMenu().getItem(i).getTitle() + ":");
            print(screen.findViewById(com.mellaren.R.id.content), "    ");
        }
    }
}
