package com.pelmenix.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.mellaren.R;
import com.pelmenix.cloud.profile.ApiResponse;
import com.pelmenix.cloud.profile.UserAccount;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP client of the app's own backend. Its base address is the "cloud_base_url" setting (the
 * "settings" preferences), else the string resource of that name. Each call posts form fields and
 * reads a JSON answer; a call on data names its account with a pair of (who, proof) values.
 */
public class CloudApi {
    private final Context context;

    public CloudApi(Context context) {
        this.context = context.getApplicationContext();
    }

    String baseUrl() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("cloud_base_url", context.getString(R.string.cloud_base_url));
    }

    /** Posts the fields given as name, value, name, value ... to path. */
    public ApiResponse post(String path, Object... fields) throws IOException {
        Uri.Builder form = new Uri.Builder();
        for (int i = 0; i + 1 < fields.length; i += 2)
            if (fields[i + 1] != null) form.appendQueryParameter((String) fields[i], String.valueOf(fields[i + 1]));
        String query = form.build().getEncodedQuery();
        return send(path, "application/x-www-form-urlencoded", (query == null ? "" : query).getBytes(StandardCharsets.UTF_8));
    }

    private ApiResponse send(String path, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        int status = c.getResponseCode();
        return new ApiResponse(status, new String(read(c, status), StandardCharsets.UTF_8));
    }

    private static byte[] read(HttpURLConnection c, int status) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            byte[] chunk = new byte[8192];
            for (int n; in != null && (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        } finally {
            c.disconnect();
        }
        return buffer.toByteArray();
    }

    public ApiResponse checkUser(String internalId) throws IOException {
        return post("user/check", "id", internalId);
    }

    public ApiResponse checkAccount(String internalId) throws IOException {
        return checkUser(internalId);
    }

    public ApiResponse register(UserAccount account) throws IOException {
        return post("user/register", "account", account.toJson());
    }

    /** The password sent stays on the returned user, which later calls present as its proof. */
    public ApiResponse login(String username, String internalId, String password) throws IOException {
        ApiResponse response = post("user/login", "username", username, "id", internalId, "password", password);
        if (response.isSuccess()) response.getUser().setPassword(password);
        return response;
    }

    /** Completes or changes the account; one not yet kept is made. */
    public ApiResponse updateAccount(UserAccount account) throws IOException {
        return post("user/update", "account", account.toJson());
    }

    public ApiResponse updateProfile(UserAccount account) throws IOException {
        return updateAccount(account);
    }

    public ApiResponse fetchProfile(String who, String proof) throws IOException {
        return post("user/profile", "id", who, "key", proof);
    }

    public ApiResponse getProfile(String accountId, String sessionToken) throws IOException {
        return fetchProfile(accountId, sessionToken);
    }

    public ApiResponse getContacts(String who, String proof) throws IOException {
        return post("contacts", "id", who, "key", proof);
    }

    /** The image at url (an address of the backend), or null where there is none. */
    public byte[] downloadAvatar(String who, String proof, String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(Uri.parse(url).buildUpon()
                .appendQueryParameter("id", who).appendQueryParameter("key", proof).build().toString()).openConnection();
        int status = c.getResponseCode();
        byte[] bytes = read(c, status);
        return status == HttpURLConnection.HTTP_OK ? bytes : null;
    }

    public byte[] downloadImage(String accountId, String sessionToken, String url) throws IOException {
        return downloadAvatar(accountId, sessionToken, url);
    }

    public ApiResponse uploadImage(Bitmap bitmap) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return send("image/upload", "image/png", png.toByteArray());
    }

    public ApiResponse getStripeSession(String who, String proof, int amount, int currencyPrice, String currency) throws IOException {
        return post("stripe/session", "id", who, "key", proof, "amount", amount, "price", currencyPrice, "currency", currency);
    }

    public ApiResponse createHotspot(String who, String proof, String timeZone, int price, String ssid, int currencyCode,
                                     String mac, double latitude, double longitude, String deviceType) throws IOException {
        return post("hotspot/create", "id", who, "key", proof, "tz", timeZone, "price", price, "ssid", ssid,
                "currency", currencyCode, "mac", mac, "lat", latitude, "lng", longitude, "device", deviceType);
    }

    public ApiResponse fetchBalance(String who, String proof) throws IOException {
        return post("balance", "id", who, "key", proof);
    }
}
