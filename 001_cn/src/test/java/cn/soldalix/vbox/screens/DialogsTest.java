/*
 * Checks UIAction.showResponseMessage on a failed response to request 15360, with tab 1 as the
 * ResponseFragment. The no-network code shows "无网络连接". A second call, with a message now set, must
 * add no toast: the count goes up by only one across both calls.
 */
package cn.soldalix.vbox.screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.ResponseFragment;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.vbox.main.VBoxActivity;

import static org.junit.Assert.assertEquals;
import cn.soldalix.vbox.host.BoxRunner;

/** UIAction's response messages, shown as toasts. */
@RunWith(BoxRunner.class)
public class DialogsTest {
    private VBoxActivity activity;

    @Before
    public void setUp() throws Exception {
        Screens.prepare();
        activity = Robolectric.buildActivity(VBoxActivity.class).setup().get();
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
        // The zero is passed through unchanged to both calls.
        UIAction.showResponseMessage(tab, activity, failed, 0);
        assertEquals("无网络连接", ShadowToast.getTextOfLatestToast());
        failed.setMessage("TOKEN信息错误");
        UIAction.showResponseMessage(tab, activity, failed, 0);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }
}
