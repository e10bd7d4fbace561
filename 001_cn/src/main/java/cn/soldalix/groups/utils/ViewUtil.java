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
            view.setVisibility(View.GONE);
        }
    }

    /** Same as {@link #showView(View)}. */
    public static void show(View view) {
        showView(view);
    }

    /** Same as {@link #hideView(View)}. */
    public static void hide(View view) {
        hideView(view);
    }
}
