/*
 * Checks the start-up authorization against a local VBoxServer. A good answer fills UserInfo,
 * VBoxConfig and the stored school id, and starts VBoxMqttServer with the connect action. A 401
 * answer leaves the session empty and lets no data-loop request go out; once the secret matches
 * again, the retry about 30 s later succeeds. Each test gets a fresh server on a free port, points
 * a fresh process state at it, and stops the server afterwards.
 */
package cn.soldalix.vbox.session;

import cn.soldalix.vbox.host.BoxRunner;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.VBoxConfig;
import cn.soldalix.groups.logic.services.VBoxMqttServer;
import cn.soldalix.vbox.host.MainLooper;
import cn.soldalix.vbox.host.AndroidHost;
import standin.server.VBoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** VBoxDataFragment authorizes the box as it starts (VBoxManager.authorize, request 15360). */
@RunWith(BoxRunner.class)
public class AuthorizationTest {
    private VBoxServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, so the base URL is only known after start. It must reach
        // Box.pointAt before anything launches.
        server = VBoxServer.start(0);
        Box.pointAt(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void authorizationFillsTheSessionAndStartsTheMqttService() throws Exception {
        Box.launch();
        // The wait ends on the first recorded VBoxMqttServer start. Every assertion below then
        // reads state that the test expects to be set by that point.
        MainLooper.until("the MQTT connect start", () -> !AndroidHost.starts(VBoxMqttServer.class).isEmpty());

        String clientId = MGApp.getClientId(Box.app());
        // Exactly one auth request: a second would mean the box authorized again after succeeding.
        assertEquals(1, server.requests("/terminal/vbox/auth.json").size());
        UserInfo userInfo = UserInfo.getInstance();
        assertEquals(server.getBaseUrl(), userInfo.getBusinessServer());
        assertEquals(server.getBaseUrl() + "/commons/file", userInfo.getFileServer());
        assertEquals("tcp://127.0.0.1:1883", userInfo.getChannelUrl());
        // The token is compared with the one the server issued for this client id, not with a
        // fixed value.
        assertEquals(server.tokenOf(clientId), userInfo.getToken());
        assertEquals(clientId, userInfo.getClientId());
        assertEquals("Class 3-1 box", userInfo.getUserName());
        assertEquals(Long.valueOf(3101), VBoxConfig.get().getId());
        assertEquals("1001", AppPreferences.getVboxSchoolId(Box.app()));
        List<Intent> starts = AndroidHost.starts(VBoxMqttServer.class);
        assertEquals("cn.soldalix.vbox.action.Connect_mqtt", starts.get(0).getAction());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aRefusedAuthorizationLeavesNoSessionAndIsRetried() throws Exception {
        // The server's auth data can be changed. Swapping the secret makes the box's request get a
        // 401, and the old value is kept so it can be put back for the retry.
        Map<String, Object> auth = (Map<String, Object>) server.data().get("auth");
        Object secret = auth.get("secret");
        auth.put("secret", "another secret");

        Box.launch();
        // The test waits for the single refused request, then advances 1 s so that any follow-up
        // work can run before the negative checks.
        MainLooper.until("the refused authorization", () -> server.requests("/terminal/vbox/auth.json").size() == 1);
        MainLooper.advance(Duration.ofSeconds(1));

        assertEquals(401, server.requests("/terminal/vbox/auth.json").get(0).status);
        assertNull(UserInfo.getInstance().getBusinessServer());
        assertNull(VBoxConfig.get().getVbox());
        assertTrue(AndroidHost.starts(VBoxMqttServer.class).isEmpty());
        // No command push and no timetable request show that the data loop did not start without a
        // session.
        assertTrue(server.requests("/terminal/vbox/cmd").isEmpty());
        assertTrue(server.requests("/business/timetable/times.json").isEmpty());

        // The fragment tries again 30 s later, through the same manager.
        auth.put("secret", secret);
        // Advancing at most 32 s in 1 s steps covers the 30 s retry delay with 2 s to spare. The
        // second recorded auth request is the retry and must answer 200.
        Box.advanceUntil("the session after the retry", Duration.ofSeconds(32),
                () -> !AndroidHost.starts(VBoxMqttServer.class).isEmpty());
        assertEquals(200, server.requests("/terminal/vbox/auth.json").get(1).status);
        assertEquals(server.getBaseUrl(), UserInfo.getInstance().getBusinessServer());
    }
}
