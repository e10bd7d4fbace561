/*
 * Sets up the Robolectric host for settings tests on Ethernet. A dynamic proxy implements
 * IEthernetManager over the static CONFIGURATIONS map and is registered as the ethernet binder
 * service. The connectivity manager is made to report a connected Ethernet network. Tests call
 * install before creating the service. Each call clears the map, so eth0 starts with a newly built
 * IpConfiguration.
 */
package cn.soldalix.settings;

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
 * The host's side of a box on Ethernet: a connected Ethernet network and the platform's
 * "ethernet" system service, which keeps the IP configuration of each interface.
 */
final class EthernetHost {
    /**
     * The map is keyed by interface name, and tests read it directly to see what the service
     * stored.
     */
    static final Map<String, IpConfiguration> CONFIGURATIONS = new HashMap<>();

    private EthernetHost() {
    }

    static void install() {
        CONFIGURATIONS.clear();
        CONFIGURATIONS.put("eth0", new IpConfiguration());
        IEthernetManager service = (IEthernetManager) Proxy.newProxyInstance(
                IEthernetManager.class.getClassLoader(), new Class<?>[]{IEthernetManager.class},
                (proxy, method, args) -> {
                    // Calls are dispatched by method name only. setConfiguration returns the
                    // previous value of the map, and any other method does nothing and returns
                    // null.
                    switch (method.getName()) {
                        case "getConfiguration":
                            // An interface name that is not in the map gives null.
                            return CONFIGURATIONS.get((String) args[0]);
                        case "setConfiguration":
                            return CONFIGURATIONS.put((String) args[0], (IpConfiguration) args[1]);
                        default:
                            return null;
                    }
                });
        ShadowServiceManager.addBinderService(Context.ETHERNET_SERVICE, IEthernetManager.class, service);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true,
                NetworkInfo.State.CONNECTED));
    }
}
