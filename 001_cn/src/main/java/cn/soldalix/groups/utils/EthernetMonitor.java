/*
 * Checks network reachability in a background loop and sends each result to registered Handlers on
 * the main thread. When the network stays down, it restarts network interfaces and finally reboots
 * the device. startListen submits a loop that pings about every 3 seconds, records each result in
 * a 20-slot bit history, posts MSG_CHECK_NETWORK_STATE to the main-thread handler, and arms or
 * cancels a one-hour reboot timer. handleMessage runs on the main looper, forwards every message
 * to the handlers added with addHandler, and reboots when a timer message fires.
 */
package cn.soldalix.groups.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.services.RebootService;
import cn.soldalix.groups.utils.qrcode.BackgroundTask;
import cn.soldalix.groups.utils.qrcode.TaskExecutor;
import cn.soldalix.vscreen.api.SystemBroadcasts;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.Future;

@SuppressLint("StaticFieldLeak")
public enum  EthernetMonitor implements Handler.Callback {

    INSTANCE;

    public static EthernetMonitor get() { return INSTANCE; }

    // 检测网络 消息码
    public static final int MSG_CHECK_NETWORK_STATE = 2018121916;

    // 重启
    public static final int MSG_REBOOT = 2019052210;
    // 重启
    public static final int MSG_REBOOT2 = 2019052720;
    /**
     * Milliseconds: at least 3 minutes must pass between successful interface restarts, and
     * DURATION_REBOOT is the 1-hour delay before a reboot timer fires.
     */
    public static final int DURATION_RESTART = 180000;
    public static final int DURATION_REBOOT = 3600000;
    public static final String TAG = "EthernetMonitor";


    /**
     * 防拔网线机制 包缓存条目
     */
    private final static int PING_COUNT = 20;
    /**
     * Last written slot in mPacketsBits. It wraps from 20 back to 0, so slots 1 to 20 are reused
     * in turn.
     */
    private int mPingCount;
    private boolean mNetworkEnable;
    private final ConnectivityManager mConnectivityManager = (ConnectivityManager)
            MGApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    private Future<?> mCheckNetworkTask;


    /**
     * 回调主线程Handler
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper(), this);

    /**
     * 接收者 分发
     */
    private List<Handler> mDispatchHandlers = new ArrayList<>();

    /**
     * 最近20次网络状态记录
     */
    private BitSet mPacketsBits = new BitSet(PING_COUNT);

    private Context mContext = MGApp.getInstance();

    /**
     * elapsedRealtime of the last successful interface restart. It is 0 until then, so only device
     * uptime limits the first restart.
     */
    private long mLastDownUpTs;

    public boolean isNetworkEnable() {
        return mNetworkEnable;
    }

    /**
     * Ignores a handler that is already in the list, so each handler gets each message once, and
     * returns this for chaining.
     */
    public EthernetMonitor addHandler(Handler handler) {
        if (!mDispatchHandlers.contains(handler)) {
            mDispatchHandlers.add(handler);
        }
        return this;
    }

    public EthernetMonitor removeHandler(Handler handler) {
        mDispatchHandlers.remove(handler);
        return this;
    }


    public int getNetworkType() {
        int networkType = -1;
        NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            networkType = activeNetworkInfo.getType();
        }
        return networkType;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Either reboot timer clears both, so the other timer cannot start a second reboot. The
        // toast is posted to the main thread, and the reboot follows after a 3-second sleep.
        if(msg.what == MSG_REBOOT || msg.what == MSG_REBOOT2){
            if(mUiHandler.hasMessages(MSG_REBOOT)){
                mUiHandler.removeMessages(MSG_REBOOT);
            }
            if(mUiHandler.hasMessages(MSG_REBOOT2)){
                mUiHandler.removeMessages(MSG_REBOOT2);
            }
            MGApp.postToMain(new Runnable() {
                @Override
                public void run() {
                    if(mContext!=null){
                        Toast.makeText(mContext,
                                mContext.getResources().getString(R.string.vbox_net_err_reboot), Toast.LENGTH_LONG).show();
                    }
                }
            });
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            AppLogger.writeInfo(TAG, "force reboot flag=" + msg.what);
            RebootService.reboot(mContext, true);
        }


