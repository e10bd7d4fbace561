/*
 * Base activity that shares one Toast for all of its messages and passes each lifecycle callback
 * on to the LifecycleCallbacks held in its listeners list. Every forwarding override calls the
 * superclass method first. Then, if the list is non-null and non-empty, it calls the matching
 * listener method in list order with the same arguments. On destroy the listeners are notified and
 * the list is cleared, so no listener is called or kept after that.
 */
package cn.soldalix.groups.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

abstract class BaseActivity extends FragmentActivity {
    /**
     * Single toast reused by both show methods; it is created lazily on the first call and only
     * retargeted afterwards, so a new message replaces the one on screen instead of queueing
     * another toast.
     */
    private Toast toast;
    /**
     * Lifecycle listeners, possibly null; every override below treats null and empty the same way
     * and skips forwarding.
     */
    private ArrayList<LifecycleCallbacks> listeners;

    /**
     * Show a toast alert containing the given message.
     *
     * @param text The {@code CharSequence} to display.  Can be formatted text.
     */
    public void showLongToast(CharSequence text) {
        // The first call builds the toast with the text; later calls change the existing one, so
        // the duration must be set each time because a prior showShortToast may have left it
        // short.
        if (toast == null) {
            toast = UIAction.makeToast(this, text, Toast.LENGTH_LONG);
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }

    /**
     * Show a toast alert containing the given message.
     *
     * @param text The {@code CharSequence} to display.  Can be formatted text.
     */
    public void showShortToast(CharSequence text) {
        // Mirror of showLongToast with the short duration; both methods share one Toast, so
        // alternating calls switch its duration back and forth.
        if (toast == null) {
            toast = UIAction.makeToast(this, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (listeners != null && !listeners.isEmpty()) {
            for (LifecycleCallbacks listener : listeners) {
                listener.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners see onDestroy only after the framework's own teardown has run.
        super.onDestroy();

        if (listeners != null) {
            if (!listeners.isEmpty()) {
                for (LifecycleCallbacks listener : listeners) {
                    listener.onDestroy();
                }
            }
            // Clearing after notifying drops the references to the listeners so the destroyed
            // activity does not keep them; the clear runs even when the list was already empty.
            listeners.clear();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (listeners != null && !listeners.isEmpty()) {
            for (LifecycleCallbacks listener : listeners) {
                listener.onNewIntent(intent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (listeners != null && !listeners.isEmpty()) {
            for (LifecycleCallbacks listener : listeners) {
                listener.onPause();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (listeners != null && !listeners.isEmpty()) {
            for (LifecycleCallbacks listener : listeners) {
                listener.onRestart();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Runs only when the system restores previously saved state, so listeners can read back
        // what they wrote in onSaveInstanceState.
        super.onRestoreInstanceState(savedInstanceState);

        if (listeners != null && !listeners.isEmpty()) {
            for (LifecycleCallbacks listener : listeners) {
                listener.onRestoreInstanceState(savedInstanceState);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listeners != null && !listeners.isEmpty()) {
            for (LifecycleCallbacks listener : listeners) {
                listener.onResume();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // super runs first so the framework's state is already in outState when listeners add
        // their own entries.
        super.onSaveInstanceState(outState);

        if (listeners != null && !listeners.isEmpty()) {
            for (LifecycleCallbacks listener : listeners) {
                listener.onSaveInstanceState(outState);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (listeners != null && !listeners.isEmpty()) {
            for (LifecycleCallbacks listener : listeners) {
                listener.onStart();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (listeners != null && !listeners.isEmpty()) {
            for (LifecycleCallbacks listener : listeners) {
                listener.onStop();
            }
        }
    }
}
