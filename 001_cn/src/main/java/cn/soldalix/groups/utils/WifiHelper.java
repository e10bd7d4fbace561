/*
 * Wraps WifiManager to switch Wi-Fi on, scan, build configurations for open, WEP or WPA networks
 * and join them. Joining runs createWifiInfo, then addNetwork, then connect with the returned
 * network id. connect(ssid, password) chains all three after enabling Wi-Fi.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi station helpers: switching Wi-Fi on, scanning, adding and joining networks.
 * <p>
 * Security types for {@link #createWifiInfo(String, String, int)} and
 * {@link #addNetwork(String, String, int)}: 1 open, 2 WEP, 3 WPA/WPA2-PSK.
 */
public class WifiHelper {

    public static final int TYPE_OPEN = 1;
    public static final int TYPE_WEP = 2;
    public static final int TYPE_WPA = 3;

    /**
     * The manager is taken from the application context, so the helper does not hold an activity.
     */
    public final WifiManager wifiManager;

    public WifiHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The IPv4 address as WifiInfo gives it (low byte first) in dotted form, e.g. "192.168.1.20".
     */
    public static String encode(int ipAddress) {
        return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "."
                + ((ipAddress >> 24) & 0xFF);
    }

    /**
     * The WEP key as WifiConfiguration takes it: a 10 or 26 digit hex key as it is, any other key
     * in quotes as an ASCII passphrase.
     */
    public static String wepKey(String password) {
        int keyLength = password != null ? password.length() : 0;
        // For example, 0123456789 (ten hex digits) is passed on as it is, while the passphrase
        // abcde is wrapped in double quotes.
        if ((keyLength == 10 || keyLength == 26) && password.matches("[0-9A-Fa-f]*")) {
            return password;
        }
        return "\"" + password + "\"";
    }

    /** The Wi-Fi IPv4 address as an int (see {@link #encode(int)}); 0 when not connected. */
    public int getIpAddress() {
        WifiInfo info = wifiManager.getConnectionInfo();
        // A null connection info gives 0, the same result as having no address.
        return info == null ? 0 : info.getIpAddress();
    }

    /** Switches Wi-Fi on if it is off. */
    public void prepareWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /** Asks for a new scan; results arrive later through {@link #getScanResults()}. */
    public void startScan() {
        wifiManager.startScan();
    }

    /** The latest scan results, never null. */
    public List<ScanResult> getScanResults() {
        List<ScanResult> results = wifiManager.getScanResults();
        // A null result from WifiManager becomes an empty list, so callers can iterate without
        // checking.
        return results != null ? results : new ArrayList<ScanResult>();
    }

    /**
     * A configuration for the network; a saved one with the same SSID is removed first.
     */
    public WifiConfiguration createWifiInfo(String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects a plain-text SSID in double quotes.
        config.SSID = "\"" + ssid + "\"";

        WifiConfiguration existing = findConfiguration(ssid);
        if (existing != null) {
            // The saved entry is removed here, before the new configuration is added, so the two
            // never exist side by side under one SSID.
            wifiManager.removeNetwork(existing.networkId);
        }

        if (type == TYPE_WEP) {
            config.wepKeys[0] = wepKey(password);
            // The WEP key goes in slot 0, with open or shared-key authentication, no WPA key
            // management, and transmit key index 0 pointing at that slot.
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        } else if (type == TYPE_WPA) {
            // The PSK is quoted so that it is taken as a passphrase, not as a raw hex key.
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            // Any type other than 2 or 3 is treated as an open network.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    private WifiConfiguration findConfiguration(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) {
            return null;
        }
        // The SSID is compared in quoted form because saved configurations store it with quotes;
        // the first match is returned.
        String quoted = "\"" + ssid + "\"";
        for (WifiConfiguration c : configs) {
            if (quoted.equals(c.SSID)) {
                return c;
            }
        }
        return null;
    }

    /** Adds the network; returns its network id, or -1 on failure. */
    public int addNetwork(WifiConfiguration config) {
        return wifiManager.addNetwork(config);
    }

    /** Adds the network (see the class comment for type); returns its id, or -1. */
    public int addNetwork(String ssid, String password, int type) {
        return addNetwork(createWifiInfo(ssid, password, type));
    }

    /** Joins the added network. */
    public boolean connect(int networkId) {
        // -1, the failure value of addNetwork, short-circuits, so enableNetwork is never asked to
        // join it. Passing true to enableNetwork also disables the other saved networks.
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }

    /**
     * Switches Wi-Fi on and joins the network (open when password is empty, WPA otherwise).
     * Returns 1 when the join was started, 0 otherwise.
     */
    public int connect(String ssid, String password) {
        prepareWifi();
        // A null or empty password picks open and anything else picks WPA; WEP is never chosen
        // here.
        int type = TextUtils.isEmpty(password) ? TYPE_OPEN : TYPE_WPA;
        return connect(addNetwork(ssid, password, type)) ? 1 : 0;
    }
}
