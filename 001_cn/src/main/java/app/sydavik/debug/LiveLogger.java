/*
 * Serves as a debug screen and as a process-wide log sink: any code can add lines to a shared
 * static StringBuilder through log, which honours the enabled flag and a line cap, or appendLog,
 * which does not. While a fragment view is attached, each addition posts a delayed redraw of the
 * whole buffer into its TextView. The buttons toggle gating and auto-scroll, clear the buffer,
 * query or release the remote player through the worker service's LiveServer on a thread pool,
 * open an activity of the provider package, and flip a PCM preference followed by a reboot. All
 * log state is static, so it outlives fragment instances: onViewCreated sets the view references
 * and onDestroyView clears logView.
 */
package app.sydavik.debug;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.base.core.AppPreferences;
import app.vlive.server.LiveServer;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.services.RebootService;
import cn.soldalix.groups.logic.services.VLiveWorkerService;
import cn.soldalix.groups.ui.base.ResponseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ThreadPoolManager;
import cn.soldalix.vbox.R;
import cn.soldalix.vlive.provider.SydaVikRemoteService;

/**
 * 调试日志
 */

@FragmentName("VLiveDebugFragment")
public class LiveLogger extends ResponseFragment implements View.OnClickListener {

    /**
     * Gates only log(), not appendLog. It is toggled by the show button and set false by shutdown.
     */
    public static boolean enabled = false;
    /**
     * Read inside the delayed redraw, so a toggle affects the next redraw that runs.
     */
    private static boolean autoScroll = true;
    /**
     * Null whenever no view is attached, which makes refreshLogView do nothing.
     */
    private static TextView logView;
    private static ScrollView scrollView;
    /**
     * Incremented by both log and appendLog, but only log checks it against the cap.
     */
    private static int lineCount;
    /**
     * Public and replaced outright by the cap reset and the clear button, so callers should not
     * keep a reference to it.
     */
    public static StringBuilder logBuffer = new StringBuilder();

    public static void log(String message) {
        if (message == null) {
            return;
        }
        if (logBuffer == null || !enabled) {
            return;
        }
        // Once more than 6000 lines have been counted, the next log call drops everything. For
        // example, if lineCount is 6001, the buffer restarts with a notice, the count goes to 0,
        // and then the new message makes it 1. The notice line itself is not counted.
        if (lineCount > 6000) {
            logBuffer = new StringBuilder();
            logBuffer.append("自动清空日志");
            lineCount = 0;
        }
        logBuffer.append(message).append("\n");
        lineCount++;
        refreshLogView();
    }

    /**
     * Adds a line even when logging is disabled, and never triggers the cap reset. Player status
     * and release results use it, so they always appear.
     */
    public static void appendLog(String message) {
        if (logBuffer == null) {
            return;
        }
        logBuffer.append(message).append("\n");
        lineCount++;
        refreshLogView();
    }

