package com.pelmenix.cloud.profile;

import org.json.JSONException;
import org.json.JSONObject;

/** One entry of the user's contact list: a friend, a payment record or a pending GIGA charge. */
public class ContactEntry {
    public enum Type { FRIEND, PAYMENT, GIGA }

    private String name;
    private String number;
    private String value;
    private Type type = Type.FRIEND;

    public static ContactEntry fromJson(JSONObject json) {
        ContactEntry entry = new ContactEntry();
        entry.name = json.optString("name", null);
        entry.number = json.optString("number", null);
        entry.value = json.optString("value", null);
        entry.type = Type.valueOf(json.optString("type", "FRIEND"));
        return entry;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("name", name).put("number", number).put("value", value).put("type", type.name());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setName(String name) { this.name = name; }
    public void setNumber(String number) { this.number = number; }
    public void setValue(String value) { this.value = value; }
    public void setType(Type type) { this.type = type; }
    public String name() { return name; }
    public String number() { return number; }
    public String value() { return value; }
    public Type type() { return type; }
}
