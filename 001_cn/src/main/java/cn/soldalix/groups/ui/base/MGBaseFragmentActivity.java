/*
 * Fragment-capable base activity with the same page tracking, kick-out and finish handling as
 * MGBaseActivity, plus NFC foreground dispatch and resource wrapping. onCreate applies the locale
 * and registers the kick-out listener and the shared FinishReceiver; onDestroy releases them and
 * any dispatch receiver. Posted messages reach handleActivityMessage on the handler's thread:
 * message 1 carries app actions, message 2 toggles NFC foreground dispatch by arg1. NFC dispatch
 * is requested at the end of onResume unless the page is being recreated, and turned off in
 * onPause.
 */
package cn.soldalix.groups.ui.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;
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
public abstract class MGBaseFragmentActivity extends BaseActivity
{

    /**
     * Hands each app-wide action MGApp dispatches to the activity's handler as message 1, so it is
     * handled on the activity's thread (handleActivityMessage).
     */
    private static class FragmentIntentReceiver extends BaseIntentReceiver {
        private final Handler handler;

        FragmentIntentReceiver(Handler handler) {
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
    private static class FragmentMessageHandler extends Handler {
        private MGBaseFragmentActivity activity;

        public FragmentMessageHandler(MGBaseFragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            activity.handleActivityMessage(msg);
        }
    }

    private boolean resumed;
    private boolean started;
    private FragmentIntentReceiver intentReceiver;

    private MGBaseActivity.FinishReceiver finishReceiver;

    private String lifecycleKey;

    private boolean needRecreate;   // 语言发生变化

    private boolean inDualPanel;

    private NfcAdapter nfcAdapter;

    private PendingIntent nfcPendingIntent;

    private IntentFilter[] nfcIntentFilters;

    private String[][] nfcTechLists;

    private DispatchReceiver dispatchReceiver;

    /**
     * Set by enableNfcForeground whenever the adapter is on; message 2 with arg1 3 checks it so
     * enabling is not repeated.
     */
    private boolean foregroundEnabled;

    private FragmentMessageHandler handler;

    /**
     * The Handler is created while the activity is constructed, binding it to that thread's
     * Looper.
     */
    public MGBaseFragmentActivity() {
        handler = new FragmentMessageHandler(this);
    }

    @TargetApi(10)
    private void disableNfcForeground() {
        // Without an adapter nothing happens and foregroundEnabled keeps its value.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(MGBaseFragmentActivity.this);
            foregroundEnabled = false;
        }
    }

    @TargetApi(10)
    private void enableNfcForeground() {
        // Dispatch is only requested while NFC is switched on; if createNfcPendingIntent gave no
        // PendingIntent, no dispatch is registered, yet foregroundEnabled still becomes true.
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            initNfcDispatch();
            if (nfcPendingIntent != null) {
                nfcAdapter.enableForegroundDispatch(MGBaseFragmentActivity.this, nfcPendingIntent,
                        nfcIntentFilters, nfcTechLists);
            }
            foregroundEnabled = true;
        }
    }

    private void initNfcDispatch() {
        // Setup runs once when a PendingIntent was created; while createNfcPendingIntent returns
        // null, the filters and tech lists are rebuilt on every call.
        if (nfcPendingIntent != null) {
            return;
        }
        IntentFilter discovery = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        try {
            // The catch is required by the checked exception; if it were thrown, the filter would
            // be left with no data type.
            discovery.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
        }
        nfcIntentFilters = new IntentFilter[]{discovery,};
        nfcPendingIntent = createNfcPendingIntent();
        // The tech list names only NfcA, so only tags supporting NfcA match.
        nfcTechLists = new String[][]{new String[]{NfcA.class.getName()}};
    }

    /**
     * Hook for subclasses: the default null keeps NFC foreground dispatch off; an override
     * supplies the intent used to deliver discovered tags to this page.
     */
    protected PendingIntent createNfcPendingIntent() {
        return null;
    }

