/*
 * Reads the wired interface's first IPv4 address and its MAC address through
 * java.net.NetworkInterface, and returns either as display text. Every failure (no interface, no
 * address, a SocketException) becomes an empty string, so callers never receive null.
 */
package cn.soldalix.vscreen.ui.device_test.info;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

/**
 * The wired (eth0) network address of this device, for the Ethernet test.
 */
public final class NetworkAddress {

    /**
     * Looked up by name on every call, so an interface that appears later is still found.
     */
    private static final String ETHERNET = "eth0";

    private NetworkAddress() {
    }

    /** The IPv4 address of eth0, or "" when it has none. */
    public static String getIpAddress() {
        try {
            NetworkInterface ni = NetworkInterface.getByName(ETHERNET);
            if (ni == null) {
                return "";
            }
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                // Only IPv4 is reported: IPv6 entries are skipped, and the first matching address
                // in the enumeration wins.
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        } catch (SocketException e) {
            // no address
        }
        return "";
    }

    /** The MAC address of eth0 as "AA:BB:CC:DD:EE:FF", or "" when unknown. */
    public static String getMacAddress() {
        try {
            NetworkInterface ni = NetworkInterface.getByName(ETHERNET);
            // getHardwareAddress may return null, for example when the caller lacks permission, so
            // null and empty both end as "".
            byte[] mac = ni == null ? null : ni.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // The mask gives 0..255, so byte 0x0A prints "0A" and byte -1 prints "FF", for
                // example "00:1A:2B:3C:4D:5E".
                sb.append(String.format(Locale.US, "%02X", b & 0xFF));
            }
            return sb.toString();
        } catch (SocketException e) {
            return "";
        }
    }
}
