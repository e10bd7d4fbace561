/*
 * Hosts the app's MQTT push connection inside an Android service and offers it to clients through
 * the ICoreService binder. onCreate builds the collaborators in dependency order. The
 * CallbackInvoker comes first, then the push dispatcher and MqttManager that report through it,
 * then the SendMessageProcess that sends over that manager. A static instance field lets static
 * getters reach the live service's invoker and manager. Start commands reconnect or restore the
 * saved session, the restore running on a background thread. Logout waits briefly on a lock
 * condition before it resets the user and disconnects.
 */
package cn.soldalix.groups.logic.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.IServiceCallback;
import cn.soldalix.groups.logic.NotificationHelper;
import cn.soldalix.groups.logic.PushMessageDispatcher;
import cn.soldalix.groups.logic.SendMessageProcess;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Core service holding the MQTT push connection.
 */
public class CoreService extends Service implements MqttManager.ConnectListener {

    private static final String TAG = "CoreServiceEvent";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this object, so
     * destroying an older instance does not wipe a newer one.
     */
    private static CoreService instance;
    private MqttManager mqttManager;
    private PushMessageDispatcher connectionController;
    private SendMessageProcess messageDispatcher;
    private CallbackInvoker callbackInvoker;
    private NetworkChangeReceiver networkReceiver;
    private LogoutReceiver logoutReceiver;

    /**
     * This lock and its condition are used only by logout, to wait up to 2.5 s after sending the
     * logout message.
     */
    private Lock lock;
    private Condition logoutCondition;


    /**
     * The binder handed out by onBind; it keeps only a weak reference back to this service.
     */
    private final ICoreService.Stub stubBinder = new CoreServiceStub(this);

    /**
     * Returns true only when saved user info could be restored; it then drops the current
     * connection, passing false to disconnect, and connects again with the restored credentials.
     */
    private boolean restoreSession() {
        if (UserManager.restoreUserInfo(this)) {
            AppLogger.logSrvInfo();
            setAutoReconnect(false);
            establishPushConnection();
            return true;
        }
        return false;
    }

    private void establishPushConnection() {
        AppLogger.debug(TAG, "establishPushConnection()");
        UserInfo info = UserInfo.getInstance();
        String extra = info.getUserId();
        // Without a channel URL there is nothing to connect to, so the call only logs and returns.
        if (StringUtils.isEmpty(info.getChannelUrl())) {
            AppLogger.logWarning(TAG, "establishPushConnection but mqttServerURI is NULL.");
            return;
        }
        String userName = info.getUserName();
        // The mapped name replaces the raw user name unless the mapper returns null; the user id
        // goes along as the extra argument.
        String mappedUserName = AppConfig.userNameMapper.map(userName);
        mqttManager.connect(info.getChannelUrl(), info.getClientId(),
                mappedUserName != null ? mappedUserName : userName, info.getToken(), extra);
    }

