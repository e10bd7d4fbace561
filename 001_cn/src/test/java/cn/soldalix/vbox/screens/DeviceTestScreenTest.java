/*
 * Tests the DeviceTest screen, opened the way a user opens it. open builds VBoxActivity, clicks
 * the debug tab's device-test button and starts DeviceTest with the intent that click recorded.
 * Every test begins by deleting the cached report under "device_test"/"testResult", so results
 * saved by one test cannot carry into the next. shown returns the fragment in test_content. press
 * clicks inside that fragment and click clicks on the activity, and both idle the main looper so
 * fragment changes finish before the next check. answer builds the Response objects the tests pass
 * straight to onResponse.
 */
package cn.soldalix.vbox.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.soldalix.groups.logic.VBoxConfig;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.LoginResponse;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.vbox.R;
import cn.soldalix.vbox.main.VBoxActivity;
import cn.soldalix.vscreen.ui.device_test.DeviceTest;
import cn.soldalix.vscreen.ui.device_test.model.DeviceTestReport;
import cn.soldalix.vscreen.ui.device_test.test.DeviceIdTestFragment;
import cn.soldalix.vscreen.ui.device_test.test.EthernetTestFragment;
import cn.soldalix.vscreen.ui.device_test.test.EthernetTestFragment2;
import cn.soldalix.vscreen.ui.device_test.test.HdmiTestFragment;
import cn.soldalix.vscreen.ui.device_test.test.WifiTestFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import cn.soldalix.vbox.host.BoxRunner;

/** DeviceTest, opened from the debug tab: the grid of eleven items, their fragments, results, report. */
@RunWith(BoxRunner.class)
public class DeviceTestScreenTest {
    private DeviceTest screen;

    @Before
    public void setUp() throws Exception {
        Screens.prepare();
        // Removes the report that earlier runs saved, so every item starts as "待测试".
        Utility.deleteCacheFile(org.robolectric.RuntimeEnvironment.getApplication(), "device_test", "testResult");
    }

    /** Opens the screen as the debug tab's device-test button does. */
    private ActivityController<DeviceTest> open() {
        VBoxActivity main = Robolectric.buildActivity(VBoxActivity.class).setup().get();
        Screens.tab(main, 1).getView().findViewById(R.id.device_test_btn).performClick();
        // Robolectric only records a started activity. The recorded intent is used to build
        // DeviceTest, which the test then drives itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<DeviceTest> controller = Robolectric.buildActivity(DeviceTest.class, intent).setup();
        screen = controller.get();
        return controller;
    }

    private Fragment shown() {
        return screen.getSupportFragmentManager().findFragmentById(R.id.test_content);
    }

    private void press(int id) {
        shown().getView().findViewById(id).performClick();
        // Idling the main looper lets the fragment switch that the click triggers complete before
        // shown() is called again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View cell(int position) {
        RecyclerView grid = screen.findViewById(R.id.gridViewId);
        // Returns only laid-out cells. A position that is not laid out makes
        // findViewHolderForAdapterPosition return null.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private String status(int position) {
        return ((TextView) cell(position).findViewById(R.id.text2)).getText().toString();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void itemsPassAndFailInTurnAndTheResultsAreKept() throws Exception {
        ActivityController<DeviceTest> controller = open();
        assertEquals(11, ((RecyclerView) screen.findViewById(R.id.gridViewId)).getAdapter().getItemCount());
        assertEquals("1.以太网测试(50)", ((TextView) cell(0).findViewById(R.id.text1)).getText().toString());
        assertEquals("待测试", status(0));
        assertTrue(shown() instanceof EthernetTestFragment);

        // Pass on the first item moves on to the second, and a fail there moves on to the id
        // check. The test keeps a reference to the id-check fragment so it can answer it after the
        // screen has left it.
        press(R.id.passBtnId);
        assertTrue(shown() instanceof EthernetTestFragment2);
        press(R.id.unPassBtnId);
        DeviceIdTestFragment idCheck = (DeviceIdTestFragment) shown();
        press(R.id.passBtnId);
        assertTrue(shown() instanceof WifiTestFragment);
        // The server's answer to the id check comes after the tester moved on.
        idCheck.onResponse(answer(15463, Response.CODE_NO_NETWORK, null));
        assertEquals("通过", status(0));
        assertEquals("不通过", status(1));
        assertEquals("通过", status(2));
        assertTrue(shows(R.id.continueTestBtnId));

        // A grid cell opens its item again.
        cell(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof EthernetTestFragment2);

        // After the screen is destroyed and reopened, the saved results are read back. Items 0 and
        // 1 keep their results, item 3 is still pending, and the screen shows the Wi-Fi item
        // again.
        controller.pause().stop().destroy();
        open();
        assertEquals("通过", status(0));
        assertEquals("不通过", status(1));
        assertEquals("待测试", status(3));
        assertTrue(shown() instanceof WifiTestFragment);
        // Retest sets item 1 back to pending and starts again at the first item, the Ethernet
        // test.
        click(R.id.reTestBtnId);
        assertEquals("待测试", status(1));
        assertTrue(shown() instanceof EthernetTestFragment);
    }

    @Test
    public void theHdmiItemShowsThePlugAndStopsListeningWhenLeft() throws Exception {
        open();
        // Cell 7 opens the HDMI item. An HDMI_PLUGGED broadcast with state true makes its result
        // text visible.
        cell(7).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof HdmiTestFragment);
        screen.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
        Screens.run(100);
        assertTrue(shown().getView().findViewById(R.id.checkHdmiResultTxtId).getVisibility() == View.VISIBLE);

        press(R.id.passBtnId);
        // Once the item is passed and left, no receiver for HDMI_PLUGGED is registered anymore.
        assertEquals(0, shadowOf(screen.getApplication()).getReceiversForIntent(new Intent("android.intent.action.HDMI_PLUGGED")).size());
    }

