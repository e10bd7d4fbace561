/*
 * Sets up in the test's Android environment what a box on Ethernet sees. A system service is
 * registered under the ethernet name, built as a dynamic proxy over a map of configurations per
 * interface. A connected Ethernet network is reported as the active one. Creating an instance does
 * all of this at once, and the map stays reachable through its field so tests can read what was
 * set.
 */
package cn.soldalix.vbox.maintenance;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IEthernetManager;
import android.net.IpConfiguration;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's side of a box on Ethernet (as 002's tests have it): a connected Ethernet network and
 * the platform's "ethernet" system service, which keeps the IP configuration of each interface
 * that 002's SettingsService reads and sets.
 */
final class EthernetBox {
    /**
     * Keyed by interface name. Only eth0 is present at the start, holding a default configuration.
     */
    final Map<String, IpConfiguration> configurations = new HashMap<>();

    EthernetBox() {
        configurations.put("eth0", new IpConfiguration());
        IEthernetManager service = (IEthernetManager) Proxy.newProxyInstance(
                IEthernetManager.class.getClassLoader(), new Class<?>[]{IEthernetManager.class},
                (proxy, method, args) -> {
                    // Dispatches on the method name alone; every other method of the interface
                    // returns null and does nothing.
                    switch (method.getName()) {
                        case "getConfiguration":
                            // An interface that is not in the map gives null.
                            return configurations.get((String) args[0]);
                        case "setConfiguration":
                            // Replaces the interface's entry, and an unknown name adds a new one.
                            return configurations.put((String) args[0], (IpConfiguration) args[1]);
                        default:
                            return null;
                    }
                });
        // Registered as a binder service, so the platform's lookup of the ethernet service finds
        // this proxy.
        ShadowServiceManager.addBinderService(Context.ETHERNET_SERVICE, IEthernetManager.class, service);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ethernet = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        // The network is set both as the Ethernet-type network and as the active one, so lookups
        // by type and of the active network both see it connected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ethernet);
        shadowOf(cm).setActiveNetworkInfo(ethernet);
    }
}