    /**
     * Called when the {@link cn.soldalix.groups.logic.services.CoreService} created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppLogger.initLogFile();
        AppLogger.logMemoryInfo();
        AppLogger.logVersionInfo();
        AppLogger.debug(TAG, "onCreate()");
        // Must come first, because the push dispatcher, MqttManager and message dispatcher built
        // below are all handed this invoker.
        callbackInvoker = createCallbackInvoker();
        NotificationHelper.getInstance(getApplicationContext()).register();
        connectionController = createConnectionController();
        connectionController.setCallback(callbackInvoker);
        // Needs connectionController and callbackInvoker to be set already, since
        // createMqttManager passes both into the MqttManager.
        mqttManager = createMqttManager();
        messageDispatcher = createMessageDispatcher();
        messageDispatcher.setMqttManager(mqttManager);
        messageDispatcher.setCoreServiceListener(callbackInvoker);
        lock = new ReentrantLock();
        logoutCondition = lock.newCondition();
        logoutReceiver = new LogoutReceiver();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // the logout receiver.
        IntentFilter filter = new IntentFilter("cn.soldalix.vbox.action.MQTT_READY_TO_LOGOUT");
        manager.registerReceiver(logoutReceiver, filter);
        networkReceiver = new NetworkChangeReceiver();
        // Registered on the Context, unlike the logout receiver; onDestroy unregisters each one
        // through the same route it was registered with.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        AppLogger.debug(TAG, "onCreate() finished.");
    }

    /**
     * Called when the {@link cn.soldalix.groups.logic.services.CoreService} destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        if (mqttManager != null) {
            mqttManager.release();
        }
        if (logoutReceiver != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
            manager.unregisterReceiver(logoutReceiver);
            logoutReceiver = null;
        }
        NotificationHelper.getInstance(getApplicationContext()).release();
    }

    /**
     * Called when the {@link cn.soldalix.groups.logic.services.CoreService} start
     *
     * @param intent  The Intent.
     * @param flags   Flags.
     * @param startId Start id.
     * @return {@link Service#START_STICKY}.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // With a known user, a missing manager is rebuilt without connecting yet, and an existing
        // but disconnected manager is reconnected from the stored user info.
        if (!StringUtils.isEmpty(UserInfo.getInstance().getUserName())) {
            AppLogger.debug(TAG, "onStartCommand");
            if (mqttManager == null) {
                AppLogger.debug(TAG, "mMqttMgr is null");
                connectionController = createConnectionController();
                connectionController.setCallback(callbackInvoker);
                mqttManager = createMqttManager();
                messageDispatcher = createMessageDispatcher();
                messageDispatcher.setMqttManager(mqttManager);
                messageDispatcher.setCoreServiceListener(callbackInvoker);
            } else if (!mqttManager.isConnected()) {
                AppLogger.debug(TAG, "mMqttMgr un connected");
                establishPushConnection();
            }
        }

        // A "do_nothing" extra stops here, after the reconnect check above has already run.
        if (intent != null && intent.getBooleanExtra("do_nothing", false)) {
            return START_STICKY;
        }

        if (mqttManager != null && mqttManager.isConnected()) {
            return START_STICKY;
        }

        // Reached only when no connected manager exists; the restore runs on its own thread
        // because restoreSession can call mqttManager.connect on the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkSessionOnStart(intent, startId);
            }
        }, "MQTT-Service").start();

        return START_STICKY;
    }

    /*
     * Called when the network connectivity changes.
     */
    private void onNetworkChanged() {
    }

    /**
     * Protected factories let a subclass supply its own collaborators; onCreate and onStartCommand
     * build only through them.
     */
    protected PushMessageDispatcher createConnectionController() {
        return new PushMessageDispatcher(getApplicationContext());
    }

    protected CallbackInvoker createCallbackInvoker() {
        return new CallbackInvoker(getApplicationContext(), this);
    }

    protected MqttManager createMqttManager() {
        return new MqttManager(getApplicationContext(), this, connectionController, callbackInvoker);
    }


    /**
     * Create {@link SendMessageProcess}
     *
     * @return the message dispatcher.
     */
    protected SendMessageProcess createMessageDispatcher() {
        // onStartCommand rewires the manager and the listener of whatever this returns each time
        // it rebuilds.
        return SendMessageProcess.getInstance(getApplicationContext());
    }

    /**
     * Called when the client want to receive data notification.
     */
    protected void registerCallback(IServiceCallback callback) {
        AppLogger.debug(TAG, "registerCallback()");
        // Replaces any earlier callback, since the invoker holds a single callback at a time.
        callbackInvoker.setCallback(callback);
    }

    /**
     * Called when the client wants stop receive data notification.
     */
    protected void unregisterCallback(IServiceCallback callback) {
        AppLogger.debug(TAG, "unregisterCallback()");
        callbackInvoker.removeCallback(callback);
    }

    /*
     * Check the user session on start.
     */
    protected synchronized void checkSessionOnStart(Intent intent, int flags) {
        if (UserInfo.getInstance().getUserName() == null) {
            restoreSession();
        }
    }

