/*
 * Answers the engine's questions about input hardware and returns results as raw ArrayLists of
 * boxed ints. Its listener turns device added and removed notices into messages for an
 * InputDeviceWrapperHandler rather than acting on them directly. The native methods are the entry
 * points into engine code, and that handler calls the dispatch and connection ones. The feature
 * checks read Cocos2dxActivity.getContext(), so that context must exist before they are called.
 */
package org.cocos2dx.lib;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.InputManagerCompat.InputManagerCompat;

public class InputDeviceWrapper {

    /**
     * Copies the id of every input device the platform currently knows into a list, in the order
     * the platform reports them.
     */
    public static ArrayList getDeviceIds() {

        int[] deviceIds = InputDevice.getDeviceIds();
        ArrayList result;
        result = new ArrayList();
        for(int i :deviceIds) result.add(i);
        return result;
    }

    public static boolean hasTouchScreen() {
        return Cocos2dxActivity.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    public static boolean screenCanRotate() {
        // True only when the device declares both the portrait and the landscape screen features.
        return Cocos2dxActivity.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT)
                && Cocos2dxActivity.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE);
    }


    public static ArrayList getAxisOfDevice(int  deviceId) {
        ArrayList result;
        result = new ArrayList();

        PackageManager pm = Cocos2dxActivity.getContext().getPackageManager();

        // When the device reports this feature, the axis query is skipped and an empty list is
        // returned.
        if (pm.hasSystemFeature("org.chromium.arc.device_management")) {
            Log.v("Chromium:", "Axis of device not supported");
        } else {
            InputDevice device = InputDevice.getDevice(deviceId);
            assert(device != null);
            List<InputDevice.MotionRange> axes = device.getMotionRanges();
            // Adds one entry per MotionRange, and the platform gives a range per axis and source.
            // An axis that several sources share can therefore appear more than once.
            for(InputDevice.MotionRange axis : axes) result.add(axis.getAxis());
        }

        return result;
    }


    /**
     * Returns the subset of a fixed gamepad key list that the device reports having, in list
     * order.
     */
    public static ArrayList getButtonOfDevice(int deviceId) {
        ArrayList result;
        result = new ArrayList();

        final InputDevice device = InputDevice.getDevice(deviceId);
        assert(device != null);
        ArrayList<Integer> buttons = new ArrayList<Integer>();
        // XInput Layout
        buttons.add(KeyEvent.KEYCODE_BUTTON_A);
        buttons.add(KeyEvent.KEYCODE_BUTTON_B);
        buttons.add(KeyEvent.KEYCODE_BUTTON_X);
        buttons.add(KeyEvent.KEYCODE_BUTTON_Y);
        buttons.add(KeyEvent.KEYCODE_BUTTON_START);

        buttons.add(KeyEvent.KEYCODE_DPAD_CENTER);

        buttons.add(KeyEvent.KEYCODE_DPAD_LEFT);
        buttons.add(KeyEvent.KEYCODE_DPAD_RIGHT);
        buttons.add(KeyEvent.KEYCODE_DPAD_UP);
        buttons.add(KeyEvent.KEYCODE_DPAD_DOWN);

        buttons.add(KeyEvent.KEYCODE_BACK);

        buttons.add(KeyEvent.KEYCODE_BUTTON_R1);
        buttons.add(KeyEvent.KEYCODE_BUTTON_R2);

        buttons.add(KeyEvent.KEYCODE_BUTTON_L1);
        buttons.add(KeyEvent.KEYCODE_BUTTON_L2);

        buttons.add(KeyEvent.KEYCODE_BUTTON_SELECT);

        buttons.add(KeyEvent.KEYCODE_MENU);

        for(Integer button : buttons) {
            // Below KitKat each key is checked through the device's key character map. From KitKat
            // on, hasKeys returns one boolean per key passed, so index 0 answers for the single
            // key given. For example, a pad that has only A and B yields [BUTTON_A, BUTTON_B].
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                KeyCharacterMap keyCharacterMap = device.getKeyCharacterMap();
                if(keyCharacterMap.deviceHasKey(button)) {
                    result.add(button);
                }
            } else if (device.hasKeys(button)[0]) {
                result.add(button);
            }
        }

        return result;
    }

    /**
     * The listener posts messages instead of calling native code, so connection changes reach the
     * handler in order with the key and motion messages sent to it. Added and removed notices put
     * the device id in arg1, and changed notices are ignored.
     */
    public static InputManagerCompat.InputDeviceListener getDeviceListener(final InputDeviceWrapperHandler handler) {

        return new InputManagerCompat.InputDeviceListener() {
            @Override
            public void onInputDeviceAdded(int deviceId) {
                Message msg = handler.obtainMessage();
                msg.what = InputDeviceWrapperHandler.HANDLER_GAMEPAD_CONNECTION;
                msg.arg1 = deviceId;
                handler.sendMessage(msg);
            }

            @Override
            public void onInputDeviceChanged(int deviceId) {
            }

            @Override
            public void onInputDeviceRemoved(int deviceId) {
                Message msg = handler.obtainMessage();
                msg.what = InputDeviceWrapperHandler.HANDLER_GAMEPAD_DISCONNECTION;
                msg.arg1 = deviceId;
                handler.sendMessage(msg);
            }
        };
    }

    /**
     * Implemented in the engine's native library and declared here for callers in Java.
     */
    public static native boolean hasAndroidDiscovererNative();

    public static native void dispatchGenericMotionEventNative(MotionEvent event);
    public static native void dispatchKeyEventNative(KeyEvent event);
    public static native void onGameControllerConnectionNative(int device_id);
    public static native void onGameControllerDisconnectionNative(int device_id);
}
