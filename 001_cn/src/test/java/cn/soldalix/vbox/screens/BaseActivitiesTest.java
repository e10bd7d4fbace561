package cn.soldalix.vbox.screens;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.vbox.main.VBoxActivity;
import cn.solbetor.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import cn.soldalix.vbox.host.BoxRunner;

/**
 * The base activities (MGBaseFragmentActivity under VBoxActivity, MGBaseActivity under the solbetor
 * screen): what they tell MGApp, and the app-wide kick-out that closes every page and starts anew.
 */
@RunWith(BoxRunner.class)
public class BaseActivitiesTest {

    @Before
    public void setUp() throws Exception {
        Screens.prepare();
    }

    @Test
    public void aKickOutClosesEveryPageAndOpensTheMainScreenAnew() throws Exception {
        VBoxActivity main = Robolectric.buildActivity(VBoxActivity.class).setup().get();
        MainActivity test = Robolectric.buildActivity(MainActivity.class,
                new Intent().setClassName(main.getPackageName(), MainActivity.class.getName())).setup().get();
        // The page on top, as MGApp reports it to the core service: open and idle.
        assertEquals(3, MGApp.getCurrentPageState());
        Screens.runUntil(() -> CoreService.getCallbackInvoker() != null);
        assertNotNull(CoreService.getCallbackInvoker());

        // The push server says another box signed in with this id.
        CoreService.getCallbackInvoker().sendKickOutBroadcast("another box");
        Screens.run(200);

        assertTrue(main.isFinishing());
        assertTrue(test.isFinishing());
        Intent anew = shadowOf(main).getNextStartedActivity();
        if (anew == null) {
            anew = shadowOf(test).getNextStartedActivity();
        }
        assertEquals(VBoxActivity.class.getName(), anew.getComponent().getClassName());
    }
}
