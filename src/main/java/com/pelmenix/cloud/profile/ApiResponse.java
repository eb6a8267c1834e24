package com.pelmenix.cloud.profile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The backend's answer to one call: its HTTP status and JSON body. */
public class ApiResponse {
    private final int status;
    private final JSONObject body;
    private UserAccount user;

    public ApiResponse(int status, String text) {
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            json = new JSONObject();
            try {
                json.put("error", text);
            } catch (JSONException ignored) {
            }
        }
        this.status = status;
        this.body = json;
    }

    /** A body that says success under an HTTP error status counts as a failure. */
    public void validate() {
        if (status / 100 != 2) body.remove("success");
    }

    public void prepare() {
        validate();
    }

    public JSONObject json() { return body; }

    public boolean isSuccess() { return body.optBoolean("success"); }
    public boolean isSuccessful() { return isSuccess(); }
    public boolean isRegistered() { return body.optBoolean("registered"); }
    public boolean isServerError() { return status >= 500; }

    public String getErrorMessage() { return body.optString("error", "HTTP " + status); }
    public String getError() { return getErrorMessage(); }
    public String getMessage() { return getErrorMessage(); }

    /** The same instance on every call, so changes made to it are kept. */
    public UserAccount getUser() {
        if (user == null && body.has("user")) user = UserAccount.fromJson(body.optJSONObject("user"));
        return user;
    }

    public Profile getProfile() { return Profile.fromJson(body.optJSONObject("profile")); }
    public Profile getProfileData() { return getProfile(); }
    public String getToken() { return body.optString("token", null); }
    public String getImageUrl() { return body.optString("imageUrl", null); }
    public String getSessionId() { return body.optString("sessionId", null); }
    public Hotspot getHotspot() { return body.has("hotspot") ? Hotspot.fromJson(body.optJSONObject("hotspot")) : null; }

    public List<ContactEntry> getContacts() {
        List<ContactEntry> list = new ArrayList<>();
        JSONArray array = body.optJSONArray("contacts");
        for (int i = 0; array != null && i < array.length(); i++) list.add(ContactEntry.fromJson(array.optJSONObject(i)));
        return list;
    }

    public List<ContactEntry> getContactList() { return getContacts(); }

    public double gigaAmount() { return body.optDouble("gigaAmount", 0); }
    public int gigaAccumulated() { return body.optInt("gigaAccumulated"); }
    public long totalUsage() { return body.optLong("totalUsage"); }
    public long totalSell() { return body.optLong("totalSell"); }
    public double totalUsageGiga() { return body.optDouble("totalUsageGiga", 0); }
}
