package cn.soldalix.vbox.host;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import app.mqtt.MqttManager2;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.VBoxConfig;
import cn.soldalix.groups.logic.VBoxManager;

/**
 * What a new process of the app starts with, where Robolectric keeps static state between tests:
 * the in-memory session (UserInfo, VBoxConfig, the VBoxManager and its server, the played ids).
 */
public final class NewProcess {
    private NewProcess() {
    }

    public static void reset() throws IllegalAccessException {
        UserInfo userInfo = UserInfo.getInstance();
        for (Field f : UserInfo.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(userInfo, null);
            }
        }
        VBoxConfig.get().setVbox(null);
        VBoxConfig.get().setMainVVisionDevice(null);
        ReflectionHelpers.setStaticField(VBoxManager.class, "sInstance", null);
        MqttManager2.playIds.clear();
    }
}
