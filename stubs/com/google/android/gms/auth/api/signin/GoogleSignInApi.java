// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), not served by the
// registry. The picker's answer comes back as the extras of the result intent
// (id, email, displayName, givenName, familyName, photoUrl); none means the user cancelled.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION);
    }

    public void signOut(GoogleApiClient client) {
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String id = data.getStringExtra("id");
        if (id == null) {
            return new GoogleSignInResult(null, new Status(12501));
        }
        String photo = data.getStringExtra("photoUrl");
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra("email"), data.getStringExtra("displayName"),
                data.getStringExtra("givenName"), data.getStringExtra("familyName"), photo == null ? null : Uri.parse(photo));
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }
}
