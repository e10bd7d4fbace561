/*
 * Shows the kick-out notification and manages the LED notification through one shared
 * NotificationHelper. showKickOutNotification first clears earlier notifications, then posts ID
 * 4101 with the app's sound and, before Android 6.0, an LED notification under ID 4100.
 * clearNotification cancels IDs 4097 and 4100 and broadcasts the delete action. Once register has
 * been called, KickOutReceiver hears that action and clears the pending lists and the LED. release
 * unregisters the receiver, so register can add it again.
 */
package cn.soldalix.groups.logic;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.transport.data.Message2;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;

public class NotificationHelper {

    private ArrayList<Object> pendingMessages;
    private ArrayList<Object> pendingNotifications;
    private NotificationManagerCompat notificationManager;
    private CoreService.CallbackInvoker coreState;
    private Context context;
    private KickOutReceiver receiver;
    private Uri soundUri;
    private static volatile NotificationHelper instance;

    private NotificationHelper(Context context) {
        this.context = context;
        pendingNotifications = new ArrayList<>();
        pendingMessages = new ArrayList<>();
        // The status of this CallbackInvoker decides whether the kick-out notification is shown.
        coreState = CoreService.getCallbackInvoker();
        notificationManager = NotificationManagerCompat.from(context);

        // Builds an android.resource URI from the package name and the raw resource ID of
        // new_message, and uses it as the notification sound.
        String sound = "android.resource://" + context.getPackageName() + "/" + R.raw.new_message;
        soundUri = Uri.parse(sound);
    }

    private static Notification buildNotification(Context context,
                                                  CharSequence tickerText,
                                                  int severBarIcon,
                                                  CharSequence contentTxle,
                                                  CharSequence contentText,
                                                  PendingIntent contentIntent,
                                                  PendingIntent deleteIntent,
                                                  long when) {

        // The small icon is always ic_notify. The content intent is set only when one is given,
        // while the delete intent is set even when null.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notify);
        builder.setTicker(tickerText);
        builder.setContentTitle(contentTxle);
        builder.setContentText(contentText);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        builder.setDeleteIntent(deleteIntent);
        builder.setWhen(when);

        return builder.build();
    }

    public static void clearNotification(Context context) {

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Cancels ID 4097 only; the kick-out notification 4101 is not removed here.
        notificationManager.cancel(4097);

        // clear LED notification
        cancelLedNotification(context);
        // clear notification click intent
        Intent deleteNotificationIntent = new Intent("cn.soldalix.vbox.action.DELETE_NOTIFICATION");
        // The broadcast reaches KickOutReceiver only after register(), which then clears the
        // pending lists.
        context.sendBroadcast(deleteNotificationIntent);
    }

    @SuppressWarnings("deprecation")
    private void notifyLed(NotificationManagerCompat notificationManager) {

        // skip on Android 6.0 and above
        if (Build.VERSION.SDK_INT >= 23) {
            return;
        }

        Notification ledNotification = new Notification();
        // Green LED blinking 200 ms on and 2000 ms off; FLAG_SHOW_LIGHTS is needed for the LED
        // fields to take effect.
        ledNotification.ledARGB = 0xff00ff00;
        ledNotification.ledOnMS = 200;
        ledNotification.ledOffMS = 2000;
        ledNotification.flags |= Notification.FLAG_SHOW_LIGHTS;

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
        // Posted under 4100, so cancelLedNotification can remove it.
        notificationManager.notify(4100, ledNotification);
    }

    /**
     * Only the first context passed is stored, and it is kept as given rather than converted to
     * the application context.
     */
    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized like showKickOutNotification, so clearing and posting do not interleave.
     */
    private synchronized void clearPending() {
        cancelLedNotification(context);
        pendingNotifications.clear();
        pendingMessages.clear();
    }

    private static void cancelLedNotification(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // clear LED notification
        notificationManager.cancel(4100);
    }

    /**
     * Setting receiver to null lets a later register() create and register a new one.
     */
    public void release() {
        if (receiver != null) {
            receiver.unregister();
            receiver = null;
        }
    }

    public synchronized void onItemsReceived(final ArrayList<Message2> items) {
    }

    public synchronized void showKickOutNotification(String kickOutMsg) {
        clearNotification(context);
        // Returns without posting when the core status is 1, although earlier notifications were
        // already cleared above.
        if (coreState.getStatus() == 1) {
            return;
        }
        String message = kickOutMsg;
        // A null or empty message falls back to the notification_login_at_other_place string.
        if (StringUtils.isEmpty(kickOutMsg)) {
            message = context.getString(R.string.notification_login_at_other_place);
        }

        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0, so the
        // latest launch intent is used.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                MGApp.getInstance().getLaunchIntent(context, false),
                PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = buildNotification(context, message, R.drawable.ic_launcher,
                context.getString(R.string.notification_kick_out), message, contentIntent, null, System.currentTimeMillis());

        notification.sound = soundUri;
        // Auto-cancel removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(4101, notification);

        // LED提示
        notifyLed(notificationManager);
    }


    public void register() {
        // register notification cancel receiver
        if (receiver == null) {
            // The null check keeps a second call from registering another receiver.
            receiver = new KickOutReceiver(context);
            receiver.register();
        }
    }

    /**
     * An inner class, so it can call clearPending on the helper; it registers on the context
     * passed to its constructor.
     */
    private class KickOutReceiver extends BroadcastReceiver {
        private Context context;

        public KickOutReceiver(Context aContext) {
            this.context = aContext;
        }

        public void register() {
            IntentFilter intentFilter = new IntentFilter("cn.soldalix.vbox.action.DELETE_NOTIFICATION");
            context.registerReceiver(this, intentFilter);
        }

        public void unregister() {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any other action.
            if ("cn.soldalix.vbox.action.DELETE_NOTIFICATION".equals(intent.getAction())) {
                clearPending();
            }
        }
    }
}
