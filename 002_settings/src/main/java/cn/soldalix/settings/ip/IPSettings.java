/*
 * Reads and writes the IPv4 settings of the Ethernet interface "eth0" or of the Wi-Fi network the
 * device is connected to. It converts between the platform's IpConfiguration,
 * StaticIpConfiguration and LinkProperties objects and IpConfigurationInfo objects, which hold
 * strings plus an IpAssignment ordinal. getIpConfigurationInfo picks its source by which transport
 * is connected, Ethernet before Wi-Fi, while setIpConfigurationInfo picks its target with the
 * looser rule in getNetworkType. Static values are parsed through getIPv4Address before anything
 * is written; DHCP values are read live from the active network's LinkProperties. Several platform
 * members are reached by reflection, and the system service handles are fetched once in the
 * constructor and shared by all methods.
 */
package cn.soldalix.settings.ip;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.IpConfiguration.IpAssignment;
import android.net.IpConfiguration.ProxySettings;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.NetworkUtils;
import android.net.RouteInfo;
import android.net.StaticIpConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

/**
 * Reads and writes the IPv4 configuration of the device's Ethernet or Wi-Fi connection through the
 * platform's connectivity, Ethernet and Wi-Fi services, several of them reached by reflection.
 */
@TargetApi(Build.VERSION_CODES.M)
public final class IPSettings {
	private static final String TAG = "IPSettings";

	/**
	 * Each service handle is fetched once in the constructor; getSystemService returns null when a
	 * service is not present, which is why every reader and writer checks its manager for null
	 * first.
	 */
	private final WifiManager mWifiManager;
	private final EthernetManager mEthernetManager;
	private final ConnectivityManager mCM;
	private final Context mAppContext;

	/**
	 * Network kind codes returned by isNetworkAvailable and getNetworkType and stored in
	 * IpConfigurationInfo; being final ints with constant initializers, they are constant
	 * variables and so can be used as case labels.
	 */
	public final int NET_ETHERNET = 1;
	public final int NET_WIFI = 2;
	public final int NET_NOCONNECT = 0;

	@SuppressLint("WrongConstant")
	public IPSettings(Context context) {
		// Keeping the application context rather than the caller's context means this object does
		// not hold on to a shorter-lived context such as an Activity.
		mAppContext = context.getApplicationContext();
		mCM = (ConnectivityManager) mAppContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mEthernetManager = (EthernetManager) mAppContext
				.getSystemService(Context.ETHERNET_SERVICE);
		mWifiManager = (WifiManager) mAppContext.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
	}
	/**
	 * Resolved once when the class is initialised and later used as the second parameter type when
	 * looking up WifiManager.save; it is null if the nested class cannot be loaded, and that is
	 * only logged.
	 */
	private static final Class<?> WIFI_MANAGER_ACTION_LISTENER = createWifiManagerActionListener();

    @SuppressLint("PrivateApi")
	public static Class<?> createWifiManagerActionListener() {
			Class<?> actionListener = null;
			try {
				actionListener = Class.forName("android.net.wifi.WifiManager$ActionListener");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				Log.e(TAG, "fail to get ActionListener...");
			}
			return actionListener;
	}

	/**
	 * Reports only a connected transport: Ethernet if its NetworkInfo says connected, otherwise
	 * Wi-Fi if connected, otherwise NET_NOCONNECT. For example, Ethernet unplugged with Wi-Fi
	 * associated gives NET_WIFI, and both down gives NET_NOCONNECT.
	 */
	private int isNetworkAvailable(Context context) {
		ConnectivityManager connectMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = connectMgr
				.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		NetworkInfo wifiinfo = connectMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (netinfo != null && netinfo.isConnected()) {

			return NET_ETHERNET;

        } else if (wifiinfo != null && wifiinfo.isConnected()) {
			
			return NET_WIFI;
		} else {
			return NET_NOCONNECT;
		}
	}

