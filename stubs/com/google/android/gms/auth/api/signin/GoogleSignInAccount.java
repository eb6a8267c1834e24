// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), not served by the
// registry. The account the picker returned.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String id, email, displayName, givenName, familyName;
    private final Uri photoUrl;

    GoogleSignInAccount(String id, String email, String displayName, String givenName, String familyName, Uri photoUrl) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.givenName = givenName;
        this.familyName = familyName;
        this.photoUrl = photoUrl;
    }

    public String getId() { return id; }
    public String getEmail() { return email; }
    public String getDisplayName() { return displayName; }
    public String getGivenName() { return givenName; }
    public String getFamilyName() { return familyName; }
    public Uri getPhotoUrl() { return photoUrl; }
}
