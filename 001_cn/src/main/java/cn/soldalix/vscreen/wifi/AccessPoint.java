/*
 * Models one Wi-Fi network in a list, built from a scan result or from a saved configuration, and
 * orders points so the connected one comes first. Scan results set security, PSK variant and
 * signal, and leave networkId at -1. Saved configurations set the network id and store
 * Integer.MAX_VALUE as level for an unknown signal. Later scans merge in through matchesScan and
 * connection updates through updateConnectionInfo, and both feed compareTo, equals and hashCode.
 */
package cn.soldalix.vscreen.wifi;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.util.Log;

public class AccessPoint implements Comparable<AccessPoint> {

    public enum PskType {
        UNKNOWN,
        WPA,
        WPA2,
        WPA_WPA2
    }
    static final int SECURITY_NONE = 0;
    static final int SECURITY_WEP = 1;

    static final int SECURITY_PSK = 2;

    static final int SECURITY_EAP = 3;

    String ssid;
    /**
     * Holds one of the SECURITY_ constants.
     */
    int security;
    int networkId;
    boolean selected = false;

    private WifiInfo wifiInfo;
    private NetworkInfo.DetailedState detailedState;
    PskType pskType = PskType.UNKNOWN;

    /**
     * Raw RSSI in dBm, or Integer.MAX_VALUE when no signal is known.
     */
    private int level;
    private WifiConfiguration config;

    AccessPoint(ScanResult result) {
        updateFromScanResult(result);
        refresh();
    }

    /**
     * 配置已保存
     * @param config
     */
    AccessPoint(WifiConfiguration config) {
        loadConfig(config);
        refresh();
    }

    private void loadConfig(WifiConfiguration config) {
        ssid = (config.SSID == null ? "" : stripQuotes(config.SSID));
        String bssid = config.BSSID;
        security = getSecurity(config);
        networkId = config.networkId;
        // With Integer.MAX_VALUE, compareTo sorts this point after reachable ones and getLevel
        // reports -1.
        level = Integer.MAX_VALUE;
        this.config = config;

    }

    /**
     * 获取配置的安全机制
     * @param config
     * @return
     */
    static int getSecurity(WifiConfiguration config) {
        // PSK is checked first, so a configuration allowing both PSK and EAP counts as PSK; WEP
        // depends only on a stored first key.
        if (config.allowedKeyManagement.get(android.net.wifi.WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return SECURITY_PSK;
        } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
                config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return SECURITY_EAP;
        } else {
            return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
        }
    }

    /**
     * 去除两端引号
     * @param string
     * @return
     */
    static String stripQuotes(String string) {
        int length = string.length();
        // Strips only a matching pair of quotes: "\"Home\"" becomes Home, while a lone quote or an
        // unquoted name comes back unchanged.
        if ((length > 1) &&
                (string.charAt(0) == '"') &&
                (string.charAt(length - 1) == '"')) {
            return string.substring(1, length - 1);
        }
        return string;
    }

