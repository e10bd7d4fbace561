package cn.soldalix.groups.ui.base;

import android.content.DialogInterface;

/**
 * Takes no action when the dialog is dismissed; onDismiss is empty.
 */
class DismissListener implements DialogInterface.OnDismissListener {

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
