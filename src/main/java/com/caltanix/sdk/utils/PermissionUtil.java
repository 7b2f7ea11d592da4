package com.caltanix.sdk.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.caltanix.sdk.proguardkeep.Proguard;

import java.util.HashMap;
import java.util.List;

/**
 * Runtime permissions. Results of REQUEST_CODE reach the registered listener through
 * CGDataControl.onRequestPermissionsResult; REQUEST_JS_CODE is the web bridge's request code.
 */
public class PermissionUtil implements Proguard {

    public static final int REQUEST_CODE = 1001;
    public static final int REQUEST_JS_CODE = 1002;

    private static OnRequestPermissionListener listener;

    public interface OnRequestPermissionListener {
        void onRequestPermissionResult(HashMap<String, Integer> permissions);
    }

    public static void registerRequestPermissionListener(OnRequestPermissionListener permissionListener) {
        listener = permissionListener;
    }

    public static boolean checkPermission(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermission(Activity activity, List<String> permissions) {
        activity.requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * Permission name to grant result, for the listener registered last.
     */
    public static void onRequestPermissionsResult(HashMap<String, Integer> permissions) {
        if (listener != null) {
            listener.onRequestPermissionResult(permissions);
        }
    }
}
