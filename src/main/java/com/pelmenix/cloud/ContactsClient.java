package com.pelmenix.cloud;

import android.content.Context;

import com.pelmenix.cloud.profile.ApiResponse;

import java.io.IOException;

/** The backend's contact list of an account, named by a (who, proof) pair. */
public class ContactsClient {
    private final CloudApi api;

    public ContactsClient(Context context) {
        api = new CloudApi(context);
    }

    public ApiResponse fetchContacts(String who, String proof) throws IOException {
        return api.getContacts(who, proof);
    }

    public ApiResponse fetchContactList(String countryCode, String phone) throws IOException {
        return fetchContacts(countryCode, phone);
    }

    public ApiResponse getFriends(String accountId, String sessionToken) throws IOException {
        return fetchContacts(accountId, sessionToken);
    }
}
