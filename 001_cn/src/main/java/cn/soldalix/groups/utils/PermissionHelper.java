/*
 * Relays permission request results through the EasyPermissions library. forwardPermissionResult
 * hands the raw results to EasyPermissions along with the receiving host. The singleton's callback
 * methods pass each event on to a weakly held PermissionCallback, but only while a reference is
 * held.
 */
package cn.soldalix.groups.utils;

import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.List;

import cn.soldalix.groups.utils.easypermissions.EasyPermissions;

/**
 * 权限相关操作
 *
 */
public class PermissionHelper implements EasyPermissions.PermissionCallbacks {

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile PermissionHelper instance;

    /**
     * 获取实例
     *
     * @return {@link PermissionHelper#instance}
     */
    public static PermissionHelper getInstance() {
        // The unlocked check skips synchronization once the instance exists; the second check
        // inside the lock stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (PermissionHelper.class) {
                if (instance == null) {
                    instance = new PermissionHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 权限申请返回回调
     *
     * @param requestCode  请求码
     * @param permissions  权限列表
     * @param grantResults 返回结果
     * @param Host         接收结果的对象
     */
    public static void forwardPermissionResult(int requestCode, String[] permissions, int[] grantResults, Object Host) {
        // Static, so it does not touch the singleton or its callback; the results go to the given
        // host through EasyPermissions.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, Host);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The weak reference lets the listener be garbage collected instead of being kept alive by
        // this long-lived singleton.
        if (callback != null) {
            callback.get().onPermissionsGranted(requestCode, perms);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (callback != null) {
            callback.get().onPermissionsDenied(requestCode, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (callback != null) {
            callback.get().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 权限结果回调
     */
    public interface PermissionCallback {
        /**
         * 请求返回
         *
         * @param requestCode
         * @param permissions
         */
        void onPermissionsGranted(int requestCode, List<String> permissions);

        /**
         * 请求拒绝
         *
         * @param requestCode
         * @param permissions
         */
        void onPermissionsDenied(int requestCode, List<String> permissions);

        /**
         * 请求完成回调
         *
         * @param requestCode
         * @param permissions
         * @param grantResults
         */
        void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }

    /**
     * 结果回调
     */
    private WeakReference<PermissionCallback> callback;

    /**
     * Private, so getInstance is the only way to obtain the helper.
     */
    private PermissionHelper() {

    }
}
