package com.pelmenix.cloud.profile;

import org.json.JSONObject;

/** The profile the backend keeps beside the account: the seller's merchant id, if any. */
public class Profile {
    private final String merchantId;

    public Profile(String merchantId) {
        this.merchantId = merchantId;
    }

    public static Profile fromJson(JSONObject json) {
        return new Profile(json == null || json.isNull("merchantId") ? null : json.optString("merchantId"));
    }

    public String getMerchantId() {
        return merchantId;
    }
}
