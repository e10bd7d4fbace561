/*
 * Runs the settings service inside Robolectric and talks to it only through its remote interface.
 * EthernetHost.install() runs before the service is created. The service is then built, and the
 * intent a client would send is passed to onBind. The binder that comes back is wrapped with
 * IIPSettingsRemoteService.Stub.asInterface. Each write is followed by a read, so the printout
 * pairs every request with the configuration the service then reports. Only the hotspot result is
 * read from WifiManager instead of the binder.
 */
package cn.soldalix.settings;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.soldalix.settings.ip.IIPSettingsRemoteService;
import cn.soldalix.settings.ip.IpConfigurationInfo;

/**
 * The start of 002 in its host: binds SettingsService as a client app does and calls its three
 * binder methods, printing what comes back (README: the start command of 002).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStart {

    /**
     * Flattens the fields into one line. Plain string concatenation prints any missing field, such
     * as an unset dns2, as "null" instead of failing.
     */
    static String describe(IpConfigurationInfo info) {
        return "networkType=" + info.networkType + " ipAssignment=" + info.ipAssignment + " ip=" + info.ip
                + " prefix=" + info.networkPrefix + " gateway=" + info.gateway + " dns=" + info.dns1 + "," + info.dns2;
    }

    @Test
    public void start() throws Exception {
        EthernetHost.install();
        Intent intent = new Intent("cn.soldalix.settings.ip.IIPSettingsRemoteService")
                .setPackage("cn.soldalix.settings.ip");
        SettingsService service = Robolectric.buildService(SettingsService.class, intent).create().get();
        // Calling onBind directly, instead of going through bindService, returns the service's
        // binder in the same process.
        IBinder binder = service.onBind(intent);
        IIPSettingsRemoteService remote = IIPSettingsRemoteService.Stub.asInterface(binder);

        System.out.println("getIpConfigurationInfo: " + describe(remote.getIpConfigurationInfo()));
        System.out.println("setIpConfigurationInfo(DHCP): "
                + remote.setIpConfigurationInfo(new IpConfigurationInfo(1)));
        System.out.println("getIpConfigurationInfo: " + describe(remote.getIpConfigurationInfo()));
        System.out.println("setIpConfigurationInfo(STATIC 192.168.1.20/24): " + remote.setIpConfigurationInfo(
                new IpConfigurationInfo(1, 0, "192.168.1.20", "24", "192.168.1.1", "192.168.1.1", "8.8.8.8")));
        System.out.println("getIpConfigurationInfo: " + describe(remote.getIpConfigurationInfo()));
        System.out.println("settingWifiAp(VBOX-AP, 12345678): " + remote.settingWifiAp("VBOX-AP", "12345678"));
        // The hotspot settings are read back from the service's own WifiManager. When none is
        // stored, null is printed instead of being dereferenced.
        WifiConfiguration ap = ((WifiManager) service.getSystemService(Context.WIFI_SERVICE)).getWifiApConfiguration();
        System.out.println("hotspot configuration: " + (ap == null ? null : "SSID=" + ap.SSID + " key=" + ap.preSharedKey));
    }
}