    /**
     * Its onReceive does nothing; onDestroy unregisters it when the field is set.
     */
    private class DispatchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * 处理Intent
     *
     * @param intent Intent
     */
    protected void handleIntent(Intent intent) {
    }

    void handleActivityMessage(Message msg) {
        switch (msg.what) {
            case 1:
                Intent intent = (Intent) msg.obj;
                // A kick-out starts the launch screen and broadcasts finishActivities, which also
                // closes this page; it never reaches handleIntent.
                if ("cn.soldalix.vbox.action.KICK_OUT".equals(intent.getAction())) {
                    if (!isFinishing()) {
                        // 销毁所有的页面
                        Intent launchIntent = MGApp.getInstance().getLaunchIntent(this, true);
                        startActivity(launchIntent);
                        MGBaseActivity.finishActivities(this);
                    }
                    return;
                }
                handleIntent(intent);
                break;
            // 切换NFC前台分发
            case 2:
                // arg1 selects the change: 1 disables dispatch while resumed, 3 enables it only
                // when resumed and not already enabled, other values are ignored. Example: a
                // message with arg1 3 that arrives after onPause does nothing, because resumed is
                // false.
                int action = msg.arg1;
                switch (action) {
                    default:
                        break;

                    case 1:
                        if (resumed) {
                            disableNfcForeground();
                        }
                        break;

                    case 3:
                        if (resumed && !foregroundEnabled) {
                            enableNfcForeground();
                        }
                        break;
                }
                break;

            default:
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

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Power key events are dropped by returning false without calling super.
        return event.getKeyCode() != KeyEvent.KEYCODE_POWER && super.dispatchKeyEvent(event);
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
     * recreate activity
     */
    @TargetApi(11)
    protected void recreateActivity() {
        // Protected, so subclasses can change what happens when a language change requires
        // rebuilding the page.
        recreate();
    }

    /**
     * 释放Receiver
     */
    protected final void releaseReceiver() {
        if (this.intentReceiver != null) {
            MGApp.unregisterActionListener(intentReceiver);
            this.intentReceiver = null;
        }
    }

    @Override
    public Resources getResources() {
        // Each call wraps the superclass Resources through MGApp, so anything calling getResources
        // on this activity gets MGApp's wrapper.
        Resources resources = super.getResources();
        return MGApp.getInstance().wrapResources(resources);
    }

    @Override
    public void onBackPressed() {
        try {
            // An IllegalStateException from back handling is logged with the concrete class name
            // instead of crashing, and the back press then has no effect.
            super.onBackPressed();
        } catch (IllegalStateException ex) {
            String error = String.format("%s onBackPressed error", getClass().getName());
            AppLogger.logError("MGBaseFragmentActivity", error, ex);
        }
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
        intentReceiver = new FragmentIntentReceiver(handler);
        MGApp.registerActionListener(intentReceiver, "cn.soldalix.vbox.action.KICK_OUT");
        finishReceiver = new MGBaseActivity.FinishReceiver(this);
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
        // Uses the activity's own unregisterReceiver, unlike finishReceiver, which lives on
        // LocalBroadcastManager.
        if (dispatchReceiver != null) {
            unregisterReceiver(dispatchReceiver);
            dispatchReceiver = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Same MGApp reporting as MGBaseActivity: pause goes through onActivityStarted, start
        // through onActivityResumed, stop through onActivityDestroy, user interaction through
        // onActivityStopped.
        MGApp.getInstance().onActivityStarted(this);
        // Any exception from disabling is logged so that pause always completes.
        try {
            disableNfcForeground();
        } catch (Exception e) {
            AppLogger.logError("MGBaseFragmentActivity", "disableForegroundDispatch error", e);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Example: the language changed while the page was stopped; this sets needRecreate, and
        // the next onResume calls recreateActivity instead of enabling NFC.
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

        // recreateActivity needs API 11; returning right after it skips enabling NFC dispatch on
        // an instance that is about to be replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (needRecreate) {
                needRecreate = false;
                recreateActivity();
                return;
            }
        }

        enableNfcForeground();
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
        MGApp.getInstance().onActivityStopped(this);
    }
}
