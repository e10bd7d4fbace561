/*
 * Declares the provider's binder interface together with hand-written Binder plumbing. The
 * implementation subclasses Stub, whose onTransact turns each incoming parcel into a call of the
 * matching abstract method and writes the result back. asInterface gives callers in another
 * process a Proxy, which packs each call into a Parcel, transacts and reads the reply. Both sides
 * must agree on the transaction codes and on the order of arguments in the parcel, including where
 * the int argument sits. A binder from the same process is returned as itself, so calls then skip
 * parcels entirely.
 */
package cn.soldalix.vlive.provider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.soldalix.vlive.provider.callback.ISydaVikCallback;

/**
 * The provider's binder: players by pull URL that record to files and relay to publishers. The
 * int methods return 0 when done, -1 for rejected input, or the native code.
 */
public interface SydaVikRemoteService extends IInterface {

    /**
     * Only the binder of cb crosses the process boundary. The Stub side rebuilds it with
     * ISydaVikCallback.Stub.asInterface, so a null cb arrives as null.
     */
    void registerCallback(ISydaVikCallback cb) throws RemoteException;

    void setAudioOpt(boolean usePCMOpt) throws RemoteException;

    /**
     * fileSize travels after dir in the parcel, which is also its parameter order. Proxy.call
     * always writes the strings first and the int last, and onTransact reads them the same way.
     */
    int setRecorderFileDirectory(String dir, int fileSize) throws RemoteException;

    int startRecorder(String playUrl) throws RemoteException;

    int stopRecorder(String playUrl) throws RemoteException;

    int startPushStream(String playUrl, String relayStreamUrl) throws RemoteException;

    int stopPushStream(String playUrl, String relayStreamUrl) throws RemoteException;

    int switchPlaybackUrl(String playUrl, String newPlayUrl) throws RemoteException;

    /**
     * Unlike the other calls, this returns a string. The tests parse it as a JSON object, which is
     * {} when nothing is recording or living.
     */
    String getPlayerStatus() throws RemoteException;

    int releasePlayer() throws RemoteException;

    abstract class Stub extends Binder implements SydaVikRemoteService {
        private static final String DESCRIPTOR = "cn.soldalix.vlive.provider.SydaVikRemoteService";
        /**
         * The codes are consecutive, so onTransact rejects everything outside
         * registerCallback..releasePlayer with one range check. A new method needs a code appended
         * after releasePlayer and a wider upper bound in that check.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setAudioOpt = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setRecorderFileDirectory = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_startRecorder = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_stopRecorder = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_startPushStream = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_stopPushStream = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_switchPlaybackUrl = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getPlayerStatus = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_releasePlayer = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it and skip the proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder stays null. A binder whose local interface under DESCRIPTOR is this type
         * is cast directly. Any other binder is wrapped in a Proxy that marshals every call.
         */
        public static SydaVikRemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof SydaVikRemoteService) {
                return (SydaVikRemoteService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before the range check and before enforceInterface,
            // because it carries no interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface go to Binder.onTransact, which handles the framework's
            // own codes and returns false for unknown ones.
            if (code < TRANSACTION_registerCallback || code > TRANSACTION_releasePlayer) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checks the token that Proxy writes first. A parcel meant for another interface
            // throws here, before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_registerCallback:
                    registerCallback(ISydaVikCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setAudioOpt:
                    // The boolean travels as an int, written 1 or 0 by Proxy. Any nonzero value
                    // reads as true.
                    setAudioOpt(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getPlayerStatus: {
                    String result = getPlayerStatus();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                // Every remaining code in range returns an int, so a single branch writes the
                // reply. The final else serves releasePlayer, relying on the range check above to
                // leave no other code at that point.
                default: {
                    int result;
                    if (code == TRANSACTION_setRecorderFileDirectory) {
                        // The string is read before the int, mirroring Proxy.call, which writes
                        // all strings and then the int.
                        result = setRecorderFileDirectory(data.readString(), data.readInt());
                    } else if (code == TRANSACTION_startRecorder) {
                        result = startRecorder(data.readString());
                    } else if (code == TRANSACTION_stopRecorder) {
                        result = stopRecorder(data.readString());
                    } else if (code == TRANSACTION_startPushStream) {
                        result = startPushStream(data.readString(), data.readString());
                    } else if (code == TRANSACTION_stopPushStream) {
                        result = stopPushStream(data.readString(), data.readString());
                    } else if (code == TRANSACTION_switchPlaybackUrl) {
                        result = switchPlaybackUrl(data.readString(), data.readString());
                    } else {
                        result = releasePlayer();
                    }
                    // The exception header must come before the result, because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
            }
        }

        /**
         * Client side of the interface. Every call transacts with flags 0, so it blocks until the
         * service has replied.
         */
        private static class Proxy implements SydaVikRemoteService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends one call with its string arguments (and an int, when given) and reads the
             * reply into a new parcel that the caller recycles.
             */
            private Parcel call(int code, Integer intArg, String... args) throws RemoteException {
                // Strings are written first and the optional int last. A null intArg writes
                // nothing, so calls without an int send only the token and their strings.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (String arg : args) {
                        data.writeString(arg);
                    }
                    if (intArg != null) {
                        data.writeInt(intArg);
                    }
                    remote.transact(code, data, reply, 0);
                    // If the service wrote an exception instead of writeNoException, this rethrows
                    // it, so no result is ever read from a failed call.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * Shared by every int-returning call. It recycles the reply even when readInt throws.
             */
            private int callForInt(int code, Integer intArg, String... args) throws RemoteException {
                Parcel reply = call(code, intArg, args);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void registerCallback(ISydaVikCallback cb) throws RemoteException {
                // This call is written out in full because it sends a binder, which call's
                // string-and-int encoding cannot carry. A null cb goes out as a null binder.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    remote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAudioOpt(boolean usePCMOpt) throws RemoteException {
                // No strings are passed, so only the int is written. The reply holds nothing but
                // the exception header and is recycled at once.
                call(TRANSACTION_setAudioOpt, usePCMOpt ? 1 : 0).recycle();
            }

            @Override
            public int setRecorderFileDirectory(String dir, int fileSize) throws RemoteException {
                return callForInt(TRANSACTION_setRecorderFileDirectory, fileSize, dir);
            }

            @Override
            public int startRecorder(String playUrl) throws RemoteException {
                return callForInt(TRANSACTION_startRecorder, null, playUrl);
            }

            @Override
            public int stopRecorder(String playUrl) throws RemoteException {
                return callForInt(TRANSACTION_stopRecorder, null, playUrl);
            }

            @Override
            public int startPushStream(String playUrl, String relayStreamUrl) throws RemoteException {
                return callForInt(TRANSACTION_startPushStream, null, playUrl, relayStreamUrl);
            }

            @Override
            public int stopPushStream(String playUrl, String relayStreamUrl) throws RemoteException {
                return callForInt(TRANSACTION_stopPushStream, null, playUrl, relayStreamUrl);
            }

            @Override
            public int switchPlaybackUrl(String playUrl, String newPlayUrl) throws RemoteException {
                return callForInt(TRANSACTION_switchPlaybackUrl, null, playUrl, newPlayUrl);
            }

            @Override
            public String getPlayerStatus() throws RemoteException {
                // With no arguments, only the interface token is sent, and the reply is read as a
                // string instead of an int.
                Parcel reply = call(TRANSACTION_getPlayerStatus, null);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int releasePlayer() throws RemoteException {
                return callForInt(TRANSACTION_releasePlayer, null);
            }
        }
    }
}
