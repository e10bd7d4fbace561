/*
 * Reads the MIUI version name from build properties and checks it against a fixed set of accepted
 * names.
 */
package cn.soldalix.groups.utils;

import java.io.IOException;

public final class MiuiUtils {

    public static String getMiuiVersion() {
        // Stays null when the property is absent or reading the properties fails.
        String miuiVersion = null;
        try {
            miuiVersion = BuildPropReader.getInstance()
                    .getProperty("ro.miui.ui.version.name", null);
        } catch (IOException e) {
            // do nothing
        }
        return miuiVersion;
    }

    public static boolean isKnownMiuiVersion(String miuiVersion) {
        // Comparing constant-first makes a null version return false.
        return "V6".equals(miuiVersion) // MIUI Version 6
                || "V7".equals(miuiVersion) // MIUI Version 7
                || "V8".equals(miuiVersion); // MIUI Version 8
    }
}
