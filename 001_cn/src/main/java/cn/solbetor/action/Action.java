package cn.solbetor.action;

/**
 * 可运行于当前设备的行为
 */
public interface Action {
}
