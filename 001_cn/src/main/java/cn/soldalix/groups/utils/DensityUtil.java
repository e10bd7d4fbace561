/*
 * Converts dp to pixels using the display density; the cast truncates, so 3 dp at density 1.5
 * gives 4 px.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.util.TypedValue;

public class DensityUtil {

    public static int dpToPx(Context context, int DensityValue) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                DensityValue, context.getResources().getDisplayMetrics());
    }
}
