/*
 * Custom view that draws LCD test patterns according to two flags. With showGrayscale it paints 16
 * vertical bars stepping from black toward white; with showBorder it paints a black screen framed
 * by a 5 px white rectangle. Both passes share one Paint and one Rect, so each pass sets style and
 * color again before drawing.
 */
package cn.soldalix.vscreen.ui.device_test.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class LcdTestView extends View {
    private boolean showGrayscale = false;//显示灰阶
    private boolean showBorder = false;

    private Paint paint;
    private Rect rect;

    public LcdTestView(Context context) {
        this(context, null);
    }

    public LcdTestView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LcdTestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        rect = new Rect();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showGrayscale) {
            paint.setStyle(Paint.Style.FILL);
            // The drawing rectangle supplies top and bottom; only left and right are replaced for
            // each bar.
            getDrawingRect(rect);
            // Integer division, so on a 1000 px view each bar is 62 px wide and bar i starts at i
            // * 62.
            int width = getWidth() / 16;
            for (int i = 0; i < 16; i++) {
                // Gray levels run 0, 16, …, 240 across the 16 bars.
                int gray = i * 16;
                if (gray > 255) {
                    gray = 255;
                }
                paint.setColor(Color.rgb(gray, gray, gray));
                rect.left = i * width;
                rect.right = (i + 1) * width;
                canvas.drawRect(rect, paint);
            }
            canvas.drawRect(rect, paint);
        }

        if (showBorder) {
            // The border pass fills the whole canvas black first, so when both flags are true only
            // the border is visible.
            canvas.drawColor(Color.BLACK);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            getDrawingRect(rect);
            canvas.drawRect(rect, paint);
        }
    }

}
