/*
 * Tests tab 3 of VBoxActivity, the LiveLogger screen, under ModelRunner, whose Model annotation
 * picks the device model a test runs as. The first test installs LiveBox's provider and switches
 * the log on. It checks that logged lines and the player's status and release messages reach the
 * log view, that clear empties the view, and that nothing logged after shutdown appears. The
 * second test toggles the PCM setting and expects it to be saved and a reboot broadcast to be
 * sent.
 */
package cn.soldalix.vbox.screens;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import app.base.core.AppPreferences;
import app.sydavik.debug.LiveLogger;
import cn.soldalix.vbox.R;
import cn.soldalix.vbox.live.LiveBox;
import cn.soldalix.vbox.main.VBoxActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import cn.soldalix.vbox.host.ModelRunner;

/** Tab 3 (LiveLogger): the log buffer, the player's status and release, the PCM switch. */
@RunWith(ModelRunner.class)
public class LiveLoggerTabTest {
    private VBoxActivity activity;
    private LiveLogger tab;

    @Before
    public void setUp() throws Exception {
        Screens.prepare();
        activity = Robolectric.buildActivity(VBoxActivity.class).setup().get();
        tab = Screens.tab(activity, 3);
    }

    private String text(int id) {
        return ((TextView) tab.getView().findViewById(id)).getText().toString();
    }

    @Test
    @ModelRunner.Model("LIANGZUAN.VSCREEN")
    public void showsTheLogAndThePlayersStatusAndReleasesIt() throws Exception {
        // The live worker and the provider link that MGApp starts on a V-screen box.
        new LiveBox().installProvider();

        // The log is switched on first, and its label reads "调试日志(ON)". The line is logged only
        // after that.
        tab.getView().findViewById(R.id.show).performClick();
        assertEquals("调试日志(ON)", text(R.id.show));
        LiveLogger.log("line one");
        // The player's status arrives later, so the test waits for it in the log view. Each logged
        // line ends with a newline.
        tab.getView().findViewById(R.id.status).performClick();
        Screens.runUntil(() -> text(R.id.log).contains("播放器状态: "));
        assertTrue(text(R.id.log), text(R.id.log).contains("line one\n"));
        assertTrue(text(R.id.log), text(R.id.log).contains("播放器状态: "));

        tab.getView().findViewById(R.id.release).performClick();
        Screens.runUntil(() -> text(R.id.log).contains("释放播放器所有资源"));
        assertTrue(text(R.id.log), text(R.id.log).contains("释放播放器所有资源"));

        // Clear empties the view at once, so no wait is needed.
        tab.getView().findViewById(R.id.clear).performClick();
        assertEquals("", text(R.id.log));
        // The debug tab's restart button ends the gated log first.
        LiveLogger.shutdown();
        // After shutdown, a logged line must not reach the view even after 300 ms.
        LiveLogger.log("after shutdown");
        Screens.run(300);
        assertFalse(text(R.id.log).contains("after shutdown"));
    }

    @Test
    public void pcmSwitchIsSavedAndTheBoxReboots() throws Exception {
        // One click flips the stored setting, whatever its starting value. For example, from false
        // it becomes true and the label reads "PCM(ON)". The last broadcast must be the reboot
        // action.
        boolean pcm = AppPreferences.isVlivePcm(activity);
        tab.getView().findViewById(R.id.pcm).performClick();
        assertEquals(!pcm, AppPreferences.isVlivePcm(activity));
        assertEquals(pcm ? "PCM(OFF)" : "PCM(ON)", text(R.id.pcm));
        java.util.List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals("tchip.intent.ACTION_REBOOT", sent.get(sent.size() - 1).getAction());
    }
}
