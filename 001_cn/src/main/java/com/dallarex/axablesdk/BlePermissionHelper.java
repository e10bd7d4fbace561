/*
 * Answers two yes/no questions: whether location permission is granted, and whether a location
 * provider is on. Both return true on platforms older than M, but the provider check also consults
 * the app's target SDK. That version is read through a weakly held application context. Once that
 * context has been collected, the permission and provider checks report false, while the target
 * SDK falls back to Integer.MAX_VALUE.
 */
package com.dallarex.axablesdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.lang.ref.WeakReference;

/**
 * Checks the location permission and location providers that are required
 * from {@linkplain android.os.Build.VERSION#SDK_INT}>={@code 23} on.
 */
public class BlePermissionHelper {

    /**
     * Holds the application context weakly so this helper never keeps it alive, which means every
     * read has to handle a null result.
     */
    private WeakReference<Context> contextRef;

    public BlePermissionHelper(Context context) {
        contextRef = new WeakReference<>
                (context.getApplicationContext());
    }

    private boolean hasPermission(String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        if (contextRef == null) {
            return false;
        }
        Context context = contextRef.get();
        if (context == null) {
            return false;
        }
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the app's target SDK version, or {@link Integer#MAX_VALUE} if it is unknown.
     */
    private int getTargetSdkVersion() {
        if (contextRef == null) {
            return Integer.MAX_VALUE;
        }
        Context context = contextRef.get();
        if (context == null) {
            return Integer.MAX_VALUE;
        }
        // Any failure, such as a missing package, falls through to Integer.MAX_VALUE.
        try {
            return context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), 0).targetSdkVersion;
        } catch (Throwable e) {
            // ignore
        }
        return Integer.MAX_VALUE;
    }

    private boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private boolean hasLocationPermission() {
        return hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                || hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // Is this app as targetSDKVersion M+ and above ?
    private boolean isRuntimePermissionRequired() {
        // Example: on an API 23 device, an app targeting 22 gets false, so isLocationServiceReady
        // returns true without asking the LocationManager. An unknown target (MAX_VALUE) counts as
        // 23 or above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getTargetSdkVersion() >= Build.VERSION_CODES.M;
    }

    private boolean isLocationProviderEnabled() {
        if (contextRef == null) {
            return false;
        }
        Context context = contextRef.get();
        if (context == null) {
            return false;
        }
        context = context.getApplicationContext();
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the network or the GPS provider being on is enough.
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Whether a location provider is enabled; always true when runtime permissions
     * are not required (see {@linkplain #isRuntimePermissionRequired()}).
     */
    public boolean isLocationServiceReady() {
        return !isRuntimePermissionRequired() || isLocationProviderEnabled();
    }

    /**
     * Is location permission granted, if runtime permission enable.
     */
    public boolean isLocationPermissionGranted() {
        // Uses only the device version, not the target SDK. On API 23 or higher, coarse or fine
        // permission must be granted even for an app targeting 22.
        return !isRuntimePermissionSupported()
                || hasLocationPermission();
    }
}