	/**
	 * Chooses the transport to write to and, unlike isNetworkAvailable, does not require a
	 * connection. For example, with no Ethernet info and Wi-Fi present but disconnected, the
	 * result is NET_WIFI; with both present and both disconnected, it is NET_ETHERNET.
	 */
	private int getNetworkType(Context context) {
		ConnectivityManager connectMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = connectMgr
				.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		NetworkInfo wifiinfo = connectMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Ethernet is picked when it exists, unless it is disconnected while Wi-Fi is connected.
		if (netinfo != null && (netinfo.isConnected() || wifiinfo == null || !wifiinfo.isConnected())) {
			return NET_ETHERNET;

        } else if (wifiinfo != null) {
			
			// Reached when Ethernet is absent, or is disconnected while Wi-Fi is connected; Wi-Fi
			// is returned here whenever its NetworkInfo exists, connected or not.
			return NET_WIFI;
		} else {
			return NET_NOCONNECT;
		}
	}

	/**
	 * Returns the configuration of the connected transport, or the shared empty info (assignment
	 * UNASSIGNED) when nothing is connected.
	 */
	public IpConfigurationInfo getIpConfigurationInfo() {

		IpConfigurationInfo info;

		switch (isNetworkAvailable(mAppContext)) {
			case NET_ETHERNET: {
				info = getEthernetIpConfigurationInfo();
				break;
			}

			case NET_WIFI: {
				info = getWiFiIpConfigurationInfo();
				break;
			}
	
			case NET_NOCONNECT:
			default: {
				info = EMPTY_IP_CONFIGURATION_INFO;
				break;
			}
		}

		return info;
	}

	/**
	 * Returns false when no transport is found or when the chosen setter rejects the input; the
	 * setters read ipAssignment as an IpAssignment ordinal, so any other value also yields false.
	 */
	public boolean setIpConfigurationInfo(IpConfigurationInfo ipConfigurationInfo) {

		boolean result = false;
		// The target is picked by getNetworkType. Ethernet wins whenever the platform reports one,
		// unless it is disconnected while Wi-Fi is connected.
		switch (getNetworkType(mAppContext)) {
			case NET_ETHERNET: {
				Log.d(TAG, "setIpConfigurationInfo: NET_ETHERNET");
				result = setEthernetIpConfigurationInfo(ipConfigurationInfo);
				break;
			}
	
			case NET_WIFI: {
				Log.d(TAG, "setIpConfigurationInfo: NET_WIFI");
				result = setWiFiIpConfigurationInfo(ipConfigurationInfo);
				break;
			}	
	
			case NET_NOCONNECT:
			default: {
				break;
			}
		}
		return result;
	}

