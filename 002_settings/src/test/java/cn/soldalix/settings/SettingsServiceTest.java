/*
 * Exercises SettingsService through its IIPSettingsRemoteService binder. Each test installs the
 * Ethernet host, builds the service, and wraps onBind's binder with Stub.asInterface. The tests
 * cover four cases: a static configuration set and then read back, DHCP stored while three bad
 * inputs are refused, the connected Wi-Fi network configured instead of eth0 while Ethernet is
 * disconnected, and the hotspot given its SSID, key and WPA-PSK.
 */
package cn.soldalix.settings;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpConfiguration;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.soldalix.settings.ip.IIPSettingsRemoteService;
import cn.soldalix.settings.ip.IpConfigurationInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsServiceTest {
    private SettingsService service;
    private IIPSettingsRemoteService remote;

    @Before
    public void bind() {
        EthernetHost.install();
        Intent intent = new Intent("cn.soldalix.settings.ip.IIPSettingsRemoteService");
        service = Robolectric.buildService(SettingsService.class, intent).create().get();
        // onBind is called directly, not through bindService, and asInterface turns the binder
        // into the interface.
        remote = IIPSettingsRemoteService.Stub.asInterface(service.onBind(intent));
    }

    private static IpConfigurationInfo staticInfo(String prefix, String dns2) {
        // Only the prefix and the second DNS vary. Each refusal case therefore changes one field
        // of an otherwise unchanged static setup.
        return new IpConfigurationInfo(1, 0, "192.168.1.20", prefix, "192.168.1.1", "192.168.1.1", dns2);
    }

    @Test
    public void getIpConfigurationInfoReadsTheEthernetConfiguration() throws Exception {
        // The set must succeed first. The get then reads back through the ethernet service, so one
        // round trip checks both directions.
        assertTrue(remote.setIpConfigurationInfo(staticInfo("24", "8.8.8.8")));

        IpConfigurationInfo info = remote.getIpConfigurationInfo();

        assertEquals(1, info.networkType);
        // ipAssignment travels as the enum's ordinal, so the expected value is STATIC.ordinal().
        assertEquals(IpConfiguration.IpAssignment.STATIC.ordinal(), info.ipAssignment);
        assertEquals("192.168.1.20", info.ip);
        assertEquals("24", info.networkPrefix);
        assertEquals("192.168.1.1", info.gateway);
        assertEquals("8.8.8.8", info.dns2);
    }

    @Test
    public void setIpConfigurationInfoStoresDhcpAndRefusesABadStaticConfiguration() throws Exception {
        // The one-argument constructor carries only the assignment ordinal, here DHCP.
        assertTrue(remote.setIpConfigurationInfo(new IpConfigurationInfo(IpConfiguration.IpAssignment.DHCP.ordinal())));
        assertEquals(IpConfiguration.IpAssignment.DHCP, EthernetHost.CONFIGURATIONS.get("eth0").ipAssignment);

        // Each of these must return false. Prefix 33 is more than the 32 bits of an IPv4 address,
        // dns.example is a host name rather than an address, and 7 is not an ordinal of
        // IpAssignment.
        assertFalse(remote.setIpConfigurationInfo(staticInfo("33", "8.8.8.8")));
        assertFalse(remote.setIpConfigurationInfo(staticInfo("24", "dns.example")));
        assertFalse(remote.setIpConfigurationInfo(new IpConfigurationInfo(7)));
        // eth0 still holds DHCP after the three refusals, so a refused call writes nothing.
        assertEquals(IpConfiguration.IpAssignment.DHCP, EthernetHost.CONFIGURATIONS.get("eth0").ipAssignment);
    }

    @Test
    public void setIpConfigurationInfoConfiguresTheConnectedWifiNetworkWhileEthernetIsUnplugged() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Ethernet is set to disconnected and Wi-Fi to connected, which is the state that sends
        // the call to the Wi-Fi network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration office = new WifiConfiguration();
        // The SSID is written in quotes, the form WifiConfiguration uses. The network id from
        // addNetwork ties the connection info to this configuration.
        office.SSID = "\"office\"";
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setNetworkId(wifi.addNetwork(office)).build());

        assertTrue(remote.setIpConfigurationInfo(new IpConfigurationInfo(IpConfiguration.IpAssignment.DHCP.ordinal())));

        assertEquals(IpConfiguration.IpAssignment.DHCP, wifi.getConfiguredNetworks().get(0).getIpAssignment());
        // UNASSIGNED is the value of the IpConfiguration that install put under eth0, so Ethernet
        // was left untouched.
        assertEquals(IpConfiguration.IpAssignment.UNASSIGNED, EthernetHost.CONFIGURATIONS.get("eth0").ipAssignment);
    }

    @Test
    public void settingWifiApConfiguresTheHotspot() throws Exception {
        // The SSID and key are read back from WifiManager's hotspot configuration, which is where
        // the test expects the service to have written them.
        remote.settingWifiAp("VBOX-AP@A-1", "12345678");

        WifiConfiguration ap = ((WifiManager) service.getSystemService(Context.WIFI_SERVICE)).getWifiApConfiguration();
        assertEquals("VBOX-AP@A-1", ap.SSID);
        assertEquals("12345678", ap.preSharedKey);
        assertTrue(ap.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    }
}
