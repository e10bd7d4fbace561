/*
 * Base Activity that relays its lifecycle callbacks to a list of LifecycleCallbacks listeners and
 * offers a reusable long toast. Each overridden callback first runs the superclass implementation,
 * then calls the same method on every listener in list order, doing nothing when the list is null
 * or empty. onDestroy also empties the list after notifying, so no listener is kept past
 * destruction.
 */
package cn.soldalix.groups.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

abstract class LifecycleDispatchActivity extends Activity {

    /**
     * A single Toast is kept so repeated messages reuse one object rather than creating a new
     * toast on every call.
     */
    private Toast toast;

    /**
     * 显示Toast消息
     *
     * @param text 消息
     */
    public void showLongToast(CharSequence text) {
        // The first call builds the toast through UIAction; later calls only swap the text and
        // reset the duration to long before showing it again.
        if (toast == null) {
            toast = UIAction.makeToast(this, text, Toast.LENGTH_LONG);
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }

    /**
     * Has no initializer, so it stays null until filled; every callback checks for null before
     * iterating.
     */
    private ArrayList<LifecycleCallbacks> listeners;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (listeners != null && !listeners.isEmpty()) {
            for (LifecycleCallbacks listener : listeners) {
                listener.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Listeners get outState after super has written the activity's own state, so they add
        // their entries to the same bundle.
        super.onSaveInstanceState(outState);
        if (listeners != null && !listeners.isEmpty()) {
            for (LifecycleCallbacks listener : listeners) {
                listener.onSaveInstanceState(outState);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (listeners != null && !listeners.isEmpty()) {
            for (LifecycleCallbacks listener : listeners) {
                listener.onRestoreInstanceState(savedInstanceState);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (listeners != null && !listeners.isEmpty()) {
            for (LifecycleCallbacks listener : listeners) {
                listener.onStart();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (listeners != null && !listeners.isEmpty()) {
            for (LifecycleCallbacks listener : listeners) {
                listener.onRestart();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (listeners != null && !listeners.isEmpty()) {
            for (LifecycleCallbacks listener : listeners) {
                listener.onStop();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // Listeners get onDestroy after super.onDestroy, and the list is cleared whether or not it
        // held anything.
        super.onDestroy();
        if (listeners != null) {
            if (!listeners.isEmpty()) {
                for (LifecycleCallbacks listener : listeners) {
                    listener.onDestroy();
                }
            }
            listeners.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (listeners != null && !listeners.isEmpty()) {
            for (LifecycleCallbacks listener : listeners) {
                listener.onPause();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (listeners != null && !listeners.isEmpty()) {
            for (LifecycleCallbacks listener : listeners) {
                listener.onResume();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // The same intent object reaches every listener; onNewIntent does not replace what
        // getIntent returns.
        super.onNewIntent(intent);
        if (listeners != null && !listeners.isEmpty()) {
            for (LifecycleCallbacks listener : listeners) {
                listener.onNewIntent(intent);
            }
        }
    }
}
