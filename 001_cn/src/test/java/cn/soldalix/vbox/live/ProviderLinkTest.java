/*
 * Tests how the link binds the stream provider, with the version check applied on every recheck
 * job. The first test binds the current version and starts a push through the remote service. It
 * then waits for the live server's logger to show the publisher's event, which shows the binder
 * reached the server. The second test installs an older version and runs the pending recheck. It
 * finds nothing bound and a new job 30 s out, then upgrades and runs that job to bind.
 */
package cn.soldalix.vbox.live;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import app.sydavik.debug.LiveLogger;
import app.vlive.server.PlayerHolder;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.utils.qrcode.TaskScheduler;
import cn.soldalix.vbox.host.ModelRunner;
import cn.soldalix.vlive.provider.SydaVikRemoteService;
import cn.soldalix.vbox.host.MainLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The provider link of a V-screen box (PlayerHolder): it binds 003's SydaVikService once that
 * app is installed in the required version, and hands the binder to the live server.
 */
@RunWith(ModelRunner.class)
@ModelRunner.Model("LIANGZUAN.VSCREEN")
public class ProviderLinkTest {

    @Test
    public void theProviderIsBoundAndItsBinderHandedToTheLiveServer() throws Exception {
        new LiveBox().installProvider();

        // The live server got the binder: its callback hears the provider's publisher.
        SydaVikRemoteService provider = MGApp.getInstance().screenHelper.getRemoteService();
        // The logger is turned on only for this check. The finally block turns it off and releases
        // the player, even when the wait fails.
        LiveLogger.enabled = true;
        try {
            assertEquals(0, provider.startPushStream("rtsp://127.0.0.1:554/cam", "rtmp://127.0.0.1:1935/live/link"));
            MainLooper.until("the publisher's event at the live server",
                    () -> LiveLogger.logBuffer.toString().contains("[playUrl rtsp://127.0.0.1:554/cam >> rtmp://127.0.0.1:1935/live/link]"));
        } finally {
            LiveLogger.enabled = false;
            provider.releasePlayer();
        }
        // After the release, the worker can still obtain a player through its process helper.
        assertTrue(MGApp.getInstance().vLiveWorkerService.getProcessHelper().ensurePlayer());
    }

    @Test
    public void aProviderBelowTheRequiredVersionIsNotBoundAndTheCheckComesBackIn30s() throws Exception {
        LiveBox box = new LiveBox();
        // One version below the required 191224.
        box.host.installProvider(191223);
        TaskScheduler.Job first = LiveBox.providerRecheck();
        PlayerHolder link = MGApp.getInstance().screenHelper;
        // the recheck finds 003 older than 191224: not bound, and set again 30 s on
        first.run();
        // The failed check must have queued a new job, so the job is fetched again instead of
        // reusing the first one.
        TaskScheduler.Job recheck = LiveBox.providerRecheck();
        // delayMillis is read by reflection; 30000 ms is the 30 s retry.
        assertEquals(30000L, (long) ReflectionHelpers.getField(recheck, "delayMillis"));
        assertNull(link.getRemoteService());

        // The provider is updated; the recheck, when its 30 s are up, binds it.
        box.host.installProvider(191224);
        recheck.run();
        MainLooper.until("the provider link", () -> link.getRemoteService() != null);
    }
}
