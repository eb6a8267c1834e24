package com.pelmenix.cloud.model;

/** One day's signature: the hash algorithm the backend named for the day and the hex digest. */
public class SignatureInfo {
    private final String hashAlgorithm;
    private final String signature;

    public SignatureInfo(String hashAlgorithm, String signature) {
        this.hashAlgorithm = hashAlgorithm;
        this.signature = signature;
    }

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    public String getSignature() {
        return signature;
    }
}
