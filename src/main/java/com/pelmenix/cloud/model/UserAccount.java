package com.pelmenix.cloud.model;

/**
 * The signed-in account as the services see it: only its key. The screens' richer
 * {@link com.pelmenix.cloud.profile.UserAccount} extends it, so both reach the same state.
 */
public class UserAccount {
    protected String internalId;
    protected String userId;

    /** The per-user key of the stored settings: the backend's user id, else the login name. */
    public String getId() {
        return userId != null ? userId : internalId;
    }
}
