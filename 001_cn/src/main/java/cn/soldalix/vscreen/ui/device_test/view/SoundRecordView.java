/*
 * Circular level meter with four layers. It draws a ring of tickCount short gray arcs, repaints
 * the first progress% of them with a sweep gradient that starts at 12 o'clock, writes the
 * percentage above the centre, and places one of ten microphone bitmaps below it, chosen by
 * progress decile. Geometry (center, radius, arcRect, gradient) is first derived from the default
 * viewSize in init, then recomputed in onMeasure once measureSize has updated viewSize.
 * setProgress and the setters change state and request a redraw through postInvalidate.
 */
package cn.soldalix.vscreen.ui.device_test.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import cn.soldalix.vbox.R;

import java.util.ArrayList;

public class SoundRecordView extends View {

    /**
     * Used for the geometry until the first measure pass replaces it.
     */
    private int viewSize = 600;//view默认大小

    /**
     * init derives angleStep from this value: 360 / 50 = 7.2 degrees, which overrides the 9 set
     * below.
     */
    private int tickCount = 50;//进度刻度个数

    private float progress = 50;//进度百分比
    private float textSize = 100;//字体默认大小
    private RectF arcRect;//圆弧的外接矩形区域
    private Paint textPaint;//字体画笔
    private int textColor;//文字颜色
    private int strokeWidth;//进度条的宽度
    private int center;//中心点
    private int radius;//半径
    private float angleStep = 9;//刻度间隔角度
    /**
     * Angular length in degrees of each tick arc.
     */
    private float arcWidth = 2;
    private String progressText = "50%";
    private int[] gradientColors = new int[]{0xFFFF0000, 0xFF00FF00, 0xFF0000FF};


    private ArrayList<Bitmap> bitmaps;

    /**
     * Ten icons indexed by currentIndex, from 0 to 9.
     */
    private int[] micIconIds = {R.drawable.ic_mic_1,
            R.drawable.ic_mic_2,
            R.drawable.ic_mic_3,
            R.drawable.ic_mic_4,
            R.drawable.ic_mic_5,
            R.drawable.ic_mic_6,
            R.drawable.ic_mic_7,
            R.drawable.ic_mic_8,
            R.drawable.ic_mic_9,
            R.drawable.ic_mic_10};

    private Paint arcPaint;//画笔
    private int arcColor;//圆弧颜色
    private SweepGradient sweepGradient;

    public SoundRecordView(Context context) {
        super(context);
        init();
    }

