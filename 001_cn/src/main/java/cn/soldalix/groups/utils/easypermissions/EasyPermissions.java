/*
 * Splits a runtime-permission result into granted and denied lists and reports them to receivers
 * that implement PermissionCallbacks. When every permission was granted, it also uses reflection
 * to invoke the receivers' methods marked with AfterPermissionGranted for that request code.
 */
package cn.soldalix.groups.utils.easypermissions;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import cn.soldalix.groups.utils.AppLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Sorts a runtime-permission result into granted and denied permissions and tells the receivers.
 */
public final class EasyPermissions {

    private EasyPermissions() {
    }

    /**
     * Receives the sorted result of a permission request.
     */
    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {

        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * Hands a permission result to the receivers. Each receiver that is a
     * {@link PermissionCallbacks} gets onPermissionsGranted for the granted ones (if any),
     * onPermissionsDenied for the denied ones (if any) and the raw result. When every permission
     * was granted, the receiver's methods annotated with {@link AfterPermissionGranted} for this
     * request code are run as well.
     */
    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                  @NonNull int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            // A missing grant result counts as denied. For example, permissions [CAMERA,
            // RECORD_AUDIO] with grantResults [GRANTED] give granted [CAMERA] and denied
            // [RECORD_AUDIO], so no annotated method runs.
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }

        for (Object receiver : receivers) {
            // Null receivers are skipped, so callers can pass optional ones.
            if (receiver == null) {
                continue;
            }
            if (receiver instanceof PermissionCallbacks) {
                PermissionCallbacks callbacks = (PermissionCallbacks) receiver;
                if (!granted.isEmpty()) {
                    callbacks.onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    callbacks.onPermissionsDenied(requestCode, denied);
                }
                // The raw result is passed on after the sorted callbacks, with the arrays exactly
                // as they arrived.
                callbacks.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            // This check runs for every receiver, not only PermissionCallbacks ones, so any object
            // can carry annotated methods. An empty permissions array leaves granted empty, so
            // nothing runs.
            if (!granted.isEmpty() && denied.isEmpty()) {
                runAnnotatedMethods(receiver, requestCode);
            }
        }
    }

    /**
     * Runs the receiver's no-argument methods annotated with {@link AfterPermissionGranted} for the
     * request code.
     */
    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        Class<?> clazz = receiver.getClass();
        // The walk goes from the receiver's class up through its superclasses and stops before
        // Object. It has to, because getDeclaredMethods lists only one class's own methods,
        // private ones included.
        while (clazz != null && clazz != Object.class) {
            for (Method method : clazz.getDeclaredMethods()) {
                AfterPermissionGranted ann = method.getAnnotation(AfterPermissionGranted.class);
                if (ann == null || ann.value() != requestCode) {
                    continue;
                }
                // A method that takes parameters cannot be invoked without arguments, so it is
                // logged and skipped.
                if (method.getParameterTypes().length > 0) {
                    AppLogger.logWarning("EasyPermissions", "Cannot run method " + method.getName()
                            + ": it takes parameters");
                    continue;
                }
                try {
                    if (!method.isAccessible()) {
                        // This is needed to invoke the private or package-private methods that
                        // getDeclaredMethods returns.
                        method.setAccessible(true);
                    }
                    method.invoke(receiver);
                } catch (IllegalAccessException e) {
                    // Failures are logged and the walk continues, so one failing method does not
                    // stop the others. InvocationTargetException wraps an exception thrown by the
                    // method itself.
                    AppLogger.logError("EasyPermissions", "runAnnotatedMethods", e);
                } catch (InvocationTargetException e) {
                    AppLogger.logError("EasyPermissions", "runAnnotatedMethods", e);
                }
            }
            clazz = clazz.getSuperclass();
        }
    }
}