	/**
	 * Targets the network id of the current Wi-Fi connection; when no network is connected,
	 * WifiInfo reports -1, no configured network matches, and setWiFiIpConfiguration returns
	 * false.
	 */
	private boolean setWiFiIpConfigurationInfo(IpConfigurationInfo ipConfigurationInfo) {
		if (mWifiManager == null) {
			return false;
		}
		WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
		if (connectionInfo == null) {
			return false;
		}
		int networkId = connectionInfo.getNetworkId();

		if (ipConfigurationInfo.ipAssignment == IpAssignment.DHCP.ordinal()) {
			return setWiFiIpConfiguration(mWifiManager, IpAssignment.DHCP, null, networkId);
		} else if (ipConfigurationInfo.ipAssignment == IpAssignment.STATIC.ordinal()) {
			// Fields are checked in order (address, prefix, gateway, DNS 1, DNS 2), and the first
			// invalid one returns false before anything is written, so both DNS servers are
			// required.
			StaticIpConfiguration staticIpConfiguration = new StaticIpConfiguration();

			Inet4Address inetAddr = getIPv4Address(ipConfigurationInfo.ip);
			if (inetAddr == null) {
				return false;
			}

			// A prefix outside 0..32 or an unparsable prefix returns false. Any reflective
			// failure below is only printed, and the call goes on with ipAddress left null.
			try {
				int networkPrefixLength = Integer.parseInt(ipConfigurationInfo.networkPrefix);
				if (networkPrefixLength < 0 || networkPrefixLength > 32) {
					return false;
				}

                try {
                    /**
                     * public LinkAddress(InetAddress address, int prefixLength)
                     * LinkAddress 为一个类, 连接对的初始化方法
                     */
                    Class<?> classLinkAddress = Class.forName("android.net.LinkAddress");
                    // getConstructor finds only public constructors, so the (InetAddress, int)
                    // constructor must be public for ipAddress to be set.
                    Constructor<?> constructor = classLinkAddress.getConstructor(InetAddress.class,int.class);
                    staticIpConfiguration.ipAddress = (LinkAddress) constructor.newInstance(inetAddr, networkPrefixLength);

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();


                }

            } catch (NumberFormatException e) {
				return false;
			}

			InetAddress gatewayAddr = getIPv4Address(ipConfigurationInfo.gateway);
			if (gatewayAddr == null) {
				return false;
			}

			staticIpConfiguration.gateway = gatewayAddr;

			InetAddress dns1InetAddr = getIPv4Address(ipConfigurationInfo.dns1);
			if (dns1InetAddr == null) {
				return false;
			}
			// dnsServers is a list, so adding dns1 before dns2 keeps them in primary and secondary
			// order.
			staticIpConfiguration.dnsServers.add(dns1InetAddr);

			// The same variable is reused for the second server.
			dns1InetAddr = getIPv4Address(ipConfigurationInfo.dns2);
			if (dns1InetAddr == null) {
				return false;
			}
			staticIpConfiguration.dnsServers.add(dns1InetAddr);

			return setWiFiIpConfiguration(mWifiManager, IpAssignment.STATIC,
                    staticIpConfiguration, networkId);
		} else {
			return false;
		}
    }

