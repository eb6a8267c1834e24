package app.util;

/** Preference keys made of a prefix and an id, e.g. "SPROBE_JOB_SUCCESS_LAST_TIME" + job id. */
public final class KeyFormatter {
    private KeyFormatter() {
    }

    public static String join(String prefix, String id) {
        return prefix + id;
    }
}
