package permissions;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** The SDK's permission check: PERMISSION_GRANTED or PERMISSION_DENIED for the app. */
public final class PermissionHelper {
    private PermissionHelper() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