    public boolean logout() {
        AppLogger.debug(TAG, "logout");
        stopDispatcher();
        // The wait happens only when the logout message was sent: await returns on a signal of
        // logoutCondition, after 2500 ms or on interrupt, and finally releases the lock in every
        // case.
        if (mqttManager.sendLogoutMessage()) {
            try {
                lock.lock();
                AppLogger.debug(TAG, "sendUserLogout lock");
                logoutCondition.await(2500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            } finally {
                lock.unlock();
                AppLogger.debug(TAG, "sendUserLogout unlock");
            }
        }
        // Resetting the user and disconnecting with false happen whether or not the logout message
        // went out, and the method reports true in every case.
        UserManager.reset();
        if (mqttManager != null) {
            mqttManager.disconnect(false);
        }

        return true;
    }

    public void sendMessageToTopic(String topic, String message, String messageType) {
        // Sent through SendMessageProcess.sendReplyAsync, so the call returns before the message
        // is sent.
        messageDispatcher.sendReplyAsync(topic, message, messageType);
    }

    public void sendGroupMessage(String groupId, String message, String unRead, String messageType) {
        // Delegates to sendMessageAsync with the group id as the first argument.
        messageDispatcher.sendMessageAsync(groupId, message, unRead, messageType);
    }

    public void sendPushMessage(long messageId, String messageType, String toUserId,
                                String messageBody, String webmd5, String messageTime, boolean packageMessage) {
        messageDispatcher.submitSendMessage(messageId, messageType, toUserId, messageBody,
                webmd5, messageTime, packageMessage);
    }

    public long getMessageTimestamp(long msgId) {
        // Looks up the sent time that the message dispatcher holds for this id.
        return messageDispatcher.getSentTime(msgId);
    }

    public void kickOut(String from) {
        // Forwards the sender to SendMessageProcess.sendReaded.
        messageDispatcher.sendReaded(from);
    }

    public void notifyComponent(ComponentName component) {
        callbackInvoker.onComponentChanged(component);
    }

    public void setAutoReconnect(boolean autoReconnect) {
        // The flag goes straight to MqttManager.disconnect as its argument, so every call drops
        // the current connection.
        mqttManager.disconnect(autoReconnect);
    }

    public void stopDispatcher() {
        // Does nothing if the dispatcher was never created.
        if (messageDispatcher != null) {
            messageDispatcher.reset();
        }
    }

    public void disconnectMqtt() {
        // Schedules the manager's reconnect task; nothing happens while no manager exists.
        if (null != mqttManager) {
            mqttManager.scheduleReconnectTask();
        }

    }

    public static CallbackInvoker getCallbackInvoker() {
        // Static access for code outside the service; returns null whenever no service instance is
        // alive.
        return instance != null ? instance.callbackInvoker : null;
    }

    /**
     * The push connection of the running service; null while no service instance is alive.
     */
    public static MqttManager getMqttManager() {
        return instance != null ? instance.mqttManager : null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return stubBinder;
    }

    public int connectMqtt(final String serverURI, final String clientId, final String userName,
                           final String userPassword, final String extra, boolean asyncConnect,
                           final String lan) {
        // In async mode the connect runs on a new thread and 1 comes back at once, whatever the
        // connect later does; otherwise the caller gets MqttManager.connect's own result.
        if (asyncConnect) {
            new Thread() {
                public void run() {
                    mqttManager.connect(serverURI, clientId, userName, userPassword, extra);
                }
            }.start();
            return 1;
        }
        return mqttManager.connect(serverURI, clientId, userName, userPassword, extra);
    }

    /**
     * Relays service events to the single IServiceCallback that a client registered through the
     * binder; with no callback set, each notification is dropped.
     */
    public static final class CallbackInvoker {
        /**
         * getStatus and notifyProgressChanged copy this into a local, so a concurrent setCallback
         * cannot swap it between the null check and the call.
         */
        private IServiceCallback callback;

        private CallbackInvoker(Context context, CoreService service) {

        }

        public void sendKickOutBroadcast(String from) {
            Intent intent = new Intent("cn.soldalix.vbox.action.KICK_OUT");
            // The sender, when given, travels in the "message" extra.
            if (from != null) {
                intent.putExtra("message", from);
            }
            dispatchCallback(intent);
        }

        /**
         * Returns the callback's top-page state, or 0 when no callback is set or the remote call
         * fails.
         */
        public int getStatus() {
            IServiceCallback current = callback;
            if (current == null) {
                return 0;
            }

            try {
                return current.getTopPageState();
            } catch (RemoteException e) {
            }

            return 0;
        }

        private void onComponentChanged(ComponentName component) {

        }

        /**
         * Notify when the attach progress changed.
         */
        public void notifyProgressChanged(String downloadId, long current, long total, long progress) {
            IServiceCallback current1 = callback;
            if (current1 == null) {
                return;
            }

            // A DeadObjectException, from a client whose process is gone, is dropped silently, and
            // other remote errors are only logged; that catch must come first because
            // DeadObjectException extends RemoteException.
            try {
                current1.onProgress(downloadId, current, total, progress);
            } catch (android.os.DeadObjectException e) {
            } catch (RemoteException e) {
                AppLogger.warnWithThrowable("ServiceCallbackInvoker", "notifyProgressChanged error.", e);
            }
        }

        /**
         * Sets the callback that receives the notifications.
         */
        protected synchronized void setCallback(IServiceCallback callback) {
            this.callback = callback;
        }

        protected synchronized void removeCallback(IServiceCallback callback) {

        }

        /**
         * To send callback.
         *
         * @param intent The callback intent.
         * @return If successfully return true, otherwise return false.
         */
        public synchronized boolean dispatchCallback(Intent intent) {
            // A null action is rejected with a RuntimeException before anything is sent.
            if (intent.getAction() == null) {
                throw new RuntimeException("ServiceCallbackInvoker.callback but action is null.");
            }

            if (callback == null) {
                // Having no listener counts as delivered.
                return true;
            }

            try {
                callback.onBroadcast(intent);
                return true;
            } catch (android.os.DeadObjectException e) {
                // A dead client also reports true.
                return true;
            } catch (RemoteException e) {
                AppLogger.warnWithThrowable("ServiceCallbackInvoker", "Callback error.", e);
                // False only for TransactionTooLargeException on API 15 or later; the version test
                // short-circuits first because that class does not exist below API 15. Example: an
                // oversized intent on API 21 gives false, and any other remote error gives true.
                return Build.VERSION.SDK_INT < 15 || !(e instanceof android.os.TransactionTooLargeException);
            }
        }
    }

    /**
     * Impl the {@link ICoreService}.
     */
    private static class CoreServiceStub extends ICoreService.Stub {

        /**
         * Core service
         */
        private WeakReference<CoreService> serviceRef;

        /**
         * Constructor
         *
         * @param service Core service
         */
        public CoreServiceStub(CoreService service) {
            // Weak, so that the binder, which clients may keep referencing, does not by itself
            // keep the service reachable.
            serviceRef = new WeakReference<CoreService>(service);
        }

        @Override
        public long getMessageTimestamp(long lMsgId) {
            // Every method below forwards to the service from the weak reference, on whatever
            // thread the call arrives: a Binder thread for remote callers, the caller's own thread
            // for in-process ones.
            return getService().getMessageTimestamp(lMsgId);
        }

        @Override
        public int connectMqtt(String serverURI, String clientId, String userName, String userPassword, String extra,
                               boolean asyncConnect, String lan) {
            return getService().connectMqtt(serverURI, clientId, userName, userPassword, extra, asyncConnect, lan);
        }

        @Override
        public void kickOut(String from) {
            getService().kickOut(from);
        }

        @Override
        public void sendPushMessage(long timestamp, String chat, String toUserId, String messageBody, String webmd5, String messageTime,
                                    boolean packageMessage) {
            getService().sendPushMessage(timestamp, chat, toUserId, messageBody, webmd5, messageTime, packageMessage);
        }

        @Override
        public void notifyComponent(ComponentName component) {
            getService().notifyComponent(component);
        }

        @Override
        public void setAutoReconnect(boolean autoReconnect) {
            getService().setAutoReconnect(autoReconnect);
        }

        @Override
        public void sendMessageToTopic(String topic, String message, String messageType) {
            getService().sendMessageToTopic(topic, message, messageType);
        }

        @Override
        public void sendGroupMessage(String groupId, String message, String unRead, String messageType) {
            getService().sendGroupMessage(groupId, message, unRead, messageType);
        }

        @Override
        public boolean logout() {
            return getService().logout();
        }

        /**
         * Register the callback
         *
         * @param cb Callback object.
         */
        @Override
        public void registerCallback(IServiceCallback cb) {
            getService().registerCallback(cb);
        }

        /**
         * Unregister the callback
         *
         * @param cb Callback object.
         */
        @Override
        public void unregisterCallback(IServiceCallback cb) {
            getService().unregisterCallback(cb);
        }

        @Override
        public void disconnectMqtt() {
            getService().disconnectMqtt();
        }

        /**
         * Returns the core service.
         *
         * @return the core service, or null once it is gone
         */
        protected CoreService getService() {
            return serviceRef.get();
        }
    }

    private class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            // Only the logout-ready action stops the dispatcher; a null intent or any other action
            // is ignored.
            if ("cn.soldalix.vbox.action.MQTT_READY_TO_LOGOUT".equals(action)) {
                stopDispatcher();
            }
        }
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every connectivity broadcast is forwarded to onNetworkChanged.
            onNetworkChanged();
        }
    }

}
