/*
 * Normalizes host names so that differently written forms of one host compare equal.
 */
package cn.soldalix.groups.utils;

import java.util.Locale;

/**
 * Host name helpers.
 */
public final class HostUtils {

    private HostUtils() {
    }

    /**
     * The host in a form fit for comparison: trimmed, lower case, without a trailing dot. Null
     * stays null.
     */
    public static String normalizeHost(String host) {
        if (host == null) {
            return null;
        }
        String h = host.trim().toLowerCase(Locale.US);
        // For example, " Api.Example.COM.. " becomes "api.example.com". Locale.US keeps the
        // lower-casing independent of the device language.
        while (h.endsWith(".")) {
            h = h.substring(0, h.length() - 1);
        }
        return h;
    }
}
