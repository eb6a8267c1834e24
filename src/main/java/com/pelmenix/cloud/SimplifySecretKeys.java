/*
 * Base64-decodes three strings supplied by native methods and reads the bytes as UTF-8 text. The
 * constructor loads the native library, so an instance must exist before any decode call reaches
 * the native methods.
 */
package com.pelmenix.cloud;

import android.util.Base64;

import java.nio.charset.Charset;

public final class SimplifySecretKeys {

    public SimplifySecretKeys() {
        System.loadLibrary("");
    }

    public final String decodeBasicAuth() {
        // Appending an empty string turns a null native result into the text "null" rather than
        // passing null to the decoder.
        String basicAuthCredential = getBasicAuthCredential() + "";
        return decodeBase64(basicAuthCredential);
    }

    public final String decodeBase64(String msg) {
        byte[] bytes = Base64.decode(msg, 0);
        Charset forName = Charset.forName("UTF-8");
        return new String(bytes, forName);
    }

    public final String decodeCodeBookKey() {
        String codeBookKey = getCodeBookKey() + "";
        return decodeBase64(codeBookKey);
    }

    public final String decodeKeys() {
        String keys = getKeys() + "";
        return decodeBase64(keys);
    }

    private final native String getBasicAuthCredential();

    private final native String getCodeBookKey();

    private final native String getKeys();
}
