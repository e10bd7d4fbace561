package cn.soldalix.vbox.device;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import cn.soldalix.vbox.host.AndroidHost;
import cn.soldalix.vbox.host.BoxRunner;
import cn.solbetor.service.UdpService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The UDP beacon, started with an intent (nothing in the app starts it). */
@RunWith(BoxRunner.class)
public class UdpBeaconTest {

    @Test
    public void announcesTheBoxWifiAddress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        info.setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAddNetworkFailure(); // VXIAO_M not joined

        // The listener is bound before the service starts, so the first datagram cannot be sent
        // before anyone listens. receive then waits at most 5000 ms and throws
        // SocketTimeoutException if nothing arrives.
        try (DatagramSocket listener = new DatagramSocket(36877, InetAddress.getLoopbackAddress())) {
            listener.setSoTimeout(5000);
            Intent start = new Intent(app, UdpService.class);
            new AndroidHost().service(new ComponentName(app, UdpService.class)).onStartCommand(start, 0, 1);

            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            listener.receive(packet);
            assertEquals("VBOX&192.168.1.20",
                    new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            assertEquals(1122, packet.getPort());

            // started again after its first Wi-Fi join failed: no crash
            new AndroidHost().service(new ComponentName(app, UdpService.class)).onStartCommand(start, 0, 2);
        }
    }
}
