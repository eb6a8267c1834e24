package com.bradania.android.sdk.Public.Model;

/**
 * The body of the server-list request.
 */
public class UserObjectWrapper {
    public final UserObject User;

    public UserObjectWrapper(UserObject user) {
        this.User = user;
    }
}
