package com.pelmenix.cloud.profile;

import org.json.JSONException;
import org.json.JSONObject;

/** The seller's hotspot: SSID and password from the backend, status, price and currency. */
public class Hotspot extends com.pelmenix.cloud.model.Hotspot {
    private int price;
    private String currency = "USD";

    public static Hotspot fromJson(JSONObject json) {
        Hotspot h = new Hotspot();
        h.ssid = json.optString("ssid", null);
        h.password = json.optString("password", null);
        h.status = json.optString("status", null);
        h.price = json.optInt("price");
        h.currency = json.optString("currency", "USD");
        return h;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("ssid", ssid).put("password", password).put("status", status)
                    .put("price", price).put("currency", currency);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getPassword() { return password; }
    public void setStatus(String status) { this.status = status; }
    public void setPrice(int price) { this.price = price; }
    public void setCurrency(String currency) { this.currency = currency; }

    /** "<currency>_<price>", e.g. "USD_5". */
    public String getPriceInfo() {
        return currency + "_" + price;
    }
}
