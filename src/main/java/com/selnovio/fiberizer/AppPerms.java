/*
 * Runtime permission checks and requests for storage, location and camera. Below API 23
 * permissions are granted at install time, so each check returns true and each request does
 * nothing. Every request uses the same code, REQUEST_PERMISSIONS. The activity's result callback
 * must therefore read the returned permission names to know which request it is answering.
 */
package com.selnovio.fiberizer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.PermissionChecker;

public class AppPerms {

    /**
     * Request code echoed back to the activity's permission result callback.
     */
    public static final int REQUEST_PERMISSIONS = 8001;

    /**
     * VERSION_CODES.M is API 23, the first level with runtime permissions.
     */
    private static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasStoragePermission(Context context) {
        if (!hasMarshmallow()) return true;

        int writePermission = context.checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (writePermission == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * True only when coarse and fine location are both granted.
     */
    public static boolean hasLocationPermission(Context context) {
        if (!hasMarshmallow()) return true;

        int coarseLocationPermission = context.checkSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION);
        int fineLocationPermission = context.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION);
        return (coarseLocationPermission == PackageManager.PERMISSION_GRANTED &&
                fineLocationPermission == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasCameraPermission(Context context) {
        if (!hasMarshmallow()) return true;

        // PermissionChecker can also report a denial through app ops; any value other than granted
        // counts as not granted.
        int permission = PermissionChecker.checkSelfPermission(
                        context, Manifest.permission.CAMERA);
        return (permission == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Asks for all four permissions in one system dialog; permissions already granted are not
     * asked again.
     */
    public static void requestPermissions(Activity activity) {
        if (!hasMarshmallow()) return;
        activity.requestPermissions(
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA},
                REQUEST_PERMISSIONS);
    }

    public static void requestCameraPermission(Activity activity) {
        if (!hasMarshmallow()) return;

        activity.requestPermissions(
                new String[]{
                        Manifest.permission.CAMERA},
                REQUEST_PERMISSIONS);
    }

    public static void requestStoragePermission(Activity activity) {
        if (!hasMarshmallow()) return;

        activity.requestPermissions(
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_PERMISSIONS);
    }

}
