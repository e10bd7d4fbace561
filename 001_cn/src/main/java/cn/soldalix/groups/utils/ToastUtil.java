/*
 * Keeps one static Toast: the first call creates it with that call's context, and later calls
 * replace its text and show it again instead of creating new toasts.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private static Toast toast;

    public static void showToast(Context context, String msg) {
        if (toast == null) {
            toast =  UIAction.makeToast(context, msg, Toast.LENGTH_LONG);
        }
        else {
            toast.setText(msg);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }
}
