package speedtest.handlers;

import android.os.Bundle;

/**
 * Small string and bundle helpers of the speed tests.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /** A builder that starts with base and then part, for appending further query values. */
    public static StringBuilder builderWith(String base, String part) {
        return new StringBuilder().append(base).append(part);
    }

    public static String concat(String prefix, int value) {
        return prefix + value;
    }

    public static String withParam(String base, String name, String value) {
        return base + name + value;
    }

    public static Bundle bundleOf(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }
}
