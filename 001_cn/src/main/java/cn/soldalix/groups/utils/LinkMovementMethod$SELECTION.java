/*
 * Background span fixed at color 0 and marked NoCopySpan, so copying the text leaves this span
 * behind.
 */
package cn.soldalix.groups.utils;

import android.text.NoCopySpan;
import android.text.style.BackgroundColorSpan;

final class LinkMovementMethod$SELECTION extends BackgroundColorSpan implements NoCopySpan {

    protected LinkMovementMethod$SELECTION() {
        super(0);
    }
}
