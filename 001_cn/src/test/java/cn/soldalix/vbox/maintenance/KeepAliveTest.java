/*
 * Checks three ways the app keeps itself running. It drives the app with the intents and calls
 * Android would send, then reads what Robolectric's shadows and the host recorded. Each test first
 * moves the clock a second so MGApp's own start-up work has gone through, then drains the
 * started-activity queue, because startedActivities empties it and only later starts should count.
 * CoreService starts are counted before the trigger and compared after, since the host's record
 * only grows.
 */
package cn.soldalix.vbox.maintenance;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.List;

import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.services.MGJobServer;
import cn.soldalix.groups.logic.services.VBoxStartServices;
import cn.soldalix.vbox.host.BoxRunner;
import cn.soldalix.vbox.main.VBoxActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Keeping the box's app up: VBoxStartServices brings VBoxActivity back when the top flag is set and
 * the app left the foreground; MGJobServer's job restarts CoreService; at boot BootReceiver opens
 * VBoxActivity unless the app is the home app, and ServiceBootReceiver starts CoreService.
 */
@RunWith(BoxRunner.class)
public class KeepAliveTest {
    private final Upkeep box = new Upkeep();

    /**
     * True only when an intent names VBoxActivity explicitly by class; intents without a component
     * are ignored.
     */
    private static boolean opened(List<Intent> started) {
        return started.stream().anyMatch(i -> i.getComponent() != null
                && VBoxActivity.class.getName().equals(i.getComponent().getClassName()));
    }

    @Test
    public void withTheTopFlagTheMainScreenComesBackTenSecondsAfterTheAppLeftTheForeground() throws Exception {
        // The flag must be set before the app reports that it left the foreground.
        AppPreferences.setVboxTopFlag(Upkeep.app(), true);
        box.advance(Duration.ofSeconds(1));
        // Discards the activities started so far.
        Upkeep.startedActivities();

        // what VBoxActivity.setForeground sends when it stops
        Upkeep.app().startService(new Intent(Upkeep.app(), VBoxStartServices.class)
                .setAction("cn.soldalix.vbox.action.APP_FOREGROUND").putExtra("mForeground", false));
        // Nine seconds after the foreground was lost nothing has opened yet; two more seconds take
        // it past ten, and VBoxActivity is started.
        box.advance(Duration.ofSeconds(9));
        assertTrue(Upkeep.startedActivities().isEmpty());
        box.advance(Duration.ofSeconds(2));
        assertTrue(opened(Upkeep.startedActivities()));
    }

    @Test
    public void theJobRestartsTheCoreService() throws Exception {
        box.advance(Duration.ofSeconds(1));
        JobScheduler scheduler = (JobScheduler) Upkeep.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 1 is the keep-alive job; it must be periodic.
        JobInfo job = scheduler.getPendingJob(1);
        assertNotNull(job);
        assertTrue(job.isPeriodic());
        int before = Upkeep.startedServices(CoreService.class);

        // The host's running instance of the job service; onStartJob is called directly, with no
        // JobParameters.
        MGJobServer server = (MGJobServer) box.host.service(new ComponentName(Upkeep.app(), MGJobServer.class));
        server.onStartJob(null);

        // The job both stops CoreService, which the shadow records, and starts it again, which
        // raises the host's count by one.
        assertEquals(CoreService.class.getName(), shadowOf(Upkeep.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(before + 1, Upkeep.startedServices(CoreService.class));
    }

    @Test
    public void atBootTheMainScreenOpensUnlessItIsTheHomeAppAndTheCoreServiceStarts() throws Exception {
        box.advance(Duration.ofSeconds(1));
        Upkeep.startedActivities();
        int before = Upkeep.startedServices(CoreService.class);

        // BOOT_COMPLETED as Android sends it: the manifest's receivers are what take it
        Upkeep.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the receivers the broadcast reached on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // the manifest makes VBoxActivity the home screen, which Android opens itself
        assertTrue(Upkeep.startedActivities().isEmpty());
        assertEquals(before + 1, Upkeep.startedServices(CoreService.class));

        // a box whose home app is another launcher: the boot opens the main screen
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf(Upkeep.app().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(Upkeep.app().getPackageManager()).addIntentFilterForActivity(launcher, home);
        // Both candidates are listed, and the launcher is the one preferred.
        Upkeep.app().getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY,
                new ComponentName[]{launcher, new ComponentName(Upkeep.app(), VBoxActivity.class)}, launcher);
        Upkeep.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(opened(Upkeep.startedActivities()));
    }
}
