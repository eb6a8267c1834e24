package com.pelmenix.cloud.util;

import java.util.Locale;

/**
 * Currency codes as the backend numbers them. Code 2 is USD, which is also what the currencies
 * without their own GIGA price (GHS, any other) are charged in.
 */
public class CurrencyUtil {
    private static final String[] NAMES = {"EUR", "GBP", "USD", "HKD", "SGD", "TWD", "MYR", "MXN", "AUD", "NZD",
            "JPY", "THB", "PHP", "CHF", "CZK", "DKK", "PLN", "SEK", "IDR", "INR"};
    private static final int USD = 2;

    public static int toCode(String currency) {
        String name = currency == null ? "" : currency.trim().toUpperCase(Locale.US);
        for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equals(name)) return i;
        return USD;
    }

    public static int getCurrencyType(String currency) {
        return toCode(currency);
    }

    public static String toName(int code) {
        return code >= 0 && code < NAMES.length ? NAMES[code] : NAMES[USD];
    }
}
