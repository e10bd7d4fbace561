/*
 * Tests the server-address tab at index 4 with two local servers. A valid typed address is stored
 * in AppPreferences and ServerUris, and a reboot broadcast goes out within 3 s; a new process then
 * authorizes at the second server. An address without a scheme changes nothing and sends no
 * reboot. setUp selects tab 4 and advances 100 ms so the tab's views exist before typeAndConfirm
 * looks them up.
 */
package cn.soldalix.vbox.session;

import cn.soldalix.vbox.host.BoxRunner;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.vbox.R;
import cn.soldalix.vbox.main.VBoxActivity;
import cn.soldalix.vbox.host.MainLooper;
import standin.server.VBoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server-address screen (tab 4, app.uri.UriSettingsFragment). */
@RunWith(BoxRunner.class)
public class ServerAddressScreenTest {
    private VBoxServer server;
    private VBoxServer other;
    private ActivityController<VBoxActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = VBoxServer.start(0);
        // The second server gives a different address to switch to, so requests at each server can
        // be told apart.
        other = VBoxServer.start(0);
        Box.pointAt(server.getBaseUrl());
        controller = Robolectric.buildActivity(VBoxActivity.class).setup();
        TabLayout tabs = controller.get().findViewById(R.id.tab);
        tabs.getTabAt(4).select();
        MainLooper.advance(Duration.ofMillis(100));
    }

    @After
    public void tearDown() {
        server.stop();
        other.stop();
    }

    private void typeAndConfirm(String url) {
        ((EditText) controller.get().findViewById(R.id.edit_url)).setText(url);
        controller.get().findViewById(R.id.ok_btn).performClick();
    }

    private boolean rebootSent() {
        // Every broadcast sent by the application so far is scanned. Any intent with the reboot
        // action counts.
        for (Intent intent : shadowOf(Box.app()).getBroadcastIntents()) {
            if ("tchip.intent.ACTION_REBOOT".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTypedAddressIsStoredAndTheBoxUsesItAfterTheRestart() throws Exception {
        typeAndConfirm(other.getBaseUrl());

        assertEquals(other.getBaseUrl(), AppPreferences.getDomainConfigUrl());
        assertEquals(other.getBaseUrl(), ServerUris.getBaseUrl());
        // The reboot is not expected at once: 3 s of looper time lets a delayed broadcast go out.
        MainLooper.advance(Duration.ofSeconds(3));
        assertTrue(rebootSent());

        // the restart: a new process reads the stored address, the box authorizes there
        controller.pause().stop().destroy();
        Box.newProcess();
        Box.launch();
        MainLooper.until("the authorization at the new address", () -> other.getBaseUrl().equals(UserInfo.getInstance().getBusinessServer()));
        // One auth request at the second server shows that the address stored by the screen, not
        // the one from setUp, was used after the reset.
        assertEquals(1, other.requests("/terminal/vbox/auth.json").size());
    }

    @Test
    public void anInvalidTypedAddressIsRefused() throws Exception {
        // The address has a host, a port and a path with a space, but no scheme. Both stored
        // values must still equal the first server's address.
        typeAndConfirm("127.0.0.1:" + other.getPort() + "/no scheme");

        assertEquals(server.getBaseUrl(), AppPreferences.getDomainConfigUrl());
        assertEquals(server.getBaseUrl(), ServerUris.getBaseUrl());
        MainLooper.advance(Duration.ofSeconds(3));
        // A refused address must not lead to a reboot broadcast, even after 3 s.
        assertFalse(rebootSent());
    }
}
