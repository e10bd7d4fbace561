/*
 * Defines the binder contract the core service uses to call back into the application: it delivers
 * broadcasts, queries the top page, reports transfer progress and forwards messages. Stub runs in
 * the receiving process; onTransact unpacks each numbered transaction and calls the matching
 * method. Proxy runs in the caller; it packs the same arguments into a Parcel in the same order
 * and blocks on transact for the reply. The descriptor token, the transaction numbers and each
 * method's argument order are shared between the two halves, so any change must be made on both
 * sides together.
 */
package cn.soldalix.groups;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback from the core service to the application (MGApp.ServiceCallback). CoreService's
 * CallbackInvoker holds one of these and reports broadcasts (KICK_OUT ...), transfer progress and
 * asks for the state of the top page.
 */
public interface IServiceCallback extends IInterface {
    /**
     * Server side of the binder, implemented in the application process. The descriptor string
     * must be identical in the constructor, in every enforceInterface call and in the Proxy tokens.
     */
    abstract class Stub extends Binder implements IServiceCallback {

        public Stub() {
            // attachInterface lets queryLocalInterface find this object, which is how asInterface
            // avoids a Proxy for callers in the same process.
            this.attachInterface(this, "cn.soldalix.groups.IServiceCallback");
        }

        /**
         * Returns null for a null binder. Otherwise a local stub is returned as it is, and a
         * remote binder gets a new Proxy on each call.
         */
        public static IServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iface = obj.queryLocalInterface("cn.soldalix.groups.IServiceCallback");
                // A same-process caller gets the stub itself. Any other binder is wrapped in a
                // Proxy.
                return (IServiceCallback) ((iface != null && iface instanceof IServiceCallback) ? iface : new Proxy(obj));
            }
        }

        /**
         * The stub is itself the binder that is handed to the other process.
         */
        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the system's interface query with the descriptor, without a token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("cn.soldalix.groups.IServiceCallback");
                    return true;
                }
                case TRANSACTION_onBroadcast: {
                    // enforceInterface reads the token written by writeInterfaceToken and throws
                    // SecurityException when it differs, so every case checks it before reading
                    // any argument.
                    data.enforceInterface("cn.soldalix.groups.IServiceCallback");
                    // The leading int says whether an Intent follows: 0 means the Proxy sent null,
                    // and anything else means a parceled Intent comes next.
                    Intent _arg0 = (0 != data.readInt()) ? Intent.CREATOR.createFromParcel(data) : null;
                    onBroadcast(_arg0);
                    // writeNoException writes the success header that the Proxy's readException
                    // consumes before it reads any result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isTopActivityBusy: {
                    data.enforceInterface("cn.soldalix.groups.IServiceCallback");
                    boolean _result = isTopActivityBusy();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false, to match the
                    // Proxy's non-zero test.
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_getTopPageState: {
                    data.enforceInterface("cn.soldalix.groups.IServiceCallback");
                    int _result = getTopPageState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_onProgress: {
                    data.enforceInterface("cn.soldalix.groups.IServiceCallback");
                    // Arguments are read in exactly the order the Proxy writes them.
                    String _arg0 = data.readString();
                    long _arg1 = data.readLong();
                    long _arg2 = data.readLong();
                    long _arg3 = data.readLong();
                    onProgress(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onMessage: {
                    data.enforceInterface("cn.soldalix.groups.IServiceCallback");
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    // The same null flag as in onBroadcast applies: the Bundle is read only when
                    // the int before it is non-zero.
                    Bundle _arg2 = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
                    onMessage(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder, which handles the system transactions and
            // returns false for the others.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side used for binders from another process; it holds only the remote binder and
         * keeps no state between calls.
         */
        private static class Proxy implements IServiceCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Gives back the remote binder, so this callback can be passed on or identified by
                // its binder.
                return mRemote;
            }

            @Override
            public void onBroadcast(Intent intent) throws RemoteException {
                // Both parcels come from the pool and go back in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.soldalix.groups.IServiceCallback");
                    // A 1 or 0 flag comes before the Intent so that the Stub can rebuild a null
                    // argument as null.
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make this a two-way call: transact blocks until the other process
                    // has run onBroadcast and written its reply.
                    mRemote.transact(Stub.TRANSACTION_onBroadcast, _data, _reply, 0);
                    // readException rethrows any exception the other side wrote into the reply
                    // header, before any result is read.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isTopActivityBusy() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken("cn.soldalix.groups.IServiceCallback");
                    mRemote.transact(Stub.TRANSACTION_isTopActivityBusy, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int is read as true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getTopPageState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("cn.soldalix.groups.IServiceCallback");
                    mRemote.transact(Stub.TRANSACTION_getTopPageState, _data, _reply, 0);
                    _reply.readException();
                    // The state number is passed through unchanged; getTopPageState lists its
                    // values.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onProgress(String key, long complete, long total, long second) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.soldalix.groups.IServiceCallback");
                    // Written in the order key, complete, total, second, and onTransact reads them
                    // back in the same order; swapping two longs on one side would silently swap
                    // the values.
                    _data.writeString(key);
                    _data.writeLong(complete);
                    _data.writeLong(total);
                    _data.writeLong(second);
                    mRemote.transact(Stub.TRANSACTION_onProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onMessage(String toClientId, int operation, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.soldalix.groups.IServiceCallback");
                    // toClientId and operation go first, then the Bundle flag and the Bundle,
                    // matching the read order in onTransact.
                    _data.writeString(toClientId);
                    _data.writeInt(operation);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and follow the method order; renumbering one side
         * without the other makes calls land in the wrong case.
         */
        static final int TRANSACTION_onBroadcast = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isTopActivityBusy = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getTopPageState = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onMessage = IBinder.FIRST_CALL_TRANSACTION + 4;
    }

    /**
     * A broadcast from the core service (for example cn.soldalix.vbox.action.KICK_OUT). The
     * intent always carries an action.
     */
    void onBroadcast(Intent intent) throws RemoteException;

    boolean isTopActivityBusy() throws RemoteException;

    /**
     * State of the top page: 0 none or unknown, 1 closed, 2 busy, 3 idle.
     */
    int getTopPageState() throws RemoteException;

    /**
     * Transfer progress of the item identified by key.
     */
    void onProgress(String key, long complete, long total, long second) throws RemoteException;

    void onMessage(String toClientId, int operation, Bundle data) throws RemoteException;
}
