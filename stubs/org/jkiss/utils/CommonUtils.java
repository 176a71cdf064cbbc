/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.utils;

public class CommonUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmptyTrimmed(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Never null: a null value gives an empty string.
     */
    public static String notEmpty(String value) {
        return value == null ? "" : value;
    }
}