    /**
     * Finds the saved WifiConfiguration whose networkId matches, sets its IpConfiguration by
     * reflection, then persists it with WifiManager.save. It returns true only when both
     * invocations return normally; reflective failures are printed and the loop continues, so it
     * returns false when the list is null, nothing matches, or every match fails. The list comes
     * from the wifiManager argument while save uses the mWifiManager field, and the only caller
     * passes that field.
     */
    private boolean setWiFiIpConfiguration(
            WifiManager wifiManager, IpAssignment assignment, StaticIpConfiguration staticIpConfig,
            int networkId) {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) {
            return false;
        }
        for (WifiConfiguration wifiConfiguration : configuredNetworks) {
		if (wifiConfiguration.networkId == networkId) {
			try {

				Method setIpConfiguration = wifiConfiguration.getClass().getDeclaredMethod(
						"setIpConfiguration", IpConfiguration.class);

				// Proxy settings are always replaced with NONE; for DHCP, staticIpConfig is null.
				IpConfiguration newIpConfig = new IpConfiguration(assignment, ProxySettings.NONE,
						staticIpConfig, null);

				setIpConfiguration.invoke(wifiConfiguration, newIpConfig);
				Log.d(TAG, "setWiFiIpConfiguration: " + wifiConfiguration.SSID);

				Method save = mWifiManager.getClass().getDeclaredMethod(
						"save", WifiConfiguration.class, WIFI_MANAGER_ACTION_LISTENER);
				// A null listener means no completion callback, so true only means that save was
				// invoked, not that the framework finished saving.
				save.invoke(mWifiManager, wifiConfiguration, null);

				return true;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
    }
    return false;
}

/**
 * Writes the configuration of the fixed interface "eth0". DHCP is applied straight away, while
 * STATIC goes through the same checks as the Wi-Fi path; true means setConfiguration was called,
 * since it returns no status.
 */
private boolean setEthernetIpConfigurationInfo(IpConfigurationInfo ipConfigurationInfo) {
	if (mEthernetManager == null) {
		return false;
		}

		if (ipConfigurationInfo.ipAssignment == IpAssignment.DHCP.ordinal()) {

			IpAssignment mIpAssignment = IpAssignment.DHCP;	
			mEthernetManager.setConfiguration("eth0", new IpConfiguration(mIpAssignment,
			ProxySettings.NONE, null, null));

			return true;
		} else if (ipConfigurationInfo.ipAssignment == IpAssignment.STATIC.ordinal()) {
			StaticIpConfiguration staticIpConfiguration = new StaticIpConfiguration();

			Inet4Address inetAddr = getIPv4Address(ipConfigurationInfo.ip);
			if (inetAddr == null) {
				return false;
			}

			// Same rules as the Wi-Fi path: a prefix outside 0..32 or one that cannot be parsed
			// returns false, and reflective failures leave ipAddress null while the method goes
			// on.
			try {
				int networkPrefixLength = Integer.parseInt(ipConfigurationInfo.networkPrefix);
				if (networkPrefixLength < 0 || networkPrefixLength > 32) {
					return false;
				}

                try {
                    /**
                     * public LinkAddress(InetAddress address, int prefixLength)
                     * LinkAddress 为一个类, 连接对的初始化方法
                     */
                    Class<?> classLinkAddress = Class.forName("android.net.LinkAddress");
                    Constructor<?> constructor = classLinkAddress.getConstructor(InetAddress.class,int.class);
                    staticIpConfiguration.ipAddress = (LinkAddress) constructor.newInstance(inetAddr, networkPrefixLength);

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();

                }
            } catch (NumberFormatException e) {
				return false;
			}

			InetAddress gatewayAddr = getIPv4Address(ipConfigurationInfo.gateway);
			if (gatewayAddr == null) {
				return false;
			}

			staticIpConfiguration.gateway = gatewayAddr;

			InetAddress dns1InetAddr = getIPv4Address(ipConfigurationInfo.dns1);
			if (dns1InetAddr == null) {
				return false;
			}
			staticIpConfiguration.dnsServers.add(dns1InetAddr);

			dns1InetAddr = getIPv4Address(ipConfigurationInfo.dns2);
			if (dns1InetAddr == null) {
				return false;
			}
			staticIpConfiguration.dnsServers.add(dns1InetAddr);

			// Reached only after the address, gateway and both DNS servers are valid, so a STATIC
			// configuration is never written with a missing server.
			mEthernetManager.setConfiguration("eth0", new IpConfiguration(IpAssignment.STATIC,
					ProxySettings.NONE, staticIpConfiguration, null));

			return true;
		} else {
			return false;
		}
    }

	/**
	 * Joins the string forms of all link addresses with newlines, for the debug logs only. It
	 * returns null when there are no properties or no addresses; for example, two addresses give
	 * "first\nsecond" with no trailing newline.
	 */
	private String formatIpAddresses(LinkProperties prop) {
		if (prop == null)
			return null;
		Iterator<LinkAddress> iter = prop.getLinkAddresses().iterator();
		if (!iter.hasNext())
			return null;
		String addresses = "";
		while (iter.hasNext()) {
			addresses += iter.next().getAddress();
			if (iter.hasNext())
				addresses += "\n";
		}
		return addresses;
	}

	/**
	 * NetworkUtils.numericToInetAddress parses numeric literals only and throws
	 * IllegalArgumentException otherwise; an IPv6 result fails the cast to Inet4Address. Both
	 * cases map to null, so callers test for null.
	 */
	private Inet4Address getIPv4Address(String text) {
		try {
			return (Inet4Address) NetworkUtils.numericToInetAddress(text);
		} catch (IllegalArgumentException | ClassCastException e) {
			return null;
		}
	}

	/**
	 * Reads the stored "eth0" configuration. For DHCP, the live values come from the
	 * LinkProperties of the active network; for any other assignment, they come from the stored
	 * static configuration. Fields that cannot be found stay as empty strings.
	 */
	private IpConfigurationInfo getEthernetIpConfigurationInfo() {
		if (mEthernetManager == null) {
			return EMPTY_IP_CONFIGURATION_INFO;
		}

		IpConfiguration ipInfo = mEthernetManager.getConfiguration("eth0");

		if (ipInfo == null) {
			return EMPTY_IP_CONFIGURATION_INFO;
		}

		String ip = "";
		String networkPrefix = "";
		String gateway = "";
		String dns1 = "";
		String dns2 = "";

		if (ipInfo.ipAssignment == IpAssignment.DHCP) {
			Log.i(TAG, "get Ethernet DHCP IP Infos");

			if (mCM != null) {
				LinkProperties mLinkP = mCM.getLinkProperties(mCM.getActiveNetwork());
				if (mLinkP != null) {
					Log.d(TAG, "LinkProperties: " + formatIpAddresses(mLinkP));

					List<LinkAddress> linkAddresses = mLinkP.getLinkAddresses();
					if (linkAddresses != null && !linkAddresses.isEmpty()) {
						// Only IPv4 addresses are kept. Each one overwrites the previous one, so
						// the last one wins.
						for (LinkAddress addr : linkAddresses) {
							InetAddress inetAddr = addr.getAddress();
							String hostAddr = inetAddr.getHostAddress();
							if (!(inetAddr instanceof Inet4Address)) {
								continue; // skip IPv6 addresses
							}

							ip = hostAddr;
							networkPrefix = String.valueOf(addr.getPrefixLength());
						}
					}

					// Gateway choice depends on the route count: with one route, its gateway is
					// used; with exactly two, the second route's gateway is used; with zero or
					// three or more, gateway stays empty.
					List<RouteInfo> routes = mLinkP.getRoutes();
					if (routes != null && !routes.isEmpty()) {
						if (routes.size() == 1) {
							RouteInfo route = routes.get(0);
							gateway = route.getGateway().getHostAddress();
						} else if (routes.size() == 2) {
							RouteInfo route = routes.get(1);
							gateway = route.getGateway().getHostAddress();
						}
					}

					// Only the first two DNS servers are read; any further servers are ignored.
					Iterator<InetAddress> sit = mLinkP.getDnsServers().iterator();
					if (sit.hasNext()) {
						dns1 = sit.next().getHostAddress();
						if (sit.hasNext()) {
							dns2 = sit.next().getHostAddress();
						}
					}
				}
			}
		} else {
			Log.i(TAG, "get Ethernet Static IP Infos");

			// This branch handles every assignment other than DHCP, including UNASSIGNED; a null
			// static configuration leaves all fields empty.
			StaticIpConfiguration staticIpConfiguration = ipInfo.getStaticIpConfiguration();

			if (staticIpConfiguration != null) {
				if (staticIpConfiguration.ipAddress != null) {
					ip = staticIpConfiguration.ipAddress.getAddress().getHostAddress();
					networkPrefix = String.valueOf(staticIpConfiguration.ipAddress.getPrefixLength());
				}

				if (staticIpConfiguration.gateway != null) {
					gateway = staticIpConfiguration.gateway.getHostAddress();
				}

				Iterator<InetAddress> sit = staticIpConfiguration.dnsServers.iterator();
				if (sit.hasNext()) {
					dns1 = sit.next().getHostAddress();
					if (sit.hasNext()) {
						dns2 = sit.next().getHostAddress();
					}
				}
			}
		}

		// The assignment is stored as an ordinal, which is the form the setters compare against.
		IpConfigurationInfo info = new IpConfigurationInfo(
				NET_ETHERNET, ipInfo.ipAssignment.ordinal(), ip, networkPrefix, gateway, dns1, dns2);
		return info;
	}

	@SuppressLint("PrivateApi")
	private IpConfigurationInfo getWiFiIpConfigurationInfo() {
		if (mWifiManager == null) {
			return EMPTY_IP_CONFIGURATION_INFO;
		}

		WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
		if (connectionInfo == null) {
			return EMPTY_IP_CONFIGURATION_INFO;
		}

		int ipAssign = IpAssignment.UNASSIGNED.ordinal();
		String ip = "";
		String networkPrefix = "";
		String gateway = "";
		String dns1 = "";
		String dns2 = "";

		int networkId = connectionInfo.getNetworkId();
		List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
		if (configuredNetworks != null && !configuredNetworks.isEmpty()) {
			Iterator<WifiConfiguration> iterator = configuredNetworks.iterator();
			WifiConfiguration configuredNetwork = null;

			// Stops at the first matching id; when nothing matches, the variable is left on the
			// last element, which is why the id is tested again below.
			while (iterator.hasNext()) {

				configuredNetwork = iterator.next();
				if (configuredNetwork.networkId == networkId) {
					break;
				}
			}

			// only read the configuration of the network currently connected
			if (configuredNetwork != null && configuredNetwork.networkId == networkId) {
			try {
				Method getStaticIpConfiguration = configuredNetwork.getClass().getDeclaredMethod(
						"getStaticIpConfiguration");
				// The presence of a static configuration, not a stored assignment field, is what
				// decides between STATIC and DHCP here.
				StaticIpConfiguration staticIpConfiguration = (StaticIpConfiguration) getStaticIpConfiguration
						.invoke(configuredNetwork);

				if (staticIpConfiguration != null) {
					Log.i(TAG, "get WiFi Static IP Infos");
					ipAssign = IpAssignment.STATIC.ordinal();
					if (staticIpConfiguration.ipAddress != null) {
						ip = staticIpConfiguration.ipAddress.getAddress().getHostAddress();
						networkPrefix = String.valueOf(staticIpConfiguration.ipAddress.getPrefixLength());
					}

					if (staticIpConfiguration.gateway != null) {
						gateway = staticIpConfiguration.gateway.getHostAddress();
					}

					Iterator<InetAddress> sit = staticIpConfiguration.dnsServers.iterator();
					if (sit.hasNext()) {
						dns1 = sit.next().getHostAddress();
						if (sit.hasNext()) {
							dns2 = sit.next().getHostAddress();
						}
					}
				} else {
					ipAssign = IpAssignment.DHCP.ordinal();

					Log.i(TAG, "get WiFi DHCP IP Infos");

					if (mCM != null) {
						// Same reading as the Ethernet DHCP branch: the last IPv4 link address
						// wins, the gateway comes from a one- or two-route table, and only the
						// first two DNS servers are read.
						LinkProperties mLinkP = mCM.getLinkProperties(mCM.getActiveNetwork());
						if (mLinkP != null) {
							Log.d(TAG, "LinkProperties: " + formatIpAddresses(mLinkP));

							List<LinkAddress> linkAddresses = mLinkP.getLinkAddresses();
							if (linkAddresses != null && !linkAddresses.isEmpty()) {
								for (LinkAddress addr : linkAddresses) {
									InetAddress inetAddr = addr.getAddress();
									String hostAddr = inetAddr.getHostAddress();
									if (!(inetAddr instanceof Inet4Address)) {
										continue;
									}

									ip = hostAddr;
									networkPrefix = String.valueOf(addr.getPrefixLength());
								}
							}

							List<RouteInfo> routes = mLinkP.getRoutes();
							if (routes != null && !routes.isEmpty()) {
								if (routes.size() == 1) {
									RouteInfo route = routes.get(0);
									gateway = route.getGateway().getHostAddress();
								} else if (routes.size() == 2) {
									RouteInfo route = routes.get(1);
									gateway = route.getGateway().getHostAddress();
								}
							}

							Iterator<InetAddress> sit = mLinkP.getDnsServers().iterator();
							if (sit.hasNext()) {
								dns1 = sit.next().getHostAddress();
								if (sit.hasNext()) {
									dns2 = sit.next().getHostAddress();
								}
							}
						}
					}
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			}
		}

		// Any field not found above is returned as an empty string, never null.
		IpConfigurationInfo info = new IpConfigurationInfo(
				NET_WIFI, ipAssign, ip, networkPrefix, gateway, dns1, dns2);
		return info;
	}

	/**
	 * One empty result per IPSettings instance, carrying only the UNASSIGNED ordinal and returned
	 * whenever no connection, manager or configuration is available; it is an instance field,
	 * initialised before the constructor body runs.
	 */
	private final IpConfigurationInfo EMPTY_IP_CONFIGURATION_INFO = new IpConfigurationInfo(IpAssignment.UNASSIGNED
			.ordinal());
}
