/*
 * Defines a Binder IPC contract for reading and writing an IpConfigurationInfo and for setting a
 * Wi-Fi access point by name and password. Callers turn an IBinder into this interface with
 * Stub.asInterface; across processes that yields a Proxy, which writes the interface token and
 * arguments into a Parcel and calls transact with a TRANSACTION_ code. On the service side
 * Stub.onTransact checks the token, unpacks the same arguments in the same order, calls the
 * concrete implementation and writes the result back. Both sides must agree on codes, argument
 * order and the 1/0 null marker that precedes each parcelable.
 */
package cn.soldalix.settings.ip;

public interface IIPSettingsRemoteService extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements cn.soldalix.settings.ip.IIPSettingsRemoteService {
        /**
         * Interface token written by every Proxy call and checked by enforceInterface; it also
         * keys the local-interface lookup in asInterface.
         */
        private static final java.lang.String DESCRIPTOR = "cn.soldalix.settings.ip.IIPSettingsRemoteService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in the same process
            // returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an cn.soldalix.settings.ip.IIPSettingsRemoteService interface,
         * generating a proxy if needed.
         */
        public static cn.soldalix.settings.ip.IIPSettingsRemoteService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the service's own process the binder is the Stub itself, so it is returned
            // without marshalling; any other binder is wrapped in a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof cn.soldalix.settings.ip.IIPSettingsRemoteService))) {
                return ((cn.soldalix.settings.ip.IIPSettingsRemoteService) iin);
            }
            return new cn.soldalix.settings.ip.IIPSettingsRemoteService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the token string.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getIpConfigurationInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    cn.soldalix.settings.ip.IpConfigurationInfo result = this.getIpConfigurationInfo();
                    reply.writeNoException();
                    // A leading 1 means a parcelable follows and 0 means null;
                    // Proxy.getIpConfigurationInfo reads the same marker.
                    if ((result != null)) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setIpConfigurationInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    cn.soldalix.settings.ip.IpConfigurationInfo _arg0;
                    // Mirrors Proxy.setIpConfigurationInfo: the int marker tells whether an
                    // IpConfigurationInfo body follows.
                    if ((0 != data.readInt())) {
                        _arg0 = cn.soldalix.settings.ip.IpConfigurationInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    boolean result = this.setIpConfigurationInfo(_arg0);
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false.
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_settingWifiAp: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    // Strings are read in the order Proxy.settingWifiAp wrote them: ssid, then
                    // pwd.
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    boolean result = this.settingWifiAp(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side that forwards each call to the remote binder as a synchronous transaction
         * with flags 0.
         */
        private static class Proxy implements cn.soldalix.settings.ip.IIPSettingsRemoteService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public cn.soldalix.settings.ip.IpConfigurationInfo getIpConfigurationInfo() throws android.os.RemoteException {
                // Parcels come from the shared pool and are recycled in finally, so they are
                // returned even when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                cn.soldalix.settings.ip.IpConfigurationInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getIpConfigurationInfo, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply before any result is
                    // read.
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = cn.soldalix.settings.ip.IpConfigurationInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setIpConfigurationInfo(cn.soldalix.settings.ip.IpConfigurationInfo info) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Null is sent as a lone 0, so the service side builds no object.
                    if ((info != null)) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_setIpConfigurationInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean settingWifiAp(java.lang.String ssid, java.lang.String pwd) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(ssid);
                    _data.writeString(pwd);
                    mRemote.transact(Stub.TRANSACTION_settingWifiAp, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and follow method order; Proxy and onTransact must
         * use identical values.
         */
        static final int TRANSACTION_getIpConfigurationInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_setIpConfigurationInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_settingWifiAp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    }

    public cn.soldalix.settings.ip.IpConfigurationInfo getIpConfigurationInfo() throws android.os.RemoteException;

    public boolean setIpConfigurationInfo(cn.soldalix.settings.ip.IpConfigurationInfo info) throws android.os.RemoteException;

    public boolean settingWifiAp(java.lang.String ssid, java.lang.String pwd) throws android.os.RemoteException;
}
