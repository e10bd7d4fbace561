/*
 * Fragment subclass in the support library package so that it can override the package-private
 * performActivityCreated; a RuntimeException thrown there is logged through AppLogger with the
 * current thread instead of propagating.
 */
package android.support.v4.app;

import android.os.Bundle;

import cn.soldalix.groups.utils.AppLogger;

public class SafetyFragment extends Fragment {

    @Override
    void performActivityCreated(Bundle savedInstanceState) {
        try {
            super.performActivityCreated(savedInstanceState);
        } catch (RuntimeException e) {
            Thread thread = Thread.currentThread();
            AppLogger.logUncaughtException(thread, e);
        }
    }
}
