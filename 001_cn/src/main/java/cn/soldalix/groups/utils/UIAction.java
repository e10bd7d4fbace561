/*
 * Static helpers that build toasts and dialogs and turn a network Response into a long toast, plus
 * two broadcast receivers that forward intents to a Handler. showResponseMessage picks its text by
 * falling back in turn through the response data, the response's message, a default per response
 * code, and finally a string supplied by the caller.
 */
package cn.soldalix.groups.utils;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.StringRes;
import android.widget.Toast;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.MGBaseActivity;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.base.ResponseFragment;
import cn.soldalix.groups.ui.base.ToastHost;
import cn.soldalix.groups.ui.view.MgAlertDialog;

/**
 * UI操作类集合
 *
 */
public class UIAction {

    /**
     * 创建Toast
     * @param context 上下文对象
     * @param text 显示的文字
     * @param duration 显示的时间长
     * @return 返回Toast
     */
    public static Toast makeToast(Context context, CharSequence text, int duration) {
    	return Toast.makeText(context, text, duration);
    }
    
    /**
     * 创建loading view.
     */
    public static DialogCompat createLoadingView(Context context) {
    	// The loading view is an MgAlertDialog returned as a DialogCompat.
    	return new MgAlertDialog(context);
    }
    
    /**
     * Example: the data is not a BaseResponse, getMessage is null and the code is CODE_TIMEOUT, so
     * the network_timeout string is shown and resId is not used.
     */
    public static void showResponseMessage(ToastHost toastHost, Context context, Response response, @StringRes int resId) {
    	CharSequence msg = null;
    	Object rt = response.getData();
    	if (rt != null && rt instanceof BaseResponse) {
    		msg = StringUtils.normalize(((BaseResponse) rt).getMsg());
    	} else {
    		msg = response.getMessage();
    	}
    	// The defaults apply only when no text was found. A non-null empty message skips both the
    	// defaults and resId, and then nothing is shown.
    	if (msg == null) {
	        // 按响应码给出默认提示
	        switch (response.getCode()) {
	            case Response.CODE_NO_NETWORK:
	                msg = context.getString(R.string.no_network);
	                break;
	            case Response.CODE_FAILED:
	            	msg = context.getString(R.string.action_failed);
	            	break;
	            case Response.CODE_BROKEN:
	            	msg = context.getString(R.string.network_broken);
	            	break;
	            case Response.CODE_EXCEPTION:
	            	msg = context.getString(R.string.network_exception);
	            	break;
	            case Response.CODE_TIMEOUT:
	            	msg = context.getString(R.string.network_timeout);
	            	break;
	        }
    	}

        // A resId of 0 means the caller gave no fallback string.
        if (msg == null && resId != 0) {
        	msg = context.getString(resId);
        }

    	if (msg != null && !StringUtils.isEmpty(msg.toString())) {
    		// The text goes to the first one available: the toast host, an activity of either base
    		// type, or a plain Toast.
    		if (toastHost != null) {
    			toastHost.showLongToast(msg);
    		} else if (context instanceof MGBaseActivity) {
		        ((MGBaseActivity)context).showLongToast(msg);
		    } else if(context instanceof MGBaseFragmentActivity) {
		        ((MGBaseFragmentActivity)context).showLongToast(msg);
		    } else {
			Toast.makeText(context,msg,Toast.LENGTH_LONG).show();
	    		}
    	}
    }
    
    public static ProgressDialog createProgressDialog(Context context) {
    	return new ProgressDialog(context);
    }
    
    /** 通用监听者,专用于 显示调用 , 非持久列表调用 */
    public static class CommonListReceiver extends BroadcastReceiver
    {
        private Handler handler;
        private int messageWhat;
        private ResponseFragment fragment;
        
        public CommonListReceiver()
        {
            super();
        }

		@Override
		public void onReceive(Context context, Intent intent) {
        	// Forwards the intent as msg.obj with messageWhat only while the fragment is added, so
        	// nothing is sent for a detached fragment.
        	if (fragment != null && fragment.isAdded()) {
        		
	        	Message msg = handler.obtainMessage();
	        	msg.what = messageWhat;
	        	msg.obj = intent;
	        	handler.sendMessage(msg);
        	}
		}
    }
    
    /**
     * 通用监听者 显示调用
     *
     */
    public static class CommonReceiver extends BroadcastReceiver
    {
        private Handler handler;
        private int messageWhat;
        private ResponseFragment fragment;
        
        public CommonReceiver()
        {
            super();
        }

        @Override
		public void onReceive(Context context, Intent intent) {
        	// Same forwarding as CommonListReceiver: the intent reaches the handler only while the
        	// fragment is added.
        	if (fragment != null && fragment.isAdded()) {
	        	Message msg = handler.obtainMessage();
	        	msg.what = messageWhat;
	        	msg.obj = intent;
	        	handler.sendMessage(msg);
        	}
		}
    }
}
