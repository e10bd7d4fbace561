/*
 * Bound Android service whose binder implements IIPSettingsRemoteService. IP configuration reads
 * and writes go to an IPSettings instance created in onCreate. Hotspot requests go to ApHelper,
 * with this service as the Context. Android runs onCreate before onBind, so ipSettings is set
 * before any binder call reaches it.
 */
package cn.soldalix.settings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import cn.soldalix.settings.ap.ApHelper;
import cn.soldalix.settings.ip.IIPSettingsRemoteService;
import cn.soldalix.settings.ip.IPSettings;
import cn.soldalix.settings.ip.IpConfigurationInfo;

public class SettingsService extends Service {

    IPSettings ipSettings;

    /**
     * Every client that binds receives this same Stub; remote calls arrive on binder threads and
     * may overlap.
     */
    private IBinder iBinder = new IIPSettingsRemoteService.Stub() {
        @Override
        public IpConfigurationInfo getIpConfigurationInfo() throws RemoteException {
            return ipSettings.getIpConfigurationInfo();
        }

        @Override
        public boolean setIpConfigurationInfo(IpConfigurationInfo ipConfigurationInfo) throws RemoteException {
            return ipSettings.setIpConfigurationInfo(ipConfigurationInfo);
        }

        @Override
        public boolean settingWifiAp(String ssid, String pwd) throws RemoteException {
            return ApHelper.settingWifiAp(SettingsService.this, ssid, pwd);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ipSettings = new IPSettings(this);
    }
}
