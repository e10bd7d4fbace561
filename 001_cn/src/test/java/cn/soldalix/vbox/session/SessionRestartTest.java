/*
 * Checks what survives a simulated restart. The first launch runs until the card list for box 3101
 * is cached. Then the activity is destroyed, the in-memory statics are reset, and UserInfo is
 * restored from storage. The stored address, the school id 1001 and the cached box and card
 * answers are read back while VBoxConfig is still empty. A second launch then authorizes again at
 * the same server, which gives a second auth request and a different token.
 */
package cn.soldalix.vbox.session;

import cn.soldalix.vbox.host.BoxRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.VBoxConfig;
import cn.soldalix.groups.logic.VBoxManager;
import cn.soldalix.groups.logic.server.ServerUris;
import cn.soldalix.groups.logic.transport.data.TerminalCommand;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.vbox.main.VBoxActivity;
import cn.soldalix.vbox.host.MainLooper;
import standin.server.VBoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * What the box keeps across a restart: the server address and the school id (AppPreferences)
 * and the cached answers; UserInfo and VBoxConfig live in memory and come back from the
 * authorization that the next start runs at the stored address.
 */
@RunWith(BoxRunner.class)
public class SessionRestartTest {
    private VBoxServer server;

    @Before
    public void setUp() throws Exception {
        server = VBoxServer.start(0);
        // Clearing commands keeps leftovers from an earlier test out of both launches.
        server.clearCommands();
        Box.pointAt(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theSessionSurvivesARestart() throws Exception {
        ActivityController<VBoxActivity> first = Robolectric.buildActivity(VBoxActivity.class).setup();
        // The wait ends on the card-list cache under key 3101. The box cache under key 1001, read
        // after the restart, is expected to be written by then too.
        MainLooper.until("the card list", () -> Utility.isCacheFileExists(Box.app(), "3101", VBoxManager.getVboxCardListFileName("3101")));
        // The first token is kept so the test can show that the second authorization replaced it.
        String firstToken = UserInfo.getInstance().getToken();

        first.pause().stop().destroy();
        Box.newProcess();
        // restoreUserInfo runs after the reset, so it refills from storage what the reset cleared.
        // The test expects VBoxConfig to stay empty.
        UserManager.restoreUserInfo(Box.app());

        assertNull(VBoxConfig.get().getVbox());
        assertEquals(server.getBaseUrl(), ServerUris.getBaseUrl());
        assertEquals("1001", AppPreferences.getVboxSchoolId(Box.app()));
        // The box answer is cached under the school id and the card list under the box id, and
        // both decode as TerminalCommand.
        TerminalCommand box = Utility.readJsonFromCache(Box.app(), "1001", VBoxManager.getBoxFileName(), TerminalCommand.class);
        assertEquals(Long.valueOf(3101), box.getUserData().getVbox().getId());
        TerminalCommand cards = Utility.readJsonFromCache(Box.app(), "3101", VBoxManager.getVboxCardListFileName("3101"), TerminalCommand.class);
        assertEquals(2, cards.getCards().size());

        Box.launch();
        // A non-null vbox in VBoxConfig shows that the second launch authorized again; right after
        // the reset it was null.
        MainLooper.until("the session again", () -> VBoxConfig.get().getVbox() != null);
        assertEquals(2, server.requests("/terminal/vbox/auth.json").size());
        assertEquals(server.getBaseUrl(), UserInfo.getInstance().getBusinessServer());
        assertEquals(server.tokenOf(MGApp.getClientId(Box.app())), UserInfo.getInstance().getToken());
        // The token must match the server's current token for this client and differ from the
        // first one. Together these show that a new authorization replaced the restored session.
        assertEquals(false, firstToken.equals(UserInfo.getInstance().getToken()));
    }
}
