/*
 * Declares the callback channel in the reverse direction from SydaVikRemoteService. The client
 * subclasses Stub and passes its binder through registerCallback. The provider, holding a Proxy,
 * calls onPlayerEvent and onPublisherEvent. Each event is written as a fixed sequence of strings,
 * longs and an int, and the Stub reads them back in the same order. A parameter therefore can only
 * be moved, added or retyped in the Proxy writes and the Stub reads together.
 */
package cn.soldalix.vlive.provider.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Events of the provider's players and publishers, sent to the client that registered through
 * SydaVikRemoteService.registerCallback.
 */
public interface ISydaVikCallback extends IInterface {

    /**
     * All parameters pass through unchanged. The tests in this module look only at id and the
     * URLs.
     */
    void onPlayerEvent(String playUrl, long handle, int id, long param1, long param2,
                       String param3, String param4) throws RemoteException;

    void onPublisherEvent(String playUrl, String relayStreamUrl, long handle, int id, long param1,
                          long param2, String param3, String param4) throws RemoteException;

    abstract class Stub extends Binder implements ISydaVikCallback {
        private static final String DESCRIPTOR = "cn.soldalix.vlive.provider.callback.ISydaVikCallback";
        /**
         * There are only two codes, so onTransact dispatches with a plain switch and passes
         * anything else to Binder.onTransact.
         */
        static final int TRANSACTION_onPlayerEvent = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onPublisherEvent = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISydaVikCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISydaVikCallback) {
                return (ISydaVikCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answered without enforceInterface, since the descriptor query carries no
                // interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onPlayerEvent:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so these reads consume the parcel in
                    // exactly the order Proxy.onPlayerEvent wrote it: string, long, int, long,
                    // long, string, string.
                    onPlayerEvent(data.readString(), data.readLong(), data.readInt(), data.readLong(),
                            data.readLong(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onPublisherEvent:
                    data.enforceInterface(DESCRIPTOR);
                    // The same rule applies here, with relayStreamUrl as the second string: two
                    // strings, long, int, two longs, two strings.
                    onPublisherEvent(data.readString(), data.readString(), data.readLong(), data.readInt(),
                            data.readLong(), data.readLong(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISydaVikCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onPlayerEvent(String playUrl, long handle, int id, long param1, long param2,
                                      String param3, String param4) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(playUrl);
                    data.writeLong(handle);
                    data.writeInt(id);
                    data.writeLong(param1);
                    data.writeLong(param2);
                    data.writeString(param3);
                    data.writeString(param4);
                    // Flags 0 make this a two-way call. The provider's thread waits for the client
                    // and sees any exception the client reports through readException.
                    remote.transact(TRANSACTION_onPlayerEvent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPublisherEvent(String playUrl, String relayStreamUrl, long handle, int id,
                                         long param1, long param2, String param3, String param4)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(playUrl);
                    data.writeString(relayStreamUrl);
                    data.writeLong(handle);
                    data.writeInt(id);
                    data.writeLong(param1);
                    data.writeLong(param2);
                    data.writeString(param3);
                    data.writeString(param4);
                    remote.transact(TRANSACTION_onPublisherEvent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
