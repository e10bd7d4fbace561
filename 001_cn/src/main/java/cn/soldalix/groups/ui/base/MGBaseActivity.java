/*
 * Base activity that ties each page into MGApp's page tracking and app-wide signals. onCreate
 * applies the locale, registers a kick-out listener with MGApp and a local FINISH_ACTIVITIES
 * receiver, and onDestroy unregisters both. App actions arrive on a receiver, are posted as
 * message 1 to a Handler made in the constructor, and handleActivityMessage restarts from the
 * launch screen on kick-out or passes other actions to handleIntent. Lifecycle callbacks keep the
 * started and resumed flags and report to MGApp, and a language change seen on restart triggers
 * recreate in onResume.
 */
package cn.soldalix.groups.ui.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import cn.soldalix.groups.BaseIntentReceiver;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.utils.AppLogger;

@SuppressLint("Registered")
public class MGBaseActivity extends LifecycleDispatchActivity {
    /**
     * Hands each app-wide action MGApp dispatches to the activity's handler as message 1, so it is
     * handled on the activity's thread (handleActivityMessage).
     */
    private static class ActivityIntentReceiver extends BaseIntentReceiver {
        private final Handler handler;

        ActivityIntentReceiver(Handler handler) {
            this.handler = handler;
        }

        /**
         * 处理Intent
         *
         * @param intent Intent
         */
        protected void handleIntent(Intent intent) {
            handler.obtainMessage(1, intent).sendToTarget();
        }
    }

    /**
     * Forwards every message to handleActivityMessage on the Looper of the thread that created the
     * handler.
     */
    private static class ActivityMessageHandler extends Handler {
        private MGBaseActivity activity;

        public ActivityMessageHandler(MGBaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            activity.handleActivityMessage(msg);
        }
    }

    /**
     * resumed is true between onResume and onPause, started between onStart and onStop.
     */
    private boolean resumed;
    private boolean started;
    private ActivityIntentReceiver intentReceiver;

    /**
     * Closes its activity when finishActivities is sent.
     */
    static class FinishReceiver extends BroadcastReceiver {
        private final Activity activity;

        FinishReceiver(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.finish();
        }
    }

    private FinishReceiver finishReceiver;

    /**
     * Value returned by applyLocale at creation; onRestart hands it to isNotCurrentLanguage to
     * detect a language change since then.
     */
    private String lifecycleKey;

    private boolean needRecreate;   // 语言发生变化

    private boolean inDualPanel;

    private ActivityMessageHandler handler;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, so
     * messages are handled on that thread.
     */
    public MGBaseActivity() {
        handler = new ActivityMessageHandler(this);
    }

    /**
     * 关闭所有的Activity
     *
     * @param context {@link Context}
     */
    public static void finishActivities(Context context) {
        // Each page of these base classes that is between onCreate and onDestroy receives this
        // broadcast and finishes; pages already destroyed have unregistered.
        AppLogger.debug("MGBaseActivity", "finishActivities");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("cn.soldalix.vbox.action.FINISH_ACTIVITIES"));
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // The power key is swallowed: the method returns false without passing it on, while every
        // other key goes through normal dispatch.
        return event.getKeyCode() != KeyEvent.KEYCODE_POWER && super.dispatchKeyEvent(event);
    }

    /**
     * 处理Intent
     *
     * @param intent Intent
     */
    protected void handleIntent(Intent intent) {
    }

    /**
     * Only message 1 is handled; any other what value is ignored.
     */
    void handleActivityMessage(Message msg) {
        switch (msg.what) {
            default:
                break;
            case 1:
                Intent intent = (Intent) msg.obj;
                // A kick-out is consumed here and never reaches handleIntent; if the page is
                // already finishing, nothing happens at all.
                if ("cn.soldalix.vbox.action.KICK_OUT".equals(intent.getAction())) {
                    if (!isFinishing()) {
                        // 销毁所有的页面
                        Intent launchIntent = MGApp.getInstance().getLaunchIntent(this, true);
                        // The launch screen is started before the finish broadcast, which also
                        // closes this page through its own FinishReceiver.
                        startActivity(launchIntent);
                        finishActivities(this);
                    }
                    return;
                }
                handleIntent(intent);
                break;
        }
    }

    /**
     * 是否处于Resume状态
     *
     * @return &nbsp;true, resumed; &nbsp;false, otherwise
     */
    public boolean isPageResumed() {
        return resumed;
    }

    /**
     * Whether this page is closed: finishing or already destroyed (page state 1 for MGApp).
     */
    public boolean isPageClosed() {
        return isFinishing() || isDestroyed();
    }

    /**
     * Whether this page is busy and should not be interrupted (page state 2 for MGApp). Pages are
     * idle by default; a page that must not be interrupted overrides this.
     */
    public boolean isBusy() {
        return false;
    }

    /**
     * 是否已是Start状态
     *
     * @return true, start; false, otherwise
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * 释放Receiver
     */
    protected final void releaseReceiver() {
        // Nulling the field makes repeated calls no-ops; being protected and final, it lets
        // subclasses stop receiving actions before onDestroy without changing how release works.
        if (this.intentReceiver != null) {
            MGApp.unregisterActionListener(intentReceiver);
            this.intentReceiver = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MGApp.getInstance().ensureCoreService();

        // 判断当前是否为dual pane
        Intent intent = getIntent();
        inDualPanel = intent.getBooleanExtra("in_dual_panel", false);

        lifecycleKey = MGApp.getInstance().applyLocale();

        // The kick-out (MGApp) and finishActivities reach this page until onDestroy.
        intentReceiver = new ActivityIntentReceiver(handler);
        MGApp.registerActionListener(intentReceiver, "cn.soldalix.vbox.action.KICK_OUT");
        finishReceiver = new FinishReceiver(this);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(finishReceiver,
                new IntentFilter("cn.soldalix.vbox.action.FINISH_ACTIVITIES"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 如果存在IntentReceiver, 卸载
        releaseReceiver();
        if (finishReceiver != null) {
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Pause is reported through onActivityStarted, start through onActivityResumed, stop
        // through onActivityDestroy and user interaction through onActivityStopped; keep this
        // pairing when editing either side.
        MGApp.getInstance().onActivityStarted(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // recreate needs API 11, hence the version check; the flag is only set here and acted on
        // in the following onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (!inDualPanel && MGApp.getInstance().isNotCurrentLanguage(lifecycleKey)) {
                needRecreate = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        MGApp.getInstance().registerActivity(this);

        // Example: the language is switched while this page is stopped; onRestart sets
        // needRecreate, then this onResume clears it and rebuilds the page under the new locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && needRecreate) {
            needRecreate = false;
            recreate();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        MGApp.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
        MGApp.getInstance().onActivityDestroy(this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Runs on each touch, key or trackball event the activity dispatches, so MGApp is called
        // very often.
        MGApp.getInstance().onActivityStopped(this);
    }

}
