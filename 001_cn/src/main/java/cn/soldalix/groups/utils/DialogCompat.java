/*
 * Dialog operations callers rely on: showing state, title, message resource, content view, buttons
 * and show, on top of DialogInterface.
 */
package cn.soldalix.groups.utils;

import android.content.DialogInterface;
import android.view.View;

public interface DialogCompat extends DialogInterface {

    boolean isShowing();

    void setTitle(CharSequence title);

    void setMessage(int resid);

    void setView(View view);

    void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener);

    void show();

}
