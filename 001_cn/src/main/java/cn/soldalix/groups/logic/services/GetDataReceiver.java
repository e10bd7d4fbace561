package cn.soldalix.groups.logic.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reads the user and callback ids of the broadcast without acting on them.
 */
public class GetDataReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Both extras are read and discarded; callback_id defaults to 0 when absent.
        intent.getStringExtra("user_id");
        intent.getIntExtra("callback_id", 0);
    }
}
