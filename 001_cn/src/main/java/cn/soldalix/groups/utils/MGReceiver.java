/*
 * Local broadcast receiver that registers itself in its constructor for every given action, using
 * the fragment's activity. It passes each received intent, together with the stored request code,
 * to the listener. unregister looks up the LocalBroadcastManager through the fragment's activity
 * the same way.
 */
package cn.soldalix.groups.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.ui.base.ResponseFragment;

public class MGReceiver extends BroadcastReceiver {

    private ResponseFragment fragment;
    private final ResultListener listener;
    private final Integer requestCode;

    public MGReceiver(ResponseFragment fragment, Integer requestCode, ResultListener listener, String...intentFilterAction) {
        this.fragment = fragment;
        this.requestCode = requestCode;
        this.listener = listener;
        IntentFilter intentFilter = new IntentFilter();
        // With no actions the filter matches nothing, so the receiver never fires.
        for(String action : intentFilterAction) { intentFilter.addAction(action); }
        LocalBroadcastManager.getInstance(fragment.getActivity()).registerReceiver(this, intentFilter);
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(fragment.getActivity()).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(fragment == null) { return; }
        if(listener != null) { listener.onIntentResult(intent, requestCode); }
    }

    /** 广播结果接口 */
    public interface ResultListener {
        void onIntentResult(Intent intent, int requestCode);
    }
}
