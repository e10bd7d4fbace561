/*
 * Lets an outside listener see each keyboard text commit and key event on this field by wrapping
 * the input connection the field gives the keyboard. The wrapper notifies one InputEventListener
 * before passing each commitText or sendKeyEvent call on, so the listener runs before the text or
 * key reaches the field.
 */
package cn.soldalix.vscreen.ui.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import cn.soldalix.vbox.R;

public class KeyEventEditText extends EditText {
    public KeyEventEditText(Context context) {
        super(context);
    }

    public KeyEventEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyEventEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 连接键盘输入
     * @return
     */
    @Override
    public InputConnection onCreateInputConnection(@NonNull EditorInfo outAttrs) {
        // Editing still goes through the connection the base EditText builds; the wrapper only
        // adds the notification.
        return new NotifyingInputConnection(super.onCreateInputConnection(outAttrs));

    }

    /**
     * 输入时通知监听器的包装类
     */
    private class NotifyingInputConnection extends InputConnectionWrapper {

        /**
         * InputConnectionWrapper 及类，继承并重写要监听的API
         * @param target
         */
        public NotifyingInputConnection(InputConnection target) {
            // true makes the wrapper mutable, so its target can be replaced later through
            // setTarget.
            super(target, true);
        }

        private void notifyListener() {
            // A listener stored under the tag_listener tag is used first, then the context, then
            // that context's base context one wrapper level down. Only the first match is
            // notified, and with no match nothing happens.
            Object tag = KeyEventEditText.this.getTag(R.id.tag_listener);
            if (tag instanceof KeyEventEditText.InputEventListener) {//判断是否存在
                ((InputEventListener) tag).onInputEvent(KeyEventEditText.this);

            } else {
                Context context = getContext();
                if (context instanceof KeyEventEditText.InputEventListener) {
                    ((InputEventListener) context).onInputEvent(KeyEventEditText.this);
                } else if (context instanceof ContextWrapper) {//判断是否为包装接口
                    context = ((ContextWrapper)context).getBaseContext();
                    if (context instanceof KeyEventEditText.InputEventListener) {//基本上监听到InputEventListener类型
                        ((InputEventListener)context).onInputEvent(KeyEventEditText.this);
                    }
                }
            }
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            notifyListener();
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            notifyListener();
            return super.sendKeyEvent(event);
        }


    }

    public interface InputEventListener {
        void onInputEvent(KeyEventEditText editText);
    }
}