    @Test
    public void uploadSendsTheReportWhenEveryItemIsDoneAndShowsTheAnswer() throws Exception {
        ActivityController<DeviceTest> controller = open();
        // Before every item is done, upload only shows the toast "还有待测的项!".
        click(R.id.uploadBtnId);
        // Not offered yet; pressed anyway (it is hidden) it only says so.
        assertEquals("还有待测的项!", ShadowToast.getTextOfLatestToast());

        // Presses pass for as long as the shown fragment has a pass button. The limit of 20 stops
        // the loop if the items keep offering one.
        for (int i = 0; i < 20 && shown().getView().findViewById(R.id.passBtnId) != null; i++) {
            press(R.id.passBtnId);
        }
        // The burn-in test ends with its own button, which reports the time it ran.
        press(R.id.closeMachineBtnId);
        // Its cell shows the time it ran (or "通过" when that is under a second).
        assertNotEquals("待测试", status(10));
        assertTrue(shows(R.id.uploadBtnId));

        // No server answers, so the first upload fails. The success toast comes only when the test
        // feeds in an answer with request id 15460, code 200 and a body with code 1.
        click(R.id.uploadBtnId);
        Screens.runUntil(() -> "上传测试报告失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("上传测试报告失败", ShadowToast.getTextOfLatestToast());

        // The server's answer "ok", as the app's HTTP layer hands it over.
        screen.onResponse(answer(15460, 200, new Gson().fromJson("{\"code\":1}", BaseResponse.class)));
        assertEquals("上传测试报告成功", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        // The report is read back from the cache after the screen is destroyed, and must be marked
        // as uploaded.
        DeviceTestReport saved = Utility.readJsonFromCache(screen.getApplication(), "device_test", "testResult", DeviceTestReport.class);
        assertTrue(saved.isUploadFlag());
    }

    /** A response as the app's HTTP layer hands it to a listener. */
    private static Response answer(int requestId, int code, Object data) {
        // Builds the Response with its request id carried in an attached Request, together with
        // the status code and an already-parsed data object.
        Request request = new Request();
        request.setRequestId(requestId);
        Response response = new Response();
        response.setRequestInfo(request);
        response.setCode(code);
        response.setData(data);
        return response;
    }

    @Test
    public void unbindAndDeleteAskTheServerAndADeleteTooSoonAfterTheLastIsDropped() throws Exception {
        open();
        // Sets a box with id 7 before the unbind. With no server reachable, the unbind ends in
        // "解绑失败".
        VBoxConfig.get().setVbox(new Gson().fromJson("{\"id\":7}", LoginResponse.VboxInfo.class));
        click(R.id.unBindBtnId);
        Screens.runUntil(() -> "解绑失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("解绑失败", ShadowToast.getTextOfLatestToast());

        // The 600 ms pause keeps the first delete clear of the earlier click. Of the two
        // back-to-back delete clicks, the second is dropped, so only one failure toast is added.
        int toasts = ShadowToast.shownToastCount();
        Thread.sleep(600);
        screen.findViewById(R.id.delReportBtnId).performClick();
        screen.findViewById(R.id.delReportBtnId).performClick();
        Screens.run(1500);
        assertEquals("删除测试报告失败", ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void factoryResetAsksFirstOnTheBoxesThatHaveIt() throws Exception {
        open();
        // On the default model, factory reset opens no dialog. After the model is set to
        // "LIANGZUAN.VSCREEN", it asks first with a titled dialog. Confirming it sends the
        // SYSTEM_RECOVERY broadcast.
        click(R.id.initBtnId);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ShadowBuild.setModel("LIANGZUAN.VSCREEN");
        click(R.id.initBtnId);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("恢复出厂设置", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(screen.getApplication()).getBroadcastIntents();
        assertEquals("cn.soldalix.action.SYSTEM_RECOVERY", sent.get(sent.size() - 1).getAction());
    }
}
