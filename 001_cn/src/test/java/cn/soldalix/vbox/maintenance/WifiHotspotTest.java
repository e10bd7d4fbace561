/*
 * Boots Upkeep on the model with an EthernetBox and the settings app installed. It then steps the
 * main looper until the WifiManager reports an AP configuration with an SSID, and checks that
 * configuration's SSID, key and WPA-PSK key management against MGApp's client id.
 */
package cn.soldalix.vbox.maintenance;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

import cn.soldalix.groups.MGApp;
import cn.soldalix.vbox.host.MainLooper;
import cn.soldalix.vbox.host.ModelRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Wi-Fi hotspot of a box model with its own access point: BLEServices' AP check (30 s after the
 * start, then every 3 minutes) finds an AP-server box on Ethernet that has no school yet and has
 * 002's SettingsService set up the hotspot "VBOX-AP@<clientId>".
 */
@RunWith(ModelRunner.class)
@ModelRunner.Model("VX-3288K")
public class WifiHotspotTest {

    private static WifiConfiguration hotspot() {
        // Reads the AP configuration back from the system WifiManager; the loop below treats null,
        // or a null SSID, as not yet set up.
        return ((WifiManager) Upkeep.app().getSystemService(Context.WIFI_SERVICE)).getWifiApConfiguration();
    }

    @Test
    public void anUnconfiguredBoxOnEthernetHasTheHotspotSetUpThrough002() throws Exception {
        Upkeep box = new Upkeep();
        new EthernetBox();
        box.host.installSettingsApp();

        // Steps 10 s at a time for at most 300 s (30 steps) and stops once an SSID is set. That
        // span covers the check at 30 s and a repeat 3 minutes later.
        for (int s = 0; s < 300 && (hotspot() == null || hotspot().SSID == null); s += 10) {
            MainLooper.advance(Duration.ofSeconds(10));
        }

        String clientId = MGApp.getClientId(Upkeep.app());
        WifiConfiguration ap = hotspot();
        assertEquals("VBOX-AP@" + clientId, ap.SSID);
        // The key is the fixed prefix plus the last two characters of the client id; for example,
        // an id ending in "42" gives "AP_PASSWORD_PREFIX42".
        assertEquals("AP_PASSWORD_PREFIX" + clientId.substring(clientId.length() - 2), ap.preSharedKey);
        assertTrue(ap.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    }
}
