/*
 * Tests helpers that reach Android services, each against Robolectric shadows: AndroidWifiManager
 * over WifiManager, Library and InstallReferrerListener over package info and broadcasts, and
 * Cocos2dxSharingServices over started intents. It also covers InputDeviceWrapper over
 * InputManager and PackageManager, and the activity's input device listener. Each test sets shadow
 * state first, then reads what the helpers return, or the native calls that follow idle().
 */
package com.ralretia.smallworld2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ralretia.dowfoundation.AndroidWifiManager;
import com.ralretia.dowfoundation.InstallReferrerListener;
import com.ralretia.dowfoundation.Library;

import org.cocos2dx.lib.Cocos2dxSharingServices;
import org.cocos2dx.lib.InputDeviceWrapper;
import org.junit.Test;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

public class DeviceServicesTest extends GameTestCase {
    @Test
    public void wifiGivesHostnameAndAddressOnlyWhenEnabled() throws Exception {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(3);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.200"));
        shadowOf(wifi).setConnectionInfo(info);

        // Even with connection info set, disabled wifi gives an empty hostname and an address of
        // 0.
        wifi.setWifiEnabled(false);
        assertFalse(AndroidWifiManager.isEnabled());
        assertEquals("", AndroidWifiManager.getHostname());
        assertEquals(0, AndroidWifiManager.getIpAddress());

        wifi.setWifiEnabled(true);
        assertTrue(AndroidWifiManager.isEnabled());
        assertEquals("com-ralretia-localserver-3", AndroidWifiManager.getHostname());
        // 192.168.1.200 in network order read as a little-endian int, sign-extended.
        assertEquals((long) 0xC801A8C0, AndroidWifiManager.getIpAddress());
    }

    @Test
    public void appInfoAndInstallReferrer() {
        assertEquals("com.ralretia.smallworld2", Library.appId());
        assertEquals("1.0", Library.appVersion());

        // The intent targets this app's own package. The first broadcast carries a referrer and
        // the second has none.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName());
        activity.sendBroadcast(new Intent(referrer).putExtra("referrer", "utm_source=board"));
        activity.sendBroadcast(referrer);
        idle();
        // The broadcast without a referrer does not clear the value already stored.
        assertEquals("utm_source=board", InstallReferrerListener.getReferrer());
    }

    @Test
    public void shareOpensTheChooserWithTextAndAnImageFromTheFileProvider() throws Exception {
        // With an empty link and an empty image path, only plain text is shared. The started
        // intent wraps the send intent under EXTRA_INTENT.
        Cocos2dxSharingServices.share("I won!", "", "");
        Intent text = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(Intent.ACTION_SEND, "text/plain", "I won!"),
                Arrays.asList(text.getAction(), text.getType(), text.getStringExtra(Intent.EXTRA_TEXT)));

        File image = new File(activity.getFilesDir(), "board.png");
        assertTrue(image.createNewFile());
        Cocos2dxSharingServices.share("I won!", "https://game.example/1", image.getPath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent withImage = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("*/*", withImage.getType());
        assertEquals("I won! https://game.example/1", withImage.getStringExtra(Intent.EXTRA_TEXT));
        // A file under getFilesDir() maps to files/board.png under the file provider's authority.
        // The read grant lets the receiving app open it.
        assertEquals(Uri.parse("content://com.ralretia.tt.android.fileprovider/files/board.png"),
                withImage.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((withImage.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void controllersDescribeThemselves() {
        InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("pad");
        // addMotionRange is not public, so it is called by reflection. It gives the pad an X axis
        // with range -1 to 1 for the joystick source.
        ReflectionHelpers.callInstanceMethod(pad, "addMotionRange",
                ReflectionHelpers.ClassParameter.from(int.class, MotionEvent.AXIS_X),
                ReflectionHelpers.ClassParameter.from(int.class, InputDevice.SOURCE_JOYSTICK),
                ReflectionHelpers.ClassParameter.from(float.class, -1f), ReflectionHelpers.ClassParameter.from(float.class, 1f),
                ReflectionHelpers.ClassParameter.from(float.class, 0f), ReflectionHelpers.ClassParameter.from(float.class, 0f),
                ReflectionHelpers.ClassParameter.from(float.class, 0f));
        InputManager inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
        shadowOf(inputManager).addInputDevice(pad);
        // getButtonOfDevice returns these keys in the order they are given here.
        shadowOf(inputManager).addInputDeviceKeys(pad.getId(), new int[] { KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BACK });

        assertTrue(InputDeviceWrapper.getDeviceIds().contains(pad.getId()));
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BACK),
                InputDeviceWrapper.getButtonOfDevice(pad.getId()));
        assertEquals(Arrays.asList(MotionEvent.AXIS_X), InputDeviceWrapper.getAxisOfDevice(pad.getId()));

        PackageManager packageManager = activity.getPackageManager();
        // A touchscreen with portrait but not landscape makes screenCanRotate false.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE, false);
        // Once this feature is set, the same pad reports no axes.
        shadowOf(packageManager).setSystemFeature("org.chromium.arc.device_management", true);
        assertTrue(InputDeviceWrapper.hasTouchScreen());
        assertFalse(InputDeviceWrapper.screenCanRotate());
        assertEquals(Collections.emptyList(), InputDeviceWrapper.getAxisOfDevice(pad.getId()));
    }

    @Test
    public void controllerConnectionsAreReportedOnceUntilDisconnected() {
        // The activity's listener is read by reflection so the test can simulate devices being
        // added and removed.
        InputManager.InputDeviceListener devices = ReflectionHelpers.getField(activity, "fInputDeviceListener");
        long now = SystemClock.uptimeMillis();
        KeyEvent key = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD);
        MotionEvent.PointerCoords stick = new MotionEvent.PointerCoords();
        stick.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        // This is a joystick move from device 7 with X at 0.5.
        MotionEvent motion = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { pointer },
                new MotionEvent.PointerCoords[] { stick }, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);

        activity.dispatchKeyEvent(key);
        // The motion from the same device reports no second connection.
        activity.dispatchGenericMotionEvent(motion);
        // Removal reports the disconnection, so the next key from 7 reports a connection again.
        // Adding device 9 reports its connection at once, without any event from it.
        devices.onInputDeviceRemoved(7);
        activity.dispatchKeyEvent(key);
        devices.onInputDeviceAdded(9);
        idle();
        assertEquals(Arrays.asList("onGameControllerConnectionNative(7)", "dispatchKeyEventNative(7, 96)",
                "dispatchGenericMotionEventNative(7, 0.5)", "onGameControllerDisconnectionNative(7)",
                "onGameControllerConnectionNative(7)", "dispatchKeyEventNative(7, 96)",
                "onGameControllerConnectionNative(9)"), NativeCalls.calls);
    }
}
