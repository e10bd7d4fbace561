/*
 * Visibility toggles for Android views that accept a null view.
 */
package cn.soldalix.groups.utils;

import android.view.View;

/**
 * Shows and hides views. A null view is ignored.
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    /** Makes the view visible. */
    public static void showView(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /** Removes the view from the layout (GONE). */
    public static void hideView(View view) {
        if (view != null) {
            // GONE frees the view's layout space, unlike INVISIBLE, which keeps it.
            view.setVisibility(View.GONE);
        }
    }
}
