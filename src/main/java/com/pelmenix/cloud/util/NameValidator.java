package com.pelmenix.cloud.util;

/** A device name that marks a Simplify user: "<name>@Simplify", without spaces. */
public class NameValidator {
    public static boolean isValid(String name) {
        return name != null && name.matches("(?i)[^\\s@]+@simplify");
    }
}
