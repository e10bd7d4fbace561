/*
 * Binder interface for the settings service, in the AIDL-generated shape. A client passes the
 * IBinder from its connection to Stub.asInterface and gets the Stub itself when it lives in the
 * same process, or a Proxy otherwise. Each Proxy call writes the interface token and arguments to
 * a Parcel, transacts with a fixed code and reads the reply. Stub.onTransact decodes the same
 * layout in the same order and calls the implementation that SettingsService supplies.
 */
package cn.soldalix.settings.ip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IIPSettingsRemoteService extends IInterface {


    IpConfigurationInfo getIpConfigurationInfo() throws RemoteException;

    boolean setIpConfigurationInfo(IpConfigurationInfo ipConfigurationInfo) throws RemoteException;

    //ap热点
    boolean settingWifiAp(String ssid, String pwd) throws RemoteException;

    abstract class Stub extends Binder implements IIPSettingsRemoteService {
        /**
         * The Proxy writes this as the interface token and enforceInterface checks it, so both
         * sides must use the same string.
         */
        private static final String DESCRIPTOR = "cn.soldalix.settings.ip.IIPSettingsRemoteService";
        /**
         * The codes are part of the wire protocol and start at 1, Binder's first call code;
         * changing them breaks existing clients.
         */
        static final int TRANSACTION_getIpConfigurationInfo = 1;
        static final int TRANSACTION_setIpConfigurationInfo = 2;
        static final int TRANSACTION_settingWifiAp = 3;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can return it.
            attachInterface(this, DESCRIPTOR);

        }

        public static IIPSettingsRemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local match skips parceling entirely, and calls go straight to the implementation.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IIPSettingsRemoteService)) {
                return (IIPSettingsRemoteService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case reads arguments in the order the matching Proxy writes them, and replies
            // with the exception header first, then the payload.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getIpConfigurationInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    IpConfigurationInfo result = getIpConfigurationInfo();
                    reply.writeNoException();
                    // A nullable object is sent as an int flag: 0 for null, or 1 followed by its
                    // fields. The Proxy checks the flag before using CREATOR.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setIpConfigurationInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    IpConfigurationInfo ipConfigurationInfo;
                    // The same flag applies on the way in: 0 hands null to setIpConfigurationInfo.
                    if (data.readInt() != 0) {
                        ipConfigurationInfo = IpConfigurationInfo.CREATOR.createFromParcel(data);
                    } else {
                        ipConfigurationInfo = null;
                    }
                    boolean result = setIpConfigurationInfo(ipConfigurationInfo);
                    reply.writeNoException();
                    // Booleans travel as ints, and the Proxy treats any non-zero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_settingWifiAp: {
                    data.enforceInterface(DESCRIPTOR);
                    String ssid, pwd;
                    ssid = data.readString();
                    pwd = data.readString();
                    boolean result = settingWifiAp(ssid, pwd);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side of the interface: each call is a synchronous transact with flags 0, so the
         * caller blocks until the service replies.
         */
        private static class Proxy implements IIPSettingsRemoteService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * 获取ip设置
             *
             * @return IpConfigurationInfo
             * @throws RemoteException /
             */
            @Override
            public IpConfigurationInfo getIpConfigurationInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IpConfigurationInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getIpConfigurationInfo, _data, _reply, 0);
                    // Rethrows an exception reported by the service before any payload is read.
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = IpConfigurationInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    // The pooled parcels are returned in finally, also when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * 设置ip
             *
             * @param ipConfigurationInfo IpConfigurationInfo 静态ip设置
             * @return boolean
             * @throws RemoteException /
             */
            @Override
            public boolean setIpConfigurationInfo(IpConfigurationInfo ipConfigurationInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (ipConfigurationInfo != null) {
                        data.writeInt(1);
                        // This uses flag 0, unlike the Stub's reply, because here the object is an
                        // argument, not a return value.
                        ipConfigurationInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    mRemote.transact(Stub.TRANSACTION_setIpConfigurationInfo, data, reply, 0);
                    reply.readException();
                    _result = 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            // ap热点
            @Override
            public boolean settingWifiAp(String ssid, String pwd) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The order is ssid then pwd, the order in which the Stub reads them; a null
                    // string comes back as null.
                    data.writeString(ssid);
                    data.writeString(pwd);
                    mRemote.transact(Stub.TRANSACTION_settingWifiAp, data, reply, 0);
                    reply.readException();
                    _result = 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

        }
    }
}
