/*
 * Turns the Wi-Fi hotspot on or off and reports whether it is on, by calling WifiManager methods
 * through reflection on one shared static WifiManager. initWifiManager must run first. Until it
 * does, both calls fail on the null manager, the exception is caught and printed, and isApEnabled
 * returns false.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * 热点功能引用
 */
public class ApHelper {

    private static  WifiManager wifiManager;//wifi管理类

    public enum WIFI_AP_STATE {
        WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING,
        WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
    }



    public static void initWifiManager(Context ctx){
        wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    //wifi热点开关
    public static void setApEnabled(boolean enabled) {
        try {
            //热点的配置类
            Method method = wifiManager.getClass().getMethod
                    ("getWifiApConfiguration");
            method.setAccessible(true);
            // The hotspot's current configuration is read and passed straight back to
            // setWifiApEnabled, so switching the hotspot keeps its existing settings.
            WifiConfiguration config = (WifiConfiguration) method.invoke
                    (wifiManager);
            //配置热点/
            Method method2 = wifiManager.getClass().getMethod("setWifiApEnabled",
                    WifiConfiguration.class, boolean.class);
            method2.invoke(wifiManager, config, enabled);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static boolean isApEnabled() {
        try {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifiManager);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }





}