    public SoundRecordView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SoundRecordView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * viewSize changes here; onMeasure then recomputes center, radius, arcRect and the gradient
     * from it.
     */
    private int measureSize(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
            viewSize = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // measureSize runs for the width and then for the height, so viewSize ends up as the
            // height's result. For example, width EXACTLY 800 and height AT_MOST 500 leave
            // viewSize at 500 and center at 250.
            result = Math.min(viewSize, specSize);
            viewSize = result;
        } else {
            result = viewSize;
        }
        return result;
    }

    // 得到文本的高
    private int textHeight(String content, Paint paint) {
        Rect r = new Rect();
        // Reports the height of the glyph bounds of this string, not the font's full line height.
        paint.getTextBounds(content, 0, content.length(), r);
        return r.height();
    }

    //绘制刻度
    private void drawTicks(Canvas canvas) {
        int ticks = tickCount;
        // Canvas angles start at 3 o'clock and run clockwise, so -90 is 12 o'clock.
        float startAngle = -90;
        // Clears the gradient that drawProgress left on the shared paint in the previous frame, so
        // the background ticks draw in plain arcColor.
        arcPaint.setShader(null);
        for (int i = 0; i < ticks; i++) {
            // Each tick covers the last arcWidth degrees of its step; with a 7.2 degree step, the
            // first tick spans -84.8 to -82.8 degrees.
            canvas.drawArc(arcRect, startAngle + angleStep - arcWidth, arcWidth, false, arcPaint);
            startAngle += angleStep;
        }
    }

    private void init() {
        strokeWidth = 40;
        center = viewSize / 2;
        // The radius is pulled in by half the stroke width so that the 40 px stroke stays inside
        // the view (300 - 20 = 280 at the default size).
        radius = center - strokeWidth / 2;
        angleStep = 360.0F / tickCount;
        arcColor = 0xFF888888;
        textColor = 0xFFFFFFFF;
        updateGradient();
        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);

        arcPaint = new Paint();
        arcPaint.setColor(arcColor);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setAntiAlias(true);

        bitmaps = new ArrayList<>(10);
        for (int i = 0; i < 10; i++) {
            Drawable drawable = ContextCompat.getDrawable(getContext(), micIconIds[i]);
            // The cast requires every icon resource to resolve to a bitmap drawable.
            BitmapDrawable bd = (BitmapDrawable) drawable;
            bitmaps.add(bd.getBitmap());
        }

        arcRect = new RectF(center - radius, center - radius, center + radius, center + radius);//圆弧的外接矩形区域
    }

    //绘制进度
    private void drawProgress(Canvas canvas) {
        canvas.save();
        float startAngle = -90;
        // The product is truncated toward zero: progress 50 lights 25 ticks and progress 33 lights
        // 16 ticks (16.5 truncated).
        int count = (int) (progress / 100 * tickCount);
        for (int i = 0; i < count; i++) {
            arcPaint.setShader(sweepGradient);
            // Uses the same geometry as drawTicks, so the coloured ticks cover the gray ones
            // exactly.
            canvas.drawArc(arcRect, startAngle + angleStep - arcWidth, arcWidth, false, arcPaint);
            startAngle += angleStep;
        }
        canvas.restore();
    }

    /**
     * 更新渐变
     */
    public void updateGradient() {
        // With null positions the colors are spread evenly around the circle. The -90 degree
        // rotation moves the sweep's start from 3 o'clock to 12 o'clock to line up with the first
        // tick.
        this.sweepGradient = new SweepGradient(viewSize / 2, viewSize / 2, gradientColors, null);
        Matrix m = new Matrix();
        m.setRotate(-90, viewSize / 2, viewSize / 2);
        this.sweepGradient.setLocalMatrix(m);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawTicks(canvas);
        drawProgress(canvas);
        // The baseline sits one text height above the centre, so the label appears above the
        // middle of the ring.
        canvas.drawText(progressText, center, center - textHeight(progressText, textPaint), textPaint);//进度文字
        // The bitmap is centred horizontally, and its centre sits 50 px below the view centre.
        canvas.drawBitmap(bitmaps.get(currentIndex), center - bitmaps.get(currentIndex).getWidth() / 2, center - bitmaps.get(currentIndex).getHeight() / 2 + 50, arcPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureSize(widthMeasureSpec), measureSize(heightMeasureSpec));//设置宽高
        // Recomputed here because measureSize may just have changed viewSize.
        center = viewSize / 2;
        radius = center - strokeWidth / 2;
        arcRect.set(center - radius, center - radius, center + radius, center + radius);
        updateGradient();
    }

    int currentIndex = 4;

    public void setProgress(int progress) {//重新激活重绘
        this.progress = progress;
        // Integer division picks the decile: 57 gives 5, and 100 gives 10, which the next line
        // clamps to the last icon, 9.
        currentIndex = progress / 10;
        currentIndex = currentIndex >= 10 ? 9 : currentIndex;
        progressText = progress + "%";
        postInvalidate();
    }

    /**
     * 设置渐变
     *
     * @param colors 渐变颜色
     */
    public void setSweepGradient(int[] colors) {
        // The colors are stored so that a later onMeasure, which calls updateGradient, rebuilds
        // the gradient with them.
        this.gradientColors = colors;
        this.sweepGradient = new SweepGradient(viewSize / 2, viewSize / 2, colors, null);
        Matrix m = new Matrix();
        m.setRotate(-90, viewSize / 2, viewSize / 2);
        this.sweepGradient.setLocalMatrix(m);
        postInvalidate();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        textPaint.setColor(textColor);
        postInvalidate();
    }

    public void setTextSize(int textSize) {
        // The field is kept alongside the paint so that it holds the same value the paint uses.
        this.textSize = textSize;
        textPaint.setTextSize(textSize);
        postInvalidate();
    }
}
