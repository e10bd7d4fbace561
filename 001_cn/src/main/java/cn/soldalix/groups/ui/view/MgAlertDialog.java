/*
 * Builds a custom alert dialog from a layout that holds a title, a message, two buttons and a
 * container for an extra view. Button clicks are not handled inline. onClick posts one message per
 * action to clickHandler, and handleMessage calls the registered listener and then, if
 * dismissOnClick is set, dismisses the dialog, in queue order. setButton and setTitle switch views
 * between visible and hidden, and onStart styles the buttons once, on first show, according to
 * which of them are visible. cancel() and dismiss() notify the dialog's own listener fields before
 * running the base behaviour.
 */
package cn.soldalix.groups.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.DialogCompat;

public class MgAlertDialog extends Dialog implements DialogCompat, View.OnClickListener, Handler.Callback {

    private TextView titleView;
    private ImageView titleDivider;
    private TextView contentView;
    private ImageView buttonDivider;
    private Button positiveButton;
    private Button negativeButton;

    private LinearLayout customViewContainer;

    private View rootView;

    private boolean started;

    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnCancelListener cancelListener;
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * The button whose text gets the recommended colour in onStart when both buttons are shown;
     * defaults to the negative one.
     */
    private int recommendedButton = DialogInterface.BUTTON_NEGATIVE;

    /**
     * When true, each button click also queues a dismiss after its listener message.
     */
    private boolean dismissOnClick = true;

    private Handler clickHandler;

    public MgAlertDialog(Context context) {
        this(context, R.layout.mg_alert_dialog, null);
    }

    // layoutParams 为 null 时使用默认宽度
    public MgAlertDialog(Context context, int layoutId, ViewGroup.LayoutParams layoutParams) {
        super(context, R.style.dialog);
        initContentView(layoutId, layoutParams);
        // Bound to the constructing thread's Looper; it delivers both the button-listener messages
        // and the dismiss message.
        clickHandler = new Handler(this);
    }

