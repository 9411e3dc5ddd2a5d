/*
 * Checks the activity's wiring between Android callbacks and native calls, once GameTestCase has
 * started it. startCalls holds what was recorded during start, and NativeCalls.calls holds what
 * comes after. Permission results and controller events are queued for the GL thread, so they
 * appear only after idle() has run it.
 */
package com.ralretia.smallworld2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.ralretia.android.PermissionManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

public class AppActivityTest extends GameTestCase {
    @Test
    public void startJoinsThePlatformClassesToAndroidAndToTheGame() {
        assertSame(activity, Cocos2dxActivity.getContext());
        // During start, the only native call sets the platform name, which is "robolectric" here.
        assertEquals(Arrays.asList("setAndroidPlatformNative(robolectric)"), startCalls);

        // A permission asked through PermissionManager reaches Android's request...
        PermissionManager.askForPermission(PermissionManager.PERMISSION_CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionManager.PERMISSION_CAMERA, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.requestedPermissions);
        // ...and its answer reaches the game on the GL thread.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        // Before idle() the result has only been queued, not delivered.
        assertFalse(NativeCalls.calls.contains("permissionCallbackNative(true)"));
        idle();
        assertTrue(NativeCalls.calls.contains("permissionCallbackNative(true)"));

        // The billing request code reaches the billing helper.
        activity.onActivityResult(10002, Activity.RESULT_OK, null);
        assertEquals(1, ShadowLog.getLogsForTag("IabHelper").stream()
                .filter(log -> log.msg.equals("handleActivityResult(10002, -1)")).count());

        // A gamepad's key event reaches the game once the game has heard of its device.
        long now = SystemClock.uptimeMillis();
        // The event comes from device 7 with a gamepad source, which marks it as one for the game.
        KeyEvent key = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0,
                InputDevice.SOURCE_GAMEPAD);
        // The activity reports the gamepad event as consumed.
        assertTrue(activity.dispatchKeyEvent(key));
        idle();
        // The first event from device 7 reports its connection before the key itself. 96 is
        // KEYCODE_BUTTON_A.
        assertEquals(Arrays.asList("permissionCallbackNative(true)", "onGameControllerConnectionNative(7)",
                "dispatchKeyEventNative(7, 96)"), NativeCalls.calls);
    }

    @Test
    public void keyEventsGoOnAsUsualWhenNotForTheGame() {
        long now = SystemClock.uptimeMillis();
        // A keyboard event is not passed to the game.
        KeyEvent keyboard = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 3, 0, 0,
                InputDevice.SOURCE_KEYBOARD);
        activity.dispatchKeyEvent(keyboard);
        // With discovererEnabled false, even a gamepad event neither reaches the game nor reports
        // its device.
        NativeCalls.discovererEnabled = false;
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
        idle();
        assertTrue(NativeCalls.named("dispatchKeyEventNative").isEmpty());
        assertFalse(NativeCalls.calls.contains("onGameControllerConnectionNative(7)"));
    }
}
