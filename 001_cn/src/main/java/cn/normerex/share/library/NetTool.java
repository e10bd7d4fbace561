/*
 * Finds this device's non-loopback IPv4 addresses and one LAN broadcast address by scanning the
 * network interfaces, and gives out the UDP ports, each of which a system property can replace.
 * One shared instance keeps the scan results in two volatile fields, and initCurrentDeviceIps
 * replaces both at the end of each scan. getLocalSegmentAddress runs that scan lazily when no
 * broadcast address is known, so callers need not scan first. getCurrentHostIps, however, stays
 * empty until some scan has run.
 */
package cn.normerex.share.library;

import cn.normerex.share.library.service.NettyUdpServerService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * This device's IPv4 addresses and the broadcast address of its LAN segment, used by the UDP
 * server (to drop its own broadcasts) and the UDP client (to broadcast).
 * <p>
 * Setting the system property {@value #PROP_TARGET_ADDRESS} (for example to 127.0.0.1) makes
 * {@link #getLocalSegmentAddress()} return that address instead, so runs and tests keep the UDP
 * traffic on loopback. Two boxes on one machine each take a port of their own:
 * {@value #PROP_SERVER_PORT} is the port this box's server listens on, {@value #PROP_TARGET_PORT}
 * the port its questions go to (both {@link NettyUdpServerService#PORT} when unset).
 */
public final class NetTool {

    /** System property that replaces the broadcast address. */
    public static final String PROP_TARGET_ADDRESS = "cn.normerex.udp.target";

    /** System property that replaces the port the UDP server listens on. */
    public static final String PROP_SERVER_PORT = "cn.normerex.udp.port";

    /** System property that replaces the port the UDP client sends to. */
    public static final String PROP_TARGET_PORT = "cn.normerex.udp.target.port";

    /**
     * Fallback when no property is set and no scanned interface reported a broadcast address.
     */
    private static final String LIMITED_BROADCAST = "255.255.255.255";

    /**
     * Built eagerly when the class loads, so getInstance needs no locking.
     */
    private static final NetTool INSTANCE = new NetTool();

    /**
     * Replaced as a whole and never modified in place: readers get either the previous
     * unmodifiable set or the new one.
     */
    private volatile Set<String> currentHostIps = Collections.emptySet();

    /**
     * Null until a scan finds a broadcast address; getLocalSegmentAddress treats null as a reason
     * to scan again.
     */
    private volatile String segmentAddress;

    private NetTool() {
    }

    public static NetTool getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the IPv4 addresses of the interfaces that are up (loopback left out) and the broadcast
     * address of the first of them. Call again when the network changes.
     */
    public void initCurrentDeviceIps() {
        // Results collect in locals and are published only at the end, so a concurrent reader
        // never sees a half-built set.
        Set<String> ips = new HashSet<String>();
        String broadcast = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the device has no interfaces; that case is
            // treated as an empty list.
            for (NetworkInterface ni : interfaces == null
                    ? Collections.<NetworkInterface>emptyList() : Collections.list(interfaces)) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress address = ia.getAddress();
                    // IPv6 addresses are skipped, since only IPv4 has broadcast addresses.
                    if (!(address instanceof Inet4Address)) {
                        continue;
                    }
                    ips.add(address.getHostAddress());
                    if (broadcast == null && ia.getBroadcast() != null) {
                        broadcast = ia.getBroadcast().getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // No interface list: keep what was found.
        }
        // This also runs after a SocketException, so whatever was found before the failure
        // replaces the previous scan, possibly with an empty set and a null broadcast.
        currentHostIps = Collections.unmodifiableSet(ips);
        segmentAddress = broadcast;
    }

    /** The IPv4 addresses found by the last {@link #initCurrentDeviceIps()}. */
    public Set<String> getCurrentHostIps() {
        return currentHostIps;
    }

    /**
     * The broadcast address of this device's LAN segment (e.g. 192.168.1.255), or
     * 255.255.255.255 when none is known. The system property {@value #PROP_TARGET_ADDRESS}
     * overrides it.
     */
    public String getLocalSegmentAddress() {
        // The property wins before any scan is made; an empty value counts as unset.
        String target = System.getProperty(PROP_TARGET_ADDRESS);
        if (target != null && target.length() > 0) {
            return target;
        }
        // While no broadcast address has ever been found, every call scans the interfaces again.
        if (segmentAddress == null) {
            initCurrentDeviceIps();
        }
        // Read into a local once, so the null check and the return see the same value even if
        // another thread rescans meanwhile.
        String address = segmentAddress;
        return address != null ? address : LIMITED_BROADCAST;
    }

    /** The port the UDP server listens on: {@value #PROP_SERVER_PORT} or 2233. */
    public int getServerPort() {
        // Integer.getInteger falls back to the default both when the property is missing and when
        // it is not a valid integer.
        return Integer.getInteger(PROP_SERVER_PORT, NettyUdpServerService.PORT);
    }

    /** The port the UDP client sends to: {@value #PROP_TARGET_PORT} or 2233. */
    public int getTargetPort() {
        return Integer.getInteger(PROP_TARGET_PORT, NettyUdpServerService.PORT);
    }
}
