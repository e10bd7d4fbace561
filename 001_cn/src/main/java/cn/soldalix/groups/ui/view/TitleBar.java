/*
 * Builds a title bar that applies optional theme colours and keeps its centred title from running
 * under the side buttons. After inflation it looks up its child views once and registers itself as
 * a global-layout listener. It also applies the user's theme colours when the theme feature flag
 * is on. On each layout pass it finds the wider of the two button areas and narrows the title to
 * fit between equal margins on both sides.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.utils.StringUtils;

public class TitleBar extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    private View leftButton;
    private View rightButton;
    private View titleText;
    private View extraText;

    /**左边的按钮*/
    private View leftImageButton;
    /**右边的按钮*/
    private View rightImageButton;

    /**
     * Defaults used when theming is off or the user has no theme colour; also the base colour for
     * setColorTransparent.
     */
    private String backgroundColor = "#2dbe60";
    private String textColor = "#FFFFFF";

    /**进度条*/
    private ProgressBar progressBar;
    /**第二个进度条*/
    private ProgressBar secondaryProgressBar;
    /** 是否启动主题 */
    private boolean featureEnabled;

    public TitleBar(Context context) {
        super(context);
        // The feature flag is read once per instance; when it is off, applyThemeColors and
        // setColorTransparent do nothing.
        this.featureEnabled = AppConfig.Features.isThemeEnabled();
        this.setClickable(true);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.featureEnabled = AppConfig.Features.isThemeEnabled();
        this.setClickable(true);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.featureEnabled = AppConfig.Features.isThemeEnabled();
        this.setClickable(true);
    }

    private void applyThemeColors() {
        if (!featureEnabled) {
            return;
        }
        UserInfo userInfo = UserInfo.getInstance();
        backgroundColor = StringUtils.isEmpty(userInfo.getThemeColor())
                ? "#2dbe60" : userInfo.getThemeColor();
        textColor = StringUtils.isEmpty(userInfo.getThemeTextColor())
                ? "#FFFFFF" : userInfo.getThemeTextColor();
        // Color.parseColor throws on a malformed string and the error is dropped, so a bad text
        // colour still leaves the background colour in place.
        try {
            setBackgroundColor(Color.parseColor(backgroundColor));
            if (titleText instanceof TextView) {
                ((TextView) titleText).setTextColor(Color.parseColor(textColor));
            }
            if (extraText instanceof TextView) {
                ((TextView) extraText).setTextColor(Color.parseColor(textColor));
            }
        } catch (Exception e) {
        }
    }

    /**
     * contentRight is the right edge of the left-side buttons and leftRight is the left edge of
     * the right-side buttons. The wider side, doubled, is taken from the bar's width so the title
     * stays centred. Example: with a width of 720, left buttons ending at 120 and right buttons
     * starting at 560 (160 from the edge), maxWidth = 720 - 160*2 = 400, so a 450-wide title is
     * set to 400.
     */
    private void adjustTitleWidth() {
        int contentRight = leftImageButton == null ? leftButton.getRight() : Math.max(leftButton.getRight(), leftImageButton.getRight());
        int leftRight;
        if (rightImageButton == null) {
            leftRight = rightButton.getLeft();
        } else {
            leftRight = Math.min(rightButton.getLeft(), rightImageButton.getLeft());
        }

        int measuredWidth = getMeasuredWidth();
        // A leftRight of 0 or less counts as no space taken on the right.
        int maxWidth = measuredWidth - Math.max(contentRight, leftRight > 0 ? measuredWidth - leftRight : 0) * 2;
        int titleWidth = titleText.getMeasuredWidth();
        if (maxWidth >= 0 && titleWidth > maxWidth) {
            ViewGroup.LayoutParams lp = titleText.getLayoutParams();

            // setLayoutParams requests a new layout, which fires onGlobalLayout again; returning
            // when the width is already set stops that loop.
            if (maxWidth == lp.width) {
                return;
            }

            lp.width = maxWidth;
            titleText.setLayoutParams(lp);
        }
    }

    public void initViews() {
        // The lookup runs once, with leftButton serving as the "already found" marker.
        if (leftButton == null) {
            leftButton = findViewById(R.id.title_left_btn);
            rightButton = findViewById(R.id.title_right_btn);
            titleText = findViewById(R.id.title_text);
            leftImageButton = findViewById(R.id.title_left_img_btn);
            rightImageButton = findViewById(R.id.title_right_img_btn);
        }
    }

    public void getProgressBars() {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();

        // Registered once after inflation; it stays attached for every later layout pass.
        getViewTreeObserver().addOnGlobalLayoutListener(this);

        applyThemeColors();
    }

    @Override
    public void onGlobalLayout() {
        if (titleText == null) {
            return;
        }

        // adjustTitleWidth expects both plain buttons to exist; if one is missing, the exception
        // is printed instead of breaking layout.
        try {
            adjustTitleWidth();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置透明
     * @param alpha
     */
    public void setColorTransparent(String alpha) {
        if (!featureEnabled) {
            return;
        }
        // The alpha value replaces the '#', so it must itself start with '#'. For example, "#80"
        // with "#2dbe60" gives "#802dbe60", an ARGB colour. Without the '#', parseColor fails and
        // the colour stays unchanged.
        String color = backgroundColor.replace("#", alpha);
        try {
            setBackgroundColor(Color.parseColor(color));
        } catch (Exception e) {
        }
    }

    /**
     * 设置进度条是否可见
     * @param visible 是否可见
     */
    public void setProgressBarVisible(boolean visible) {
        // Visible shows the main bar and keeps the second one invisible but still taking space;
        // hidden removes both from layout. The second bar must be present whenever the first one
        // is.
        if (progressBar != null) {
            if (visible) {
                progressBar.setVisibility(View.VISIBLE);
                secondaryProgressBar.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
                secondaryProgressBar.setVisibility(View.GONE);
            }
        }
    }

}
