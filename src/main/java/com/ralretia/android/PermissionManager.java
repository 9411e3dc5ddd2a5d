package com.ralretia.android;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

public class PermissionManager 
{
	/**
	 * The _SETTING codes come back through activityResult after the app settings screen; the 100x
	 * codes are runtime permission requests.
	 */
	public static final int PERMISSION_GET_ACCOUNTS_SETTING = 11;
	public static final int PERMISSION_WRITE_EXTERNAL_STORAGE_SETTING = 12;
	public static final int PERMISSION_CAMERA_SETTING = 13;

	public static final int PERMISSION_GET_ACCOUNTS = 1001;
	public static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1002;
	public static final int PERMISSION_CAMERA = 1003;

	public interface Manager
	{
		void askForPermission(int iPermission);
		boolean hasPermission(int iPermission);
		boolean shouldShowRationale(int iPermission);
		void openAppSettings(int iPermission);
		void nativeCallback(boolean iResult);
	}

	private static Manager _permissionManager;

	/**
	 * Set the permission manager if none is set yet.
	 * @param permissionManager The new PermissionManager
	 */
	public static void init(Manager permissionManager) {
		// The first manager set stays in place until shutdown; later init calls are ignored.
		if (_permissionManager == null) {
			_permissionManager = permissionManager;
		}
	}

	/**
	 * Release the permissionManager
	 */
	public static void shutdown() {
		if (_permissionManager != null) {
			_permissionManager = null;
		}
	}

	/**
	 * Callback for the result of a permission request.
	 * @param requestCode The request code of the request.
	 * @param permissions The asked permissions.
	 * @param grantResults The list of those permissions.
	 */
	public static void requestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_GET_ACCOUNTS:
				// Only the first grant result counts; an empty result, for example a cancelled
				// request, is reported as denied.
				nativeCallback(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				break;
			case PERMISSION_WRITE_EXTERNAL_STORAGE:
			case PERMISSION_CAMERA:
				nativeCallback(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				break;
		}
	}

	/**
	 * Callback for asking permission.
	 * @param requestCode The request code of the request.
	 * @param resultCode The result of the permission.
	 */
	public static void activityResult(int requestCode, int resultCode) {
		switch (requestCode) {
			case PERMISSION_GET_ACCOUNTS_SETTING:
			// The permission is checked again rather than read from resultCode, because leaving
			// the settings screen says nothing about the grant.
			case PERMISSION_GET_ACCOUNTS:
				nativeCallback(hasPermission(PERMISSION_GET_ACCOUNTS));
				break;
			case PERMISSION_WRITE_EXTERNAL_STORAGE_SETTING:
			case PERMISSION_WRITE_EXTERNAL_STORAGE:
				nativeCallback(hasPermission(PERMISSION_WRITE_EXTERNAL_STORAGE));
				break;
			case PERMISSION_CAMERA_SETTING:
			case PERMISSION_CAMERA:
				nativeCallback(hasPermission(PERMISSION_CAMERA));
				break;
		}
	}

	/**
	 * Ask for a permission.
	 * @param permission The permission ID..
	 */
	public static void askForPermission(int permission) {
		if (_permissionManager != null) {
			_permissionManager.askForPermission(permission);
		}
	}

	/**
	 * Return if the permission is granted or not
	 * @param permission The permission ID.
	 * @return The current permission.
	 */
	public static boolean hasPermission(int permission) {
		// With no manager set, every permission is reported as granted.
		boolean b = true;
		if (_permissionManager != null) {
			b = _permissionManager.hasPermission(permission);
		}
		return b;
	}

	/**
	 * Get status of rationale show
	 * @param permission The permission ID.
	 */
	public static boolean shouldShowRationale(int permission) {
		boolean b = false;
		if (_permissionManager != null) {
			b = _permissionManager.shouldShowRationale(permission);
		}
		return b;
	}

	/**
	 * Open app settings
	 * @param permission The permission ID.
	 */
	public static void openAppSettings(int permission) {
		if (_permissionManager != null) {
			_permissionManager.openAppSettings(permission);
		}
	}

	/**
	 * Perform the native callback.
	 * @param iResult If the permission is granted or not.
	 */
	public static void nativeCallback(boolean iResult) {
		if (_permissionManager != null) {
			_permissionManager.nativeCallback(iResult);
		}
	}

	/**
	 * Pass the permission callback natively to the game.
	 * @param iResult If the permission is granted or not.
	 */
	native public static void permissionCallbackNative(boolean iResult);
}
