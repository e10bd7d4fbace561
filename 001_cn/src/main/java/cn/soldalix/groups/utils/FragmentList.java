package cn.soldalix.groups.utils;

import java.util.ArrayList;

import cn.soldalix.groups.ui.base.ResponseFragment;

/**
 * Register the application fragment list.
 */
public final class FragmentList {

    /**
     * Static-only holder; no instances.
     */
    private FragmentList() {
    }

    private static final ArrayList<Class<? extends ResponseFragment>> FRAGMENT_LIST =
            new ArrayList<Class<? extends ResponseFragment>>();

    /**
     * Check if fragment in list.
     *
     * @param cls the class to be checked.
     *
     * @return true if is registered, otherwise return false.
     */
    public static boolean isFragmentRegistered(Class cls) {
        // Class equality is exact, so a subclass of a registered class does not count.
        return FRAGMENT_LIST.contains(cls);
    }
}
