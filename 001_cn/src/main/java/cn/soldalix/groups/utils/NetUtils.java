/*
 * Checks reachability by running the system ping binary against fixed or configured hosts. It
 * reports through ConnectivityManager whether Wi-Fi, Ethernet or mobile networks are connected,
 * and restarts the eth0 interface through a root shell.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.server.ServerUris;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public final class NetUtils {

    /**
     * Tries /system/xbin/ru, then /system/xbin/su, and otherwise runs su from the PATH. exec
     * throws IOException when no shell can start.
     */
    private static Process openSuShell() throws IOException {
        File f = new File("/system/xbin/ru");

        if (!f.exists()) {
            f = new File("/system/xbin/su");
        }

        if (f.exists()) {
            return Runtime.getRuntime().exec(f.getAbsolutePath());
        } else {
            return Runtime.getRuntime().exec("su");
        }

    }

    /**
     * Success means ping exited with status 0, and its output is read only after waitFor returns.
     * Errors give false, and the process is destroyed in every case. Example: count 2 and wait 2
     * send two probes with a two-second -W timeout.
     */
    public static boolean ping(String network,int count, int wait) {
        Process p = null;
        try {
            String cmd = String.format("/system/bin/ping -c %s -W %s %s", count, wait, network);
            p = Runtime.getRuntime().exec(cmd);
            int status = p.waitFor();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String toApp = "";
            while ((toApp = r.readLine()) != null) {
                sb.append(toApp).append("\n");
            }

            return (status == 0);
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
        return false;
    }

    public static boolean isWifiConnected() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isEthernetConnected() {
        return isConnected(ConnectivityManager.TYPE_ETHERNET);
    }

    public static boolean isMobileConnected() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Whether a network of the given ConnectivityManager type is connected.
     */
    private static boolean isConnected(int type) {
        // A missing ConnectivityManager, or no network info for that type, counts as not
        // connected.
        ConnectivityManager cm = (ConnectivityManager) MGApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getNetworkInfo(type);
        return ni != null && ni.isConnected();
    }

    public static boolean pingTencent() {
        // vbox.ping.host points the reachability checks elsewhere (runs and tests: this machine).
        return ping(System.getProperty("vbox.ping.host", "time1.cloud.tencent.com"), 2, 2);
    }

    public static boolean pingShifen() {
        return ping(System.getProperty("vbox.ping.host", "www.a.shifen.com"), 2, 2);
    }


    /**
     * The host comes from ServerUris, with the same two probes and two-second wait as the other
     * checks.
     */
    public static boolean pingServer() {
        return ping(ServerUris.getPingHost(), 2, 2);
    }


    /**
     * Returns true once the commands are written to the shell's input, without waiting for the
     * shell, so true does not mean the interface came back. A shell that fails to start or a
     * failed write is reported and gives false.
     */
    public static boolean restartNetworkCard() {
        try {
            Process p = openSuShell();
            OutputStream out = p.getOutputStream();

            // 通过 root shell 重启 eth0 网卡
            out.write("ifconfig eth0 down up\n".getBytes());
            out.write("exit\n".getBytes());
            out.flush();
            out.close();
            return true;

        } catch (Exception e) {
            AppLogger.reportError("SystemUtils", "restartNetworkCard error!");
        }
        return false;
    }

}
