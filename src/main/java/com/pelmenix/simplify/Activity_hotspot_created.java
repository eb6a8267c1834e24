/*
 * Shows the generated hotspot name and password, has the user copy each into the system tethering
 * screen, then starts a selling session. onCreate reads the Hotspot and credentials from the
 * launching intent and marks the stored hotspot PENDING. The start button requires both copy boxes
 * ticked and a hotspot that is on or can be started. It then saves the hotspot, flags the session
 * active and calls launchSession. launchSession swaps the user monitor service for the hotspot
 * monitor service and, below API 26, starts the hotspot itself via StartHotspotTask. Back and
 * destroy turn a still-PENDING stored hotspot back to ACTIVE.
 */
package com.pelmenix.simplify;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.transition.Fade;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.dx.stock.ProxyBuilder;
import com.google.android.material.button.MaterialButton;
import com.pelmenix.cloud.CloudRepository;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.profile.Hotspot;
import com.pelmenix.cloud.profile.UserAccount;
import com.pelmenix.cloud.service.HotspotMonitorService;
import com.pelmenix.cloud.service.UserMonitorService;
import com.pelmenix.cloud.util.HotspotUtils;
import com.pelmenix.simplify.fragment.FragmentSessionStarted;
import com.pelmenix.simplify.fragment.SellInternetActivity;
import com.mellaren.R;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Activity_hotspot_created extends AppCompatActivity implements Serializable {

    /**
     * Set to this activity in onCreate; the popup and StartHotspotTask both use it, so neither may
     * run before onCreate.
     */
    private Context context;
    /**
     * Hotspot taken from the intent; it is what gets saved when the session starts and what
     * StartHotspotTask passes to HotspotUtils.
     */
    private Hotspot hotspot;
    private TextView ssidTextView;
    private String hotspotSsid;
    private String hotspotPassword;
    private TextView passwordTextView;
    private CheckBox copyCheckForHotspotName;
    private CheckBox copyCheckForHotspotPassword;
    private MaterialButton letsStartButton;
    private TextView ssidPostfix;
    /**
     * Replaced in onCreate by the newSSID extra; false switches the title to the reuse text and
     * shows a link back to SellInternetActivity.
     */
    private Boolean newSsid = true;
    private TextView tv_setSsidBack;
    private RelativeLayout createdbg;
    private ImageView hotspotImage;
    private TextView hotspotCreatedTitle;
    private UserAccount userAccount;

    /**
     * The callback type is looked up by name because it is not part of the public SDK. Returns
     * null when it is absent, and callers pass that result straight on.
     */
    private Class getTetheringCallbackClass() {
        try {
            return Class.forName("android.net.ConnectivityManager$OnStartTetheringCallback");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the displayed password out of screenshots and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_hotspot_created);
        getSupportActionBar().hide();
        userAccount = CloudSession.getInstance(this).getUserAccount();
        context = this;
        ssidTextView = findViewById(R.id.ssid);
        passwordTextView = findViewById(R.id.password);
        copyCheckForHotspotName = findViewById(R.id.check_copy_hotspot_name);
        copyCheckForHotspotPassword = findViewById(R.id.check_copy_password);
        letsStartButton = findViewById(R.id.btn_session_started_letsstart);
        ssidPostfix = findViewById(R.id.ssid_postfix);
        hotspotCreatedTitle = findViewById(R.id.hotspot_created_title);
        tv_setSsidBack = findViewById(R.id.btn_back_setSSID);
        createdbg = findViewById(R.id.hotspot_created_bg);
        LinearLayout bottomLayout = findViewById(R.id.createdbottomlayout);
        LinearLayout middleLayout = findViewById(R.id.createdmiddlelayout);
        hotspotImage = findViewById(R.id.hotspot_created_img);
        // The extras bundle and the ssid string are dereferenced without checks, so the launching
        // intent must supply them.
        hotspot = (Hotspot) getIntent().getSerializableExtra("Hotspot");
        hotspotSsid = getIntent().getExtras().getString("ssid");
        hotspotPassword = getIntent().getExtras().getString("password");
        double hotspotLatitude = getIntent().getExtras().getDouble("latitude");
        double hotspotLongitude = getIntent().getExtras().getDouble("longitude");
        // getBoolean yields false when newSSID is missing, which takes the reuse path below.
        newSsid = getIntent().getExtras().getBoolean("newSSID");

        if (!newSsid) {
            hotspotCreatedTitle.setText(R.string.reuse_hotspot_dialog_title);
            tv_setSsidBack.setVisibility(View.VISIBLE);
            tv_setSsidBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), SellInternetActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
        // The part before the first '_' goes to the main label and the second part to the postfix
        // label, so the SSID must contain at least one '_'. Example: "Cafe_42" shows "Cafe" and
        // "42"; "A_B_C" shows "A" and "B".
        String[] split = hotspotSsid.split("_");
        ssidTextView.setText(split[0]);
        ssidPostfix.setText(split[1]);
        passwordTextView.setText(hotspotPassword);
        // The user's stored hotspot, not the intent's one, is marked PENDING while this screen is
        // open; onBackPressed and onDestroy reset it to ACTIVE if it is still PENDING.
        Hotspot hotspot3 = (Hotspot) CloudRepository.getInstance(this).getHotspot(userAccount.getId());
        if (hotspot3 != null) {
            hotspot3.setStatus("PENDING");
            CloudRepository.getInstance(this).saveHotspot(hotspot3, userAccount.getId());
        }
        // Below API 26 the app starts the hotspot itself in StartHotspotTask, so the manual copy
        // steps are pre-ticked and locked.
        if (Build.VERSION.SDK_INT < 26) {
            copyCheckForHotspotName.setChecked(true);
            copyCheckForHotspotPassword.setChecked(true);
            copyCheckForHotspotName.setEnabled(false);
            copyCheckForHotspotPassword.setEnabled(false);
        }
        copyCheckForHotspotName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the SSID to the clipboard, opens the system tethering settings in a new
                // task for pasting, and forces the box ticked, since the tap itself may have just
                // unticked it.
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clipboardClip = ClipData.newPlainText("a", hotspotSsid);
                clipboardManager.setPrimaryClip(clipboardClip);
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                copyCheckForHotspotName.setChecked(true);
            }
        });
        copyCheckForHotspotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the name box, but copies the password.
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clipboardClip = ClipData.newPlainText("a", hotspotPassword);
                clipboardManager.setPrimaryClip(clipboardClip);
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                copyCheckForHotspotPassword.setChecked(true);
            }
        });
        letsStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both copy steps must be done, or pre-ticked below API 26, before anything is
                // saved.
                if (!copyCheckForHotspotName.isChecked() || !copyCheckForHotspotPassword.isChecked()) {
                    Toast.makeText(Activity_hotspot_created.this, getString(R.string.Explanation), 1).show();
                    return;
                }
                // Short-circuit order matters: reflection is tried only on API 26+ when the
                // hotspot is not already on, and then its return value decides the branch. On
                // success the intent's hotspot is saved and the session flag is set before
                // launchSession runs.
                if (isHotspotEnabled() || Build.VERSION.SDK_INT < 26 || startTetheringViaReflection()) {
                    CloudRepository.getInstance(Activity_hotspot_created.this).saveHotspot(hotspot, userAccount.getId());
                    CloudSession.getInstance(Activity_hotspot_created.this).setHotspotSessionActive(true);
                    launchSession();
                } else {
                    Toast.makeText(Activity_hotspot_created.this, getString(R.string.enable_hotspot), 1).show();
                }
            }
        });
        // On API 23+, a missing write-settings grant triggers the explaining popup. It is posted
        // 500 ms later rather than shown during onCreate, while the activity window is still being
        // set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getApplicationContext())) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showWriteSettingsPopup();
                    }
                }, 500);
            }
        }
    }

    /**
     * Builds a full-screen popup from the shared text-dialog layout with its middle section
     * hidden. Close and skip only dismiss it; OK dismisses it and opens the system write-settings
     * page for this package with request code 100.
     */
    private void showWriteSettingsPopup() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.pop_up_text_dialog, null);
        LinearLayout ll = popupView.findViewById(R.id.connectedmiddlelayout);
        ll.setVisibility(View.GONE);

        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= 21) {
            popupWindow.setElevation(5.0f);
        }

        if (Build.VERSION.SDK_INT >= 23) {
            Fade fadeIn = new Fade(Fade.IN);
            popupWindow.setEnterTransition(fadeIn);

            Fade fadeOut = new Fade(Fade.OUT);
            popupWindow.setExitTransition(fadeOut);
        }

        popupWindow.showAtLocation(popupView, Gravity.CENTER,0,0);

        // Dimming has to follow showAtLocation, because it edits the layout params of the popup's
        // window, which exist only once it is shown.
        dimPopupBackground(popupWindow);
        ImageButton btnShowDialog = (ImageButton) popupView.findViewById(R.id.btn_close_disconnect_popup);
        btnShowDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        TextView skip = (TextView) popupView.findViewById(R.id.skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        final Button btn_ok = (Button) popupView.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 100);
            }
        });

    }

    /**
     * Walks up to the popup's root window view, whose nesting depends on whether a background is
     * set and on the API level. It then adds FLAG_DIM_BEHIND at 0.5 and pushes the params back
     * through WindowManager. The cast to WindowManager.LayoutParams holds only for that root view.
     */
    public static void dimPopupBackground(PopupWindow popup){
        View container;
        if (popup.getBackground() == null) {
            if (Build.VERSION.SDK_INT < 23) {
                container = popup.getContentView();
            } else {
                container = (View) popup.getContentView().getParent();
            }
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                container = (View) popup.getContentView().getParent().getParent();
            } else {
                container = (View) popup.getContentView().getParent();
            }
        }
        Context context = popup.getContentView().getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        p.dimAmount = 0.5f;
        wm.updateViewLayout(container, p);
    }

    /**
     * Calls the hidden ConnectivityManager.startTethering by reflection, passing a
     * runtime-generated subclass of the hidden callback type built by ProxyBuilder into the code
     * cache directory. Returns false if the proxy cannot be built or the method cannot be found or
     * invoked. Returns true as soon as the invoke returns, without waiting for either callback.
     */
    public boolean startTetheringViaReflection() {
        File outDir = getApplicationContext().getCodeCacheDir();

        final Object tetheringCallback;
        try {
            ProxyBuilder builder = ProxyBuilder.forClass(getTetheringCallbackClass());
            builder.dexCache(outDir);
            builder.handler(new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

                    // Both outcome callbacks are swallowed, so the tethering result never reaches
                    // this activity; any other method goes to the superclass implementation.
                    switch (method.getName()) {
                        case "onTetheringStarted":
                        case "onTetheringFailed":
                            // Do nothing
                            break;
                        default:
                            ProxyBuilder.callSuper(proxy, method, args);
                            break;
                    }
                    return null;
                }
            });
            tetheringCallback = builder.build();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        ConnectivityManager conMgr = getApplicationContext().getSystemService(ConnectivityManager.class);

        try {
            Method setWifiTethering = conMgr.getClass()
                    .getDeclaredMethod("startTethering", int.class, boolean.class, getTetheringCallbackClass(), Handler.class);
            if (setWifiTethering != null) {
                // The type argument is the ConnectivityManager.TYPE_MOBILE constant, and no
                // Handler is supplied.
                setWifiTethering.invoke(conMgr, ConnectivityManager.TYPE_MOBILE, false, tetheringCallback, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Stops the user monitor service and starts the hotspot monitor with its start-foreground
     * action. From API 26 the hotspot is already on at this point, so the session screen opens at
     * once; below that, StartHotspotTask must bring the hotspot up first.
     */
    public void launchSession() {
        /*** stop user monitor service**/
        Intent usermeterservice = new Intent(this, UserMonitorService.class);
        usermeterservice.setAction("com.pelmenix.backend.userservice.stopforeground");
        stopService(usermeterservice);
        Intent hsservice = new Intent(this, HotspotMonitorService.class);
        hsservice.setAction("com.pelmenix.backend.hsservice.action.startforeground");
        startService(hsservice);
        if (Build.VERSION.SDK_INT >= 26) {
            Intent intent = new Intent(this, FragmentSessionStarted.class);
            startActivity(intent);
            finish();
        } else {
            try {
                new StartHotspotTask().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs HotspotUtils.startHotspot off the main thread with the loading background shown. Only a
     * true result hides it, opens the session screen and finishes this activity; otherwise the
     * loading background stays up.
     */
    public class StartHotspotTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            createdbg.setVisibility(View.VISIBLE);
            hotspotImage.setVisibility(View.GONE);
            hotspotCreatedTitle.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return HotspotUtils.startHotspot(context, hotspot);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result.booleanValue()) {
                createdbg.setVisibility(View.GONE);
                Intent intent = new Intent(context, FragmentSessionStarted.class);
                startActivity(intent);
                finish();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Resets a still-PENDING stored hotspot to ACTIVE before leaving; a null status or account
     * lands in the empty catch, which skips the reset without stopping the back navigation.
     */
    @Override
    public void onBackPressed() {
        try {
            Hotspot hotspot3 = (Hotspot) CloudRepository.getInstance(this).getHotspot(userAccount.getId());
            if (hotspot3 != null) {
                if (hotspot3.getStatus().equals("PENDING")) {
                    hotspot3.setStatus("ACTIVE");
                    CloudRepository.getInstance(this).saveHotspot(hotspot3, userAccount.getId());
                }
            }
        } catch (NullPointerException e) {
        }
        super.onBackPressed();
    }

    /**
     * Same PENDING-to-ACTIVE reset as onBackPressed but with explicit null checks; it runs on
     * every destroy, including after the finish() calls in this class.
     */
    @Override
    protected void onDestroy() {
        Hotspot h = CloudRepository.getInstance(this).getHotspot(userAccount.getId());
        if (h != null) {
            if (h.getStatus() != null) {
                if (h.getStatus().equals("PENDING")) {
                    h.setStatus("ACTIVE");
                    CloudRepository.getInstance(this).saveHotspot(h, userAccount.getId());
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Asks WifiManager's hidden isWifiApEnabled by reflection; a failed lookup, access or
     * invocation, or a null result, counts as not enabled.
     */
    public boolean isHotspotEnabled() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            Method isWifiApEnabledmethod = wifi.getClass().getMethod("isWifiApEnabled");
            boolean status = (Boolean) isWifiApEnabledmethod.invoke(wifi);
            if (status) {
                return true;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

}
