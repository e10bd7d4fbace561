/*
 * Lifecycle hooks that LifecycleDispatchActivity forwards to each listener after running its own
 * matching Activity callback, with the same signatures as the Activity methods.
 */
package cn.soldalix.groups.ui.base;

import android.content.Intent;
import android.os.Bundle;

public interface LifecycleCallbacks {
    void onStart();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onRestoreInstanceState(Bundle state);

    void onStop();

    void onSaveInstanceState(Bundle outState);

    void onDestroy();

    void onRestart();

    void onPause();

    void onResume();
}