    /**
     * Supplies an empty arguments bundle, because the fragment reads no arguments.
     */
    public static LiveLogger newInstance() {

        Bundle args = new Bundle();

        LiveLogger fragment = new LiveLogger();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs only when the worker service exists and ensurePlayer returns true. The binder call then
     * goes to a pool thread, so the caller's thread does not wait on the other process.
     */
    public static void releasePlayer() {
        final VLiveWorkerService service = MGApp.getInstance().vLiveWorkerService;
        if (service != null) {
            LiveServer server = service.getProcessHelper();
            if (server.ensurePlayer()) {
                final SydaVikRemoteService sydaVikService = server.getPlayerService();
                if (sydaVikService != null) {
                    ThreadPoolManager.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                sydaVikService.releasePlayer();
                                // Runs only if releasePlayer returned without a RemoteException. A
                                // RemoteException is just printed.
                                appendLog("释放播放器所有资源");
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Called before the app restarts (VBoxDebugFragment): stops the gated log and releases the
     * player.
     */
    public static void shutdown() {
        enabled = false;
        releasePlayer();
    }

    /**
     * Posts the redraw through the view 200 ms later, so it runs on the main thread whatever
     * thread logged the line.
     */
    private static void refreshLogView() {
        if (logView != null) {
            logView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the view may be destroyed during the 200 ms delay.
                    if (logView != null) {
                        // Reads logBuffer when the redraw runs, so several posts within the delay
                        // all show the latest content. Each redraw sets the whole buffer.
                        logView.setText(logBuffer);
                        if (autoScroll && scrollView != null) {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }
                }
            }, 200L);
        }
    }

    @Nullable
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vlive_debog_fragment, parent, false);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Every button registered in onViewCreated routes here.
        int id = v.getId();

        if (id == R.id.show) {
            // Only the flag changes here, so lines already buffered stay visible after logging is
            // switched off.
            enabled = !enabled;
            TextView showButton = (TextView) v;
            showButton.setText(enabled ? "调试日志(ON)" : "调试日志(OFF)");
        } else if (id == R.id.scroll_show) {
            autoScroll = !autoScroll;
            TextView showButton = (TextView) v;
            showButton.setText(autoScroll ? "自动滚动日志(ON)" : "自动滚动日志(OFF)");
        } else if (id == R.id.clear) {
            // Swaps in a new buffer but leaves lineCount unchanged. logView is used directly
            // because this click can only come from an attached view.
            logBuffer = new StringBuilder();
            logView.setText(logBuffer);
        } else if (id == R.id.status) {
            // Uses the same guard chain as releasePlayer, and fetches the status on a pool thread
            // because it is a binder call.
            final VLiveWorkerService service = MGApp.getInstance().vLiveWorkerService;
            if (service != null) {
                LiveServer server = service.getProcessHelper();
                if (server.ensurePlayer()) {
                    final SydaVikRemoteService sydaVikService = server.getPlayerService();
                    if (sydaVikService != null) {
                        ThreadPoolManager.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    appendLog("播放器状态: " + sydaVikService.getPlayerStatus());
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        } else if (id == R.id.release) {
            releasePlayer();
        } else if (id == R.id.test) {
            try {
                Intent intent = new Intent();
                // Uses an explicit component in the provider package. If that activity is absent,
                // the ActivityNotFoundException is printed and nothing else happens.
                intent.setComponent(new ComponentName("cn.soldalix.vlive.provider_v2", "cn.soldalix.vlive.provider.MainActivity"));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.pcm) {
            // Reads the current value and writes its inverse, updating the label to the new state.
            boolean r = AppPreferences.isVlivePcm(MGApp.getInstance());
            TextView showButton = (TextView) v;
            if (!r) {
                showButton.setText("PCM(ON)");
                AppPreferences.setVlivePcm(getActivity(), true);
            } else {
                showButton.setText("PCM(OFF)");
                AppPreferences.setVlivePcm(getActivity(), false);
            }
            // Reboots through RebootService with true after every toggle, in either direction.
            RebootService.reboot(getActivity(), true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing logView stops future redraw posts, and any redraw already posted finds null and
        // skips. scrollView is left set, but it is only used when logView is present.
        logView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on return so that lines added while the screen was hidden are shown.
        refreshLogView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logView = view.findViewById(R.id.log);
        scrollView = view.findViewById(R.id.scrollView);

        TextView pcm = view.findViewById(R.id.pcm);
        // Shows the stored preference so the label matches the state before the first click.
        pcm.setText(AppPreferences.isVlivePcm(MGApp.getInstance()) ? "PCM(ON)" : "PCM(OFF)");
        pcm.setOnClickListener(this);
        view.findViewById(R.id.show).setOnClickListener(this);
        view.findViewById(R.id.clear).setOnClickListener(this);
        view.findViewById(R.id.scroll_show).setOnClickListener(this);
        view.findViewById(R.id.status).setOnClickListener(this);
        view.findViewById(R.id.release).setOnClickListener(this);
        view.findViewById(R.id.test).setOnClickListener(this);
        // After 2 s, if the player service is reachable, adds a notice through appendLog, so it
        // shows even when logging is off.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                VLiveWorkerService service = MGApp.getInstance().vLiveWorkerService;
                if (service != null) {
                    LiveServer server = service.getProcessHelper();
                    if (server.ensurePlayer()) {
                        appendLog("大牛服务已可用! ");
                    }
                }
            }
        }, 2000L);
    }
}
