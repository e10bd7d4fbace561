/*
 * Binder interface for the core push service, written in the shape AIDL generates. Stub is the
 * receiving side: it registers itself under the interface descriptor, decodes each incoming
 * transaction by its code and calls the matching method. Proxy is the calling side: it writes the
 * descriptor token and the arguments into a Parcel, sends a synchronous transaction, and reads
 * back exceptions and results. Both sides must agree on the transaction codes and on the order and
 * types of values for each call. asInterface returns the local object itself when the binder lives
 * in this process, and a Proxy when it does not.
 */
package cn.soldalix.groups.logic.services;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.soldalix.groups.IServiceCallback;

/**
 * Core Service interface
 */
public interface ICoreService extends IInterface {
    /**
     * Subclasses such as CoreService's stub supply the method bodies; this class supplies only the
     * Binder plumbing.
     */
    abstract class Stub extends Binder implements ICoreService {

        public Stub() {
            // Attaching the descriptor lets queryLocalInterface on this binder return the object
            // itself, which asInterface relies on for in-process callers.
            this.attachInterface(this, "cn.soldalix.groups.logic.services.ICoreService");
        }

        /**
         * Null gives null; an in-process binder comes back as itself, so its calls skip
         * parcelling, while a remote one is wrapped in a new Proxy on every call.
         */
        public static ICoreService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iface = obj.queryLocalInterface("cn.soldalix.groups.logic.services.ICoreService");
                return (ICoreService) ((iface != null && iface instanceof ICoreService) ? iface : new Proxy(obj));
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The framework's descriptor query; the reply is the same string that the proxies
                // write as their token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("cn.soldalix.groups.logic.services.ICoreService");
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // enforceInterface checks the token written by Proxy's writeInterfaceToken and
                    // throws when it names another interface, so the call is refused before any
                    // argument is read.
                    data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
                    IServiceCallback _arg03 = IServiceCallback.Stub.asInterface(data.readStrongBinder());
                    registerCallback(_arg03);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
                    IServiceCallback _arg0 = IServiceCallback.Stub.asInterface(data.readStrongBinder());
                    unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendKickOutMessage: {
                    data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
                    String _arg01 = data.readString();
                    kickOut(_arg01);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendGroupMessage: {
                    data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
                    // Four strings, read in the order Proxy.sendGroupMessage writes them.
                    String _arg04 = data.readString();
                    String _arg11 = data.readString();
                    String _arg25 = data.readString();
                    String _arg32 = data.readString();
                    sendGroupMessage(_arg04, _arg11, _arg25, _arg32);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendPushMessage: {
                    data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
                    // Decodes in the write order of Proxy.sendPushMessage: one long, five strings,
                    // then an int where any nonzero value means true.
                    long _arg05 = data.readLong();
                    String _arg12 = data.readString();
                    String _arg26 = data.readString();
                    String _arg33 = data.readString();
                    String _arg4 = data.readString();
                    String _arg5 = data.readString();
                    boolean _arg6 = data.readInt() != 0;
                    sendPushMessage(_arg05, _arg12, _arg26,_arg33, _arg4, _arg5, _arg6);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMessageToTopic: {
                    data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
                    String _arg06 = data.readString();
                    String _arg13 = data.readString();
                    String _arg27 = data.readString();
                    sendMessageToTopic(_arg06, _arg13, _arg27);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_logout: {
                    data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
                    // The result is written after the no-exception header as 1 for true and 0 for
                    // false, which is the order Proxy.logout reads back.
                    boolean _result = logout();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_disconnectMQTT: {
                    data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
                    disconnectMqtt();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_connectMQTT: {
                    data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
                    String _arg07 = data.readString();
                    String _arg14 = data.readString();
                    String _arg28 = data.readString();
                    String _arg34 = data.readString();
                    String _arg41 = data.readString();
                    // The flag arrives as an int between the fifth and the seventh string,
                    // matching Proxy.connectMqtt.
                    boolean _arg51 = (0 != data.readInt());
                    String _arg61 = data.readString();
                    int _result1 = connectMqtt(_arg07, _arg14, _arg28, _arg34, _arg41, _arg51, _arg61);
                    reply.writeNoException();
                    reply.writeInt(_result1);
                    return true;
                }
                case TRANSACTION_getMessageTimestamp: {
                    data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
                    long _arg08 = data.readLong();
                    // The long result follows the no-exception header, matching readException and
                    // then readLong in the proxy.
                    long _result2 = getMessageTimestamp(_arg08);
                    reply.writeNoException();
                    reply.writeLong(_result2);
                    return true;
                }
                case TRANSACTION_notifyComponent: {
                    data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
                    ComponentName _arg015;
                    // A leading int is a presence flag: 0 means null, and anything else means a
                    // ComponentName follows, as Proxy.notifyComponent writes it.
                    if (0 != data.readInt()) {
                        _arg015 = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        _arg015 = null;
                    }
                    notifyComponent(_arg015);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setAutoReconnect: {
                    data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
                    boolean _arg016 = (0 != data.readInt());
                    setAutoReconnect(_arg016);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Used when the binder belongs to another process; each method blocks until the remote
         * side replies.
         */
        private static class Proxy implements ICoreService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Connects to the MQTT server.
             */
            @Override
            public int connectMqtt(String serverURI, String clientId, String userName, String userPassword, String extra, boolean asyncConnect, String ext) {
                // Both parcels come from the shared pool and are recycled in finally, also when
                // the transaction throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
                    _data.writeString(serverURI);
                    _data.writeString(clientId);
                    _data.writeString(userName);
                    _data.writeString(userPassword);
                    _data.writeString(extra);
                    _data.writeInt(((asyncConnect) ? 1 : 0));
                    _data.writeString(ext);
                    // Flag 0 makes this a two-way call, so transact waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_connectMQTT, _data, _reply, 0);
                    // readException rethrows any exception the stub recorded in the reply, before
                    // the result is read.
                    _reply.readException();
                    _result = _reply.readInt();
                } catch (RemoteException e) {
                    // RemoteException is wrapped in an unchecked RuntimeException, which lets this
                    // method be declared without a throws clause.
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /***
             * Disconnect mqtt.
             */
            @Override
            public void disconnectMqtt() {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
                    mRemote.transact(Stub.TRANSACTION_disconnectMQTT, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Registers the callback that receives the service notifications.
             */
            @Override
            public void registerCallback(IServiceCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
                    // A null callback is sent as a null binder; unlike most methods here, this one
                    // lets RemoteException propagate, as its declaration allows.
                    _data.writeStrongBinder(((cb != null) ? cb.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IServiceCallback cb) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
                    _data.writeStrongBinder(((cb != null) ? cb.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void kickOut(String from) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
                    _data.writeString(from);
                    mRemote.transact(Stub.TRANSACTION_sendKickOutMessage, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendPushMessage(long timestamp, String type, String toUserId, String messageContent, String wbmd5, String pgTime, boolean pgAutoInc) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
                    _data.writeLong(timestamp);
                    _data.writeString(type);
                    _data.writeString(toUserId);
                    _data.writeString(messageContent);
                    _data.writeString(wbmd5);
                    _data.writeString(pgTime);
                    // Booleans travel as ints, 1 for true and 0 for false; the write order, one
                    // long, five strings, one int, is exactly the read order of the stub's case.
                    _data.writeInt(((pgAutoInc) ? 1 : 0));
                    mRemote.transact(Stub.TRANSACTION_sendPushMessage, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendMessageToTopic(String topic, String message, String type) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
                    _data.writeString(topic);
                    _data.writeString(message);
                    _data.writeString(type);
                    mRemote.transact(Stub.TRANSACTION_sendMessageToTopic, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendGroupMessage(String topic, String message, String msgType, String grungType) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
                    _data.writeString(topic);
                    _data.writeString(message);
                    _data.writeString(msgType);
                    _data.writeString(grungType);
                    mRemote.transact(Stub.TRANSACTION_sendGroupMessage, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean logout() {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
                    mRemote.transact(Stub.TRANSACTION_logout, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int from the stub is read as true.
                    _result = (0 != _reply.readInt());
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public long getMessageTimestamp(long messageId) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
                    _data.writeLong(messageId);
                    mRemote.transact(Stub.TRANSACTION_getMessageTimestamp, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readLong();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void notifyComponent(ComponentName component) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
                    // The presence flag goes before the parcelled component; like
                    // registerCallback, this method lets RemoteException propagate.
                    if (component != null) {
                        data.writeInt(1);
                        component.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_notifyComponent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAutoReconnect(boolean autoReconnect) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
                    _data.writeInt(((autoReconnect) ? 1 : 0));
                    mRemote.transact(Stub.TRANSACTION_setAutoReconnect, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }


        /**
         * Codes are offsets 0 to 11 from FIRST_CALL_TRANSACTION, each used once; Stub and Proxy
         * both read these constants, so renumbering one changes the wire format on both sides.
         * Example: logout is FIRST_CALL_TRANSACTION + 6.
         */
        static final int TRANSACTION_getMessageTimestamp = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_connectMQTT = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_setAutoReconnect = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_logout = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_sendGroupMessage = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_sendMessageToTopic = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_sendPushMessage = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_sendKickOutMessage = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_disconnectMQTT = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_notifyComponent = IBinder.FIRST_CALL_TRANSACTION + 9;
    }

    /**
     * Through a Proxy, a RemoteException on this call surfaces as a RuntimeException; the int is
     * whatever the implementation returns.
     */
    int connectMqtt(String serverURI, String clientId, String userName, String userPassword, String extra, boolean asyncConnect, String ext);

    void disconnectMqtt();

    /**
     * Together with notifyComponent, one of two methods that declare RemoteException; the Proxy of
     * each other method wraps it instead.
     */
    void registerCallback(IServiceCallback cb) throws RemoteException;

    void unregisterCallback(IServiceCallback cb);

    void kickOut(String from);

    /**
     * The seven arguments map by position to CoreService.sendPushMessage's messageId, messageType,
     * toUserId, messageBody, webmd5, messageTime and packageMessage.
     */
    void sendPushMessage(long timestamp, String type, String toUserId, String messageContent, String wbmd5, String pgTime, boolean pgAutoInc);

    void sendMessageToTopic(String topic, String message, String type);

    /**
     * The four strings map by position to CoreService's groupId, message, unRead and messageType.
     */
    void sendGroupMessage(String topic, String message, String msgType, String grungType);

    /**
     * The boolean travels as an int in the reply, nonzero for true.
     */
    boolean logout();

    long getMessageTimestamp(long messageId);

    void notifyComponent(ComponentName component) throws RemoteException;

    void setAutoReconnect(boolean autoReconnect);
}
