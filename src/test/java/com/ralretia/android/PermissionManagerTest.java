/*
 * Runs PermissionManager against the test activity: asking, checking, rationale, the app settings
 * screen, and the answers that reach native code. Native callbacks are posted, so they appear in
 * NativeCalls.calls only after idle(). Permission requests use the permission ids as request
 * codes, and settings screens use a second run of ids.
 */
package com.ralretia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.ralretia.smallworld2.GameTestCase;
import com.ralretia.smallworld2.NativeCalls;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

public class PermissionManagerTest extends GameTestCase {
    /**
     * Order matters: entry i is permission id PERMISSION_GET_ACCOUNTS + i, so CAMERA is the third
     * id, and the settings codes count up from PERMISSION_GET_ACCOUNTS_SETTING in the same way.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA };

    @Test
    public void eachPermissionIsAskedCheckedAndItsAnswersReachNative() {
        // Only CAMERA should show a rationale, which the assertion below checks for every id.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        for (int i = 0; i < PERMISSIONS.length; i++) {
            int id = PermissionManager.PERMISSION_GET_ACCOUNTS + i;
            assertFalse(PermissionManager.hasPermission(id));
            assertEquals(id == PermissionManager.PERMISSION_CAMERA, PermissionManager.shouldShowRationale(id));

            PermissionManager.askForPermission(id);
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            assertArrayEquals(new String[] { PERMISSIONS[i] }, asked);
            // Android's permission screen answers through the activity.
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(id, request.requestCode);
            // A granted answer for the one permission asked, which yields one true callback.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_GRANTED }));

            // Back from the app's settings screen, the permission is checked again.
            shadowOf(activity).grantPermissions(PERMISSIONS[i]);
            PermissionManager.openAppSettings(id);
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
            assertEquals(PermissionManager.PERMISSION_GET_ACCOUNTS_SETTING + i, settings.requestCode);
            // Even a cancelled return from settings triggers the recheck, which now sees the
            // granted permission and calls back true.
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            assertTrue(PermissionManager.hasPermission(id));
        }
        assertTrue(NativeCalls.calls.isEmpty());
        idle();
        // Six callbacks in all: for each permission, one for the request answer and one for the
        // settings return.
        assertEquals(Collections.nCopies(6, "permissionCallbackNative(true)"), NativeCalls.calls);
    }

    @Test
    public void deniedEmptyAndUnknownAnswers() {
        // A denial and an empty answer each give false; the unknown request code 999 and the
        // activity result 99 give nothing.
        PermissionManager.requestPermissionsResult(PermissionManager.PERMISSION_CAMERA, PERMISSIONS,
                new int[] { PackageManager.PERMISSION_DENIED });
        PermissionManager.requestPermissionsResult(PermissionManager.PERMISSION_GET_ACCOUNTS, new String[0], new int[0]);
        PermissionManager.requestPermissionsResult(999, PERMISSIONS, new int[] { PackageManager.PERMISSION_GRANTED });
        PermissionManager.activityResult(99, Activity.RESULT_OK);
        idle();
        assertEquals(Arrays.asList("permissionCallbackNative(false)", "permissionCallbackNative(false)"), NativeCalls.calls);

        // Unknown ids start no request and no screen, and every check on them is false.
        PermissionManager.askForPermission(999);
        PermissionManager.openAppSettings(999);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(PermissionManager.hasPermission(999) || PermissionManager.shouldShowRationale(999));
    }

    @Test
    public void theFirstManagerStaysUntilShutdown() {
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // A second init is ignored, so the request below still goes to the first activity.
        PermissionManager.init(new AndroidPermissionManager(other));
        PermissionManager.askForPermission(PermissionManager.PERMISSION_CAMERA);
        assertEquals(PermissionManager.PERMISSION_CAMERA, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(other).getLastRequestedPermission());

        PermissionManager.shutdown();
        // After shutdown, hasPermission answers true with no manager in place.
        assertTrue(PermissionManager.hasPermission(PermissionManager.PERMISSION_CAMERA));
    }
}
