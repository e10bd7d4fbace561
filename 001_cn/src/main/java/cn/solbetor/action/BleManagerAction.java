/*
 * Wraps a caller-supplied BleManager; stop disconnects it, so bleManager must be set before stop.
 */
package cn.solbetor.action;

import cn.solbetor.bluetooth.BleManager;

/**
 * 蓝牙接口
 */
public class BleManagerAction extends BaseAction {

    /** 蓝牙管理 */
    public BleManager bleManager;

    public BleManagerAction() {
        super();
    }

    public void stop() {
        bleManager.disconnect();
    }

}
