/*
 * Turns two broadcast actions into ReconnectHandler messages: what = 1 for a server connect, and
 * what = 2 for a time change with an Integer count.
 */
package cn.solbetor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import cn.solbetor.ReconnectHandler;

public class TimeTaskReceiver extends BroadcastReceiver {
	
	private ReconnectHandler handler;
	public TimeTaskReceiver(ReconnectHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any pending what = 1 is removed on every broadcast, so a time change also cancels a
		// queued connect.
		handler.removeMessages(1);
		
		String action = intent.getAction();
		
		if ("action_connect_server".equals(action)) {
			handler.sendEmptyMessage(1);
		} else if ("action_chang_time".equals(action)) {
			// If the extra is missing, the count defaults to 7.
			int count = intent.getIntExtra("action_chang_time", 7);
			Message.obtain(handler, 2, Integer.valueOf(count)).sendToTarget();
		}
	}
}
