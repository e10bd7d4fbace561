package cn.soldalix.vbox.live;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import app.sydavik.debug.LiveLogger;
import app.vlive.server.PlayerHolder;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.utils.qrcode.TaskScheduler;
import cn.soldalix.vbox.host.BoxRunner;
import cn.soldalix.vlive.provider.SydaVikRemoteService;
import cn.soldalix.vbox.host.MainLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The provider link of a V-screen box (PlayerHolder): it binds 003's SydaVikService once that
 * app is installed in the required version, and hands the binder to the live server.
 */
@RunWith(BoxRunner.class)
public class ProviderLinkTest {

    @Test
    public void theProviderIsBoundAndItsBinderHandedToTheLiveServer() throws Exception {
        LiveBox box = new LiveBox();
        box.startAsVScreenWithProvider();

        // The live server got the binder: its callback hears the provider's publisher.
        SydaVikRemoteService provider = MGApp.getInstance().screenHelper.getRemoteService();
        LiveLogger.enabled = true;
        try {
            assertEquals(0, provider.startPushStream("rtsp://127.0.0.1:554/cam", "rtmp://127.0.0.1:1935/live/link"));
            MainLooper.until("the publisher's event at the live server",
                    () -> LiveLogger.logBuffer.toString().contains("[playUrl rtsp://127.0.0.1:554/cam >> rtmp://127.0.0.1:1935/live/link]"));
        } finally {
            LiveLogger.enabled = false;
            provider.releasePlayer();
        }
        assertTrue(MGApp.getInstance().vLiveWorkerService.getProcessHelper().ensurePlayer());
    }

    @Test
    public void aProviderBelowTheRequiredVersionIsNotBoundAndTheCheckComesBackIn30s() throws Exception {
        LiveBox box = new LiveBox();
        box.host.installProvider(191223);
        box.startAsVScreen();
        PlayerHolder link = MGApp.getInstance().screenHelper;
        Map<String, List<TaskScheduler.Job>> jobs = ReflectionHelpers.getField(TaskScheduler.getInstance(), "jobs");
        MainLooper.until("the recheck", () -> jobs.containsKey("SydaVikProviderHelper"));
        TaskScheduler.Job recheck = jobs.get("SydaVikProviderHelper").get(0);
        assertEquals(30000L, (long) ReflectionHelpers.getField(recheck, "delayMillis"));
        assertNull(link.getRemoteService());

        // The provider is updated; the recheck, when its 30 s are up, binds it.
        box.host.installProvider(191224);
        recheck.run();
        MainLooper.until("the provider link", () -> link.getRemoteService() != null);
    }
}
