/*
 * Starts the core service whenever this receiver gets a broadcast. For actions beginning with
 * "cn.soldalix.vbox.action." the action and the incoming extras are copied onto the core intent so
 * the service can act on them. Any other action starts the service with the intent from
 * createCoreIntent unchanged.
 */
package cn.soldalix.groups.logic.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.MGApp;

/*
 * 后台服务相关
 */
public class ServiceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(context != null) {
            // 先尝试开启服务
            Intent coreIntent = MGApp.getInstance().createCoreIntent();
            if(intent != null) {
                String action = intent.getAction();
                if(action != null && action.startsWith("cn.soldalix.vbox.action.")) { // VBox中的action
                    coreIntent.setAction(action);
                    coreIntent.putExtras(intent);
                }
            }
            context.startService(coreIntent);
        }
    }
}
