// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), not served by the
// registry. The options of the sign-in request.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;

public class GoogleSignInOptions implements Api.ApiOptions.HasOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);
    final boolean requestEmail;

    private GoogleSignInOptions(boolean requestEmail) {
        this.requestEmail = requestEmail;
    }

    public static class Builder {
        private boolean requestEmail;

        public Builder(GoogleSignInOptions options) {
            requestEmail = options.requestEmail;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail);
        }
    }
}