        // Every message, including the reboot ones, reaches each registered handler synchronously
        // on the main thread.
        for (Handler handler : mDispatchHandlers) {
            handler.dispatchMessage(msg);
        }
        return true;
    }

    public void setNetworkEnable(boolean networkEnable) {
        mNetworkEnable = networkEnable;
    }

    /**
     * A successful check cancels a pending reboot. A failed check schedules one only if none is
     * pending, so the hour counts from the first failure of a streak and is not pushed back by
     * each new failure.
     */
    private void startPingRebootTimer(boolean showPing){
        if(showPing){
            if(mUiHandler.hasMessages(MSG_REBOOT)){
                mUiHandler.removeMessages(MSG_REBOOT);
            }
        }else{
            if(!mUiHandler.hasMessages(MSG_REBOOT)){
                mUiHandler.sendEmptyMessageDelayed(MSG_REBOOT,DURATION_REBOOT);
            }
        }
    }

    /**
     * Same rule as startPingRebootTimer, but with MSG_REBOOT2, so the caller's own check result
     * drives a separate one-hour timer.
     */
    public void startHttpRebootTimer(boolean showPing){
        if(showPing){
            if(mUiHandler.hasMessages(MSG_REBOOT2)){
                mUiHandler.removeMessages(MSG_REBOOT2);
            }
        }else{
            if(!mUiHandler.hasMessages(MSG_REBOOT2)){
                mUiHandler.sendEmptyMessageDelayed(MSG_REBOOT2,DURATION_REBOOT);
            }
        }
    }

    public synchronized void startListen() {

        // Only one loop runs at a time: the previous one is cancelled with interruption before the
        // new one is submitted.
        if (mCheckNetworkTask != null && !mCheckNetworkTask.isCancelled()) {
            mCheckNetworkTask.cancel(true);
        }

        mCheckNetworkTask = TaskExecutor.getInstance().submit(new BackgroundTask() {
            @Override
            protected void doInBackground() {
                // This loop's own future, once startListen has stored it.
                final Future<?> task;
                // startListen holds this lock until it has stored the new future, so this read
                // waits and sees the loop's own future, not null or an older one.
                synchronized (EthernetMonitor.this) {
                    task = mCheckNetworkTask;
                }
                while (!task.isCancelled()) {
                    // Any Throwable is swallowed so one failed check does not end the loop; only
                    // cancellation ends it.
                    try {
                        boolean wifiEnable = NetUtils.pingTencent();
                        boolean showPing = false;
                        // The second ping runs only when the first fails, and either one
                        // succeeding counts as reachable.
                        if (wifiEnable || NetUtils.pingShifen()) {
                            showPing = true;
                        }
                        setNetworkEnable(showPing);
                        if (mPingCount == PING_COUNT) {//存满20个包 索引清零 覆盖操作
                            mPingCount=0;
                        }
                        // Pre-increment writes slots 1 to 20. With mPingCount at 20 it is reset to
                        // 0, and this check lands in slot 1, overwriting the result from 20 checks
                        // ago.
                        mPacketsBits.set(++mPingCount,showPing);

                        Message message = Message.obtain();
                        message.what = MSG_CHECK_NETWORK_STATE;
                        int networkType = getNetworkType();
                        message.arg1 = networkType;
                        message.obj = showPing;

                        mUiHandler.sendMessage(message);
                        // 网络不通时启动重启计时
                        startPingRebootTimer(showPing);
                        //网线不通 尝试重启网卡
                        boolean durationRestartMoreThan = SystemClock.elapsedRealtime() - mLastDownUpTs >= DURATION_RESTART;
                        boolean vx3288kDevice = MGApp.isVboxDevice() || MGApp.isVx3288Device();
                        // isEmpty means every recorded check failed. A restart also needs a
                        // matching device type and 3 minutes since the last successful restart.
                        if(mPacketsBits.isEmpty() && vx3288kDevice && durationRestartMoreThan){
                            boolean success = MGApp.getInstance().restartWifi();
                            AppLogger.writeInfo(TAG,"down up networkType "+networkType);
                            AppLogger.writeInfo(TAG,"up wlan0 "+success);
                            if(success){
                                mLastDownUpTs = SystemClock.elapsedRealtime();
                            }
                            // The broadcast path counts as success without checking any result, so
                            // it always refreshes mLastDownUpTs.
                            if(SystemBroadcasts.isVx3288kDevice()){
                                SystemBroadcasts.sendAirplaneModeBroadcast(mContext);
                                success = true;
                            }else{
                                success = NetUtils.restartNetworkCard();
                            }
                            AppLogger.writeInfo(TAG,"up eth0 "+success);
                            if(success){
                                mLastDownUpTs = SystemClock.elapsedRealtime();
                            }
                            safeSleep(6000);
                        }else{
                            safeSleep(3000);
                        }

                    } catch (Throwable ignored) {
                    }
                }
            }
        });

    }

    /**
     * Interrupts are swallowed. cancel(true) only cuts the sleep short, and the loop then sees
     * isCancelled and exits.
     */
    private void safeSleep(long millis){
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Also drops all handlers and the history, so a later startListen needs its handlers added
     * again.
     */
    public void stopListen() {
        if (mCheckNetworkTask != null && !mCheckNetworkTask.isCancelled()) {
            mCheckNetworkTask.cancel(true);
        }
        mDispatchHandlers.clear();
        mPacketsBits.clear();
    }
}
