/*
 * Runs the startup checks before the app's first real screen. onCreate registers with the WeChat
 * SDK, fills the permission list and starts InitTask. On the UI thread the task checks location
 * permissions, then location settings, then Google Play services. Off the UI thread it looks up
 * signatures for today and tomorrow and refreshes them when needed. Dialogs return through
 * onRequestPermissionsResult with code 0 and onActivityResult with codes 1 and 2, and each resumes
 * the chain at the matching step. The chain ends by opening the sign-in screen or the main screen,
 * depending on whether CloudSession holds a current user.
 */
package com.pelmenix.simplify;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.pelmenix.cloud.SimplifySecretKeys;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.model.SignatureInfo;
import com.pelmenix.cloud.util.HotspotUtils;
import com.pelmenix.cloud.util.SignatureVerifier;
import com.mellaren.R;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SplashActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Public and static, so it can be reached without an instance of this activity; each
     * registerWeChat call replaces it.
     */
    public static IWXAPI wxApi;

    /**
     * Null until onCreate assigns the coarse and fine location permissions. Both checkPermissions
     * and onRequestPermissionsResult loop over it, so either would throw a NullPointerException if
     * it ran before that assignment.
     */
    private String[] requiredPermissions = null;

    /**
     * Every route forward ends here, so Firebase and the Play Integrity App Check provider are set
     * up on each of them just before leaving. finish removes the splash from the back stack, so
     * Back from the next screen does not return to it.
     */
    private void goToNextScreen()
    {
        FirebaseApp.initializeApp(SplashActivity.this);
        FirebaseAppCheck.getInstance().installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance());
        Intent go = null;
        if (CloudSession.getInstance(this).getCurrentUser() == null) {
            go = new Intent(this, SignInActivity.class);
        } else {
            go = new Intent(this, MainActivity2.class);
        }
        startActivity(go);
        finish();
    }

    private void registerWeChat()
    {
        // The same app id string is used here, in the registerApp call below and in the refresh
        // receiver, so all three must stay in step.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        // Register the app id again whenever WeChat broadcasts a refresh
        registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                wxApi.registerApp("YOUR_WECHAT_APP_ID");
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));

    }

    /**
     * Builds and connects a GoogleApiClient whose callbacks are the empty methods below. When
     * HotspotUtils reports a connected hotspot, the location settings and Play services checks are
     * both skipped and navigation happens at once.
     */
    private void checkLocationSettings()
    {
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();

        if (HotspotUtils.getConnectedHotspot(this) == null)
        {
            // A default LocationRequest is enough here; the settings API only uses it to judge
            // whether the device's location settings can satisfy a request.
            LocationRequest mLocationRequest = LocationRequest.create();

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequest);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    Status status = locationSettingsResult.getStatus();

                    switch (status.getStatusCode()) {
                        // The settings are already adequate, so the flow moves on to the Play
                        // services check.
                        case LocationSettingsStatusCodes.SUCCESS:
                            checkPlayServices();
                            break;
                        // Shows the system dialog that lets the user change the settings; its
                        // outcome arrives in onActivityResult with request code 1.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                status.startResolutionForResult(SplashActivity.this, 1);
                            } catch (IntentSender.SendIntentException e) {
                            }
                            break;
                        // The settings cannot be changed from here, so the splash closes without
                        // opening any further screen.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            finish();
                            break;
                    }
                }
            });
        } else {
            goToNextScreen();
        }
    }

    /**
     * Returns true below API 23, where permissions are granted at install, or when nothing is
     * missing. Otherwise it starts the runtime request and returns false, so the caller stops and
     * onRequestPermissionsResult resumes the flow. Example: coarse granted and fine denied gives
     * permissionNeeded = [ACCESS_FINE_LOCATION], so only fine location is requested.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        ArrayList<String> permissionNeeded = new ArrayList<>();
        ArrayList<String> permissionNeedRationale = new ArrayList<>();

        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(SplashActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(permission);
                // Collects missing permissions for which the system does not advise showing a
                // rationale.
                if (!shouldShowRequestPermissionRationale(permission)) {
                    permissionNeedRationale.add(permission);
                }
            }
        }

        if (permissionNeeded.size() == 0)
            return true;

        final StringBuffer buffer = new StringBuffer();

        buffer.append(getString(R.string.request_general) + "\n");
        for (String permission : permissionNeedRationale) {
            if (permission.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                buffer.append("ACCESS_COARSE_LOCATION" + "\n");
            }
            if (permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                buffer.append("ACCESS_FINE_LOCATION" + "\n");
            }
        }

        // Request code 0 must match the case handled in onRequestPermissionsResult.
        requestPermissions(permissionNeeded.toArray(new String[permissionNeeded.size()]), 0);

        return false;
    }

    /**
     * A user-resolvable error shows Google's dialog with request code 2, which is handled in
     * onActivityResult. SUCCESS navigates onward. A code that is neither resolvable nor SUCCESS
     * leads to no further step.
     */
    private void checkPlayServices() {
        final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(SplashActivity.this);
        if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
            GoogleApiAvailability.getInstance().getErrorDialog(SplashActivity.this, resultCode, 2).show();
        } else if (resultCode == ConnectionResult.SUCCESS) {
            goToNextScreen();
        }
    }

    /**
     * Required by the two listener interfaces; nothing in the startup flow depends on these
     * callbacks.
     */
    @Override
    public void onConnected(Bundle connectionHint) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    /**
     * onPreExecute runs on the UI thread inside execute(), before doInBackground starts.
     * Navigation can therefore happen while the signature work is still running, and nothing waits
     * for its result.
     */
    private class InitTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                Date now = new Date();

                Calendar c = Calendar.getInstance();
                c.setTime(now);
                // Calendar.add rolls over month and year boundaries, so the 31st of a month
                // becomes the 1st of the next.
                c.add(Calendar.DATE, 1);
                Date tomorrow = c.getTime();

                SimplifySecretKeys ks = new SimplifySecretKeys();
                SignatureVerifier signatureVerifier = new SignatureVerifier(SplashActivity.this, ks.decodeCodeBookKey());
                SignatureInfo signatureSigned = signatureVerifier.getSignature(now);
                // Only today's signature has its hash algorithm checked; tomorrow's only needs to
                // be non-null. Example: today's uses "sha256", which is not among the four
                // accepted names, so a refresh runs.
                SignatureInfo signatureUnsigned = signatureVerifier.getSignature(tomorrow);
                // Refresh when a signature for today or tomorrow is missing or uses an unexpected hash
                if (signatureSigned == null || signatureUnsigned == null ||
                        !(
                                (signatureSigned.getHashAlgorithm().equals("blake2b512")
                                        || signatureSigned.getHashAlgorithm().equals("whirlpool")
                                        || signatureSigned.getHashAlgorithm().equals("sha512")
                                        || signatureSigned.getHashAlgorithm().equals("sha3-512")
                                )

                        )
                ) {
                    signatureVerifier.refreshSignatures();
                }
            } catch (IOException | UnsatisfiedLinkError e) {
                // An IOException from lookup or refresh, or a missing native key library, ends the
                // task with an error string instead of "OK".
                return getString(R.string.no_code_error);
            }
            // Returned after successful lookups, whether or not a refresh took place.
            return "OK";
        }

        @Override
        protected void onPreExecute() {
            // When permissions are missing, the request is already in flight. The flow continues
            // from onRequestPermissionsResult, which goes straight to checkLocationSettings.
            if (!checkPermissions()) {
                return;
            }

            // Below API 23 the location settings and Play services checks are skipped entirely.
            if (Build.VERSION.SDK_INT < 23) {
                goToNextScreen();
            } else {
                checkLocationSettings();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            result.equals("OK");
        }
    }

    /**
     * Code 1 comes from the location-settings dialog: RESULT_OK continues to the Play services
     * check, and any other result, cancel included, closes the splash. Code 2 comes from the Play
     * services error dialog and leads to the store page for Google Play services.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final LocationSettingsStates states = LocationSettingsStates.fromIntent(data);
        switch (requestCode) {
            case 1: // Location
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        checkPlayServices();
                        break;
                    default:
                        finish();
                        break;
                }
                break;
            case 2: // Google Play
                if (requestCode == 2) {
                    // Open the Play Store page of Google Play services
                    try {
                        // The market: scheme needs an app that handles it. When none does,
                        // ActivityNotFoundException is thrown and the https page is opened
                        // instead.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.google.android.gms")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerWeChat();

        // Must be assigned before execute below, because execute runs onPreExecute synchronously
        // on this thread and that reads the array.
        requiredPermissions = new String[] {
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION
        };

        InitTask initTask = new InitTask();
        initTask.execute();

    }

    /**
     * Rechecks the current grants instead of reading grantResults. If all are granted, the flow
     * continues to the location settings check. If any is still denied, the task is sent to the
     * back and the splash finishes. Example: the user grants coarse but denies fine, so
     * permissionNeeded = [ACCESS_FINE_LOCATION] and the app leaves.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode) {
            case 0: {

                // Initial array to store permission are not grant
                final ArrayList<String> permissionNeeded = new ArrayList<>();

                // Loop each for app requirement
                for (String permission : requiredPermissions) {
                    if (ContextCompat.checkSelfPermission(SplashActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionNeeded.add(permission);
                    }
                }

                if (permissionNeeded.size() == 0)
                {
                    checkLocationSettings();
                } else {
                    moveTaskToBack(true);
                    finish();
                }
            }
        }
    }
}
