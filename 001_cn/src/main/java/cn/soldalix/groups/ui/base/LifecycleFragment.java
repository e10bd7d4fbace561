/*
 * Fragment base that routes toasts to its host activity and forwards each lifecycle callback to
 * the FragmentListener entries in listeners, passing itself as the first argument. Toast calls are
 * ignored while the fragment is not added. String messages containing the literal marker checked
 * below are silently dropped. Any other message is shown by the host, which must be a BaseActivity
 * for the cast to succeed, through its shared Toast. Each forwarding override runs super first and
 * skips a null or empty list; onDestroy also clears the list after notifying.
 */
package cn.soldalix.groups.ui.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.SafetyFragment;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
abstract class LifecycleFragment extends SafetyFragment implements ToastHost {
    /**
     * May be null; every forwarding method treats null the same as empty.
     */
    private ArrayList<FragmentListener> listeners;

    /**
     * {@inheritDoc}
     *
     * @param text The {@code CharSequence} to display.  Can be formatted text.
     */
    @Override
    public void showLongToast(CharSequence text) {
        // isAdded guards the cast, because when the fragment is detached getActivity returns null
        // and the call on it would fail.
        if (isAdded()) {
            // Only plain String values are screened; other CharSequence types, such as Spanned
            // text, pass through even if they contain the marker.
            if (text instanceof String) {
                if (((String) text).contains("TOKEN信息错误")) {
                    return;
                }
            }
            ((BaseActivity) getActivity()).showLongToast(text);
        }
    }

    /**
     * Show a short toast alert containing the given message.
     *
     * @param text The {@code CharSequence} to display.  Can be formatted text.
     */
    public void showShortToast(CharSequence text) {
        // Same filtering as showLongToast, ending in the host's short toast.
        if (isAdded()) {
            if (text instanceof String) {
                if (((String) text).contains("TOKEN信息错误")) {
                    return;
                }
            }
            ((BaseActivity) getActivity()).showShortToast(text);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentListener listener : listeners) {
                listener.onActivityCreated(this, savedInstanceState);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (listeners != null && !listeners.isEmpty()) {
            // The added check runs only after a non-empty list is confirmed, and it stops delivery
            // to all listeners when the fragment was detached before the result arrived.
            if (!isAdded()) {
                return;
            }
            for (FragmentListener listener : listeners) {
                listener.onActivityResult(this, requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentListener listener : listeners) {
                listener.onAttach(this, activity);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (listeners != null) {
            if (!listeners.isEmpty()) {
                for (FragmentListener listener : listeners) {
                    listener.onDestroy(this);
                }
            }
            // Cleared after notification so the destroyed fragment does not keep its listeners.
            listeners.clear();
        }
    }

    @Override
    public void onDestroyView() {
        // Listeners get onDestroyView after super has torn down the view; unlike onDestroy, the
        // list is kept because the fragment can later get a new view.
        super.onDestroyView();

        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentListener listener : listeners) {
                listener.onDestroyView(this);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentListener listener : listeners) {
                listener.onDetach(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentListener listener : listeners) {
                listener.onPause(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentListener listener : listeners) {
                listener.onResume(this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Listeners write after super so their entries sit in outState alongside the framework's.
        super.onSaveInstanceState(outState);

        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentListener listener : listeners) {
                listener.onSaveInstanceState(this, outState);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentListener listener : listeners) {
                listener.onStart(this);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentListener listener : listeners) {
                listener.onStop(this);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Called once the saved view hierarchy state is back in place, so listeners see views
        // already holding their restored values.
        super.onViewStateRestored(savedInstanceState);

        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentListener listener : listeners) {
                listener.onViewStateRestored(this, savedInstanceState);
            }
        }
    }
}
