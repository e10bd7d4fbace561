/*
 * Creates a fragment by reflection from its class and attaches the given arguments bundle.
 */
package cn.soldalix.groups.utils;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

/**
 * 创建Fragment的工具类
 *
 */

public class FragmentUtils {

    @NonNull
    public static <T extends Fragment> T newFragment(Class<T> clz, Bundle args) {
        try {
            // newInstance needs a public no-argument constructor; any exception during creation or
            // setArguments is reported, and null is returned instead.
            T fragment = clz.newInstance();
            fragment.setArguments(args);
            return fragment;
        } catch (Exception e) {
            AppLogger.reportError("NewFragmentUtil", "newFragment error, clz: " + clz);
            return null;
        }
    }
}
