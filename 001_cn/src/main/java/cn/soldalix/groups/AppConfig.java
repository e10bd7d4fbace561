/*
 * Holds compile-time constants that fix this build's release channel, status-bar behaviour, MQTT
 * user-name mapping and optional features; everything is static and nothing is instantiated.
 */
package cn.soldalix.groups;

/**
 * Settings fixed at build time for this flavour of the app.
 */
public final class AppConfig {

    /** The release channel; its name leads the version part of the User-Agent. */
    public static final Channel channel = Channel.VBOX;

    /** Whether screens may tint the status bar (see StatusBarHelper). */
    public static final boolean statusBarTint = true;

    /** Whether the status-bar tint check looks at the MIUI version (see Utility). */
    public static final boolean miuiCheckEnabled = true;

    /** Maps the signed-in user name to the MQTT user name; null keeps the user name. */
    public static final UserNameMapper userNameMapper = new UserNameMapper() {
        @Override
        public String map(String userName) {
            // Returns the name unchanged, so the MQTT user name equals the signed-in user name.
            return userName;
        }
    };

    private AppConfig() {
    }

    public enum Channel {
        /**
         * getName gives "VBox", and that text is what callers use rather than the constant's name
         * VBOX.
         */
        VBOX("VBox");

        private final String name;

        Channel(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public interface UserNameMapper {
        String map(String userName);
    }

    /**
     * Optional features of this flavour.
     */
    public static final class Features {

        /**
         * Private, because Features only groups static switches.
         */
        private Features() {
        }

        /** The business server is always reached over plain http, whatever scheme it was given with. */
        public static boolean useHttpBase() {
            // Each switch returns a constant, so a feature can only change with a rebuild.
            return false;
        }

        /** The stored login account carries colour settings that are restored with it. */
        public static boolean hasExtraSettings() {
            return true;
        }

        /** The skin sent with the VBox authorisation is kept in the session. */
        public static boolean isSkinEnabled() {
            return true;
        }

        /** Title bars take their colours from the session's theme. */
        public static boolean isThemeEnabled() {
            return true;
        }
    }
}
