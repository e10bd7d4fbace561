package cn.soldalix.vbox.live;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.base.core.AppPreferences;
import app.mqtt.MqttManager2;
import app.tts.SpeechPlayer;
import cn.soldalix.groups.MGApp;
import cn.soldalix.vbox.R;
import cn.soldalix.vbox.host.BoxRunner;
import cn.soldalix.vbox.main.VBoxActivity;
import cn.soldalix.vbox.host.MainLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Text to speech (app.tts.SpeechPlayer): a sys/vbox type "29" message is spoken as often as the
 * visit pay count says, synthesized once into a sound file that the repeats play (one too old to
 * speak: MqttPushTest); the debug tab speaks its update notice, one at a time.
 */
@RunWith(BoxRunner.class)
public class SpeechTest {

    /** Where the player keeps the sound of a text (the code puts a blank string between the two). */
    private static File soundOf(String text) {
        return new File(MGApp.getVboxStorageDir() + text + ".wav");
    }

    private static void type29(long id, String content, long published) {
        String payload = "{\"type\":\"29\",\"id\":" + id + ",\"content\":\"" + content + "\",\"extension\":\"" + published + "\"}";
        MqttManager2.dispatchMessage(LiveBox.app(), payload.getBytes(StandardCharsets.UTF_8));
    }

    private static int playedFromCache(File sound) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("")) {
            if (item.msg.equals("playLocal: " + sound.getAbsolutePath())) {
                n++;
            }
        }
        return n;
    }

    /**
     * The player is one per process, and here it outlives the test: what it is speaking or has
     * queued ends with the test, as with the process.
     */
    @After
    public void theSpeechEndsWithTheTest() {
        SpeechPlayer player = SpeechPlayer.getInstance();
        ReflectionHelpers.setField(player, "speaking", false);
        player.pendingQueue.clear();
    }

    @Test
    public void aType29MessageIsSpokenVisitPayCountTimes() throws Exception {
        new LiveBox();
        AppPreferences.setVisitPayCount(null, 2);
        File sound = soundOf("the visit begins");

        type29(2901, "the visit begins", System.currentTimeMillis() - 60000);
        MainLooper.until("the sound file", () -> sound.length() > 0);
        for (int s = 0; s < 10 && playedFromCache(sound) < 1; s++) {
            MainLooper.advance(Duration.ofSeconds(1));
        }
        assertEquals(1, playedFromCache(sound));
        assertTrue(SpeechPlayer.getInstance().pendingQueue.isEmpty());
        assertTrue(MqttManager2.playIds.contains(2901L));
    }

    @Test
    public void theDebugTabSpeaksItsUpdateNotice() throws Exception {
        new LiveBox();
        VBoxActivity activity = Robolectric.buildActivity(VBoxActivity.class).setup().get();
        activity.findViewById(R.id.upgrade_app_btn).performClick();
        MainLooper.until("the sound file", () -> soundOf("后台检查更新中").length() > 0);
    }

    @Test
    public void aNoticeAskedForWhileOneIsSpokenWaitsItsTurn() throws Exception {
        new LiveBox();
        VBoxActivity activity = Robolectric.buildActivity(VBoxActivity.class).setup().get();
        SpeechPlayer player = SpeechPlayer.getInstance();
        MainLooper.advance(Duration.ZERO);
        // the engine has reported its init; a press while the first notice is spoken is queued
        activity.findViewById(R.id.upgrade_app_btn).performClick();
        int queued = player.pendingQueue.size();
        activity.findViewById(R.id.upgrade_app_btn).performClick();
        assertEquals(queued + 1, player.pendingQueue.size());
    }
}
