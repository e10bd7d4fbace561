package cn.soldalix.groups.ui.base;

/**
 * Enables components to host toasts for display
 */
public interface ToastHost {

    /**
     * Show a toast alert containing the given message.
     *
     * @param text The {@code CharSequence} to display.  Can be formatted text.
     */
    void showLongToast(CharSequence text);

}
