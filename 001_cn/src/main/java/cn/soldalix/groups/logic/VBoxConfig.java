/*
 * Process-wide enum singleton that holds the logged-in vbox info and the main vision device. Both
 * fields start as null and are changed only through their unsynchronised setters.
 */
package cn.soldalix.groups.logic;

import cn.soldalix.groups.logic.transport.data.LoginResponse;
import cn.soldalix.groups.logic.transport.data.VisionPlaceResponse;

public enum VBoxConfig {
    INSTANCE;

    public static VBoxConfig get(){
        return INSTANCE;
    }

    private LoginResponse.VboxInfo vbox;

    private VisionPlaceResponse.DeviceInfo mMainVVisionDevice;

    /**
     * Returns null until setVbox has been called with a non-null value.
     */
    public Long getId(){
        return vbox != null ?  vbox.getId() : null;
    }

    public VisionPlaceResponse.DeviceInfo getMainVVisionDevice() {
        return mMainVVisionDevice;
    }

    public LoginResponse.VboxInfo getVbox() {
        return vbox;
    }

    public void setMainVVisionDevice(VisionPlaceResponse.DeviceInfo mainVVisionDevice) {
        mMainVVisionDevice = mainVVisionDevice;
    }

    public void setVbox(LoginResponse.VboxInfo vbox) {
        this.vbox = vbox;
    }
}
