/*
 * Builds a WPA-PSK hotspot configuration from the given SSID and password, applies it and, on most
 * SDK levels, turns the hotspot on. It reaches hidden WifiManager and ConnectivityManager members
 * by reflection, and the SDK level picks one of three paths. isWifiApEnabled serves only the M
 * path. Reflection failures are logged and reported as false, never thrown.
 */
package cn.soldalix.settings.ap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ApHelper {
    private static final String TAG = "ApHelper";
    public static boolean settingWifiAp(Context context, String ssid, String pwd) {

        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (wm == null || cm == null) {
            return false;

        }
        try {
            WifiConfiguration apConfig = new WifiConfiguration();
            apConfig.SSID = ssid;
            apConfig.preSharedKey = pwd;
            apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            Log.i(TAG, String.format("settingWifiAp: ssid=%s", ssid));
            // N_MR1 and later store the configuration, then start tethering through
            // ConnectivityManager's internal mService; true here means the request was sent, not
            // that the hotspot is up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                Method setWifiApConfiguration = wm.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
                setWifiApConfiguration.invoke(wm, apConfig);
                // The tethering type is read from ConnectivityManager's own constant at run time
                // rather than being written into this code.
                Field field = cm.getClass().getDeclaredField("TETHERING_WIFI");
                field.setAccessible(true);
                int TETHERING_WIFI = (int) field.get(cm);
                Log.i(TAG, "TETHERING_WIFI=" + TETHERING_WIFI);
                //调用startTethering
                Field ms = cm.getClass().getDeclaredField("mService");
                ms.setAccessible(true);
                Object mService = ms.get(cm);
                // startTethering is looked up on mService's runtime class with an (int,
                // ResultReceiver, boolean) signature; if no such method exists the lookup throws
                // and ends in the catch.
                Class mServiceClass = Class.forName(mService.getClass().getName());
                Method startTethering = mServiceClass.getMethod("startTethering", int.class, ResultReceiver.class, boolean.class);
                startTethering.setAccessible(true);
                // The receiver's callback only forwards to the base class, so the tethering result
                // code is never checked.
                startTethering.invoke(mService, TETHERING_WIFI, new ResultReceiver(new Handler(context.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                    }
                }, true);
                return true;
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                if (isWifiApEnabled(wm)) {
                    Method setHotspot = wm.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                    setHotspot.invoke(wm, null, false);                // disable
                    return (Boolean) setHotspot.invoke(wm, apConfig, true);
                } else {
                    Method setWifiApConfiguration = wm.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
                    return (Boolean) setWifiApConfiguration.invoke(wm, apConfig);
                }
            }else {
                Method setWifiApEnabled = wm.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                return (Boolean) setWifiApEnabled.invoke(wm, apConfig, true);
            }

        } catch (Exception e) {
            Log.e(TAG, "setWifiApEnabled: " + e.getMessage());
        }

        return false;
    }
    /**
     * Returns false both when the hotspot is off and when the hidden call fails, so on M a failed
     * lookup leads to the save-only branch.
     */
    private static boolean isWifiApEnabled(WifiManager wm) {
        boolean isWifiApEnabled = false;
        try {
            Method method = wm.getClass().getMethod("isWifiApEnabled");
            method.setAccessible(true);
            isWifiApEnabled = (Boolean) method.invoke(wm);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isWifiApEnabled;
    }
}
