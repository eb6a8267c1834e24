package com.pelmenix.cloud.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmenix.cloud.CloudApi;
import com.pelmenix.cloud.model.SignatureInfo;
import com.pelmenix.cloud.profile.ApiResponse;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * The daily signatures: the backend names a hash algorithm for each day, and the day's signature
 * is that hash of the code-book key followed by the day (yyyyMMdd), kept on the device.
 */
public class SignatureVerifier {
    private final Context context;
    private final String codeBookKey;
    private final SharedPreferences prefs;

    public SignatureVerifier(Context context, String codeBookKey) {
        this.context = context.getApplicationContext();
        this.codeBookKey = codeBookKey;
        prefs = context.getSharedPreferences("signatures", Context.MODE_PRIVATE);
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
    }

    /** The hex digest, or null where the key is missing or the platform lacks the algorithm. */
    String sign(String algorithm, String day) {
        if (codeBookKey == null) return null;
        try {
            String name = algorithm.equals("sha512") ? "SHA-512" : algorithm.equals("sha3-512") ? "SHA3-512" : algorithm;
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(name).digest((codeBookKey + day).getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** The day's kept signature if it still matches the key, else null. */
    public SignatureInfo getSignature(Date date) {
        String kept = prefs.getString(day(date), null);
        if (kept == null) return null;
        String[] parts = kept.split(":", 2);
        String expected = sign(parts[0], day(date));
        return expected != null && expected.equals(parts[1]) ? new SignatureInfo(parts[0], parts[1]) : null;
    }

    /** Asks the backend for the coming days' algorithms and keeps their signatures. */
    public void refreshSignatures() throws IOException {
        ApiResponse response = new CloudApi(context).post("signatures", "from", day(new Date()));
        if (!response.isSuccess()) throw new IOException(response.getErrorMessage());
        JSONObject days = response.json().optJSONObject("days");
        SharedPreferences.Editor editor = prefs.edit();
        for (Iterator<String> it = days == null ? null : days.keys(); it != null && it.hasNext(); ) {
            String day = it.next();
            String signature = sign(days.optString(day), day);
            if (signature != null) editor.putString(day, days.optString(day) + ":" + signature);
        }
        editor.apply();
    }
}