    private static int getSecurity(ScanResult result) {
        // Substring checks on the capabilities text, with WEP tested first: "[WPA2-PSK-CCMP][ESS]"
        // contains PSK and gives SECURITY_PSK, and text with none of the three gives
        // SECURITY_NONE.
        if (result.capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (result.capabilities.contains("PSK")) {
            return SECURITY_PSK;
        } else if (result.capabilities.contains("EAP")) {
            return SECURITY_EAP;
        }

        return SECURITY_NONE;
    }


    /**
     * 设置详细配置信息
     * @param result
     */
    private void updateFromScanResult(ScanResult result) {
        ssid = result.SSID;
        String bssid = result.BSSID;
        security = getSecurity(result);
        boolean wpsAvailable = (security != SECURITY_EAP) && result.capabilities.contains("WPS");
        if (security == SECURITY_PSK) {
            // pskType stays UNKNOWN for non-PSK networks.
            pskType = parsePskType(result);
        }

        // -1 equals WifiConfiguration.INVALID_NETWORK_ID, so compareTo treats the point as
        // unconfigured.
        networkId = -1;
        level = result.level;
    }

    /**
     * 解析PSK类型
     * @param result
     * @return
     */
    private static PskType parsePskType(ScanResult result) {
        // "WPA2-PSK" does not contain "WPA-PSK", so "[WPA2-PSK-CCMP]" gives WPA2 and
        // "[WPA-PSK-TKIP][WPA2-PSK-CCMP]" gives WPA_WPA2.
        boolean wpa = result.capabilities.contains("WPA-PSK");
        boolean wpa2 = result.capabilities.contains("WPA2-PSK");
        if(wpa2 && wpa) {
            return PskType.WPA_WPA2;
        } else if(wpa2) {
            return PskType.WPA2;
        } else if(wpa) {
            return PskType.WPA;
        } else {
            Log.w("AccessPoint", "Received abnormal flag string: " + result.capabilities);
            return PskType.UNKNOWN;
        }
    }

    /**
     * 刷新状态，目前无操作
     */
    private void refresh() {

    }


    /**
     * Each rule decides only when the two points differ on it; ties fall through to the next:
     * connected, reachable, configured, stronger signal, then SSID ignoring case.
     */
    @Override
    public int compareTo(@NonNull AccessPoint accessPoint) {
        // Active one goes first.
        if (wifiInfo != null && accessPoint.wifiInfo == null) return -1;
        if (wifiInfo == null && accessPoint.wifiInfo != null) return 1;

        // Reachable one goes before unreachable one.
        if (level != Integer.MAX_VALUE && accessPoint.level == Integer.MAX_VALUE) return -1;
        if (level == Integer.MAX_VALUE && accessPoint.level != Integer.MAX_VALUE) return 1;

        // Configured one goes before unconfigured one.
        if (networkId != WifiConfiguration.INVALID_NETWORK_ID && accessPoint.networkId == WifiConfiguration.INVALID_NETWORK_ID)
            return -1;
        if (networkId == WifiConfiguration.INVALID_NETWORK_ID && accessPoint.networkId != WifiConfiguration.INVALID_NETWORK_ID)
            return 1;

        // Sort by signal strength.
        int difference = WifiManager.compareSignalLevel(accessPoint.level, level);
        if (difference != 0) {
            return difference;
        }
        // Sort by ssid.
        return ssid.compareToIgnoreCase(accessPoint.ssid);
    }

    /**
     * 为开放网络创建配置
     */
    protected void prepareConfig() {
        // Only open networks get a generated configuration, and an existing configuration is kept.
        if (security != SECURITY_NONE) {
            throw new IllegalStateException();
        }
        if (this.config != null) {
            return;
        }

        this.config = new WifiConfiguration();
        // WifiConfiguration expects a plain-text SSID wrapped in double quotes.
        this.config.SSID = quoteSsid(ssid);
        this.config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    }

    /**
     * 添加引号
     * @param ssid
     * @return
     */
    static String quoteSsid(String ssid) {
        return '"' + ssid + '"';
    }

    /**
     * 设置链接信息
     * @param info
     * @param state
     */
    void updateConnectionInfo(WifiInfo info, NetworkInfo.DetailedState state) {
        // Only info whose network id matches this configured point is taken; a scan-only point
        // with id -1 never matches.
        if (info != null && networkId != WifiConfiguration.INVALID_NETWORK_ID &&
                networkId == info.getNetworkId()) {
            WifiInfo previousInfo = wifiInfo;
            // The live RSSI replaces the stored level, so a saved point becomes reachable in
            // compareTo.
            level = info.getRssi();
            wifiInfo = info;
            detailedState = state;
        } else if (wifiInfo != null) {
            // Another network is active, so this point drops its connected state; if it had none,
            // the else branch returns and refresh is skipped.
            wifiInfo = null;
            detailedState = null;
        }else {
            return;
        }
        refresh();
    }

    boolean matchesScan(ScanResult result) {
        if (ssid.equals(result.SSID) && security == getSecurity(result)) {
            // Keeps the stronger of the stored and the scanned signal.
            if (WifiManager.compareSignalLevel(result.level, level) > 0) {
                level = result.level;
            }

            if (security == SECURITY_PSK) {
                pskType = parsePskType(result);
            }

            refresh();
            return true;
        }

        return false;
    }

    WifiConfiguration getConfig() {
        return config;
    }

    /**
     * 获取信号强度
     * @return
     */
    public int getLevel() {
        if (level == Integer.MAX_VALUE) {
            return -1;
        }
        // Maps the RSSI onto 4 bars, returning 0 to 3.
        return WifiManager.calculateSignalLevel(level, 4);
    }

    public PskType getPskType() {
        return pskType;
    }

    public int getSecurity() {
        return security;
    }

    @Override
    public boolean equals(Object o) {
        // Equality follows compareTo: two points are equal when connection, reachability,
        // configured status, signal and SSID ignoring case all tie.
        return (o instanceof AccessPoint) && compareTo((AccessPoint) o) == 0;
    }

    public String getSsid() {
        return ssid;
    }

    NetworkInfo.DetailedState getDetailedState() {
        return detailedState;
    }

    public boolean isConnected() {
        return detailedState != null && NetworkInfo.DetailedState.CONNECTED == detailedState;
    }

    @Override
    public int hashCode() {
        int result = 0;
        if (wifiInfo != null) result += 13 * wifiInfo.hashCode();
        result += 19 * level;
        result += 23 * networkId;
        result += 29 * ssid.hashCode();
        return result;
    }
}