    private void initContentView(int layoutId, ViewGroup.LayoutParams layoutParams) {
        // Inflated with no parent, so the size comes from the layoutParams passed to
        // setContentView. With null, the width is the alert_dialog_width dimension and the height
        // wraps the content.
        View contentView = LayoutInflater.from(getContext()).inflate(layoutId, null, false);
        this.titleView = (TextView) contentView.findViewById(R.id.title);
        titleDivider = (ImageView) contentView.findViewById(R.id.title_divider);
        this.contentView = (TextView) contentView.findViewById(R.id.content);
        // Lets a long message scroll inside the TextView.
        this.contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        this.buttonDivider = (ImageView) contentView.findViewById(R.id.btn_divider);
        this.positiveButton = (Button) contentView.findViewById(R.id.positive);
        // Buttons are optional in custom layouts, and a missing button simply gets no click
        // listener here.
        if (positiveButton != null) {
            positiveButton.setOnClickListener(this);
        }
        this.negativeButton = (Button) contentView.findViewById(R.id.negative);
        if (negativeButton != null) {
            negativeButton.setOnClickListener(this);
        }
        ViewStub viewStub = (ViewStub) contentView.findViewById(R.id.progress_layout_stub);

        customViewContainer = (LinearLayout) contentView.findViewById(R.id.view);

        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(getContext().getResources().getDimensionPixelSize(R.dimen.alert_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setContentView(contentView, layoutParams);
        // Kept so that findViewById can search the inflated tree.
        rootView = contentView;
    }

    @Override
    public void setMessage(int setRecommendedButton) {
        // The argument is a string resource id for the message text.
        contentView.setText(setRecommendedButton);
    }

    @Override
    public void cancel() {
        // Base cancel() goes on to call dismiss(), so a cancel fires dismissListener after
        // cancelListener.
        if (cancelListener != null) {
            cancelListener.onCancel(this);
        }
        super.cancel();
    }

    @Override
    public void dismiss() {
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
        super.dismiss();
    }

    @Override
    public View findViewById(int id) {
        // Searches the layout inflated in the constructor, so views can be found before the dialog
        // is shown.
        return rootView.findViewById(id);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // BUTTON_POSITIVE and BUTTON_NEGATIVE are -1 and -2 in DialogInterface, so the dismiss
        // request can use 0 without a clash.
        switch (msg.what) {
            case DialogInterface.BUTTON_POSITIVE:
                if (positiveListener != null) {
                    positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                }
                return true;
            case DialogInterface.BUTTON_NEGATIVE:
                if (negativeListener != null) {
                    negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
                }

                return true;
            case 0:
                dismiss();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.positive:
                if (positiveListener != null) {
                    // The listener message is queued before the dismiss message, so the listener's
                    // onClick runs before the dialog is dismissed.
                    clickHandler.sendEmptyMessage(BUTTON_POSITIVE);
                }
                if (dismissOnClick) {
                    clickHandler.sendEmptyMessage(0);
                }
                break;

            case R.id.negative:
                if (negativeListener != null) {
                    clickHandler.sendEmptyMessage(BUTTON_NEGATIVE);
                }
                if (dismissOnClick) {
                    clickHandler.sendEmptyMessage(0);
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // started limits the button styling to the first show; visibility changes made later are
        // not restyled.
        if (started) {
            return;
        }
        started = true;

        // Layouts that lack either button or the divider keep their default styling.
        if (positiveButton == null || negativeButton == null || buttonDivider == null) {
            return;
        }

        boolean positiveVisible = positiveButton.getVisibility() == View.VISIBLE;
        boolean negativeVisible = negativeButton.getVisibility() == View.VISIBLE;

        // Two visible buttons get the divider and left/right backgrounds; a single visible button
        // gets the standalone background.
        if (positiveVisible && negativeVisible) {
            buttonDivider.setVisibility(View.VISIBLE);
            positiveButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_right);
            negativeButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_left);
        } else {
            if (positiveVisible) {
                positiveButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_single);
            } else if (negativeVisible) {
                negativeButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_single);
            }
        }

        // 设置推荐按钮
        if (positiveVisible && negativeVisible) {
            // recommendedButton matters only when two buttons are shown; any value other than
            // BUTTON_POSITIVE highlights the negative button.
            if (recommendedButton == DialogInterface.BUTTON_POSITIVE) {
                positiveButton.setTextColor(getContext().getResources().getColorStateList(R.color.mg_alert_dialog_recommend_btn_text));
                negativeButton.setTextColor(getContext().getResources().getColorStateList(R.color.mg_alert_dialog_normal_btn_text));
            } else {
                positiveButton.setTextColor(getContext().getResources().getColorStateList(R.color.mg_alert_dialog_normal_btn_text));
                negativeButton.setTextColor(getContext().getResources().getColorStateList(R.color.mg_alert_dialog_recommend_btn_text));
            }
        } else {
            // A lone visible button always gets the recommended colour; when neither button is
            // visible, the negative branch still colours the hidden negative button.
            if (positiveVisible) {
                positiveButton.setTextColor(getContext().getResources().getColorStateList(R.color.mg_alert_dialog_recommend_btn_text));
            } else {
                negativeButton.setTextColor(getContext().getResources().getColorStateList(R.color.mg_alert_dialog_recommend_btn_text));
            }
        }
    }

    @Override
    public void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
        // Unlike initContentView, this method has no null check, so the layout must contain the
        // button being set. Values other than positive and negative are ignored.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                positiveButton.setText(text);
                positiveButton.setVisibility(View.VISIBLE);
                positiveListener = listener;
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                negativeButton.setText(text);
                negativeButton.setVisibility(View.VISIBLE);
                negativeListener = listener;
                break;
            default:
                break;
        }
    }

    @Override
    public void setTitle(int res) {
        setTitle(getContext().getString(res));
    }

    @Override
    public void setTitle(CharSequence title) {
        int visibility = View.GONE;
        // A null or empty title hides both the title and its divider; the previous text stays in
        // the hidden view.
        if (title != null && title.length() > 0) {
            visibility = View.VISIBLE;
            titleView.setText(title);
        }
        titleView.setVisibility(visibility);
        titleDivider.setVisibility(visibility);
    }

    @Override
    public void setView(View view) {
        // Holds one custom view at a time; any earlier view is removed.
        customViewContainer.removeAllViews();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Parameters that are not LinearLayout ones are replaced, because the container is a
        // LinearLayout; the new ones fill its width and wrap its height.
        if (!(lp instanceof LinearLayout.LayoutParams)) {
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        customViewContainer.addView(view, lp);
    }

}
