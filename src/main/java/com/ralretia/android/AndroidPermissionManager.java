/*
 * Maps three permission ids from PermissionManager to Android runtime permissions: reading
 * accounts, writing external storage and using the camera. Each id doubles as the request code
 * passed to requestPermissions, so the result can be matched to the permission that was asked for.
 * openAppSettings opens the app's system details page with a separate request code per permission.
 * nativeCallback hands a grant result to PermissionManager.permissionCallbackNative on the
 * Cocos2d-x GL thread. Unknown ids are ignored by the request methods and reported as not granted
 * or as needing no rationale by the queries.
 */
package com.ralretia.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AndroidPermissionManager implements PermissionManager.Manager {

    /**
     * Used to request permissions, to start the settings screen and to post to the GL thread;
     * nativeCallback casts it to Cocos2dxActivity, so it must be one.
     */
    Activity activity;

    public AndroidPermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * The request is asynchronous: the activity later receives the result with the request code
     * equal to permissionId, so the two must stay in step.
     */
    public void askForPermission(int permissionId) {
        switch(permissionId) {
            case PermissionManager.PERMISSION_GET_ACCOUNTS:
                ActivityCompat.requestPermissions(
                        this.activity,
                        new String[]{android.Manifest.permission.GET_ACCOUNTS},
                        PermissionManager.PERMISSION_GET_ACCOUNTS);
                break;
            case PermissionManager.PERMISSION_WRITE_EXTERNAL_STORAGE:
                ActivityCompat.requestPermissions(
                        this.activity,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PermissionManager.PERMISSION_WRITE_EXTERNAL_STORAGE);
                break;
            case PermissionManager.PERMISSION_CAMERA:
                ActivityCompat.requestPermissions(
                        this.activity,
                        new String[]{android.Manifest.permission.CAMERA},
                        PermissionManager.PERMISSION_CAMERA);
                break;
            // An unknown id requests nothing, so no result will ever come back for it.
            default:
        }
    }

    public boolean hasPermission(int permissionId) {
        // Before API 23 (Android 6.0) permissions are granted at install time, so there is nothing
        // to check at runtime.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true; //  Always true before Android 6.0.
        }

        switch(permissionId) {
            case PermissionManager.PERMISSION_GET_ACCOUNTS:
                return ActivityCompat.checkSelfPermission(this.activity,
                        android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;

            case PermissionManager.PERMISSION_WRITE_EXTERNAL_STORAGE:
                return ActivityCompat.checkSelfPermission(this.activity,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            case PermissionManager.PERMISSION_CAMERA:
                return ActivityCompat.checkSelfPermission(this.activity,
                        android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

            default:
                return false;
        }
    }

    public boolean shouldShowRationale(int permissionId) {
        // Rationales only exist for runtime permissions, so older versions always answer false.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        switch(permissionId) {
            case PermissionManager.PERMISSION_GET_ACCOUNTS:
                return ActivityCompat.shouldShowRequestPermissionRationale(this.activity,
                        android.Manifest.permission.GET_ACCOUNTS);

            case PermissionManager.PERMISSION_WRITE_EXTERNAL_STORAGE:
                return ActivityCompat.shouldShowRequestPermissionRationale(this.activity,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            case PermissionManager.PERMISSION_CAMERA:
                return ActivityCompat.shouldShowRequestPermissionRationale(this.activity,
                        android.Manifest.permission.CAMERA);

            default:
                return false;
        }
    }

    // Opens the application's details settings screen
    public void openAppSettings(int permissionId) {
        Log.e("MyApp", "JAVA openAppSettings");

        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package:" URI naming this app selects its own details page in system settings.
        Uri uri = Uri.fromParts("package", this.activity.getPackageName(), null);
        intent.setData(uri);

        // Each permission uses its own settings request code, so the activity's result handler can
        // tell which permission sent the user to settings.
        switch (permissionId) {
            case PermissionManager.PERMISSION_GET_ACCOUNTS:
                this.activity.startActivityForResult(intent, PermissionManager.PERMISSION_GET_ACCOUNTS_SETTING);
                break;
            case PermissionManager.PERMISSION_WRITE_EXTERNAL_STORAGE:
                this.activity.startActivityForResult(intent, PermissionManager.PERMISSION_WRITE_EXTERNAL_STORAGE_SETTING);
                break;
            case PermissionManager.PERMISSION_CAMERA:
                this.activity.startActivityForResult(intent, PermissionManager.PERMISSION_CAMERA_SETTING);
                break;
            // For an unknown id the intent is built but never started.
            default:
        }
    }

    /**
     * The result is not passed to native code directly; a Runnable carrying a copy of the flag is
     * queued with runOnGLThread, so permissionCallbackNative runs on the Cocos2d-x GL thread.
     */
    public void nativeCallback(boolean grantResult) {
        class PermissionRunnable implements Runnable {
            PermissionRunnable(boolean permissionResult) {
                _grantResult = permissionResult;
            }

            @Override
            public void run() {
                PermissionManager.permissionCallbackNative(_grantResult);
            }

            boolean _grantResult;
        }

        // This cast throws ClassCastException if the activity given to the constructor is not a
        // Cocos2dxActivity.
        Cocos2dxActivity cocosActivity = (Cocos2dxActivity) this.activity;

        cocosActivity.runOnGLThread(
                new PermissionRunnable(grantResult));
    }
}
