package com.pelmenix.cloud.profile;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's account as the backend and the screens know it. The key getters
 * (getId/getUserId/getAccountId/getUsername/usageKey/accountKey) all name the same user, and the
 * session getters (getToken/getSessionKey/getSessionToken) the same login.
 */
public class UserAccount extends com.pelmenix.cloud.model.UserAccount {
    private static final String[] FIELDS = {"internalId", "userId", "password", "type", "imei", "mobile",
            "countryCode", "email", "firstName", "lastName", "deviceId", "loginType", "profileImageUrl", "token"};
    private final JSONObject data = new JSONObject();
    private final List<ContactEntry> receiverList = new ArrayList<>();
    private transient Bitmap profileBitmap;

    private String get(String key) {
        return data.isNull(key) ? null : data.optString(key);
    }

    private void set(String key, String value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (key.equals("internalId")) internalId = value;
        if (key.equals("userId")) userId = value;
    }

    public static UserAccount fromJson(JSONObject json) {
        UserAccount account = new UserAccount();
        for (String key : FIELDS) if (json.has(key) && !json.isNull(key)) account.set(key, json.optString(key));
        JSONArray receivers = json.optJSONArray("receivers");
        for (int i = 0; receivers != null && i < receivers.length(); i++)
            account.receiverList.add(ContactEntry.fromJson(receivers.optJSONObject(i)));
        return account;
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject(data.toString());
            JSONArray receivers = new JSONArray();
            for (ContactEntry entry : receiverList) receivers.put(entry.toJson());
            return json.put("receivers", receivers);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setInternalId(String v) { set("internalId", v); }
    public void setUserId(String v) { set("userId", v); }
    public void setPassword(String v) { set("password", v); }
    public void setType(String v) { set("type", v); }
    public void setImei(String v) { set("imei", v); }
    public void setMobile(String v) { set("mobile", v); }
    public void setCountryCode(String v) { set("countryCode", v); }
    public void setEmail(String v) { set("email", v); }
    public void setFirstName(String v) { set("firstName", v); }
    public void setLastName(String v) { set("lastName", v); }
    public void setDeviceId(String v) { set("deviceId", v); }
    public void setLoginType(String v) { set("loginType", v); }
    public void setProfileImageUrl(String v) { set("profileImageUrl", v); }
    public void setProfileBitmap(Bitmap bitmap) { profileBitmap = bitmap; }
    public void setAvatar(Bitmap bitmap) { setProfileBitmap(bitmap); }

    public String getInternalId() { return internalId; }
    public String getUserId() { return getId(); }
    public String getAccountId() { return getId(); }
    public String getUsername() { return getId(); }
    public String usageKey() { return getId(); }
    public String accountKey() { return getId(); }
    public String getPassword() { return get("password"); }
    public String getType() { return get("type"); }
    public String getImei() { return get("imei"); }
    public String getMobile() { return get("mobile"); }
    public String getPhone() { return getMobile(); }
    public String getCountryCode() { return get("countryCode"); }
    /** The full number, country code first; also the user's key in the charge records. */
    public String getMsisdn() {
        return getMobile() == null ? null : (getCountryCode() == null ? "" : getCountryCode()) + getMobile();
    }
    public String phoneKey() { return getMsisdn(); }
    public String getEmail() { return get("email"); }
    public String getFirstName() { return get("firstName"); }
    public String getLastName() { return get("lastName"); }
    public String getToken() { return get("token"); }
    public String getSessionKey() { return getToken(); }
    public String getSessionToken() { return getToken(); }
    public String getProfileImageUrl() { return get("profileImageUrl"); }
    public String getAvatarUrl() { return getProfileImageUrl(); }
    public List<ContactEntry> getReceiverList() { return receiverList; }
}
