/*
 * Callbacks that mirror a support fragment's lifecycle. Each passes the fragment first, so one
 * listener instance can observe several fragments.
 */
package cn.soldalix.groups.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Observer of a fragment's lifecycle. LifecycleFragment calls each method after the fragment's own
 * super implementation has run.
 */
public interface FragmentListener {
    void onActivityCreated(Fragment fragment, Bundle savedInstanceState);

    void onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data);

    void onAttach(Fragment fragment, Activity activity);

    void onDestroy(Fragment fragment);

    void onDestroyView(Fragment fragment);

    void onDetach(Fragment fragment);

    void onPause(Fragment fragment);

    void onResume(Fragment fragment);

    /**
     * outState is the bundle being saved. What is put here comes back as savedInstanceState in
     * onActivityCreated and onViewStateRestored.
     */
    void onSaveInstanceState(Fragment fragment, Bundle outState);

    void onStart(Fragment fragment);

    void onStop(Fragment fragment);

    void onViewStateRestored(Fragment fragment, Bundle savedInstanceState);
}
