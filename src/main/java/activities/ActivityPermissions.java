package activities;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/** The SDK's permission request (BradaniaSDK.askPermissions): the activity gets the answer in onRequestPermissionsResult. */
public final class ActivityPermissions {
    private ActivityPermissions() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
