package cn.soldalix.vbox.screens;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.ResponseFragment;
import cn.soldalix.groups.ui.view.MgAlertDialog;
import cn.soldalix.groups.ui.view.TitleBar;
import cn.soldalix.groups.utils.DialogCompat;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.vbox.main.VBoxActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import cn.soldalix.vbox.host.BoxRunner;

/** MgAlertDialog and UIAction's dialogs and toasts, and the TitleBar view. */
@RunWith(BoxRunner.class)
public class DialogsTest {
    private VBoxActivity activity;

    @Before
    public void setUp() throws Exception {
        Screens.prepare();
        activity = Robolectric.buildActivity(VBoxActivity.class).setup().get();
    }

    @Test
    public void theAlertDialogShowsItsTitleAndButtonsAndAnswersAClick() {
        DialogCompat dialog = UIAction.createLoadingView(activity);
        List<Integer> clicks = new ArrayList<>();
        dialog.setTitle("标题");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", (d, which) -> clicks.add(which));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (d, which) -> clicks.add(which));
        dialog.show();
        MgAlertDialog shown = (MgAlertDialog) dialog;
        assertEquals("标题", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.btn_divider).getVisibility());

        ((Button) shown.findViewById(R.id.positive)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks.size());
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aFailedRequestShowsItsMessageAsAToast() {
        ResponseFragment tab = Screens.tab(activity, 1);
        Request request = new Request();
        request.setRequestId(15360);
        Response failed = new Response();
        failed.setRequestInfo(request);
        failed.setCode(Response.CODE_NO_NETWORK);

        int toasts = ShadowToast.shownToastCount();
        UIAction.showResponseMessage(tab, activity, failed, 0);
        assertEquals("无网络连接", ShadowToast.getTextOfLatestToast());
        failed.setMessage("TOKEN信息错误");
        UIAction.showResponseMessage(tab, activity, failed, 0);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void theTitleBarKeepsTheTitleCentredBetweenItsButtons() {
        TitleBar bar = new TitleBar(activity);
        TextView left = new TextView(activity);
        left.setId(R.id.title_left_btn);
        TextView right = new TextView(activity);
        right.setId(R.id.title_right_btn);
        TextView title = new TextView(activity);
        title.setId(R.id.title_text);
        title.setText("一个很长的标题");
        bar.addView(left, new ViewGroup.LayoutParams(120, 40));
        bar.addView(right, new ViewGroup.LayoutParams(80, 40));
        bar.addView(title, new ViewGroup.LayoutParams(600, 40));
        ((android.widget.RelativeLayout.LayoutParams) right.getLayoutParams()).addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT);
        bar.initViews();

        bar.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 720, 40);
        bar.onGlobalLayout();
        // 720 less twice the wider side (120).
        assertEquals(480, title.getLayoutParams().width);
        assertTrue(bar.isClickable());
    }
}
